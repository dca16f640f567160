/*
 * Sends the HTTP signalling calls between this client and the RTC media server: the SDP offer
 * exchange, stream subscription, resolution change, room exit, live-audience subscribe and exit,
 * and MCU configuration. Most calls get their base URL from getMediaServer. It prefers a cluster
 * address reported by an earlier success, then an explicitly set URL, then an ordered candidate
 * list. That list is built from configuration or navigation data, expanded by solveAddress and
 * reordered by sniffer results. Several calls walk the list by index after a transport or parse
 * failure, and the offer and live-subscribe paths refresh a rejected token once through the IM
 * signal wrapper, tracked by the shared retry field.
 */
package cn.rongcloud.rtc.signal;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.AsyncResult;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.live.LiveSubscribeTools;
import cn.rongcloud.rtc.media.http.HttpClient;
import cn.rongcloud.rtc.media.http.Request;
import cn.rongcloud.rtc.media.http.Response;
import cn.rongcloud.rtc.proxy.message.messagebeans.ExchangeSDPDataResult;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.sniffer.SnifferInfo;
import cn.rongcloud.rtc.sniffer.SnifferListener;
import cn.rongcloud.rtc.sniffer.SnifferManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;
import cn.rongcloud.rtc.webrtc.ILocalVideoStreamResource;
import cn.rongcloud.rtc.webrtc.IRemoteVideoStreamResource;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import io.rong.common.RLog;
import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCoreListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps its own room token, live token, candidate list, cluster address and retry
 * counter. The explicitly set media URL and the resolved mediaServer are static, so every instance
 * shares them.
 */
public class MediaSignalWrapper {
    private static final String TAG = "MediaSignalWrapper";
    private static final String PREFIX_HTTPS = "https://";
    private static final String PREFIX_HTTP = "http://";
    /**
     * Compared with the engineType of each callEngine entry in the navigation data to pick the
     * entry whose mediaServer, backups, stream limit and timeout are read.
     */
    private static final int ENGINE_RTC = 4;
    /**
     * Sent as the RoomType header of live-audience subscribe requests in place of the caller's
     * room type.
     */
    private static final int LIVE_ROOM_TYPE = 2;

    private static final String HEAD_CLIENT_SESSION_ID = "Client-Session-Id";
    private static final String HEAD_REQUEST_ID = "Request-Id";
    /**
     * parseVoIPInfo adopts this value as the media server only when it contains the text http;
     * otherwise navigation data or the explicit URL decides.
     */
    private static String RONG_RTC_CONFIG_SERVER_URL = "MESERVER";
    /**
     * Static, so a URL set through setMediaServerUrl on any instance applies to all instances.
     * While non-empty it overrides navigation in parseVoIPInfo and is returned by getMediaServer
     * ahead of the candidate list.
     */
    private static String RONG_RTC_MEDIA_SERVER_URL = "";
    /**
     * Static base address last resolved by parseVoIPInfo. Sniffing in onIMConnectChanged only
     * starts while it is non-empty.
     */
    private static String mediaServer;
    /**
     * Success value of the resultCode field. Responses send the code as a string, so some handlers
     * parse it to an int and others compare it with the string "10000".
     */
    private static final int RESPONSE_OK = 10000;
    private static String EXIT = "/exit";
    private static String EXCHANGE_SDP = "/exchange";
    private final String SUBSCRIBE_SDP = "/subscribe";
    private final String SUBSCRIBE_LIVE_SDP = "/broadcast/subscribe ";
    private static String CHANGERESOLUTION = "/server/resolution/change";
    private final String EXIT_LIVE = "/broadcast/exit ";

    /**
     * 2 * 60 * 60 * 1000 = 7,200,000 ms, the shortest allowed gap between two sniffs.
     */
    private final int TWO_HOURS = 2 * 60 * 60 * 1000;
    private boolean isSniffing;
    /**
     * Starts at 0, so the first connection event that meets the other sniff conditions always
     * sniffs.
     */
    private long lastSnifferTime = 0;

    private String rtcToken;
    /**
     * Token for live-audience requests, used when getRequestBuilder is asked for an audience
     * request. It is fetched on demand by subscribeLive and cleared on live token errors and by
     * reset.
     */
    private String liveRtcToken;
    /**
     * Ordered candidate base URLs. The resolved address is tried first, and each later failure
     * moves to the entry at the next index, as long as needRetry allows it.
     */
    private String[] mOrderedMediaServer;
    /**
     * Counts token refreshes. The offer flow and the live-subscribe flow share it: a value above 0
     * means a refresh was already tried, so the next token error is final. It goes back to 0 on
     * success or on a final failure.
     */
    private int retry;
    /**
     * Base URL of the server cluster from the last successful offer or live subscribe.
     * changeMediaServer2ClusterId stores it already expanded to URL form, and while it is
     * non-empty getMediaServer returns it before any other source.
     */
    private String clusterId;
    /**
     * Position in the candidate list that sniffed hosts are inserted in front of. Only the sniff
     * result handler assigns it.
     */
    private int mediaServerIndex;
    /**
     * Read from navigation; 0 means no value was reported, and getMaxStreamCount then returns 30.
     */
    private int maxStreamCount;
    private IUpdateUdpObfuscationKeyListener mObfuscationKeyListener;
    private IMSignalWrapper mImSignal;

    /**
     * retry starts at 0. The IM wrapper supplies the user id and fresh tokens, and the listener
     * receives keys sent in server responses. No server address is resolved here: that happens on
     * the first connection event or on the first getMediaServer call.
     */
    public MediaSignalWrapper(IMSignalWrapper imSignal, IUpdateUdpObfuscationKeyListener listener) {
        retry = 0;
        mObfuscationKeyListener = listener;
        mImSignal = imSignal;
    }

    public String getLiveRtcToken() {
        return liveRtcToken;
    }

    public String getRtcToken() {
        return rtcToken;
    }

    /**
     * Logs only whether the token is empty and never its value. Later room requests read the token
     * set here, both in their bodies and in the Token header.
     */
    public void setRtcToken(String rtcToken) {
        FinLog.i(TAG, "setRtcToken :: " + (TextUtils.isEmpty(rtcToken) ? "empty" : "***"));
        this.rtcToken = rtcToken;
    }

    /**
     * Set media server address
     *
     * @param address it is a domain or url address
     */
    public void setMediaServerUrl(String address) {
        // Takes effect on the next lookup, because getMediaServer and parseVoIPInfo read this
        // field each time. getMediaServer returns it as given, while parseVoIPInfo expands it to
        // http and https forms through solveAddress.
        RONG_RTC_MEDIA_SERVER_URL = address;
        FinLog.d(TAG, "setMediaServerUrl as:: " + address);
    }

    private String getMediaServer() {
        if (!TextUtils.isEmpty(clusterId)) {
            return clusterId;
        } else if (!TextUtils.isEmpty(RONG_RTC_MEDIA_SERVER_URL)) {
            return RONG_RTC_MEDIA_SERVER_URL;
        } else if (mOrderedMediaServer == null || mOrderedMediaServer.length == 0) {
            FinLog.i(TAG, "getMediaServer() return null !");
            parseVoIPInfo();
            if (mOrderedMediaServer == null || mOrderedMediaServer.length == 0) {
                return null;
            }
        }
        String address = "";
        // Returns the first non-empty entry, or an empty string when every entry is empty.
        for (int i = 0; i < mOrderedMediaServer.length; i++) {
            if (!TextUtils.isEmpty(mOrderedMediaServer[i])) {
                address = mOrderedMediaServer[i];
                break;
            }
        }
        FinLog.i(TAG, "Valid media server address :" + address);

        return address;
    }

