/*
 * Stand-in for the common library's JSON helpers (io.agora.core.common, not served here), over
 * Gson.
 */
package io.agora.core.common.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import java.lang.reflect.Type

object GsonUtil {
    val gson: Gson = Gson()

    /** Reads as gson does; writes null members too. */
    val gsonX: Gson = GsonBuilder().serializeNulls().create()

    fun toJson(value: Any?): String = gson.toJson(value)

    /** Parses json as type; null for null, empty or malformed text. */
    fun <T> parseToObject(json: String?, type: Type): T? {
        if (json.isNullOrEmpty()) return null
        return try {
            gson.fromJson<T>(json, type)
        } catch (e: JsonParseException) {
            null
        }
    }

    fun <T> parseToObject(json: String?, clazz: Class<T>): T? = parseToObject<T>(json, clazz as Type)

    /**
     * Puts value at the dotted keyPath inside map, making nested maps on the way: "a.b" with 1
     * gives {"a": {"b": 1}}, keeping what "a" held besides "b" when it was a map.
     */
    @Suppress("UNCHECKED_CAST")
    fun insertBatchValue(map: MutableMap<String, Any?>, keyPath: String, value: Any?) {
        val keys = keyPath.split(".")
        var current = map
        for (key in keys.dropLast(1)) {
            val child = current[key]
            val next: MutableMap<String, Any?> = when (child) {
                is MutableMap<*, *> -> child as MutableMap<String, Any?>
                is Map<*, *> -> LinkedHashMap(child as Map<String, Any?>)
                else -> LinkedHashMap()
            }
            current[key] = next
            current = next
        }
        current[keys.last()] = value
    }
}
