/*
 * Represents a locally published stream that applications feed with their own video frames and
 * audio. Building it with a tag starts a dedicated handler thread, which texture frames use with
 * the shared YUV converter, and frames reach the sender only after getSenderVideoCapture has
 * created the capturer. A track and a view can be set in either order, and once both exist a video
 * track is rendered into the view. release marks the stream released, tears down the view,
 * detaches from the local source manager and stops the handler thread, and reset clears the
 * released mark. Bitrates that were never set are derived from resolution and frame rate.
 */
package cn.rongcloud.rtc.stream.local;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.api.RCRTCAudioMixer;
import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.core.CapturerObserver;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.NV21Buffer;
import cn.rongcloud.rtc.core.OnAudioBufferAvailableListener;
import cn.rongcloud.rtc.core.RendererCommon;
import cn.rongcloud.rtc.core.SenderVideoCapture;
import cn.rongcloud.rtc.core.TextureBufferImpl;
import cn.rongcloud.rtc.core.ThreadUtils;
import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.core.YuvConverter;
import cn.rongcloud.rtc.engine.view.RongRTCVideoViewManager;
import cn.rongcloud.rtc.stream.RongRTCStream;
import cn.rongcloud.rtc.utils.AudioBufferStream;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.concurrent.TimeUnit;

@Deprecated
public class RongRTCAVOutputStream extends RongRTCStream {
    private static final String TAG = "RongRTCAVOutputStream";
    private static final int DEFAULT_VOL = 5;
    private static final int MAX_VOL= 100;
    private static final int MIN_VOL= 0;
    private int mVolume = DEFAULT_VOL;

    private OnAudioBufferAvailableListener onAudioBufferAvailableListener;
    private AudioBufferStream mAudioBufferStream;
    private YuvConverter yuvConverter = new YuvConverter();

    protected RCRTCVideoView rongRTCVideoView;
    private RCRTCParamsType.RCRTCVideoResolution videoResolution = RCRTCParamsType.RCRTCVideoResolution.RESOLUTION_360_640;
    private RCRTCParamsType.RCRTCVideoFps videoFps = RCRTCParamsType.RCRTCVideoFps.Fps_15;
    private SenderVideoCapture senderVideoCapture;
    /**
     * -1 means not set; the bitrate getters then derive a value and cache it in these fields.
     */
    private int minBitrate = -1, maxBitrate = -1;
    private Handler handler;
    /**
     * Once true, setTrack ignores every new track until reset sets it back to false.
     */
    private Boolean mReleased = false;

    public RongRTCAVOutputStream() {
    }

    /**
     * The tag names the handler thread and is also stored as the stream tag, and the media id
     * starts null. The no-argument constructor leaves the handler null.
     */
    public RongRTCAVOutputStream(RCRTCMediaType mediaType, String tag) {
        super(null, mediaType);
        HandlerThread handlerThread = new HandlerThread("Thread_" + tag);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        setTag(tag);
    }

    public void setTrack(MediaStreamTrack mediaStreamTrack) {
        if (mReleased) return;
        if (mediaStreamTrack == null) return;
        // Only a non-null track that differs from the current one replaces it, so passing the same
        // instance again does nothing. If a view is already set and the track is video, rendering
        // starts at once.
        if (this.mediaStreamTrack == null || this.mediaStreamTrack != mediaStreamTrack) {
            FinLog.v(TAG, "setTrack() " + rongRTCVideoView + "videoTrack: " + this.mediaStreamTrack + "  type: " + mediaStreamTrack.kind());
            this.mediaStreamTrack = mediaStreamTrack;
            if (this.mediaStreamTrack instanceof VideoTrack && rongRTCVideoView != null){
                RongRTCVideoViewManager.getInstance().renderLocalVideoView((VideoTrack) this.mediaStreamTrack, rongRTCVideoView, CenterManager.getInstance().getUserId(), "RongCloudRTC");
            }
        }
    }

    protected void reset(){
        mReleased = false;
    }

    public void setRongRTCVideoView(RCRTCVideoView videoView){
        FinLog.v(TAG, "setRongRTCVideoView() mediaStreamTrack: " + mediaStreamTrack + " videoView: " + videoView);
        // Only the first view is kept, and later calls return without rendering. If there is no
        // video track yet, the view is stored and setTrack renders into it later.
        if (rongRTCVideoView != null) {
            return;
        }
        this.rongRTCVideoView = videoView;
        if(mediaStreamTrack == null || !(mediaStreamTrack instanceof VideoTrack)) return;

        RongRTCVideoViewManager.getInstance().renderLocalVideoView((VideoTrack) mediaStreamTrack, rongRTCVideoView, CenterManager.getInstance().getUserId(), "RongCloudRTC");
    }

    @Override
    public void release(){
        // Set first so that setTrack refuses tracks during and after the teardown.
        mReleased = true;
        super.release();
        if(rongRTCVideoView != null) {
            rongRTCVideoView.release();
            rongRTCVideoView = null;
        }
        // Detaches this stream from the local source manager, and also its audio buffer listener
        // if one was registered.
        RongRTCLocalSourceManager.getInstance().releaseMediaStream(this);
        if(onAudioBufferAvailableListener != null) RongRTCLocalSourceManager.getInstance().unregisterAudioBufferListener(onAudioBufferAvailableListener);

        mediaStreamTrack = null;

        if(mAudioBufferStream != null) {
            mAudioBufferStream.release();
        }
        if(handler != null) {
            // The converter is freed on the thread its conversions ran on, before that thread ends.
            ThreadUtils.invokeAtFrontUninterruptibly(handler, new Runnable() {
                @Override
                public void run() {
                    yuvConverter.release();
                }
            });
            // Quitting the looper ends the handler thread. Without a handler, as after the
            // no-argument constructor, the converter is released on the calling thread.
            handler.getLooper().quit();
        } else if(yuvConverter != null) yuvConverter.release();
    }

