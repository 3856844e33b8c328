/*
 * Parcelable record of app, device and upload-file details sent with a log callback, with room and
 * user context in its tag.
 */
package io.agora.agoracore.rte2.pub.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class AgoraLogCallbackInfo(
	var appVersion: String,
	var deviceName: String,
	var deviceVersion: String,
	var fileExt: String,
	var ossKey: String,
	var platform: String,
	var serialNumber: String,
	var tag: AgoraLogCallbackInfoTag
): Parcelable
