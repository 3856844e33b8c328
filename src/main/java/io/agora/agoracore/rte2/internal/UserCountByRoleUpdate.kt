/*
 * Stores a role's new user count and notifies observers only when it differs from the previous
 * count.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.pub.bean.AgoraRteRole

internal class UserCountByRoleUpdate(
    private val synchronizer: AgoraRteDataSynchronizer,
    private val userRole: AgoraRteRole,
    private val total: Int,
    private val sceneId: String
) : () -> Unit {
    override fun invoke() {
        val lastCount = synchronizer.getUserCountByRole(userRole)
        // The count is stored before the check, so an equal total changes nothing visible: last 3
        // and total 5 notifies with 5, while last 5 and total 5 does not.
        synchronizer.roleCountMap[userRole] = total
        if (lastCount != total) {
            synchronizer.forEachObserver(
                UserCountByRoleNotice(
                    sceneId,
                    userRole,
                    total
                )
            )
        }
    }
}
