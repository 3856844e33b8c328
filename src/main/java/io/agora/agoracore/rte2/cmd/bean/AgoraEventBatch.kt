/*
 * Holds a batch's index, total and id, which are all nullable and unset until assigned.
 */
package io.agora.agoracore.rte2.cmd.bean

class AgoraEventBatch {

    var index: Int? = null

    var total: Int? = null

    var id: String? = null
}
