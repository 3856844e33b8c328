/*
 * Probes one access point: a TCP connect to the entry's host and port, bounded by the detection
 * timeout. An entry is "host:port", or a bare host that is probed on port 443. A probe that
 * connects in time and was not stopped tells its listener; whatever the outcome, it is completed
 * once it has run. stop closes a connect that is still pending and keeps any later success from
 * being reported.
 */
package io.agora.agoracore.rte2.internal.detector

import io.agora.agoracore.rte2.utils.LogX
import java.net.InetSocketAddress
import java.net.Socket

class AgoraRteDetectThread(
    private val ip: String,
    private val timeout: Int
) : Runnable {

    companion object {
        private const val TAG = "AgoraRteDetectThread"
        private const val DEFAULT_PORT = 443
    }

    @Volatile
    private var completed = false

    @Volatile
    private var stopped = false

    @Volatile
    private var socket: Socket? = null

    private var listener: OnDetectThreadListener? = null

    fun setOnDetectThreadListener(listener: OnDetectThreadListener) {
        this.listener = listener
    }

    fun isCompleted(): Boolean = completed

    fun stop() {
        stopped = true
        closeSocket()
    }

    override fun run() {
        var success = false
        if (!stopped) {
            val (host, port) = hostAndPort()
            try {
                Socket().use {
                    socket = it
                    it.connect(InetSocketAddress(host, port), timeout.coerceAtLeast(1))
                    success = true
                }
            } catch (e: Exception) {
                LogX.i(TAG, "detect $ip failed: ${e.message}")
            } finally {
                socket = null
            }
        }
        // Marked completed before the callback, so the listener counts this probe as done. Both
        // run under the listener's lock, so no other probe's callback sees this one completed
        // before its success is recorded.
        synchronized(listener ?: this) {
            completed = true
            if (success && !stopped) {
                listener?.onSuccess(ip)
            }
        }
    }

    /**
     * "host:port" or "[v6-address]:port"; a bare host, a bare IPv6 address or a port that is not
     * a number gives the default port.
     */
    private fun hostAndPort(): Pair<String, Int> {
        val bracketEnd = ip.indexOf(']')
        val colon = if (ip.startsWith("[")) {
            if (bracketEnd > 0 && ip.getOrNull(bracketEnd + 1) == ':') bracketEnd + 1 else -1
        } else {
            if (ip.count { it == ':' } == 1) ip.indexOf(':') else -1
        }
        if (colon < 0) {
            return Pair(ip.trim('[', ']'), DEFAULT_PORT)
        }
        val port = ip.substring(colon + 1).toIntOrNull() ?: DEFAULT_PORT
        return Pair(ip.substring(0, colon).trim('[', ']'), port)
    }

    private fun closeSocket() {
        try {
            socket?.close()
        } catch (e: Exception) {
            LogX.i(TAG, "close $ip: ${e.message}")
        }
    }

    interface OnDetectThreadListener {
        /**
         * The probe of [ip] connected within the timeout.
         */
        fun onSuccess(ip: String)
    }
}
