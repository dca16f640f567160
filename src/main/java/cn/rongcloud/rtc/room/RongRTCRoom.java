/*
 * Holds the state of one joined RTC room: its ID, the local user, a map of remote users keyed by
 * user ID, the server session ID and a client session ID generated when the object is built. The
 * constructor also makes sure a random UUID is cached in the session manager under RONG_RTC_UUID.
 * Remote users are added and removed as they come and go, and addRemoteMediaTrack attaches
 * incoming media tracks to their matching streams. Room attribute calls and room messages are
 * forwarded to the IM client, with report logging before each request and in its result callbacks,
 * while listener registration goes straight to the shared CenterManager.
 */
package cn.rongcloud.rtc.room;

import android.text.TextUtils;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.callback.RongRTCDataResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultCallBack;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.events.RongRTCEglEventListener;
import cn.rongcloud.rtc.events.RongRTCEventsListener;
import cn.rongcloud.rtc.events.RongRTCStatusReportListener;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCSessionManager;
import cn.rongcloud.rtc.utils.UUID22;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;

/**
 * 房间实例，包括房间信息、本端用户、远端用户等数据实例.
 */
@Deprecated
public class RongRTCRoom {
    /**
     * Log tag for the FinLog calls in addRemoteMediaTrack.
     */
    private static final String TAG = "RongRTCRoom";
    /**
     * 缓存UUID
     */
    public static final String RONG_RTC_UUID = "RongRTC_uuid";


    private String roomId;
    /**
     * May be null when the constructor gets null; the lookup, add, remove, release and
     * addRemoteMediaTrack methods check for that.
     */
    private Map<String, RongRTCRemoteUser> remoteUsers;
    private RongRTCLocalUser localUser;
    /**
     * Server-side session ID, given by the caller at construction.
     */
    private String sessionId;
    /**
     * Client-side session ID, created once per room object in the constructor.
     */
    private String clientSessionId;

    /**
     * 房间构造函数
     *
     * @param roomId     房间ID
     * @param localUser  本地用户
     * @param remoteUser 远端用户
     * @param sessionId  session ID
     */
    public RongRTCRoom(String roomId, RongRTCLocalUser localUser, Map<String, RongRTCRemoteUser> remoteUser, String sessionId) {
        this.roomId = roomId;
        this.remoteUsers = remoteUser;
        this.localUser = localUser;
        this.sessionId = sessionId;
        // Each room instance gets its own client session ID from UUID22, independent of the
        // sessionId passed in.
        this.clientSessionId = UUID22.getUUID22();
        // Runs after the fields are set; it only touches the shared session store and changes no
        // field of this object.
        initUUID();
    }

    /**
     * 获取本端用户.
     * @return 参见 {@link RongRTCLocalUser}
     */
    public RongRTCLocalUser getLocalUser() {
        return localUser;
    }

    /**
     * 获取房间 ID.
     * @return 房间 ID.
     */
    public String getRoomId() {
        return roomId;
    }

    /**
     * 获取远端用户Map.
     * @return 远端用户 Map 集合
     */
    public Map<String, RongRTCRemoteUser> getRemoteUsers() {
        // Returns the room's own map, not a copy, so a caller's changes affect the room; it is
        // null if the room was built with null and no user has been added since.
        return remoteUsers;
    }

    /**
     * 根据用户 ID 获取用户信息.
     * @param userId 用户 ID
     * @return 参见 {@link RongRTCRemoteUser}
     */
    public RongRTCRemoteUser getRemoteUser(String userId) {
        if (remoteUsers != null) {
            return remoteUsers.get(userId);
        }
        return null;
    }

    /**
     * 获取 Session ID.
     * @return Session ID
     */
    public String getSessionId() { return sessionId; }

    /**
     * 获取 Client Session ID，该值由 SDK 生成.
     * @return Client Session ID
     */
    public String getClientSessionId() { return clientSessionId; }

