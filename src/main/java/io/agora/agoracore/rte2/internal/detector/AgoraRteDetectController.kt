/*
 * Runs one access-point detection at a time for the detector: it probes every server of the given
 * config through an AgoraRteDetectTask on the shared executor and reports, once, a config with the
 * same verify domain and only the servers that answered, fastest first. An empty list, or an
 * executor that no longer takes tasks, reports an empty config at once. stop ends the running
 * detection without reporting it.
 */
package io.agora.agoracore.rte2.internal.detector

import io.agora.agoracore.rte2.internal.bean.AgoraRtcAccessPointConfig
import io.agora.agoracore.rte2.utils.LogX
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

internal class AgoraRteDetectController(
    private val apDetectTimeout: Int,
    private val executors: ExecutorService
) {
    private val TAG = "AgoraRteDetectController"

    private var task: AgoraRteDetectTask? = null

    /**
     * Set when the current run has reported or was stopped; each run has its own flag.
     */
    private var done = AtomicBoolean(true)

    @Synchronized
    fun start(config: AgoraRtcAccessPointConfig, listener: AgoraRteDetectControllerListener) {
        stop()
        val runDone = AtomicBoolean(false)
        done = runDone
        val report = { ipList: List<String> ->
            if (runDone.compareAndSet(false, true)) {
                LogX.i(TAG, "detection end, available:$ipList")
                listener.onDetectionEnd(AgoraRtcAccessPointConfig(config.verifyDomainName, ArrayList(ipList)))
            }
        }
        if (config.serverList.isEmpty()) {
            report(emptyList())
            return
        }
        val newTask = AgoraRteDetectTask(apDetectTimeout, executors)
        newTask.setOnDetectTaskListener(object : AgoraRteDetectTask.OnDetectTaskListener {
            override fun onCompleted(ipList: List<String>) {
                report(ipList)
            }
        })
        task = newTask
        try {
            newTask.start(config.serverList)
        } catch (e: RejectedExecutionException) {
            LogX.w(TAG, "detection not started: ${e.message}")
            newTask.stop()
            report(emptyList())
        }
    }

    @Synchronized
    fun stop() {
        done.set(true)
        task?.stop()
        task = null
    }

    interface AgoraRteDetectControllerListener {
        /**
         * The servers of the probed config that answered in time; an empty list when none did.
         */
        fun onDetectionEnd(rtcAccessPointConfig: AgoraRtcAccessPointConfig)
    }
}