    /**
     * IM connect status changed, and do the sniffer if it meets the sniffer condition.
     *
     * @param status {@link IRongCoreListener.ConnectionStatusListener.ConnectionStatus}
     */
    public void onIMConnectChanged(IRongCoreListener.ConnectionStatusListener.ConnectionStatus status) {
        RLog.i(TAG, "onIMConnectChanged status " + status);

        // Navigation is parsed at most once per instance here. Once the list exists, even as an
        // empty array, later connects leave it alone.
        if (mOrderedMediaServer == null
                && status == IRongCoreListener.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            parseVoIPInfo();
        }

        // A sniff runs only when at least two hours have passed since the last one, the IM link is
        // connected, the engine is not in a room and mediaServer is known. lastSnifferTime is
        // stamped before the asynchronous call, so a failed sniff also waits the full interval.
        boolean sniff = System.currentTimeMillis() - lastSnifferTime >= TWO_HOURS;
        if (sniff && status == IRongCoreListener.ConnectionStatusListener.ConnectionStatus.CONNECTED
                && !RTCEngineImpl.getInstance().isInRoom()
                && !TextUtils.isEmpty(mediaServer)) {
            RLog.i(TAG, "onIMConnectChanged sniff ");
            isSniffing = true;
            lastSnifferTime = System.currentTimeMillis();
            SnifferManager.getInstance().snifferServer(mediaServer, new SnifferListener() {
                @Override
                public void onSuccess(SnifferInfo info) {
                    RLog.i(TAG, "sniff success() :");
                    printOrderedServer("before sniff host add ", mOrderedMediaServer);
                    try {
                        // Sniffed hosts go first, followed by the old entries from
                        // mediaServerIndex onward. For example, with 4 old entries,
                        // mediaServerIndex 1 and 2 sniffed hosts, the new array has 4 - 1 + 2 = 5
                        // slots: the hosts at 0 and 1, and old entries 1 to 3 at 2 to 4.
                        String[] newArray = new String[mOrderedMediaServer.length - mediaServerIndex + info.getOrderedHosts().size()];
                        String[] hosts = info.getOrderedHosts().toArray(new String[0]);
                        System.arraycopy(hosts, 0, newArray, 0, hosts.length);
                        System.arraycopy(mOrderedMediaServer, mediaServerIndex, newArray, hosts.length, mOrderedMediaServer.length - mediaServerIndex);
                        // The next sniff copies old entries only from this index onward, so it
                        // replaces the hosts added by this sniff instead of stacking on them.
                        mediaServerIndex = hosts.length;
                        mOrderedMediaServer = newArray;
                    } catch (Exception e) {
                        FinLog.e(TAG, "handle sniffer result error: " + e.getMessage());
                    }
                    printOrderedServer("after sniff host add ", mOrderedMediaServer);
                    isSniffing = false;
                }

                @Override
                public void onFailed() {
                    isSniffing = false;
                    RLog.i(TAG, "sniff failed()");
                }
            });
        }
    }

    /**
     * Fills mediaServer, the candidate list, maxStreamCount and possibly the HTTP connect timeout.
     * A configured or explicit URL wins over navigation data. Otherwise the IM library's
     * navigation JSON is read, and the callEngine entry for the RTC engine gives the primary
     * server and its backups. Any exception is logged and leaves whatever state was already
     * assigned.
     */
    private void parseVoIPInfo() {
        if (RONG_RTC_CONFIG_SERVER_URL.contains("http")) {
            mediaServer = RONG_RTC_CONFIG_SERVER_URL;
            FinLog.i(TAG, "Change mediaServer as configured: " + mediaServer);
        }
        if (!TextUtils.isEmpty(RONG_RTC_MEDIA_SERVER_URL)) {
            mediaServer = RONG_RTC_MEDIA_SERVER_URL;
            FinLog.i(TAG, "Change mediaServer as set: " + mediaServer);
        }
        // A configured or explicit URL skips navigation entirely. It becomes the only candidate
        // and is expanded into URL form, and the head of the expanded list becomes mediaServer.
        if (!TextUtils.isEmpty(mediaServer)) {
            mOrderedMediaServer = new String[1];
            mOrderedMediaServer[0] = mediaServer;
            mediaServer = solveAddress();
            return;
        }
        try {
            // Navigation JSON held by the IM library. When it is empty the error is logged and the
            // current state is kept.
            String info = IMLibRTCClient.getInstance().getVoIPInfo();
            if (TextUtils.isEmpty(info)) {
                FinLog.e(TAG, "Can't get VoIP info: please check whether is VoIP service available!!");
                return;
            }
            ReportUtil.libStatus(ReportUtil.TAG.RTCNAVIDATA, "navi", info);
            JSONObject messageObject = new JSONObject(info);
            JSONArray engines = messageObject.getJSONArray("callEngine");
            boolean isRTCEngine = false;
            // Each matching entry overwrites the fields set by the previous one, so if several
            // entries match, the last one wins.
            for (int i = 0; i < engines.length(); i++) {
                JSONObject callEngine = (JSONObject) engines.get(i);
                if (callEngine.getInt("engineType") == ENGINE_RTC) {
                    mediaServer = callEngine.getString("mediaServer");
                    mOrderedMediaServer = new String[1];
                    mOrderedMediaServer[0] = mediaServer;
                    // maxStreamCount is read with getInt, which throws if it is absent. The catch
                    // below is then reached after mediaServer and the one-entry list are already
                    // set, with the backups and the address expansion skipped.
                    maxStreamCount = callEngine.getInt("maxStreamCount");
                    isRTCEngine = true;
                    // Backups are appended after the primary in the order given. For example,
                    // primary p with backups [b1, b2] gives [p, b1, b2] before expansion.
                    JSONArray backupMediaServers = callEngine.optJSONArray("backupMediaServer");
                    FinLog.i(TAG, "backupMediaServers::" + backupMediaServers);
                    if (backupMediaServers != null) {
                        int backupServerCount = backupMediaServers.length();
                        int mediaServerCount = mOrderedMediaServer.length;
                        String[] newArray = new String[mediaServerCount + backupServerCount];
                        for (int j = 0; j < mediaServerCount; j++) {
                            newArray[j] = mOrderedMediaServer[j];
                        }
                        for (int j = 0; j < backupServerCount; j++) {
                            newArray[mediaServerCount + j] = backupMediaServers.optString(j);
                        }
                        mOrderedMediaServer = newArray;
                    }

                    String key = "timeOut";
                    if (callEngine.has(key)) {
                        // The value is in seconds and applies to the shared HttpClient. For
                        // example, 5 sets CONNECT_TIME_OUT to 5000 ms for every later request;
                        // zero or negative values are ignored.
                        int timeOut = callEngine.optInt(key);
                        if (timeOut > 0) {
                            FinLog.d(TAG, "change timeOut as nav config : " + timeOut);
                            HttpClient.getDefault().CONNECT_TIME_OUT = timeOut * 1000;
                        }
                    }
                    // Expansion runs after the backups are appended, so every candidate gets both
                    // URL forms. mediaServer becomes the new head.
                    mediaServer = solveAddress();
                    printOrderedServer("nav parseVoIPInfo end ", mOrderedMediaServer);
                }
            }
            if (!isRTCEngine) {
                FinLog.e(TAG, "Current selection is not RTC Engine. Please check navigation settings:: " + info);
            }
        } catch (Exception e) {
            FinLog.e(TAG, "parseVoIPInfo error: " + e.getMessage());
        }
    }

    /**
     * Joins the entries with ", " and cuts the trailing separator, so ["a", "b"] is logged as "a,
     * b".
     */
    private void printOrderedServer(String action, String[] array) {
        if (array == null) {
            FinLog.i(TAG, "printOrderedServer orderedServer is null!");
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String s : array) {
            sb.append(s);
            sb.append(", ");
        }
        FinLog.i(TAG, action + "printOrderedServer: " + sb.substring(0, sb.length() - 2));
    }

    private String solveAddress() {
        if (mOrderedMediaServer != null) {
            List<String> serverList = new ArrayList<>();
            for (int i = 0; i < mOrderedMediaServer.length; i++) {
                String media = mOrderedMediaServer[i];
                // An entry containing http anywhere counts as a full URL. A bare host gets both
                // forms, http first, so the plain form is tried before the secure one.
                if (!media.contains("http")) {
                    // Each add is guarded by contains, so only the first occurrence of a URL
                    // survives and later duplicates are skipped.
                    if (!serverList.contains(PREFIX_HTTP + media)) {
                        serverList.add(PREFIX_HTTP + media);
                    }
                    if (!serverList.contains(PREFIX_HTTPS + media)) {
                        serverList.add(PREFIX_HTTPS + media);
                    }
                } else {
                    if (!serverList.contains(media)) {
                        serverList.add(media);
                    }
                }
            }
            mOrderedMediaServer = new String[serverList.size()];
            for (int i = 0; i < mOrderedMediaServer.length; i++) {
                mOrderedMediaServer[i] = serverList.get(i);
            }

            FinLog.d(TAG, "mOrderedMediaServer = " + Arrays.toString(mOrderedMediaServer));
            // Callers store this head as mediaServer or clusterId.
            return mOrderedMediaServer[0];
        }
        // With no list there is nothing to expand, so the current mediaServer is returned
        // unchanged.
        return mediaServer;
    }

