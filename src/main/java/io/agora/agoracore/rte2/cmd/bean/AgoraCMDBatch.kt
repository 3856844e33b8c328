/*
 * Identifies a batch by id with its total size and progress count.
 */
package io.agora.agoracore.rte2.cmd.bean

data class AgoraCMDBatch(
    var id: String,
    var total: Int,
    var progress: Int
)
