package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RTCErrorCode;

/********************************************************************************
 *                                                                              *
 * ClassName Name  : IRCRTCEngineEventListener                                      *
 *                                            *
 * PackageName     : Java层引擎相关监听
 *                                                                              *
 ********************************************************************************/
public abstract class IRCRTCEngineEventListener {
    /**
     * 本端用户被踢出房间
     *
     * @param roomId 本端退出的房间 id
     * @param kickedReason 被踢出房间的原因
     */
    public abstract void onKicked(String roomId, RCRTCParamsType.RCRTCKickedReason kickedReason);
    /**
     * SDK 运行时出现错误
     *
     * @param errorCode 错误码
     */
    public void onError(RTCErrorCode errorCode) {}

}
