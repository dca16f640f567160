/*
 * Wraps the IM client's RTC, chat room and live-invitation calls for the RTC engine, turning each
 * IM callback into the engine's own callback types and error codes. Most methods call an
 * IMLibRTCClient, RongCoreClient or RongChatRoomClient singleton with an anonymous callback that
 * forwards the outcome and skips a null caller callback, and many also report the task and its
 * result through ReportUtil. Core error codes are mapped to RTCErrorCode through their numeric
 * value. Joining a chat room registers this object as the chat room KV filter through reflection
 * and records the joined id in chatRoomId. The filter callbacks compare incoming room ids against
 * that field and hand matching KV updates and removals to RTCEngineImpl as engine messages;
 * quitChatRoom clears both the id and the filter.
 */
package cn.rongcloud.rtc.signal;

import static cn.rongcloud.rtc.engine.RCEvent.*;

import android.text.TextUtils;
import android.util.Pair;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.AsyncResult;
import cn.rongcloud.rtc.base.RCAttributeType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.proxy.message.messagebeans.InviteInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.PKInfo;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.IRongCoreRTCCallback;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.chatroom.base.RongChatRoomClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCStatusDate;
import io.rong.imlib.model.RTCUser;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements KVFilter so the chat room client can hand KV events to this instance once
 * setKVFilter(this) has run; the instance tracks a single joined chat room id at a time.
 */
public class IMSignalWrapper implements RongChatRoomClient.KVFilter {
    private static final String TAG = "IMSignalWrapper";

    public IMSignalWrapper() {
    }

