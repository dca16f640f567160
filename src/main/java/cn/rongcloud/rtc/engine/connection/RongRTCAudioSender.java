/*
 * Holds an audio format of sample rate and channel count, accepting only 1 or 2 channels, plus a
 * recorder reference that is set after construction.
 */
package cn.rongcloud.rtc.engine.connection;

import cn.rongcloud.rtc.core.voiceengine.RongRtcAudioRecord;

public class RongRTCAudioSender {

    private int sampleRate;
    private int channel;
    RongRtcAudioRecord blinkAudioRecord;

    public RongRTCAudioSender(int sampleRate, int channel) {
        this.sampleRate = sampleRate;
        // A channel count outside 1..2 leaves the field at 0, which getChannel reports as 1. For
        // example, passing 6 makes getChannel() return 1.
        if (channel > 0 && channel <= 2) {
            this.channel = channel;
        }
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannel() {
        if (channel == 0) {
            return 1;
        }
        return channel;
    }

    public void setBlinkAudioRecord(RongRtcAudioRecord blinkAudioRecord) {
        this.blinkAudioRecord = blinkAudioRecord;
    }

    public void send(final byte[] audioData, final int audioDataSize) {
    }
}
