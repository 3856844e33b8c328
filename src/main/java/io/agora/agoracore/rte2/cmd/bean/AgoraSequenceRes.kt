/*
 * Carries one sequenced command with its cmd code, version and typed payload; batch, list,
 * timestamp and id are mutable extras outside the constructor.
 */
package io.agora.agoracore.rte2.cmd.bean

class AgoraSequenceRes<T>(val sequence: Int,
                          val cmd: Int,
                          val version: Int,
                          val data: T) {

    var batch: AgoraCMDBatch? = null
    var list: ArrayList<T>? = null
    var timestamp: Long? = 0
    var id: String? = ""
}
