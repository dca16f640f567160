/*
 * Keeps the state of one other room: its id, type and session id, an insertion-ordered map of
 * remote users keyed by user id, and a listener wrapper built on the callback handler passed in.
 * Adding and removing users both call the engine-thread check first, and removing a user also
 * releases it. The attribute methods forward to the engine singleton with this room's id and the
 * ROOM attribute type. release() releases every user, empties the map and drops the wrapper.
 */
package cn.rongcloud.rtc.center;

import android.os.Handler;

import cn.rongcloud.rtc.api.RCRTCOtherRoom;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.callback.IRCRTCOtherRoomEventsListener;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.RCAttributeType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Room implements
 */
public class RCOtherRoomImpl implements RCRTCOtherRoom {

    private static final String TAG = "RCOtherRoomImpl";

    private String mRoomId;

    private RCRTCRoomType mRoomType;

    private String mSessionId;
    /**
     * 远端用户列表
     */
    private Map<String, RCRTCRemoteUser> mRemoteUsers = new LinkedHashMap<>();

    private RCRoomListenerWrapper mRCRoomListenerWrapper;


    /**
     * The caller's map is copied, so later changes to it do not reach this room; a null map leaves
     * the room with no users.
     */
    public RCOtherRoomImpl(String roomId, RCRTCRoomType mRoomType, Map<String, RCRTCRemoteUser> remoteUsers, String sessionId, Handler callBackHandler) {
        if (remoteUsers != null) {
            mRemoteUsers.putAll(remoteUsers);
        }
        this.mRoomId = roomId;
        this.mRCRoomListenerWrapper = new RCRoomListenerWrapper(callBackHandler);
        this.mSessionId = sessionId;
        this.mRoomType = mRoomType;
    }

    public RCRTCRoomType getRoomType() {
        return mRoomType;
    }

    /**
     * A null listener is ignored, so any earlier listener stays registered; use
     * unregisterOtherRoomEventsListener to clear it.
     */
    public void registerOtherRoomEventsListener(IRCRTCOtherRoomEventsListener roomListener) {
        if (roomListener != null) {
            mRCRoomListenerWrapper.setEventsListener(roomListener);
        }
    }

    public void unregisterOtherRoomEventsListener() {
        if (mRCRoomListenerWrapper != null) {
            mRCRoomListenerWrapper.setEventsListener(null);
        }
    }

    @Override
    public String getRoomId() {
        return mRoomId;
    }

    @Override
    public List<RCRTCRemoteUser> getRemoteUsers() {
        // Builds a new list on each call, so callers may change it or keep it while the map
        // changes.
        List<RCRTCRemoteUser> users = new ArrayList<>(mRemoteUsers.values().size());
        users.addAll(mRemoteUsers.values());
        return users;
    }


    @Override
    public RCRTCRemoteUser getRemoteUser(String id) {
        return mRemoteUsers.get(id);
    }

    @Override
    public String getSessionId() {
        return mSessionId;
    }


    /**************************************   Manage RCRTCRemoteUser   **************************************/
    public IRCRTCOtherRoomEventsListener getRCRoomListener() {
        // Returns the wrapper, not the listener given to register; the field is null after
        // release().
        return mRCRoomListenerWrapper;
    }

    public void addRemoteUser(RCRTCRemoteUser user) {
        // The user is keyed by getUserId(), so a user whose id is already present replaces the
        // stored one.
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        this.mRemoteUsers.put(user.getUserId(), user);
    }


    public RCRTCRemoteUser removeRemoteUser(String key) {
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        // Every stored user must be an RCRemoteUserImpl, because the removed one is cast so it can
        // be released. An unknown key returns null and releases nothing.
        RCRTCRemoteUser removeUser = mRemoteUsers.remove(key);
        if (removeUser != null) {
            ((RCRemoteUserImpl) removeUser).release();
        }
        return removeUser;
    }

    /*==================== Attribute =======================*/
    @Override
    public void setRoomAttributeValue(String key, String value, MessageContent notifyContent, IRCRTCResultCallback callback) {
        // Writes a ROOM-scoped attribute of this room through the engine; the callback reports the
        // outcome.
        RTCEngineImpl.getInstance().setAttributeValue(mRoomId, RCAttributeType.ROOM, key, value, notifyContent, callback);
    }

    @Override
    public void setRoomAttribute(String key, String value, MessageContent notifyContent, IRCRTCResultCallback callback) {
        // Makes the same engine call with the same arguments as setRoomAttributeValue.
        RTCEngineImpl.getInstance().setAttributeValue(mRoomId, RCAttributeType.ROOM, key, value, notifyContent, callback);
    }

    @Override
    public void deleteRoomAttributes(List<String> keys, MessageContent notifyContent, IRCRTCResultCallback callback) {
        RTCEngineImpl.getInstance().deleteAttributes(mRoomId, RCAttributeType.ROOM, keys, notifyContent, callback);
    }

    @Override
    public void getRoomAttributes(List<String> keys, IRCRTCResultDataCallback<Map<String, String>> callback) {
        RTCEngineImpl.getInstance().getAttributes(mRoomId, RCAttributeType.ROOM, keys, callback);
    }

    /**
     * 房间释放
     */
    public void release() {
        FinLog.d(TAG, "otherRoom release :" + mRoomId);
        // Each user is released before the map is cleared. RCRemoteUserImpl.release() clears that
        // user's streams, so every input stream of the room is released too.
        for (RCRTCRemoteUser user : mRemoteUsers.values()) {
            ((RCRemoteUserImpl) user).release();
        }
        mRemoteUsers.clear();
        if (mRCRoomListenerWrapper != null) {
            mRCRoomListenerWrapper.release();
        }
        mRCRoomListenerWrapper = null;
    }
}
