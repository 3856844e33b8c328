/*
 * RTC channel type that the scene's sysConfig names; its typeValue goes to the engine's channel
 * media options when a stream joins.
 */
package io.agora.agoracore.rte2.internal.bean

enum class AgoraRtcChannelType(val typeValue: Int) {
    DEFAULT(0);

    companion object {
        /**
         * A missing or unknown value gives DEFAULT.
         */
        fun from(value: Int?): AgoraRtcChannelType {
            return entries.firstOrNull { it.typeValue == value } ?: DEFAULT
        }
    }
}
