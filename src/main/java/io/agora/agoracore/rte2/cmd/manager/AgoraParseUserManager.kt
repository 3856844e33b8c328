/*
 * Extracts the "flexProps" part of changed user properties, either as a merged map or as key paths
 * with the "flexProps." prefix removed. No state is kept between calls beyond the constant prefix.
 */
package io.agora.agoracore.rte2.cmd.manager

import io.agora.core.common.utils.GsonUtil

/**
 * @description
 * UserPropertiesChanged
 */
object AgoraParseUserManager {
    var tag: String = "AgoraUserManager"

    private val flexPropertyPrefix = "flexProps."

    /**
     * Merges every key and value through GsonUtil.insertBatchValue and returns the top-level
     * "flexProps" entry only when it is a map, otherwise null.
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
     * For example, ["flexProps.level", "flexProps.", "name"] gives ["level"]: a bare prefix and an
     * unprefixed key are both dropped.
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
