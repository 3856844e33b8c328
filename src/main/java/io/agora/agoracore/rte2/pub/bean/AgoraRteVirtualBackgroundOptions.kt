/*
 * Holds mutable virtual background settings: type defaults to image, and source and color to null.
 */
package io.agora.agoracore.rte2.pub.bean

import io.agora.agoracore.rte2.pub.AgoraRteVirtualBackgroundSourceType

class AgoraRteVirtualBackgroundOptions {
    var type = AgoraRteVirtualBackgroundSourceType.image
    var source: String? = null
    var color: Int? = null
}