    public void sendSDPOffer(String rtcRoomId,
                             SessionDescription sessionDescription,
                             String sessionId,
                             List<? extends IStreamResource> localStreamList,
                             List<? extends IStreamResource> remoteStreamList,
                             RCRTCRoomType roomType,
                             String autoMixJSON,
                             String mediaRole,
                             final IRCRTCResultDataCallback<ExchangeSDPDataResult> callback) {
        // Resolves the address once and starts at backup index 0, so the first failure moves on to
        // mOrderedMediaServer[1]. The room type object is split into the int room type and media
        // type that the worker and the token refresh use.
        sendSDPOffer(rtcRoomId, sessionDescription, getMediaServer(), false, sessionId, getBackupMediaServerIndex(),
                localStreamList, remoteStreamList, roomType.getRoomType(),
                roomType.getMediaType(), autoMixJSON, mediaRole, callback);
    }

    /**
     * Recursive worker. Each backup retry or token refresh calls it again with a new address,
     * index or token, reusing the same offer, stream lists and callback. isRetryRequest only
     * affects the report.
     */
    private void sendSDPOffer(final String rtcRoomId,
                              final SessionDescription sessionDescription,
                              final String roomAddress,
                              final boolean isRetryRequest,
                              final String sessionId,
                              final int backupMediaServerIndex,
                              List<? extends IStreamResource> localStreamList,
                              List<? extends IStreamResource> remoteStreamList,
                              int roomType,
                              int mediaType,
                              String autoMixJSON,
                              String mediaRole,
                              final IRCRTCResultDataCallback<ExchangeSDPDataResult> callback) {
        // Both precondition checks fail through the callback before any HTTP call is made.
        if (TextUtils.isEmpty(rtcRoomId)) {
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeNotInRoom);
            }
            return;
        }
        if (TextUtils.isEmpty(rtcToken)) {
            ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE,
                    "roomId|code|desc",
                    rtcRoomId, RTCErrorCode.RongRTCCodeRTCTokenIsNull.getValue(),
                    RTCErrorCode.RongRTCCodeRTCTokenIsNull.getReason());
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeRTCTokenIsNull);
            }
            return;
        }
        JSONObject sdpInfo = new JSONObject();
        try {

            JSONObject sdp = new JSONObject();
            // The extend block carries the per-track resolutions, the audio scenario and the
            // optional role; see getExtentInfo.
            JSONObject extendInfo = getExtentInfo(localStreamList, mediaRole);
            JSONArray subscribesList = parseSubscribeList(remoteStreamList);
            ReportUtil.libTask(ReportUtil.TAG.SDPEXCHANGE,
                    "roomId|mediaUrl|isRetry|subList|sdp",
                    rtcRoomId, roomAddress, isRetryRequest, subscribesList.toString(), sessionDescription.toJsonString());
            // The SDP type enum name is sent lowercased, so OFFER is sent as "offer".
            sdp.put("type", sessionDescription.type.name().toLowerCase());
            sdp.put("sdp", sessionDescription.description);
            sdpInfo.put("sdp", sdp);
            sdpInfo.put("subscribeList", subscribesList);
            sdpInfo.put("resolutionInfo", getResolutionInfo(localStreamList));
            sdpInfo.put("token", rtcToken);
            sdpInfo.put("extend", extendInfo);

            // pushOtherRooms is sent only for the two live room types. The auto-mix string must
            // parse as a JSON array, otherwise the JSONException branch reports a parameter error
            // and no request is sent.
            if ((roomType == RCRTCRoomType.LIVE_AUDIO.getRoomType() || roomType == RCRTCRoomType.LIVE_AUDIO_VIDEO.getRoomType())
                    && !TextUtils.isEmpty(autoMixJSON)) {
                JSONArray autoMixArray = new JSONArray(autoMixJSON);
                sdpInfo.put("pushOtherRooms", autoMixArray);
                FinLog.i(TAG, "sendSDPOffer autoMixJSON: " + autoMixJSON);
                ReportUtil.libStatus(ReportUtil.TAG.SDPEXCHANGE,
                        "pushOtherRooms",
                        autoMixJSON);
            }

            FinLog.i(TAG, "sendSDPOffer extend: " + extendInfo);
        } catch (JSONException e) {
            e.printStackTrace();
            ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE,
                    "roomId|code|desc",
                    rtcRoomId, RTCErrorCode.RongRTCCodeParameterError.getValue(), e.getMessage());
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }
        // The four-argument getRequest always uses the room token, never the live one.
        Request request = getRequest(rtcRoomId, roomType, sessionId, EXCHANGE_SDP, roomAddress, sdpInfo);
        HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
            @Override
            public void onResponse(final String result) {
                try {
                    JSONObject res = new JSONObject(result);
                    // resultCode arrives as a string. A non-numeric value throws
                    // NumberFormatException, which is caught by the generic branch and reported as
                    // UnknownError with no backup retry.
                    int resultCode = Integer.parseInt(res.getString("resultCode"));
                    if (RESPONSE_OK == resultCode) {
                        // Success clears the token refresh counter. It may also switch later
                        // requests to the cluster the server reports.
                        retry = 0;
                        changeMediaServer2ClusterId(res);
                        JSONObject sdp = res.getJSONObject("sdp");
                        String descriptionSdp = sdp.getString("sdp");
                        String type = sdp.getString("type");
                        // Defaults to ANSWER. Only the exact string "offer" gives OFFER; any other
                        // value, including unknown ones, stays ANSWER.
                        SessionDescription.Type answer = SessionDescription.Type.ANSWER;
                        if (!TextUtils.isEmpty(type)) {
                            if (type.equals("answer")) {
                                answer = SessionDescription.Type.ANSWER;
                            } else if (type.equals("offer")) {
                                answer = SessionDescription.Type.OFFER;
                            }
                        }
                        SessionDescription sessionDescription = new SessionDescription(answer, descriptionSdp);

                        // publishList is required here. getJSONArray throws if it is absent, which
                        // sends the flow to the JSON error branch and so to the next candidate
                        // server.
                        JSONArray publishList = res.getJSONArray("publishList");
                        FinLog.d(TAG, "sendSDPOffer success res = \n" + publishList.toString());
                        String liveUrl = "";
                        JSONObject urls = null;
                        // urls is optional. Its JSON text is used only in the report, while the
                        // object itself goes into the result.
                        if (res.has("urls")) {
                            urls = res.optJSONObject("urls");
                            if (urls != null) {
                                liveUrl = urls.toString();
                            }
                        }

                        JSONArray mcuPublishList = null;
                        // Any key in the response is handed to the listener before the callback
                        // runs.
                        parseUDPObfuscation(res);
                        List<MediaResourceInfo> publish = parsePublishList(publishList);
                        List<MediaResourceInfo> mcuPublish = null;
                        if (res.has("mcuPublishList")) {
                            mcuPublishList = res.getJSONArray("mcuPublishList");
                            mcuPublish = parsePublishList(mcuPublishList);
                        }
                        // the report carries the MCU publish list when the server sent one
                        ReportUtil.libRes(ReportUtil.TAG.SDPEXCHANGE,
                                "roomId|liveInfo|clusterId|code|pubList|sdp",
                                rtcRoomId, liveUrl, clusterId, 0,
                                (mcuPublishList != null ? mcuPublishList : publishList).toString(),
                                sessionDescription.toJsonString());
                        if (callback != null) {
                            ExchangeSDPDataResult exchangeResult = new ExchangeSDPDataResult(sessionDescription,
                                    publish, urls, mcuPublish);
                            callback.onSuccess(exchangeResult);
                        }
                    } else {
                        RTCErrorCode errorCode = RTCErrorCode.valueOf(resultCode);
                        if (errorCode == RTCErrorCode.RongRTCCodeTokenInvalid) {
                            ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE,
                                    "roomId|code|desc",
                                    rtcRoomId, errorCode.getValue(), result);
                            // A value above 0 means this response answers a resend made after a
                            // refresh, so a second invalid token is final.
                            if (retry > 0) {
                                retry = 0;
                                if (callback != null) {
                                    callback.onFailed(RTCErrorCode.RongRTCCodeTokenInvalid);
                                }
                            } else {
                                retry++;
                                // Fetches a token synchronously on the HTTP callback thread. On
                                // success the new value replaces rtcToken for this resend and for
                                // every later request.
                                AsyncResult<String> asyncResult = mImSignal
                                        .syncGetRTCToken(rtcRoomId, roomType, mediaType);
                                if (asyncResult.isFailed()) {
                                    retry = 0;
                                    if (callback != null) {
                                        callback.onFailed(asyncResult.getErrorCode());
                                    }
                                    return;
                                }
                                rtcToken = asyncResult.getData();
                                // The resend goes to the same address and slot with the new token.
                                // A success resets retry for the next cycle.
                                sendSDPOffer(rtcRoomId, sessionDescription, roomAddress, isRetryRequest, sessionId, backupMediaServerIndex,
                                        localStreamList, remoteStreamList, roomType, mediaType,
                                        autoMixJSON, mediaRole, callback);
                            }
                        } else {
                            ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE,
                                    "roomId|code|desc",
                                    rtcRoomId, errorCode.getValue(), result);
                            if (callback != null) {
                                callback.onFailed(errorCode);
                            }
                        }
                    }
                } catch (JSONException e) {
                    ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE,
                            "roomId|code|desc",
                            rtcRoomId, RTCErrorCode.JsonParseError.getValue(), "Exception: " + e.getMessage() + " , result: " + result);

                    // A body that is not valid JSON, or that lacks a required field, is treated
                    // like a server failure and retried on the next candidate; with none left,
                    // JsonParseError is reported.
                    retrySendSDPOffer(rtcRoomId, sessionDescription, sessionId, backupMediaServerIndex, RTCErrorCode.JsonParseError,
                            localStreamList, remoteStreamList,
                            roomType, mediaType,
                            autoMixJSON, mediaRole, callback);
                } catch (Exception e) {
                    ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE,
                            "roomId|code|desc",
                            rtcRoomId, RTCErrorCode.UnknownError.getValue(), "Exception: " + e.getMessage() + " , result: " + result);
                    if (callback != null) {
                        callback.onFailed(RTCErrorCode.UnknownError);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode) {
                ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE, 2,
                        "roomId|code|desc",
                        new Object[]{rtcRoomId, errorCode, "sendSDPOffer onFailure"});

                // Transport failures also move on to the next candidate. Once the list is
                // exhausted, the HTTP code is mapped to an RTCErrorCode.
                RTCErrorCode error = RTCErrorCode.valueOf(errorCode);
                retrySendSDPOffer(rtcRoomId, sessionDescription, sessionId,
                        backupMediaServerIndex, error, localStreamList, remoteStreamList,
                        roomType, mediaType,
                        autoMixJSON, mediaRole, callback);
            }
        });
    }

    /**
     * Unlike the offer path, subscription has no backup-server retry and no token refresh: every
     * failure, whether transport, parse or server code, goes straight to the callback. Note the
     * argument order: remote streams come before local ones.
     */
    public void subscribeSDP(String rtcRoomId, RCRTCRoomType roomType, String sessionId, List<? extends IStreamResource> remoteStreamList, List<? extends IStreamResource> localStreamList, IRCRTCResultDataCallback<SessionDescription> resultCallback) {
        subscribe(rtcRoomId, roomType, sessionId, getMediaServer(), remoteStreamList, localStreamList, resultCallback);
    }

    private void subscribe(final String rtcRoomId,
                           RCRTCRoomType roomType,
                           final String sessionId,
                           final String roomAddress,
                           final List<? extends IStreamResource> remoteStreamList,
                           final List<? extends IStreamResource> localStreamList,
                           final IRCRTCResultDataCallback<SessionDescription> callback) {
        if (TextUtils.isEmpty(rtcRoomId)) {
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeNotInRoom);
            }
            return;
        }
        if (TextUtils.isEmpty(rtcToken)) {
            ReportUtil.libError(ReportUtil.TAG.SUBSCRIBEAVSTREAM,
                    "code|desc",
                    RTCErrorCode.RongRTCCodeRTCTokenIsNull.getValue(),
                    RTCErrorCode.RongRTCCodeRTCTokenIsNull.getReason());
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeRTCTokenIsNull);
            }
            return;
        }
        JSONObject stream = new JSONObject();
        try {
            JSONArray subscribesList = parseSubscribeList(remoteStreamList);
            ReportUtil.libTask(ReportUtil.TAG.SUBSCRIBEAVSTREAM,
                    "roomId|mediaUrl|subList",
                    rtcRoomId, roomAddress, subscribesList.toString());
            stream.put("subscribeList", subscribesList);
            // Local video resolutions are sent as a map keyed by stream id. An empty local list
            // sends {}.
            stream.put("resolutionInfo", getResolutionInfo(localStreamList));
            stream.put("token", rtcToken);
            FinLog.i(TAG, "subscribe subscribeList: " + subscribesList);
        } catch (JSONException e) {
            ReportUtil.libError(ReportUtil.TAG.SUBSCRIBEAVSTREAM,
                    "roomId|code|desc",
                    rtcRoomId, RTCErrorCode.RongRTCCodeParameterError.getValue(), e.getMessage());
            e.printStackTrace();
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }
        Request request = getRequest(rtcRoomId, roomType.getRoomType(), sessionId, SUBSCRIBE_SDP, roomAddress, stream);
        HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject response = new JSONObject(result);
                    // A non-numeric code throws NumberFormatException and ends up reported as
                    // UnknownError.
                    int status = Integer.parseInt(response.getString("resultCode"));
                    SessionDescription sessionDescription;
                    if (RESPONSE_OK == status) {
                        FinLog.d(TAG, "subscribe sdp success");
                        JSONObject sdp = response.getJSONObject("sdp");
                        String descriptionSdp = sdp.getString("sdp");
                        String type = sdp.getString("type");
                        SessionDescription.Type answer = SessionDescription.Type.ANSWER;
                        if (!TextUtils.isEmpty(type)) {
                            if (type.equals("answer")) {
                                answer = SessionDescription.Type.ANSWER;
                            } else if (type.equals("offer")) {
                                answer = SessionDescription.Type.OFFER;
                            }
                        }
                        sessionDescription = new SessionDescription(answer, descriptionSdp);

                        ReportUtil.libRes(ReportUtil.TAG.SUBSCRIBEAVSTREAM,
                                "roomId|code|SDP",
                                rtcRoomId, 0, sdp.toString());
                        // Subscription responses may also carry a new key for the listener, which
                        // is passed on before success is reported.
                        parseUDPObfuscation(response);
                        if (callback != null) {
                            callback.onSuccess(sessionDescription);
                        }
                    } else {
                        RTCErrorCode errorCode = RTCErrorCode.valueOf(status);
                        ReportUtil.libError(ReportUtil.TAG.SUBSCRIBEAVSTREAM,
                                "roomId|code|desc",
                                rtcRoomId, errorCode.getValue(), result);
                        if (callback != null) {
                            callback.onFailed(errorCode);
                        }
                    }
                } catch (JSONException e) {
                    ReportUtil.libError(ReportUtil.TAG.SUBSCRIBEAVSTREAM,
                            "roomId|code|desc",
                            rtcRoomId, RTCErrorCode.JsonParseError.getValue(), "Exception: " + e.getMessage() + " , result: " + result);
                    if (callback != null) {
                        callback.onFailed(RTCErrorCode.JsonParseError);
                    }
                } catch (Exception e) {
                    ReportUtil.libError(ReportUtil.TAG.SUBSCRIBEAVSTREAM,
                            "roomId|code|desc",
                            rtcRoomId, RTCErrorCode.UnknownError.getValue(), "Exception: " + e.getMessage() + " , result: " + result);
                    if (callback != null) {
                        callback.onFailed(RTCErrorCode.UnknownError);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode) {
                ReportUtil.libError(ReportUtil.TAG.SUBSCRIBEAVSTREAM, 2,
                        "roomId|code|desc",
                        new Object[]{rtcRoomId, errorCode, "HttpRequest Failed"});
                if (callback != null) {
                    // HTTP error codes are mapped directly to RTCErrorCode.
                    callback.onFailed(RTCErrorCode.valueOf(errorCode));
                }
            }
        });
    }


    /**
     * Wraps changeResolution, which hands back the raw body, and reads resultCode here. 10000
     * means success, any other code is mapped through RTCErrorCode, and a body that fails to parse
     * is reported as a parameter error.
     */
    public void onResolutionChanged(String rtcRoomId,
                                    RCRTCRoomType roomType,
                                    String sessionId,
                                    List<? extends IStreamResource> localStreamList,
                                    IRCRTCResultCallback callback) {
        // Index -1 lets the first transport failure retry at mOrderedMediaServer[0], because
        // needRetry(-1) only needs a non-empty list. With 3 candidates, entries 0, 1 and 2 can be
        // tried after the initial address.
        changeResolution(rtcRoomId, roomType.getRoomType(), sessionId, getMediaServer(), localStreamList, -1, new IRCRTCResultDataCallback<String>() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject entity = new JSONObject(data);
                    int resultCode = Integer.parseInt(entity.getString("resultCode"));
                    if (RESPONSE_OK == resultCode) {
                        FinLog.v(TAG, "onResolutionChanged() success");
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        FinLog.v(TAG, "onResolutionChanged() failed errorCode: " + RTCErrorCode.valueOf(resultCode));
                        if (callback != null) {
                            callback.onFailed(RTCErrorCode.valueOf(resultCode));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
                    }
                }
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                FinLog.v(TAG, "onResolutionChanged() onFailure() errorCode: " + errorCode);
                if (callback != null) {
                    callback.onFailed(errorCode);
                }
            }
        });
    }


    /**
     * Only transport failures walk the candidate list. Any response body, including one carrying a
     * server error code, is passed up unchanged for the caller to judge.
     */
    private void changeResolution(final String rtcRoomId, final int roomType, final String sessionId, final String
            roomAddress, List<? extends IStreamResource> localStreamList, final int backupMediaServerIndex, final IRCRTCResultDataCallback<String> callback) {
        JSONObject body = new JSONObject();
        try {
            JSONObject resolutionInfo = getResolutionInfo(localStreamList);
            body.put("resolutionInfo", resolutionInfo);
            FinLog.i(TAG, "changeResolution:: " + body.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }
        // Built with isLiveAudience false, so the room token goes in the header; the body holds
        // only resolutionInfo.
        Request request = getRequest(rtcRoomId, roomType, sessionId, CHANGERESOLUTION, roomAddress, body, false);
        HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
            @Override
            public void onResponse(String data) {
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                if (needRetry(backupMediaServerIndex)) {
                    changeResolution(rtcRoomId, roomType, sessionId,
                            mOrderedMediaServer[backupMediaServerIndex + 1],
                            localStreamList, backupMediaServerIndex + 1, callback);
                } else {
                    if (callback != null) {
                        callback.onFailed(RTCErrorCode.valueOf(errorCode));
                    }
                }
            }
        });
    }


    public void quit(final String rtcRoomId,
                     RCRTCRoomType roomType,
                     final String sessionId,
                     final IRCRTCResultCallback callback) {
        // Resolves the address once. The token comes from getRtcToken at send time.
        quit(rtcRoomId, roomType.getRoomType(), sessionId, getMediaServer(), callback);
    }

    private void quit(final String rtcRoomId,
                      int roomType,
                      final String sessionId,
                      String roomAddress,
                      final IRCRTCResultCallback callback) {
        // An empty room id fails at once, and callback is used here without a null check, so it
        // must be non-null for this case.
        if (TextUtils.isEmpty(rtcRoomId)) {
            callback.onFailed(RTCErrorCode.RongRTCCodeNotInRoom);
            return;
        }
        ReportUtil.libTask(ReportUtil.TAG.LEAVEROOM, "roomId|mediaUrl ", rtcRoomId, roomAddress);
        JSONObject body = new JSONObject();
        try {
            // The token goes in the body as well as in the Token header.
            body.put("token", getRtcToken());
        } catch (JSONException e) {
            e.printStackTrace();
            ReportUtil.libError(ReportUtil.TAG.LEAVEROOM, RTCErrorCode.RongRTCCodeParameterError, "roomId", rtcRoomId);
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
        }

        // Sent through request(), so transport failures move to later candidates starting after
        // index 0. Responses with a server error code are not retried.
        request(rtcRoomId, roomType, sessionId, EXIT, roomAddress, body, false, getBackupMediaServerIndex(), new HttpClient.ResultCallback() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject res = new JSONObject(result);
                    String resultCode = res.getString("resultCode");
                    // Compared as strings with "10000", so the code is never parsed on the success
                    // path.
                    if (resultCode.equals(RESPONSE_OK + "")) {
                        ReportUtil.libRes(ReportUtil.TAG.LEAVEROOM, rtcRoomId);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        ReportUtil.libError(ReportUtil.TAG.LEAVEROOM,
                                "roomId|code|desc",
                                rtcRoomId, resultCode, "Server Result: " + result);
                        if (callback != null) {
                            // A non-numeric code leaves -1, which is then passed to
                            // RTCErrorCode.valueOf.
                            int code = -1;
                            try {
                                code = Integer.valueOf(resultCode);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            callback.onFailed(RTCErrorCode.valueOf(code));
                        }
                    }
                } catch (JSONException e) {
                    ReportUtil.libError(ReportUtil.TAG.LEAVEROOM,
                            "roomId|code|desc",
                            rtcRoomId, RTCErrorCode.JsonParseError.getValue(), "JSONException:" + e.getMessage());
                    if (callback != null) {
                        callback.onFailed(RTCErrorCode.JsonParseError);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode) {
                ReportUtil.libError(ReportUtil.TAG.LEAVEROOM,
                        "roomId|code|desc",
                        rtcRoomId, errorCode, "Http Request Failed");
                if (callback != null) {
                    callback.onFailed(RTCErrorCode.valueOf(errorCode));
                }
            }
        });

    }

    /**
     * Blocking counterpart of request(). On HTTP success it returns the body as data. Otherwise it
     * recursively tries the next candidate, and once needRetry fails it turns the last response
     * code into an error result.
     */
    private AsyncResult<String> syncRequest(String rtcRoomId,
                                            int roomType,
                                            String sessionId,
                                            String command,
                                            String roomAddress,
                                            JSONObject body,
                                            boolean isLiveAudience,
                                            int backupMediaServerIndex) {
        Request request = getRequest(rtcRoomId, roomType, sessionId, command, roomAddress, body, isLiveAudience);
        Response response = HttpClient.getDefault().syncRequest(request);
        if (response.isSuccess()) {
            String data = response.getData();
            return AsyncResult.create(data).getResult();
        }

        if (needRetry(backupMediaServerIndex)) {
            return syncRequest(rtcRoomId, roomType, sessionId, command,
                    mOrderedMediaServer[backupMediaServerIndex + 1],
                    body, isLiveAudience, backupMediaServerIndex + 1);

        } else {
            return AsyncResult.create(RTCErrorCode.valueOf(response.getResponseCode())).getResult();
        }
    }

    /**
     * Asynchronous relay that forwards any response body unchanged and retries only transport
     * failures, each time with the index plus one. For example, with four candidates and index 0
     * it can try the given address, then entries 1, 2 and 3, and after that the caller gets the
     * last error code.
     */
    private void request(String rtcRoomId,
                         int roomType,
                         String sessionId,
                         String command,
                         String roomAddress,
                         JSONObject body,
                         boolean isLiveAudience,
                         int backupMediaServerIndex,
                         HttpClient.ResultCallback callback) {
        Request request = getRequest(rtcRoomId, roomType, sessionId, command, roomAddress, body, isLiveAudience);
        HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
            @Override
            public void onResponse(String value) {
                if (callback != null) {
                    callback.onResponse(value);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                if (needRetry(backupMediaServerIndex)) {
                    request(rtcRoomId, roomType, sessionId, command,
                            mOrderedMediaServer[backupMediaServerIndex + 1], body,
                            isLiveAudience, backupMediaServerIndex + 1, callback);
                } else {
                    if (callback != null) {
                        callback.onFailure(errorCode);
                    }
                }
            }
        });
    }

    /**
     * Null input returns null, not an empty list. Entries that throw JSONException while being
     * built are skipped and logged, so the result can be shorter than the array. Each entry is
     * tagged with the current user id, read again for every entry.
     */
    private List<MediaResourceInfo> parsePublishList(JSONArray publishList) {
        List<MediaResourceInfo> publish = null;
        if (publishList != null) {
            publish = new ArrayList<>();
            for (int i = 0; i < publishList.length(); i++) {
                try {
                    JSONObject object = (JSONObject) publishList.get(i);
                    String userId = getUserId();
                    MediaResourceInfo info = new MediaResourceInfo(object, userId);
                    publish.add(info);
                } catch (JSONException e) {
                    FinLog.v(TAG, "e.getMessage() = " + e.getMessage());
                }
            }
            FinLog.v(TAG, "parsePublishList size: " + publish.size());
        }
        return publish;
    }

    /**
     * Builds {streamId: [{simulcast, resolution}]} for local video streams only; a 640 by 480
     * stream gives resolution "640X480". Other stream kinds are skipped. A JSONException stops the
     * loop, and the partly filled object is returned.
     */
    private JSONObject getResolutionInfo(List<? extends IStreamResource> localStreamList) {
        JSONObject resolutionJson = new JSONObject();

        if (RongRTCUtils.isEmpty(localStreamList)) {
            return resolutionJson;
        }
        try {
            for (IStreamResource localRes : localStreamList) {
                if (!(localRes instanceof ILocalVideoStreamResource)) {
                    continue;
                }
                ILocalVideoStreamResource resource = (ILocalVideoStreamResource) localRes;
                JSONObject object = new JSONObject();
                JSONArray array = new JSONArray();
                object.put("simulcast", resource.getStreamType().getValue());
                object.put("resolution", resource.getWidth() + "X" + resource.getHeight());
                array.put(object);
                resolutionJson.put(localRes.getStreamId(), array);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resolutionJson;
    }

    /**
     * Builds the extend block: resolutionInfo as an array of {trackId, simulcast, resolution} for
     * local video streams, plus audioScenario and an optional role. Exceptions are only printed,
     * and the object built so far is returned.
     */
    private JSONObject getExtentInfo(List<? extends IStreamResource> localStreamList, String mediaRole) {
        JSONObject extentJson = new JSONObject();
        JSONArray resolutionArray = new JSONArray();
        try {
            // An empty or null local list returns {}, with neither audioScenario nor role.
            if (RongRTCUtils.isEmpty(localStreamList)) {
                return extentJson;
            }
            int audioScenario = RCRTCParamsType.AudioScenario.DEFAULT.getValue();
            for (IStreamResource localRes : localStreamList) {
                // A microphone stream sets audioScenario, and a later one in the list overwrites
                // an earlier one; with none, it stays DEFAULT. The microphone stream then falls
                // through to the video check and is skipped there.
                if (localRes instanceof RCMicOutputStreamImpl) {
                    RCMicOutputStreamImpl micOutputStream = (RCMicOutputStreamImpl) localRes;
                    audioScenario = micOutputStream.getAudioScenario().getValue();
                }
                if (!(localRes instanceof ILocalVideoStreamResource)) {
                    continue;
                }
                ILocalVideoStreamResource resource = (ILocalVideoStreamResource) localRes;
                JSONObject object = new JSONObject();
                object.put("trackId", resource.getStreamId());
                object.put("simulcast", resource.getStreamType().getValue());
                object.put("resolution", resource.getWidth() + "X" + resource.getHeight());
                resolutionArray.put(object);
            }

            extentJson.put("resolutionInfo", resolutionArray);
            extentJson.put("audioScenario", audioScenario);
            // role is sent only when non-empty.
            if (!TextUtils.isEmpty(mediaRole)) {
                extentJson.put("role", mediaRole);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return extentJson;
    }

    /**
     * Turns each remote stream into {uri}, adding simulcast for remote video streams. An entry
     * whose put throws is dropped, which is why the total and subscribed counts are logged side by
     * side. The list must be non-null, since it is iterated without a check.
     */
    private JSONArray parseSubscribeList(List<? extends IStreamResource> remoteStreamList) {
        JSONArray resourceIDList = new JSONArray();
        JSONObject object;
        for (IStreamResource remoteResource : remoteStreamList) {
            try {
                object = new JSONObject();
                object.put("uri", remoteResource.getUri());
                if (remoteResource instanceof IRemoteVideoStreamResource) {
                    IRemoteVideoStreamResource resource = (IRemoteVideoStreamResource) remoteResource;
                    object.put("simulcast", resource.getStreamType().getValue());
                }
                resourceIDList.put(object);
            } catch (JSONException e) {
            }
        }
        FinLog.i(TAG, "subscribe stream total:" + remoteStreamList.size() + " / subscribed:" + resourceIDList.length());
        Log.i(TAG, "parseSubscribeList () SubscribeList : " + resourceIDList.toString());
        return resourceIDList;
    }

    /**
     * 发送 Offer 时重试
     */
    private void retrySendSDPOffer(String rtcRoomId,
                                   SessionDescription sessionDescription,
                                   String sessionId,
                                   int backupMediaServerIndex,
                                   RTCErrorCode errorCode,
                                   List<? extends IStreamResource> localStreamList,
                                   List<? extends IStreamResource> remoteStreamList,
                                   int roomType,
                                   int mediaType,
                                   String autoMixJSON,
                                   String mediaRole,
                                   IRCRTCResultDataCallback<ExchangeSDPDataResult> callback) {
        // Moves to the next candidate and marks the resend as a retry for reporting. When the list
        // is exhausted, the error that caused the retry goes to the callback.
        if (needRetry(backupMediaServerIndex)) {
            String mediaServer = mOrderedMediaServer[backupMediaServerIndex + 1];
            FinLog.i(TAG, "sendSDPOffer retry with mOrderedMediaServer: " + mediaServer);
            sendSDPOffer(rtcRoomId, sessionDescription,
                    mediaServer, true, sessionId, backupMediaServerIndex + 1,
                    localStreamList, remoteStreamList, roomType, mediaType,
                    autoMixJSON, mediaRole, callback);
        } else if (callback != null) {
            callback.onFailed(errorCode);
        }
    }

    /**
     * True while an entry exists after the given index. With 3 candidates, index 0 gives 3 > 1,
     * true, while index 2 gives 3 > 3, false. Index -1 needs only a non-empty list.
     */
    private boolean needRetry(int backupMediaServerIndex) {
        return mOrderedMediaServer != null && mOrderedMediaServer.length > backupMediaServerIndex + 1;
    }

    /**
     * Starting index for the offer and exit flows; it is always 0, so their retries begin at
     * mOrderedMediaServer[1].
     */
    private int getBackupMediaServerIndex() {
        return 0;
    }

    /**
     * Forwards a key found in a response to the listener. A missing listener, a null response or
     * an absent field does nothing, and a JSONException is ignored.
     */
    private void parseUDPObfuscation(JSONObject result) {
        try {
            if (mObfuscationKeyListener != null && result != null
                    && result.has("udpObfuscationKey")) {
                String key = result.getString("udpObfuscationKey");
                mObfuscationKeyListener.onUpdate(key);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Feature header announcing the XOR mode to the server. getRequestBuilder adds it to every
     * request it builds.
     */
    private static final String FEATURE_SUPPORT_OBFUSCATION = "Udp-Obfuscation";


    /**
     * Convenience overload for room requests, so the room token is used.
     */
    private Request getRequest(String rtcRoomId,
                              int roomType,
                              String sessionId,
                              String command,
                              String roomAddress,
                              JSONObject body) {
        return getRequest(rtcRoomId, roomType, sessionId, command, roomAddress, body, false);
    }

    private Request getRequest(String rtcRoomId,
                              int roomType,
                              String sessionId,
                              String command,
                              String roomAddress,
                              JSONObject body,
                              boolean isLiveAudience) {
        // The body is the JSON text of the given object; every request built here is a POST.
        return getRequestBuilder(rtcRoomId, roomType, sessionId, command, roomAddress, isLiveAudience).body(body.toString()).build();
    }

    private Request.Builder getRequestBuilder(String rtcRoomId,
                                             int roomType,
                                             String sessionId,
                                             String command,
                                             final String roomAddress,
                                             boolean isLiveAudience) {
        return new Request.Builder().url(roomAddress + command).method("POST")

                .header("clientVersion", "5.1.1")
                .header("App-Key", getAppKey())
                .header("Token", isLiveAudience ? getLiveRtcToken() : getRtcToken())

                .header("RoomId", rtcRoomId)
                .header("clientType", "Android|" + Build.MODEL + "|" + Build.VERSION.RELEASE)
                .header("RoomType", String.valueOf(roomType))
                .header("UserId", getUserId())
                .header(FEATURE_SUPPORT_OBFUSCATION, "XOR")

                .header(HEAD_CLIENT_SESSION_ID, sessionId)
                .header(HEAD_REQUEST_ID, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * 0 means navigation reported no value, and 30 is used then.
     */
    public int getMaxStreamCount() {
        return maxStreamCount == 0 ? 30 : maxStreamCount;
    }

    /**
     * 如果有 mcuUrl 则使用 liveUrl 订阅，否则使用原逻辑订阅
     *
     * @param sdp                   sdp
     * @param mcuUrl                liveUrl
     * @param avStreamType          音视频类型
     * @param allSubscribeResList   所有的订阅信息
     * @param serverSessionId       session-id
     * @param resultCallback        订阅结果回调
     */
    public void subscribeLive(SessionDescription sdp, String mcuUrl, RCRTCAVStreamType avStreamType, List<? extends IStreamResource> allSubscribeResList, String serverSessionId, IRCRTCResultDataCallback<SessionDescription> resultCallback) {
        // A missing live token is fetched first, and the subscribe then runs from that callback.
        // Otherwise it starts at the resolved address with index -1, so the first failure falls
        // back to mOrderedMediaServer[0].
        if (TextUtils.isEmpty(liveRtcToken)) {
            getTokenAndSubscribeLive(sdp, mcuUrl, avStreamType, allSubscribeResList, serverSessionId, resultCallback);
        } else {
            subscribeLive(sdp, mcuUrl, avStreamType, allSubscribeResList, false, getMediaServer(), serverSessionId, -1, resultCallback);
        }
    }

    /**
     * Fetches a live token and then subscribes. A null stream type maps to LIVE_AUDIO_VIDEO, and
     * otherwise the stream type supplies the room and media types for the token request.
     */
    private void getTokenAndSubscribeLive(final SessionDescription sdp, final String mcuUrl, final RCRTCAVStreamType avStreamType, final List<? extends IStreamResource> allSubscribeResList, final String serverSessionId, final IRCRTCResultDataCallback<SessionDescription> resultCallback) {
        RCRTCRoomType roomType;
        if (avStreamType == null) {
            roomType = RCRTCRoomType.LIVE_AUDIO_VIDEO;
        } else {
            roomType = avStreamType.getRoomType();
        }
        // The user id is passed where a room id would go, matching the RoomId header that live
        // requests carry.
        mImSignal.getRTCToken(getUserId(), roomType.getRoomType(), roomType.getMediaType(), new IRCRTCResultDataCallback<String>() {
            @Override
            public void onSuccess(String data) {
                // The new token is kept for later live requests until a token error or reset
                // clears it.
                liveRtcToken = data;
                FinLog.i(TAG, "get Live token success and subscribe again!  userId = " + getUserId());
                subscribeLive(sdp, mcuUrl, avStreamType, allSubscribeResList, false, getMediaServer(), serverSessionId, -1, resultCallback);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                // Clearing retry here lets the next subscribe attempt refresh again. Every token
                // failure is reported as RongRTCTokenError, whatever code the fetch returned.
                retry = 0;
                FinLog.e(TAG, "getTokenAndSubscribeLive Failed: " + errorCode);
                if (resultCallback != null) {
                    resultCallback.onFailed(RTCErrorCode.RongRTCTokenError);
                }
            }
        });
    }

    /**
     * Read from the IM wrapper on every call and logged each time.
     */
    private String getUserId() {
        String userId = mImSignal.getUserId();
        FinLog.i(TAG, "userId = " + userId);
        return userId;
    }

    /**
     * 订阅直播信息，如果有 mcuUrl 则使用 liveUrl 订阅，否则使用原逻辑订阅
     *
     * @param sdp                   sdp
     * @param mcuUrl                liveUrl
     * @param avStreamType          音视频类型
     * @param allSubscribeResList   所有的订阅信息
     * @param isRetryRequest        是否 retry 请求
     * @param roomAddress           fsUrl
     * @param serverSessionId       session-id
     * @param backupMediaServerIndex backup media server index
     * @param callback              订阅结果回调
     */
    private void subscribeLive(SessionDescription sdp, String mcuUrl, RCRTCAVStreamType avStreamType, List<? extends IStreamResource> allSubscribeResList, boolean isRetryRequest, final String roomAddress, String serverSessionId, int backupMediaServerIndex, final IRCRTCResultDataCallback<SessionDescription> callback) {
        // Sends a live-audience subscribe to roomAddress with the live token. On success it stores
        // the cluster and the subscribed list. Token errors clear the live token and refetch once,
        // and JSON errors and transport failures walk the candidate list by index.
        ReportUtil.libTask(ReportUtil.TAG.SUBSCRIBELIVESTREAM,
                "liveUrl|mediaUrl|userId|isRetry|sdp",
                mcuUrl, roomAddress, getUserId(), isRetryRequest, sdp.toJsonString());
        JSONObject sdpJson = new JSONObject();
        try {
            JSONObject sdpInfo = new JSONObject();
            sdpInfo.put("type", sdp.type.name().toLowerCase());
            sdpInfo.put("sdp", sdp.description);
            sdpJson.put("sdp", sdpInfo);
            // With an MCU live URL, the body names that URL, the simulcast layer and the media
            // type. This branch calls methods on avStreamType, so it must be non-null there.
            // Without an MCU live URL, the full subscribe list is sent with newVersionFlag.
            if (!TextUtils.isEmpty(mcuUrl)) {
                sdpJson.put("liveUrl", mcuUrl);
                // -1 means no simulcast layer is requested, so the field is left out.
                if (avStreamType.getSimulcast() != -1) {
                    sdpJson.put("simulcast", avStreamType.getSimulcast());
                }
                sdpJson.put("mediaType", avStreamType.getMediaType());
            } else {
                sdpJson.put("newVersionFlag", true);
                sdpJson.put("subscribeList", parseSubscribeList(allSubscribeResList));
            }
            FinLog.i(TAG, "subscribeLive sdpInfo: " + sdpJson + "   \nuserId:" + getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
            ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM,
                    "liveUrl|code|desc",
                    mcuUrl, RTCErrorCode.RongRTCCodeParameterError.getValue(), "JSONException: " + e.getMessage());
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }

        // The RoomId header carries the user id, RoomType is fixed at LIVE_ROOM_TYPE, the client
        // session header is empty and the live token is used.
        Request.Builder builder = getRequestBuilder(getUserId(), LIVE_ROOM_TYPE, "", SUBSCRIBE_LIVE_SDP, roomAddress, true);
        if (!TextUtils.isEmpty(serverSessionId)) {
            // The server session id goes in its own Session-Id header, and only when it is
            // non-empty.
            builder.header("Session-Id", serverSessionId);
        }
        Request request = builder.body(sdpJson.toString()).build();
        HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    int status = Integer.parseInt(json.getString("resultCode"));
                    if (RESPONSE_OK == status) {
                        // Success resets the shared refresh counter and may switch later requests
                        // to the reported cluster.
                        retry = 0;
                        FinLog.d(TAG, "subscribeLive SDP success");
                        changeMediaServer2ClusterId(json);

                        JSONArray subscribedList = null;
                        if (json.has("subscribedList")) {
                            subscribedList = json.getJSONArray("subscribedList");
                        }
                        JSONObject sdpJson = json.getJSONObject("sdp");
                        String descriptionSdp = sdpJson.getString("sdp");
                        String type = sdpJson.getString("type");
                        SessionDescription.Type answer = SessionDescription.Type.ANSWER;
                        if (!TextUtils.isEmpty(type)) {
                            if (type.equals("answer")) {
                                answer = SessionDescription.Type.ANSWER;
                            } else if (type.equals("offer")) {
                                answer = SessionDescription.Type.OFFER;
                            }
                        }
                        // Defaults to ANSWER; only the exact string "offer" gives OFFER.
                        SessionDescription sdp = new SessionDescription(answer, descriptionSdp);
                        String roomId = json.optString("roomId");

                        ReportUtil.libRes(ReportUtil.TAG.SUBSCRIBELIVESTREAM,
                                "code|roomId|sdp",
                                0, roomId, sdp.toJsonString());
                        // When the server sends the subscribed list, its JSON text is stored in
                        // LiveSubscribeTools.
                        if (subscribedList != null && !TextUtils.isEmpty(subscribedList.toString())) {
                            LiveSubscribeTools.getInstance().setmSubscribedJSON(subscribedList.toString());
                        }

                        parseUDPObfuscation(json);
                        if (callback != null) {
                            callback.onSuccess(sdp);
                        }
                    } else {
                        RTCErrorCode errorCode = RTCErrorCode.valueOf(status);
                        // Both token codes clear liveRtcToken, so the next attempt fetches a fresh
                        // one. Only one refresh is tried before RongRTCCodeTokenInvalid is
                        // reported.
                        if (errorCode == RTCErrorCode.RongRTCCodeTokenNotInRoom || errorCode == RTCErrorCode.RongRTCCodeTokenExpired) {
                            liveRtcToken = null;
                            ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM,
                                    "liveUrl|code|desc",
                                    mcuUrl, errorCode.getValue(), result);
                            if (retry > 0) {
                                retry = 0;
                                if (callback != null) {
                                    callback.onFailed(RTCErrorCode.RongRTCCodeTokenInvalid);
                                }
                            } else {
                                retry++;
                                getTokenAndSubscribeLive(sdp, mcuUrl, avStreamType, allSubscribeResList, serverSessionId, callback);
                            }
                        } else {
                            ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM,
                                    "liveUrl|code|desc",
                                    mcuUrl, errorCode.getValue(), result);
                            if (callback != null) {
                                callback.onFailed(errorCode);
                            }
                        }
                    }
                } catch (JSONException e) {
                    ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM,
                            "liveUrl|code|desc",
                            mcuUrl, RTCErrorCode.JsonParseError.getValue(), "JSONException: " + e.getMessage() + " , result: " + result);
                    // A JSON error moves on to the next candidate with isRetryRequest true, the
                    // same way a transport failure does.
                    if (needRetry(backupMediaServerIndex)) {
                        int index = backupMediaServerIndex + 1;
                        FinLog.i(TAG, "subscribeLive retry with mOrderedMediaServer: " + mOrderedMediaServer[index]);
                        subscribeLive(sdp, mcuUrl, avStreamType,
                                allSubscribeResList, true, mOrderedMediaServer[index], serverSessionId, index, callback);
                    } else {
                        if (callback != null) {
                            callback.onFailed(RTCErrorCode.JsonParseError);
                        }
                    }
                } catch (Exception e) {
                    ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM,
                            "liveUrl|code|desc",
                            mcuUrl, RTCErrorCode.UnknownError.getValue(), "Exception: " + e.getMessage() + " , result: " + result);
                    if (callback != null) {
                        callback.onFailed(RTCErrorCode.UnknownError);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode) {
                ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM, 2,
                        "liveUrl|code|desc",
                        new Object[]{mcuUrl, errorCode, "HttpRequest Failed"});
                if (needRetry(backupMediaServerIndex)) {
                    int index = backupMediaServerIndex + 1;
                    FinLog.i(TAG, "subscribeLive retry with mOrderedMediaServer: " + mOrderedMediaServer[index]);
                    subscribeLive(sdp, mcuUrl, avStreamType,
                            allSubscribeResList, true, mOrderedMediaServer[index], serverSessionId, index, callback);
                } else {
                    if (callback != null) {
                        callback.onFailed(RTCErrorCode.valueOf(errorCode));
                    }
                }
            }
        });
    }

    private void changeMediaServer2ClusterId(JSONObject result) {
        // optString gives an empty string when the field is missing, which clears clusterId and
        // sends getMediaServer back to its other sources.
        clusterId = result.optString("clusterId");
        if (!TextUtils.isEmpty(clusterId)) {
            String[] newOrderedServer = new String[mOrderedMediaServer.length + 1];
            System.arraycopy(mOrderedMediaServer, 0, newOrderedServer, 1, newOrderedServer.length - 1);
            newOrderedServer[0] = clusterId;
            mOrderedMediaServer = newOrderedServer;
            clusterId = solveAddress();
            FinLog.i(TAG, "Change media server to clusterId: " + clusterId);
        }
    }

    /**
     * 退出
     *
     * @param liveUrl     liveUrl
     * @param sessionId   session-id
     * @param resultCallback 退出结果回调
     * @param role       role
     */
    public void quitLive(final String liveUrl, int role, String sessionId, final IRCRTCResultCallback resultCallback) {
        // The address is resolved once and reused for the report. There is no backup retry on this
        // path.
        final String roomAddress = getMediaServer();
        ReportUtil.libTask(ReportUtil.TAG.LEAVELIVE,
                "liveUrl|mediaUrl|userId",
                liveUrl, roomAddress, getUserId());
        JSONObject body = new JSONObject();
        try {
            // liveUrl is added only when non-empty, so the body may be {}.
            if (!TextUtils.isEmpty(liveUrl)) {
                body.put("liveUrl", liveUrl);
            }
        } catch (JSONException e) {
            ReportUtil.libError(ReportUtil.TAG.LEAVELIVE,
                    "liveUrl|code|desc",
                    liveUrl, RTCErrorCode.RongRTCCodeParameterError.getValue(), e.getMessage());
            e.printStackTrace();
            if (resultCallback != null) {
                resultCallback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
        }
        // The RoomId header holds the user id and the RoomType header holds the role value. An
        // audience request carries the live token.
        Request.Builder builder = getRequestBuilder(getUserId(), role, "", EXIT_LIVE, roomAddress, true);
        if (!TextUtils.isEmpty(sessionId)) {
            builder.header("Session-Id", sessionId);
        }
        Request request = builder.body(body.toString()).build();
        HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    String status = json.getString("resultCode");
                    // Compared as strings. On failure a non-numeric code is mapped through
                    // valueOf(-1).
                    if (status.equals(RESPONSE_OK + "")) {
                        ReportUtil.libRes(ReportUtil.TAG.LEAVELIVE,
                                "code",
                                0);
                        if (resultCallback != null) {
                            resultCallback.onSuccess();
                        }
                    } else {
                        ReportUtil.libError(ReportUtil.TAG.LEAVELIVE,
                                "code|mediaUrl|liveUrl|desc",
                                status, roomAddress, liveUrl, result);
                        if (resultCallback != null) {
                            int resultCode = -1;
                            try {
                                resultCode = Integer.valueOf(status);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            resultCallback.onFailed(RTCErrorCode.valueOf(resultCode));
                        }
                    }
                } catch (JSONException e) {
                    ReportUtil.libError(ReportUtil.TAG.LEAVELIVE,
                            "liveUrl|code|desc",
                            liveUrl, RTCErrorCode.JsonParseError.getValue(), "JSONException: " + e.getMessage() + " , result: " + result);
                    if (resultCallback != null) {
                        resultCallback.onFailed(RTCErrorCode.JsonParseError);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode) {
                ReportUtil.libError(ReportUtil.TAG.LEAVELIVE,
                        "code|mediaUrl|liveUrl|desc",
                        errorCode, roomAddress, liveUrl, "HttpRequest Failed");
                if (resultCallback != null) {
                    resultCallback.onFailed(RTCErrorCode.valueOf(errorCode));
                }
            }
        });
    }

    /**
     * 配置 MCU
     *
     * @param rtcRoomId  房间id
     * @param sessionId  session-id
     * @param body       配置内容
     * @param callBack   请求结果
     */
    public void setMCUConfig(final String roomAddress, final String rtcRoomId, final String sessionId, String body, final IRCRTCResultDataCallback<String> callBack) {
        // Uses the caller's address and its own header names, AppKey and SessionId, instead of the
        // shared builder. The body string is sent as given, and any response body counts as
        // success, leaving resultCode checks to the caller.
        Request request = new Request.Builder().url(roomAddress + "/server/mcu/config").method("POST")
                .addHeader("RoomId", rtcRoomId).addHeader("UserId", getUserId())
                .addHeader("AppKey", getAppKey())
                .addHeader("SessionId", sessionId).addHeader("Token", getRtcToken())
                .body(body).build();
        HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
            @Override
            public void onResponse(String result) {
                if (callBack != null) {
                    callBack.onSuccess(result);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                if (callBack != null) {
                    callBack.onFailed(RTCErrorCode.valueOf(errorCode));
                }
            }
        });
    }

    private String getAppKey() {
        // Read from the engine singleton each time, so each request carries the key the engine
        // currently holds.
        return RTCEngineImpl.getInstance().getAppKey();
    }

    /**
     * Clears the live token and both resolved addresses, while rtcToken, the candidate list and
     * retry stay. With clusterId gone, getMediaServer falls back to the explicit URL or the
     * existing list. Sniffing waits until mediaServer is set again, and because mediaServer is
     * static this clears it for all instances.
     */
    public void reset() {
        liveRtcToken = null;
        mediaServer = null;
        clusterId = null;
    }
}
