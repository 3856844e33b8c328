/*
 * Default raw audio settings are 48000 Hz, 1024 samples per channel, one channel and mode 0.
 */
package io.agora.agoracore.rte2.pub.bean;

public class AgoraRteAudioRawDataConfig {
    public int sampleRate = 48000;
    public int samplesPerChannel = 1024;
    public int channels = 1;
    public int mode = 0;
    /**
     * Sets the low four bits, so the default value is 15.
     */
    public int position = 1 << 0 | 1 << 1 | 1 << 2 | 1 << 3;
}
