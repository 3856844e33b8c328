/*
 * Packs a custom message with its type, id and check flag into a function value; invoking it with
 * an observer forwards all four unchanged to onCustomMessageReceived.
 */
package io.agora.agoracore.rte2.internal

import io.agora.agoracore.rte2.internal.bean.AgoraRteMessage
import io.agora.agoracore.rte2.observer.AgoraRteDataSynchronizerObserver

internal class CustomMessageReceivedObserverCall(
    private val type:Int,
    private val id:String,
    private val info: AgoraRteMessage,
    private val isNeedCheck:Boolean
) : (AgoraRteDataSynchronizerObserver) ->Unit {

    override fun invoke(observer: AgoraRteDataSynchronizerObserver) {
        observer.onCustomMessageReceived(type,id, info,isNeedCheck)
    }

}
