// Stand-in for the IM client library: the in-process IM and RTC-room server behind the io.rong.*
// stand-in classes, together with the host side of this process's IM client (the user that
// RongCoreClient connects, its extension modules, message routers, chat-room KV filter and
// heartbeat listener). Other users are played through ImPeer.
//
// State: users (tokens issued here), RTC rooms (members with their data "uris"/"mcu_uris"/"extra"/
// inner keys, outer attributes per room and per member, a session id, PK entries), RTC tokens,
// chat rooms with KV entries, open live invitations. Live rooms (room type 2) also keep the KV of
// their chat room "RC_CRI_<roomId>" (RC_ANCHOR_LIST, RC_RTC_SESSIONID, RC_RES_<uid>).
//
// Threads: calls answer inline. Messages, KV notices and the KV sync go through one dispatcher
// thread of the server, in order; nothing is posted to a Looper.
package io.rong.imlib.stub;

import android.content.Context;
import android.text.TextUtils;

import io.rong.common.RLog;
import io.rong.imlib.IMLibExtensionModule;
import io.rong.imlib.IRTCHeartbeatListener;
import io.rong.imlib.IRongCoreEnum.CoreErrorCode;
import io.rong.imlib.IRongCoreListener.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.MessageTag;
import io.rong.imlib.ModuleManager;
import io.rong.imlib.chatroom.base.RongChatRoomClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.HardwareResource;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCUser;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ImServer {

    private static final String TAG = "ImServer";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Object name of the project's proxy.message.RoomUserStateMessage. */
    public static final String OBJ_USER_STATE = "RCRTC:RoomUserState";
    public static final String OBJ_TOTAL_CONTENT = "RCRTC:TotalContentResources";
    public static final String OBJ_KICK = "RCRTC:kick";
    public static final String OBJ_INVITE = "RCRTC:invite";
    public static final String OBJ_CANCEL_INVITE = "RCRTC:cancelInvite";
    public static final String OBJ_ANSWER_INVITE = "RCRTC:answerInvite";
    public static final String OBJ_END_INVITE = "RCRTC:endInvite";
    public static final String OBJ_INVITE_TIMEOUT = "RCRTC:inviteTimeout";

    /** UserState.State values in RoomUserStateMessage. */
    public static final int STATE_JOIN = 0;
    public static final int STATE_LEFT = 1;
    public static final int STATE_OFFLINE = 2;

    /** Room type of live rooms (meeting rooms are 0). */
    public static final int ROOM_TYPE_LIVE = 2;
    public static final String CHAT_ROOM_PREFIX = "RC_CRI_";
    public static final String KV_ANCHOR_LIST = "RC_ANCHOR_LIST";
    public static final String KV_SESSION_ID = "RC_RTC_SESSIONID";
    public static final String KV_RESOURCE_PREFIX = "RC_RES_";

    /** Sender id of the messages the server itself sends (kick). */
    public static final String SERVER_SENDER = "rtc-server";

    private static final String MODULE_CLASS = "cn.rongcloud.rtc.RongRTCExtensionModule";
    private static final int DEFAULT_MAX_STREAM_COUNT = 30;
    private static final int ENGINE_TYPE_RTC = 4;

    private static final ImServer INSTANCE = new ImServer();

    public static ImServer getInstance() {
        return INSTANCE;
    }

    // ---- settings the host gives ----
    private String mediaServer;
    private int maxStreamCount = DEFAULT_MAX_STREAM_COUNT;
    private String rtcConfig = "{}";
    private long rtcConfigVersion = 1;

    // ---- users and tokens ----
    private final Map<String, String> imTokens = new HashMap<>();
    /** RTC token -> "userId|roomId". */
    private final Map<String, String> rtcTokens = new HashMap<>();
    private final Map<String, ImPeer> peers = new HashMap<>();

    // ---- rooms ----
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, ChatRoom> chatRooms = new LinkedHashMap<>();
    private final Map<String, Invitation> invitations = new HashMap<>();

    // ---- host client (this process's user) ----
    private final List<IMLibExtensionModule> modules = new CopyOnWriteArrayList<>();
    private final List<ModuleManager.MessageRouter> routers = new CopyOnWriteArrayList<>();
    private final Map<String, Class<? extends MessageContent>> registry = new ConcurrentHashMap<>();
    private Context context;
    private String appKey;
    private boolean moduleLoaded;
    private volatile String hostUserId;
    private volatile ConnectionStatus hostStatus = ConnectionStatus.UNCONNECTED;
    private volatile RongChatRoomClient.KVFilter kvFilter;
    private volatile IRTCHeartbeatListener heartbeatListener;

    // ---- threads ----
    private volatile int generation;
    private final Object idleLock = new Object();
    private int pendingTasks;
    private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(daemon("im-stand-in-dispatch"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("im-stand-in-timer"));

    private ImServer() {
    }

    private static final class Member {
        final String userId;
        final Map<String, String> data = new LinkedHashMap<>();
        final Map<String, String> outer = new LinkedHashMap<>();
        final List<String> states = new ArrayList<>();

        Member(String userId) {
            this.userId = userId;
        }
    }

    private static final class Room {
        final String id;
        final int roomType;
        final String sessionId;
        final Map<String, Member> members = new LinkedHashMap<>();
        final Map<String, String> inner = new LinkedHashMap<>();
        final Map<String, String> outer = new LinkedHashMap<>();
        final Map<String, String> pk = new LinkedHashMap<>();

        Room(String id, int roomType, String sessionId) {
            this.id = id;
            this.roomType = roomType;
            this.sessionId = sessionId;
        }
    }

    private static final class ChatRoom {
        final String id;
        final LinkedHashSet<String> members = new LinkedHashSet<>();
        final Map<String, String> kv = new LinkedHashMap<>();

        ChatRoom(String id) {
            this.id = id;
        }
    }

    private static final class Invitation {
        final String sessionId;
        final String inviterUserId;
        final String inviterRoomId;
        final String inviteeUserId;
        final String inviteeRoomId;
        final String info;
        ScheduledFuture<?> timeout;

        Invitation(String sessionId, String inviterUserId, String inviterRoomId,
                String inviteeUserId, String inviteeRoomId, String info) {
            this.sessionId = sessionId;
            this.inviterUserId = inviterUserId;
            this.inviterRoomId = inviterRoomId;
            this.inviteeUserId = inviteeUserId;
            this.inviteeRoomId = inviteeRoomId;
            this.info = info;
        }
    }

    // =============================================================================================
    // Host side: settings, accounts, client life cycle (for the example and tests)
    // =============================================================================================

    /**
     * Clears all server state: rooms, chat rooms, invitations, tokens, peers, the settings below,
     * and the host's login (status UNCONNECTED, no user; modules are not told). Loaded modules,
     * message routers and registered content classes stay. Queued deliveries are dropped.
     */
    public void reset() {
        synchronized (this) {
            generation++;
            for (Invitation invitation : invitations.values()) {
                if (invitation.timeout != null) {
                    invitation.timeout.cancel(false);
                }
            }
            invitations.clear();
            rooms.clear();
            chatRooms.clear();
            rtcTokens.clear();
            imTokens.clear();
            for (ImPeer peer : peers.values()) {
                peer.markDisconnected();
            }
            peers.clear();
            mediaServer = null;
            maxStreamCount = DEFAULT_MAX_STREAM_COUNT;
            rtcConfig = "{}";
            rtcConfigVersion++;
            hostUserId = null;
            hostStatus = ConnectionStatus.UNCONNECTED;
            kvFilter = null;
            heartbeatListener = null;
        }
    }

    /**
     * The media server that getVoIPInfo() announces, e.g. "http://127.0.0.1:8080". Until it is set
     * getVoIPInfo() is empty (no RTC service). The engine reads it on the first CONNECTED.
     */
    public synchronized void setMediaServer(String url) {
        mediaServer = url;
    }

    public synchronized void setMaxStreamCount(int count) {
        maxStreamCount = count;
    }

    /** The server config that getRTCConfig answers ("{}" by default). */
    public synchronized void setRTCConfig(String json) {
        rtcConfig = json;
        rtcConfigVersion++;
    }

    /** Issues an IM token for the user id; RongCoreClient.connect accepts only issued tokens. */
    public synchronized String issueToken(String userId) {
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("userId is empty");
        }
        String token = "im-" + newId();
        imTokens.put(token, userId);
        return token;
    }

    /**
     * Initialises the host client (RongCoreClient.init): loads cn.rongcloud.rtc.RongRTCExtensionModule
     * by class name the first time, then calls onCreate(context, appKey) on every module and
     * registers their message content classes.
     */
    public void init(Context context, String appKey) {
        synchronized (this) {
            this.context = context;
            this.appKey = appKey;
            if (!moduleLoaded) {
                moduleLoaded = true;
                try {
                    Class<?> cls = Class.forName(MODULE_CLASS);
                    modules.add((IMLibExtensionModule) cls.getDeclaredConstructor().newInstance());
                } catch (Exception e) {
                    RLog.e(TAG, "cannot load " + MODULE_CLASS, e);
                }
            }
        }
        for (IMLibExtensionModule module : modules) {
            createModule(module, context, appKey);
        }
    }

    /** Adds a module by hand; after init it is created at once. */
    public void registerModule(IMLibExtensionModule module) {
        Context ctx;
        String key;
        synchronized (this) {
            if (modules.contains(module)) {
                return;
            }
            modules.add(module);
            ctx = context;
            key = appKey;
        }
        if (key != null) {
            createModule(module, ctx, key);
        }
    }

    private void createModule(IMLibExtensionModule module, Context ctx, String key) {
        module.onCreate(ctx, key);
        registerAll(module.getMessageContentList());
        registerAll(module.getCmdMessageContentList());
    }

    private void registerAll(List<Class<? extends MessageContent>> types) {
        if (types == null) {
            return;
        }
        for (Class<? extends MessageContent> type : types) {
            registerMessageType(type);
        }
    }

    /** Registers a content class under its @MessageTag value, so received bodies rebuild as it. */
    public void registerMessageType(Class<? extends MessageContent> type) {
        MessageTag tag = type.getAnnotation(MessageTag.class);
        if (tag == null) {
            throw new IllegalArgumentException(type + " has no @MessageTag");
        }
        registry.put(tag.value(), type);
    }

    /**
     * Connects the host client with a token from issueToken: the user becomes the current user,
     * status CONNECTED, and every module gets onLogin(token, appKey) and
     * onConnectStatusChanged(CONNECTED). Returns the user id.
     */
    public String connect(String token) throws ImError {
        String userId;
        String key;
        synchronized (this) {
            userId = token == null ? null : imTokens.get(token);
            if (userId == null) {
                throw new ImError(CoreErrorCode.RC_CONN_TOKEN_INCORRECT);
            }
            hostUserId = userId;
            hostStatus = ConnectionStatus.CONNECTED;
            key = appKey;
        }
        for (IMLibExtensionModule module : modules) {
            module.onLogin(token, key);
        }
        reportStatus(ConnectionStatus.CONNECTED);
        return userId;
    }

    /**
     * Disconnects the host client (status UNCONNECTED, reported to the modules, then
     * onDisconnect). The user keeps its room memberships; connect again to resume.
     */
    public void disconnect() {
        if (hostStatus != ConnectionStatus.CONNECTED) {
            return;
        }
        hostStatus = ConnectionStatus.UNCONNECTED;
        reportStatus(ConnectionStatus.UNCONNECTED);
        for (IMLibExtensionModule module : modules) {
            module.onDisconnect();
        }
    }

    /**
     * Signs the host user out: it is dropped from its RTC rooms (the others get OFFLINE) and chat
     * rooms, the status becomes SIGN_OUT (reported to the modules, then onLogout), and there is no
     * current user any more.
     */
    public void logout() {
        synchronized (this) {
            String userId = hostUserId;
            if (userId == null) {
                return;
            }
            dropFromAllRooms(userId, STATE_OFFLINE);
            hostUserId = null;
            hostStatus = ConnectionStatus.SIGN_OUT;
        }
        reportStatus(ConnectionStatus.SIGN_OUT);
        for (IMLibExtensionModule module : modules) {
            module.onLogout();
        }
    }

    /**
     * Plays "the same user logged in on another device": the host client loses its connection with
     * status KICKED_OFFLINE_BY_OTHER_CLIENT (reported to the modules). Memberships stay.
     */
    public void kickHostByOtherClient() {
        if (hostStatus != ConnectionStatus.CONNECTED) {
            return;
        }
        hostStatus = ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT;
        reportStatus(ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT);
    }

    /** Asks the modules whether they use the microphone or camera (true if any does). */
    public boolean requestHardwareResource(HardwareResource.ResourceType type) {
        boolean busy = false;
        for (IMLibExtensionModule module : modules) {
            busy |= module.onRequestHardwareResource(type);
        }
        return busy;
    }

    private void reportStatus(ConnectionStatus status) {
        for (IMLibExtensionModule module : modules) {
            module.onConnectStatusChanged(status);
        }
    }

    /**
     * Removes the user from a room as the server would (kick): the user gets RCRTC:kick, the
     * others get LEFT. Returns false if the user was not in the room.
     */
    public synchronized boolean kick(String roomId, String userId) {
        Room room = rooms.get(roomId);
        if (room == null || !room.members.containsKey(userId)) {
            return false;
        }
        deliver(userId, roomId, SERVER_SENDER, OBJ_KICK, new byte[0]);
        removeMember(room, userId, STATE_LEFT);
        return true;
    }

    /**
     * Waits until every message and notice queued so far has been handed to its receiver (the
     * routers, the KV filter or a peer's inbox). Returns false on timeout.
     */
    public boolean flush(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (idleLock) {
            while (pendingTasks > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    idleLock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return true;
    }

    // ---- inspection (tests) ----

    /** Member ids of the room in join order (empty if there is no such room). */
    public synchronized List<String> getRoomMembers(String roomId) {
        Room room = rooms.get(roomId);
        return room == null ? new ArrayList<String>() : new ArrayList<>(room.members.keySet());
    }

    /** A copy of the member's data ("uris", "mcu_uris", "extra", inner keys), or null. */
    public synchronized Map<String, String> getUserData(String roomId, String userId) {
        Room room = rooms.get(roomId);
        Member member = room == null ? null : room.members.get(userId);
        return member == null ? null : new HashMap<>(member.data);
    }

    /** The statistics texts (setRTCUserState) the member sent, oldest first (empty if none). */
    public synchronized List<String> getUserStates(String roomId, String userId) {
        Room room = rooms.get(roomId);
        Member member = room == null ? null : room.members.get(userId);
        return member == null ? new ArrayList<String>() : new ArrayList<>(member.states);
    }

    /** The room's outer attributes (type 1), or null if there is no such room. */
    public synchronized Map<String, String> getRoomAttributes(String roomId) {
        Room room = rooms.get(roomId);
        return room == null ? null : new HashMap<>(room.outer);
    }

    public synchronized String getSessionId(String roomId) {
        Room room = rooms.get(roomId);
        return room == null ? null : room.sessionId;
    }

    public synchronized Map<String, String> getPkEntries(String roomId) {
        Room room = rooms.get(roomId);
        return room == null ? null : new HashMap<>(room.pk);
    }

    public synchronized Map<String, String> getChatRoomEntries(String chatRoomId) {
        ChatRoom chatRoom = chatRooms.get(chatRoomId);
        return chatRoom == null ? new HashMap<String, String>() : new HashMap<>(chatRoom.kv);
    }

    /** Whether an RTC token was issued here (by a join or getRTCToken) and not revoked. */
    public synchronized boolean isRtcTokenValid(String token) {
        return token != null && rtcTokens.containsKey(token);
    }

    public synchronized void revokeRtcToken(String token) {
        rtcTokens.remove(token);
    }

    // =============================================================================================
    // Client plumbing used by the io.rong.imlib stand-in classes
    // =============================================================================================

    public void addRouter(ModuleManager.MessageRouter router) {
        if (router != null && !routers.contains(router)) {
            routers.add(router);
        }
    }

    public void removeRouter(ModuleManager.MessageRouter router) {
        routers.remove(router);
    }

    public String getHostUserId() {
        return hostUserId;
    }

    public ConnectionStatus getHostStatus() {
        return hostStatus;
    }

    /** The host user id if the host client is connected. */
    public String requireHost() throws ImError {
        String userId = hostUserId;
        if (userId == null || hostStatus != ConnectionStatus.CONNECTED) {
            throw new ImError(CoreErrorCode.RC_NET_CHANNEL_INVALID);
        }
        return userId;
    }

    public void setKVFilter(RongChatRoomClient.KVFilter filter) {
        kvFilter = filter;
    }

    public void setHeartbeatListener(IRTCHeartbeatListener listener) {
        heartbeatListener = listener;
    }

    /** Navigation JSON for the RTC engine, empty while no media server is set. */
    public synchronized String getVoIPInfo() {
        if (TextUtils.isEmpty(mediaServer)) {
            return "";
        }
        try {
            JSONObject engine = new JSONObject();
            engine.put("engineType", ENGINE_TYPE_RTC);
            engine.put("mediaServer", mediaServer);
            engine.put("maxStreamCount", maxStreamCount);
            return new JSONObject().put("callEngine", new JSONArray().put(engine)).toString();
        } catch (JSONException e) {
            RLog.e(TAG, "getVoIPInfo: " + e.getMessage());
            return "";
        }
    }

    public synchronized String getRTCConfig() {
        return rtcConfig;
    }

    public synchronized long getRTCConfigVersion() {
        return rtcConfigVersion;
    }

    /** Answers each room id: 0 if the host user is in that room, 40003 if not. */
    public void heartbeat(String[] roomIds) {
        IRTCHeartbeatListener listener = heartbeatListener;
        if (listener == null || roomIds == null) {
            return;
        }
        for (String roomId : roomIds) {
            int code;
            try {
                String userId = requireHost();
                synchronized (this) {
                    Room room = rooms.get(roomId);
                    code = room != null && room.members.containsKey(userId)
                            ? 0 : CoreErrorCode.RC_RTC_NOT_IN_ROOM.getValue();
                }
            } catch (ImError e) {
                code = e.code.getValue();
            }
            try {
                listener.OnRTCHeartbeat(code, roomId);
            } catch (Exception e) {
                RLog.e(TAG, "heartbeat listener failed", e);
            }
        }
    }

    // =============================================================================================
    // Server operations; "caller" is the acting user (the host user or a peer)
    // =============================================================================================

    /**
     * Adds the caller to the room (created with a new session id if needed). A non-empty key
     * stores data[key] = value (a cross-room join passes "extra" = {"roomId":"<main room>"}).
     * A new member makes the others get a JOIN. Fills users with every member (caller included)
     * and returns {RTC token, session id, HashMap of PK entries}.
     */
    public synchronized Object[] join(String caller, String roomId, int roomType, int mediaType,
            String key, String value, List<RTCUser> users) throws ImError {
        if (TextUtils.isEmpty(roomId)) {
            throw new ImError(CoreErrorCode.PARAMETER_ERROR);
        }
        Room room = rooms.get(roomId);
        if (room == null) {
            room = new Room(roomId, roomType, "session-" + newId());
            rooms.put(roomId, room);
        }
        Member member = room.members.get(caller);
        boolean isNew = member == null;
        if (isNew) {
            member = new Member(caller);
            room.members.put(caller, member);
        }
        if (!TextUtils.isEmpty(key)) {
            member.data.put(key, value);
        }
        String token = newRtcToken(caller, roomId);
        for (Member each : room.members.values()) {
            users.add(new RTCUser(each.userId, new HashMap<>(each.data)));
        }
        if (isNew) {
            sendToOthers(room, caller, OBJ_USER_STATE,
                    userStateBody(caller, STATE_JOIN, sourceRoomOf(member)));
            updateLiveAnchors(room);
        }
        return new Object[] {token, room.sessionId, new HashMap<>(room.pk)};
    }

    /** Removes the caller from the room; the others get LEFT (or OFFLINE). */
    public synchronized void exit(String caller, String roomId, int state) throws ImError {
        removeMember(requireRoomOf(caller, roomId), caller, state);
    }

    /** Stores an inner datum (type 2: the caller's data, type 1: the room's) and sends the message. */
    public synchronized void putInnerDatum(String caller, String roomId, int type, String key,
            String value, String objectName, String content) throws ImError {
        Room room = requireRoomOf(caller, roomId);
        if (TextUtils.isEmpty(key)) {
            throw new ImError(CoreErrorCode.PARAMETER_ERROR);
        }
        (type == 1 ? room.inner : room.members.get(caller).data).put(key, value);
        sendContentToOthers(room, caller, objectName, content);
    }

    /** Stores an outer attribute (type 1: room, type 2: the caller in the room). */
    public synchronized void putOuterDatum(String caller, String roomId, int type, String key,
            String value, String objectName, String content) throws ImError {
        Room room = requireRoomOf(caller, roomId);
        if (TextUtils.isEmpty(key)) {
            throw new ImError(CoreErrorCode.PARAMETER_ERROR);
        }
        outerOf(room, caller, type).put(key, value);
        sendContentToOthers(room, caller, objectName, content);
    }

    /** Deletes outer attributes; null keys means all of them. */
    public synchronized void deleteOuterData(String caller, String roomId, int type, String[] keys,
            String objectName, String content) throws ImError {
        Room room = requireRoomOf(caller, roomId);
        Map<String, String> outer = outerOf(room, caller, type);
        if (keys == null) {
            outer.clear();
        } else {
            for (String key : keys) {
                outer.remove(key);
            }
        }
        sendContentToOthers(room, caller, objectName, content);
    }

    /** Reads outer attributes; null keys means all of them. */
    public synchronized Map<String, String> getOuterData(String caller, String roomId, int type,
            String[] keys) throws ImError {
        Room room = requireRoomOf(caller, roomId);
        Map<String, String> outer = outerOf(room, caller, type);
        Map<String, String> result = new HashMap<>();
        if (keys == null) {
            result.putAll(outer);
        } else {
            for (String key : keys) {
                if (outer.containsKey(key)) {
                    result.put(key, outer.get(key));
                }
            }
        }
        return result;
    }

    /**
     * Stores the user-resource snapshot (keys "uris", "mcu_uris") in the caller's data and sends
     * the others one objectName (RCRTC:TotalContentResources) message
     * {"uris":[...], "mcu_uris":[...]} built from it. In a live room it also sets the chat-room
     * KV RC_RES_<caller> to that body.
     */
    public synchronized void setUserResource(String caller, String roomId,
            Map<String, String> snapshot, String objectName) throws ImError {
        Room room = requireRoomOf(caller, roomId);
        room.members.get(caller).data.putAll(snapshot);
        String body;
        try {
            body = new JSONObject()
                    .put("uris", jsonArray(snapshot.get("uris")))
                    .put("mcu_uris", jsonArray(snapshot.get("mcu_uris")))
                    .toString();
        } catch (JSONException e) {
            throw new ImError(CoreErrorCode.PARAMETER_ERROR);
        }
        sendToOthers(room, caller, TextUtils.isEmpty(objectName) ? OBJ_TOTAL_CONTENT : objectName,
                body.getBytes(UTF8));
        if (room.roomType == ROOM_TYPE_LIVE) {
            setChatRoomEntriesLocked(CHAT_ROOM_PREFIX + room.id,
                    Collections.singletonMap(KV_RESOURCE_PREFIX + caller, body));
        }
    }

    /** Issues an RTC token for the caller and id (a room id, or the user id for live viewing). */
    public synchronized String issueRtcToken(String caller, String id) throws ImError {
        if (TextUtils.isEmpty(id)) {
            throw new ImError(CoreErrorCode.PARAMETER_ERROR);
        }
        return newRtcToken(caller, id);
    }

    /** Fails with 40003 unless the caller is in the room (pings). */
    public synchronized void checkMember(String caller, String roomId) throws ImError {
        requireRoomOf(caller, roomId);
    }

    /** Keeps the caller's statistics texts for the room. */
    public synchronized void setUserState(String caller, String roomId, String state) throws ImError {
        requireRoomOf(caller, roomId).members.get(caller).states.add(state);
    }

    /**
     * Sends a content to the other members of the room; returns the message as the sender sees
     * it.
     */
    public synchronized Message sendMessage(String caller, String roomId, MessageContent content)
            throws ImError {
        if (content == null) {
            throw new ImError(CoreErrorCode.PARAMETER_ERROR);
        }
        String objectName = objectNameOf(content);
        if (objectName == null) {
            throw new ImError(CoreErrorCode.PARAMETER_ERROR);
        }
        Room room = requireRoomOf(caller, roomId);
        byte[] body = content.encode();
        sendToOthers(room, caller, objectName, body == null ? new byte[0] : body);
        return new Message(Conversation.ConversationType.RTC_ROOM, roomId, caller, objectName,
                content, newId());
    }

    // ---- chat rooms ----

    public synchronized void joinChatRoom(String caller, String chatRoomId) throws ImError {
        if (TextUtils.isEmpty(chatRoomId)) {
            throw new ImError(CoreErrorCode.PARAMETER_ERROR);
        }
        chatRoom(chatRoomId).members.add(caller);
    }

    public synchronized void quitChatRoom(String caller, String chatRoomId) {
        ChatRoom chatRoom = chatRooms.get(chatRoomId);
        if (chatRoom != null) {
            chatRoom.members.remove(caller);
        }
    }

    /** All KV entries of a chat room the caller is in. */
    public synchronized Map<String, String> getChatRoomEntries(String caller, String chatRoomId)
            throws ImError {
        ChatRoom chatRoom = chatRooms.get(chatRoomId);
        if (chatRoom == null || !chatRoom.members.contains(caller)) {
            throw new ImError(CoreErrorCode.RC_NOT_IN_CHATROOM);
        }
        return new HashMap<>(chatRoom.kv);
    }

    /** Sets KV entries; the host's KV filter gets filterKVUpdateMap if the host is in the room. */
    public synchronized void setChatRoomEntries(String chatRoomId, Map<String, String> entries) {
        setChatRoomEntriesLocked(chatRoomId, entries);
    }

    /** Removes KV entries; the host's KV filter gets filterKVRemoveMap for those that existed. */
    public synchronized void removeChatRoomEntries(String chatRoomId, Collection<String> keys) {
        ChatRoom chatRoom = chatRooms.get(chatRoomId);
        if (chatRoom == null) {
            return;
        }
        Map<String, String> removed = new HashMap<>();
        for (String key : keys) {
            if (chatRoom.kv.containsKey(key)) {
                removed.put(key, chatRoom.kv.remove(key));
            }
        }
        if (!removed.isEmpty()) {
            notifyHostKV(chatRoom, removed, true);
        }
    }

    /** Queues onKVSync(chatRoomId) for the host's KV filter (after a join answered). */
    public void postKVSync(final String chatRoomId) {
        post(new Runnable() {
            @Override
            public void run() {
                RongChatRoomClient.KVFilter filter = kvFilter;
                if (filter != null) {
                    filter.onKVSync(chatRoomId);
                }
            }
        });
    }

    /** The host's KV filter view of a full read (filterKVGetAllMap), or the map itself. */
    public Map<String, String> filterGetAll(String chatRoomId, Map<String, String> map) {
        RongChatRoomClient.KVFilter filter = kvFilter;
        if (filter == null) {
            return map;
        }
        Map<String, String> filtered = filter.filterKVGetAllMap(chatRoomId, map);
        return filtered == null ? map : filtered;
    }

    // ---- live (cross-room) invitations ----

    /**
     * The invitee (who must be in inviteeRoomId) gets RCRTC:invite
     * {"inviteSessionId", "inviteInfo"} in that room. With timeoutSeconds > 0 an unanswered
     * invitation ends with RCRTC:inviteTimeout to both sides.
     */
    public synchronized void invite(String caller, String inviterRoomId, String inviteeUserId,
            String inviteeRoomId, String inviteInfo, final String sessionId, int timeoutSeconds)
            throws ImError {
        if (TextUtils.isEmpty(inviteeUserId) || TextUtils.isEmpty(sessionId)) {
            throw new ImError(CoreErrorCode.PARAMETER_ERROR);
        }
        requireRoomOf(caller, inviterRoomId);
        requireRoomOf(inviteeUserId, inviteeRoomId);
        Invitation invitation = new Invitation(sessionId, caller, inviterRoomId, inviteeUserId,
                inviteeRoomId, inviteInfo);
        Invitation old = invitations.put(sessionId, invitation);
        if (old != null && old.timeout != null) {
            old.timeout.cancel(false);
        }
        deliver(inviteeUserId, inviteeRoomId, caller, OBJ_INVITE,
                inviteBody(sessionId, "inviteInfo", inviteInfo));
        if (timeoutSeconds > 0) {
            final int gen = generation;
            invitation.timeout = timer.schedule(new Runnable() {
                @Override
                public void run() {
                    inviteTimedOut(sessionId, gen);
                }
            }, timeoutSeconds, TimeUnit.SECONDS);
        }
    }

    private synchronized void inviteTimedOut(String sessionId, int gen) {
        Invitation invitation = invitations.get(sessionId);
        if (gen != generation || invitation == null) {
            return;
        }
        invitations.remove(sessionId);
        byte[] body = inviteBody(sessionId, "inviteInfo", invitation.info);
        deliver(invitation.inviterUserId, invitation.inviterRoomId, invitation.inviterUserId,
                OBJ_INVITE_TIMEOUT, body);
        deliver(invitation.inviteeUserId, invitation.inviteeRoomId, invitation.inviterUserId,
                OBJ_INVITE_TIMEOUT, body);
    }

    /** Closes the open invitation; the invitee gets RCRTC:cancelInvite in inviteeRoomId. */
    public synchronized void cancelInvite(String caller, String inviterRoomId,
            String inviteeUserId, String inviteeRoomId, String cancelInfo, String sessionId)
            throws ImError {
        closeInvitation(sessionId);
        deliver(inviteeUserId, inviteeRoomId, caller, OBJ_CANCEL_INVITE,
                inviteBody(sessionId, "inviteInfo", cancelInfo));
    }

    /**
     * Closes the open invitation; the inviter gets RCRTC:answerInvite
     * {"inviteSessionId", "answerCode", "inviteContent"} in inviterRoomId. On agree (1) with a
     * key, both rooms store the PK entry key -> value.
     */
    public synchronized void answerInvite(String caller, String inviteeRoomId, int answerCode,
            String inviterUserId, String inviterRoomId, String sessionId, String answerJson,
            String key, String value) throws ImError {
        closeInvitation(sessionId);
        try {
            byte[] body = new JSONObject()
                    .put("inviteSessionId", sessionId)
                    .put("answerCode", answerCode)
                    .put("inviteContent", answerJson == null ? "" : answerJson)
                    .toString().getBytes(UTF8);
            deliver(inviterUserId, inviterRoomId, caller, OBJ_ANSWER_INVITE, body);
        } catch (JSONException e) {
            throw new ImError(CoreErrorCode.PARAMETER_ERROR);
        }
        if (answerCode == 1 && !TextUtils.isEmpty(key)) {
            for (String roomId : new String[] {inviteeRoomId, inviterRoomId}) {
                Room room = rooms.get(roomId);
                if (room != null) {
                    room.pk.put(key, value);
                }
            }
        }
    }

    /**
     * Ends a cross-room session: the members of peerRoomId other than the caller get
     * RCRTC:endInvite {"inviteSessionId", "inviteInfo"}; the non-null keys leave the PK entries
     * of both rooms.
     */
    public synchronized void hangup(String caller, String ownRoomId, String peerRoomId,
            String sessionId, String content, String[] keys) throws ImError {
        if (TextUtils.isEmpty(peerRoomId)) {
            throw new ImError(CoreErrorCode.PARAMETER_ERROR);
        }
        Room peerRoom = rooms.get(peerRoomId);
        if (peerRoom != null) {
            sendToOthers(peerRoom, caller, OBJ_END_INVITE,
                    inviteBody(sessionId, "inviteInfo", content));
        }
        if (keys != null) {
            for (String roomId : new String[] {ownRoomId, peerRoomId}) {
                Room room = rooms.get(roomId);
                if (room == null) {
                    continue;
                }
                for (String key : keys) {
                    if (key != null) {
                        room.pk.remove(key);
                    }
                }
            }
        }
    }

    // ---- peers ----

    synchronized ImPeer connectPeer(String userId) {
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("userId is empty");
        }
        ImPeer peer = peers.get(userId);
        if (peer == null) {
            peer = new ImPeer(userId);
            peers.put(userId, peer);
        }
        return peer;
    }

    synchronized boolean isPeerConnected(ImPeer peer) {
        return peers.get(peer.getUserId()) == peer;
    }

    /** Drops the peer from all rooms (OFFLINE to the others) and disconnects it. */
    synchronized void disconnectPeer(ImPeer peer) {
        if (peers.get(peer.getUserId()) != peer) {
            return;
        }
        dropFromAllRooms(peer.getUserId(), STATE_OFFLINE);
        peers.remove(peer.getUserId());
        peer.markDisconnected();
    }

    // =============================================================================================
    // Internals
    // =============================================================================================

    private Room requireRoomOf(String userId, String roomId) throws ImError {
        Room room = roomId == null ? null : rooms.get(roomId);
        if (room == null || !room.members.containsKey(userId)) {
            throw new ImError(CoreErrorCode.RC_RTC_NOT_IN_ROOM);
        }
        return room;
    }

    private static Map<String, String> outerOf(Room room, String caller, int type) {
        return type == 1 ? room.outer : room.members.get(caller).outer;
    }

    private void removeMember(Room room, String userId, int state) {
        Member member = room.members.remove(userId);
        if (member == null) {
            return;
        }
        sendToOthers(room, userId, OBJ_USER_STATE,
                userStateBody(userId, state, sourceRoomOf(member)));
        if (room.roomType == ROOM_TYPE_LIVE) {
            removeChatRoomEntries(CHAT_ROOM_PREFIX + room.id,
                    Collections.singletonList(KV_RESOURCE_PREFIX + userId));
            updateLiveAnchors(room);
        }
        if (room.members.isEmpty()) {
            rooms.remove(room.id);
        }
    }

    private void dropFromAllRooms(String userId, int state) {
        for (Room room : new ArrayList<>(rooms.values())) {
            if (room.members.containsKey(userId)) {
                removeMember(room, userId, state);
            }
        }
        for (ChatRoom chatRoom : chatRooms.values()) {
            chatRoom.members.remove(userId);
        }
    }

    /** Live rooms: the chat-room KV lists the anchors (members not visiting from another room). */
    private void updateLiveAnchors(Room room) {
        if (room.roomType != ROOM_TYPE_LIVE) {
            return;
        }
        JSONArray anchors = new JSONArray();
        for (Member member : room.members.values()) {
            if (TextUtils.isEmpty(sourceRoomOf(member))) {
                anchors.put(member.userId);
            }
        }
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put(KV_ANCHOR_LIST, anchors.toString());
        entries.put(KV_SESSION_ID, room.sessionId);
        setChatRoomEntriesLocked(CHAT_ROOM_PREFIX + room.id, entries);
    }

    private void setChatRoomEntriesLocked(String chatRoomId, Map<String, String> entries) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        ChatRoom chatRoom = chatRoom(chatRoomId);
        chatRoom.kv.putAll(entries);
        notifyHostKV(chatRoom, entries, false);
    }

    private ChatRoom chatRoom(String chatRoomId) {
        ChatRoom chatRoom = chatRooms.get(chatRoomId);
        if (chatRoom == null) {
            chatRoom = new ChatRoom(chatRoomId);
            chatRooms.put(chatRoomId, chatRoom);
        }
        return chatRoom;
    }

    private void notifyHostKV(ChatRoom chatRoom, Map<String, String> changed, final boolean removed) {
        String host = hostUserId;
        if (host == null || !chatRoom.members.contains(host)) {
            return;
        }
        final String chatRoomId = chatRoom.id;
        final Map<String, String> copy = new HashMap<>(changed);
        post(new Runnable() {
            @Override
            public void run() {
                RongChatRoomClient.KVFilter filter = kvFilter;
                if (filter == null) {
                    return;
                }
                if (removed) {
                    filter.filterKVRemoveMap(chatRoomId, copy);
                } else {
                    filter.filterKVUpdateMap(chatRoomId, copy);
                }
            }
        });
    }

    private void sendContentToOthers(Room room, String sender, String objectName, String content) {
        if (!TextUtils.isEmpty(objectName)) {
            sendToOthers(room, sender, objectName,
                    (content == null ? "" : content).getBytes(UTF8));
        }
    }

    private void sendToOthers(Room room, String sender, String objectName, byte[] body) {
        for (String userId : room.members.keySet()) {
            if (!userId.equals(sender)) {
                deliver(userId, room.id, sender, objectName, body);
            }
        }
    }

    /**
     * Queues one RTC_ROOM message for a user: the host user (if connected) gets it through every
     * message router, a peer in its inbox; anyone else misses it.
     */
    private void deliver(final String toUser, final String roomId, final String sender,
            final String objectName, final byte[] body) {
        post(new Runnable() {
            @Override
            public void run() {
                if (toUser.equals(hostUserId) && hostStatus == ConnectionStatus.CONNECTED) {
                    Message message = new Message(Conversation.ConversationType.RTC_ROOM, roomId,
                            sender, objectName, decode(objectName, body), newId());
                    for (ModuleManager.MessageRouter router : routers) {
                        router.onReceived(message, 0, false, 0);
                    }
                    return;
                }
                ImPeer peer;
                synchronized (ImServer.this) {
                    peer = peers.get(toUser);
                }
                if (peer != null) {
                    peer.receive(new Message(Conversation.ConversationType.RTC_ROOM, roomId,
                            sender, objectName, decode(objectName, body), newId()));
                }
            }
        });
    }

    /** Rebuilds a body through the registered class's (byte[]) constructor. */
    private MessageContent decode(String objectName, byte[] body) {
        Class<? extends MessageContent> type = registry.get(objectName);
        if (type != null) {
            try {
                return type.getConstructor(byte[].class).newInstance((Object) body.clone());
            } catch (Exception e) {
                RLog.e(TAG, "cannot rebuild " + objectName, e);
            }
        }
        return new UnknownContent(objectName, body.clone());
    }

    private void post(final Runnable task) {
        final int gen = generation;
        synchronized (idleLock) {
            pendingTasks++;
        }
        dispatcher.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (gen == generation) {
                        task.run();
                    }
                } catch (Throwable t) {
                    RLog.e(TAG, "delivery failed", t);
                } finally {
                    synchronized (idleLock) {
                        pendingTasks--;
                        idleLock.notifyAll();
                    }
                }
            }
        });
    }

    private String newRtcToken(String userId, String id) {
        String token = "rtc-" + newId();
        rtcTokens.put(token, userId + "|" + id);
        return token;
    }

    private void closeInvitation(String sessionId) throws ImError {
        Invitation invitation = sessionId == null ? null : invitations.remove(sessionId);
        if (invitation == null) {
            throw new ImError(CoreErrorCode.RC_RTC_INVITATION_NOT_FOUND);
        }
        if (invitation.timeout != null) {
            invitation.timeout.cancel(false);
        }
    }

    static String objectNameOf(MessageContent content) {
        if (content instanceof UnknownContent) {
            return ((UnknownContent) content).getObjectName();
        }
        MessageTag tag = content.getClass().getAnnotation(MessageTag.class);
        return tag == null ? null : tag.value();
    }

    private static String sourceRoomOf(Member member) {
        String extra = member.data.get("extra");
        if (TextUtils.isEmpty(extra)) {
            return "";
        }
        try {
            return new JSONObject(extra).optString("roomId", "");
        } catch (JSONException e) {
            return "";
        }
    }

    private static byte[] userStateBody(String userId, int state, String sourceRoomId) {
        try {
            JSONObject user = new JSONObject()
                    .put("userId", userId)
                    .put("state", state)
                    .put("sourceRoomId", sourceRoomId == null ? "" : sourceRoomId);
            return new JSONObject().put("users", new JSONArray().put(user)).toString()
                    .getBytes(UTF8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] inviteBody(String sessionId, String infoKey, String info) {
        try {
            return new JSONObject()
                    .put("inviteSessionId", sessionId == null ? "" : sessionId)
                    .put(infoKey, info == null ? "" : info)
                    .toString().getBytes(UTF8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray jsonArray(String text) throws JSONException {
        return TextUtils.isEmpty(text) ? new JSONArray() : new JSONArray(text);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
