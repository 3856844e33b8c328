/*
 * Stand-in for the media engine's media-stream encryption settings.
 */
package io.agora.rtc2.internal

class EncryptionConfig {
    var encryptionMode = EncryptionMode.AES_128_GCM2
    var encryptionKey: String? = null

    enum class EncryptionMode { AES_128_GCM2 }
}
