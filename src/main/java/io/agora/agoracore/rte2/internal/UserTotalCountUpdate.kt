/*
 * Unlike the per-role update, keeps no previous total, so every run notifies observers even when
 * the count is unchanged.
 */
package io.agora.agoracore.rte2.internal

internal class UserTotalCountUpdate(
    private val synchronizer: AgoraRteDataSynchronizer,
    private val sceneId: String,
    private val total: Int
) : () -> Unit {
    override fun invoke() {
        synchronizer.forEachObserver(
            UserTotalCountNotice(
                sceneId,
                total
            )
        )
    }
}