    /**
     * Creates one capturer bound to the first observer; later calls ignore their observer and
     * return the same instance. Until this runs, both frame writers drop every frame.
     */
    SenderVideoCapture getSenderVideoCapture(CapturerObserver observer) {
        if(senderVideoCapture == null) {
            senderVideoCapture = new SenderVideoCapture(observer);
        }
        return senderVideoCapture;
    }

    /**
     * Passes through to writeTextureFrame, which repeats the same capturer check.
     */
    public void sendTextureFrame(int width, int height, int textureId, float[] texMatrix, int rotation, long timestamp){
        if(senderVideoCapture != null) {
            writeTextureFrame(width,  height, textureId, texMatrix, rotation,  timestamp);
        }
    }

    /**
     * Wraps an OES texture as a frame, converting the float matrix to an Android Matrix. The
     * buffer gets the handler and the shared converter for YUV conversion, and its release
     * callback does nothing, so the texture stays with the caller.
     */
    public void writeTextureFrame(int width, int height, int textureId, float[] texMatrix, int rotation, long timestamp){
        if(senderVideoCapture != null) {
            TextureBufferImpl buffer = new cn.rongcloud.rtc.core.TextureBufferImpl(width, height,
                    VideoFrame.TextureBuffer.Type.OES,
                    textureId, RendererCommon.convertMatrixToAndroidGraphicsMatrix(texMatrix), handler, yuvConverter, new Runnable() {
                @Override
                   public void run() {
                }
            });
            VideoFrame videoFrame = new VideoFrame(buffer, rotation, timestamp);
            senderVideoCapture.onFrameCaptured(videoFrame);
        }
    }

    public void writeByteBuffer(byte[] data, int width, int height, int rotation){
        if(senderVideoCapture != null) {
            // The NV21 bytes are wrapped as given, and releasing the buffer does nothing to them.
            NV21Buffer buffer = new NV21Buffer(data, width, height, new Runnable() {
                @Override
                public void run() {

                }
            });
            // Uses the current elapsedRealtime in nanoseconds as the timestamp; for example 1500
            // ms becomes 1,500,000,000 ns.
            long timeStamp = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
            VideoFrame frame = new VideoFrame(buffer, rotation, timeStamp);
            senderVideoCapture.onFrameCaptured(frame);
        }
    }

    public void writeAudioBuffer(int bitsPerSample, int sampleRate, byte[] audioBuffer, int size) {
        // Uses full volume, 100.
        writeAudioBuffer(100, bitsPerSample, sampleRate, audioBuffer, size);
    }

    public void writeAudioBuffer(int volume, int bitsPerSample, int sampleRate, byte[] audioBuffer, int size) {
        // Hands the buffer, sample format and volume to the shared audio mixer singleton in MIX
        // mode; this stream keeps none of it.
        RCRTCAudioMixer.getInstance().write(audioBuffer, bitsPerSample, sampleRate, 2, volume, RCRTCAudioMixer.Mode.MIX);
    }
    public RCRTCParamsType.RCRTCVideoResolution getVideoResolution() {
        return videoResolution;
    }

    public void setVideoResolution(RCRTCParamsType.RCRTCVideoResolution videoResolution) {
        this.videoResolution = videoResolution;
    }

    public int getVideoWidth(){
        return videoResolution.getWidth();
    }

    public int getVideoHeight(){
        return videoResolution.getHeight();
    }

    /**
     * Casts without a type check, so an audio track here throws ClassCastException, and a missing
     * track returns null.
     */
    public VideoTrack getVideoTrack(){return (VideoTrack) mediaStreamTrack;}

    public RCRTCParamsType.RCRTCVideoFps getVideoFps() {
        return videoFps;
    }

    public void setVideoFps(RCRTCParamsType.RCRTCVideoFps videoFps) {
        this.videoFps = videoFps;
    }

    /**
     * Negative values make the getters derive the bitrate again from frame rate and resolution.
     */
    public void setBitrate(int minBitrate, int maxBitrate){
        this.minBitrate = minBitrate;
        this.maxBitrate = maxBitrate;
    }

    public int getMinBitrate() {
        if (minBitrate < 0) {
            // Derived on first use and cached: a multiplier of 1.5 with a resolution minimum of
            // 200 gives 300. Later changes to fps or resolution leave it unchanged until
            // setBitrate stores a negative value again.
            minBitrate = (int) (getVideoFps().getMultiplier() * getVideoResolution().getMinBitRate());
        }
        return minBitrate;
    }

    public int getMaxBitrate(){
        if (maxBitrate < 0) {
            // Same derivation and caching as the minimum; the int cast truncates, so 1.5 × 333 =
            // 499.5 becomes 499.
            maxBitrate = (int) (getVideoFps().getMultiplier() * getVideoResolution().getMaxBitRate());
        }
        return maxBitrate;
    }
}
