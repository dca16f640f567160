// Stand-in for the IM client library: io.rong.imlib.IRongCoreRTCCallback, the callbacks of the RTC
// room calls of IMLibRTCClient.
package io.rong.imlib;

import io.rong.imlib.model.RTCUser;

import java.util.List;
import java.util.Map;

public interface IRongCoreRTCCallback {

    /**
     * Join result: all members (the caller included) and, for T = Object[], {RTC token (String),
     * room session id (String), the room's PK entries (HashMap<String, String>)}.
     */
    interface IRTCJoinRoomCallbackEx<T> {
        void onSuccess(List<RTCUser> users, T data);

        void onError(IRongCoreEnum.CoreErrorCode coreErrorCode);
    }

    interface IRTCConfigCallback {
        void onSuccess(String config, long version);

        void onError(IRongCoreEnum.CoreErrorCode coreErrorCode);
    }

    interface IRtcIODataCallback {
        void onSuccess(Map<String, String> data);

        void onError(IRongCoreEnum.CoreErrorCode coreErrorCode);
    }
}
