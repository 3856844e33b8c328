/*
 * Stand-in for the media engine's event handler: every callback is empty, and the stand-in engine
 * calls those that follow from a call on its own event thread. Written in Java, as the engine's own
 * is, so that overrides may take a String parameter as nullable or as non-null.
 */
package io.agora.rtc2;

public abstract class IRtcEngineEventHandler {

    /**
     * Lacks the engine's vad and voicePitch fields, so only uid and volume can be set or read.
     */
    public static class AudioVolumeInfo {
        /** 0 is the local user. */
        public int uid;
        /** 0 to 255. */
        public int volume;
    }

    /**
     * Holds only ten of the engine's RtcStats fields; the engine's class also has others, such as
     * totalDuration, users and the byte counts, which have no counterpart here.
     */
    public static class RtcStats {
        public int txKBitRate;
        public int rxKBitRate;
        public int txPacketLossRate;
        public int rxPacketLossRate;
        public int gatewayRtt;
        public double cpuTotalUsage;
        public double cpuAppUsage;
        public double memoryAppUsageRatio;
        public double memoryTotalUsageRatio;
        public int memoryAppUsageInKbytes;
    }

    public static class LocalAudioStats {
        public int sentBitrate;
        public int txPacketLossRate;
        public int sentSampleRate;
        public int numChannels;
    }

    public static class LocalVideoStats {
        public int sentBitrate;
        public int sentFrameRate;
        public int txPacketLossRate;
        public int encodedFrameWidth;
        public int encodedFrameHeight;
        public int captureFrameRate;
        public int encodedBitrate;
    }

    /**
     * Fewer fields than the engine's class, which also reports quality, jitter buffer delay and
     * frozen time.
     */
    public static class RemoteAudioStats {
        public int uid;
        public int receivedBitrate;
        public int receivedSampleRate;
        public int numChannels;
    }

    public static class RemoteVideoStats {
        public int uid;
        public int receivedBitrate;
        public int width;
        public int height;
        public int decoderOutputFrameRate;
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}
    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {}
    public void onLeaveChannel(RtcStats stats) {}
    /** States: 1 disconnected, 2 connecting, 3 connected, 4 reconnecting, 5 failed. */
    public void onConnectionStateChanged(int state, int reason) {}
    public void onClientRoleChanged(int oldRole, int newRole, ClientRoleOptions newRoleOptions) {}
    public void onError(int err) {}
    public void onRtcStats(RtcStats stats) {}
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {}
    public void onUserJoined(int uid, int elapsed) {}
    public void onUserOffline(int uid, int reason) {}
    public void onUserMuteAudio(int uid, boolean muted) {}
    public void onUserMuteVideo(int uid, boolean muted) {}
    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {}
    public void onAudioRouteChanged(int routing) {}
    public void onAudioMixingFinished() {}
    public void onAudioMixingStateChanged(int state, int errorCode) {}
    public void onPermissionGranted(int permission) {}
    public void onPermissionError(int permission) {}
    /** States: 0 stopped, 1 capturing, 2 encoding, 3 failed. */
    public void onLocalVideoStateChanged(Constants.VideoSourceType source, int state, int reason) {}
    /** States: 0 stopped, 1 recording, 2 encoding, 3 failed. */
    public void onLocalAudioStateChanged(int state, int error) {}
    public void onFirstLocalVideoFrame(Constants.VideoSourceType source, int width, int height, int elapsed) {}
    public void onLocalVideoStats(Constants.VideoSourceType source, LocalVideoStats stats) {}
    public void onLocalAudioStats(LocalAudioStats stats) {}
    public void onRemoteAudioStats(RemoteAudioStats stats) {}
    public void onRemoteVideoStats(RemoteVideoStats stats) {}
    public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {}
    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {}
    public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {}
    public void onSnapshotTaken(int uid, String filePath, int width, int height, int errCode) {}
}
