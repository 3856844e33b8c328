/*
 * Stand-in for the common library's completion callback (io.agora.core.common, not served here),
 * passed to AbsAgoraObserver.release.
 */
package io.agora.core.common.obs

fun interface FcrCallback<T> {
    fun onSuccess(res: T?)
}