    /**
     * 添加远端用户到房间 Map.
     * @param remoteUser 远端用户对象
     */
    public void addRemoteUser(RongRTCRemoteUser remoteUser) {
        // The map is created lazily so a room built with a null map still accepts users; a second
        // user with the same ID replaces the first.
        if (remoteUsers == null) {
            remoteUsers = new HashMap<>();
        }
        remoteUsers.put(remoteUser.getUserId(), remoteUser);
    }

    /**
     * 从房间 Map 中移除远端用户.
     * @param userId 远端用户 ID
     * @return 被移除的远端用户，不存在时为 null
     */
    public RongRTCRemoteUser removeRemoteUser(String userId) {
        if (remoteUsers == null) {
            return null;
        }
        return remoteUsers.remove(userId);
    }

    /**
     * 生成临时 UUID
     */
    private void initUUID() {
        // The UUID is generated and stored only when the cached value is null or empty, so later
        // rooms reuse the same stored value.
        String uuid = RongRTCSessionManager.getInstance().getString(RONG_RTC_UUID);
        if (TextUtils.isEmpty(uuid)) {
            // Dashes are replaced with '0' rather than removed, so the string keeps the standard
            // 36-character UUID length.
            uuid = java.util.UUID.randomUUID().toString().replaceAll("-", "0");
            RongRTCSessionManager.getInstance().put(RONG_RTC_UUID, uuid);
        }
    }

    public void setLocalUser(RongRTCLocalUser localUser) {
        this.localUser = localUser;
    }

    public void release() {
        // A null map means there are no remote users to release, as in the lookup methods.
        if (remoteUsers == null) {
            return;
        }
        // Only remote users are released; the map keeps its entries afterwards and the local user
        // is not touched.
        for (RongRTCRemoteUser remoteUser : remoteUsers.values()) {
            remoteUser.release();
        }
    }

    public void addRemoteMediaTrack(String userId, String tinyId, RCRTCMediaType type, MediaStreamTrack track) {
        FinLog.i(TAG, "addRemoteMediaTrack() " + type + " userID = " + userId + " ,tag = " + tinyId);
        // A track for a user not in the map is logged and dropped.
        RongRTCRemoteUser remoteUser = getRemoteUser(userId);
        if (remoteUser == null) {
            FinLog.e(TAG, "addRemoteMediaTrack() remoteUser is null");
            return;
        }
        List<RongRTCAVInputStream> remoteAVStreams = remoteUser.getRemoteAVStreams();
        // The track goes to the first stream whose media type equals type and whose tag equals
        // tinyId; for example, a video track with tag "x" only reaches a video stream tagged "x".
        // Streams of other types are skipped, and if none match, the track is dropped without a
        // log.
        if (remoteAVStreams != null && remoteAVStreams.size() > 0) {
            Iterator<RongRTCAVInputStream> i = remoteAVStreams.iterator();
            RongRTCAVInputStream remoteAVStream = null;
            while (i.hasNext()) {
                remoteAVStream = i.next();
                if (type == remoteAVStream.getRCRTCMediaType()) {
                    if (remoteAVStream.getTag().equals(tinyId)) {
                        remoteAVStream.setTrack(track);
                        break;
                    } else {
                        remoteAVStream = null;
                    }
                }
            }
        }
    }

