// Stand-in for the IM client library: io.rong.imlib.RongCoreClient, this process's IM client on
// the in-process server (io.rong.imlib.stub.ImServer). Host side: init(context, appKey) loads and
// creates cn.rongcloud.rtc.RongRTCExtensionModule; connect(token, cb) logs in with a token from
// ImServer.issueToken; disconnect() and logout() end the connection.
package io.rong.imlib;

import android.content.Context;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.stub.ImError;
import io.rong.imlib.stub.ImServer;

public class RongCoreClient {

    private static final RongCoreClient INSTANCE = new RongCoreClient();

    private RongCoreClient() {
    }

    public static RongCoreClient getInstance() {
        return INSTANCE;
    }

    /** Creates the extension modules (loaded by class name) and registers their message types. */
    public static void init(Context context, String appKey) {
        ImServer.getInstance().init(context, appKey);
    }

    /**
     * Logs in: the modules get onLogin(token, appKey) and onConnectStatusChanged(CONNECTED), then
     * callback.onSuccess(userId). A token the server did not issue fails with
     * RC_CONN_TOKEN_INCORRECT.
     */
    public static void connect(String token, IRongCoreCallback.ResultCallback<String> callback) {
        String userId;
        try {
            userId = ImServer.getInstance().connect(token);
        } catch (ImError e) {
            if (callback != null) {
                callback.onError(e.code);
            }
            return;
        }
        if (callback != null) {
            callback.onSuccess(userId);
        }
    }

    /** Registers an app message class (with @MessageTag) so received bodies rebuild as it. */
    public static void registerMessageType(Class<? extends MessageContent> type) {
        ImServer.getInstance().registerMessageType(type);
    }

    /** Status UNCONNECTED; room memberships stay. */
    public void disconnect() {
        ImServer.getInstance().disconnect();
    }

    /** Status SIGN_OUT; the user leaves its rooms and there is no current user any more. */
    public void logout() {
        ImServer.getInstance().logout();
    }

    public String getCurrentUserId() {
        return ImServer.getInstance().getHostUserId();
    }

    public IRongCoreListener.ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return ImServer.getInstance().getHostStatus();
    }

    /** Sends the content to the other members of the RTC room targetId. */
    public void sendMessage(Conversation.ConversationType type, String targetId,
            MessageContent content, String pushContent, String pushData,
            IRongCoreCallback.ISendMessageCallback callback) {
        Message message;
        try {
            ImServer server = ImServer.getInstance();
            message = server.sendMessage(server.requireHost(), targetId, content);
        } catch (ImError e) {
            if (callback != null) {
                callback.onError(null, e.code);
            }
            return;
        }
        if (callback != null) {
            callback.onSuccess(message);
        }
    }
}
