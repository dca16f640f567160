/*
 * Live-broadcast counterpart of the audio/video input stream. It has the same display toggle,
 * release and state handling, but it is built from only a stream id, media type, source and tag.
 * Its state starts at INIT, and moving back to INIT releases the render view and sets it to null,
 * so a new view must be attached afterwards.
 */
package cn.rongcloud.rtc.stream.remote;

import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.stream.RongRTCAVInputStreamState;

/**
 * 直播场景下远端发布的音视频输入流
 */
@Deprecated
public class RongRTCLiveAVInputStream extends RongRTCVideoInputStream {
    private final static String TAG = "RongRTCAVInputStream";


    private RongRTCAVInputStreamState inputStreamState = RongRTCAVInputStreamState.INIT;

    public RongRTCLiveAVInputStream(String streamId, RCRTCMediaType mediaType, String streamFrom, String tag) {
        // The user id is always empty and the resource state always NORMAL.
        super(streamId, mediaType, tag, "", streamFrom, RCRTCResourceState.NORMAL);
    }

    /**
     * 设置视频画面是否渲染
     *
     * @param isDisplay 渲染状态，true=渲染，false=不渲染
     */
    public void setVideoDisplayRenderer(final boolean isDisplay) {
        if (rongRTCVideoView != null) {
            // The runnable reads the field again when it runs from the view's queue, because a
            // switch to INIT in between may have cleared it. It then toggles rendering and clears
            // the screen.
            rongRTCVideoView.post(new Runnable() {
                @Override
                public void run() {
                    if (rongRTCVideoView != null) {
                        rongRTCVideoView.setAllowRenderer(isDisplay);
                        rongRTCVideoView.clearScreen();
                    }
                }
            });
        }
    }

    @Override
    public void release() {
        super.release();
        if (rongRTCVideoView != null) {
            rongRTCVideoView.release();
        }
    }

    @Override
    public RongRTCAVInputStreamState getAVInputStreamState() {
        return inputStreamState;
    }

    @Override
    public void setAVInputStreamState(RongRTCAVInputStreamState state) {
        this.inputStreamState = state;
        // 回到初始状态时释放渲染视图
        if (state == RongRTCAVInputStreamState.INIT && rongRTCVideoView != null) {
            rongRTCVideoView.release();
            rongRTCVideoView = null;
        }

    }
}
