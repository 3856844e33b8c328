/*
 * Stand-in for the common library's own logger (io.agora.core.common, not served here), set up by
 * ComonModuleHelper.initCommonLog.
 */
package io.agora.core.common.log

object LogX : AbstractLogX()
