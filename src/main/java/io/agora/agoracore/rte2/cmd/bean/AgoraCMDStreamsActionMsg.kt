/*
 * Bundles a list of stream entries with one operator field for the whole list.
 */
package io.agora.agoracore.rte2.cmd.bean

class AgoraCMDStreamsActionMsg(
    val streams : List<AgoraCMDStreamRes>,
    val operator : AgoraUserRes
)
