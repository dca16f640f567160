/*
 * Plays a local media file as a published custom stream. init builds the output stream, an audio
 * decoder feeding an AudioBufferStream converted to the configured rate and channels, an
 * AudioTrack for local playback, and a video decoder. start publishes the stream and, on success,
 * starts the decoders. Video frames are paced against currentTimestamp, which advances as buffered
 * audio is read, or every 10 ms from a timer thread when there is no audio decoder. Outgoing
 * microphone buffers are replaced by or mixed with the file audio in onAudioBuffer. The expected
 * call order is constructor, init, start, then release, which also runs when the media ends or
 * publishing fails.
 */
package cn.rongcloud.rtc.custom;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Build;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.core.OnAudioBufferAvailableListener;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.utils.AudioBufferStream;
import cn.rongcloud.rtc.utils.AudioUtil;
import cn.rongcloud.rtc.utils.TimeCorrector;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 本类用于模拟麦克风、摄像头流。
 * 可将本地视频文件输出为自定义流发送至远端。
 */
public class RongRTCVideoFileSender implements  OnFrameAvailableListener, OnPcmAvailableListener, OnAudioBufferAvailableListener {
    public static final String VIDEO_TAG = "RongRTCFileVideo";
    /**
     * Lifecycle states: init moves UNINITIALIZED to INITIALIZED, start moves it to START, and
     * release moves it to RELEASED, which is final.
     */
    private static final int STATE_UNINITIALIZED = 0;
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_START = 2;
    private static final int STATE_RELEASED = 3;

    /**
     * When true, file audio overwrites the outgoing microphone buffer; when false, it is mixed
     * into it.
     */
    private boolean replace = false;

    private String filePath;
    //同步间隔
    private static final int TIME_INTERVAL_MILLIS = 10;
    //播放指针
    private long currentTimestamp;


    /**
     * Written from the UI callback and from the caller's thread, and read from decoder callbacks
     * and the timer thread.
     */
    private int mState = STATE_UNINITIALIZED;

    private AudioBufferStream mAudioBufferStream;
    private AudioTrack mAudioTrack;
    // local
    private RongRTCAVOutputStream mOutputStream;
    private MediaVideoDecoder mVideoDecoder;
    private MediaAudioDecoder mAudioDecoder;
    //发送回调
    private OnSendListener mOnSendListener;
    //播放
    private boolean playback = true;

    public RongRTCVideoFileSender(String filePath) {
        this.filePath = filePath;
    }

    public void init(Context context, boolean replace) {
        this.replace = replace;
        mOutputStream = new RongRTCAVOutputStream(RCRTCMediaType.VIDEO, VIDEO_TAG);
        // Audio is set up before video. If audio setup fails, handleError reports it but init
        // still completes with mAudioDecoder null, so start falls back to the timer thread.
        initAudio(context);
        initVideo(context);
        mState = STATE_INITIALIZED;
    }

    private void initVideo(Context context) {
        mVideoDecoder = MediaVideoDecoder.create();
        mVideoDecoder.init(filePath, context);
        mVideoDecoder.setFrameListener(this);
    }

    private void initAudio(Context context) {
        MediaAudioDecoder audioDecoder = new MediaAudioDecoder();

        if (!audioDecoder.init(filePath, context)) {
            handleError();
            return;
        }

        AudioBufferStream buffer = new AudioBufferStream(audioDecoder.getSampleRate(),
                audioDecoder.getChannelCount(), audioDecoder.getAudioFormat(),
                CenterManager.getInstance().getCenterConfig().getAudioSampleRate(),
                CenterManager.getInstance().getCenterConfig().isStereo() ? 2 : 1,
                2);

        buffer.setOnAudioReadListener(new AudioBufferStream.OnAudioReadListener() {
            @Override
            public void onAudioRead(long timestamp) {
                // Moves the sync pointer to the timestamp of the audio just consumed, and onFrame
                // compares each video frame against it.
                currentTimestamp = timestamp;
            }
        });
        // Registers this object for outgoing audio buffers, which drives onAudioBuffer. It is
        // unregistered in release.
        RongRTCLocalSourceManager.getInstance().registerAudioBufferListener(this);
        audioDecoder.setPcmAvailableListener(this);
        mAudioDecoder = audioDecoder;
        mAudioBufferStream = buffer;
        // Built from the decoder's media format and written in onPcm only while playback is true.
        mAudioTrack = AudioUtil.createAudioTrack(mAudioDecoder.getMediaFormat(), 0);
    }

