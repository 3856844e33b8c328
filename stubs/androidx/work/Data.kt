/*
 * Stand-in for androidx.work's Data (the WorkManager library is not served here): the key-value
 * input of a worker.
 */
package androidx.work

class Data private constructor(private val values: Map<String, Any?>) {

    fun getString(key: String): String? = values[key] as? String

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = values[key] as? Boolean ?: defaultValue

    fun getInt(key: String, defaultValue: Int): Int = values[key] as? Int ?: defaultValue

    class Builder {
        private val values = HashMap<String, Any?>()

        fun putString(key: String, value: String?): Builder = apply { values[key] = value }

        fun putBoolean(key: String, value: Boolean): Builder = apply { values[key] = value }

        fun putInt(key: String, value: Int): Builder = apply { values[key] = value }

        fun build(): Data = Data(HashMap(values))
    }
}
