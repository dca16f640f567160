/*
 * Holds the room context of one publish/subscribe task and its result callback in public final
 * fields that are set once. Both public constructors pass everything to the private one and differ
 * only in the callback type. A caller can therefore give only a data callback of T or a plain
 * result callback, which is stored under the common type IRCRTCFailedCallback.
 */
package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.RCRTCRoomType;

/**
 * Room context of one publish/subscribe task and the callback that gets its result. T is the type
 * of the result data; tasks without result data take a plain result callback.
 */
public class MediaCommonParams<T> {
    public final String roomId;
    public final String clientSessionId;
    public final RCRTCRoomType roomType;
    public final String autoMixJSONInfo;
    public final String role;
    /** An IRCRTCResultDataCallback of T or an IRCRTCResultCallback. */
    public final IRCRTCFailedCallback callback;

    public MediaCommonParams(String roomId, String clientSessionId, RCRTCRoomType roomType,
                             String autoMixJSONInfo, String role,
                             IRCRTCResultDataCallback<T> callback) {
        // The cast makes this call pick the private constructor; without it the call would resolve
        // to this same constructor and would not compile.
        this(roomId, clientSessionId, roomType, autoMixJSONInfo, role, (IRCRTCFailedCallback) callback);
    }

    public MediaCommonParams(String roomId, String clientSessionId, RCRTCRoomType roomType,
                             String autoMixJSONInfo, String role,
                             IRCRTCResultCallback callback) {
        this(roomId, clientSessionId, roomType, autoMixJSONInfo, role, (IRCRTCFailedCallback) callback);
    }

    private MediaCommonParams(String roomId, String clientSessionId, RCRTCRoomType roomType,
                              String autoMixJSONInfo, String role,
                              IRCRTCFailedCallback callback) {
        this.roomId = roomId;
        this.clientSessionId = clientSessionId;
        this.roomType = roomType;
        this.autoMixJSONInfo = autoMixJSONInfo;
        this.role = role;
        this.callback = callback;
    }

    @Override
    public String toString() {
        // autoMixJSONInfo and the callback are left out of the text.
        return "MediaCommonParams{roomId='" + roomId + "', clientSessionId='" + clientSessionId
                + "', roomType=" + roomType + ", role='" + role + "'}";
    }
}
