/*
 * Holds string keys for property payloads and the integer codes that identify command and change
 * types. Codes repeat across groups: 4 is both TYPE_DEVICE_STATE and
 * TYPE_ROOMPROP_ROOMSTATE_CHANGED, 5 is both TYPE_ROOMPROP_HANDS_UP_ENABLE and
 * TYPE_USERPROP_DIRTY_STATE, and 501 is both TYPE_CO_VIDEO_CHANGED and TYPE_TYPE_CAUSE_CMD_GROUP.
 * A code therefore has meaning only within the group it is compared in.
 */
package io.agora.agoracore.rte2.utils

object AgoraPropertyData {
    const val CMD = "cmd"
    const val DATA = "data"
    const val FLEX  = "flexProps"
    const val EXPANDEDSCOPE  = "expandedScope"
    const val studentsKey = "students"
    /**
     * rewardKey0 and rewardKey are distinct keys, "reward" and "rewardCount".
     */
    const val rewardKey0 = "reward"
    const val rewardKey = "rewardCount"
    const val coHostKey = "isCoHost"
    const val carouselKey = "carousel"
    const val groupKey = "groups"
    const val AREA = "area"
    /**
     * Values for the AREA key: 1 for the video stage and 2 for the video gallery.
     */
    const val AREA_VIDEO_STAGE = 1
    const val AREA_VIDEO_GALLERY = 2
    const val WATERMARK  = "watermark"
    const val STAGE  = "stage"
    const val STATE  = "state"
    const val USERUUIDS  = "userUuids"
    /**
     * Action codes that tell an insert-or-update from a delete.
     */
    const val ACTION_TYPE_UPSERT = 1
    const val ACTION_TYPE_DELETE = 2
    const val TYPE_UNKNOWN = -1

    /** RoomProperty: device state Type */
    const val TYPE_DEVICE_STATE = 4

    /** RoomProperty: hands up enable Type */
    const val TYPE_ROOMPROP_HANDS_UP_ENABLE = 5

    /** RoomProperty: chat mute state */
    const val TYPE_ROOM_MUTE_CHAT = 6

    /** Room Property: props changed */
    const val TYPE_EXT_APP_CHANGED = 7

    const val TYPE_FLEX_PROPS_CHANGED = 8

    const val TYPE_WIDGET_PROPS_CHANGED = 10

    const val TYPE_CO_VIDEO_CHANGED = 501

    const val TYPE_REWARD_CHANGED = 1101


    const val TYPE_SWITCH_SCREEN_SHARE_COURSEWARE = 1301


    const val TYPE_MOVE_TO_WAITING_ROOM = 3130

    const val TYPE_CAROUSEL = 1400


    // 字幕
    const val TYPE_CAPTION_STATE_CHANGED = 3450

    // transcribe state changed
    const val TYPE_TRANSCRIBE_STATE_CHANGED = 3430

    const val TYPE_ROOMPROP_ROOMSTATE_CHANGED = 4

    /** UserProperty: properties dirty state */
    const val TYPE_USERPROP_DIRTY_STATE = 5

    /** UserPropEvent: grouping cause */
    const val TYPE_TYPE_CAUSE_CMD_GROUP = 501
    const val TYPE_CAUSE_CMD_GROUP_CHANGE = 11

    //录制
    const val TYPE_CAUSE_CMD_RECODE = 1
    //直播
    const val TYPE_CAUSE_CMD_LIVE_STREAM = 700
    //翻译
    const val TYPE_CAUSE_CMD_INTERPRETER = 800

    const val TYPE_WIDGET_CAUSE_CMD_BOARD_BACKGROUND = 100101
}