    /**
     * 设置房间自定义字段属性，为该字段设置的 Key/Value 需要单独解释.
     *
     * @param key      房间自定义字段 Key 值
     * @param value    房间自定义字段 Value 值
     * @param callback 详见 {@link RongRTCResultCallBack}
     */
    public void setRoomAttributeValue(String value, String key, MessageContent content, RongRTCResultCallBack callback) {
        String rcPushType = null;
        String rcPushContent = null;
        if (content != null) {
            // The push type comes from the content class's MessageTag annotation, and the push
            // content from its encoded bytes, turned into a String with the platform default
            // charset.
            MessageTag messageTag = content.getClass().getAnnotation(MessageTag.class);
            rcPushType = messageTag.value();
            rcPushContent = new String(content.encode());
        }
        // The task is reported before the request; the result is reported only when a callback is
        // given, since that reporting lives inside the wrapper.
        ReportUtil.appTask(ReportUtil.TAG.setRoomAttributeValue, "value|key|content", value, key,
                TextUtils.isEmpty(rcPushContent) ? "" : rcPushContent);

        RongIMClient.OperationCallback operationCallback = null;
        if (callback != null) {
            operationCallback = new RongIMClient.OperationCallback() {
                @Override
                public void onSuccess() {
                    ReportUtil.appRes(ReportUtil.TAG.setRoomAttributeValue, "roomId|code", roomId, 0);
                    callback.onSuccess();
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    ReportUtil.appError(ReportUtil.TAG.setRoomAttributeValue, "code|desc", errorCode.getValue(), errorCode.getMessage());
                    // IM error codes are mapped to RTCErrorCode by their numeric value.
                    callback.onFailed(RTCErrorCode.valueOf(errorCode.getValue()));
                }
            };
        }
        // The method takes value before key, while the IM call takes key then value; the fixed
        // argument 1 is the same one used by all three attribute methods.
        IMLibRTCClient.getInstance().rtcPutOuterDatum(roomId, 1, key, value, rcPushType, rcPushContent, operationCallback);
    }

    /**
     * 批量删除房间自定义字段属性.
     *
     * @param keys     房间自定义字段 Key 值
     * @param callback 详见 {@link RongRTCResultCallBack}
     */
    public void deleteRoomAttributes(List<String> keys, MessageContent content, RongRTCResultCallBack callback) {
        String rcPushType = null;
        String rcPushContent = null;
        if (content != null) {
            MessageTag messageTag = content.getClass().getAnnotation(MessageTag.class);
            rcPushType = messageTag.value();
            rcPushContent = new String(content.encode());
        }
        // Keys are logged as a JSON array string, and missing push content is logged as an empty
        // string.
        ReportUtil.appTask(ReportUtil.TAG.deleteRoomAttribute, "keys|content", AttributeListtoString(keys), TextUtils.isEmpty(rcPushContent) ? "" : rcPushContent);
        String key[] = null;
        // A null list is passed on as a null array; otherwise the keys are copied in list order.
        if (keys != null) {
            key = new String[keys.size()];
            keys.toArray(key);
        }

        RongIMClient.OperationCallback operationCallback = null;
        if (callback != null) {
            operationCallback = new RongIMClient.OperationCallback() {
                @Override
                public void onSuccess() {
                    // Unlike setRoomAttributeValue, the success report carries only the room ID,
                    // without field names.
                    ReportUtil.appRes(ReportUtil.TAG.deleteRoomAttribute, roomId);
                    callback.onSuccess();
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    ReportUtil.appError(ReportUtil.TAG.deleteRoomAttribute, errorCode.getValue(), errorCode.getMessage());
                    callback.onFailed(RTCErrorCode.valueOf(errorCode.getValue()));
                }
            };
        }
        IMLibRTCClient.getInstance().rtcDeleteOuterData(roomId, 1, key, rcPushType, rcPushContent, operationCallback);
    }

    /**
     * Builds a JSON array string for report logging, e.g. keys a and b give ["a","b"]; a null or
     * empty list gives an empty string.
     */
    private String AttributeListtoString(List<String> keys) {
        String keyinfo = "";
        if (keys != null && !keys.isEmpty()) {
            JSONArray keyarr = new JSONArray();
            for (String key : keys) {
                keyarr.put(key);
            }
            keyinfo = keyarr.toString();
        }
        return keyinfo;
    }