    /**
     * Fetches an RTC token asynchronously; success reports code 0 with the token, and failure
     * reports the code and description and passes RTCErrorCode.valueOf of the numeric core code to
     * cb.
     */
    public void getRTCToken(String roomid, int roomtype, int userType,
                            final IRCRTCResultDataCallback<String> cb) {
        IMLibRTCClient.getInstance().getRTCToken(roomid, roomtype,
            userType, new IRongCoreCallback.ResultCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    ReportUtil.libRes(ReportUtil.TAG.GETRTCTOKEN,
                        "code|token", 0, s);
                    if (cb != null) {
                        cb.onSuccess(s);
                    }
                }

                @Override
                public void onError(IRongCoreEnum.CoreErrorCode e) {
                    ReportUtil.libError(ReportUtil.TAG.GETRTCTOKEN,
                        "code|desc", e.getValue(), e.getMessage());
                    if (cb != null) {
                        cb.onFailed(RTCErrorCode.valueOf(e.getValue()));
                    }
                }
            });
    }

    /**
     * Blocking form of getRTCToken: the TemporaryResult is created for the calling thread, each IM
     * callback stores either the token string or an RTCErrorCode through setAndNotify, and
     * waitForGetResult returns what was stored.
     */
    public AsyncResult<String> syncGetRTCToken(String roomid, int roomtype,
                                               int userType) {
        ReportUtil.libTask(ReportUtil.TAG.GETRTCTOKEN, "roomId|roomType|mediaType",
            roomid, roomtype, userType);
        final AsyncResult.TemporaryResult tempResult
            = AsyncResult.create(Thread.currentThread());

        IMLibRTCClient.getInstance().getRTCToken(roomid, roomtype,
            userType, new IRongCoreCallback.ResultCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    ReportUtil.libRes(ReportUtil.TAG.GETRTCTOKEN,
                        "code|token", 0, s);
                    tempResult.setAndNotify(s);
                }

                @Override
                public void onError(IRongCoreEnum.CoreErrorCode e) {
                    // The result is set before the error report here, the reverse of onSuccess, so
                    // the waiting thread can resume before the error is logged.
                    tempResult.setAndNotify(RTCErrorCode.valueOf(e.getValue()));
                    ReportUtil.libError(ReportUtil.TAG.GETRTCTOKEN,
                        "code|desc",
                        e.getValue(), e.getMessage());
                }
            });
        return tempResult.waitForGetResult();
    }

    /**
     * Writes one inner room datum; the optional messageContent is turned into its tag name and
     * encoded text by parseMessageContent, and both are sent along with key and value.
     */
    public void rtcPutInnerData(String roomId, int type, String key, String value,
                                MessageContent messageContent,
                                final IRCRTCResultCallback callback) {
        Pair<String, String> pair = parseMessageContent(messageContent);
        IMLibRTCClient.getInstance().rtcPutInnerDatum(roomId, type, key, value,
            pair.first, pair.second, new IRongCoreCallback.OperationCallback() {
                @Override
                public void onSuccess() {
                    if (null != callback) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(IRongCoreEnum.CoreErrorCode e) {
                    if (null != callback) {
                        callback.onFailed(RTCErrorCode.valueOf(e.getValue()));
                    }
                }
            });
    }

    public String getVoIPInfo() {
        return IMLibRTCClient.getInstance().getVoIPInfo();
    }

    /**
     * Joins the main RTC room and returns both the user list and extra data. Room type and media
     * type come from RCRTCRoomType, and the extra and multi-room key arguments are empty strings,
     * unlike joinOtherRoom, which passes them through.
     */
    public void joinRoom(final String roomid,
                         RCRTCRoomType roomtype,
                         boolean isUserIdVisual,
                         final IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]> callBack) {
        // The uid in the report is read from RongCoreClient at call time, not passed in.
        ReportUtil.libTask(ReportUtil.TAG.JOINRTCROOMANDGETDATA,
            "roomId|uid|roomType|liveType",
            roomid, RongCoreClient.getInstance().getCurrentUserId(),
            roomtype.getRoomType(), roomtype.getMediaType());
        IMLibRTCClient.getInstance().joinRTCRoomAndGetData(roomid,
            roomtype.getRoomType(),
            roomtype.getMediaType(),
            "", "", new IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]>() {
                @Override
                public void onSuccess(List<RTCUser> list,
                                      Object[] obj) {
                    ReportUtil.libRes(ReportUtil.TAG.JOINRTCROOMANDGETDATA,
                        "roomId|code", roomid, 0);
                    if (null != callBack) {
                        callBack.onSuccess(list, obj);
                    }
                }

                @Override
                public void onError(IRongCoreEnum.CoreErrorCode e) {
                    // The array holds room id, code and message in the same order as the three
                    // names in the report key string.
                    Object[] errorParams = new Object[3];
                    errorParams[0] = roomid;
                    errorParams[1] = e.getValue();
                    errorParams[2] = e.getMessage();
                    ReportUtil.libError(ReportUtil.TAG.JOINRTCROOMANDGETDATA,
                        "roomId|code|desc", errorParams);
                    if (null != callBack) {
                        // The CoreErrorCode is rebuilt from its numeric value before being
                        // forwarded, so the caller keeps the IM error type rather than an
                        // RTCErrorCode.
                        callBack.onError(IRongCoreEnum.CoreErrorCode.valueOf(e.getValue()));
                    }
                }
            });
    }

    // setKVFilter is not accessible from outside the client, so it is invoked via reflection
    private void setKVFilter(RongChatRoomClient.KVFilter kvFilter) throws Exception {
        // Loads RongChatRoomClient through this class's loader and looks up its declared
        // setKVFilter(KVFilter) method; a lookup or invoke failure is thrown to the caller.
        // joinChatRoom passes this object and quitChatRoom passes null.
        ClassLoader cl = getClass().getClassLoader();
        Class<?> RongChatRoomClientClass
            = cl.loadClass(RongChatRoomClient.class.getName());
        Method setKVFilterMethod = RongChatRoomClientClass
            .getDeclaredMethod("setKVFilter", RongChatRoomClient.KVFilter.class);
        setKVFilterMethod.setAccessible(true);
        // setAccessible lets the call go through whatever the method's access level, and the
        // invoke targets the RongChatRoomClient singleton.
        setKVFilterMethod.invoke(RongChatRoomClient.getInstance(), kvFilter);
    }

    private void joinChatRoomWithJoinMode(String chatRoomId, int messageCount,
                                          RongChatRoomClient.JoinMode joinMode,
                                          final IRongCoreCallback.OperationCallback callback) throws Exception {
        ClassLoader cl = getClass().getClassLoader();
        Class<?> RongChatRoomClientClass
            = cl.loadClass(RongChatRoomClient.class.getName());
        // The reflected signature lists the callback before the JoinMode, so invoke reorders the
        // arguments from this method's own parameter order; any mismatch makes getDeclaredMethod
        // throw NoSuchMethodException.
        Method joinChatRoomWithJoinModeMethod
            = RongChatRoomClientClass.getDeclaredMethod(
            "joinChatRoomWithJoinMode", String.class,
            int.class, IRongCoreCallback.OperationCallback.class,
            RongChatRoomClient.JoinMode.class
        );
        joinChatRoomWithJoinModeMethod.setAccessible(true);
        joinChatRoomWithJoinModeMethod.invoke(RongChatRoomClient.getInstance(),
            chatRoomId, messageCount, callback, joinMode);
    }

    /**
     * Id of the chat room this wrapper joined, compared with the incoming room id in the filter
     * callbacks; it is set before the join request, cleared when the join fails, and cleared at
     * the start of quitChatRoom.
     */
    private String chatRoomId;

    public void joinChatRoom(final String id, final IRCRTCResultCallback callback) {
        ReportUtil.libTask(ReportUtil.TAG.JOINCHATROOM, "roomId|uid",
            id, getUserId());
        String roomId = id;
        try {
            // The filter is registered and chatRoomId set before the join call, so KV callbacks
            // for this room that arrive while the join is still running already match in
            // filterKVUpdateMap and filterKVRemoveMap.
            setKVFilter(this);
            chatRoomId = roomId;
            // The message count passed is -1 and the join mode is RTC.
            joinChatRoomWithJoinMode(roomId, -1, RongChatRoomClient.JoinMode.RTC,
                new IRongCoreCallback.OperationCallback() {
                    @Override
                    public void onSuccess() {
                        ReportUtil.libRes(ReportUtil.TAG.JOINCHATROOM,
                            "roomId|code", id, 0);
                        if (null != callback) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {
                        // Clearing the id on failure makes later KV callbacks for this room fall
                        // through unchanged in the filter methods.
                        chatRoomId = null;
                        ReportUtil.libError(ReportUtil.TAG.JOINCHATROOM, "roomId|code|desc",
                            new Object[]{id, coreErrorCode.getValue(), coreErrorCode.getMessage()});
                        if (null != callback) {
                            callback.onFailed(RTCErrorCode.valueOf(coreErrorCode.getValue()));
                        }
                    }
                });
        } catch (Exception e) {
            // A reflection failure from either helper is reported and surfaced as
            // JOIN_CHAT_ROOM_INVOKE_IM_FAILED instead of an IM error code, with the exception
            // message in the report.
            e.printStackTrace();
            ReportUtil.libError(ReportUtil.TAG.JOINCHATROOM, "roomId|code|desc",
                new Object[]{id, RTCErrorCode.JOIN_CHAT_ROOM_INVOKE_IM_FAILED.getValue(),
                    "invoke im failed:" + e.getMessage()});
            if (null != callback) {
                callback.onFailed(RTCErrorCode.JOIN_CHAT_ROOM_INVOKE_IM_FAILED);
            }
        }
    }

    public void quitChatRoom(final String chatroomId, final IRCRTCResultCallback callback) {
        ReportUtil.libTask(ReportUtil.TAG.QUITCHATROOM, "roomId|uid",
            chatroomId, getUserId());
        // The id and the filter are dropped before the quit request, whatever its outcome, so KV
        // events stop reaching the engine at once; a failure to unregister the filter is only
        // printed and the quit still goes ahead.
        chatRoomId = null;

        try {
            setKVFilter(null);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        RongChatRoomClient.getInstance().quitChatRoom(chatroomId,
            new IRongCoreCallback.OperationCallback() {
                @Override
                public void onSuccess() {
                    ReportUtil.libRes(ReportUtil.TAG.QUITCHATROOM,
                        "roomId|code", chatroomId, 0);
                    if (null != callback) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {
                    ReportUtil.libError(ReportUtil.TAG.QUITCHATROOM, "roomId|code|desc",
                        new Object[]{chatroomId, coreErrorCode.getValue(), coreErrorCode.getMessage()});
                    if (null != callback) {
                        // Reads the code field directly, as getAllChatRoomEntries does, while most
                        // other methods call getValue.
                        callback.onFailed(RTCErrorCode.valueOf(coreErrorCode.code));
                    }
                }
            });
    }

    /**
     * Joins a second RTC room through the same IM call as joinRoom, but passes extra and
     * MultiRoomKey through instead of empty strings.
     */
    public void joinOtherRoom(final String roomid,
                              RCRTCRoomType roomtype, String extra,
                              String MultiRoomKey,
                              final IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]> callBack) {
        ReportUtil.libTask(ReportUtil.TAG.JOINOTHERROOM,
            "otherRoomId|uid|roomType|liveType|key|value",
            roomid, RongCoreClient.getInstance().getCurrentUserId(),
            roomtype.getRoomType(), roomtype.getMediaType());
        IMLibRTCClient.getInstance().joinRTCRoomAndGetData(roomid,
            roomtype.getRoomType(),
            roomtype.getMediaType(),
            extra, MultiRoomKey,
            new IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]>() {
                @Override
                public void onSuccess(List<RTCUser> list,
                                      Object[] params) {
                    ReportUtil.libRes(ReportUtil.TAG.JOINOTHERROOM,
                        "otherRoomId|exParams|code", roomid,
                        params == null ? "null" : "length : " + params.length, 0);
                    if (null != callBack) {
                        callBack.onSuccess(list, params);
                    }
                }

                @Override
                public void onError(IRongCoreEnum.CoreErrorCode e) {
                    ReportUtil.libError(ReportUtil.TAG.JOINOTHERROOM,
                        "otherRoomId|code|desc", new Object[]{roomid, e.getValue(), e.getMessage()});
                    if (null != callBack) {
                        callBack.onError(IRongCoreEnum.CoreErrorCode.valueOf(e.getValue()));
                    }
                }
            });
    }

    /**
     * Fetches a remote RTC config; the version returned with the config is dropped and only the
     * config text reaches the callback.
     */
    public void getRTCConfig(String policy, String type, long version,
                             String configName, final IRCRTCResultDataCallback<String> callback) {
        IMLibRTCClient.getInstance().getRTCConfig(policy, type, version,
            configName, new IRongCoreRTCCallback.IRTCConfigCallback() {
                @Override
                public void onSuccess(String config, long version) {
                    if (null != callback) {
                        callback.onSuccess(config);
                    }
                }

                @Override
                public void onError(IRongCoreEnum.CoreErrorCode e) {
                    if (null != callback) {
                        callback.onFailed(RTCErrorCode.valueOf(e.getValue()));
                    }
                }
            });
    }

    public String getUserId() {
        return RongCoreClient.getInstance().getCurrentUserId();
    }

    /**
     * Sets user resource status in the room through a SyncIMOperationCallback built from the sync
     * flag and the caller's callback; the returned AsyncResult is whatever that wrapper's
     * getResult gives after the IM call is issued.
     */
    public AsyncResult rtcSetUserResource(String roomId,
                                          RTCStatusDate[] status,
                                          String targetId,
                                          RTCStatusDate[] data,
                                          boolean sync,
                                          final IRCRTCResultCallback callBack) {
        final SyncIMOperationCallback callback
            = new SyncIMOperationCallback(sync, callBack);
        IMLibRTCClient.getInstance().rtcSetUserResource(roomId, status,
            targetId, data, callback);
        return callback.getResult();
    }

    /**
     * Leaves an RTC room with plain log output only; sendleaveOtherRoomMessage makes the same
     * exitRTCRoom call but reports through ReportUtil.
     */
    public void leaveRoom(String room,
                          final IRCRTCResultCallback callBack) {
        IMLibRTCClient.getInstance().exitRTCRoom(room,
            new IRongCoreCallback.OperationCallback() {
                @Override
                public void onSuccess() {
                    FinLog.d(TAG, "exitRTCRoom success ");
                    if (null != callBack) {
                        callBack.onSuccess();
                    }
                }

                @Override
                public void onError(IRongCoreEnum.CoreErrorCode e) {
                    FinLog.e(TAG, "exitRTCRoom error = " + e);
                    if (null != callBack) {
                        callBack.onFailed(RTCErrorCode.valueOf(e.getValue()));
                    }
                }
            });
    }

    /**
     * Leaves a secondary room, reporting the task, the success with code 0, or the failure with
     * code and description.
     */
    public void sendleaveOtherRoomMessage(String otherRoomId,
                                          final IRCRTCResultCallback callBack) {
        String roomid = otherRoomId;
        ReportUtil.libTask(ReportUtil.TAG.LEAVEOTHERROOM, "otherRoomId", roomid);
        IMLibRTCClient.getInstance().exitRTCRoom(roomid,
            new IRongCoreCallback.OperationCallback() {
                @Override
                public void onSuccess() {
                    ReportUtil.libRes(ReportUtil.TAG.LEAVEOTHERROOM,
                        "otherRoomId|code", otherRoomId, 0);
                    if (null != callBack) {
                        callBack.onSuccess();
                    }
                }

                @Override
                public void onError(IRongCoreEnum.CoreErrorCode e) {
                    ReportUtil.libError(ReportUtil.TAG.LEAVEOTHERROOM,
                        "otherRoomId|code|desc", new Object[]{otherRoomId, e.getValue(), e.getMessage()});
                    if (null != callBack) {
                        callBack.onFailed(RTCErrorCode.valueOf(e.getValue()));
                    }
                }
            });
    }

    /**
     * Forwards a ping; failures reach the caller's onFail with a CoreErrorCode rebuilt from its
     * numeric value rather than mapped to RTCErrorCode.
     */
    public void sendRTCPing(String str,
                            final IRongCoreCallback.OperationCallback cKOperationCallback) {
        IMLibRTCClient.getInstance().sendRTCPing(str, new IRongCoreCallback.OperationCallback() {
            @Override
            public void onSuccess() {
                if (null != cKOperationCallback) {
                    cKOperationCallback.onSuccess();
                }
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode e) {
                if (null != cKOperationCallback) {
                    cKOperationCallback.onFail(IRongCoreEnum.CoreErrorCode.valueOf(e.getValue()));
                }
            }
        });
    }

    /**
     * Writes one outer room attribute through rtcPutOuterDatum, sending the numeric value of the
     * RCAttributeType; rtcPutInnerData is the inner counterpart.
     */
    public void setAttributeValue(String roomId,
                                  RCAttributeType type,
                                  String key,
                                  String value,
                                  MessageContent messageContent,
                                  final IRCRTCResultCallback callback) {
        Pair<String, String> pair = parseMessageContent(messageContent);
        IMLibRTCClient.getInstance().rtcPutOuterDatum(roomId, type.getValue(),
            key, value, pair.first, pair.second,
            new IRongCoreCallback.OperationCallback() {
                @Override
                public void onSuccess() {
                    if (null != callback) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(IRongCoreEnum.CoreErrorCode e) {
                    if (null != callback) {
                        callback.onFailed(RTCErrorCode.valueOf(e.getValue()));
                    }
                }
            });
    }

    /**
     * Returns the MessageTag value of the content's class as the object name and the encoded
     * bytes, decoded with the platform default charset, as the content; a null messageContent
     * yields two empty strings.
     */
    private Pair<String, String> parseMessageContent(MessageContent messageContent) {
        String objName = "";
        String content = "";
        if (messageContent != null) {
            MessageTag tag
                = messageContent.getClass().getAnnotation(MessageTag.class);
            objName = tag.value();
            byte[] encodeContent = messageContent.encode();
            content = new String(encodeContent);
        }
        return Pair.create(objName, content);
    }

    /**
     * Deletes the listed outer attributes; a null key list is passed on as a null array, while an
     * empty list becomes a zero-length array.
     */
    public void deleteAttributes(String roomId,
                                 RCAttributeType type,
                                 List<String> keys,
                                 MessageContent messageContent,
                                 final IRCRTCResultCallback callback) {
        String[] keyOfArray = null;
        if (keys != null) {
            keyOfArray = new String[keys.size()];
            keys.toArray(keyOfArray);
        }
        Pair<String, String> pair = parseMessageContent(messageContent);
        IMLibRTCClient.getInstance().rtcDeleteOuterData(roomId, type.getValue(),
            keyOfArray, pair.first, pair.second,
            new IRongCoreCallback.OperationCallback() {
                @Override
                public void onSuccess() {
                    if (null != callback) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(IRongCoreEnum.CoreErrorCode e) {
                    if (null != callback) {
                        callback.onFailed(RTCErrorCode.valueOf(e.getValue()));
                    }
                }
            });
    }

    /**
     * Reads outer attributes for the given keys with the same null-or-array conversion as
     * deleteAttributes, and forwards the returned map unchanged.
     */
    public void getAttributes(String roomId,
                              RCAttributeType type,
                              final List<String> keys,
                              final IRCRTCResultDataCallback<Map<String, String>> callback) {
        String[] keysArray = null;
        if (keys != null) {
            keysArray = new String[keys.size()];
            keys.toArray(keysArray);
        }

        IRongCoreRTCCallback.IRtcIODataCallback callBack =
            new IRongCoreRTCCallback.IRtcIODataCallback() {

                @Override
                public void onSuccess(Map<String, String> map) {
                    if (null != callback) {
                        callback.onSuccess(map);
                    }
                }

                @Override
                public void onError(IRongCoreEnum.CoreErrorCode e) {
                    if (null != callback) {
                        callback.onFailed(RTCErrorCode.valueOf(e.getValue()));
                    }
                }
            };
        IMLibRTCClient.getInstance().rtcGetOuterData(roomId, type.getValue(),
            keysArray, callBack);
    }

    /**
     * Encodes the strings as JSON array text, so a list of a and b becomes ["a","b"]; when
     * RongRTCUtils.isEmpty reports the list empty, the result is the empty string.
     */
    private String attributeListToString(List<String> attributes) {
        String attribute = "";
        if (!RongRTCUtils.isEmpty(attributes)) {
            JSONArray attributeArray = new JSONArray();
            for (String attr : attributes) {
                attributeArray.put(attr);
            }
            attribute = attributeArray.toString();
        }
        return attribute;
    }

    /**
     * Sends the content as a message in the RTC_ROOM conversation with the room id as target and
     * two empty strings for the remaining text arguments.
     */
    public void sendIMSignal(String roomId, MessageContent MessageContent,
                             IRongCoreCallback.ISendMessageCallback callback) {
        RongCoreClient.getInstance().sendMessage(Conversation.ConversationType.RTC_ROOM,
            roomId, MessageContent, "", "", callback);
    }

    /**
     * Sends a cross-room live invitation; the task report records the session id and extra, and
     * the error report records the session id and code.
     */
    public void requestJoinOtherRoom(String inviteeRoomId,
                                     String inviteeUserId, String inviterRoomId,
                                     int type, String inviteSessionId,
                                     String extra, final IRCRTCResultCallback callback) {
        ReportUtil.libTask(ReportUtil.TAG.REQUESTJOINOTHERROOM,
            RongRTCUtils.append("inviteSessionId", "inviteInfo"), inviteSessionId, extra);
        // The inviter's room is passed first and the invitee's room third.
        IMLibRTCClient.getInstance().SendRTCLiveInvitation(inviterRoomId, inviteeUserId,
            inviteeRoomId, extra, inviteSessionId, type,
            new IRongCoreCallback.OperationCallback() {
                @Override
                public void onSuccess() {
                    ReportUtil.libRes(ReportUtil.TAG.REQUESTJOINOTHERROOM,
                        "inviteSessionId", inviteSessionId);
                    if (null != callback) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(IRongCoreEnum.CoreErrorCode e) {
                    ReportUtil.libError(ReportUtil.TAG.REQUESTJOINOTHERROOM,
                        RongRTCUtils.append("inviteSessionId", "code"),
                        new Object[]{inviteSessionId, e.getValue()});
                    if (null != callback) {
                        callback.onFailed(RTCErrorCode.valueOf(e.getValue()));
                    }
                }
            });
    }

    /**
     * Cancels a pending cross-room invitation, sending the invitation details as JSON together
     * with the session id.
     */
    public void cancelRequestJoinOtherRoom(String inviteeRoomId, String inviteeUserId,
                                           String inviterRoomId, String inviterUserId,
                                           String inviteSessionId, String extra,
                                           final IRCRTCResultCallback callback) {
        // The JSON text names this user's main room as the inviter and the other side as the
        // invitee. extra is added only when it is non-empty.
        String extraJson = "";
        try {
            JSONObject inviteInfoJson = new JSONObject();
            inviteInfoJson.putOpt("inviterRoomId", inviterRoomId);
            inviteInfoJson.putOpt("inviterUserId", inviterUserId);
            inviteInfoJson.putOpt("inviteeRoomId", inviteeRoomId);
            inviteInfoJson.putOpt("inviteeUserId", inviteeUserId);
            if (!TextUtils.isEmpty(extra)) {
                inviteInfoJson.putOpt("extra", extra);
            }
            extraJson = inviteInfoJson.toString();
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        // If the JSON could not be built, the method returns without calling the IM client or the
        // callback.
        if (TextUtils.isEmpty(extraJson)) {
            return;
        }
        ReportUtil.libTask(ReportUtil.TAG.CANCELREQUESTJOINOTHERROOM,
            RongRTCUtils.append("inviteSessionId", "inviteInfo"), inviteSessionId, extraJson);
        // Uses the same room and user argument order as SendRTCLiveInvitation, with the JSON text
        // in place of the raw extra.
        IMLibRTCClient.getInstance().CancelRTCLiveInvitation(inviterRoomId, inviteeUserId,
            inviteeRoomId, extraJson, inviteSessionId,
            new IRongCoreCallback.OperationCallback() {
                @Override
                public void onSuccess() {
                    ReportUtil.libRes(ReportUtil.TAG.CANCELREQUESTJOINOTHERROOM,
                        "inviteSessionId", inviteSessionId);
                    if (null != callback) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(IRongCoreEnum.CoreErrorCode e) {
                    ReportUtil.libError(ReportUtil.TAG.CANCELREQUESTJOINOTHERROOM,
                        RongRTCUtils.append("inviteSessionId", "code"),
                        new Object[]{inviteSessionId, e.getValue()});
                    if (null != callback) {
                        callback.onFailed(RTCErrorCode.valueOf(e.getValue()));
                    }
                }
            });
    }

    /**
     * Answers an invitation from the invitee side. For example, agree false gives flag 0, value ""
     * and JSON with the four ids, inviteeUserAutoMix and the optional extra; agree true adds
     * MultiRoomKey and MultiRoomValue holding the PKInfo JSON, and sends flag 1.
     */
    public void responseJoinOtherRoom(String inviterRoomId, String inviterUserId,
                                      boolean agree, String extra,
                                      boolean autoMixedwithUser, String inviteeRoomId,
                                      InviteInfo inviteInfo, String key,
                                      String inviteSessionId,
                                      final IRCRTCResultCallback callback) {
        // The PKInfo value is built only when the invitation is agreed. Otherwise value stays ""
        // and is still passed to the IM client.
        String value = "";
        if (agree) {
            // PKInfo combines the inviter's auto-mix flag read from inviteInfo with this side's
            // autoMixedwithUser flag and the session id.
            PKInfo pkInfo = new PKInfo(
                inviterUserId,
                inviterRoomId,
                inviteInfo.getInviterUserAutoMix(),
                inviteInfo.getInviteeUserId(),
                inviteeRoomId,
                autoMixedwithUser,
                inviteSessionId);
            value = pkInfo.getJSON();
        }
        String InviteInfoStr = "";
        try {
            // inviteInfo is read here on every path, so it must be non-null even when agree is
            // false.
            JSONObject inviteInfoJson = new JSONObject();
            inviteInfoJson.putOpt("inviteeUserId", inviteInfo.getInviteeUserId());
            inviteInfoJson.putOpt("inviteeRoomId", inviteeRoomId);
            inviteInfoJson.putOpt("inviterRoomId", inviterRoomId);
            inviteInfoJson.putOpt("inviterUserId", inviterUserId);
            inviteInfoJson.putOpt("inviteeUserAutoMix", autoMixedwithUser);
            if (!TextUtils.isEmpty(extra)) {
                // extra is sent only when it is non-empty.
                inviteInfoJson.putOpt("extra", extra);
            }
            if (agree) {
                // The multi-room key and value fields appear in the JSON only when agreed,
                // matching the 1 or 0 flag passed below.
                inviteInfoJson.putOpt("MultiRoomKey", key);
                inviteInfoJson.putOpt("MultiRoomValue", value);
            }
            InviteInfoStr = inviteInfoJson.toString();
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        // The report carries key, value and the full JSON; if JSON building threw, InviteInfoStr
        // stays empty and is still sent.
        ReportUtil.libTask(ReportUtil.TAG.RESPONSEJOINOTHERROOM,
            RongRTCUtils.append("inviteSessionId", "key", "value", "content"),
            inviteSessionId, key, value, InviteInfoStr);
        // The invitee's room comes first, then the 1 or 0 answer flag, the inviter's user and
        // room, the session id, the JSON, the key and the value.
        IMLibRTCClient.getInstance().AnswerRTCLiveInvitation(inviteeRoomId,
            agree ? 1 : 0, inviterUserId,
            inviterRoomId, inviteSessionId, InviteInfoStr, key,
            value, new IRongCoreCallback.OperationCallback() {
                @Override
                public void onSuccess() {
                    ReportUtil.libRes(ReportUtil.TAG.RESPONSEJOINOTHERROOM,
                        "inviteSessionId", inviteSessionId);
                    if (null != callback) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(IRongCoreEnum.CoreErrorCode e) {
                    ReportUtil.libError(ReportUtil.TAG.RESPONSEJOINOTHERROOM,
                        "inviteSessionId|code", new Object[]{inviteSessionId, e.getValue()});
                    if (null != callback) {
                        callback.onFailed(RTCErrorCode.valueOf(e.getValue()));
                    }
                }
            });
    }

    /**
     * Ends a cross-room session. The JSON stores mainRoomId under inviteeRoomId and otherRoomId
     * under inviterRoomId, while HangupRTCLiveInvitation takes mainRoomId first; mixStreamKeys is
     * passed on as given and reported with Arrays.toString, which prints null for a null array.
     */
    public void finishOtherRoom(String otherRoomId, String extra,
                                String mainRoomId, String inviteSessionId,
                                String userId, String[] mixStreamKeys,
                                final IRCRTCResultCallback callback) {
        JSONObject inviteJson = new JSONObject();

        String content = "";
        try {
            inviteJson.putOpt("inviteeRoomId", mainRoomId);
            inviteJson.putOpt("inviterRoomId", otherRoomId);
            inviteJson.putOpt("userId", userId);
            if (!TextUtils.isEmpty(extra)) {
                inviteJson.putOpt("extra", extra);
            }
            content = inviteJson.toString();
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        ReportUtil.libTask(ReportUtil.TAG.FINISHOTHERROOM,
            "roomId|mainRoomId|keys", otherRoomId, mainRoomId,
            Arrays.toString(mixStreamKeys));
        IMLibRTCClient.getInstance().HangupRTCLiveInvitation(mainRoomId,
            otherRoomId,
            inviteSessionId,
            content,
            mixStreamKeys,
            new IRongCoreCallback.OperationCallback() {
                @Override
                public void onSuccess() {
                    // Success is reported with only mainRoomId.
                    ReportUtil.libRes(ReportUtil.TAG.FINISHOTHERROOM, mainRoomId);
                    if (null != callback) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(IRongCoreEnum.CoreErrorCode e) {
                    ReportUtil.libError(ReportUtil.TAG.FINISHOTHERROOM,
                        "roomId|mainRoomId|code",
                        new Object[]{otherRoomId, mainRoomId, e.getValue()});
                    if (null != callback) {
                        callback.onFailed(RTCErrorCode.valueOf(e.getValue()));
                    }
                }
            });
    }

    /**
     * Reads every KV entry of the chat room and reports them as text before forwarding the map.
     */
    public void getAllChatRoomEntries(final String chatRoomId, final IRCRTCResultDataCallback<Map<String, String>> callback) {
        ReportUtil.libTask(ReportUtil.TAG.GETALLCHATROOMENTRIES, "roomId", chatRoomId);
        RongChatRoomClient.getInstance().getAllChatRoomEntries(chatRoomId,
            new IRongCoreCallback.ResultCallback<Map<String, String>>() {
                @Override
                public void onSuccess(Map<String, String> map) {
                    ReportUtil.libRes(ReportUtil.TAG.GETALLCHATROOMENTRIES,
                        "roomId|kv", chatRoomId,
                        RongRTCUtils.mapToString(map));
                    if (null != callback) {
                        callback.onSuccess(map);
                    }
                }

                @Override
                public void onError(IRongCoreEnum.CoreErrorCode e) {
                    ReportUtil.libError(ReportUtil.TAG.GETALLCHATROOMENTRIES,
                        "roomId|code|desc", new Object[]{chatRoomId, e.getValue(), e.getMessage()});
                    if (null != callback) {
                        callback.onFailed(RTCErrorCode.valueOf(e.code));
                    }
                }
            });
    }

    /**
     * Relays a KV sync signal for the room to the engine without checking it against chatRoomId,
     * unlike the update and remove filters.
     */
    @Override
    public void onKVSync(String roomId) {
        ReportUtil.libStatus(ReportUtil.TAG.CHATROOMKVSYNC, "roomId", roomId);
        // engine message: chat room KV sync
        RTCEngineImpl.getInstance().sendMessage(EVENT_CHAT_ROOM_KV_SYNC, roomId);
    }

    /**
     * Claims KV updates only for the joined room: on a mismatch, including after quit when
     * chatRoomId is null, it returns the map unchanged. On a match it copies the map into a new
     * HashMap, reports it, sends it to the engine and returns null instead of the map.
     */
    @Override
    public Map<String, String> filterKVUpdateMap(String currentChatRoomId, Map<String,
        String> map) {
        if (!TextUtils.equals(chatRoomId, currentChatRoomId)) {
            FinLog.e(TAG, "filterKVUpdateMap: current chatRoomId not equals roomId, currentChatRoomId="
                + chatRoomId + " , roomId=" + currentChatRoomId);
            return map;
        }
        // The copy gives the engine its own map, so later changes to the map the caller passed in
        // do not alter what the engine message holds.
        map = new HashMap<>(map);
        ReportUtil.libStatus(ReportUtil.TAG.HATROOMKVUPDATE, "roomId|kv",
            currentChatRoomId, RongRTCUtils.mapToString(map));
        // engine message: chat room KV update
        RTCEngineImpl.getInstance().sendMessage(EVENT_CHAT_ROOM_KV_UPDATE, currentChatRoomId, map);
        return null;
    }

    /**
     * Same rule as filterKVUpdateMap, applied to removed keys, which are sent to the engine as
     * EVENT_CHAT_ROOM_KV_REMOVE.
     */
    @Override
    public Map<String, String> filterKVRemoveMap(String currentChatRoomId, Map<String, String> map) {
        if (!TextUtils.equals(chatRoomId, currentChatRoomId)) {
            FinLog.e(TAG, "filterKVRemoveMap: current chatRoomId not equals roomId, currentChatRoomId="
                + chatRoomId + " , roomId=" + currentChatRoomId);
            return map;
        }
        map = new HashMap<>(map);
        ReportUtil.libStatus(ReportUtil.TAG.CHATROOMKVREMOVE, "roomId|kv",
            currentChatRoomId, RongRTCUtils.mapToString(map));
        // engine message: chat room KV remove
        RTCEngineImpl.getInstance().sendMessage(EVENT_CHAT_ROOM_KV_REMOVE, currentChatRoomId, map);
        return null;
    }

    /**
     * Full entry listings pass through unfiltered for every room and never reach the engine.
     */
    @Override
    public Map<String, String> filterKVGetAllMap(String currentChatRoomId, Map<String, String> map) {
        return map;
    }
}
