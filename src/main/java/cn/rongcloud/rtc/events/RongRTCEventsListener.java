package cn.rongcloud.rtc.events;

import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;

import io.rong.imlib.model.Message;

import java.util.List;

/**
 * 通用事件监听器
 */
public interface RongRTCEventsListener {

    /**
     * 用户加入房间
     */
    void onUserJoined(RongRTCRemoteUser user);

    /**
     * 用户离开房间，表示用户在房间内部的音视频将不可获取
     */
    void onUserLeft(RongRTCRemoteUser user);

    /**
     * 用户网络异常，暂时离线状态
     */
    void onUserOffline(RongRTCRemoteUser user);

    /**
     * 远端音频禁用通知
     *
     * @param user   音频禁用用户信息
     * @param stream 对应禁用的流数据
     * @param mute   静音状态值
     */
    void onRemoteUserAudioStreamMute(RongRTCRemoteUser user, RongRTCAVInputStream stream, boolean mute);

    /**
     * 远端视频禁用通知
     *
     * @param user       视频禁用用户数据
     * @param videoInput 对应禁用通知的流数据
     * @param mute       状态值
     */
    void onRemoteUserVideoStreamEnabled(RongRTCRemoteUser user, RongRTCAVInputStream videoInput, boolean mute);

    /**
     * 远端用户发布了可用资源
     *
     * @param remote 远端用户
     * @param addedStreams 添加的流数据
     */
    void onRemoteUserPublishResource(RongRTCRemoteUser remote, List<RongRTCAVInputStream> addedStreams);

    /**
     * 远端用户取消发布了可用资源
     *
     * @param remote 远端用户
     * @param removedStreams 移除的流数据
     */
    void onRemoteUserUnpublishResource(RongRTCRemoteUser remote, List<RongRTCAVInputStream> removedStreams);

    /**
     * 接收到IM信令消息
     */
    void onReceiveMessage(Message message);

    /**
     * 用户被服务器踢了出来
     */
    void onKickedByServer();

    /**
     * 用户离开了房间
     */
    void onLeaveRoom();

    /**
     * 首帧已经绘制
     */
    void onFirstFrameDraw(String userId, String tag);

    /**
     * 视轨添加回调
     */
    void onVideoTrackAdd(String userId,String tag);
}
