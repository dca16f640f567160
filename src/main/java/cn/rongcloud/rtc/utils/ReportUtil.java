/*
 * Builds and writes structured log reports through LogSplitUtil. Each report's module name joins a
 * source prefix, a TAG's string and a kind suffix, for example "A-joinRoom-T". The detail string
 * is a "|"-separated key list whose values follow in the varargs context, for example
 * "uid|resource" with a uid and a stream string. The app and lib helpers fill in defaults and pass
 * everything to one of the two report overloads, which differ only in whether the caller gives the
 * log level or the suffix picks it. The error helpers can append an RTCErrorCode's value and
 * reason under "code|desc" keys, and they can move the level from 1 to 2 for the HTTP timeout or
 * HTTP error codes.
 */
package cn.rongcloud.rtc.utils;

import android.text.TextUtils;
import android.util.Pair;

import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import io.rong.common.fwlog.LogSplitUtil;

import java.util.Arrays;
import java.util.List;

public class ReportUtil {
    public static final String PREFIX_APP = "A-"; // 客户信令日志
    public static final String PREFIX_LIB = "L-"; // 音视频 lib 日志
    public static final String PREFIX_PROTOCOL = "P-"; // 协议日志

    public static final String SUFFIX_TASK = "-T"; // 用户触发 API 调用
    public static final String SUFFIX_RESULT = "-R"; // API 调用的结果
    public static final String SUFFIX_ERROR = "-E"; // 异常
    public static final String SUFFIX_OPERATE = "-O"; // 触发关键操作
    public static final String SUFFIX_STATUS = "-S"; // 状态

    public static final int CODE_SUCCESS = 0;
    public static final String KEY_CODE = "code";
    public static final String KEY_ROOMID = "roomId";
    /**
     * Key list "roomId|code" used by the single-detail appRes and libRes overloads. They log the
     * caller's string as the roomId value and 0 as the code.
     */
    public static final String KEY_ROOMIDCODE = KEY_ROOMID + "|" + KEY_CODE;

    /**
     * Each constant's string becomes the middle of the module name. JOINROOM with PREFIX_APP and
     * SUFFIX_TASK gives "A-joinRoom-T". The report overloads read the private field directly.
     */
    public enum TAG {
        JOINROOM("joinRoom"),
        JOINRTCROOMANDGETDATA("joinRTCRoomAndGetData"),
        JOINCHATROOM("joinChatRoom"),
        CHATROOMKVSYNC("ChatRoomKVSync"),
        GETALLCHATROOMENTRIES("getAllChatRoomEntries"),
        HATROOMKVUPDATE("ChatRoomKVUpdate"),
        CHATROOMKVREMOVE("ChatRoomKVRemove"),
        QUITCHATROOM("quitChatRoom"),

        REJOINROOM("rejoinRoom"),
        RELEASEROOM("releaseRoom"),
        LEAVEROOM("leaveRoom"),
        LEAVELIVE("leaveLive"),

        CREATEOFFER("createOffer"),
        SETLOCALSDP("setLocalSDP"),
        CREATEANSWER("createAnswer"),
        SETREMOTESDP("setRemoteSDP"),

        PUBLISHAVSTREAM("publishAVStream"),
        PUBLISHLIVEAVSTREAM("publishLiveAVStream"),
        SDPEXCHANGE("SDPExchange"),
        RTCPUTINNERDATA("RTCPutInnerData"),
        RTCPUTOUTERDATA("RTCPutOuterData"),
        ENGINESUBSCRIBESTREAMS("engineSubscribeStreams"),
        SUBSCRIBEAVSTREAM("subscribeAVStream"),
        GETRTCTOKEN("getRtcToken"),

        ENGINESUBSCRIBELIVESTREAM("engineSubscribeLiveStream"),
        SUBSCRIBELIVESTREAM("subscribeLiveStream"),

        UNSUBSCRIBEAVSTREAM("unsubscribeAVStream"),
        UNSUBSCRIBELIVESTREAM("unsubscribeLiveStream"),
        UNPUBLISHAVSTREAM("unpublishAVStream"),

