package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.api.stream.RCRTCAudioInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;

/********************************************************************************
 *                                                                              *
 * ClassName Name  : RCRTCLiveCallback                                          *
 *                                            *
 * PackageName     : 用于直播链接信息                                           *
 * Description     :                                                            *
 *                                                                              *
 ********************************************************************************/
public interface RCRTCLiveCallback extends IRCRTCFailedCallback {

    /**
     * 直播房间流信息回调，当前直播房间中有人发布流时会回调
     *
     * @param audioInputStream  音频流
     */
    void onAudioStreamReceived(RCRTCAudioInputStream audioInputStream);

    /**
     * 直播房间流信息回调，当前直播房间中有人发布流时会回调
     *
     * @param videoInputStream  视频流
     */
    void onVideoStreamReceived(RCRTCVideoInputStream videoInputStream);

    /**
     * 开始成功
     */
    void onSuccess();

}
