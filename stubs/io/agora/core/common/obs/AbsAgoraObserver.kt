/*
 * Stand-in for the common library's observer base (io.agora.core.common, not served here) that the
 * engine, scene, tracks and clients extend: an observer list plus release.
 */
package io.agora.core.common.obs

abstract class AbsAgoraObserver<T> : FcrObserver<T>() {
    /**
     * Drops every observer. The callback is not called here: subclasses override release, call
     * super first and report completion themselves once their own teardown is done.
     */
    open fun release(callback: FcrCallback<Any>? = null) {
        clearObservers()
    }
}