        SETMICROPHONEDISABLE("setMicrophoneDisable"),
        STARTCAPTURE("startCapture"),
        STOPCAPTURE("stopCapture"),
        SWITCHCAMERA("switchCamera"),
        USESPEAKER("useSpeaker"),
        CREATEHDVIDEODECODER("createHDVideoDecoder"),
        CREATEHDVIDEOENCODER("createHDVideoEncoder"),

        RTCCONFIG("RTCConfig"),
        RTCAUDIOCONFIG("RTCAudioConfig"),
        RTCVIDEOCONFIG("RTCVideoConfig"),
        RTCINIT("RTCInit"),

        CHANGEAUDIOSCENARIO("changeAudioScenario"),
        SETAUDIOQUALITY("setAudioQuality"),
        ONREMOTEUSERPUBLISHRESOURCE("onRemoteUserPublishResource"),
        ONREMOTEUSERUNPUBLISHRESOURCE("onRemoteUserUnpublishResource"),
        ONREMOTEUSERMODIFYRESOURCE("onRemoteUserModifyResource"),
        ONREMOTEUSERJOINED("onRemoteUserJoined"),
        ONREMOTEUSERLEFT("onRemoteUserLeft"),
        ONREMOTEUSEROFFLINE("onRemoteUserOffline"),

        ONADDTRACK("onAddTrack"),
        ONFIRSTFRAME("onFirstFrame"),

        EXCEPTIONALLEAVEROOM("exceptionalLeaveRoom"),
        IMLOGOUT("IMLogout"),
        KICKEDBYOTHERCLIENT("kickedByOtherClient"),
        RESETICE("resetICE"),

        ONICECONNECTIONCHANGE("onICEConnectionChange"),
        ONREMOVEREMOTESTREAM("onRemoveRemoteStream"),

        SETMIXCONFIG("setMixConfig"),
        SETAUDIOQUALITYMIXCONFIG("setAudioQualityMixConfig"),
        ADDPUBLISHSTREAMURL("addPublishStreamUrl"),
        REMOVEPUBLISHSTREAMURL("removePublishStreamUrl"),
        MONITORRECEIVESTAT("monitorReceiveStat"),
        MONITORLOSSSTAT("monitorLossStat"),

        MODIFYRESOURCE("modifyResource"),
        DIFFDATA("diffData"),
        DIFFSTREAM("diffStream"),
        RTCNAVIDATA("RTCNaviData"),
        MUTEALLREMOTEAUDIO("muteAllRemoteAudio"),
        KICKEDFROMSERVER("kickedFromServer"),

        SETROOMATTRIBUTEVALUE("setRoomAttributeValue"),
        DELETEROOMATTRIBUTE("deleteRoomAttribute"),
        PUT_INNER_DATA("putInnerData"),
        GETROOMATTRIBUTE("getRoomAttribute"),

        SETATTRIBUTEVALUE("setAttributeValue"),
        DELETEATTRIBUTE("deleteAttribute"),
        GETATTRIBUTE("getAttribute"),

        SETMEDIASERVERURL("setMediaServerUrl"),

        INITVIDEOVIEW("initVideoView"),
        DESTROYVIDEOVIEW("destroyVideoView"),
        SETREMOTERENDERVIEW("setRemoteRenderView"),
        SETLOCALRENDERVIEW("setLocalRenderView"),
        CREATEVIDEOVIEW("createVideoView"),

        HTTP_REQUEST("httpRequest"),
        GETRTCUSERDATA("getRTCUserData"),
        REMOTEUSERTOTALCONTENTTAG("remoteUserTotalContent"),

        SENDEVENTMESSAGE("sendEventMessage"),
        UNHANDLEDMESSAGE("unhandledMessage"),
        TRANSITIONTOSTATE("transitionToState"),
        IMLOGIN("IMLogin"),

