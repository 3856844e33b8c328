package io.agora.agoracore.rte2.pub.bean

/**
 * 参与者平台
 */
enum class AgoraRtePlatform constructor(val value: Int) {
    unsupported(-1),

    webDesktop(1),

    macos(2),

    window(3),

    ios(4),

    android(5),

    webMobile(6),

    harmony(7),

    linux(8),

    connectorPstn(101),
    connectorSip(102),
    connectorH323(103),
    ;

    companion object {
        /**
         * Codes not listed here map to unsupported instead of throwing.
         */
        fun getPlatform(value: Int): AgoraRtePlatform {
            return entries.firstOrNull { it.value == value } ?: unsupported
        }

        fun getPlatform(userProperties: Map<String, Any>?): AgoraRtePlatform {
            // Any number is read (Gson gives 5.0 for 5); a null map, a missing "platform" key or a
            // non-number such as "5" resolve to unsupported (-1).
            val value = if (null != userProperties) (userProperties["platform"] as? Number)?.toInt() else null
            return getPlatform(value ?: unsupported.value)
        }
    }
}
