/*
 * Local video output stream: it feeds frames into the capturer observer of its track's video
 * source and renders the local track into a preview view. Frames can come from a custom source,
 * given this stream as its consumer, as a VideoFrame, an OES texture or NV21 bytes. setTrack
 * captures the observer, and every write is dropped while that observer is null. Preview binding
 * follows the same post-to-UI-thread unbind and bind steps as the remote stream, but marks views
 * as local. Bitrate limits are derived from the video config, and start, stop and release drive
 * the source's lifecycle callbacks.
 */
package cn.rongcloud.rtc.center.stream;

import android.graphics.Matrix;
import android.os.SystemClock;

import cn.rongcloud.rtc.api.callback.IRCRTCVideoOutputFrameListener;
import cn.rongcloud.rtc.api.callback.IRCRTCVideoSource;
import cn.rongcloud.rtc.api.stream.RCRTCSurfaceTextureHelper;
import cn.rongcloud.rtc.api.stream.RCRTCTextureView;
import cn.rongcloud.rtc.api.stream.RCRTCVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.config.RCVideoConfigImpl;
import cn.rongcloud.rtc.core.CapturerObserver;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.NV21Buffer;
import cn.rongcloud.rtc.core.RendererCommon;
import cn.rongcloud.rtc.core.TextureBufferImpl;
import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.core.VideoSink;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.webrtc.ILocalVideoStreamResource;

import java.util.concurrent.TimeUnit;

