/*
 * Stand-in for the common library's observer-list interface (io.agora.core.common, not served
 * here).
 */
package io.agora.core.common.obs

interface IAgoraObserver<T> {
    /** Adds an observer once; null and an observer already in the list are ignored. */
    fun addObserver(observer: T?)

    fun removeObserver(observer: T?)

    /** Calls action for each observer, on the calling thread, in the order they were added. */
    fun forEachObserver(action: (T) -> Unit)
}
