/*
 * Reports whether a wired, USB, Bluetooth or BLE output device is attached. It asks AudioManager
 * for the current output devices and matches their types against two fixed lists.
 */
package io.agora.agoracore.rte2.utils

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager

object AgoraAudioHelper {

    private val wiredHeadsetTypes = listOf(
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_HEADSET
    )

    private val wirelessHeadsetTypes = listOf(
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_BLE_SPEAKER
    )

    /**
     * Checks if a headset (wired or wireless) is connected to the device.
     * @param context The context used to get the audio service.
     * @return True if a headset is connected, false otherwise.
     */
    fun isHeadsetConnected(context: Context): Boolean {
        val audioManager =
            context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Only output devices are listed, so an input-only Bluetooth or USB device is never
        // counted.
        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)

        val hasWired = devices.any { it.type in wiredHeadsetTypes }
        val hasWireless = devices.any { it.type in wirelessHeadsetTypes }

        // Either list may match. A single matching device gives true, and an empty device array
        // gives false.
        return hasWired || hasWireless
    }
}
