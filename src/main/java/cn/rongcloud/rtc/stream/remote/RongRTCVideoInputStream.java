/*
 * Base for remote video input streams, linking a media track, a render view and an optional
 * raw-frame listener. The track and the view can be supplied in either order, and whichever setter
 * runs second passes both to RongRTCVideoViewManager for remote rendering. For video tracks, a
 * sink forwards each frame through onFrame to the listener, which release() clears. Subclasses
 * hold the stream state behind the two abstract methods.
 */
package cn.rongcloud.rtc.stream.remote;

import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCRemoteVideoFrame;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.core.VideoSink;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.view.RongRTCVideoViewManager;
import cn.rongcloud.rtc.events.IRemoteVideoFrameListener;
import cn.rongcloud.rtc.stream.RongRTCAVInputStreamState;
import cn.rongcloud.rtc.stream.RongRTCStream;
import cn.rongcloud.rtc.utils.FinLog;

/**
 * 远端视频输入流基类
 */
@Deprecated
public abstract class RongRTCVideoInputStream extends RongRTCStream {

    private static final String TAG = "RongRTCVideoInputStream";

    protected RCRTCVideoView rongRTCVideoView;

    public RongRTCVideoInputStream(String streamId, RCRTCMediaType mediaType) {
        super(streamId, mediaType);
    }

    public RongRTCVideoInputStream() {
    }

    public RongRTCVideoInputStream(String streamId, RCRTCMediaType mediaType, String tag) {
        super(streamId, mediaType, tag);
    }

    public RongRTCVideoInputStream(String streamId, RCRTCMediaType mediaType, String tag, String userId, String streamFrom, RCRTCResourceState resourceState) {
        super(streamId, mediaType, tag, userId, streamFrom, resourceState);
    }

    public void setRongRTCVideoView(RCRTCVideoView rongRTCVideoView) {
        FinLog.i(TAG, "setRongRTCVideoView()  userID : " + getUserId() + " , tag: " + getTag());
        this.rongRTCVideoView = rongRTCVideoView;
        // Rendering starts only once a track is present; otherwise setTrack starts it later with
        // this view.
        if (mediaStreamTrack != null) {
            RongRTCVideoViewManager.getInstance().renderRemoteVideoView((VideoTrack) mediaStreamTrack, this.rongRTCVideoView, getUserId(), getTag());
        }
    }

    public RCRTCVideoView getRongRTCVideoView() {
        return rongRTCVideoView;
    }

    public void setTrack(MediaStreamTrack track) {
        // A null track is ignored, and the previous track, if any, stays in place.
        if (track == null) {
            return;
        }

        FinLog.i(TAG, "setTrack() " + getRCRTCMediaType() +
                "  userID : " + getUserId() + " , tag: " + getTag());
        mediaStreamTrack = track;
        // The new track takes the stream's current enabled flag.
        mediaStreamTrack.setEnabled(isEnable());

        // Only video tracks get a frame sink and a render call; other media types just store the
        // track. A sink is added on every call.
        if (getRCRTCMediaType() == RCRTCMediaType.VIDEO) {
            if (null != mediaStreamTrack) {
                ((VideoTrack) mediaStreamTrack).addSink(new VideoSink() {
                    @Override
                    public void onFrame(VideoFrame videoFrame) {
                        RongRTCVideoInputStream.this.onFrame(videoFrame);
                    }

                });
            }
            if (rongRTCVideoView != null) {
                RongRTCVideoViewManager.getInstance().renderRemoteVideoView((VideoTrack) mediaStreamTrack, rongRTCVideoView, getUserId(), getTag());
            }
        }
    }

    private void onFrame(VideoFrame videoFrame) {
        // Reading the field once keeps the null check and the call on the same listener even if
        // release() clears the field between frames.
        IRemoteVideoFrameListener listener = mRemoteVideoFrameListener;
        if (listener == null) {
            return;
        }
        listener.onFrame(this, new RCRTCRemoteVideoFrame(videoFrame));
    }

    @Override
    protected void release() {
        super.release();
        // After this, frames still arriving through the sink stop at the null check in onFrame.
        mRemoteVideoFrameListener = null;
    }

    private IRemoteVideoFrameListener mRemoteVideoFrameListener;

    public IRemoteVideoFrameListener getRemoteVideoFrameListener() {
        return mRemoteVideoFrameListener;
    }

    public void setRemoteVideoFrameListener(IRemoteVideoFrameListener frameListener) {
        mRemoteVideoFrameListener = frameListener;
    }

    public abstract RongRTCAVInputStreamState getAVInputStreamState();

    public abstract void setAVInputStreamState(RongRTCAVInputStreamState state);
}
