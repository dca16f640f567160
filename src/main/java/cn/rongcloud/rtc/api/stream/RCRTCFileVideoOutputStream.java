/*
 * Extends the video output stream with release of its resources and a listener for sent data.
 */
package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.api.callback.IRCRTCOnStreamSendListener;

public interface RCRTCFileVideoOutputStream extends RCRTCVideoOutputStream {

    /**
     * 释放资源
     */
    void release();

    /**
     * 设置发送数据回调
     */
    void setOnSendListener(IRCRTCOnStreamSendListener listener);
}
