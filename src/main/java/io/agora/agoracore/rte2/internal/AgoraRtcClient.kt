/*
 * Defines the stream id string shared by this package for the local stream.
 */
package io.agora.agoracore.rte2.internal

val localStreamId: String = "0"
