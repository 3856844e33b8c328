/*
 * Enumerates three render result kinds, none, add and replace, with lowercase constant names.
 */
package io.agora.agoracore.rte2.internal.bean

enum class AgoraRtcRenderResultType {
    none,
    add,
    replace;
}
