/*
 * Stand-in for the media engine (WebRTC-style, native in the product): the microphone recorder
 * driven by the audio device module. There is no microphone here: every captured frame is silence.
 * Real: while the device module records, each 10 ms frame is handed to the buffer listener in a
 * direct buffer of exactly sampleRate/100 * channels * 2 bytes (16-bit PCM, native byte order,
 * position 0), with the arguments (buffer, bytes, sampleRate, channels, 2); what the listener
 * leaves in the buffer is what would be encoded, and its level and counts feed getStats.
 * start()/stop() switch the microphone on and off (isRecording() follows); frames keep coming while
 * it is off, zero-filled, as long as the device module records.
 */
package cn.rongcloud.rtc.core;

import android.media.AudioManager;
import android.media.MediaRecorder;

import cn.rongcloud.rtc.core.audio.OnAudioBufferAvailableListener;
import cn.rongcloud.rtc.utils.FinLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class RongAudioRecord {

    private static final String TAG = "RongAudioRecord";
    private static final int BYTES_PER_SAMPLE = 2;

    private final AudioManager audioManager;
    private volatile OnAudioBufferAvailableListener listener;
    private volatile int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    private volatile boolean microphoneOn = true;
    private volatile boolean microphoneMute;
    private volatile boolean recording;

    // Guarded by this.
    private int sampleRate = 48000;
    private int channels = 1;
    private ByteBuffer buffer;
    private byte[] silence;
    private long frames;
    private long bytes;
    private int level;

    public RongAudioRecord(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    public void setOnAudioBufferAvailableListener(OnAudioBufferAvailableListener listener) {
        this.listener = listener;
    }

    /** True while the device module records and the microphone is on. */
    public boolean isRecording() {
        return recording && microphoneOn;
    }

    /** Microphone on. */
    public void start() {
        microphoneOn = true;
    }

    /** Microphone off: frames keep flowing, zero-filled. */
    public void stop() {
        microphoneOn = false;
    }

    public void switchAudioSource(int audioSource) {
        this.audioSource = audioSource;
        FinLog.d(TAG, "switchAudioSource: " + audioSource);
    }

    // ---------------------------------------------------------- device-module side (stand-in)

    /** Sets the capture format (called by the audio device module). */
    public synchronized void initRecording(int sampleRate, int channels) {
        this.sampleRate = sampleRate > 0 ? sampleRate : 48000;
        this.channels = channels == 2 ? 2 : 1;
        int size = this.sampleRate / 100 * this.channels * BYTES_PER_SAMPLE;
        buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        silence = new byte[size];
    }

    /** Called by the audio device module when recording starts. */
    public void startRecording() {
        if (!recording) {
            recording = true;
            FinLog.d(TAG, "startRecording: " + sampleRate + " Hz, " + channels + " ch, source " + audioSource);
        }
    }

    /** Called by the audio device module when recording stops. */
    public void stopRecording() {
        if (recording) {
            recording = false;
            FinLog.d(TAG, "stopRecording");
        }
    }

    /** Called by the audio device module (AudioDeviceModule.setMicrophoneMute). */
    public void setMicrophoneMute(boolean mute) {
        microphoneMute = mute;
    }

    /**
     * Delivers `count` 10 ms frames to the listener right away, as the device module's pump does
     * every 10 ms while recording (usable as a test hook). Returns the number delivered.
     */
    public int pumpFrames(int count) {
        int delivered = 0;
        for (int i = 0; i < count; i++) {
            if (deliverFrame()) {
                delivered++;
            }
        }
        return delivered;
    }

    /** Captures one 10 ms frame and hands it to the listener; false without a listener. */
    public synchronized boolean deliverFrame() {
        OnAudioBufferAvailableListener current = listener;
        if (current == null) {
            return false;
        }
        if (buffer == null) {
            initRecording(sampleRate, channels);
        }
        int size = buffer.capacity();
        // No microphone exists here: on, off or muted, the captured samples are silence.
        buffer.clear();
        buffer.put(silence);
        buffer.rewind();
        current.onAudioBuffer(buffer, size, sampleRate, channels, BYTES_PER_SAMPLE);
        frames++;
        bytes += size;
        level = peak(buffer);
        return true;
    }

    private static int peak(ByteBuffer data) {
        ByteBuffer all = data.duplicate();
        all.clear();
        ShortBuffer samples = all.order(ByteOrder.nativeOrder()).asShortBuffer();
        int max = 0;
        while (samples.hasRemaining()) {
            int value = Math.abs((int) samples.get());
            if (value > max) {
                max = value;
            }
        }
        return Math.min(max, 32767);
    }

    /** {frames delivered, bytes delivered, peak level (0..32767) of the last frame}. */
    synchronized long[] counters() {
        return new long[] {frames, bytes, level};
    }
}