    /**
     * 批量查询房间自定义字段属性.
     *
     * @param keys     指定房间自定义字段 Key 值集合
     * @param callback 详见 {@link RongRTCDataResultCallBack}
     */
    public void getRoomAttributes(List<String> keys, final RongRTCDataResultCallBack<Map<String, String>> callback) {
        String key[] = null;
        if (keys != null) {
            key = new String[keys.size()];
            keys.toArray(key);
        }
        ReportUtil.appTask(ReportUtil.TAG.getRoomAttribute, "keys", AttributeListtoString(keys));
        // Unlike the other two attribute methods, the callback is invoked here without a null
        // check, so callers must pass one.
        IMLibRTCClient.getInstance().rtcGetOuterData(roomId, 1, key, new IRongCallback.IRtcIODataCallback() {
            @Override
            public void onSuccess(Map<String, String> stringStringMap) {
                ReportUtil.appRes(ReportUtil.TAG.getRoomAttribute, roomId);
                // The map from the IM client is passed to the caller as is.
                callback.onSuccess(stringStringMap);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                ReportUtil.appError(ReportUtil.TAG.getRoomAttribute, errorCode.getValue(), errorCode.getMessage());
                callback.onFailed(RTCErrorCode.valueOf(errorCode.getValue()));
            }
        });
    }

    /**
     * 注册房间内事件回调监听器.
     *
     * @param listener 详见{@link RongRTCEventsListener}
     */
    public void registerEventsListener(RongRTCEventsListener listener) {
        // The room keeps no listener state; registration goes to the shared CenterManager instance
        // and is not tied to this room object.
        CenterManager.getInstance().registerEventsListener(listener);
    }

    /**
     * 反注册房间内事件回调监听器.
     *
     * @param listener 详见{@link RongRTCEventsListener}
     */
    public void unregisterEventsListener(RongRTCEventsListener listener) {
        CenterManager.getInstance().unRegisterEventListener(listener);
    }

    /**
     * {@link #unregisterEventsListener} 的别名
     * @param listener 房间内事件回调监听器
     */
    public void unRegisterEventsListener(RongRTCEventsListener listener) {
        unregisterEventsListener(listener);
    }

    /**
     * 注册回报回调监听器.
     *
     * @param listener 详见{@link RongRTCStatusReportListener}
     */
    public void registerStatusReportListener(RongRTCStatusReportListener listener) {
        CenterManager.getInstance().registerStatusReportListener(listener);
    }

    /**
     * 反注册回报回调监听器.
     *
     * @param listener 详见{@link RongRTCStatusReportListener}
     */
    public void unregisterStatusReportListener(RongRTCStatusReportListener listener) {
        CenterManager.getInstance().unRegisterStatusReportListener(listener);
    }

    /**
     * {@link #unregisterStatusReportListener} 的别名
     * @param listener 回报回调监听器
     */
    public void unRegisterStatusReportListener(RongRTCStatusReportListener listener) {
        unregisterStatusReportListener(listener);
    }

    /**
     * 发送消息到指定房间
     *
     * @param targetId 房间标识
     * @param content  消息内容
     */
    public void sendMessage(String targetId, MessageContent content, IRongCallback.ISendMessageCallback callback) {
        // Sent as an RTC_ROOM conversation to targetId, which does not have to be this room's ID,
        // with empty push content and push data.
        RongIMClient.getInstance().sendMessage(Conversation.ConversationType.RTC_ROOM, targetId, content,
                "", "", callback);
    }

    /**
     * 注册视频相关事件回调监听器.
     *
     * @param listener 视频相关事件回调监听器
     */
    public void registerEglEventsListener(RongRTCEglEventListener listener) {
        CenterManager.getInstance().registerEglEventsListener(listener);
    }

    /**
     * Both spellings of this method call the same CenterManager method.
     */
    public void unRegisterEglEventsListener(RongRTCEglEventListener listener) {
        CenterManager.getInstance().unRegisterEglEventListener(listener);
    }

    public void unregisterEglEventsListener(RongRTCEglEventListener listener) {
        CenterManager.getInstance().unRegisterEglEventListener(listener);
    }
}
