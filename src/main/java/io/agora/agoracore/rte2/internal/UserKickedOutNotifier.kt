/*
 * Wraps one kick-out notice as a function of a single observer, the same shape as the observer
 * lambdas given to the synchronizer's forEachObserver. Each call forwards the same scene id, user
 * and kick-out type.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.cmd.bean.AgoraUserKickOutType
import io.agora.agoracore.rte2.observer.AgoraRteDataSynchronizerObserver
import io.agora.agoracore.rte2.pub.bean.AgoraRteUserInfo

internal class UserKickedOutNotifier(
    private val sceneId: String,
    private val userInfo: AgoraRteUserInfo,
    private val type: AgoraUserKickOutType,
) : (AgoraRteDataSynchronizerObserver) -> Unit {

    override fun invoke(observer: AgoraRteDataSynchronizerObserver) {
        observer.onUserKickedOut(sceneId, userInfo, type)
    }
}
