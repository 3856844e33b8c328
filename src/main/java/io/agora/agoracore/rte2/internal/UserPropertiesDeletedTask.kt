/*
 * Runs as a no-argument task that packs a user's deleted key paths, the acting user and the cause
 * into one event. It hands that event to every synchronizer observer for the scene and then logs
 * it under AgoraParseUserManager.tag.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.cmd.manager.AgoraParseUserManager
import io.agora.agoracore.rte2.pub.bean.AgoraBaseUserInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserPropertiesDeletedEvent
import io.agora.agoracore.rte2.utils.LogX

internal class UserPropertiesDeletedTask(
    private val userInfo: AgoraRteUserInfo,
    private val operator: AgoraBaseUserInfo?,
    private val keyPaths: List<String>,
    private val cause: Map<String, Any>?,
    private val causeCMD: Int,
    private val synchronizer: AgoraRteDataSynchronizer,
    private val sceneId: String
): () -> Unit {

    override fun invoke() {
        // A new event is built on each run, and operator and cause go in as given, even when null.
        val userEvent = AgoraRteUserPropertiesDeletedEvent()
        userEvent.modifiedUser = userInfo
        userEvent.operatorUser = operator
        userEvent.changedKeyPaths = keyPaths
        userEvent.cause = cause
        userEvent.causeCMD = causeCMD

        synchronizer.forEachObserver  {
            it.onUserPropertiesDeleted(sceneId, userEvent)
        }
        // The log line is written only after forEachObserver returns, so it comes after every
        // observer has been called.
        LogX.i(AgoraParseUserManager.tag, "onUserPropertiesDeleted = $userEvent")
    }
}
