/*
 * Provides a suspend retry helper with exponential backoff and nullable readers for loosely typed
 * maps. executeWithRetry counts both a thrown exception and a returned AgoraRteError as a failed
 * attempt, logs each through LogX under the given tag and function name, and waits between
 * attempts. The map readers accept either the native type or its string form, and they log a
 * warning when the key is absent.
 */
package io.agora.agoracore.rte2.utils

import io.agora.core.common.error.AgoraRteError
import kotlinx.coroutines.delay

internal object AgoraCoreUtils {

    /**
     * Executes a suspendable operation with automatic retry and exponential backoff.
     *
     * @param maxAttempts The maximum number of attempts (default: 3).
     * @param initialDelayMillis The initial delay before the first retry in milliseconds (default: 100 ms).
     * @param maxDelayMillis The maximum delay between retries in milliseconds (default: 1000 ms).
     * @param backoffFactor The multiplier applied to the delay after each failed attempt (default: 2.0).
     * @param block A suspend lambda that performs the operation and returns a result of type T.
     * @return The result of type T if the operation succeeds, the last AgoraRteError if every attempt
     * returned one, or `null` if all attempts fail otherwise.
     */
    suspend fun <T> executeWithRetry(
        tagName : String,
        functionName : String,
        maxAttempts: Int = 3,
        initialDelayMillis: Long = 100L,
        maxDelayMillis: Long = 1000L,
        backoffFactor: Double = 2.0,
        block: suspend () -> T?
    ): T? {
        // Both checks throw IllegalArgumentException before block ever runs.
        require(maxAttempts > 0) { "Maximum attempts must be greater than 0" }
        require(backoffFactor > 1.0) { "Exponential backoff factor must be greater than 1.0" }

        var currentDelay = initialDelayMillis
        var attempt = 0

        while (attempt < maxAttempts) {
            try {
                val result = block()
                // Any other result, including null, counts as success and is returned at once.
                if (result is AgoraRteError) {
                    LogX.e(tagName, "Attempt ${attempt + 1} for function $functionName failed: ${result.message}")
                    if (attempt == maxAttempts - 1) {
                        LogX.e(tagName, "All retry attempts for function $functionName failed")
                        return result // Return the last error on final attempt failure
                    }
                } else {
                    return result // Success: return the result
                }
            } catch (e: Throwable) {
                LogX.e(tagName, "Attempt ${attempt + 1} for function $functionName failed: ${e.message}")
                if (attempt == maxAttempts - 1) {
                    LogX.e(tagName, "All retry attempts for function $functionName failed")
                }
            }
            // With the defaults, the waits grow 100, 200, 400, 800, then stay at 1000 ms.
            // initialDelayMillis itself is not capped, so an initial 5000 waits 5000 first. After
            // the third default attempt throws, a 400 ms wait still passes before null is
            // returned.
            delay(currentDelay)
            currentDelay = (currentDelay * backoffFactor).toLong()
                .coerceAtMost(maxDelayMillis)
            attempt++
        }
        // Return null if all attempts fail
        return null
    }


    fun Map<String, Any?>.getBoolean(key : String): Boolean? {
        if (!this.containsKey(key)) {
            LogX.w("AgoraCoreUtils", "map does not containsKey："+key)
        }
        val value = this[key]
        // A string gives true only for "true" in any letter case, and false otherwise. A missing
        // key or a value of another type gives null.
        return when (value) {
            is String -> value.toBoolean()
            is Boolean -> value
            else -> null
        }
    }


    fun Map<String, Any?>.getInt(key : String): Int? {
        if (!this.containsKey(key)) {
            LogX.w("AgoraCoreUtils", "map does not containsKey："+key)
        }
        val value = this[key]
        // Only Int values or strings that parse as Int are read. A Long, a Double such as 3.0, or
        // text like "3.5" gives null.
        return when (value) {
            is String -> value.toIntOrNull()
            is Int -> value
            else -> null
        }
    }



}
