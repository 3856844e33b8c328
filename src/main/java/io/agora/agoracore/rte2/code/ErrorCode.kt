/*
 * Local error numbers; getCode takes the absolute value of one of these and adds it as the last
 * part of a composed error code.
 */
package io.agora.agoracore.rte2.code

enum class ErrorCode(val value: Int) {
    Undefined(1),
    //参数问题导致报错
    Parameters(10),
    //json解析错误
    JsonParsed(11),
    //http请求失败
    HttpFailed(12),
    //未登录
    NotLogin(13),
    //不在房间内
    NotInRoom(14),
    //过期
    Expired(15),
    //无可授权的权限
    NOT_AUTHORIZED(16),
    //AP探测失败的
    AP_DETECT_FAILED(51)
}
