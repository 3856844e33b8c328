/*
 * Stand-in for the common library's network watcher (io.agora.core.common, not served here): a
 * receiver of the system's connectivity broadcast that tells the listeners the new connection
 * status.
 */
package io.agora.core.common.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import java.util.concurrent.CopyOnWriteArrayList

class NetworkMonitor {
    companion object {
        enum class ConnectStatus { WIFI, MOBILE, OTHER, NONE }

        interface NetConnChangedListener {
            fun onNetConnChanged(connectStatus: ConnectStatus)
        }

        private val listeners = CopyOnWriteArrayList<NetConnChangedListener>()
        private var registrations = 0
        private var registeredOn: Context? = null

        private val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val status = currentStatus(context)
                listeners.forEach { it.onNetConnChanged(status) }
            }
        }

        fun isConnectedByState(status: ConnectStatus): Boolean = status != ConnectStatus.NONE

        /** Registers the receiver once; each call must be matched by an unregister call. */
        @Synchronized
        fun registerNetConnChangedReceiver(context: Context) {
            val app = context.applicationContext
            if (registeredOn !== app) {
                // A new application (a new process or test) starts the count afresh.
                registeredOn = app
                registrations = 0
            }
            if (registrations++ == 0) {
                @Suppress("DEPRECATION")
                app.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            }
        }

        @Synchronized
        fun unregisterNetConnChangedReceiver(context: Context) {
            if (registeredOn === context.applicationContext && registrations > 0 && --registrations == 0) {
                context.applicationContext.unregisterReceiver(receiver)
            }
        }

        fun addNetConnChangedListener(listener: NetConnChangedListener) {
            listeners.addIfAbsent(listener)
        }

        fun removeNetConnChangedListener(listener: NetConnChangedListener) {
            listeners.remove(listener)
        }

        @Suppress("DEPRECATION")
        private fun currentStatus(context: Context): ConnectStatus {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val info = manager?.activeNetworkInfo
            return when {
                info == null || !info.isConnected -> ConnectStatus.NONE
                info.type == ConnectivityManager.TYPE_WIFI -> ConnectStatus.WIFI
                info.type == ConnectivityManager.TYPE_MOBILE -> ConnectStatus.MOBILE
                else -> ConnectStatus.OTHER
            }
        }
    }
}
