package io.agora.agoracore.rte2.http.bean

/**
 * 角色上下麦权限配置
 */
class AgoraRoleMuteConfig(val host: String?, val broadcaster: String?,val audience: String?)
