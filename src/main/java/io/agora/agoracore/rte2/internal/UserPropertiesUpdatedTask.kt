/*
 * Runs as a no-argument task that builds one properties-updated event from the user, the acting
 * user, the changed key-value map and the cause. It delivers the event to each synchronizer
 * observer for the scene and then logs it.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.cmd.manager.AgoraParseUserManager
import io.agora.agoracore.rte2.pub.bean.AgoraBaseUserInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserPropertiesUpdatedEvent
import io.agora.agoracore.rte2.utils.LogX

internal class UserPropertiesUpdatedTask(
    private val userInfo: AgoraRteUserInfo,
    private val operator: AgoraBaseUserInfo?,
    private val changedProperties: Map<String, Any>,
    private val cause: Map<String, Any>?,
    private val causeCMD: Int,
    private val synchronizer: AgoraRteDataSynchronizer,
    private val sceneId: String
): () -> Unit {

    override fun invoke() {
        val userEvent = AgoraRteUserPropertiesUpdatedEvent()
        userEvent.modifiedUser = userInfo
        userEvent.operatorUser = operator
        userEvent.changedProperties = changedProperties
        userEvent.cause = cause
        userEvent.causeCMD = causeCMD

        synchronizer.forEachObserver {
            // arrayListOf is called inside the lambda, so each observer gets its own one-element
            // list, and every list holds the same event object. Unlike the deleted task, this
            // callback takes a list.
            it.onUserPropertiesUpdated(sceneId, arrayListOf(userEvent))
        }
        LogX.i(AgoraParseUserManager.tag, "onUserPropertiesUpdated = $userEvent")
    }
}
