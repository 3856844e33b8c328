/*
 * Engine callbacks for peer messages, channel messages with their channel id, and a user token
 * that is about to expire.
 */
package io.agora.agoracore.rte2.observer

import io.agora.agoracore.rte2.internal.bean.AgoraRteMessage

interface AgoraRteEngineObserver {

   /**
    * 点对点通道
    */
   fun onPeerMessageReceived(message: AgoraRteMessage)

   /**
    * 频道消息
    */
   fun onChannelMessageReceived(message: String, channelId: String)

   /**
    * 用户 Token 即将过期
    */
   fun onUserTokenWillExpire()
}
