/*
 * Holds the live state of one joined room: the local user, the remote users keyed by user id,
 * session ids, the RTC token, a ping manager, a listener wrapper, an optional virtual live user
 * and a set of other room ids. Room attribute, message and signal calls add nothing of their own
 * and are handed to the RTCEngineImpl singleton with this room's id and RCAttributeType.ROOM. The
 * methods that change remote users or the virtual live user, and getAllSubscribedStreams, first
 * call checkIsOnEngineThread, so they are meant to run on the engine thread. release tears
 * everything down and sets mLocalUser to null, so the methods that use the local user's audio
 * stream must be called before it.
 */
package cn.rongcloud.rtc.center;

import android.os.Handler;
import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCLocalUser;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCAudioDataListener;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCAttributeType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.module.RTCPingManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;
import cn.rongcloud.rtc.utils.UUID22;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RCRoomImpl implements RCRTCRoom {
    private static final String TAG_2 = "RCRoomImpl";
    public static final String RONG_RTC_UUID = "RongRTC_uuid";
    private String roomId;
    private RCLocalUserImpl mLocalUser;
    /**
     * Insertion order is kept, so getRemoteUsers lists users in the order they were first added;
     * putting an existing id again replaces the value but keeps its original position.
     */
    private Map<String, RCRTCRemoteUser> remoteUsers = new LinkedHashMap<>();
    private String sessionId;
    private RCRTCRoomType roomType;
    private String clientSessionId;
    private String rtcToken;
    private RTCPingManager mPingManager;
    private RCRoomEventListenerWrapper eventsListener;
    /**
     * Its streams are what getLiveStreams returns, and getAllSubscribedStreams scans them after
     * the real remote users.
     */
    private RCRTCRemoteUser virtualLiveUser; // 观察者
    //公开房间 id
    private Map<String, String> mOtherRoomIdsMap = null;


    /**
     * A null remoteUsers or otherRoomIds is allowed and leaves the matching collection empty; the
     * given remote user map is copied into this room's own map.
     */
    public RCRoomImpl(String roomId, RCRTCRoomType type, RCLocalUserImpl localUser,
                      Map<String, RCRTCRemoteUser> remoteUsers, String sessionId,
                      String token, RTCPingManager pingManager, Handler callbackHandler, ArrayList<String> otherRoomIds) {
        if (remoteUsers != null) {
            this.remoteUsers.putAll(remoteUsers);
        }
        this.roomId = roomId;
        this.mLocalUser = localUser;
        this.sessionId = sessionId;
        this.roomType = type;
        // A fresh client session id is made for each room instance, separate from the sessionId
        // passed in.
        clientSessionId = UUID22.getUUID22();
        this.rtcToken = token;
        this.mPingManager = pingManager;
        eventsListener = new RCRoomEventListenerWrapper(callbackHandler);
        // Ids are stored as key and value alike, so duplicates collapse, e.g. ["a","a","b"] gives
        // two entries; ConcurrentHashMap rejects null keys, so a null element would throw
        // NullPointerException.
        mOtherRoomIdsMap = new ConcurrentHashMap<>();
        if (otherRoomIds != null && otherRoomIds.size() > 0) {
            for (String id : otherRoomIds) {
                mOtherRoomIdsMap.put(id, id);
            }
        }
    }

    /**
     * The listener goes to the local user's default audio stream, which must be an
     * RCMicOutputStreamImpl; passing null clears it, as release does.
     */
    @Override
    public void setRemoteAudioDataListener(IRCRTCAudioDataListener listener) {
        ((RCMicOutputStreamImpl) mLocalUser.getDefaultAudioStream()).setRemoteAudioPCMBufferListener(listener);
    }

    @Override
    public List<String> getOtherRoomIds() {
        // Returns a new list each call, in ConcurrentHashMap iteration order rather than the order
        // ids were added.
        List<String> list = new ArrayList<>(mOtherRoomIdsMap.keySet().size());
        if (mOtherRoomIdsMap.size() > 0) {
            list.addAll(mOtherRoomIdsMap.keySet());
        }
        FinLog.d(TAG_2, "getOtherRoomIds : " + list.size());
        return list;
    }

    /**
     * An existing entry with the same user id is replaced without being released, unlike
     * removeRemoteUser.
     */
    public void addRemoteUser(RCRTCRemoteUser remoteUser) {
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        this.remoteUsers.put(remoteUser.getUserId(), remoteUser);
    }

    public RCRTCRemoteUser removeRemoteUser(String userId) {
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        // The removed user is released before being returned; null comes back when the id was not
        // present.
        RCRemoteUserImpl user = (RCRemoteUserImpl) this.remoteUsers.remove(userId);
        if (user != null) {
            user.release();
        }
        return user;
    }

    @Override
    public RCRTCLocalUser getLocalUser() {
        return mLocalUser;
    }

    public String getRtcToken() {
        return rtcToken;
    }

    @Override
    public String getRoomId() {
        return roomId;
    }

    @Override
    public List<RCRTCRemoteUser> getRemoteUsers() {
        // A snapshot copy, so callers can change the returned list without touching the room's
        // map.
        ArrayList<RCRTCRemoteUser> result = new ArrayList<>(remoteUsers.values().size());
        result.addAll(remoteUsers.values());
        return result;
    }

    @Override
    public RCRTCRemoteUser getRemoteUser(String userId) {
        return remoteUsers.get(userId);
    }

    @Override
    public String getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(String id) {
        this.sessionId = id;
    }

    @Override
    public void muteAllRemoteAudio(boolean mute) {
        ReportUtil.appStatus(ReportUtil.TAG.MUTEALLREMOTEAUDIO, "mute", mute);
        RCMicOutputStreamImpl stream = (RCMicOutputStreamImpl) mLocalUser.getDefaultAudioStream();
        stream.muteAllRemoteAudio(mute);
    }

    @Override
    public void setRoomAttributeValue(String key, String value, MessageContent msg,
                                      IRCRTCResultCallback callback) {
        // Same engine call as setRoomAttribute; the two methods differ only in parameter name.
        RTCEngineImpl.getInstance().setAttributeValue(this.roomId, RCAttributeType.ROOM, key,
                value, msg, callback);
    }

    @Override
    public void setRoomAttribute(String key, String values, MessageContent msg,
                                 IRCRTCResultCallback callback) {
        RTCEngineImpl.getInstance().setAttributeValue(this.roomId, RCAttributeType.ROOM, key,
                values, msg, callback);
    }

    @Override
    public void deleteRoomAttributes(List<String> keys, MessageContent msg,
                                     IRCRTCResultCallback callback) {
        RTCEngineImpl.getInstance().deleteAttributes(roomId, RCAttributeType.ROOM, keys, msg,
                callback);
    }

    @Override
    public void getRoomAttributes(List<String> keys,
                                  IRCRTCResultDataCallback<Map<String, String>> callback) {
        RTCEngineImpl.getInstance().getAttributes(roomId, RCAttributeType.ROOM, keys, callback);
    }

    @Override
    public void registerRoomListener(IRCRTCRoomEventsListener listener) {
        // A null listener is ignored here, so clearing is done only through
        // unregisterRoomListener.
        if (listener != null) {
            eventsListener.setEventsListener(listener);
        }
    }

    @Override
    public void unregisterRoomListener() {
        // The null check covers calls after release, which sets eventsListener to null.
        if (eventsListener != null) {
            eventsListener.setEventsListener(null);
        }
    }

    @Override
    public void sendMessage(MessageContent content, IRongCoreCallback.ISendMessageCallback callback) {
        RTCEngineImpl.getInstance().sendIMSignal(content, callback);
    }

    public RCRTCRoomType getRoomType() {
        return roomType;
    }

    public String getClientSessionId() {
        return clientSessionId;
    }

    /**
     * Releases each remote user, then clears the PCM listener while mLocalUser is still set; that
     * step must stay before mLocalUser is nulled, or the cast on the local stream would hit a null
     * user.
     */
    public void release() {
        for (RCRTCRemoteUser user : remoteUsers.values()) {
            RCRemoteUserImpl u = (RCRemoteUserImpl) user;
            u.release();
        }
        ((RCMicOutputStreamImpl) mLocalUser.getDefaultAudioStream()).setRemoteAudioPCMBufferListener(null);
        remoteUsers.clear();
        mLocalUser = null;
        // The ping is stopped before the reference is dropped so it does not keep running for a
        // released room.
        if (mPingManager != null) {
            mPingManager.stopPing();
        }
        mPingManager = null;
        if (eventsListener != null) {
            eventsListener.release();
        }
        eventsListener = null;
        if (mOtherRoomIdsMap != null) {
            mOtherRoomIdsMap.clear();
        }
    }

    public RTCPingManager getPingManager() {
        return mPingManager;
    }

    public IRCRTCRoomEventsListener getEventsListener() {
        return this.eventsListener;
    }

    public void addOtherRoomId(String otherRoomId) {
        // Null or empty ids are logged and skipped; adding the same id twice keeps a single entry.
        if (TextUtils.isEmpty(otherRoomId)) {
            FinLog.e(TAG_2, "addOtherRoomId.error .otherRoomId is empty.");
            return;
        }
        mOtherRoomIdsMap.put(otherRoomId, otherRoomId);
    }

    public void removeOtherRoomId(String otherRoomId) {
        // An empty set or empty id is logged as an error and nothing is removed.
        if (mOtherRoomIdsMap == null || mOtherRoomIdsMap.size() <= 0 || TextUtils.isEmpty(otherRoomId)) {
            FinLog.e(TAG_2, "removeOtherRoomId.error . empty");
            return;
        }
        FinLog.d(TAG_2, "removeOtherRoomId. otherRoomId : " + otherRoomId);
        mOtherRoomIdsMap.remove(otherRoomId);
    }

    public void setVirtualLiveUser(RCRTCRemoteUser virtualLiveUser) {
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        this.virtualLiveUser = virtualLiveUser;
    }

    public RCRTCRemoteUser getVirtualLiveUser() {
        return virtualLiveUser;
    }


    @Override
    public List<RCRTCInputStream> getLiveStreams() {
        // With no virtual live user an empty immutable list is returned, so callers must not add
        // to it.
        if (virtualLiveUser == null) {
            return Collections.emptyList();
        }
        return virtualLiveUser.getStreams();
    }

    /**
     * Example: remote user A has two streams, one SUBSCRIBED, and the virtual live user has one
     * SUBSCRIBED stream, so the result holds two streams, A's first.
     */
    public List<IStreamResource> getAllSubscribedStreams() {
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        List<RCRTCRemoteUser> users = getRemoteUsers();
        ArrayList<IStreamResource> streamsRes = new ArrayList<>();
        for (RCRTCRemoteUser u : users) {
            getSubscribedStreams(streamsRes, u.getStreams());
        }
        if (virtualLiveUser != null) {
            getSubscribedStreams(streamsRes, virtualLiveUser.getStreams());
        }
        return streamsRes;
    }

    /**
     * Appends to streamsRes in place rather than returning a list; every stream is cast to
     * RCInputStreamImpl to read its subscribe state.
     */
    private void getSubscribedStreams(ArrayList<IStreamResource> streamsRes, List<RCRTCInputStream> us) {

        if (RongRTCUtils.isEmpty(us)) {
            return;
        }
        for (RCRTCInputStream is : us) {
            RCInputStreamImpl inputStream = (RCInputStreamImpl) is;
            if (inputStream.getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED) {
                streamsRes.add(inputStream);
            }
        }
    }
}
