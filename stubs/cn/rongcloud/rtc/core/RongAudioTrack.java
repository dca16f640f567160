/*
 * Stand-in for the media engine (WebRTC-style, native in the product): the speaker player driven by
 * the audio device module. Remote audio never arrives here (no transport), so what is played out is
 * silence. Real: while the device module plays out, each 10 ms frame (16-bit PCM) is offered to the
 * remote-audio data listener, whose same-length replacement would be played; reCreateAudioTrack
 * picks up the usage/content type of the current play mode (DevicesUtils).
 */
package cn.rongcloud.rtc.core;

import cn.rongcloud.rtc.api.callback.IRCRTCAudioDataListener;
import cn.rongcloud.rtc.base.RCRTCAudioFrame;
import cn.rongcloud.rtc.core.rongRTC.DevicesUtils;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.Arrays;

public class RongAudioTrack {

    private static final String TAG = "RongAudioTrack";
    private static final int BYTES_PER_SAMPLE = 2;

    private volatile IRCRTCAudioDataListener audioDataListener;
    private volatile boolean playing;
    private volatile boolean speakerMute;

    // Guarded by this.
    private int usage;
    private int contentType;
    private int sampleRate = 48000;
    private int channels = 1;
    private byte[] frameBytes;
    private RCRTCAudioFrame frame;
    private long frames;

    public RongAudioTrack() {
        reCreateAudioTrack();
    }

    /** Rebuilds the player for the current play mode (speech or music). */
    public synchronized void reCreateAudioTrack() {
        usage = DevicesUtils.getAudioTrackUsage();
        contentType = DevicesUtils.getAudioTrackContentType();
        FinLog.d(TAG, "reCreateAudioTrack: usage " + usage + ", contentType " + contentType);
    }

    /** Listener offered every played-out frame (null removes it). */
    public void setAudioDataListener(IRCRTCAudioDataListener listener) {
        this.audioDataListener = listener;
    }

    // ---------------------------------------------------------- device-module side (stand-in)

    /** Sets the playout format (called by the audio device module). */
    public synchronized void initPlayout(int sampleRate, int channels) {
        this.sampleRate = sampleRate > 0 ? sampleRate : 48000;
        this.channels = channels == 2 ? 2 : 1;
        frameBytes = new byte[this.sampleRate / 100 * this.channels * BYTES_PER_SAMPLE];
    }

    public void startPlayout() {
        if (!playing) {
            playing = true;
            FinLog.d(TAG, "startPlayout");
        }
    }

    public void stopPlayout() {
        if (playing) {
            playing = false;
            FinLog.d(TAG, "stopPlayout");
        }
    }

    public void setSpeakerMute(boolean mute) {
        speakerMute = mute;
    }

    /** Plays one 10 ms frame (silence: no remote audio arrives) through the data listener. */
    public synchronized boolean playFrame() {
        IRCRTCAudioDataListener listener = audioDataListener;
        if (frameBytes == null) {
            initPlayout(sampleRate, channels);
        }
        Arrays.fill(frameBytes, (byte) 0);
        frames++;
        if (listener == null) {
            return false;
        }
        if (frame == null) {
            frame = new RCRTCAudioFrame();
        }
        frame.setBytes(frameBytes);
        frame.setLength(frameBytes.length);
        frame.setChannels(channels);
        frame.setSampleRate(sampleRate);
        frame.setAudioFormat(BYTES_PER_SAMPLE);
        byte[] processed = listener.onAudioFrame(frame);
        if (processed != null && processed.length == frameBytes.length && processed != frameBytes) {
            System.arraycopy(processed, 0, frameBytes, 0, frameBytes.length);
        }
        return true;
    }
}
