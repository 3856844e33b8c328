/*
 * Stand-in for the signalling SDK's constants: the nested enums that the project names. Error
 * codes are numbered by their order (getValue gives the ordinal).
 */
package io.agora.rtm

object RtmConstants {

    enum class RtmErrorCode {
        OK,
        NOT_LOGIN,
        DUPLICATE_OPERATION,
        LOGIN_TIMEOUT,
        CHANNEL_JOIN_CANCELED,
        /** The stand-in's refusal of an empty token at login or renewal. */
        INVALID_TOKEN;

        companion object {
            /** The number of [code]; null gives OK's 0. */
            @JvmStatic
            fun getValue(code: RtmErrorCode?): Int = code?.ordinal ?: 0
        }
    }

    /** Exactly the states that utils/AgoraConvertManager maps. */
    enum class RtmLinkState { IDLE, CONNECTING, CONNECTED, DISCONNECTED, SUSPENDED, FAILED }

    enum class RtmLinkStateChangeReason { LOGIN, LOGIN_SUCCESS, LOGOUT, AUTO_RECONNECT }

    enum class RtmAreaCode { CN, NA, EU, GLOB }

    enum class RtmServiceType { MESSAGE }

    enum class RtmProxyType { NONE, CLOUD_TCP }

    /** MESSAGE: a message published on a channel; USER: a message sent to one user. */
    enum class RtmChannelType { MESSAGE, USER }
}
