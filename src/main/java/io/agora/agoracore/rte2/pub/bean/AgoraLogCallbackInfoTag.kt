/*
 * Parcelable room and user context carried as the tag of a log callback record.
 */
package io.agora.agoracore.rte2.pub.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class AgoraLogCallbackInfoTag(
	var role: String,
	var roomName: String,
	var roomType: String,
	var roomUuid: String,
	var userName: String,
	var userUuid: String
): Parcelable
