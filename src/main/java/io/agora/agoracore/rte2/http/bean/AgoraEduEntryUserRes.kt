package io.agora.agoracore.rte2.http.bean

import io.agora.agoracore.rte2.cmd.bean.AgoraBaseStreamRes

/**
 * 登录-用户相关信息返回
 *
 * @property userUuid 用户id
 * @property userName 用户nickname
 * @property role 当前登录用户角色
 * @property streamUuid 流id
 * @property userToken userToken
 * @property rtmToken rtmToken
 * @property rtcToken rtcToken
 * @property muteChat 禁言状态
 * @property userProperties userProperties
 * @property streams 已推流列表
 * @property updateTime 更新时间
 * @property sequence 序列号
 * @property connectorType connector类型
 */

class AgoraEduEntryUserRes (
    val userUuid:String,
    val userName:String,
    val role:String,
    val streamUuid:String,
    val userToken:String,
    val rtmToken:String,
    val rtcToken:String,
    val muteChat:Int,
    val userProperties:Map<String,Any>,
    val streams:List<AgoraBaseStreamRes>?,
    val updateTime:Long,
    val state:Int,
    val subscribe:Int,
    val sequence:Int,
    val connectorType:Int?
)
