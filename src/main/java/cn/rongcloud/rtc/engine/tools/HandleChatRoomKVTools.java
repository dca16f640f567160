/*
 * Applies chat room key-value changes for a live room to the room's RTC state and reports them to
 * the room's event listener. An update runs in three steps: it reconciles remote users against the
 * anchor list, stores the session id, and merges the first non-empty resource value into one
 * room-wide virtual live user through updateLiveStreams. A removal clears the streams of the user
 * named in each removed resource key. The static helpers compare a JSON list of media entries with
 * a user's current streams, then create, re-point or drop streams and report whether any
 * subscribed ones changed. When an anchor's departure or a URI change affects a subscribed stream,
 * the audience state is asked to resubscribe, once per update.
 */
package cn.rongcloud.rtc.engine.tools;

import android.text.TextUtils;
import android.util.Pair;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.center.RCRemoteUserImpl;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCRTCAudioInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoInputStreamImpl;
import cn.rongcloud.rtc.engine.AudienceState;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles chat room KV changes for live rooms.
 */
public class HandleChatRoomKVTools {
    public static final String TAG = "HandleChatRoomKVTools";
    /**
     * Cleared by release; the update and removal handlers check it and do nothing once it is null.
     */
    private RCRoomImpl room;
    /**
     * Read from the room once, in the constructor, so a listener set on the room later is not seen
     * here; release clears it.
     */
    private IRCRTCRoomEventsListener eventsListener;
    private AudienceState audienceState;

    /**
     * The room must be non-null here because its listener is read at once, although the handlers
     * accept a null room after release.
     */
    public HandleChatRoomKVTools(RCRoomImpl room, AudienceState audienceState) {
        this.room = room;
        this.audienceState = audienceState;
        this.eventsListener = room.getEventsListener();
    }

