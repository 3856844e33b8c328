/*
 * Stand-in for the common library's settings store (io.agora.core.common, not served here), over
 * one SharedPreferences file. ComonModuleHelper.initCommonLog gives it its Context; before that,
 * reads return the default and writes throw.
 */
package io.agora.core.common.helper

import android.content.Context
import android.content.SharedPreferences
import io.agora.core.common.utils.GsonUtil

object SPreferenceManager {
    @Volatile
    private var preferences: SharedPreferences? = null

    fun init(context: Context) {
        preferences = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    }

    /** The value stored under key (Boolean, String, Int, Long or Float, as default is), else default. */
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: String, default: T): T {
        val sp = preferences ?: return default
        if (!sp.contains(key)) return default
        return try {
            when (default) {
                is Boolean -> sp.getBoolean(key, default)
                is Int -> sp.getInt(key, default)
                is Long -> sp.getLong(key, default)
                is Float -> sp.getFloat(key, default)
                else -> sp.getString(key, default as String?)
            } as T
        } catch (e: ClassCastException) {
            default
        }
    }

    /** Stores a Boolean, String, Int, Long or Float; null removes the key. */
    fun <T> put(key: String, value: T) {
        val editor = requirePreferences().edit()
        when (value) {
            null -> editor.remove(key)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is String -> editor.putString(key, value)
            else -> throw IllegalArgumentException("use putObject for ${value!!::class.java.name}")
        }
        editor.commit()
    }

    /** Stores any object (an enum too) as its Gson JSON. */
    fun putObject(key: String, value: Any?) {
        requirePreferences().edit().putString(key, GsonUtil.toJson(value)).commit()
    }

    /** The object stored with putObject, or null when absent or unreadable. */
    fun <T> getObject(key: String, clazz: Class<T>): T? {
        val json = preferences?.getString(key, null) ?: return null
        return GsonUtil.parseToObject(json, clazz)
    }

    private fun requirePreferences(): SharedPreferences {
        return checkNotNull(preferences) { "SPreferenceManager used before ComonModuleHelper.initCommonLog" }
    }

    private const val FILE_NAME = "io.agora.core.common"
}
