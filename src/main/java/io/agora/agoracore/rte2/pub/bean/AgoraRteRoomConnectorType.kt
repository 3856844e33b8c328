/*
 * Maps an integer connector code to its enum constant. Each constant also carries a text label.
 */
package io.agora.agoracore.rte2.pub.bean

enum class AgoraRteRoomConnectorType(var value: Int, var content: String) {

    NONE(0, "sdk"),
    PSTN(1, "pstn"),
    H323(2, "h323"),
    SIP(3, "sip"),
    VOLTE(4, "volte");

    companion object {
        /**
         * Null or any code outside 0 to 4 falls back to NONE, so 7 yields NONE just as 0 does.
         */
        fun getConnectorType(value: Int?): AgoraRteRoomConnectorType {
            return when(value) {
                NONE.value -> NONE
                PSTN.value -> PSTN
                H323.value -> H323
                SIP.value -> SIP
                VOLTE.value -> VOLTE
                else -> NONE
            }
        }
    }
}
