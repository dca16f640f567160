/*
 * Represents one remote audio/video stream built on the video input stream base. It keeps its own
 * state, which starts at INIT, and a simulcast setting, and it manages the render view inherited
 * from the base. Setting the state back to INIT releases the view and sets it to null, so
 * rendering only resumes after a new setRongRTCVideoView call. release() also releases the view
 * but leaves the field set.
 */
package cn.rongcloud.rtc.stream.remote;

import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.stream.RongRTCAVInputStreamState;

/**
 * 远端发布的音视频输入流
 */
@Deprecated
public class RongRTCAVInputStream extends RongRTCVideoInputStream {
    private final static String TAG = "RongRTCAVInputStream";
    private RongRTCAVInputStreamState inputStreamState = RongRTCAVInputStreamState.INIT;

    /**
     * 订阅的 Simulcast 档位，默认 "2"
     */
    private String simulcast = "2";

    public RongRTCAVInputStream(String streamId, RCRTCMediaType mediaType, String tag, String userId, String streamFrom, RCRTCResourceState resourceState) {
        super(streamId, mediaType, tag, userId, streamFrom, resourceState);
    }

    /**
     * 设置视频画面是否渲染
     *
     * @param isDisplay 渲染状态，true=渲染，false=不渲染
     */
    public void setVideoDisplayRenderer(final boolean isDisplay) {
        if (rongRTCVideoView != null) {
            // The posted task reads the field again when it runs, because
            // setAVInputStreamState(INIT) may have nulled it in between.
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
        // Base cleanup runs first, which also clears the frame listener.
        super.release();
        if (rongRTCVideoView != null) {
            rongRTCVideoView.release();
        }
    }


    /**
     * 获取Simulcast
     */
    public String getSimulcast() {
        return simulcast;
    }

    /**
     * 设置simulcast
     */
    public void setSimulcast(String simulcast) {
        this.simulcast = simulcast;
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
