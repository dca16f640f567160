package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.base.RCRTCStreamType;

/**
 * 视频输入流
 */
public interface RCRTCVideoInputStream extends RCRTCInputStream {

    /**
     * 获取流的类型
     */
    RCRTCStreamType getStreamType();

    /**
     * 设置流的类型
     */
    void setStreamType(RCRTCStreamType type);

    /**
     * 绑定RCRTCTextureView
     */
    void setTextureView(RCRTCTextureView glTextureView);

    /**
     * 获取绑定的RCRTCTextureView
     */
    RCRTCTextureView getTextureView();

    /**
     * 获取绑定的RCRTCVideoView
     */
    RCRTCVideoView getVideoView();

    /**
     * 设置RCRTCVideoView
     */
    void setVideoView(RCRTCVideoView videoView);
}
