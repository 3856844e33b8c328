/*
 * Module numbers that getCode places in the middle of an error code after convertThree scales
 * them. Fcr and Rte modules reuse the same numbers, for example both Engine entries are 10, so
 * only the service part tells them apart.
 */
package io.agora.agoracore.rte2.code

enum class ErrorCodeModule(
    val value: Int
){
    Fcr_Engine(10),
    //11代表Peer连接
    Fcr_PeerSession(11),
    //20代表Room区域
    Fcr_Room(20),
    Fcr_RoomUser(21),
    Fcr_RoomStream(22),
    Fcr_RoomGroup(23),
    Fcr_RoomWidget(24),
    Fcr_RoomSession(25),
    Fcr_RoomPrivilege(26),
    Fcr_RoomWhiteboard(27),
    Fcr_RoomConnector(28),
    Fcr_RoomInterpreter(29),
    //30代表fcr-media-control ，31-34为子模块
    Fcr_MediaControl(30),
    Fcr_MediaControlCamera(31),
    Fcr_MediaControlMicrophone(32),
    Fcr_MediaControlLoopback(33),
    Fcr_MediaControlScreen(34),


    /**
     * Zero adds nothing, so codes for this module carry only the service and local parts.
     */
    Rte_RTC(0),
    Rte_Engine(10),
    Rte_Scene(20),
    Rte_LocalUser(21),
    Rte_StreamPlayer(22),
    Rte_MediaControl(30),
    Rte_Camera(31),
    Rte_Microphone(32),
    Rte_Loopback(33),
    Rte_Screen(34),
    Rte_Monitor(40),
    Rte_ApDetect(50)
}
