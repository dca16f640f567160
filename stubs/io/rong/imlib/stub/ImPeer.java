// Stand-in for the IM client library: a second participant on the in-process server (ImServer), so
// an example or a test can play a remote user next to this process's own IM client. Every call acts
// at once and throws IllegalStateException (with the server's error code) when the server refuses.
// Messages for the peer collect in its inbox.
package io.rong.imlib.stub;

import cn.rongcloud.rtc.stubs.mediaserver.MediaServerStandIn;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ImPeer {

    private final String userId;
    private final List<Message> inbox = new ArrayList<>();
    private volatile boolean connected = true;

    ImPeer(String userId) {
        this.userId = userId;
    }

    /** Connects the user to the server as a peer (the same object if it is already connected). */
    public static ImPeer connect(String userId) {
        return ImServer.getInstance().connectPeer(userId);
    }

    public String getUserId() {
        return userId;
    }

    // ---- RTC rooms ----

    /** Joins a meeting room (room type 0, audio+video); returns all members, the peer included. */
    public List<RTCUser> joinRoom(String roomId) {
        return joinRoom(roomId, 0, 0, "", "");
    }

    /**
     * Joins with the given room type (0 meeting, 2 live) and media type (0 audio+video, 1 audio);
     * a non-empty key stores data[key] = value. The other members get a JOIN.
     */
    public List<RTCUser> joinRoom(String roomId, int roomType, int mediaType, String key,
            String value) {
        List<RTCUser> users = new ArrayList<>();
        try {
            ImServer.getInstance().join(caller(), roomId, roomType, mediaType, key, value, users);
        } catch (ImError e) {
            throw failed("joinRoom " + roomId, e);
        }
        return users;
    }

    /**
     * Joins roomId as a visitor from its main room (a cross-room join: "extra" =
     * {"roomId": mainRoomId}); the members get a JOIN carrying that source room.
     */
    public List<RTCUser> joinOtherRoom(String roomId, int roomType, String mainRoomId) {
        String extra;
        try {
            extra = new JSONObject().put("roomId", mainRoomId).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return joinRoom(roomId, roomType, 0, "extra", extra);
    }

    /** Leaves the room; the others get LEFT. */
    public void leaveRoom(String roomId) {
        try {
            ImServer.getInstance().exit(caller(), roomId, ImServer.STATE_LEFT);
        } catch (ImError e) {
            throw failed("leaveRoom " + roomId, e);
        }
    }

    /** Loses the connection: the peer leaves every room (the others get OFFLINE) and chat room. */
    public void goOffline() {
        ImServer.getInstance().disconnectPeer(this);
    }

    /**
     * Sets the peer's published resources in the room: urisJson is the JSON array text of its
     * streams, each {"msid":"<userId>_<tag>","tag":..,"mediaType":0|1,"uri":..,"state":0|1,
     * "features":..}. The others get RCRTC:TotalContentResources.
     */
    public void setResources(String roomId, String urisJson) {
        setResources(roomId, urisJson, null);
    }

    /** As setResources(roomId, urisJson), with the mixed (MCU) streams of a live room as well. */
    public void setResources(String roomId, String urisJson, String mcuUrisJson) {
        Map<String, String> snapshot = new HashMap<>();
        snapshot.put("uris", urisJson == null ? "[]" : urisJson);
        if (mcuUrisJson != null) {
            snapshot.put("mcu_uris", mcuUrisJson);
        }
        try {
            ImServer.getInstance().setUserResource(caller(), roomId, snapshot,
                    ImServer.OBJ_TOTAL_CONTENT);
        } catch (ImError e) {
            throw failed("setResources " + roomId, e);
        }
    }

    /**
     * Publishes the peer's stream "userId_tag" through the running media-server stand-in, so its
     * URIs are ones the server knows, and announces the resources as setResources does.
     *
     * @param mediaTypes 0 audio, 1 video
     * @return the peer's published streams ("uris" form)
     */
    public String publish(String roomId, String tag, int... mediaTypes) {
        String uris = MediaServerStandIn.current().publishPeerStreams(roomId, userId, tag, mediaTypes);
        setResources(roomId, uris);
        return uris;
    }

    /** Unpublishes the peer's stream "userId_tag" on the media server and announces what stays. */
    public String unpublish(String roomId, String tag) {
        String uris = MediaServerStandIn.current().unpublishPeerStreams(roomId, userId, tag);
        setResources(roomId, uris);
        return uris;
    }

    /** Sends any content (e.g. a PublishResourceMessage) to the room's other members. */
    public void sendMessage(String roomId, MessageContent content) {
        try {
            ImServer.getInstance().sendMessage(caller(), roomId, content);
        } catch (ImError e) {
            throw failed("sendMessage " + roomId, e);
        }
    }

    // ---- chat rooms (live audience) ----

    public void joinChatRoom(String chatRoomId) {
        try {
            ImServer.getInstance().joinChatRoom(caller(), chatRoomId);
        } catch (ImError e) {
            throw failed("joinChatRoom " + chatRoomId, e);
        }
    }

    public void quitChatRoom(String chatRoomId) {
        ImServer.getInstance().quitChatRoom(caller(), chatRoomId);
    }

    /** Sets one KV entry of the chat room (members with a KV filter see the update). */
    public void setChatRoomEntry(String chatRoomId, String key, String value) {
        caller();
        ImServer.getInstance().setChatRoomEntries(chatRoomId, Collections.singletonMap(key, value));
    }

    public void removeChatRoomEntry(String chatRoomId, String key) {
        caller();
        ImServer.getInstance().removeChatRoomEntries(chatRoomId, Collections.singletonList(key));
    }

    // ---- live (cross-room) invitations; arguments as in IMLibRTCClient ----

    public void invite(String inviterRoomId, String inviteeUserId, String inviteeRoomId,
            String inviteInfoJson, String inviteSessionId, int timeoutSeconds) {
        try {
            ImServer.getInstance().invite(caller(), inviterRoomId, inviteeUserId, inviteeRoomId,
                    inviteInfoJson, inviteSessionId, timeoutSeconds);
        } catch (ImError e) {
            throw failed("invite " + inviteSessionId, e);
        }
    }

    public void cancelInvite(String inviterRoomId, String inviteeUserId, String inviteeRoomId,
            String cancelInfoJson, String inviteSessionId) {
        try {
            ImServer.getInstance().cancelInvite(caller(), inviterRoomId, inviteeUserId,
                    inviteeRoomId, cancelInfoJson, inviteSessionId);
        } catch (ImError e) {
            throw failed("cancelInvite " + inviteSessionId, e);
        }
    }

    /** answerCode 1 agrees, 0 refuses; on agree a non-empty key stores the PK entry in both rooms. */
    public void answerInvite(String inviteeRoomId, int answerCode, String inviterUserId,
            String inviterRoomId, String inviteSessionId, String answerJson, String multiRoomKey,
            String multiRoomValue) {
        try {
            ImServer.getInstance().answerInvite(caller(), inviteeRoomId, answerCode, inviterUserId,
                    inviterRoomId, inviteSessionId, answerJson, multiRoomKey, multiRoomValue);
        } catch (ImError e) {
            throw failed("answerInvite " + inviteSessionId, e);
        }
    }

    public void hangupInvite(String ownMainRoomId, String peerRoomId, String inviteSessionId,
            String contentJson, String... multiRoomKeys) {
        try {
            ImServer.getInstance().hangup(caller(), ownMainRoomId, peerRoomId, inviteSessionId,
                    contentJson, multiRoomKeys);
        } catch (ImError e) {
            throw failed("hangupInvite " + inviteSessionId, e);
        }
    }

    // ---- inbox ----

    /** A copy of the messages received and not yet taken, oldest first. */
    public List<Message> getReceivedMessages() {
        synchronized (inbox) {
            return new ArrayList<>(inbox);
        }
    }

    /**
     * Takes the oldest received message with that object name (null: any), waiting up to
     * timeoutMillis; null on timeout.
     */
    public Message awaitMessage(String objectName, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (inbox) {
            while (true) {
                for (Iterator<Message> it = inbox.iterator(); it.hasNext(); ) {
                    Message message = it.next();
                    if (objectName == null || objectName.equals(message.getObjectName())) {
                        it.remove();
                        return message;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                try {
                    inbox.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    public void clearReceivedMessages() {
        synchronized (inbox) {
            inbox.clear();
        }
    }

    void receive(Message message) {
        synchronized (inbox) {
            inbox.add(message);
            inbox.notifyAll();
        }
    }

    void markDisconnected() {
        connected = false;
    }

    private String caller() {
        if (!connected || !ImServer.getInstance().isPeerConnected(this)) {
            throw new IllegalStateException("peer " + userId + " is not connected");
        }
        return userId;
    }

    private IllegalStateException failed(String what, ImError e) {
        return new IllegalStateException("peer " + userId + ": " + what + " failed: "
                + e.getMessage(), e);
    }

    @Override
    public String toString() {
        return "ImPeer{" + userId + (connected ? "" : ", disconnected") + "}";
    }
}
