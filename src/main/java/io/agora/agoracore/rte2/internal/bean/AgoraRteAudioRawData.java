/*
 * Describes one block of raw audio: the sample counts, the sample rate, and the sample bytes in a
 * ByteBuffer.
 */
package io.agora.agoracore.rte2.internal.bean;

import java.nio.ByteBuffer;

public class AgoraRteAudioRawData {
    public int samplesPerChannel;
    public int bytesPerSample;
    public int channels;
    public int sampleRate;
    public ByteBuffer buffer;

    @Override
    public String toString() {
        // Prints only the four format numbers and leaves out the buffer contents.
        return "AudioRawData{" +
                "samplesPerChannel=" + samplesPerChannel +
                ", bytesPerSample=" + bytesPerSample +
                ", channels=" + channels +
                ", sampleRate=" + sampleRate +
                '}';
    }
}
