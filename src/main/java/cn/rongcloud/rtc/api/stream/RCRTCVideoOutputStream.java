package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.api.callback.IRCRTCVideoOutputFrameListener;
import cn.rongcloud.rtc.api.callback.IRCRTCVideoSource;

/**
 * 视频输出流
 */
public interface RCRTCVideoOutputStream extends RCRTCOutputStream {

    /**
     * 绑定RCRTCTextureView
     */
    void setTextureView(RCRTCTextureView glTextureView);

    /**
     * 获取RCRTCVideoView
     */
    RCRTCVideoView getVideoView();

    /**
     * 设置RCRTCVideoView
     */
    void setVideoView(RCRTCVideoView videoView);

    /**
     * 获取视频流配置
     */
    RCRTCVideoStreamConfig getVideoConfig();

    /**
     * 设置视频流配置
     */
    void setVideoConfig(RCRTCVideoStreamConfig videoConfig);

    /**
     * 添加视频帧监听
     *
     * @param frameListener 视频帧监听
     */
    void setVideoFrameListener(IRCRTCVideoOutputFrameListener frameListener);

    /**
     * 设置自定义源
     */
    void setSource(IRCRTCVideoSource source);

    /**
     * 获取自定义源 TextureHelper
     */
    RCRTCSurfaceTextureHelper getTextureHelper();


}
