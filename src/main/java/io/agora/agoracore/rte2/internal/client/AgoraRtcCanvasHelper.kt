/*
 * Tracks which render source and type each canvas address shows, and tells callers whether a bind
 * adds, keeps or replaces that pairing. bind fills three maps in step. unbind and unbindAll remove
 * canvas keys by source, and clear also empties the owned canvasPool.
 */
package io.agora.agoracore.rte2.internal.client

import io.agora.agoracore.rte2.internal.bean.AgoraRtcRenderResultType
import io.agora.agoracore.rte2.internal.bean.AgoraRtcRenderSourceType
import io.agora.agoracore.rte2.utils.LogX

class AgoraRtcCanvasHelper {

    companion object {
        const val TAG = "AgoraRtcCanvasHelper"
    }

    /**
     * Keyed by canvas address; each value is the "renderSourceId-type" key last bound to that
     * canvas.
     */
    private val canvasMap = mutableMapOf<String /* canvasAddress */, String /* key */>()
    private val viewStreamMap = mutableMapOf<String /* canvasAddress */, String /* renderSourceId */>()
    private val renderSourceMap =
        mutableMapOf<String /* renderSourceId */, String /* canvasAddress */>()

    fun bind(
        canvasAddress: String,
        renderSourceId: String,
        type: AgoraRtcRenderSourceType
    ): AgoraRtcRenderResultType {
        // Example: source "s1" of type T gives "s1-T". A canvas already holding "s1-T" yields
        // none, one holding another key yields replace, and an unused canvas yields add.
        val key = "$renderSourceId-$type"
        val old = canvasMap[canvasAddress]
        canvasMap[canvasAddress] = key
        renderSourceMap[renderSourceId] = canvasAddress
        viewStreamMap[canvasAddress] = renderSourceId
        val result = let {
            return@let if (old == null) {
                AgoraRtcRenderResultType.add
            } else if (old == key) {
                AgoraRtcRenderResultType.none
            } else {
                AgoraRtcRenderResultType.replace
            }
        }
        LogX.i(TAG, "bind canvasAddress:$canvasAddress key:$key $result")
        return result
    }

    fun unbind(renderSourceId: String) {
        // This is the last canvas bound for this source, so only that canvas's key is dropped, and
        // only while the canvas still shows this source.
        val canvasAddress = renderSourceMap[renderSourceId]
        if (canvasAddress != null && viewStreamMap[canvasAddress] == renderSourceId) {
            canvasMap.remove(canvasAddress)
        }
        renderSourceMap.remove(renderSourceId)
    }

    fun unbindAll(renderSourceId: String, type: AgoraRtcRenderSourceType) {
        LogX.i(TAG, "unbindAll $renderSourceId-$type")
        canvasMap.entries.removeIf { it.value == "$renderSourceId-$type" }
    }

    fun clear() {
        canvasMap.clear()
        viewStreamMap.clear()
        renderSourceMap.clear()
        canvasPool.clear()
    }

    val canvasPool = AgoraRtcCanvasTagPool()
}
