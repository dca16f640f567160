/*
 * Wraps a remote user's video track and renders it into an application view, which may be a video
 * view or a texture view. The view can be set before or after the track arrives. Each view setter
 * first unbinds the current views from the track and then binds the new one, and setTrack rebinds
 * whatever view is present. Adding and removing sinks, and initialising and releasing views, are
 * all posted to the UI thread through the engine. Each task captures the view when it is posted,
 * while the track is read again when the task runs. First-frame and EGL-failure events are passed
 * to the engine with this stream's user id and tag.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.stream.RCRTCTextureView;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.RendererCommon;
import cn.rongcloud.rtc.core.VideoSink;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.webrtc.IRemoteVideoStreamResource;

public class RCVideoInputStreamImpl extends RCInputStreamImpl implements RCRTCVideoInputStream, IRemoteVideoStreamResource {
    private static final String TAG_2 = "RCVideoInputStreamImpl";
    /**
     * Requested stream type, which defaults to TINY; this class only stores and returns it.
     */
    private RCRTCStreamType mStreamType = RCRTCStreamType.TINY;
    /**
     * At most one view is attached as a sink by onBindingSink, which prefers this field over
     * mTextureView when both are set.
     */
    private RCRTCVideoView mVideoView;
    private RCRTCTextureView mTextureView;

    /**
     * Tag, stream id, URI and resource state all come from the media resource info.
     */
    public RCVideoInputStreamImpl(String userId, MediaResourceInfo mediaResourceInfo) {
        super(userId, mediaResourceInfo.getTag(), RCRTCMediaType.VIDEO, mediaResourceInfo.getStreamId(), mediaResourceInfo.getUri());
        setResourceState(mediaResourceInfo.getRCRTCResourceState());
    }

    /**
     * Uses an empty media URI.
     */
    public RCVideoInputStreamImpl(String userId, String tag, String streamId) {
        super(userId, tag, RCRTCMediaType.VIDEO, streamId, "");
    }

    public RCVideoInputStreamImpl(String userId, String tag, String streamId, String mediaUri) {
        super(userId, tag, RCRTCMediaType.VIDEO, streamId, mediaUri);
    }

    @Override
    public synchronized void setVideoView(RCRTCVideoView videoView) {
        // Unbinds every view currently set, of both kinds. Each unbind task captures its view, so
        // the old view is still removed and released after the field is overwritten. Passing null
        // therefore only unbinds.
        onUnbindingSink();
        this.mVideoView = videoView;
        onBindingSink();
    }

    @Override
    public void setTrack(MediaStreamTrack track) {
        // Binds any view already set to the new track, so the view may be set before or after the
        // track arrives. A view bound to the previous track is removed from it first.
        final MediaStreamTrack oldTrack = this.track;
        super.setTrack(track);
        // Setting the same track again skips removal and only rebinds.
        if (oldTrack != null && oldTrack != track) {
            onRemoveSinkFrom(oldTrack);
        }
        onBindingSink();
    }

    /**
     * Removes the bound view from the given track on the UI thread and releases it, so that it can
     * be initialised again for another track.
     */
    private synchronized void onRemoveSinkFrom(final MediaStreamTrack oldTrack) {
        // The fields are snapshotted under the lock, so the posted task acts on the views that
        // were set at call time, not on later replacements.
        final RCRTCVideoView videoView = mVideoView;
        final RCRTCTextureView textureView = mTextureView;
        // A non-video track, or no view at all, leaves nothing to remove.
        if (!(oldTrack instanceof VideoTrack) || (videoView == null && textureView == null)) {
            return;
        }
        RTCEngineImpl.getInstance().postUIThread(new Runnable() {
            @Override
            public void run() {
                // Prefers the video view, which matches the choice made when binding.
                VideoSink sink = videoView != null ? videoView : textureView;
                // Removal errors are printed and swallowed so that the view is still released
                // below.
                try {
                    ((VideoTrack) oldTrack).removeSink(sink);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                if (videoView != null) {
                    videoView.release();
                } else {
                    textureView.release();
                }
            }
        });
    }

    /**
     * Does nothing unless the current track is a video track. Otherwise it posts one task per set
     * view. Each task removes that view from whatever track is current when the task runs, then
     * releases the view.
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
                        FinLog.e("GPTest", "onUnbindingSink Runnable = " + hashCode());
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
     * Reads the track at call time, so a track cleared before the posted task runs causes only a
     * log entry and no removal.
     */
    private void onRemoveSink(VideoSink videoSink) {
        MediaStreamTrack track = this.track;
        if (track == null || videoSink == null) {
            FinLog.e(TAG_2, "onRemoveSink track or sink is Null");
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
     * Binds the video view if one is set, otherwise the texture view. It reports the bind task
     * immediately, then on the UI thread marks the view as remote and initialises it with the
     * engine's shared EGL context. It then adds the view as a sink and reports either success or
     * an UnknownError.
     */
    private synchronized void onBindingSink() {
        if (track != null && track instanceof VideoTrack) {
            if (mVideoView != null) {
                final RCRTCVideoView videoView = mVideoView;
                ReportUtil.appTask(ReportUtil.TAG.SETREMOTERENDERVIEW, "trackId|viewIdentity", track.id(), mVideoView.hashCode());
                RTCEngineImpl.getInstance().postUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // The track is read again because it may have been replaced or cleared
                        // between posting and running.
                        MediaStreamTrack track = RCVideoInputStreamImpl.this.track;
                        if (track == null || videoView == null) {
                            ReportUtil.appError(ReportUtil.TAG.SETREMOTERENDERVIEW, "code|desc", RTCErrorCode.UnknownError.getValue(), "RCRTCVideoView or MediaStreamTrack is Null");
                            return;
                        }
                        // false marks the view as rendering a remote stream.
                        videoView.setIsLocal(false);
                        videoView.init(RTCEngineImpl.getInstance().getEglBaseContext(), new RendererCommon.RendererEvents() {
                            @Override
                            public void onFirstFrameRendered() {
                                RTCEngineImpl.getInstance().onFirstFrameRendered(getUserId(), getTag());
                            }

                            // Resolution changes are ignored here.
                            @Override
                            public void onFrameResolutionChanged(int i, int i1, int i2) {

                            }

                            @Override
                            public void onCreateEglFailed(Exception e) {
                                RTCEngineImpl.getInstance().onCreateEglFailed(getUserId(), getTag(), e);
                            }
                        });
                        // Any failure in addSink is reported and printed instead of being thrown
                        // on the UI thread.
                        try {
                            ((VideoTrack) track).addSink(videoView);
                            ReportUtil.appRes(ReportUtil.TAG.SETREMOTERENDERVIEW, "trackId|viewIdentity", track.id(), videoView.hashCode());
                        } catch (Exception exception) {
                            ReportUtil.appError(ReportUtil.TAG.SETREMOTERENDERVIEW, "code|desc", RTCErrorCode.UnknownError.getValue(), exception.getMessage());
                            exception.printStackTrace();
                        }
                    }
                });
            } else if (mTextureView != null) {
                final RCRTCTextureView textureView = mTextureView;
                // Same sequence as the video-view branch, identified in the report by the texture
                // view's hash code.
                ReportUtil.appTask(ReportUtil.TAG.SETREMOTERENDERVIEW, "trackId|textureIdentity", track.id(), mTextureView.hashCode());
                RTCEngineImpl.getInstance().postUIThread(new Runnable() {
                    @Override
                    public void run() {
                        MediaStreamTrack track = RCVideoInputStreamImpl.this.track;
                        if (track == null || textureView == null) {
                            ReportUtil.appError(ReportUtil.TAG.SETREMOTERENDERVIEW, "code|desc", RTCErrorCode.UnknownError.getValue(), "RCRTCTextureView or MediaStreamTrack is Null");
                            return;
                        }
                        textureView.setIsLocal(false);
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
                            ReportUtil.appRes(ReportUtil.TAG.SETREMOTERENDERVIEW, "trackId|viewIdentity", track.id(), textureView.hashCode());
                        } catch (Exception exception) {
                            ReportUtil.appError(ReportUtil.TAG.SETREMOTERENDERVIEW, "code|desc", RTCErrorCode.UnknownError.getValue(), exception.getMessage());
                            exception.printStackTrace();
                        }
                    }
                });
            }
        }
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
    public RCRTCTextureView getTextureView() {
        return mTextureView;
    }

    @Override
    public void setStreamType(RCRTCStreamType streamType) {
        this.mStreamType = streamType;
    }

    @Override
    public RCRTCStreamType getStreamType() {
        return this.mStreamType;
    }

    @Override
    public void release() {
        super.release();
        if (this.mVideoView != null) {
            this.mVideoView.release();
        }
        this.mVideoView = null;
        if (this.mTextureView != null) {
            this.mTextureView.release();
        }
        this.mTextureView = null;
    }
}
