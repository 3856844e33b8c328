/*
 * Stand-in for the media engine's video settings: render canvas, encoder configuration, camera
 * capture configuration, encoded frame info and the beauty and virtual-background options.
 */
package io.agora.rtc2.video

import android.view.View

/** Where one local or remote video is drawn; the stand-in keeps canvases but draws nothing. */
class VideoCanvas(var view: View?) {
    var renderMode = RENDER_MODE_HIDDEN
    var uid = 0
    /** 0 replaces every canvas of that user, 1 adds this one, 2 removes this one. */
    var setupMode = VIEW_SETUP_MODE_REPLACE
    /** 0 auto, 1 mirrored, 2 not mirrored. */
    var mirrorMode = 0
    var backgroundColor = 0

    constructor(view: View?, renderMode: Int, uid: Int) : this(view) {
        this.renderMode = renderMode
        this.uid = uid
    }

    companion object {
        internal const val RENDER_MODE_HIDDEN = 1
        const val VIEW_SETUP_MODE_REPLACE = 0
        const val VIEW_SETUP_MODE_ADD = 1
        const val VIEW_SETUP_MODE_REMOVE = 2
    }
}

class VideoEncoderConfiguration {
    var dimensions = VideoDimensions(640, 360)
    var frameRate = 15
    var bitrate = 0
    var mirrorMode = MIRROR_MODE_TYPE.MIRROR_MODE_AUTO
    var orientationMode = ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE
    var degradationPrefer = DEGRADATION_PREFERENCE.MAINTAIN_QUALITY
    var advanceOptions = AdvanceOptions()

    class VideoDimensions(var width: Int, var height: Int)

    class AdvanceOptions {
        var encodingPreference = ENCODING_PREFERENCE.PREFER_HARDWARE
    }

    /** In the order of their numbers: 0 auto, 1 enabled, 2 disabled. */
    enum class MIRROR_MODE_TYPE { MIRROR_MODE_AUTO, MIRROR_MODE_ENABLED, MIRROR_MODE_DISABLED }

    /** 0 adaptive, 1 fixed landscape, 2 fixed portrait. */
    enum class ORIENTATION_MODE {
        ORIENTATION_MODE_ADAPTIVE, ORIENTATION_MODE_FIXED_LANDSCAPE, ORIENTATION_MODE_FIXED_PORTRAIT
    }

    /** 0 quality, 1 frame rate, 2 balanced. */
    enum class DEGRADATION_PREFERENCE { MAINTAIN_QUALITY, MAINTAIN_FRAMERATE, MAINTAIN_BALANCED }

    enum class ENCODING_PREFERENCE { PREFER_SOFTWARE, PREFER_HARDWARE }
}

class CameraCapturerConfiguration(
    var cameraDirection: CAMERA_DIRECTION?,
    var captureFormat: CaptureFormat
) {
    constructor(captureFormat: CaptureFormat) : this(null, captureFormat)
    constructor(cameraDirection: CAMERA_DIRECTION) : this(cameraDirection, CaptureFormat())

    class CaptureFormat(var width: Int, var height: Int, var fps: Int) {
        constructor() : this(640, 360, 15)
    }

    enum class CAMERA_DIRECTION { CAMERA_REAR, CAMERA_FRONT }
}

class EncodedVideoFrameInfo {
    var codecType = 2
    var width = 0
    var height = 0
    var framesPerSecond = 0
    /** 3 key frame, 4 delta frame. */
    var frameType = 0
    var rotation = 0
    var streamType = 0
    var captureTimeMs = 0L
    var decodeTimeMs = 0L
}

class BeautyOptions {
    var lighteningContrastLevel = 1
    var lighteningLevel = 0f
    var smoothnessLevel = 0f
    var rednessLevel = 0f
    var sharpnessLevel = 0f
}

class VirtualBackgroundSource {
    var backgroundSourceType = 1
    var color = 0xffffff
    var source: String? = null
}

/** Segmentation settings; the project passes the defaults. */
class SegmentationProperty
