package cn.rongcloud.rtc.events;

import cn.rongcloud.rtc.base.RCRTCAudioFrame;

/**
 * 远端音频帧监听
 */
public interface IRemoteAudioPCMBufferListener {
    /**
     * 远端音频流回调
     *
     * @param frame 音频数据帧
     * @return 对音频帧进行二次处理的数据
     */
    byte[] onRemoteBuffer(RCRTCAudioFrame frame);
}
