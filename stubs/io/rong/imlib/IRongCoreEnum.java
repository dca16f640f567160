// Stand-in for the IM client library: io.rong.imlib.IRongCoreEnum, the error codes that the
// in-process server answers with. 40003 is the RTC "not in the room" code that the engine acts on;
// the other numbers are the stand-in's own.
package io.rong.imlib;

public interface IRongCoreEnum {

    enum CoreErrorCode {
        UNKNOWN(-1, "unknown error"),
        /** The IM connection is not usable (not connected, or signed out). */
        RC_NET_CHANNEL_INVALID(30101, "IM connection not available"),
        /** The server did not answer in time. */
        RC_MSG_RESP_TIMEOUT(30102, "response timeout"),
        /** connect() with a token that the server did not issue. */
        RC_CONN_TOKEN_INCORRECT(31101, "token incorrect"),
        /** A required argument is missing. */
        PARAMETER_ERROR(33101, "parameter error"),
        /** The caller, or the named user, is not in that chat room. */
        RC_NOT_IN_CHATROOM(23101, "not in the chat room"),
        /** The caller, or the named user, is not in that RTC room. */
        RC_RTC_NOT_IN_ROOM(40003, "not in the RTC room"),
        /** No open live invitation with that session id. */
        RC_RTC_INVITATION_NOT_FOUND(40121, "no such invitation"),
        /** The host name cannot be resolved here. */
        RC_HOST_NOT_RESOLVED(30110, "host not resolved");

        public final int code;
        private final String msg;

        CoreErrorCode(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public int getValue() {
            return code;
        }

        public String getMessage() {
            return msg;
        }

        /** Never null: an unknown value gives UNKNOWN. */
        public static CoreErrorCode valueOf(int code) {
            for (CoreErrorCode c : values()) {
                if (c.code == code) {
                    return c;
                }
            }
            return UNKNOWN;
        }
    }
}
