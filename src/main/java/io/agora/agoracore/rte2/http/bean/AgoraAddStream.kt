/*
 * Mutable body for one stream, sent alone by addStreams and inside an AgoraStreamOperator by
 * updateStream. The nullable fields stay null unless set.
 */
package io.agora.agoracore.rte2.http.bean

class AgoraAddStream {

    /**
     * Defaults to the string "0" until the caller assigns an id.
     */
    var streamUuid: String = "0"

    var streamName: String? = null  //video name

    var userUuid: String? = null    //user id of the belonging person

    var videoSourceType: Int? = null    // video source type

    var audioSourceType: Int? = null    // audio source type

    var videoState: Int? = null //video device open status

    var audioState: Int? = null //audio device open status

    var videoSourceUuid: String? = null //video channel unique id

    var audioSourceUuid: String? = null //audio channel unique id

    /**
     * Defaults to true unless a caller turns it off.
     */
    var strict: Boolean = true
}
