/*
 * Stand-in for the common library's observer list (io.agora.core.common, not served here). The
 * list is copy-on-write, so observers may be added or removed from any thread, also while
 * forEachObserver runs.
 */
package io.agora.core.common.obs

import java.util.concurrent.CopyOnWriteArrayList

open class FcrObserver<T> : IAgoraObserver<T> {
    private val observers = CopyOnWriteArrayList<T>()

    override fun addObserver(observer: T?) {
        observer?.let { observers.addIfAbsent(it) }
    }

    override fun removeObserver(observer: T?) {
        observer?.let { observers.remove(it) }
    }

    override fun forEachObserver(action: (T) -> Unit) {
        observers.forEach(action)
    }

    /** The live list: later adds and removes show in it. */
    fun getObserver(): List<T> = observers

    protected fun clearObservers() {
        observers.clear()
    }
}