public class RCVideoOutStreamImpl extends RCOutputStreamImpl
        implements RCRTCVideoOutputStream, IRCRTCVideoSource.IRCVideoConsumer, ILocalVideoStreamResource, CapturerObserver {
    private static final String TAG_2 = "RCVideoOutStreamImpl";
    /**
     * Default configuration from the builder, replaced by setVideoConfig and read by every size,
     * rate and fps getter.
     */
    protected RCRTCVideoStreamConfig videoStreamConfig = RCRTCVideoStreamConfig.Builder.create().build();
    /**
     * Returned by getStreamType; defaults to NORMAL.
     */
    protected RCRTCStreamType mStreamType = RCRTCStreamType.NORMAL;
    /**
     * Taken from the video track's source in setTrack and cleared in release. Every write path and
     * capturer callback checks it before forwarding.
     */
    protected CapturerObserver mVideoObserver;
    protected RCRTCVideoView mVideoView;
    protected RCRTCTextureView mTextureView;
    /**
     * Created lazily by getTextureHelper. writeTexture reads this field directly for its handler
     * and YUV converter, so getTextureHelper must be called before textures are written.
     */
    private RCRTCSurfaceTextureHelper textureHelper;
    private IRCRTCVideoSource source;

    public RCVideoOutStreamImpl(String tag, String userId) {
        // The stream id is derived from the user id and the tag.
        super(tag, RCRTCMediaType.VIDEO, makeStreamId(userId, tag));
        setUserId(userId);
    }

    @Override
    public synchronized void setSource(IRCRTCVideoSource source) {
        this.source = source;
        if (source != null) {
            source.onInit(this);
        }
    }

    @Override
    public synchronized void setVideoView(RCRTCVideoView videoView) {
        // Unbinds both current views before storing the new one; passing null only unbinds.
        onUnbindingSink();
        this.mVideoView = videoView;
        onBindingSink();
    }

    @Override
    public synchronized RCRTCVideoView getVideoView() {
        return this.mVideoView;
    }

    @Override
    public void setTextureView(RCRTCTextureView textureView) {
        onUnbindingSink();
        this.mTextureView = textureView;
        onBindingSink();
    }

    @Override
    public void setTrack(MediaStreamTrack track) {
        super.setTrack(track);
        if (track != null && track instanceof VideoTrack) {
            mVideoObserver = ((VideoTrack) track).getVideoSource().getCapturerObserver();
        }
        onBindingSink();
    }

    /**
     * One task is posted per set view. Each task removes that view from the track current when it
     * runs, then releases the view.
     */
    private synchronized void onUnbindingSink() {
        if (track != null && track instanceof VideoTrack) {
            if (mVideoView != null) {
                final RCRTCVideoView videoView = mVideoView;
                RTCEngineImpl.getInstance().postUIThread(new Runnable() {
                    @Override
                    public void run() {
                        onRemoveSink(videoView);
                        if (videoView != null) {
                            videoView.release();
                        }
                    }
                });
            }
            if (mTextureView != null) {
                final RCRTCTextureView textureView = mTextureView;
                RTCEngineImpl.getInstance().postUIThread(new Runnable() {
                    @Override
                    public void run() {
                        onRemoveSink(textureView);
                        if (textureView != null) {
                            textureView.release();
                        }
                    }
                });
            }
        }
    }

    /**
     * Reads the track when called, so a track cleared before the posted task runs results only in
     * a log entry.
     */
    private void onRemoveSink(VideoSink videoSink) {
        MediaStreamTrack track = this.track;
        if (track == null || videoSink == null) {
            FinLog.e(TAG_2, "onRemoveSink: VideoTrack or VideoSink is Null");
            return;
        }
        try {
            ((VideoTrack) track).removeSink(videoSink);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the video view if one is set, otherwise the texture view. On the UI thread it marks
     * the view as local, initialises it with the engine's EGL context, and adds it as a sink.
     * Success or failure is reported under the local render tag.
     */
    private synchronized void onBindingSink() {
        if (track != null && track instanceof VideoTrack) {
            if (mVideoView != null) {
                final RCRTCVideoView videoView = mVideoView;
                ReportUtil.appTask(ReportUtil.TAG.SETLOCALRENDERVIEW, "trackId|viewIdentity", track.id(), videoView.hashCode());
                RTCEngineImpl.getInstance().postUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // The track is read again because it may have changed since the task was
                        // posted.
                        MediaStreamTrack track = RCVideoOutStreamImpl.this.track;
                        if (track == null || videoView == null) {
                            ReportUtil.appError(ReportUtil.TAG.SETLOCALRENDERVIEW, "code|desc", RTCErrorCode.UnknownError.getValue(), "RCRTCVideoView or MediaStreamTrack is Null");
                            return;
                        }
                        videoView.setIsLocal(true);
                        videoView.init(RTCEngineImpl.getInstance().getEglBaseContext(), new RendererCommon.RendererEvents() {
                            @Override
                            public void onFirstFrameRendered() {
                                RTCEngineImpl.getInstance().onFirstFrameRendered(getUserId(), getTag());
                            }

                            @Override
                            public void onFrameResolutionChanged(int i, int i1, int i2) {

                            }

                            @Override
                            public void onCreateEglFailed(Exception e) {
                                RTCEngineImpl.getInstance().onCreateEglFailed(getUserId(), getTag(), e);
                            }
                        });
                        // Errors in addSink are reported and printed rather than thrown on the UI
                        // thread.
                        try {
                            ((VideoTrack) track).addSink(videoView);
                            ReportUtil.appRes(ReportUtil.TAG.SETLOCALRENDERVIEW, "trackId|viewIdentity", track.id(), videoView.hashCode());
                        } catch (Exception exception) {
                            ReportUtil.appError(ReportUtil.TAG.SETLOCALRENDERVIEW, "code|desc", RTCErrorCode.UnknownError.getValue(), exception.getMessage());
                            exception.printStackTrace();
                        }

                    }
                });
            } else if (mTextureView != null) {
                final RCRTCTextureView textureView = mTextureView;
                RTCEngineImpl.getInstance().postUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same steps as the video-view branch, applied to the texture view.
                        MediaStreamTrack track = RCVideoOutStreamImpl.this.track;
                        if (track == null || textureView == null) {
                            ReportUtil.appError(ReportUtil.TAG.SETLOCALRENDERVIEW, "code|desc", RTCErrorCode.UnknownError.getValue(), "RCRTCVideoView or MediaStreamTrack is Null");
                            return;
                        }
                        textureView.setIsLocal(true);
                        textureView.init(RTCEngineImpl.getInstance().getEglBaseContext(), new RendererCommon.RendererEvents() {
                            @Override
                            public void onFirstFrameRendered() {
                                RTCEngineImpl.getInstance().onFirstFrameRendered(getUserId(), getTag());
                            }

                            @Override
                            public void onFrameResolutionChanged(int i, int i1, int i2) {

                            }

                            @Override
                            public void onCreateEglFailed(Exception e) {
                                RTCEngineImpl.getInstance().onCreateEglFailed(getUserId(), getTag(), e);
                            }
                        });
                        try {
                            ((VideoTrack) track).addSink(textureView);
                            ReportUtil.appRes(ReportUtil.TAG.SETLOCALRENDERVIEW, "trackId|viewIdentity", track.id(), textureView.hashCode());
                        } catch (Exception exception) {
                            ReportUtil.appError(ReportUtil.TAG.SETLOCALRENDERVIEW, "code|desc", RTCErrorCode.UnknownError.getValue(), exception.getMessage());
                            exception.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Creates the helper once, on a named thread sharing the engine's EGL context, and returns the
     * same instance after that.
     */
    @Override
    public RCRTCSurfaceTextureHelper getTextureHelper() {
        if (textureHelper == null) {
            textureHelper = RCRTCSurfaceTextureHelper.create("TextureHelperThread", RTCEngineImpl.getInstance().getEglBaseContext());
        }
        return textureHelper;
    }

    @Override
    public void writeFrame(VideoFrame frame) {
        if (mVideoObserver == null) {
            return;
        }
        onFrameCaptured(frame);
    }

    @Override
    public synchronized void writeTexture(int oesTextureId, int width, int height, float[] textureMatrix,
                                          int rotation, long timestamp) {
        if (mVideoObserver == null) {
            FinLog.e(TAG_2, "videoObserver is null");
            return;
        }
        // Converts the texture matrix array into an Android Matrix for the buffer.
        Matrix matrix = RendererCommon.convertMatrixToAndroidGraphicsMatrix(textureMatrix);
        TextureBufferImpl buffer = new TextureBufferImpl(
                width,
                height,
                VideoFrame.TextureBuffer.Type.OES,
                oesTextureId,
                matrix,
                textureHelper.getHandler(),
                textureHelper.getYuvConverter(),
                new Runnable() {
                    @Override
                    public void run() {

                    }
                });
        onFrameCaptured(new VideoFrame(buffer, rotation, timestamp));
    }

    @Override
    public synchronized void writeYuvData(byte[] data, int width, int height, int rotation) {
        if (mVideoObserver == null) {
            FinLog.e(TAG_2, "videoObserver is null");
            return;
        }
        NV21Buffer buffer = new NV21Buffer(data,
                width,
                height,
                new Runnable() {
                    @Override
                    public void run() {

                    }
                });

        // The timestamp is the capture time on the elapsed-realtime clock, converted from
        // milliseconds to nanoseconds: 1500 ms becomes 1,500,000,000 ns.
        long timestampNS = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
        onFrameCaptured(new VideoFrame(buffer, rotation, timestampNS));
    }

    @Override
    public void setVideoConfig(RCRTCVideoStreamConfig config) {
        if (config == null) {
            return;
        }
        ReportUtil.libStatus(ReportUtil.TAG.RTCVIDEOCONFIG, "config",
                ((RCVideoConfigImpl) config).formatLogString());
        this.videoStreamConfig = config;
    }

    @Override
    public RCRTCVideoStreamConfig getVideoConfig() {
        return this.videoStreamConfig;
    }

    @Override
    public int getWidth() {
        return this.videoStreamConfig.getVideoResolution().getWidth();
    }

    @Override
    public int getHeight() {
        return this.videoStreamConfig.getVideoResolution().getHeight();
    }

    @Override
    public int getMaxBitrate() {
        return (int) (getVideoFps().getMultiplier() * videoStreamConfig.getMaxRate());
    }

    @Override
    public int getMinBitrate() {
        return (int) (getVideoFps().getMultiplier() * videoStreamConfig.getMinRate());
    }

    @Override
    public RCRTCParamsType.RCRTCVideoFps getVideoFps() {
        return videoStreamConfig.getVideoFps();
    }

    @Override
    public RCRTCStreamType getStreamType() {
        return mStreamType;
    }

    @Override
    public synchronized void start() {
        if (source != null) {
            source.onStart();
        }
    }

    @Override
    public synchronized void stop() {
        super.stop();
        if (source != null) {
            source.onStop();
        }
    }

    @Override
    public synchronized void release() {
        super.release();
        mVideoObserver = null;
        if (textureHelper != null) {
            textureHelper.dispose();
        }
        textureHelper = null;
        if (mVideoView != null) {
            mVideoView.release();
        }
        mVideoView = null;
        if (mTextureView != null) {
            mTextureView.release();
        }
        mTextureView = null;

        if (source != null)
            source.onDispose();
        this.source = null;
    }

    @Override
    public void setVideoFrameListener(IRCRTCVideoOutputFrameListener videoFrameListener) {

    }

    @Override
    public void onCapturerStarted(boolean success) {
        CapturerObserver videoObserver = this.mVideoObserver;
        if (videoObserver != null) {
            videoObserver.onCapturerStarted(success);
        }
    }

    @Override
    public void onCapturerStopped() {
        CapturerObserver videoObserver = this.mVideoObserver;
        if (videoObserver != null) {
            videoObserver.onCapturerStopped();
        }
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
        CapturerObserver videoObserver = this.mVideoObserver;
        if (videoObserver != null) {
            videoObserver.onFrameCaptured(frame);
        }
    }

    @Override
    public boolean isPreserved() {
        return false;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
