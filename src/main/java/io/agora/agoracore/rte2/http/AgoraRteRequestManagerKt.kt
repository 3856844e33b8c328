/*
 * Path segment placed after "scene/" in AgoraMediaService's request path.
 */
package io.agora.agoracore.rte2.http

const val C_PATH = "conference/"
