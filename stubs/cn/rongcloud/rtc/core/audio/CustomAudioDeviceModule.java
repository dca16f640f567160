/*
 * Stand-in for the media engine (WebRTC-style, native in the product): the audio device module.
 * There is no audio hardware here. Real: it owns one pump thread ("AudioDevicePump") that, every
 * 10 ms, has the recorder deliver a frame while recording and the player take one while playing
 * out; the PeerConnectionFactory it is given to starts/stops recording and playout; release()
 * stops the pump thread and waits for it.
 */
package cn.rongcloud.rtc.core.audio;

import android.content.Context;
import android.media.MediaRecorder;

import cn.rongcloud.rtc.core.RongAudioRecord;
import cn.rongcloud.rtc.core.RongAudioTrack;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.concurrent.locks.LockSupport;

public class CustomAudioDeviceModule implements AudioDeviceModule {

    private static final String TAG = "CustomAudioDeviceModule";
    private static final long FRAME_NS = 10000000L;

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        private int sampleRate = 48000;
        private boolean useStereoInput;
        private boolean useStereoOutput;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setAudioSource(int audioSource) {
            this.audioSource = audioSource;
            return this;
        }

        public Builder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder setUseStereoInput(boolean useStereoInput) {
            this.useStereoInput = useStereoInput;
            return this;
        }

        public Builder setUseStereoOutput(boolean useStereoOutput) {
            this.useStereoOutput = useStereoOutput;
            return this;
        }

        public AudioDeviceModule createAudioDeviceModule(RongAudioRecord audioRecord, RongAudioTrack audioTrack) {
            return new CustomAudioDeviceModule(this, audioRecord, audioTrack, false, null);
        }

        /**
         * The low-latency variant: its recorder hands captured frames to the given listener, and
         * device errors go to the error listener.
         */
        public AudioDeviceModule createEchoAudioDeviceModule(OnAudioBufferAvailableListener bufferListener,
                                                             OnAudioDeviceErrorListener errorListener,
                                                             RongAudioRecord audioRecord, RongAudioTrack audioTrack) {
            if (audioRecord != null && bufferListener != null) {
                audioRecord.setOnAudioBufferAvailableListener(bufferListener);
            }
            return new CustomAudioDeviceModule(this, audioRecord, audioTrack, true, errorListener);
        }
    }

    private final RongAudioRecord audioRecord;
    private final RongAudioTrack audioTrack;
    private final boolean lowLatency;
    private final OnAudioDeviceErrorListener errorListener;
    private final int sampleRate;
    private final int inputChannels;
    private final int outputChannels;
    private volatile boolean recording;
    private volatile boolean playing;
    private volatile boolean released;
    private volatile boolean echo;
    private volatile int audioSource;
    private volatile Thread pumpThread;

    private CustomAudioDeviceModule(Builder builder, RongAudioRecord audioRecord, RongAudioTrack audioTrack,
                                    boolean lowLatency, OnAudioDeviceErrorListener errorListener) {
        this.audioRecord = audioRecord;
        this.audioTrack = audioTrack;
        this.lowLatency = lowLatency;
        this.errorListener = errorListener;
        this.sampleRate = builder.sampleRate > 0 ? builder.sampleRate : 48000;
        this.inputChannels = builder.useStereoInput ? 2 : 1;
        this.outputChannels = builder.useStereoOutput ? 2 : 1;
        this.audioSource = builder.audioSource;
        if (audioRecord != null) {
            audioRecord.initRecording(sampleRate, inputChannels);
            audioRecord.switchAudioSource(audioSource);
        }
        if (audioTrack != null) {
            audioTrack.initPlayout(sampleRate, outputChannels);
        }
        FinLog.d(TAG, "created: " + sampleRate + " Hz, in " + inputChannels + " ch, out " + outputChannels
                + " ch, source " + audioSource + (lowLatency ? ", low latency" : ""));
    }

    @Override
    public long getNativeAudioDeviceModulePointer() {
        // Always 0 in this stub because no native module exists; a real WebRTC audio device module
        // returns the pointer of its native object here.
        return 0;
    }

    /** Stops recording, playout and the pump thread (waits for it to end). */
    @Override
    public void release() {
        if (released) {
            return;
        }
        released = true;
        recording = false;
        playing = false;
        if (audioRecord != null) {
            audioRecord.stopRecording();
        }
        if (audioTrack != null) {
            audioTrack.stopPlayout();
        }
        updatePump();
        FinLog.d(TAG, "release");
    }

    @Override
    public void setSpeakerMute(boolean mute) {
        if (audioTrack != null) {
            audioTrack.setSpeakerMute(mute);
        }
    }

    @Override
    public void setMicrophoneMute(boolean mute) {
        if (audioRecord != null) {
            audioRecord.setMicrophoneMute(mute);
        }
    }

    @Override
    public void setEcho(boolean enable) {
        echo = enable;
        FinLog.d(TAG, "setEcho: " + enable);
    }

    /** Re-opens the input; the recorder keeps its format and listener. */
    @Override
    public void changeAudioInput() {
        if (audioRecord != null && !released) {
            audioRecord.initRecording(sampleRate, inputChannels);
        }
        FinLog.d(TAG, "changeAudioInput");
    }

    // ---------------------------------------------------------- stand-in hooks (PeerConnectionFactory)

    public RongAudioRecord getAudioRecord() {
        return audioRecord;
    }

    public void startRecording() {
        if (released || recording || audioRecord == null) {
            return;
        }
        recording = true;
        audioRecord.startRecording();
        updatePump();
    }

    public void stopRecording() {
        if (!recording) {
            return;
        }
        recording = false;
        if (audioRecord != null) {
            audioRecord.stopRecording();
        }
        updatePump();
    }

    public void startPlayout() {
        if (released || playing || audioTrack == null) {
            return;
        }
        playing = true;
        audioTrack.startPlayout();
        updatePump();
    }

    public void stopPlayout() {
        if (!playing) {
            return;
        }
        playing = false;
        if (audioTrack != null) {
            audioTrack.stopPlayout();
        }
        updatePump();
    }

    /** Starts the pump when recording or playing out, stops it (and waits) otherwise. */
    private void updatePump() {
        Thread stopped = null;
        synchronized (this) {
            boolean wanted = !released && (recording || playing);
            if (wanted && pumpThread == null) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        pump();
                    }
                }, "AudioDevicePump");
                thread.setDaemon(true);
                pumpThread = thread;
                thread.start();
            } else if (!wanted && pumpThread != null) {
                stopped = pumpThread;
                pumpThread = null;
                LockSupport.unpark(stopped);
            }
        }
        if (stopped != null && stopped != Thread.currentThread()) {
            try {
                stopped.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void pump() {
        Thread self = Thread.currentThread();
        long next = System.nanoTime();
        while (pumpThread == self) {
            try {
                if (recording && audioRecord != null) {
                    audioRecord.deliverFrame();
                }
                if (playing && audioTrack != null) {
                    audioTrack.playFrame();
                }
            } catch (Throwable t) {
                // A failing listener is not a device error: log it and keep the rhythm.
                FinLog.e(TAG, "audio callback failed: " + t);
            }
            next += FRAME_NS;
            long wait = next - System.nanoTime();
            if (wait < -10 * FRAME_NS) {
                // Far behind (the process was stalled): resume the 10 ms rhythm from now.
                next = System.nanoTime();
            }
            while (pumpThread == self && (wait = next - System.nanoTime()) > 0) {
                LockSupport.parkNanos(wait);
            }
        }
    }
}