        PUBSUBQUEUEOFFER("PubSubQueueOffer"),
        PUBSUBQUEUECANCEL("PubSubQueueCancel"),
        PUBSUBQUEUEPOLL("PubSubQueuePoll"),
        RESUBSCRIBESTREAMS("resubscribeStreams"),

        SWITCHSTREAMTINYORNORMAL("switchStreamTinyOrNormal"),

        EXCHANGEVIDEOSIZE("exchangeVideoSize"),
        // 耳返
        ENABLE_EAR_MONITOR("enableEarMonitor"),
        // 耳返异常状态上报
        OPENSLES_DEVICE_ERR("OpenSLESDeviceError"),
        // 多房间
        JOINOTHERROOM("joinOtherRoom"),
        LEAVEOTHERROOM("leaveOtherRoom"),
        REQUESTJOINOTHERROOM("requestJoinOtherRoom"),
        RESPONSEJOINOTHERROOM("responseJoinOtherRoom"),
        FINISHOTHERROOM("finishOtherRoom"),
        CANCELREQUESTJOINOTHERROOM("cancelRequestJoinOtherRoom"),

        INVITETIMEOUT("inviteTimeout"),
        INVITE("invite"),
        ANSWER_INVITE("answerInvite"),
        CANCEL_INVITE("cancelInvite"),
        EXCEPTIONALLEAVEOTHERROOM("exceptionalLeaveOtherRoom"),
        END_INVITE("endInvite");

        private String tag;

        TAG(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }
    }

    /**
     * Task reports are not error reports, so report gives them level 3.
     */
    public static void appTask(TAG tag, String detail, Object... context) {
        report(PREFIX_APP, tag, SUFFIX_TASK, detail, context);
    }

    /**
     * The argument is logged as the roomId value, not as a key list. The call resolves to the
     * varargs overload with keys "roomId|code" and the values (detail, 0).
     */
    public static void appRes(TAG tag, String detail) {
        appRes(tag, KEY_ROOMIDCODE, detail, CODE_SUCCESS);
    }

    public static void appRes(TAG tag, String detail, Object... context) {
        report(PREFIX_APP, tag, SUFFIX_RESULT, detail, context);
    }

    /**
     * The level comes from the error code alone. degradeLogLevel sees the code as a string, so the
     * level is 2 for the HTTP timeout or HTTP error code and 1 for any other. getCommonParams
     * appends "code|desc" to the keys and the code and reason to the values.
     */
    public static void appError(TAG tag, RTCErrorCode rce, String detail, Object... context) {
        Pair<String, Object[]> result = getCommonParams(rce, detail, context);
        report(PREFIX_APP, tag, SUFFIX_ERROR, degradeLogLevel("" + rce.getValue()), result.first, result.second);
    }

    /**
     * The call resolves to appError(TAG, int, String, Object...), which passes the caller's level
     * through unchanged instead of deriving one from the code.
     */
    public static void appError(TAG tag, int level, RTCErrorCode rce, String detail, Object... context) {
        Pair<String, Object[]> result = getCommonParams(rce, detail, context);
        appError(tag, level, result.first, result.second);
    }

    /**
     * The call resolves to the (TAG, int, String) overload. The report gets keys "code|desc", the
     * values (code, reason) and a level that degradeLogLevel chooses from the code.
     */
    public static void appError(TAG tag, RTCErrorCode rce) {
        appError(tag, rce.getValue(), rce.getReason());
    }
    
    /**
     * The call resolves to the (TAG, int, int, String) overload, which keeps the caller's level.
     */
    public static void appError(TAG tag, int level, RTCErrorCode rce) {
        appError(tag, level, rce.getValue(), rce.getReason());
    }

    public static void appError(TAG tag, int code, String detail) {
        // The code is turned into a string before degradeLogLevel so that it can match the string
        // forms of the HTTP codes.
        report(PREFIX_APP, tag, SUFFIX_ERROR, degradeLogLevel("" + code), "code|desc", code, detail);
    }

