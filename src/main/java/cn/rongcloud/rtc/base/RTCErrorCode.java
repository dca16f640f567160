/*
 * Enumerates the SDK's error conditions, each pairing a readable reason with a numeric code,
 * grouped by numeric range as the block comments mark. The int lookup valueOf scans the constants
 * in declaration order. When nothing matches, it rewrites the shared UnknownError constant's code
 * to the looked-up value, so that constant's code is mutable state visible to the whole process.
 */
package cn.rongcloud.rtc.base;

/**
 * RTC Error Code Enum
 */
public enum RTCErrorCode {
    /**
     * Unknown error
     */
    UnknownError("unknown error, please check the error code", -1),

    /**
     * Codes must stay distinct, because valueOf returns the first constant whose value equals the
     * input and a duplicate would hide the later constant.
     */
    RongRTCCodeNoMatchedRoom("no matched room", 40003),
    ServiceNotOpened("not open voip service", 40010),
    ServerUserBlocked("user is blocked", 40021),

    /**
     * Token validation errors
     */
    RongRTCCodeTokenInvalid("Token invalid", 41001),
    RongRTCCodeTokenExpired("token expired", 42002),
    RongRTCCodeTokenNotInRoom("token not in the room", 42003),

    /**
     * 50000: Local logic error, can't be accessed RTC server
     */
    RongRTCCodeSignalServerNotConnect("init error, IM server not connected", 50000),
    RongRTCCodeParameterError("parameter error", 50001),
    RongRTCCodeJoinRepeatedRoom("join same rooms", 50002),//50002
    RongRTCCodeNotInRoom("user not in room", 50003),
    RongRTCCodeVoIPNotAvailable("please check whether is VoIP service available", 50004),
    RongRTCCodeRTCTokenIsNull("rtc token is null", 50006),
    ILLEGALSTATE("IllegalState", 50007),
    JOIN_CHAT_ROOM_TIMEOUT("join chat room timeout", 50008),
    JOIN_CHAT_ROOM_INVOKE_IM_FAILED("join chat room invoke im failed", 50009),
    RongRTCCodeHttpTimeoutError("http request timeout ", 50010),
    RongRTCCodeHttpError("http response error", 50011),
    RongRTCCodeNetworkUnavailable("net work unavailable", 50012),
    /**
     * 5002x: Publishing related error
     */
    RongRTCCodePublishDuplicateResources("publish duplicate resource", 50020),
    RongRTCCodeSessionNegotiateOfferError("set local sdp error", 50021),
    RongRTCCodeSessionNegotiateSetRemoteError("set remote sdp error", 50022),
    RongRTCCodePublishStreamsHasReachedMaxCount("publish stream reached max count", 50023),
    RongRTCCodeUnpublishNotExistStream("unpublish not exist stream", 50024),

    RongRTCCodeSubscribeNotExistResources("subscribe not exist resource", 50030),
    RongRTCCodeSubscribeDuplicateResources("subscribe duplicate resource", 50031),
    RongRTCCodeUnsubscribeNotExistResources("unsubscribe not exist resource", 50032),
    RongRTCCodeRTCConnectionIsNull("RTC connection is null", 50065),
    PublishMediaStreamIsNull("PublishMediaStreamIsNull", 50066),
    JsonParseError("parse json data error", 50069),
    LiveInfoIsNull("Live Info is Null", 50070),
    ConnectionAddStreamFailed("PeerConnection AddStream Failed", 50071),
    RongRTCCodeIMError("IM error", 50072),
    RongRTCTokenError("rtc token error", 50073),
    NOT_JOINED_MAIN_ROOM("Not joined the main room", 50074),
    OTHER_ROOM_ID_CANNOT_THE_MAIN_ROOM("Other room numbers cannot be the main room", 50075),
    CANCELLED_INVITATION_DOES_NOT_EXIST("The cancelled invitation does not exist", 50076),
    RESPONDING_INVITATION_DOES_NOT_EXIST("The responding invitation does not exist", 50077),
    //当前用户为非mcu用户
    MCU_PUBLISH_LIST_IS_NULL("mcu publish list is null", 50079),

    RongRTCCodeCDNCountReachToLimit("RongRTCCodeCDNCountReachToLimit", 50080),

    /**
     * 50100 重连Error
     */
    RECONNECT_ERROR("reconnect error", 50100),
    /**
     * 51000: 硬件视频编解码器错误
     */
    HARDWARE_VIDEO_ENCODER_INIT_ERROR("video hardware encoder init error", 51000),
    HARDWARE_VIDEO_ENCODER_ERROR("video hardware encoder error", 51001),
    HARDWARE_VIDEO_DECODER_INIT_ERROR("video hardware decoder init error", 51002),
    HARDWARE_VIDEO_DECODER_ERROR("video hardware decoder error", 51003),

    /**
     * camera错误51004-51099
     */
    CAMERA_ID_NOT_AVAILABLE("cameraId not available", 51004),
    NO_CAMERA_DEVICE("no camera device", 51005),
    OPEN_CAMERA_FAILED("open camera failed", 51006),
    RTC_INIT_TIMEOUT("rtc init timeout", 51007),

    /**
     * 51100 answer creation error
     */
    CREATE_ANSWER_FAILURE("create Answer Failed", 51100),

    /**
     * camera 错误51200-51299
     */
    CAMERA_IS_RELEASED("camera is released", 51200),
    CANCEL_OPERATOR("cancel operator", 51201);

    /**
     * Both fields are non-final, and value can change at run time through setValue, which valueOf
     * applies to UnknownError.
     */
    private String reason;
    private int value;

    RTCErrorCode(String reason, int value) {
        this.reason = reason;
        this.value = value;
    }

    /**
     * Returns the current code. For UnknownError this is the last unmatched value passed to
     * valueOf rather than -1, once any such lookup has happened.
     */
    public int getValue() {
        return value;
    }

    /**
     * Changes the code of this enum constant itself. Enum constants are singletons, so every
     * holder of the constant and every later valueOf scan sees the new value.
     */
    public void setValue(int value) {
        this.value = value;
    }

    public String getReason() {
        return reason;
    }

    /**
     * Looks up the error code for a value; unknown values yield UnknownError carrying that value<p/>
     *
     * @param errorValue <p/>
     * @return Returns the value in the enumeration for the code<p/>
     * @exclude
     */
    public static RTCErrorCode valueOf(int errorValue) {
        // values() returns a fresh array on each call, and the scan is linear over all constants
        // in declaration order, so the first equal value wins.
        for (RTCErrorCode code : RTCErrorCode.values()) {
            if (code.getValue() == errorValue) {
                return code;
            }
        }
        // Example: valueOf(12345) finds no match, sets UnknownError's code to 12345 and returns
        // it. A second valueOf(12345) then matches UnknownError inside the loop, while valueOf(-1)
        // no longer matches any constant, so it reaches this line again and stores -1.
        RTCErrorCode.UnknownError.setValue(errorValue);
        return RTCErrorCode.UnknownError;
    }

    /**
     * @exclude
     */
    @Override
    public String toString() {
        // Produces, for example, RTCErrorCode{code: 50001, reason: 'parameter error'} from the
        // current value field, so UnknownError prints whatever code valueOf last stored.
        return "RTCErrorCode{" +
                "code: " + value +
                ", reason: '" + reason + '\'' +
                '}';
    }
}
