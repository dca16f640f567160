// Stand-in for the IM client library: io.rong.imlib.chatroom.base.RongChatRoomClient, the chat-room
// calls of this process's IM client on the in-process server (io.rong.imlib.stub.ImServer).
// setKVFilter and joinChatRoomWithJoinMode are not public: callers reach them by reflection.
package io.rong.imlib.chatroom.base;

import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.stub.ImError;
import io.rong.imlib.stub.ImServer;

import java.util.Map;

public class RongChatRoomClient {

    private static final RongChatRoomClient INSTANCE = new RongChatRoomClient();

    private RongChatRoomClient() {
    }

    public static RongChatRoomClient getInstance() {
        return INSTANCE;
    }

    /**
     * Receives the KV of the chat rooms the user is in: onKVSync after a join, the changed
     * entries on each update or removal (a copy per call), and the full map of a read.
     */
    public interface KVFilter {
        void onKVSync(String chatRoomId);

        Map<String, String> filterKVUpdateMap(String chatRoomId, Map<String, String> map);

        Map<String, String> filterKVRemoveMap(String chatRoomId, Map<String, String> map);

        Map<String, String> filterKVGetAllMap(String chatRoomId, Map<String, String> map);
    }

    public enum JoinMode {
        RTC
    }

    /** null removes the filter. */
    void setKVFilter(KVFilter filter) {
        ImServer.getInstance().setKVFilter(filter);
    }

    /** Joins; after callback.onSuccess() the filter gets onKVSync(chatRoomId). */
    void joinChatRoomWithJoinMode(String chatRoomId, int messageCount,
            IRongCoreCallback.OperationCallback callback, JoinMode joinMode) {
        ImServer server = ImServer.getInstance();
        try {
            server.joinChatRoom(server.requireHost(), chatRoomId);
        } catch (ImError e) {
            callback.onError(e.code);
            return;
        }
        callback.onSuccess();
        server.postKVSync(chatRoomId);
    }

    public void quitChatRoom(String chatRoomId, IRongCoreCallback.OperationCallback callback) {
        ImServer server = ImServer.getInstance();
        try {
            server.quitChatRoom(server.requireHost(), chatRoomId);
        } catch (ImError e) {
            callback.onError(e.code);
            return;
        }
        callback.onSuccess();
    }

    public void getAllChatRoomEntries(String chatRoomId,
            IRongCoreCallback.ResultCallback<Map<String, String>> callback) {
        ImServer server = ImServer.getInstance();
        Map<String, String> entries;
        try {
            entries = server.getChatRoomEntries(server.requireHost(), chatRoomId);
        } catch (ImError e) {
            callback.onError(e.code);
            return;
        }
        callback.onSuccess(server.filterGetAll(chatRoomId, entries));
    }
}
