/*
 * Holds the scope names to sync and to desync plus an optional cause map, all nullable.
 */
package io.agora.agoracore.rte2.cmd.bean

data class AgoraSyncInfosData(
        val syncScopes: List<String>?,
        val desyncScopes: List<String>?,
        val cause: Map<String, Any>?
)
