package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;

import io.rong.imlib.model.Message;

import java.util.List;

/********************************************************************************
 *                                                                              *
 * ClassName Name  : RongRTCRoomEventsListener                                  *
 *                                            *
 * PackageName     : 房间事件监听接口                                           *
 *                                                                              *
 ********************************************************************************/
public abstract class IRCRTCRoomEventsListener {

    /**
     * 远端用户加入本端用户房间回调
     *
     * @param user 远端用户
     */
    public abstract void onUserJoined(RCRTCRemoteUser user);

    /**
     * 远端用户离开本端用户房间回调
     *
     * @param user 远端用户
     */
    public abstract void onUserLeft(RCRTCRemoteUser user);

    /**
     * 远端用户掉线回调
     *
     * @param user 远端用户
     */
    public abstract void onUserOffline(RCRTCRemoteUser user);

    /**
     * 订阅某一个远端用户的流成功回调
     *
     * @param userId   远端用户 id
     * @param streamId 流 id
     */
    @Deprecated
    public void onVideoTrackAdd(String userId, String streamId) {}

    /**
     * 被加入的房间信息回调，当前参会者列表中有人发布流时会回调
     *
     * @param user    远端用户
     * @param streams 远端用户的流
     */
    public abstract void onRemoteUserPublishResource(RCRTCRemoteUser user,
                                                     List<RCRTCInputStream> streams);

    /**
     * 房间直播流信息回调，当前参会者列表中有人取消发布流时会回调
     *
     * @param user    远端用户
     * @param streams 远端用户的流
     */
    public abstract void onRemoteUserUnpublishResource(RCRTCRemoteUser user,
                                                       List<RCRTCInputStream> streams);

    /**
     * 远端用户静音音频流回调
     *
     * @param remoteUser 远端用户
     * @param stream     是否被静音可通过 {@link RCRTCInputStream#isMute()} }查看
     */

    public abstract void onRemoteUserMuteAudio(RCRTCRemoteUser remoteUser, RCRTCInputStream stream,
                                               boolean mute);

    /**
     * 远端用户静音视频流回调
     *
     * @param remoteUser 远端用户
     * @param stream     是否被静音可通过 {@link RCRTCInputStream#isMute()} }查看
     */
    public abstract void onRemoteUserMuteVideo(RCRTCRemoteUser remoteUser, RCRTCInputStream stream,
                                               boolean mute);

    /**
     * 退出房间回调
     *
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
    public abstract void onLeaveRoom(int reason);

    /**
     * 被动被踢时回调，被服务器条掉或者在其他端登录导致被踢
     */
    @Deprecated
    public void onKickedByServer() {}

    /**
     * 某一房间流信息回调，当前参会者列表中有人发布流时会回调
     *
     * @param streams 远端用户列表
     */
    public abstract void onPublishLiveStreams(List<RCRTCInputStream> streams);

    /**
     * 某一房间流信息回调，当前参会者列表中有人取消发布流时会回调
     *
     * @param streams 远端用户列表
     */
    public abstract void onUnpublishLiveStreams(List<RCRTCInputStream> streams);

    /**
     * 订阅流时的监听回调，订阅成功后如需监听流变化需自己添加 Listener
     *
     * @param userId 远端用户 id
     * @param tag    流标识符
     */
    public void onFirstRemoteVideoFrame(String userId, String tag) {}

    /**
     * 房间消息反馈
     *
     * @param message 消息实体
     */
    public void onReceiveMessage(Message message) {}

    /**
     * 请求加入对方房间
     *
     * @param srcRoomId    发起方房间 Id
     * @param srcUserId    发起方用户 id
     * @param targetRoomId 目标房间 id
     */
    public void onRequestJoinOtherRoom(String srcRoomId, String srcUserId, String targetRoomId) {}

    /**
     * 主动请求加入对方房间返回,同意或拒绝
     *
     * @param srcRoomId    发起方房间 Id
     * @param srcUserId    发起方用户 id
     * @param targetRoomId 目标房间 id
     * @param targetUserId 被邀请加入房间的接收方用户Id
     * @param agree        true 表示同意，false 则为拒绝
     * @param reason       响应方发起方的结果
     */
    public void onResponseJoinOtherRoom(
            String srcRoomId,
            String srcUserId,
            String targetRoomId,
            String targetUserId,
            boolean agree,
            String reason) {}

    /**
     * 请求加入对方房间取消
     *
     * @param srcRoomId    发起方房间 Id
     * @param srcUserId    发起方用户 id
     * @param targetRoomId 目标房间 id
     */
    public void onCancelRequestOtherRoom(String srcRoomId, String srcUserId, String targetRoomId) {}

    /**
     * 退出对方房间
     *
     * @param srcRoomId    发起方房间 Id
     * @param targetRoomId 目标房间 id
     */
    public void onFinishOtherRoom(String srcRoomId, String targetRoomId) {}

    /**
     * 连接对方房间失败状态
     *
     * @param srcRoomId 发起方房间 Id
     */
    @Deprecated
    public void onOtherRoomConnectionError(String srcRoomId) {}
}
