/*
 * Stream encryption mode of AgoraEncryptionConfig, converted to the engine's mode when encryption
 * is enabled on a channel.
 */
package io.agora.agoracore.rte2.internal.bean

import io.agora.rtc2.internal.EncryptionConfig

enum class AgoraRteEncryptionMode {
    AES_128_GCM2;

    fun convert(): EncryptionConfig.EncryptionMode {
        return when (this) {
            AES_128_GCM2 -> EncryptionConfig.EncryptionMode.AES_128_GCM2
        }
    }
}
