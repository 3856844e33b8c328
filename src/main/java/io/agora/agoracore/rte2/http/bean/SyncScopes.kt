/*
 * Wraps one nullable Additional value, and as a data class it compares by that value.
 */
package io.agora.agoracore.rte2.http.bean

data class SyncScopes(
        val additional: Additional?
)
