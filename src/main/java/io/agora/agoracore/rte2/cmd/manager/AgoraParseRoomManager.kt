/*
 * Turns a room-properties-changed command into events for a caller-supplied callback, and pulls
 * the "flexProps" part out of changed room properties. updateRoomPropertiesChanged reads an
 * integer command code and the nested "data" cause from the command. handleProperties then parses
 * that cause into a map and branches on the action: 1 builds an updated event from the merged
 * changed properties, and 2 builds a deleted event from the changed keys. The two flex helpers
 * stand apart from this path.
 */
package io.agora.agoracore.rte2.cmd.manager

import com.google.gson.JsonSyntaxException
import io.agora.agoracore.rte2.cmd.bean.AgoraCMDRoomPropertyRes
import io.agora.agoracore.rte2.pub.bean.AgoraBaseUserInfo
import io.agora.agoracore.rte2.pub.bean.AgoraRteScenePropertiesDeletedEvent
import io.agora.agoracore.rte2.pub.bean.AgoraRteScenePropertiesUpdatedEvent
import io.agora.core.common.utils.GsonUtil

/**
 * @description
 * RoomPropertiesChanged
 */
object AgoraParseRoomManager {
    val tag: String = "AgoraRoomManager"
    private val flexPropertyPrefix = "flexProps."

    /**
     * lastSceneProperties is passed to the updated callback as it was received; the deleted
     * callback gets no prior state.
     */
    public interface AgoraRoomPropertiesCallback {
        fun onScenePropertiesUpdated(
            event: AgoraRteScenePropertiesUpdatedEvent,
            lastSceneProperties: Map<String, Any>?
        )

        fun onScenePropertiesDeleted(event: AgoraRteScenePropertiesDeletedEvent)
    }


    /**
     * RoomPropertiesChanged update room properties in RTE
     */
    public fun updateRoomPropertiesChanged(
        lastSceneProperties: Map<String, Any>?,
        data: AgoraCMDRoomPropertyRes,
        callback: AgoraRoomPropertiesCallback,
    ) {

        val changedProperties = data.changeProperties
        val cause = data.cause

        // Stays -1 when the cause is null or has no "cmd" entry.
        var causeCMD = -1

        if(cause != null) {
            if (cause["cmd"] != null) {
                // A Gson-parsed number may arrive as a Double, so 5.0 becomes "5.0", then 5.0,
                // then 5; a non-numeric value throws NumberFormatException.
                causeCMD = cause["cmd"].toString().toDouble().toInt()
            }
        }

        // A null cause or missing "data" serializes to the JSON text null, which parses back to
        // null and so ends as an empty map.
        val causeData = GsonUtil.gson.toJson(cause?.get("data"))

        handleProperties(lastSceneProperties,data, changedProperties, causeData,causeCMD,callback)
    }

    /**
     * RoomPropertiesChanged update room properties in RTE
     */
    private fun handleProperties(
        lastSceneProperties: Map<String, Any>?,
        data: AgoraCMDRoomPropertyRes,
        changedProperties: Map<String, Any>,
        cause: String,
        causeCMD:Int,
        callback: AgoraRoomPropertiesCallback,
    ) {

        // Malformed cause text only prints a stack trace; events still fire with an empty cause
        // map.
        val causeJson = try {
            GsonUtil.gson.fromJson(cause, MutableMap::class.java)
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            null
        }

        val jsonCause = (causeJson ?: mutableMapOf<String, Any>()) as MutableMap<String, Any>

        // Actions other than 1 or 2 produce no callback.
        when (data.action) {
            // properties set
            1 -> {
                val json: MutableMap<String, Any?> = mutableMapOf()

                // 把所有的属性添加在一起
                for ((key, value) in changedProperties) {
                    GsonUtil.insertBatchValue(json, key, value)
                }

                val event = AgoraRteScenePropertiesUpdatedEvent()
                event.apply {
                    this.cause = jsonCause
                    setChangedProperties(json)
                    this.operatorUser = data.operatorUserInfo
                    this.data = data
                    this.causeCMD = causeCMD
                }
                callback.onScenePropertiesUpdated(
                    event = event,
                    lastSceneProperties = lastSceneProperties
                )
            }
            // properties deleted
            2 -> {
                // A deletion keeps only the keys; the values are dropped.
                val changedKeyPaths = changedProperties.map {
                    it.key
                }
                var deletedEvent = AgoraRteScenePropertiesDeletedEvent()
                deletedEvent.changedKeyPaths = changedKeyPaths
                deletedEvent.cause = jsonCause
                deletedEvent.operatorUser = data.operatorUserInfo
                deletedEvent.causeCMD = causeCMD
                callback.onScenePropertiesDeleted(deletedEvent)
            }
            else -> {}
        }
    }

    /**
     * Feeds every changed pair through GsonUtil.insertBatchValue into a fresh map and returns its
     * top-level "flexProps" entry only if that entry is a map, otherwise null.
     */
    public fun getFlexProperties(changedProperties: MutableMap<String, Any>): MutableMap<String, Any>? {
        val useNewFlexProperties: MutableMap<String, Any?> = mutableMapOf()
        // 把所有的属性添加在一起
        for ((key, value) in changedProperties) {
            GsonUtil.insertBatchValue(useNewFlexProperties, key, value)
        }
        val flexProperties = useNewFlexProperties["flexProps"]

        if (flexProperties is MutableMap<*, *>) {
            return flexProperties as? MutableMap<String, Any>
        }
        return null
    }

    /**
     * For example, ["flexProps.score", "flexProps.", "name"] gives ["score"], keeping input order.
     */
    public fun getFlexKeyPath(changedProperties: MutableList<String>):List<String> {
        var keyPaths = mutableListOf<String>()

        changedProperties.forEach { propertyKey ->
            // 判断是否以 flexProperties 的prefix开头
            if (propertyKey.startsWith(flexPropertyPrefix)) {
                // 拿到key
                val key = if (propertyKey.length > flexPropertyPrefix.length) {
                    propertyKey.substring(flexPropertyPrefix.length)
                } else {
                    ""
                }

                if (key.length > 0) {
                    keyPaths.add(key)
                }
            }
        }
        return keyPaths
    }
}
