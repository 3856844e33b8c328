/*
 * Base user record that both the online and offline user types extend.
 */
package io.agora.agoracore.rte2.cmd.bean

import java.io.Serializable

/**
 * Implements Serializable for Java serialization; every property is mutable, and only
 * connectorType has a default.
 */
open class AgoraUserRes (var userUuid: String,
                         var userName: String?,
                         var role: String?,
                         var avatar: String?,
                         var connectorType: Int ?= null,
                         var platform: Int
): Serializable
