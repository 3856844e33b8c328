/*
 * Stand-in for the common library's HTTP environment (io.agora.core.common, not served here). In
 * test mode (SPreferenceManager key KEY_TEST true, KEY_ENV an env other than PROD and PRIVATE) the
 * HTTP layer and the log uploader go to the host stored under KEY_HOST, e.g. a server on this
 * machine, instead of the region domains.
 */
package io.agora.core.common.http.utils

import io.agora.core.common.helper.SPreferenceManager

enum class FcrHttpEnv {
    PROD,
    TEST,
    PRIVATE;

    /** The production host for PROD and PRIVATE; the stored KEY_HOST value for any other. */
    val coreHost: String
        get() = when (this) {
            PROD, PRIVATE -> PROD_HOST
            else -> SPreferenceManager[KEY_HOST, ""]
        }

    companion object {
        private const val KEY_TEST = "io.agora.core.common.test"
        private const val KEY_ENV = "io.agora.core.common.env"
        private const val KEY_HOST = "io.agora.core.common.host"
        private const val PROD_HOST = "https://api.sd-rtn.com/"

        /** The test host when test mode is on with a non-production env, else null. */
        internal fun testHost(): String? {
            if (!SPreferenceManager[KEY_TEST, false]) return null
            val env = SPreferenceManager.getObject(KEY_ENV, FcrHttpEnv::class.java) ?: PROD
            return if (env == PROD || env == PRIVATE) null else env.coreHost
        }
    }
}
