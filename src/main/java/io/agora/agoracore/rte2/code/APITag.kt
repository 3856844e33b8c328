/*
 * Tags that getMessage puts at the front of every log message, defaulting to the call tag.
 */
package io.agora.agoracore.rte2.code

enum class APITag(val value: String){
    API_CALL("[API Call]"),
    API_RETURN("[API Return]"),
    API_CALLBACK("[API Callback]")
}
