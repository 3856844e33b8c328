/*
 * Holds an encryption mode, which defaults to AES_128_GCM2, and an optional key, and copies both
 * into the io.agora.rtc2 EncryptionConfig.
 */
package io.agora.agoracore.rte2.internal.bean

import io.agora.rtc2.internal.EncryptionConfig

data class AgoraEncryptionConfig(
    var encryptionMode: AgoraRteEncryptionMode = AgoraRteEncryptionMode.AES_128_GCM2,
    var encryptionKey: String? = null,
) {

    fun convert() =
        EncryptionConfig().also { config ->
            config.encryptionMode = encryptionMode.convert()
            config.encryptionKey = encryptionKey
        }
}