    @Override
    public void onFrame(final byte[] data, final int offset, final int length, final int keyFrame, final long timeUs) {

        try {
            if (mState == STATE_RELEASED) {
                return;
            }
            RongRTCAVOutputStream outputStream = mOutputStream;
            if (outputStream == null) {
                return;
            }
            //对齐视频
            long aux = timeUs - currentTimestamp;
            // The offset from the pointer decides the action. For a pointer of 1000, a frame at
            // 1010 (aux 10) is written at once, one at 960 (aux -40) is dropped, and one at 1040
            // (aux 40) sleeps 40 ms before being written.
            if (aux >= -25L && aux <= 25L) {
                outputStream.writeByteBuffer(data, offset, length, keyFrame);
            } else if (aux < -25L) {
                //丢帧 继续解码寻找
            } else {
                //等待
                Thread.sleep(aux);
                outputStream.writeByteBuffer(data, offset, length, keyFrame);
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag so the decoder thread can see it.
            Thread.currentThread().interrupt();
        }

    }

    @Override
    public void onFrameEnd() {
        // With audio present, the end of the audio (onPcmEnd) triggers release, so the end of
        // video releases only when there is no audio decoder.
        if (null == mAudioDecoder) {
            release();
        }
    }

    @Override
    public void onPcm(byte[] data, long timeUs) {
        // Decoded PCM is queued for sending first and then, optionally, played locally.
        if (mAudioBufferStream != null) {
            mAudioBufferStream.write(data);
        }
        if (mAudioTrack != null && playback) {
            try {
                // API 21 and above use the blocking ByteBuffer write; older levels use the
                // byte-array overload.
                if (Build.VERSION.SDK_INT >= 21) {
                    mAudioTrack.write(ByteBuffer.wrap(data), data.length, AudioTrack.WRITE_BLOCKING);
                } else {
                    mAudioTrack.write(data, 0, data.length);
                }
            } catch (IllegalStateException e) {
                // 播放器已释放时忽略
            }
        }
    }

    @Override
    public void onPcmEnd() {
        //读取结束
        release();
    }

    @Override
    public void onAudioBuffer(ByteBuffer byteBuffer, int capacity, int sampleRate, int channel, int byteDepth) {
        AudioBufferStream audioBufferStream = mAudioBufferStream;
        if (audioBufferStream == null) {
            return;
        }
        // Divides the byte capacity by the channel count times two. For example, 1920 bytes in
        // stereo requests 480 from the stream.
        int length = (capacity / (channel * 2));
        byte[] data = audioBufferStream.read(length);
        // When the stream has nothing to give, the outgoing buffer is left as captured.
        if (data == null) {
            return;
        }
        //需要混音替换
        if (replace) {
            ((Buffer) byteBuffer).clear();
            byteBuffer.put(data);
        } else {
            // Otherwise the file audio is added to the existing samples through
            // AudioUtil.mixAsShort.
            AudioUtil.mixAsShort(data, byteBuffer);
        }
    }

    /**
     * 在本地播放
     *
     * @param playback true 播放 false 不播放
     */
    public void setPlayback(boolean playback) {
        this.playback = playback;
    }

    public void setOnSendListener(OnSendListener onSendListener) {
        mOnSendListener = onSendListener;
    }

    private void handleError() {
        if (mOnSendListener != null) {
            mOnSendListener.onSendFailed();
        }
    }

    /**
     * 开始发送
     */
    public void start() {
        // Only valid straight after init, so a second start, or a start after release, reports
        // failure.
        if (mState != STATE_INITIALIZED) {
            handleError();
            return;
        }
        // The state becomes START before publishing because the timer thread's loop runs only
        // while the state is START.
        mState = STATE_START;
        RongRTCLocalUser localUser = CenterManager.getInstance().getLocalUser();
        if (localUser == null) {
            handleError();
            return;
        }
        localUser.publishAVStream(mOutputStream, new RongRTCResultUICallBack() {
            @Override
            public void onUiSuccess() {
                if (mVideoDecoder != null) {
                    mVideoDecoder.start();
                }
                if (mAudioDecoder != null) {
                    mAudioDecoder.start();
                } else {
                    //无音频 同步基数
                    new Thread() {
                        @Override
                        public void run() {
                            // Without audio, this thread moves currentTimestamp forward every
                            // TIME_INTERVAL_MILLIS. It stops once the state leaves START or the
                            // thread is interrupted.
                            TimeCorrector corrector = new TimeCorrector(TIME_INTERVAL_MILLIS);
                            //需要持续时间同步，避免视频解析过快
                            while (!Thread.interrupted() && mState == STATE_START) {
                                currentTimestamp = corrector.waitToNextInterval();
                            }
                        }
                    }.start();
                }
                if (mOnSendListener != null) {
                    mOnSendListener.onSendStart(mOutputStream);
                }
            }

            @Override
            public void onUiFailed(RTCErrorCode code) {
                // Tears everything down first, then notifies the listener of the failure.
                release();
                handleError();
            }
        });
    }

    public void release() {
        // Makes repeated calls a no-op, and skips instances that were never initialised, so
        // onSendComplete fires at most once.
        if (mState == STATE_RELEASED || mState == STATE_UNINITIALIZED) {
            return;
        }
        mState = STATE_RELEASED;
        if (mOnSendListener != null) {
            // Fires before teardown, while the stream is still published.
            mOnSendListener.onSendComplete(mOutputStream);
        }
        RongRTCLocalSourceManager.getInstance().unregisterAudioBufferListener(this);
        RongRTCLocalUser localUser = CenterManager.getInstance().getLocalUser();
        if (localUser != null) {
            localUser.unpublishAVStream(mOutputStream, null);
        }
        if (mVideoDecoder != null) {
            mVideoDecoder.stop();
            // Both decoder references are nulled, so a later end callback finds no decoder, and
            // its release call returns early on the RELEASED state.
            mVideoDecoder = null;
        }
        if (mAudioDecoder != null) {
            mAudioDecoder.stop();
            mAudioDecoder = null;
        }
        if (mAudioTrack != null) {
            // Pausing and flushing before release drops any queued local playback.
            mAudioTrack.pause();
            mAudioTrack.flush();
            mAudioTrack.release();
        }
        if (mAudioBufferStream != null) {
            mAudioBufferStream.release();
            mAudioBufferStream = null;
        }
    }

    public RongRTCAVOutputStream getOutputStream() {
        return mOutputStream;
    }
}
