package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.api.stream.RCRTCVideoOutputStream;

/********************************************************************************
 *                                                                              *
 * ClassName Name  : IRCRTCOnStreamSendListener                                      *
 *                                            *
 * PackageName     :                                                            *
 *                                                                              *
 ********************************************************************************/
public abstract class IRCRTCOnStreamSendListener {

    /**
     *视频流开始回调
     *
     * @param videoInputStream 视频输出流
     */
    public abstract void onStart(RCRTCVideoOutputStream videoInputStream);
    /**
     * 失败的回调
     *
     */
    public abstract void onFailed();
    /**
     * 成功的回调
     * @param stream 需要流发布的视频流
     *
     */
    public abstract void onComplete(RCRTCVideoOutputStream stream);
}
