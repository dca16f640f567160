package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.api.RCRTCOtherRoom;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;

import io.rong.imlib.model.Message;

import java.util.List;

/********************************************************************************
 *                                                                              *
 * ClassName Name  : RongRTCOtherRoomEventsListener                             *
 *                                            *
 * PackageName     : 连麦房间时对方房间的相关监听                               *
 *                                                                              *
 ********************************************************************************/
public abstract class IRCRTCOtherRoomEventsListener {

    /**
     * 被加入的房间信息回调，当前参会者列表中有人发布流时会回调
     *
     * @param otherRoom
     * @param remoteUser
     * @param inputStreams
     */
    public abstract void onRemoteUserPublishResource(RCRTCOtherRoom otherRoom,
                                                     RCRTCRemoteUser remoteUser, List<RCRTCInputStream> inputStreams);

    /**
     * 被加入的房间信息回调，当前参会者列表中有人取消发布流时会回调
     *
     * @param otherRoom
     * @param remoteUser
     * @param inputStreams
     */
    public abstract void onRemoteUserUnpublishResource(RCRTCOtherRoom otherRoom,
                                                       RCRTCRemoteUser remoteUser, List<RCRTCInputStream> inputStreams);

    /**
     * 远端用户静音音频流回调
     *
     * @param otherRoom
     * @param remoteUser
     * @param mute
     */
    public abstract void onRemoteUserMuteAudio(RCRTCOtherRoom otherRoom, RCRTCRemoteUser remoteUser,
                                               RCRTCInputStream stream, boolean mute);

    /**
     * 远端用户静音视频流回调
     *
     * @param otherRoom
     * @param remoteUser
     * @param mute
     */
    public abstract void onRemoteUserMuteVideo(RCRTCOtherRoom otherRoom, RCRTCRemoteUser remoteUser,
                                               RCRTCInputStream stream, boolean mute);

    /**
     * 被动被踢时回调，被服务器条掉或者在其他端登录导致被踢
     *
     * @param otherRoom
     */
    @Deprecated
    public void onKickedByServer(RCRTCOtherRoom otherRoom) {}

    /**
     * 远端用户订阅流成功回调
     *
     * @param otherRoom
     * @param userId
     * @param tag
     */
    public void onFirstRemoteVideoFrame(RCRTCOtherRoom otherRoom, String userId, String tag) {}

    /**
     * 退出房间回调
     *
     * @param otherRoom 被退出的房间信息
     * @param reason 退出的状态码
     *               0	    主动退出
     *               1	    服务器掉线
     *               2	    请求超时
     *               3	    媒体服务器断开
     *               4	    信令服务器断开
     *               5	    互踢 (同一个 Token，多端登录)
     *               6	    服务器组件出错
     */
    @Deprecated
    public abstract void onLeaveRoom(RCRTCOtherRoom otherRoom, int reason);

    /**
     * 订阅某一个远端用户的流成功回调
     *
     * @param otherRoom
     * @param userId
     * @param streamId
     */
    @Deprecated
    public void onVideoTrackAdd(RCRTCOtherRoom otherRoom, String userId, String streamId) {}

    /**
     * 房间收到自定义消息回调
     *
     * @param otherRoom room
     * @param message   message
     */
    public void onReceiveMessage(RCRTCOtherRoom otherRoom, Message message) {}    public abstract void onUserJoined(RCRTCOtherRoom otherRoom, RCRTCRemoteUser remoteUser);

    /**
     * Abstract, so every subclass must implement it, unlike onReceiveMessage and the other hooks
     * that default to no-ops. The otherRoom argument tells which joined room the user left when
     * more than one is joined.
     */
    public abstract void onUserLeft(RCRTCOtherRoom otherRoom, RCRTCRemoteUser remoteUser);

    /**
     * Kept separate from onUserLeft, as in IRCRTCRoomEventsListener, where it is the
     * dropped-connection case. Handle both if a user leaving the other room must be noticed either
     * way.
     */
    public abstract void onUserOffline(RCRTCOtherRoom otherRoom, RCRTCRemoteUser remoteUser);
}