    /**
     * The caller's map is changed, because the anchor-list and session-id keys are removed from it
     * once handled. The steps run in a fixed order: anchor list, then session id, then resource
     * value, and a resubscribe is requested at most once, at the end.
     */
    public void handleChatRoomKVUpdate(String roomId, Map<String, String> entry) {
        if (entry.isEmpty()) {
            return;
        }
        // A chat room id is the RTC room id with the "RC_CRI_" prefix, so for room "r1" only
        // updates for "RC_CRI_r1" are applied.
        if (room == null || !TextUtils.equals(roomId, "RC_CRI_" + room.getRoomId())) {
            FinLog.e(TAG, "ChatRoomKVUpdate: RTCRoom is null || roomId not equals current RTCRoomId");
            return;
        }

        boolean hasSubscribed = false;

        if (entry.containsKey("RC_ANCHOR_LIST")) {
            // The flag is still false at this point, so it just records whether departing anchors
            // held subscribed streams.
            hasSubscribed |= onHandleAnchorListChange(entry.get("RC_ANCHOR_LIST"));
            entry.remove("RC_ANCHOR_LIST");
        }

        if (entry.containsKey("RC_RTC_SESSIONID")) {
            room.setSessionId(entry.get("RC_RTC_SESSIONID"));
            entry.remove("RC_RTC_SESSIONID");
        }

        // take the first non-empty resource value
        String res = null;
        // Each resource key overwrites res until a non-empty value stops the loop, so when several
        // are non-empty the map's iteration order decides which one wins. Only one value is merged
        // per update, and it goes to the room-wide live user, not to the user named in the key.
        for (Map.Entry<String, String> m : entry.entrySet()) {
            if (m.getKey().startsWith("RC_RES_")) {
                res = m.getValue();
                if (!TextUtils.isEmpty(res)) {
                    break;
                }
            }
        }
        if (!TextUtils.isEmpty(res)) {
            try {
                // A malformed value throws JSONException, which is printed and skipped, so the
                // anchor and session-id changes above still stand and a resubscribe from the
                // anchor step still runs.
                Pair<RCRTCRemoteUser, Boolean> pair = updateLiveStreams(room, res, eventsListener);
                // Keeps a true result from the anchor step; otherwise takes whether the URI of a
                // subscribed live stream changed.
                if (!hasSubscribed) {
                    hasSubscribed = pair.second;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (hasSubscribed) {
            audienceState.resubscribeStreams();
        }
    }

    /**
     * Applies one user's resource value. An empty value reports every current stream as
     * unpublished before clearing them; any other value goes through updateRemoteUserRes. Returns
     * whether a resubscribe is needed, false for empty input or malformed JSON.
     */
    private boolean onHandleAnchorResourceChange(RCRemoteUserImpl initiator, String res) {
        FinLog.d(TAG, "onHandleAnchorResourceChange: userId=" + initiator.getUserId() + " , value=" + res);
        if (TextUtils.isEmpty(res)) {
            // an empty value means all resources of this user are gone
            if (!RongRTCUtils.isEmpty(initiator.getStreams())) {
                if (null != eventsListener) {
                    eventsListener.onRemoteUserUnpublishResource(initiator, initiator.getStreams());
                }
                initiator.clearStream();
            }
            return false;
        }
        try {
            return updateRemoteUserRes(initiator, res, eventsListener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Merges a value whose "mcu_uris" field holds a JSON array string of media entries into the
     * room's virtual live user, building that user from the first entry if the room has none.
     * Returns the user, which stays null when none existed and the array is empty, together with
     * whether a subscribed stream's URI changed. An empty value or an empty mcu_uris returns
     * early. With a null room, a newly built user is not stored.
     */
    public static Pair<RCRTCRemoteUser, Boolean> updateLiveStreams(RCRoomImpl room, String res, IRCRTCRoomEventsListener eventsListener)
            throws JSONException {
        boolean needResubscribe = false;
        RCRTCRemoteUser remoteUser = room != null ? room.getVirtualLiveUser() : null;
        if (TextUtils.isEmpty(res)) {
            return Pair.create(remoteUser, needResubscribe);
        }
        // Invalid JSON throws here, and the caller catches it.
        JSONObject resJson = new JSONObject(res);
        String uris = resJson.optString("mcu_uris");
        if (TextUtils.isEmpty(uris)) {
            return Pair.create(remoteUser, needResubscribe);
        }
        JSONArray jsonArray = new JSONArray(uris);
        // all streams present in the update
        List<RCRTCInputStream> uStreamIds = new ArrayList<>();

        // newly added streams
        List<RCRTCInputStream> uStreams = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            // Live entries get an empty user id, unlike the per-user entries in
            // updateRemoteUserRes.
            MediaResourceInfo mediaInfo = new MediaResourceInfo(jsonArray.getJSONObject(i), "");
            if (remoteUser == null) {
                remoteUser = createUserByMediaInfo(mediaInfo);
                if (room != null) {
                    room.setVirtualLiveUser(remoteUser);
                }
            }

            // Streams are matched by tag and media type, so a known pair with a new URI updates
            // the existing stream in place rather than replacing it.
            RCRTCInputStream stream = remoteUser.getStream(mediaInfo.getTag(), mediaInfo.getType());
            if (stream == null) {
                if (mediaInfo.getType() == RCRTCMediaType.AUDIO) {
                    stream = new RCRTCAudioInputStreamImpl(remoteUser.getUserId(), mediaInfo);
                } else {
                    stream = new RCVideoInputStreamImpl(remoteUser.getUserId(), mediaInfo);
                }
                uStreams.add(stream);
                ((RCRemoteUserImpl) remoteUser).addStream(stream);
            } else if (!TextUtils.equals(stream.getUri(), mediaInfo.getUri())) {
                // a subscribed stream whose uri changed has to be resubscribed
                if (!needResubscribe) {
                    // Only the first hit matters; once true, later streams cannot reset it.
                    needResubscribe = ((RCInputStreamImpl) stream).getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED;
                }
                FinLog.e(TAG, "updateLiveStreams: oldUri=" + stream.getUri()
                        + " , newUri=" + mediaInfo.getUri());
                ((RCInputStreamImpl) stream).setUri(mediaInfo.getUri());
            }
            // Every stream in the update, new or existing, is collected so the comparison below
            // can find the streams that disappeared.
            uStreamIds.add(stream);
        }

        // Both the publish notice and the removal of missing streams run only when a listener
        // exists. Without one, new streams are still added but stale ones stay on the user.
        if (null != eventsListener) {
            if (!uStreams.isEmpty()) {
                eventsListener.onPublishLiveStreams(uStreams);
            }

            // streams missing from the update were unpublished
            if (remoteUser != null) {
                List<RCRTCInputStream> oStreams = remoteUser.getStreams();
                // What remains was not listed in this update and is treated as unpublished.
                // Removing it does not set the resubscribe flag, unlike in updateRemoteUserRes.
                oStreams.removeAll(uStreamIds);
                if (!oStreams.isEmpty()) {
                    for (RCRTCInputStream stream : oStreams) {
                        ((RCRemoteUserImpl) remoteUser).removeStream(stream.getStreamId(), stream.getMediaType());
                    }
                    eventsListener.onUnpublishLiveStreams(oStreams);
                }
            }

        }
        return Pair.create(remoteUser, needResubscribe);
    }

    /**
     * Updates the streams of a remote user from its resource value.
     *
     * @return whether a subscribed stream changed and needs resubscribing
     */
    public static boolean updateRemoteUserRes(RCRemoteUserImpl initiator, String res, IRCRTCRoomEventsListener eventsListener) throws JSONException {
        // Runs the same comparison as updateLiveStreams, but against one named user and the "uris"
        // field. It also tracks resource-state changes, and a subscribed stream that is removed
        // sets the result too.
        boolean needResubscribe = false;
        if (TextUtils.isEmpty(res)) {
            return needResubscribe;
        }
        JSONObject resJson = new JSONObject(res);
        String uris = resJson.optString("uris");
        if (TextUtils.isEmpty(uris)) {
            FinLog.e(TAG, "updateRemoteUserRes uris is null");
            // A value without "uris" means the user publishes nothing, so every current stream is
            // reported unpublished and then cleared.
            if (!RongRTCUtils.isEmpty(initiator.getStreams())) {
                if (null != eventsListener) {
                    eventsListener.onRemoteUserUnpublishResource(initiator, initiator.getStreams());
                }
                initiator.clearStream();
            }

            return needResubscribe;
        }
        JSONArray jsonArray = new JSONArray(uris);
        // all streams present in the update
        List<RCRTCInputStream> uStreamIds = new ArrayList<>();

        // newly added streams
        List<RCRTCInputStream> uStreams = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            // Entries carry the user's id, so the streams created from them belong to this user.
            MediaResourceInfo mediaInfo = new MediaResourceInfo(jsonArray.getJSONObject(i), initiator.getUserId());
            RCRTCInputStream stream = initiator.getStream(mediaInfo.getTag(), mediaInfo.getType());
            if (stream == null) {
                if (mediaInfo.getType() == RCRTCMediaType.AUDIO) {
                    stream = new RCRTCAudioInputStreamImpl(initiator.getUserId(), mediaInfo);
                } else {
                    stream = new RCVideoInputStreamImpl(initiator.getUserId(), mediaInfo);
                }
                uStreams.add(stream);
                initiator.addStream(stream);
            } else {
                if (!TextUtils.equals(stream.getUri(), mediaInfo.getUri())) {
                    // a subscribed stream whose uri changed has to be resubscribed
                    if (!needResubscribe) {
                        needResubscribe = ((RCInputStreamImpl) stream).getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED;
                    }
                    ((RCInputStreamImpl) stream).setUri(mediaInfo.getUri());
                }
                // Resource state is compared separately from the URI, so one entry can both
                // re-point and mute a stream. For example, if the "RongCloudRTC" audio stream
                // moves to DISABLED, onRemoteUserMuteAudio fires with true; any other new state
                // fires it with false.
                if (stream.getResourceState() != mediaInfo.getRCRTCResourceState()) {
                    ((RCInputStreamImpl) stream).setResourceState(mediaInfo.getRCRTCResourceState());
                    // mute events are only reported for the default stream tag
                    if (TextUtils.equals("RongCloudRTC", stream.getTag())
                            && null != eventsListener) {
                        if (mediaInfo.getType() == RCRTCMediaType.AUDIO) {
                            eventsListener.onRemoteUserMuteAudio(initiator, stream,
                                    mediaInfo.getRCRTCResourceState() == RCRTCResourceState.DISABLED);
                        } else {
                            eventsListener.onRemoteUserMuteVideo(initiator, stream,
                                    mediaInfo.getRCRTCResourceState() == RCRTCResourceState.DISABLED);
                        }
                    }
                }
            }
            uStreamIds.add(stream);
        }
        // New streams are reported in one batch before stale ones are removed.
        if (null != eventsListener && !uStreams.isEmpty()) {
            eventsListener.onRemoteUserPublishResource(initiator, uStreams);
        }
        List<RCRTCInputStream> oStreams = initiator.getStreams();
        // streams missing from the update were unpublished
        oStreams.removeAll(uStreamIds);
        // Removing stale streams, and checking whether they were subscribed, happen only when a
        // listener exists.
        if (null != eventsListener && !oStreams.isEmpty()) {
            for (RCRTCInputStream stream : oStreams) {
                if (!needResubscribe) {
                    needResubscribe = ((RCInputStreamImpl) stream).getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED;
                }
                initiator.removeStream(stream.getStreamId(), stream.getMediaType());
            }
            eventsListener.onRemoteUserUnpublishResource(initiator, oStreams);
        }
        return needResubscribe;
    }

    /**
     * Derives the live user's id from a stream id by cutting at the last underscore, so
     * "abc_def_x" gives "abc_def". An id with no underscore, or whose only underscore is its first
     * character, is kept whole, and an empty stream id is passed through unchanged.
     */
    public static RCRTCRemoteUser createUserByMediaInfo(MediaResourceInfo mediaInfo) {
        String userId = mediaInfo.getStreamId();
        if (!TextUtils.isEmpty(userId)) {
            // the user id is the stream id up to its last '_'
            int index = userId.lastIndexOf('_');
            // index > 0 stops a leading underscore from producing an empty id; lastIndexOf never
            // returns the length, so the second test always holds.
            if (index > 0 && index < userId.length()) {
                userId = userId.substring(0, index);
            }
        }
        return new RCRemoteUserImpl(userId, "");
    }

    /**
     * Handles a change of the anchor list.
     *
     * @param value JSON array of anchor user ids
     */
    private boolean onHandleAnchorListChange(String value) {
        // Rebuilds the anchor set. Listed ids are looked up or added, which fires onUserJoined,
        // and then every known remote user that is not listed is removed and reported with
        // onUserLeft. Returns whether a departed user, or the virtual live user dropped when no
        // remote users remain, held a subscribed stream; a JSON error returns false.
        FinLog.d(TAG, "onHandleAnchorListChange: " + value);
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        try {
            JSONArray anchorArray = new JSONArray(value);
            List<RCRTCRemoteUser> anchorList = new ArrayList<>();
            for (int i = 0; i < anchorArray.length(); i++) {
                String userId = anchorArray.getString(i);
                RCRTCRemoteUser remoteUser = room.getRemoteUser(userId);
                if (remoteUser == null) {
                    // For an empty id, addRemoteUser returns null, and that null is still added to
                    // the list.
                    remoteUser = addRemoteUser(anchorArray.optString(i));
                }
                anchorList.add(remoteUser);
            }
            boolean hasSubscribed = false;
            List<RCRTCRemoteUser> liveUserList = room.getRemoteUsers();
            // The users left after the listed anchors are removed are the ones that left the room.
            liveUserList.removeAll(anchorList);
            for (RCRTCRemoteUser user : liveUserList) {
                if (!hasSubscribed) {
                    hasSubscribed |= hasSubscribedStream(user.getStreams());
                }
                room.removeRemoteUser(user.getUserId());
                eventsListener.onUserLeft(user);
            }
            // Once no remote users remain, the virtual live user is cleared from the room and its
            // streams are reported unpublished, without removing them from that user.
            if (room.getRemoteUsers().isEmpty()) {
                RCRTCRemoteUser virtualUser = room.getVirtualLiveUser();
                if (virtualUser != null) {
                    room.setVirtualLiveUser(null);
                    List<RCRTCInputStream> streams = virtualUser.getStreams();
                    if (!hasSubscribed) {
                        hasSubscribed |= hasSubscribedStream(streams);
                    }
                    if (!streams.isEmpty()) {
                        eventsListener.onUnpublishLiveStreams(streams);
                    }
                }
            }
            return hasSubscribed;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true as soon as one stream is SUBSCRIBED; an empty list gives false.
     */
    private boolean hasSubscribedStream(List<RCRTCInputStream> streams) {
        boolean has = false;
        for (RCRTCInputStream stream : streams) {
            if (((RCInputStreamImpl) stream).getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED) {
                has = true;
                break;
            }
        }
        return has;
    }

    /**
     * Registers a new user on the room and fires onUserJoined; for an empty id it does nothing and
     * returns null.
     */
    private RCRTCRemoteUser addRemoteUser(String userId) {
        if (TextUtils.isEmpty(userId)) {
            FinLog.e(TAG, "addRemoteUser: userId is Null");
            return null;
        }
        RCRemoteUserImpl remoteUser = new RCRemoteUserImpl(userId, "");
        room.addRemoteUser(remoteUser);
        eventsListener.onUserJoined(remoteUser);
        return remoteUser;
    }

    /**
     * Handles removed chat room KV entries.
     *
     * @param roomId
     * @param kvRemoveMap
     */
    public void ChatRoomKVRemove(String roomId, Map<String, String> kvRemoveMap) {
        // Uses the same room-id check as updates. Each removed "RC_RES_" key names a user by its
        // suffix, so "RC_RES_u1" targets "u1". Unknown users and other keys are ignored, and the
        // map is not changed.
        if (room == null || !TextUtils.equals(roomId, "RC_CRI_" + room.getRoomId())) {
            FinLog.e(TAG, "ChatRoomKVRemove: RTCRoom is null || roomId not equals current RTCRoomId");
            return;
        }
        for (Map.Entry<String, String> entry : kvRemoveMap.entrySet()) {
            // a removed resource key means the user's streams are gone
            if (entry.getKey().startsWith("RC_RES_")) {
                String userId = entry.getKey().substring("RC_RES_".length());
                RCRTCRemoteUser remoteUser = room.getRemoteUser(userId);
                if (remoteUser != null) {
                    List<RCRTCInputStream> streams = remoteUser.getStreams();
                    // The unpublish event fires only for a non-empty list, but the user's streams
                    // are cleared either way.
                    if (!streams.isEmpty()) {
                        eventsListener.onRemoteUserUnpublishResource(remoteUser, streams);
                    }
                    ((RCRemoteUserImpl) remoteUser).clearStream();
                }
            }
        }
    }

    /**
     * Drops the room and listener so that later update and removal calls log and return; the
     * audience state is kept.
     */
    public void release() {
        this.room = null;
        this.eventsListener = null;
    }
}
