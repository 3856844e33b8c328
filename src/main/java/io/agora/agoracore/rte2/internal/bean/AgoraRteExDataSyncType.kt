/*
 * Kinds of extra data a scene can sync beyond its main layer. userInfo is the server's
 * "additional" scope: the users (and their streams) kept in the sync layer.
 */
package io.agora.agoracore.rte2.internal.bean

enum class AgoraRteExDataSyncType {
    userInfo
}
