package cn.rongcloud.rtc.events;

import cn.rongcloud.rtc.base.RCRTCAudioFrame;

/**
 * 本地音频帧监听
 */
public interface ILocalAudioPCMBufferListener {
    /**
     * 本地音频数据回调
     *
     * @param frame 音频数据帧
     * @return 对音频帧进行二次处理数据
     */
    byte[] onLocalBuffer(RCRTCAudioFrame frame);
}
