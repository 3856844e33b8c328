/*
 * Wraps one page of sequenced entries together with a total count and the next id.
 */
package io.agora.agoracore.rte2.cmd.bean

class AgoraSequenceListRes<T>(val total: Int,
                              val nextId: Int,
                              val list: List<AgoraSequenceRes<T>>)
