package io.agora.agoracore.rte2.utils

import io.agora.core.common.log.AbstractLogX

/**
 * Companion object lets callers write LogX.i and LogX.e statically.
 */
class LogX {
    companion object : AbstractLogX()
}