    public static void appError(TAG tag, int level, int code, String detail) {
        report(PREFIX_APP, tag, SUFFIX_ERROR, level, "code|desc", code, detail);
    }

    public static void appError(TAG tag, String detail, Object... context) {
        // The level is 2 if any context value's string form equals the HTTP timeout or HTTP error
        // code, else 1. The plain report overload would always use 1 for an error.
        report(PREFIX_APP, tag, SUFFIX_ERROR, degradeLogLevel(context), detail, context);
    }

    public static void appError(TAG tag, boolean degrade, String detail, Object... context) {
        if(!degrade) {
            appError(tag, detail, context);
        } else {
            report(PREFIX_APP, tag, SUFFIX_ERROR, degradeLogLevel(context), detail, context);
        }
    }

    // 含 HTTP 超时或 HTTP 错误码时日志级别降为 2，否则为 1
    private static int degradeLogLevel(Object... context) {
        int level = 1;
        // The check compares string forms, so an Integer code and a String holding the same digits
        // both match. Null entries are skipped, and the first match ends the scan. An empty
        // context leaves the level at 1.
        for (Object obj : context) {
            if (obj != null) {
                String objStr = obj.toString();
                if (objStr.equals("" + RTCErrorCode.RongRTCCodeHttpTimeoutError.getValue()) || objStr.equals("" + RTCErrorCode.RongRTCCodeHttpError.getValue())) {
                    level = 2;
                    break;
                }
            }
        }
        return level;
    }

    public static void appError(TAG tag, int level, String detail, Object... context) {
        report(PREFIX_APP, tag, SUFFIX_ERROR, level, detail, context);
    }

    public static void appOperate(TAG tag, String detail, Object... context) {
        report(PREFIX_APP, tag, SUFFIX_OPERATE, detail, context);
    }

    public static void appStatus(TAG tag, String detail, Object... context) {
        report(PREFIX_APP, tag, SUFFIX_STATUS, detail, context);
    }

    public static void libTask(TAG tag) {
        // Logs the single key "code" with the value 0 at level 3.
        report(PREFIX_LIB, tag, SUFFIX_TASK, KEY_CODE, CODE_SUCCESS);
    }

    public static void libTask(TAG tag, String detail, Object... context) {
        report(PREFIX_LIB, tag, SUFFIX_TASK, detail, context);
    }

    public static void libRes(TAG tag) {
        report(PREFIX_LIB, tag, SUFFIX_RESULT, KEY_CODE, CODE_SUCCESS);
    }

    public static void libRes(TAG tag, String detail) {
        // As in appRes, the argument becomes the roomId value under the keys "roomId|code", with 0
        // as the code.
        libRes(tag, KEY_ROOMIDCODE, detail, CODE_SUCCESS);
    }

    public static void libRes(TAG tag, String detail, Object... context) {
        report(PREFIX_LIB, tag, SUFFIX_RESULT, detail, context);
    }

    /**
     * Works like libError with an RTCErrorCode, but the level is fixed at 2 instead of the default
     * 1 for error reports.
     */
    public static void libErrorW(TAG tag, RTCErrorCode rce, String detail, Object... context) {
        Pair<String, Object[]> result = getCommonParams(rce, detail, context);
        libError(tag, 2, result.first, result.second);
    }

    /**
     * The call resolves to libError(TAG, String, Object...), so report sets level 1 from the error
     * suffix.
     */
    public static void libError(TAG tag, RTCErrorCode rce, String detail, Object... context) {
        Pair<String, Object[]> result = getCommonParams(rce, detail, context);
        libError(tag, result.first, result.second);
    }

    public static void libError(TAG tag, String detail, Object... context) {
        report(PREFIX_LIB, tag, SUFFIX_ERROR, detail, context);
    }

    public static void libError(TAG tag, int level, String detail, Object... context) {
        report(PREFIX_LIB, tag, SUFFIX_ERROR, level, detail, context);
    }

