/*
 * Stand-in for the common library's switches (io.agora.core.common, not served here).
 */
package io.agora.core.common.utils

object CommonConstants {
    /** Whether the verbose per-method debug lines are printed; off in this replacement. */
    fun isShowRteMethodPrint(): Boolean = false
}
