/*
 * Keeps one AgoraRtcCanvasTag per canvas id in a concurrent map and stops rendering on those
 * canvases through the engine. Every stop sets the canvas setupMode to remove. It then calls
 * setupLocalVideo when the tag has no connection, and setupRemoteVideoEx with that connection
 * otherwise. The stop methods differ in which tags they pick and whether they drop them from the
 * pool.
 */
package io.agora.agoracore.rte2.internal.client

import io.agora.agoracore.rte2.internal.localStreamId
import io.agora.agoracore.rte2.utils.LogX
import io.agora.rtc2.RtcConnection
import io.agora.rtc2.RtcEngineEx
import io.agora.rtc2.video.VideoCanvas
import java.util.concurrent.ConcurrentHashMap

class AgoraRtcCanvasTagPool {
    private val TAG = "AgoraRtcCanvasTagPool"
    private val poolMap = ConcurrentHashMap<String /* canvasId */, AgoraRtcCanvasTag>()

    fun getTagWithCanvasId(canvasId: String): AgoraRtcCanvasTag? {
        return poolMap[canvasId]
    }

    fun addTagWithCanvasId(
        canvasId: String,
        streamId: String,
        sourceId: String,
        canvas: VideoCanvas,
        connection: RtcConnection? = null
    ) {
        poolMap[canvasId] = AgoraRtcCanvasTag(canvas, streamId, sourceId, connection)
    }

    /**
     * 添加一个canvas的时候检查是否需要移除旧的对应的canvas的渲染
     * @param canvasId 需要检查的canvasId
     * @return 0 以上代表成功，<0失败
     */
    fun ifNeedStopRenderCanvas(canvasId: String, rtcEngineEx: RtcEngineEx): Int {
        // An existing tag gets a remove call but stays in the pool, with its canvas left in remove
        // mode, and the engine's code is returned. With no tag, the removal does nothing and the
        // result is 0.
        val currentTag = getTagWithCanvasId(canvasId)
        LogX.i(TAG, "ifNeedStopRenderCanvas canvasId:$canvasId view:${currentTag?.canvas?.view?.hashCode()}")
        return if (currentTag != null) {
            currentTag.canvas.setupMode = VideoCanvas.VIEW_SETUP_MODE_REMOVE
            if (currentTag.connection == null) {
                val res = rtcEngineEx.setupLocalVideo(currentTag.canvas)
                LogX.i(TAG, "remove last local render Video , canvasId:$canvasId code: ${res} view=${currentTag.canvas.view?.hashCode()}")
                res
            } else {
                val res = rtcEngineEx.setupRemoteVideoEx(currentTag.canvas, currentTag.connection)
                LogX.i(TAG, "remove last remote render video , canvasId:$canvasId code: ${res}")
                res
            }
        } else {
            poolMap.remove(canvasId)
            //释放的是没有渲染过的Canvas
            0
        }
    }

    /**
     * 停止本地所有的Canvas 渲染
     */
    fun stopAllLocalRenderView(rtcEngineEx: RtcEngineEx): Int {
        val iterator = poolMap.iterator()
        while (iterator.hasNext()) {
            val canvasTag = iterator.next().value
            // Only tags whose streamId equals localStreamId are stopped and dropped, and
            // ConcurrentHashMap iterators allow iterator.remove() here. The result is always 0.
            if (canvasTag.streamId == localStreamId) {
                canvasTag.canvas.setupMode = VideoCanvas.VIEW_SETUP_MODE_REMOVE
                val res = rtcEngineEx.setupLocalVideo(canvasTag.canvas)
                LogX.i(
                    TAG, "stopAllLocalRenderView" +
                            " viewHashCode=${canvasTag.canvas.view?.hashCode()}" +
                            " res: $res" +
                            " canvasId:${canvasTag.sourceId}" +
                            " }"
                )
                iterator.remove()
            }
        }
        return 0
    }

    /**
     * 关闭所有canvas的指定 Source 渲染
     * @param sourceId stream 对应的sourceId
     */
    fun stopRenderOnAllCanvasWithSourceId(sourceId: String, rtcEngineEx: RtcEngineEx): Int {
        // Returns the code of the last matching stop, or 0 when no tag carries sourceId.
        var res = 0
        poolMap.forEach {
            if (it.value.sourceId == sourceId) {
                // Removing entries while forEach walks a ConcurrentHashMap is allowed, and the
                // entry value stays usable for the stop call.
                poolMap.remove(it.key)
                res = stopRenderVideo(it.value, rtcEngineEx)
            }
        }
        return res
    }

    private fun stopRenderVideo(canvasTag: AgoraRtcCanvasTag, rtcEngineEx: RtcEngineEx): Int {
        canvasTag.canvas.setupMode = VideoCanvas.VIEW_SETUP_MODE_REMOVE
        // The view is detached from the tag's own VideoCanvas object, which the pool shares with
        // the tag.
        canvasTag.canvas.view = null
        val res: Int = if (canvasTag.connection == null) {
            rtcEngineEx.setupLocalVideo(canvasTag.canvas)
        } else {
            rtcEngineEx.setupRemoteVideoEx(canvasTag.canvas, canvasTag.connection)
        }
        LogX.i(TAG, "remove last render video canvasTag:$canvasTag, code: ${res}")
        return res
    }

    fun restartRenderAllRemoteVideoStream(rtcEngineEx: RtcEngineEx) {
        LogX.i(TAG, "restartRenderAllRemoteVideoStream")
        poolMap.forEach {
            // Every remote tag (one with a connection) is passed with its stored canvas and
            // setupMode, so a tag still in remove mode is sent in remove mode again.
            if (it.value.connection != null) {
                rtcEngineEx.setupRemoteVideoEx(it.value.canvas, it.value.connection)
            }
        }
    }

    fun clear() {
        poolMap.clear()
    }
}
