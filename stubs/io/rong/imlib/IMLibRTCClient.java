// Stand-in for the IM client library: io.rong.imlib.IMLibRTCClient, the RTC-room calls of this
// process's IM client, answered by the in-process server (io.rong.imlib.stub.ImServer) for the
// connected user. Callbacks run inline, before the call returns.
package io.rong.imlib;

import io.rong.imlib.model.RTCStatusDate;
import io.rong.imlib.model.RTCUser;
import io.rong.imlib.stub.ImError;
import io.rong.imlib.stub.ImServer;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IMLibRTCClient {

    private static final IMLibRTCClient INSTANCE = new IMLibRTCClient();

    private IMLibRTCClient() {
    }

    public static IMLibRTCClient getInstance() {
        return INSTANCE;
    }

    private static ImServer server() {
        return ImServer.getInstance();
    }

    /** Navigation JSON naming the media server the host set (empty while none is set). */
    public String getVoIPInfo() {
        return server().getVoIPInfo();
    }

    /** Success data: {RTC token, room session id, HashMap of the room's PK entries}. */
    public void joinRTCRoomAndGetData(String roomId, int roomType, int mediaType, String dataKey,
            String dataValue, IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]> callback) {
        List<RTCUser> users = new ArrayList<>();
        Object[] data;
        try {
            data = server().join(server().requireHost(), roomId, roomType, mediaType, dataKey,
                    dataValue, users);
        } catch (ImError e) {
            callback.onError(e.code);
            return;
        }
        callback.onSuccess(users, data);
    }

    public void getRTCToken(String id, int roomType, int mediaType,
            IRongCoreCallback.ResultCallback<String> callback) {
        String token;
        try {
            token = server().issueRtcToken(server().requireHost(), id);
        } catch (ImError e) {
            callback.onError(e.code);
            return;
        }
        callback.onSuccess(token);
    }

    /** type 2: the caller's data in the room, type 1: the room's data. */
    public void rtcPutInnerDatum(String roomId, int type, String key, String value,
            String objectName, String content, IRongCoreCallback.OperationCallback callback) {
        try {
            server().putInnerDatum(server().requireHost(), roomId, type, key, value, objectName,
                    content);
        } catch (ImError e) {
            callback.onError(e.code);
            return;
        }
        callback.onSuccess();
    }

    /** type 1: room attribute, type 2: the caller's attribute in the room. */
    public void rtcPutOuterDatum(String roomId, int type, String key, String value,
            String objectName, String content, IRongCoreCallback.OperationCallback callback) {
        try {
            server().putOuterDatum(server().requireHost(), roomId, type, key, value, objectName,
                    content);
        } catch (ImError e) {
            callback.onError(e.code);
            return;
        }
        callback.onSuccess();
    }

    /** keys == null deletes all. */
    public void rtcDeleteOuterData(String roomId, int type, String[] keys, String objectName,
            String content, IRongCoreCallback.OperationCallback callback) {
        try {
            server().deleteOuterData(server().requireHost(), roomId, type, keys, objectName,
                    content);
        } catch (ImError e) {
            callback.onError(e.code);
            return;
        }
        callback.onSuccess();
    }

    /** keys == null reads all. */
    public void rtcGetOuterData(String roomId, int type, String[] keys,
            IRongCoreRTCCallback.IRtcIODataCallback callback) {
        Map<String, String> data;
        try {
            data = server().getOuterData(server().requireHost(), roomId, type, keys);
        } catch (ImError e) {
            callback.onError(e.code);
            return;
        }
        callback.onSuccess(data);
    }

    /**
     * Stores the snapshot (userData: "uris", "mcu_uris") and sends the other members one
     * objectName (RCRTC:TotalContentResources) message built from it. The per-change events are
     * not forwarded (receivers ignore them: they carry "ignore":true).
     */
    public void rtcSetUserResource(String roomId, RTCStatusDate[] userData, String objectName,
            RTCStatusDate[] events, IRongCoreCallback.OperationCallback callback) {
        Map<String, String> snapshot = new LinkedHashMap<>();
        if (userData != null) {
            for (RTCStatusDate datum : userData) {
                if (datum != null && datum.getKey() != null) {
                    snapshot.put(datum.getKey(), datum.getValue());
                }
            }
        }
        try {
            server().setUserResource(server().requireHost(), roomId, snapshot, objectName);
        } catch (ImError e) {
            callback.onError(e.code);
            return;
        }
        callback.onSuccess();
    }

    /** Answers the server config the host set ("{}" by default) and its version. */
    public void getRTCConfig(String model, String osVersion, long timestamp, String sdkVersion,
            IRongCoreRTCCallback.IRTCConfigCallback callback) {
        callback.onSuccess(server().getRTCConfig(), server().getRTCConfigVersion());
    }

    public void exitRTCRoom(String roomId, IRongCoreCallback.OperationCallback callback) {
        try {
            server().exit(server().requireHost(), roomId, ImServer.STATE_LEFT);
        } catch (ImError e) {
            callback.onError(e.code);
            return;
        }
        callback.onSuccess();
    }

    /** Succeeds while the user is in the room, else 40003. */
    public void sendRTCPing(String roomId, IRongCoreCallback.OperationCallback callback) {
        try {
            server().checkMember(server().requireHost(), roomId);
        } catch (ImError e) {
            callback.onError(e.code);
            return;
        }
        callback.onSuccess();
    }

    /** Keeps the statistics text among the user's states in the room. */
    public void setRTCUserState(String roomId, String state,
            IRongCoreCallback.OperationCallback callback) {
        try {
            server().setUserState(server().requireHost(), roomId, state);
        } catch (ImError e) {
            callback.onError(e.code);
            return;
        }
        callback.onSuccess();
    }

    /**
     * Resolves the host name (a ":port" after it is left out) with the JDK resolver and answers
     * its addresses; onError when it resolves to none.
     */
    public void solveServerHosts(String host, IRongCoreCallback.ResultCallback<List<String>> callback) {
        List<String> addresses = new ArrayList<>();
        try {
            String name = URI.create("//" + host).getHost();
            for (InetAddress address : InetAddress.getAllByName(name != null ? name : host)) {
                addresses.add(address.getHostAddress());
            }
        } catch (IllegalArgumentException | UnknownHostException e) {
            // resolves to none
        }
        if (addresses.isEmpty()) {
            callback.onError(IRongCoreEnum.CoreErrorCode.RC_HOST_NOT_RESOLVED);
        } else {
            callback.onSuccess(addresses);
        }
    }

    /** Answers the heartbeat listener once per room id: 0 if the user is in it, else 40003. */
    public void SendRTCHeartbeat(String[] roomIds) {
        server().heartbeat(roomIds);
    }

    public void SetRTCHeartbeatListener(IRTCHeartbeatListener listener) {
        server().setHeartbeatListener(listener);
    }

    public void SendRTCLiveInvitation(String inviterRoomId, String inviteeUserId,
            String inviteeRoomId, String inviteInfo, String inviteSessionId, int timeoutSeconds,
            IRongCoreCallback.OperationCallback callback) {
        try {
            server().invite(server().requireHost(), inviterRoomId, inviteeUserId, inviteeRoomId,
                    inviteInfo, inviteSessionId, timeoutSeconds);
        } catch (ImError e) {
            callback.onError(e.code);
            return;
        }
        callback.onSuccess();
    }

    public void CancelRTCLiveInvitation(String inviterRoomId, String inviteeUserId,
            String inviteeRoomId, String cancelInfo, String inviteSessionId,
            IRongCoreCallback.OperationCallback callback) {
        try {
            server().cancelInvite(server().requireHost(), inviterRoomId, inviteeUserId,
                    inviteeRoomId, cancelInfo, inviteSessionId);
        } catch (ImError e) {
            callback.onError(e.code);
            return;
        }
        callback.onSuccess();
    }

    /** answerCode 1 agrees, 0 refuses. */
    public void AnswerRTCLiveInvitation(String inviteeRoomId, int answerCode,
            String inviterUserId, String inviterRoomId, String inviteSessionId, String answerInfo,
            String multiRoomKey, String multiRoomValue,
            IRongCoreCallback.OperationCallback callback) {
        try {
            server().answerInvite(server().requireHost(), inviteeRoomId, answerCode,
                    inviterUserId, inviterRoomId, inviteSessionId, answerInfo, multiRoomKey,
                    multiRoomValue);
        } catch (ImError e) {
            callback.onError(e.code);
            return;
        }
        callback.onSuccess();
    }

    public void HangupRTCLiveInvitation(String ownRoomId, String peerRoomId,
            String inviteSessionId, String content, String[] multiRoomKeys,
            IRongCoreCallback.OperationCallback callback) {
        try {
            server().hangup(server().requireHost(), ownRoomId, peerRoomId, inviteSessionId,
                    content, multiRoomKeys);
        } catch (ImError e) {
            callback.onError(e.code);
            return;
        }
        callback.onSuccess();
    }
}
