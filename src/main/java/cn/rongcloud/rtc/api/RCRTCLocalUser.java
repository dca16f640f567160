package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;

import io.rong.imlib.model.MessageContent;

import java.util.List;
import java.util.Map;

/**
 * The local participant in a room. It owns the default mic and camera streams, publishes and
 * subscribes streams, and handles cross-room invitations and per-user attributes. The batch and
 * default-stream calls report through one callback for the whole operation.
 */
public interface RCRTCLocalUser extends RCRTCUser {

    RCRTCMicOutputStream getDefaultAudioStream();

    RCRTCCameraOutputStream getDefaultVideoStream();

    /**
     * Get all published streams in the room.
     */
    List<RCRTCOutputStream> getStreams();

    /**
     * Check the output stream. If it has been published in the room, it will return true
     *
     * @param stream output stream
     */
    boolean containsStream(RCRTCOutputStream stream);

    /**
     * publish all default stream
     *
     * @param callback the callback method of publication result
     */
    void publishDefaultStreams(IRCRTCResultCallback callback);

    /**
     * publish RCRTCOutputStream
     *
     * @param stream   the output stream which need to be published
     * @param callback the callback method of publication result
     */
    void publishStream(final RCRTCOutputStream stream, final IRCRTCResultCallback callback);

    /**
     * publish RCRTCOutputStream list
     *
     * @param streamList the streams which need to be published
     * @param callback   the callback method of publication result
     */
    void publishStreams(List<? extends RCRTCOutputStream> streamList, IRCRTCResultCallback callback);

    /**
     * publish mixed livestreams.
     *
     * @param stream the mixed mode stream
     * @param callback the callback of result
     */
    void publishLiveStream(RCRTCOutputStream stream, IRCRTCResultDataCallback<RCRTCLiveInfo> callback);


    /**
     * unpublish default streams
     *
     * @param callback the callback method of publication result
     */
    void unpublishDefaultStreams(IRCRTCResultCallback callback);

    /**
     * unpublish RCRTCOutputStream
     *
     * @param stream   the output stream which need to be cancelled
     * @param callback the callback method of publication result
     */
    void unpublishStream(RCRTCOutputStream stream, IRCRTCResultCallback callback);

    /**
     * unpublish RCRTCOutputStream
     *
     * @param streamList The output stream which need to be cancelled
     * @param callback   The callback method of publication result
     */
    void unpublishStreams(List<RCRTCOutputStream> streamList, IRCRTCResultCallback callback);


    /**
     * publish default livestreams.
     *
     * @param callback the callback of result
     */
    void publishDefaultLiveStreams(IRCRTCResultDataCallback<RCRTCLiveInfo> callback);


    /**
     * Subscribe RCRTCInputStream.
     *
     * @param stream   the stream which need to be subscribed
     * @param callback Callback of the result.
     */
    void subscribeStream(RCRTCInputStream stream, IRCRTCResultCallback callback);

    /**
     * Subscribe the streams of RCRTCInputStream.
     *
     * @param streamList The streams which need to be subscribed.
     * @param callback   The callback method of the result.
     */
    void subscribeStreams(List<? extends RCRTCInputStream> streamList, IRCRTCResultCallback callback);

    /**
     * Unsubscribe the streams of RCRTCInputStream, cannot unsubscribe the streams which are published by other local user
     * or the streams subscribed by other local user.
     *
     * @param stream   The streams which need to be unsubscribed
     * @param callback  The callback method of the result.
     */
    void unsubscribeStream(RCRTCInputStream stream, IRCRTCResultCallback callback);

    /**
     * Unsubscribe the streams of RCRTCInputStream, cannot unsubscribe the streams which are published by other local user
     * or the streams subscribed by other local user.
     *
     * @param streamList The streams which need to be unsubscribed.
     * @param callback  The callback method of the result.
     */
    void unsubscribeStreams(List<? extends RCRTCInputStream> streamList, IRCRTCResultCallback callback);





    /**
     * 本地用户邀请远端用户加入其他房间
     * @param roomId  当前参与的房间ID
     * @param targetUserId 远端用户ID
     * @param needConfirm 是否需要远端用户确认
     * @param extra 透传参数，可以用于添加一些业务字段
     * @param callback 结果回调
     */
    void requestJoinOtherRoom(String roomId,String targetUserId,boolean needConfirm, String extra, IRCRTCResultCallback callback);


    /**
     * 取消邀请其他用户加入其他房间
     * @param roomId 当前参与的房间ID
     * @param targetUserId 远端用户ID
     * @param extra 透传的额外信息
     * @param callback 结果回调
     */
    void cancelRequestJoinOtherRoom(String roomId,String targetUserId, String extra, IRCRTCResultCallback callback);

    /**
     * 本地用户响应远端用户邀请加入其他房间
     * @param remoteUserId 远端用户ID
     * @param roomId 当前参与的房间ID
     * @param agree 响应是否同意加入其他房间
     * @param end  本次连麦是否结束其他房间
     * @param extra 透传字段
     * @param callback 结果回调
     */
    void responseJoinOtherRoom(String remoteUserId,String roomId,boolean agree,boolean end, String extra, IRCRTCResultCallback callback);



    /**
     * 本地用户设置同房间用户属性
     * @param key 属性键
     * @param value 属性值
     * @param broadcast 传播更改
     * @param callback 结果回调
     */
    void setAttributeValue(String key,String value,MessageContent broadcast,IRCRTCResultCallback callback);


    /**
     * 本地用户获取同房间用户属性
     * @param keys 属性 keys
     * @param callback 结果回调
     */
    void getAttributes(List<String> keys, IRCRTCResultDataCallback<Map<String,String>> callback);

    /**
     * 本地用户移除同房间用户属性
     * @param keys 属性 keys
     * @param outMessage 传播更改
     * @param callback 结果回调
     */
    void deleteAttributes(List<String> keys,MessageContent outMessage,IRCRTCResultCallback callback);
}
