/*
 * Stand-in for the common library's server clock (io.agora.core.common, not served here): keeps the
 * difference between the server's time and this device's.
 */
package io.agora.core.common.utils

object TimeUtil {
    @Volatile
    private var diffTime = 0L

    /** Records the server time serverTs (epoch ms) as now; 0 or less is ignored. */
    fun putDiffTime(serverTs: Long) {
        if (serverTs > 0) {
            diffTime = serverTs - System.currentTimeMillis()
        }
    }

    /** The server's current time in epoch ms, as far as known. */
    fun getCurrentTime(): Long = System.currentTimeMillis() + diffTime
}