    /**
     * With degrade false, the level is report's fixed 1. With degrade true, it is 2 when a context
     * value matches the HTTP timeout or HTTP error code, and 1 otherwise.
     */
    public static void libError(TAG tag, boolean degrade, String detail, Object... context) {
        if(!degrade) {
            libError(tag, detail, context);
        } else {
            report(PREFIX_LIB, tag, SUFFIX_ERROR, degradeLogLevel(context), detail, context);
        }
    }

    public static void libStatus(TAG tag, String detail, Object... context) {
        report(PREFIX_LIB, tag, SUFFIX_STATUS, detail, context);
    }

    public static void report(String prefix, TAG tag, String suffix, String detail, Object... context) {
        // The suffix is compared by equals, so a caller passing its own "-E" string also gets
        // level 1. Every other suffix gets level 3.
        int level = SUFFIX_ERROR.equals(suffix) ? 1 : 3;
        // For example, PREFIX_LIB, ONFIRSTFRAME and SUFFIX_STATUS give the module
        // "L-onFirstFrame-S".
        write(level, prefix + tag.tag + suffix, detail, context);
    }

    /**
     * The level passes through unchanged, and nothing ties it to the suffix.
     */
    public static void report(String prefix, TAG tag, String suffix, int level, String detail, Object... context) {
        write(level, prefix + tag.tag + suffix, detail, context);
    }

    private static void write(int level, String module, String detail, Object... context) {
        LogSplitUtil.write(level, module, detail, context);
    }

    private static Pair<String, Object[]> getCommonParams(RTCErrorCode rce, String detail, Object... context) {
        // An empty detail gives "code|desc". A detail of "uid|" gives "uid|code|desc", and a
        // detail of "uid" also gives "uid|code|desc".
        String keys = TextUtils.isEmpty(detail) ? "code|desc" : detail + (detail.endsWith("|") ? "code|desc" : "|code|desc");
        Object[] values;
        // A null context adds no values. Otherwise Arrays.copyOf makes a new array two slots
        // longer, so the caller's array is left untouched.
        if (context != null) {
            values = Arrays.copyOf(context, context.length + 2);
        } else {
            values = new Object[2];
        }
        // The code and reason go last to line up with the trailing "code|desc" keys. The earlier
        // keys and values line up only if detail names one key per context entry.
        values[values.length-2] = rce.getValue();
        values[values.length-1] = rce.getReason();
        return Pair.create(keys, values);
    }

    /**
     * 流列表
     */
    public static String streamToString(List<? extends RCRTCStream> streamList) {
        // A null or empty list gives an empty string.
        if (streamList == null || streamList.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (RCRTCStream stream : streamList) {
            sb.append(stream.toString());
            sb.append(" , ");
        }
        String result = sb.toString();
        // Only the final character, the trailing space, is removed. Two streams printing as a and
        // b therefore give "a , b ,".
        return result.substring(0, result.length() - 1);
    }

    /**
     * 资源列表
     */
    public static String resourceToString(List<? extends IStreamResource> resourceList) {
        if (resourceList == null || resourceList.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (IStreamResource stream : resourceList) {
            sb.append(stream.toString());
            sb.append(" , ");
        }
        String result = sb.toString();
        // Uses the same separator format as streamToString.
        return result.substring(0, result.length() - 1);
    }

    /**
     * 上报远端用户资源的发布或取消发布
     *
     * @param isAdd    true 为发布，false 为取消发布
     * @param roomId
     * @param uid      远端用户 id
     * @param resource 远端用户的流
     */
    public static void reportRemoteUserResource(boolean isAdd, String roomId, String uid, List<RCRTCInputStream> resource) {
        // Both cases are reported as lib status at level 3 with the keys "uid|resource". Only the
        // TAG differs between publish and unpublish.
        if (isAdd) {
            libStatus(TAG.ONREMOTEUSERPUBLISHRESOURCE, "uid|resource", uid, streamToString(resource));
        } else {
            libStatus(TAG.ONREMOTEUSERUNPUBLISHRESOURCE, "uid|resource", uid, streamToString(resource));
        }
    }
}
