package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;

import io.rong.imlib.model.MessageContent;

import java.util.List;
import java.util.Map;

/**
 * Contract shared by rooms: identity, remote users and room-level attributes. Attribute writes and
 * deletes can carry a broadcast message so that other members are notified.
 */
public interface RCRTCBaseRoom {

    /**
     * Identifies the room passed to joinRoom. The session ID is a separate value, and the two are
     * not interchangeable.
     */
    String getRoomId();

    String getSessionId();

    RCRTCRemoteUser getRemoteUser(String userId);

    List<RCRTCRemoteUser> getRemoteUsers();

    /**
     * Get the value of room attributes by key.
     *
     * @param keys     The attribute key of the value which needs to be queried.
     * @param callback Callback of the result.
     */
    void getRoomAttributes(List<String> keys, IRCRTCResultDataCallback<Map<String, String>> callback);

    /**
     * Set the value of one attribute in the room.
     *
     * @param key            The attribute key of the value which needs to be set.
     * @param value          The attribute value which needs to be set.
     * @param broadcast      Send broadcast to notify all members.
     * @param callback       Callback of the result.
     */
    void setRoomAttribute(String key, String value, MessageContent broadcast, IRCRTCResultCallback callback);

    /**
     * 设置单个房间属性
     *
     * @param key            房间属性的 key
     * @param value          房间属性的 value
     * @param broadcast      是否广播
     * @param callback       回调
     * @deprecated Use {@link #setRoomAttribute(String, String, MessageContent, IRCRTCResultCallback)} instead.
     */
    @Deprecated
    void setRoomAttributeValue(String key, String value, MessageContent broadcast, IRCRTCResultCallback callback);

    /**
     * Remove the attributes of the room with key.
     *
     * @param keys     The attribute keys of the value which needs to be removed.
     * @param broadcast Send broadcast to notify all members.
     * @param callback  Callback of the result.
     */
    void deleteRoomAttributes(List<String> keys, MessageContent broadcast, IRCRTCResultCallback callback);
}
