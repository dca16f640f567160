/*
 * Streams a local media file into the RTC session. A video decoder pushes frames into onFrame, and
 * an audio decoder pushes PCM into onPcm. Each PCM chunk is queued in an AudioBufferStream and,
 * optionally, played locally on an AudioTrack. The microphone stream pulls that queued audio
 * through onAudioBuffer and either replaces or mixes its own capture buffer with it. Video frames
 * are paced against currentTimestamp, which the buffer stream's read callback advances, or a 10 ms
 * ticker thread when the file has no audio. mState moves from uninitialized to initialized, start
 * and released, and release work runs once whether it comes from stop, release or the end of
 * decoding.
 */
package cn.rongcloud.rtc.center.stream;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Build;

import cn.rongcloud.rtc.api.callback.IRCRTCOnStreamSendListener;
import cn.rongcloud.rtc.api.stream.RCRTCFileVideoOutputStream;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.core.audio.OnAudioBufferAvailableListener;
import cn.rongcloud.rtc.custom.MediaAudioDecoder;
import cn.rongcloud.rtc.custom.MediaVideoDecoder;
import cn.rongcloud.rtc.custom.OnFrameAvailableListener;
import cn.rongcloud.rtc.custom.OnPcmAvailableListener;
import cn.rongcloud.rtc.utils.AudioBufferStream;
import cn.rongcloud.rtc.utils.AudioUtil;
import cn.rongcloud.rtc.utils.TimeCorrector;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class RCFileVideoOutStreamImpl extends RCVideoOutStreamImpl implements RCRTCFileVideoOutputStream, OnFrameAvailableListener, OnPcmAvailableListener, OnAudioBufferAvailableListener {
    public static final String VIDEO_TAG = "RongRTCFileVideo";
    private static final int STATE_UNINITIALIZED = 0;
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_START = 2;
    private static final int STATE_RELEASED = 3;
    /**
     * Tick period of the clock thread that drives video pacing when the file has no usable audio
     * track.
     */
    private static final int TIME_INTERVAL_MILLIS = 10;
    private String filePath;
    private boolean replace = false;
    private IRCRTCOnStreamSendListener mOnSendListener;
    private MediaVideoDecoder mVideoDecoder;
    private MediaAudioDecoder mAudioDecoder;
    private int mState = STATE_UNINITIALIZED;
    /**
     * When true, decoded PCM is also written to the local AudioTrack; it is set from the
     * constructor's isTrack argument and can be changed later with setPlayback.
     */
    private boolean playback = true;

    /**
     * Playback clock that video timestamps are compared against; it is written by the audio read
     * callback or by the ticker thread, and read on the video decoder's callback thread.
     */
    private long currentTimestamp;
    /**
     * audio data compose
     */
    private RCMicOutputStreamImpl mDefaultAudioStream;
    private AudioTrack mAudioTrack;
    private AudioBufferStream mAudioBufferStream;

    public RCFileVideoOutStreamImpl(Context context,
                                    String filePath,
                                    boolean replace,
                                    boolean isTrack,
                                    String tag,
                                    String streamId,
                                    RCRTCConfigImpl rtcConfig,
                                    RCMicOutputStreamImpl defaultAudioStream) {
        super(tag, streamId);
        this.filePath = filePath;
        this.replace = replace;
        this.playback = isTrack;
        this.mDefaultAudioStream = defaultAudioStream;
        // Audio is set up before video, so the microphone listener registration and the buffer
        // stream already exist when the decoders are later started.
        init(context, replace, rtcConfig);
    }

    private void init(Context context, boolean replace, RCRTCConfigImpl rtcConfig) {
        this.replace = replace;
        initAudio(context, rtcConfig);
        initVideo(context);
        // A file that neither decoder opened stays uninitialized, so its start reports failure.
        if (mVideoDecoder != null || mAudioDecoder != null) {
            mState = STATE_INITIALIZED;
        }
    }

    /**
     * A decoder that fails to open the file is dropped to null, so every later step treats the
     * file as audio-only.
     */
    private void initVideo(Context context) {
        mVideoDecoder = MediaVideoDecoder.create();
        if (!mVideoDecoder.init(filePath, context)) {
            mVideoDecoder = null;
            return;
        }
        mVideoDecoder.setFrameListener(this);
    }

    /**
     * On a failed audio init nothing is registered and the audio fields stay null, so the file
     * plays as video-only and onFrameEnd becomes the release trigger.
     */
    private void initAudio(Context context, RCRTCConfigImpl rtcConfig) {
        MediaAudioDecoder mediaAudioDecoder = new MediaAudioDecoder();
        boolean success = mediaAudioDecoder.init(filePath, context);
        if (!success) {
            return;
        }
        // The buffer stream converts from the decoder's sample rate, channel count and format to
        // the engine's configured rate and to mono or stereo.
        AudioBufferStream audioBufferStream = new AudioBufferStream(mediaAudioDecoder.getSampleRate(),
                mediaAudioDecoder.getChannelCount(),
                mediaAudioDecoder.getAudioFormat(),
                rtcConfig.getAudioSampleRate(),
                rtcConfig.isStereo() ? 2 : 1,
                2);
        audioBufferStream.setOnAudioReadListener(new AudioBufferStream.OnAudioReadListener() {
            @Override
            public void onAudioRead(long timestamp) {
                currentTimestamp = timestamp;
            }
        });
        // From here on, the microphone stream calls onAudioBuffer for each capture buffer;
        // interiorRelease removes this registration.
        mDefaultAudioStream.registerAudioBufferListener(RCFileVideoOutStreamImpl.this);
        mediaAudioDecoder.setPcmAvailableListener(this);
        mAudioDecoder = mediaAudioDecoder;
        mAudioBufferStream = audioBufferStream;
        // The local playback track is built from the decoded file's media format and is only
        // written to while playback is true.
        mAudioTrack = AudioUtil.createAudioTrack(mAudioDecoder.getMediaFormat(), 0);
    }

    @Override
    public void onFrame(byte[] data, int width, int height, int pixelFormat, long timestamp) {
        try {
            if (mState == STATE_RELEASED) {
                return;
            }
            // Example: with the clock at 1000, a frame at 1010 is written at once, a frame at 1040
            // waits 40 ms and is then written, and a frame at 960 (delta -40) is dropped.
            long delta = timestamp - currentTimestamp;
            if (delta >= -25L && delta <= 25L) {
                writeYuvData(data, width, height, pixelFormat);
            } else if (delta < -25L) {
                //这一帧跳过，避免跟不上
            } else {
                // Sleeping blocks the decoder's callback thread, which throttles video decoding to
                // the audio clock.
                Thread.sleep(delta);
                writeYuvData(data, width, height, pixelFormat);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag that the sleep cleared, so the calling thread can still
            // see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onFrameEnd() {
        // When audio exists, onPcmEnd ends the stream, so the end of video only releases a
        // video-only file.
        if (mAudioDecoder == null) {
            interiorRelease();
        }
    }

    @Override
    public void onPcm(byte[] data, long timestamp) {
        if (mAudioBufferStream != null) {
            // PCM is queued for the microphone mix before local playback, and queuing does not
            // depend on the playback flag.
            mAudioBufferStream.write(data);
        }
        if (mAudioTrack != null && playback) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The non-blocking write on API 21 and later may accept fewer bytes rather
                    // than stall the decoder thread when the track's buffer is full.
                    mAudioTrack.write(ByteBuffer.wrap(data), data.length, AudioTrack.WRITE_NON_BLOCKING);
                } else {
                    mAudioTrack.write(data, 0, data.length);
                }
            } catch (IllegalStateException ignore) {
            }

        }
    }

    @Override
    public void onPcmEnd() {
        // The end of audio releases the whole stream, and this also stops a video decoder that is
        // still running.
        interiorRelease();
    }

    public void setPlayback(boolean playback) {
        this.playback = playback;
    }

    @Override
    public void setOnSendListener(IRCRTCOnStreamSendListener listener) {
        mOnSendListener = listener;
    }

    private void handleError() {
        if (mOnSendListener != null) {
            mOnSendListener.onFailed();
        }
    }

    @Override
    public synchronized void start() {
        // Base start runs first, then decoding, so a start that fails the state check still has
        // the base start applied.
        super.start();
        startDecode();
    }

    private void startDecode() {
        // Start only works once, from the initialized state; a second start, a start after
        // release or a start of a file that could not be opened reports failure.
        if (mState != STATE_INITIALIZED) {
            handleError();
            return;
        }
        mState = STATE_START;
        if (mVideoDecoder != null) {
            mVideoDecoder.start();
        }
        if (mAudioDecoder != null) {
            mAudioDecoder.start();
        } else {
            // With no audio decoder, this thread advances currentTimestamp every 10 ms until the
            // state leaves STATE_START or the thread is interrupted.
            new Thread() {
                @Override
                public void run() {
                    TimeCorrector timeCorrector = new TimeCorrector(TIME_INTERVAL_MILLIS);
                    while (!interrupted() && mState == STATE_START) {
                        currentTimestamp = timeCorrector.waitToNextInterval();
                    }
                }
            }.start();
        }
        if (mOnSendListener != null) {
            // onStart is reported only after the decoders or the clock thread have been started.
            mOnSendListener.onStart(this);
        }
    }

    @Override
    public synchronized void stop() {
        super.stop();
        interiorRelease();
    }

    /**
     * Synchronized and guarded by the state, so only the first caller among decoder end callbacks,
     * stop and release does the teardown; a stream that never initialized has nothing to free.
     */
    private synchronized void interiorRelease() {
        if (mState == STATE_RELEASED || mState == STATE_UNINITIALIZED) {
            return;
        }
        mState = STATE_RELEASED;
        if (mOnSendListener != null) {
            // onComplete fires at most once, because the listener is cleared right after it.
            mOnSendListener.onComplete(this);
            mOnSendListener = null;
        }
        // Unregistering first stops the microphone from pulling from the buffer stream that is
        // released below.
        mDefaultAudioStream.unregisterAudioBufferListener(this);
        if (mVideoDecoder != null) {
            mVideoDecoder.stop();
            mVideoDecoder = null;
        }
        if (mAudioDecoder != null) {
            mAudioDecoder.stop();
            mAudioDecoder = null;
        }
        if (mAudioTrack != null) {
            mAudioTrack.pause();
            mAudioTrack.flush();
            mAudioTrack.release();
        }
        if (mAudioBufferStream != null) {
            mAudioBufferStream.release();
            mAudioBufferStream = null;
        }
    }

    @Override
    public void release() {
        interiorRelease();
        // The file decoders and track are torn down before the base stream releases its own
        // resources.
        super.release();
    }

    @Override
    public void onAudioBuffer(ByteBuffer buffer, int bufferSize, int sampleRate, int channels, int bytesPerFrames) {
        // The field is copied into a local because interiorRelease may null it on another thread
        // while this callback runs.
        AudioBufferStream audioBufferStream = mAudioBufferStream;
        if (audioBufferStream == null) {
            return;
        }
        // The frame count assumes 16-bit samples: a 1920-byte stereo buffer gives 1920 / (2 * 2) =
        // 480 frames.
        byte[] audio = audioBufferStream.read(bufferSize / (channels * 2));
        // With no queued audio, the microphone buffer is left unchanged.
        if (audio == null) {
            return;
        }
        if (replace) {
            ((Buffer) buffer).clear();
            buffer.put(audio);
        } else {
            // In mix mode, the file audio is added into the captured samples as 16-bit shorts
            // instead of overwriting them.
            AudioUtil.mixAsShort(audio, buffer);
        }
    }
}
