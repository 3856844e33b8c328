/*
 * One render of a stream into a ViewGroup: the request (stream, parent view, render mode, mirror)
 * and the view created inside the parent for it.
 */
package io.agora.agoracore.rte2.internal.bean

import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import io.agora.agoracore.rte2.pub.bean.AgoraVideoRenderMode

/**
 * Equality covers only the constructor fields, so an equal request for a stream that is already
 * rendered can reuse the view created for it.
 */
internal data class AgoraRteVideoInfo(
    val streamId: String,
    val videoView: ViewGroup,
    val renderMode: AgoraVideoRenderMode,
    val isMirror: Boolean
) {
    var surfaceView: SurfaceView? = null
    var textureView: TextureView? = null

    /**
     * Detaches the created view from its parent; does nothing when no view was created.
     */
    fun removeView() {
        val view: View = surfaceView ?: textureView ?: return
        (view.parent as? ViewGroup)?.removeView(view)
    }
}
