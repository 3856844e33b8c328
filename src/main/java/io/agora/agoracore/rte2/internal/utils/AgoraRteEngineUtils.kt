/*
 * Static helpers that wrap RtcEngine calls. They create the engine and return it as RtcEngineEx,
 * build SurfaceView and TextureView instances for video, and pass through the SDK's error
 * descriptions and version string. The abstract class has no instance members besides a tag, so
 * everything is reached through the companion object.
 */
package io.agora.agoracore.rte2.internal.utils

import android.content.Context
import android.graphics.PixelFormat
import android.view.SurfaceView
import android.view.TextureView
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineConfig
import io.agora.rtc2.RtcEngineEx
import io.agora.rtc2.IRtcEngineEventHandler

abstract class AgoraRteEngineUtils {

    private val tag = "AgoraRteEngineUtils"

    companion object {
        fun create(context: Context, appId: String, handler: IRtcEngineEventHandler): RtcEngineEx {
            // The cast assumes the created engine is an RtcEngineEx; if it is not, this throws
            // ClassCastException.
            return RtcEngine.create(context, appId, handler) as RtcEngineEx
        }

        fun create(config: RtcEngineConfig): RtcEngineEx {
            return RtcEngine.create(config) as RtcEngineEx
        }

        fun createSurfaceView(context: Context): SurfaceView {
            val surfaceView = SurfaceView(context)
            // A transparent pixel format lets transparent areas of the surface show the content
            // behind the view.
            surfaceView.holder.setFormat(PixelFormat.TRANSPARENT)
            return surfaceView
        }

        fun createTextureView(context: Context): TextureView {
            return TextureView(context)
        }

        fun getErrorDescription(err: Int): String {
            return RtcEngine.getErrorDescription(err)
        }

        fun ok(): Int {
            return 0
        }

        fun version(): String {
            return RtcEngine.getSdkVersion()
        }
    }
}
