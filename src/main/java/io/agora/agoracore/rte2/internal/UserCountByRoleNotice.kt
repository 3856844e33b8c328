/*
 * Callback applied to a single observer that forwards the scene, the role and the role's count to
 * onUserCountUpdatedByRole.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.observer.AgoraRteDataSynchronizerObserver
import io.agora.agoracore.rte2.pub.bean.AgoraRteRole

internal class UserCountByRoleNotice(
    private val sceneId: String,
    private val userRole: AgoraRteRole,
    private val total: Int
) : (AgoraRteDataSynchronizerObserver) -> Unit {
    override fun invoke(it: AgoraRteDataSynchronizerObserver) {
        it.onUserCountUpdatedByRole(
            sceneId,
            userRole,
            total
        )
    }
}
