/*
 * Runs HTTP POST signalling against a media server for SDP exchange, stream subscription,
 * live-stream subscription, leaving a room or live session, and resolution changes. The candidate
 * server addresses live in one ordered array. The array is built from navigation data or a
 * configured URL, expanded with http/https prefixes, reordered by network sniffing, and led by a
 * cluster address that a successful SDP exchange may return. When a request fails at the transport
 * level or its reply cannot be parsed, it moves on to the next address through needRetry. All
 * callers share the tokens, the address array, clusterId and the retry counter held by the single
 * instance. getMediaServer parses navigation data lazily when no addresses are known yet.
 */
package cn.rongcloud.rtc.media;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.media.http.HttpClient;
import cn.rongcloud.rtc.media.http.Request;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.sniffer.HostInfo;
import cn.rongcloud.rtc.sniffer.SnifferInfo;
import cn.rongcloud.rtc.sniffer.SnifferManager;
import cn.rongcloud.rtc.sniffer.SnifferUIListener;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.stream.RongRTCAVInputStreamState;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;

import io.rong.common.RLog;
import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RongMediaSignalClient {
   /**
    * A navigation "callEngine" entry is only taken as the media server source when its engineType
    * equals this value.
    */
   private static final int ENGINE_RTC = 4;

   /**
    * Header name carrying the room's client session id; live requests reuse the room's id, or send
    * an empty string when no room exists.
    */
   private static final String HEAD_CLIENT_SESSION_ID = "Client-Session-Id";

   /**
    * Header name whose value is the current time in milliseconds at the moment the request is
    * built.
    */
   private static final String HEAD_REQUEST_ID = "Request-Id";
   private static final String FEATURE_SUPPORT_OBFUSCATION = "Udp-Obfuscation";
   private final String SUBSCRIBE_SDP = "/subscribe";
   private final String SUBSCRIBE_LIVE_SDP = "/broadcast/subscribe";
   private final String EXIT_LIVE = "/broadcast/exit";
   /**
    * Eagerly created singleton; every caller shares the tokens, server list and retry counter
    * below.
    */
   private static RongMediaSignalClient instance = new RongMediaSignalClient();
   private static String TAG = "RongMediaSignalClient";

   /**
    * Path used by sendSDPOffer.
    */
   private static String EXCHANGE_SDP = "/exchange";

   private static String EXIT = "/exit";

   /**
    * Path used by changeResolution, posted with the current local resolution info.
    */
   private static String CHANGERESOLUTION = "/server/resolution/change";

   private static String CLIENT_VERSION = "1";

   /**
    * Only used as a server address by parseVoIPInfo when the string contains "http"; otherwise it
    * is ignored.
    */
   private static String RONG_RTC_CONFIG_SERVER_URL = "MESERVER";

   /**
    * Set by setMediaServerUrl; an empty value means unset. When non-empty, getMediaServer prefers
    * it to the ordered list, though a known clusterId still comes first.
    */
   private static String RONG_RTC_MEDIA_SERVER_URL = "";

   private static final String RONG_RTC_MEDIA_PREFERENCE="RongRTCMediaPreference";

   /**
    * Room token, sent both in request bodies and in the Token header of non-live requests; it is
    * replaced after a token-invalid reply.
    */
   private String rtcToken;
   /**
    * Filled from an SDP exchange reply. Once it is non-empty, getMediaServer returns it before any
    * other address.
    */
   private String clusterId;

   /**
    * Token for live subscription and live exit, kept apart from rtcToken; it is cleared when the
    * server reports it not in room or expired.
    */
   private String liveRtcToken;
   /**
    * Static, so it outlives any single init. parseVoIPInfo sets it to the first normalized
    * address, and public subscribeLive reads it directly.
    */
   private static String mediaServer;
   private Context context;
   /**
    * True from the start of a sniff until either sniff callback runs.
    */
   private boolean isSniffing;
   /**
    * Taken from navigation data; zero means not received, and getMaxStreamCount then reports 30.
    */
   private int maxStreamCount;
   /**
    * Start position of the not-yet-sniffed part of the server list; the sniff merge copies entries
    * from here on and then moves it past the sniffed hosts.
    */
   private int mediaServerIndex;
   /**
    * Candidate addresses in priority order. A retry with retryCount n uses index n + 1, so this
    * array drives every failover path.
    */
   private String [] mOrderedMediaServer;


   private static final String PREFIX_HTTP = "http://";
   private static final String PREFIX_HTTPS = "https://";
   /**
    * Zero at start, so the first connected status with a known server and no room is allowed to
    * sniff at once.
    */
   private long lastSnifferTime = 0L;
   /**
    * 2 * 60 * 60 * 1000 = 7,200,000, compared against the millisecond difference of
    * currentTimeMillis readings.
    */
   private final  int TWO_HOURS =  2 * 60 * 60 * 1000;

   /**
    * token 失效时重新获取 token 后重试的次数
    */
   private int retry = 0;

   /**
    * Private so that only the static instance exists.
    */
   private RongMediaSignalClient() {
   }

   public void init(Context context) {
      this.context = context;
   }

   public static RongMediaSignalClient getInstance() {
      return instance;
   }

   public void sendSDPOffer(final RongRTCRoom rongRTCRoom,
      final SessionDescription sessionDescription, final ExchangeSDPCallback callback) {
      // Starts at getMediaServer with retryCount 0, so the first failover goes to index 1 of the
      // ordered list.
      sendSDPOffer(rongRTCRoom, sessionDescription, getMediaServer(), false, getBackupMediaServerIndex(), callback);
   }

   /**
    * 媒体服务器请求交换 SDPs
    *
    * @param rongRTCRoom 当前房间
    * @param sessionDescription sdpoffer
    * @param callback
    */
   private void sendSDPOffer(final RongRTCRoom rongRTCRoom,
       final SessionDescription sessionDescription, final String mediaUrl, final boolean isRetry, final int retryCount, final ExchangeSDPCallback callback) {
      // The reply handlers read the room id and remote users, so a missing room fails fast with
      // NotInRoom.
      if (rongRTCRoom == null) {
         if (callback != null) {
            callback.onFailed(RTCErrorCode.RongRTCCodeNotInRoom);
         }
         return;
      }
      // Without a token the server would reject the request, so it is reported and failed locally
      // before anything is sent.
      if (TextUtils.isEmpty(rtcToken)) {
         ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE,"roomId|code|desc", rongRTCRoom.getRoomId(),
             RTCErrorCode.RongRTCCodeRTCTokenIsNull.getReason(),
             RTCErrorCode.RongRTCCodeRTCTokenIsNull.getValue());
         if (callback != null) {
            callback.onFailed(RTCErrorCode.RongRTCCodeRTCTokenIsNull);
         }
         return;
      }
      JSONObject jsonObject = new JSONObject();

      try {
         JSONObject sdpObject = new JSONObject();
         // Resolution details per local video track, sent under "extend"; it is an empty object
         // when there is no room or local user.
         JSONObject extentObject = getExtentInfo();
         // Lists only remote streams already being subscribed or subscribed, so the server keeps
         // those subscriptions through this exchange.
         JSONArray subscribeList = parseSubscribeList(rongRTCRoom);

         ReportUtil.libTask(ReportUtil.TAG.SDPEXCHANGE, "roomId|mediaUrl|isRetry|subList|sdp", rongRTCRoom.getRoomId(), mediaUrl, isRetry, subscribeList.toString(), sessionDescription.toJsonString());
         // The enum name is lowercased, so OFFER is sent as "offer".
         sdpObject.put("type", sessionDescription.type.name().toLowerCase());
         sdpObject.put("sdp", sessionDescription.description);

         jsonObject.put("sdp", sdpObject);
         jsonObject.put("subscribeList", subscribeList);
         jsonObject.put("resolutionInfo",
             RongRTCLocalSourceManager.getInstance().getResolutinInfo());
         jsonObject.put("token", rtcToken);
         jsonObject.put("extend", extentObject);
         FinLog.i(TAG, "sendSDPOffer extend: " + extentObject);
      } catch (JSONException e) {
         e.printStackTrace();
         ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE, "roomId|code|desc", rongRTCRoom.getRoomId(), RTCErrorCode.RongRTCCodeParameterError.getValue(), e.getMessage());
         if (callback != null) {
            callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
         }
      }
      // The room id goes into the RoomId header and the session id into Client-Session-Id; the
      // token also travels in the Token header.
      Request request = getRequest(rongRTCRoom.getRoomId(), rongRTCRoom.getClientSessionId(), EXCHANGE_SDP, mediaUrl, jsonObject);
      HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
         @Override
         public void onResponse(String result) {
            try {
               JSONObject jsonObject = new JSONObject(result);
               // resultCode arrives as a string. A non-numeric value throws NumberFormatException,
               // which only the generic catch below handles, giving UnknownError with no failover.
               RTCErrorCode code = RTCErrorCode.valueOf(Integer.parseInt(jsonObject.getString("resultCode")));
               if (code == RTCErrorCode.RongRTCCodeServerOK) {
                  // A success ends any token-refresh streak, so a later invalid token gets its own
                  // refresh.
                  retry = 0;
                  clusterId = jsonObject.optString("clusterId");
                  if (!TextUtils.isEmpty(clusterId)){
                     String[] tempClusterIds = new String[mOrderedMediaServer.length + 1];
                     System.arraycopy(mOrderedMediaServer, 0, tempClusterIds, 1, tempClusterIds.length - 1);
                     tempClusterIds[0] = clusterId;
                     mOrderedMediaServer = tempClusterIds;
                     // solveAddress both rewrites the shared list and returns its first entry, so
                     // clusterId ends up as the prefixed form of the server's value.
                     clusterId = solveAddress();
                     FinLog.i(TAG, "Change media server to clusterId: " + clusterId);
                  }


                  JSONObject sdpJson = jsonObject.getJSONObject("sdp");
                  String sdp = sdpJson.getString("sdp");

                  String type = sdpJson.getString("type");
                  // The type defaults to ANSWER. Only "offer" switches it, so an empty or other
                  // value such as "pranswer" is treated as an answer.
                  SessionDescription.Type type_ = SessionDescription.Type.ANSWER;
                  if (!TextUtils.isEmpty(type)){
                     if (type.equals("answer")){
                        type_ = SessionDescription.Type.ANSWER;
                     } else if (type.equals("offer")){
                        type_ = SessionDescription.Type.OFFER;
                     }
                  }
                  SessionDescription serverSessionDes = new SessionDescription(type_, sdp);

                  // getJSONArray throws if "publishList" is missing, which lands in the JSON catch
                  // and triggers failover.
                  JSONArray pubList = jsonObject.getJSONArray("publishList");
                  FinLog.d(TAG, "sendSDPOffer success response = \n"+pubList.toString());

                  // 获取 urls
                  JSONObject liveInfo = null;
                  String liveInfoStr = "";
                  // "urls" is optional; when it is absent or not an object, the callback receives
                  // null and the report receives an empty string.
                  if (jsonObject.has("urls")){
                     liveInfo = jsonObject.optJSONObject("urls");
                     if (liveInfo != null) liveInfoStr = liveInfo.toString();
                  }
                  parseUDPObfuscation(jsonObject);
                  // 解析 PublishList
                  List<MediaResourceInfo> mediaResourceInfoList = parsePublishList(pubList);
                  ReportUtil.libRes(ReportUtil.TAG.SDPEXCHANGE, "roomId|liveInfo|clusterId|code|pubList|sdp", rongRTCRoom.getRoomId(), liveInfoStr, clusterId, 0, pubList.toString(), serverSessionDes.toJsonString());
                  if (callback != null) {
                     callback.onSuccess(serverSessionDes, mediaResourceInfoList, liveInfo);
                  }
               } else if (code == RTCErrorCode.RongRTCCodeTokenInvalid) {
                  // A second token-invalid reply in a row means the refreshed token was also
                  // rejected, so the streak ends in failure.
                  if (retry > 0) {
                     ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE, "roomId|code|desc", rongRTCRoom.getRoomId(), code, result);
                     if (callback != null) {
                        callback.onFailed(RTCErrorCode.RongRTCCodeTokenInvalid);
                     }
                     retry = 0;
                  } else {
                     // The counter is raised before the asynchronous fetch, so a token-invalid
                     // reply arriving meanwhile from another request fails instead of refreshing
                     // again.
                     retry++;
                     if (rongRTCRoom == null) return;
                     IMLibRTCClient.getInstance()
                         .getRTCToken(rongRTCRoom.getRoomId(), CenterManager.getInstance().getRoomConfig().getRoomType().value(), CenterManager.getInstance().getRoomConfig().getLiveType().value(), new RongIMClient.ResultCallback<String>() {
                            @Override
                            public void onSuccess(String token) {
                               rtcToken = token;
                               // The resend goes through the public overload, so it restarts from
                               // getMediaServer with failover index 0 rather than the address that
                               // replied.
                               sendSDPOffer(rongRTCRoom, sessionDescription, callback);
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode e) {
                               // A failed fetch ends the streak so the next token-invalid reply
                               // may try again.
                               retry = 0;
                               ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE, "roomId|code|desc", rongRTCRoom.getRoomId(), e.getValue(), "getRTCToken Failed: " + e.getMessage());
                               if (callback != null) {
                                  // The IM error's numeric value is mapped into an RTCErrorCode.
                                  callback.onFailed(RTCErrorCode.valueOf(e.getValue()));
                               }
                            }
                         });
                  }
               } else {
                  ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE, "roomId|code|desc", rongRTCRoom.getRoomId(), code, result);
                  if (callback != null) {
                     callback.onFailed(code);
                  }
               }
            } catch (JSONException e) {
               ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE, "roomId|code|desc", rongRTCRoom.getRoomId(), RTCErrorCode.JsonParseError.getValue(), "Exception: " + e.getMessage() + " , result: " + result);
               // A malformed reply counts as a bad server, so the next address is tried before the
               // failure is reported.
               if (retrySendSDPOffer(rongRTCRoom, sessionDescription, retryCount, callback)) return;
               if (callback != null) {
                  callback.onFailed(RTCErrorCode.JsonParseError);
               }
            } catch (Exception e) {
               // Any other exception reports UnknownError with no failover.
               ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE, "roomId|code|desc", rongRTCRoom.getRoomId(), RTCErrorCode.UnknownError.getValue(), "Exception: " + e.getMessage() + " , result: " + result);
               if (callback != null) {
                  callback.onFailed(RTCErrorCode.UnknownError);
               }
            }
         }

         @Override
         public void onFailure(int code) {
            ReportUtil.libError(ReportUtil.TAG.SDPEXCHANGE, "roomId|code|desc", rongRTCRoom.getRoomId(), code, "sendSDPOffer onFailure");
            // Transport failures also walk the address list; the HTTP code is only reported once
            // no address is left.
            if (retrySendSDPOffer(rongRTCRoom, sessionDescription, retryCount, callback)) return;
            if (callback != null) {
               callback.onFailed(RTCErrorCode.valueOf(code));
            }

         }
      });
   }

   /**
    * Worked example: with 3 addresses and retryCount 0, needRetry is true and index 1 is used; at
    * retryCount 2, 3 > 3 is false, so the caller reports the failure.
    */
   private boolean retrySendSDPOffer(RongRTCRoom rongRTCRoom, SessionDescription sessionDescription, int retryCount, ExchangeSDPCallback callback) {
      if (needRetry(retryCount)){
         FinLog.i(TAG, "sendSDPOffer retry with mOrderedMediaServer: " + mOrderedMediaServer[retryCount + 1]);
         sendSDPOffer(rongRTCRoom, sessionDescription, mOrderedMediaServer[retryCount + 1], true, retryCount + 1, callback);
         return true;
      }
      return false;
   }

   /**
    * Builds {"resolutionInfo":[...]} from local video streams in NORMAL state; any exception is
    * printed and what was built so far is returned.
    */
   private JSONObject getExtentInfo() {
      JSONObject extendObject = new JSONObject();
      JSONArray resolutionInfos = new JSONArray();
      try {
         // With no room or local user the object is returned without a "resolutionInfo" key.
         if (CenterManager.getInstance().getRongRTCRoom() == null || CenterManager.getInstance().getRongRTCRoom().getLocalUser() == null) {
            return extendObject;
         }
         List<RongRTCAVOutputStream> localAVStreams = CenterManager.getInstance().getRongRTCRoom().getLocalUser().getLocalAVStreams();
         if (localAVStreams != null) {
            int size = localAVStreams.size();
            for (int i = 0; i < size; i++) {
               RongRTCAVOutputStream outputStream = localAVStreams.get(i);
               if (outputStream.getRCRTCMediaType() == RCRTCMediaType.VIDEO && outputStream.getRCRTCResourceState() == RCRTCResourceState.NORMAL) {
                  // The stream with this fixed tag is described as simulcast layer "1" with the
                  // manager's video resolution, and it may add a second, tiny layer.
                  if ("RongCloudRTC".equals(outputStream.getTag())) {
                     JSONObject normalMedia = new JSONObject();
                     normalMedia.put("trackId", outputStream.getVideoTrack().id());
                     normalMedia.put("simulcast", "1");
                     normalMedia.put("resolution", RongRTCLocalSourceManager.getInstance().getVideoResolutionInfo());
                     resolutionInfos.put(normalMedia);

                     // The tiny layer, simulcast "2", is only listed when tiny streams are enabled
                     // in the center config.
                     if (CenterManager.getInstance().getCenterConfig().isEnableTinyStream()) {
                        JSONObject tinyMedia = new JSONObject();
                        tinyMedia.put("trackId", RongRTCLocalSourceManager.getInstance().getTinyVideoTrack().id());
                        tinyMedia.put("simulcast", "2");
                        tinyMedia.put("resolution", RongRTCLocalSourceManager.getInstance().getTinyVideoResolutionInfo());
                        resolutionInfos.put(tinyMedia);
                     }

                  } else {
                     // Other video streams are listed only if they report a resolution, formatted
                     // as width "X" height, e.g. 640 and 480 give "640X480".
                     if (outputStream.getVideoResolution() != null) {
                        JSONObject normalMedia = new JSONObject();
                        normalMedia.put("trackId", outputStream.getVideoTrack().id());
                        normalMedia.put("simulcast", "1");
                        normalMedia .put("resolution", outputStream.getVideoResolution().getWidth() + "X" + outputStream.getVideoResolution().getHeight());
                        resolutionInfos.put(normalMedia);
                     }
                  }
               }
            }
         }
         extendObject.put("resolutionInfo", resolutionInfos);
      } catch (Exception e) {
         e.printStackTrace();
      }
      return extendObject;
   }

   /**
    * 订阅 sdp
    *
    * @param subscribeSDPCallback
    */
   public void subscribeSDP(final RongRTCRoom rongRTCRoom, final SubscribeSDPCallback subscribeSDPCallback) {
      // Uses the same start as SDP exchange: the current server with retryCount 0.
      subscribe(rongRTCRoom, getMediaServer(), getBackupMediaServerIndex(), subscribeSDPCallback, false);
   }

   /**
    * @param rongRTCRoom
    * @param mediaUrl
    * @param retryCount
    */
   private void subscribe(final RongRTCRoom rongRTCRoom, final String mediaUrl, final int retryCount, final SubscribeSDPCallback callback, boolean isRetry) {
      if (rongRTCRoom == null) {
         ReportUtil.libError(ReportUtil.TAG.SUBSCRIBEAVSTREAM,"code|desc", RTCErrorCode.RongRTCCodeNotInRoom.getValue(), "RongRTCRoom is Null");
         if (callback != null) {
            callback.onFailed(RTCErrorCode.RongRTCCodeNotInRoom);
         }
         return;
      }
      if (TextUtils.isEmpty(rtcToken)) {
         ReportUtil.libError(ReportUtil.TAG.SUBSCRIBEAVSTREAM,"code|desc", RTCErrorCode.RongRTCCodeRTCTokenIsNull.getValue(), RTCErrorCode.RongRTCCodeRTCTokenIsNull.getReason());
         if (callback != null) {
            callback.onFailed(RTCErrorCode.RongRTCCodeRTCTokenIsNull);
         }
         return;
      }

      JSONObject jsonObject = new JSONObject();
      try {
         // Built from the current state of remote streams, so a stream must already be marked
         // SUBSCRIBING or SUBSCRIBED before this call to be included.
         JSONArray subscribeList = parseSubscribeList(rongRTCRoom);
         ReportUtil.libTask(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "roomId|mediaUrl|subList", rongRTCRoom.getRoomId(), mediaUrl, subscribeList.toString());
         jsonObject.put("subscribeList", subscribeList);
         jsonObject.put("resolutionInfo", RongRTCLocalSourceManager.getInstance().getResolutinInfo());
         jsonObject.put("token", rtcToken);
         FinLog.i(TAG, "subscribe subscribeList: " +subscribeList);
      } catch (JSONException e) {
         ReportUtil.libError(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "roomId|code|desc", rongRTCRoom.getRoomId(), RTCErrorCode.RongRTCCodeParameterError.getValue(), e.getMessage());
         e.printStackTrace();
         if (callback != null) {
            callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
         }
      }
      Request request = getRequest(rongRTCRoom.getRoomId(), rongRTCRoom.getClientSessionId(), SUBSCRIBE_SDP, mediaUrl, jsonObject);
      HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
         @Override
         public void onResponse(String result) {
            try {
               JSONObject jsonObject = new JSONObject(result);
               // A numeric code outside the recognised ones is passed on to onFailed after
               // RTCErrorCode.valueOf maps it.
               RTCErrorCode code = RTCErrorCode.valueOf(Integer.parseInt(jsonObject.getString("resultCode")));
               if (code == RTCErrorCode.RongRTCCodeServerOK) {
                  retry = 0;
                  FinLog.d(TAG, "subscribe sdp success");
                  JSONObject sdpJson = jsonObject.getJSONObject("sdp");
                  String sdp = sdpJson.getString("sdp");
                  String type = sdpJson.getString("type");
                  SessionDescription.Type type_ = SessionDescription.Type.ANSWER;
                  if (!TextUtils.isEmpty(type)){
                     if (type.equals("answer")){
                        type_ = SessionDescription.Type.ANSWER;
                     } else if (type.equals("offer")){
                        type_ = SessionDescription.Type.OFFER;
                     }
                  }
                  SessionDescription serverSessionDes = new SessionDescription(type_, sdp);
                  ReportUtil.libRes(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "roomId|code|SDP", rongRTCRoom.getRoomId(), 0, sdpJson.toString());
                  parseUDPObfuscation(jsonObject);
                  if (callback != null) {
                     callback.onSuccess(serverSessionDes);
                  }
               } else if (code == RTCErrorCode.RongRTCCodeTokenInvalid) {
                  // A second consecutive token-invalid reply fails with TokenInvalid and clears
                  // the streak.
                  if (retry > 0) {
                     ReportUtil.libError(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "roomId|code|desc", rongRTCRoom.getRoomId(), code, result);
                     if (callback != null) {
                        callback.onFailed(RTCErrorCode.RongRTCCodeTokenInvalid);
                     }
                     retry = 0;
                  } else {
                     retry++;
                     if (rongRTCRoom == null) return;
                     IMLibRTCClient.getInstance().getRTCToken(rongRTCRoom.getRoomId(), CenterManager.getInstance().getRoomConfig().getRoomType().value(), CenterManager.getInstance().getRoomConfig().getLiveType().value(), new RongIMClient.ResultCallback<String>() {
                        @Override
                        public void onSuccess(String token) {
                           rtcToken = token;
                           FinLog.d(TAG, "re-get token success and subscribe again!");
                           // 使用新 Token 重新订阅当前房间的流
                           subscribe(rongRTCRoom, getMediaServer(), -1, callback, false);
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode e) {
                           retry = 0;
                           ReportUtil.libError(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "roomId|code|desc", rongRTCRoom.getRoomId(), e.getValue(), e.getMessage());
                           if (callback != null) {
                              callback.onFailed(RTCErrorCode.valueOf(e.getValue()));
                           }
                        }
                     });
                  }
               } else {
                  ReportUtil.libError(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "roomId|code|desc", rongRTCRoom.getRoomId(), code, result);
                  if (callback != null) {
                     callback.onFailed(code);
                  }
               }
            } catch (JSONException e) {
               ReportUtil.libError(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "roomId|code|desc", rongRTCRoom.getRoomId(), RTCErrorCode.JsonParseError.getValue(), "Exception: " + e.getMessage() + " , result: " + result);
               // isRetry is carried along so that retried requests are flagged when they are
               // resent.
               if (retrySubscribe(rongRTCRoom, retryCount, callback, isRetry)) return;
               if (callback != null) {
                  callback.onFailed(RTCErrorCode.JsonParseError);
               }
            } catch (Exception e) {
               ReportUtil.libError(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "roomId|code|desc", rongRTCRoom.getRoomId(), RTCErrorCode.UnknownError.getValue(), "Exception: " + e.getMessage() + " , result: " + result);
               if (callback != null) {
                  callback.onFailed(RTCErrorCode.UnknownError);
               }
            }
         }

         @Override
         public void onFailure(int code) {
            ReportUtil.libError(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "roomId|code|desc", rongRTCRoom.getRoomId(), code, "HttpRequest Failed");
            if (retrySubscribe(rongRTCRoom, retryCount, callback, isRetry)) return;
            if (callback != null) {
               callback.onFailed(RTCErrorCode.valueOf(code));
            }
         }
      });
   }

   /**
    * Mirrors retrySendSDPOffer for subscribe, sending the request to the next ordered address.
    */
   private boolean retrySubscribe(RongRTCRoom rongRTCRoom, int retryCount, SubscribeSDPCallback callback, boolean isRetry) {
      if (needRetry(retryCount)){
         FinLog.i(TAG, "subscribe retry with mOrderedMediaServer: " + mOrderedMediaServer[retryCount + 1]);
         subscribe(rongRTCRoom, mOrderedMediaServer[retryCount + 1], retryCount + 1, callback, true);
         return true;
      }
      return false;
   }

   /**
    * 订阅直播流
    *
    * @param description
    * @param mcuUrl
    * @param callback
    */
   public void subscribeLive(final SessionDescription description,
                             final String mcuUrl,
                             final SubscribeSDPCallback callback) {
      // The live token is fetched lazily: with none cached, a token is requested first; otherwise
      // the request goes out at once.
      if (TextUtils.isEmpty(liveRtcToken)) {
         getTokenAndSubscribeLive(description, mcuUrl, callback);
      } else {
         // Reads the static mediaServer field directly rather than getMediaServer, so clusterId
         // and setMediaServerUrl are not consulted here.
         subscribeLive(description, mcuUrl, false, mediaServer, -1, callback);
      }
   }

   /**
    * 获取 token 并且订阅直播流
    *
    * @param description
    * @param mcuUrl
    * @param callback
    */
   private void getTokenAndSubscribeLive(final SessionDescription description,
                                         final String mcuUrl,
                                         final SubscribeSDPCallback callback) {
      // The live token is requested with the client id in the room-id position, together with the
      // configured room and live types.
      IMLibRTCClient.getInstance().getRTCToken(CenterManager.getInstance().getClientId(),
          CenterManager.getInstance().getRoomConfig().getRoomType().value(),
          CenterManager.getInstance().getRoomConfig().getLiveType().value(),
          new RongIMClient.ResultCallback<String>() {
             @Override
             public void onSuccess(String rtcToken) {
                // Cached so that later live subscriptions and quitLive can send it in the Token
                // header.
                liveRtcToken = rtcToken;
                FinLog.i(TAG, "re-get token success and subscribe again!  clientId = "+CenterManager.getInstance().getClientId());
                subscribeLive(description, mcuUrl, false, getMediaServer(), -1, callback);
             }

             @Override
             public void onError(RongIMClient.ErrorCode e) {
                // Clears the streak so a later expiry may trigger a new refresh.
                retry = 0;
                FinLog.e(TAG, "getTokenAndSubscribeLive: " + e);
                if (callback != null) {
                   callback.onFailed(RTCErrorCode.RongRTCTokenError);
                }
             }
          });
   }

   /**
    * 订阅直播流
    *
    * @param description
    * @param mcuUrl
    * @param isRetry
    * @param callback
    */
   private void subscribeLive(final SessionDescription description,
                              final String mcuUrl,
                              final boolean isRetry,
                              final String mediaServer,
                              final int retryCount,
                              final SubscribeSDPCallback callback) {

      // Reports the live URL, server, client id, retry flag and offer SDP before the request is
      // built.
      ReportUtil.libTask(ReportUtil.TAG.SUBSCRIBELIVESTREAM,"liveUrl|mediaUrl|clientId|isRetry|sdp", mcuUrl, mediaServer, CenterManager.getInstance().getClientId(), isRetry, description.toJsonString());
      JSONObject jsonObject = new JSONObject();
      try {
         JSONObject sdpJson = new JSONObject();
         sdpJson.put("type", description.type.name().toLowerCase());
         sdpJson.put("sdp", description.description);
         jsonObject.put("sdp", sdpJson);
         // The live stream is identified by the "liveUrl" body field; no subscribe list or room
         // token goes in the body.
         jsonObject.put("liveUrl", mcuUrl);
         FinLog.i(TAG, "subscribeLive sdpInfo: " + jsonObject+"   \nclientId:"+CenterManager.getInstance().getClientId());
      } catch (JSONException e) {
         e.printStackTrace();
         ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM,"liveUrl|code|desc", mcuUrl, RTCErrorCode.RongRTCCodeParameterError.getValue(), "JSONException: " + e.getMessage());
         if (callback != null) {
            callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
         }
      }
      // 进入房间和订阅直播流的 client-session-id 是相同的 获取进入房间的 clientSessionId
      String clientSessionId = "";
      RongRTCRoom rongRTCRoom = CenterManager.getInstance().getRongRTCRoom();
      if (rongRTCRoom != null){
         clientSessionId = rongRTCRoom.getClientSessionId();
      }
      // isLive makes getRequest send the live token and the client id as UserId; the client id
      // also fills the RoomId header.
      Request request = getRequest(CenterManager.getInstance().getClientId(), clientSessionId, SUBSCRIBE_LIVE_SDP, mediaServer, jsonObject, true);
      HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
         @Override
         public void onResponse(String result) {
            try {
               JSONObject jsonObject = new JSONObject(result);
               RTCErrorCode code = RTCErrorCode.valueOf(Integer.parseInt(jsonObject.getString("resultCode")));
               if (code == RTCErrorCode.RongRTCCodeServerOK) {
                  retry = 0;
                  FinLog.d(TAG, "subscribeLive SDP success");
                  JSONObject sdpJson = jsonObject.getJSONObject("sdp");
                  String sdp = sdpJson.getString("sdp");
                  String type = sdpJson.getString("type");
                  SessionDescription.Type type_ = SessionDescription.Type.ANSWER;
                  if (!TextUtils.isEmpty(type)){
                     if (type.equals("answer")){
                        type_ = SessionDescription.Type.ANSWER;
                     } else if (type.equals("offer")){
                        type_ = SessionDescription.Type.OFFER;
                     }
                  }
                  SessionDescription serverSessionDes = new SessionDescription(type_, sdp);
                  // The room id returned for the live session is handed to the stats manager; a
                  // missing field gives an empty string.
                  String roomId = jsonObject.optString("roomId");
                  RongRtcStatMagr.instance.setRoomId(roomId);
                  ReportUtil.libRes(ReportUtil.TAG.SUBSCRIBELIVESTREAM, "code|roomId|sdp", 0, roomId, serverSessionDes.toJsonString());
                  parseUDPObfuscation(jsonObject);
                  if (callback != null) {
                     callback.onSuccess(serverSessionDes);
                  }
               } else if (code == RTCErrorCode.RongRTCCodeTokenNotInRoom || code == RTCErrorCode.RongRTCCodeTokenExpired ) {
                  // Cleared before retrying so that a later public subscribeLive fetches a new
                  // token even if this refresh fails.
                  liveRtcToken = null;
                  if (retry > 0) {
                     ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM,"liveUrl|code|desc", mcuUrl, code, result);
                     if (callback != null) {
                        callback.onFailed(RTCErrorCode.RongRTCCodeTokenInvalid);
                     }
                     retry = 0;
                  } else {
                     retry++;
                     // Refreshes the token and resubscribes starting from getMediaServer with
                     // retryCount -1.
                     getTokenAndSubscribeLive(description, mcuUrl, callback);
                  }
               } else {
                  ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM,"liveUrl|code|desc", mcuUrl, code, result);
                  if (callback != null) {
                     callback.onFailed(code);
                  }
               }
            } catch (JSONException e) {
               ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM,"liveUrl|code|desc", mcuUrl, RTCErrorCode.JsonParseError.getValue(), "JSONException: " + e.getMessage() + " , result: " + result);
               // Like room subscription, a parse failure tries the next address before failing.
               if (retrySubscribeLive(description, mcuUrl, retryCount, callback)) return;
               if (callback != null) {
                  callback.onFailed(RTCErrorCode.JsonParseError);
               }
            } catch (Exception e) {
               ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM,"liveUrl|code|desc", mcuUrl, RTCErrorCode.UnknownError.getValue(), "Exception: " + e.getMessage() + " , result: " + result);
               if (callback != null) {
                  callback.onFailed(RTCErrorCode.UnknownError);
               }
            }
         }

         @Override
         public void onFailure(int code) {
            ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVESTREAM,"liveUrl|code|desc", mcuUrl, code, "HttpRequest Failured");
            if (retrySubscribeLive(description, mcuUrl, retryCount, callback)) return;
            if (callback != null) {
               callback.onFailed(RTCErrorCode.valueOf(code));
            }
         }
      });
   }

   /**
    * Resends to the next ordered address with isRetry true, keeping the same SDP, live URL and
    * callback.
    */
   private boolean retrySubscribeLive(SessionDescription description, String mcuUrl, int retryCount, SubscribeSDPCallback callback) {
      if (needRetry(retryCount)){
         FinLog.i(TAG, "subscribeLive retry with mOrderedMediaServer: " + mOrderedMediaServer[retryCount + 1]);
         subscribeLive(description, mcuUrl, true, mOrderedMediaServer[retryCount + 1], retryCount + 1, callback);
         return true;
      }
      return false;
   }

   private Request getRequest(String roomId, String clientSessionId, String action, String mediaUrl, JSONObject jsonObject, boolean isLive) {
      return new Request.Builder()
          .url(mediaUrl + action)
          .method("POST")
          .header("clientVersion", "4.0.0.1")
          .header("App-Key", CenterManager.getInstance().getAppKey())
          .header("Token", isLive ? getLiveRtcToken() : getRtcToken())
          .header("RoomId", roomId).header("clientType", getClientType())
          .header("RoomType", String.valueOf(CenterManager.getInstance().getRoomConfig().getRoomType().value()))
          .header("UserId", isLive ? CenterManager.getInstance().getClientId() : CenterManager.getInstance().getUserId())
          .header("Udp-Obfuscation", "XOR")
          .header(HEAD_CLIENT_SESSION_ID, clientSessionId)
          .header(HEAD_REQUEST_ID, String.valueOf(System.currentTimeMillis()))
          .body(jsonObject.toString()).build();
   }

   /**
    * Non-live variant: rtcToken and the logged-in user id go into the headers.
    */
   private Request getRequest(String roomId, String clientSessionId, String action, String mediaUrl, JSONObject jsonObject) {
      return getRequest(roomId, clientSessionId, action, mediaUrl, jsonObject, false);
   }


   /**
    * Targets getMediaServer, and the inner request fails over starting at index 1.
    */
   private void changeResolution(String roomId, final HttpClient.ResultCallback callback) {
      changeResolution(roomId, getMediaServer(), false, callback);
   }

   /**
    * The body is the local manager's current resolution info. The session id comes from the
    * current room, or is empty without one.
    */
   private void changeResolution(String roomId, String mediaUrl, boolean isLive, final HttpClient.ResultCallback callback) {
      JSONObject resolutionInfo = RongRTCLocalSourceManager.getInstance().getResolutinInfo();
      JSONObject jsonObject = new JSONObject();
      try {
         jsonObject.put("resolutionInfo", resolutionInfo);
         FinLog.i(TAG, "changeResolution:: " + jsonObject.toString());
      } catch (JSONException e) {
         e.printStackTrace();
      }
      String clientSessionId = "";
      RongRTCRoom rongRTCRoom = CenterManager.getInstance().getRongRTCRoom();
      if (rongRTCRoom !=null){
         clientSessionId = rongRTCRoom.getClientSessionId();
      }
      request(roomId, clientSessionId, CHANGERESOLUTION, mediaUrl, jsonObject, false, getBackupMediaServerIndex(), callback);
   }

   /**
    * Formatted as "Android|" + device model + "|" + OS release string.
    */
   private String getClientType() {
      StringBuffer clientType = new StringBuffer();
      clientType.append("Android|").append(Build.MODEL).append("|").append(Build.VERSION.RELEASE);
      return clientType.toString();
   }

   /**
    * Walks every stream of every remote user. The returned array holds a {"uri"} object for each
    * SUBSCRIBING or SUBSCRIBED stream, with a numeric "simulcast" only for video.
    */
   private JSONArray parseSubscribeList(RongRTCRoom room) {
      JSONArray subList = new JSONArray();
      // 遍历远端用户
      Map<String, RongRTCRemoteUser> rongRTCRemoteUserMap = room.getRemoteUsers();

      int resCount = 0;
      for (RongRTCRemoteUser remoteUser : rongRTCRemoteUserMap.values()) {
         // 遍历远端用户的所有远端流资源
         List<RongRTCAVInputStream> avInputStreamList = remoteUser.getRemoteAVStreams();
         for (RongRTCAVInputStream avInputStream : avInputStreamList) {
            resCount++;
            // Streams in other states are counted in resCount but left out, so the log shows total
            // against listed.
            if (avInputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.SUBSCRIBING) || avInputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.SUBSCRIBED)) {
               try {
                  JSONObject jsonObject = new JSONObject();
                  jsonObject.put("uri", avInputStream.getMediaUrl());
                  if (RCRTCMediaType.VIDEO.equals(avInputStream.getRCRTCMediaType())){
                     // Any simulcast value other than "1" is sent as 2. For example, a subscribed
                     // audio stream plus a video stream with simulcast "2" gives
                     // [{"uri":a},{"uri":v,"simulcast":2}].
                     if (avInputStream.getSimulcast().equals("1")){
                        jsonObject.put("simulcast", 1);
                     } else {
                        jsonObject.put("simulcast", 2);
                     }
                  }
                  subList.put(jsonObject);
               } catch (JSONException e) {
               }
            }
         }
      }
      FinLog.i(TAG, "subscribe stream total:" + resCount + " / subscribed:" + subList.length());
      Log.i(TAG, "parseSubscribeList () SubscribeList : "+subList.toString());

      return subList;
   }

   /**
    * Returns null for a null array. Entries that throw JSONException while being read or converted
    * are logged and skipped, so the list may be shorter than the array.
    */
   private List<MediaResourceInfo> parsePublishList(JSONArray pubList) {
      List<MediaResourceInfo> mediaResourceInfoList = null;
      if (pubList != null) {
         mediaResourceInfoList = new ArrayList<>();
         for (int i = 0; i < pubList.length(); i++) {
            try {
               JSONObject jsonObject = (JSONObject) pubList.get(i);
               MediaResourceInfo mediaResourceInfo = new MediaResourceInfo(jsonObject);
               mediaResourceInfoList.add(mediaResourceInfo);
            } catch (JSONException e) {
               FinLog.v(TAG, "e.getMessage() = " + e.getMessage());
            }
         }
         FinLog.v(TAG, "parsePublishList size: " + mediaResourceInfoList.size());
      }
      return mediaResourceInfoList;
   }

   /**
    * Leaves the current room on the current server; transport failures fail over through request.
    */
   public void quit(final RongRTCRoom rongRTCRoom, final QuitCallback callback) {
      quit(rongRTCRoom, getMediaServer(), false, callback);
   }

   private void quit(final RongRTCRoom rongRTCRoom, final String mediaUrl, final boolean isLive, final QuitCallback callback) {
      if (rongRTCRoom == null) {
         callback.onFailed(RTCErrorCode.RongRTCCodeNotInRoom);
         return;
      }
      final String roomId = rongRTCRoom.getRoomId();
      ReportUtil.libTask(ReportUtil.TAG.LEAVEROOM, "roomId|mediaUrl ", roomId, mediaUrl);
      JSONObject jsonObject = new JSONObject();
      try {
         // The room token is sent in the body as well as the Token header.
         jsonObject.put("token", getRtcToken());
      } catch (JSONException e) {
         e.printStackTrace();
         ReportUtil.libError(ReportUtil.TAG.LEAVEROOM, RTCErrorCode.RongRTCCodeParameterError, "roomId",roomId);
         if (callback != null) {
            callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
         }
      }
      request(roomId, rongRTCRoom.getClientSessionId(), EXIT, mediaUrl, jsonObject, false, getBackupMediaServerIndex(), new HttpClient.ResultCallback() {
         @Override
         public void onResponse(String result) {
            try {
               JSONObject jsonObject = new JSONObject(result);
               String resultCode = jsonObject.getString("resultCode");
               // Only the exact string "10000" counts as success here; any other code is parsed to
               // an int and mapped, with -1 when it is not numeric.
               if (resultCode.equals("10000")) {
                  ReportUtil.libRes(ReportUtil.TAG.LEAVEROOM, roomId);
                  if (callback != null) {
                     callback.onSuccess();
                  }
               } else {
                  ReportUtil.libError(ReportUtil.TAG.LEAVEROOM, "roomId|code|desc", roomId, resultCode, "Server Result: " + result);
                  if (callback != null) {
                     int parseErrorCode = -1;
                     try {
                        parseErrorCode = Integer.valueOf(resultCode);
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                     callback.onFailed(RTCErrorCode.valueOf(parseErrorCode));
                  }
               }
            } catch (JSONException e) {
               ReportUtil.libError(ReportUtil.TAG.LEAVEROOM, "roomId|code|desc", roomId, RTCErrorCode.JsonParseError.getValue(), "JSONException:" + e.getMessage());
               if (callback != null) {
                  callback.onFailed(RTCErrorCode.JsonParseError);
               }
            }
         }

         @Override
         public void onFailure(int code) {
            ReportUtil.libError(ReportUtil.TAG.LEAVEROOM, "roomId|code|desc", roomId, code, "Http Request Failed");
            if (callback != null) {
               callback.onFailed(RTCErrorCode.valueOf(code));
            }
         }
      });
   }


   /**
    * 通知服务器退出直播
    *
    * @param liveUrl
    * @param callback
    */
   public void quitLive(final String liveUrl, final QuitCallback callback) {
      final String mediaServer = getMediaServer();

      ReportUtil.libTask(ReportUtil.TAG.LEAVELIVE, "liveUrl|mediaUrl|clientId", liveUrl, mediaServer, CenterManager.getInstance().getClientId());
      JSONObject jsonObject = new JSONObject();
      try {
         jsonObject.put("liveUrl", liveUrl);
      } catch (JSONException e) {
         ReportUtil.libError(ReportUtil.TAG.LEAVELIVE, "liveUrl|code|desc", liveUrl, RTCErrorCode.RongRTCCodeParameterError.getValue(), e.getMessage());
         e.printStackTrace();
         if (callback != null) {
            callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
         }
      }
      // 进入房间和订阅直播流的 client-session-id 是相同的 获取进入房间的 clientSessionId
      RongRTCRoom rongRTCRoom = CenterManager.getInstance().getRongRTCRoom();
      String clientSessionId = "";
      if (rongRTCRoom!= null){
         clientSessionId = rongRTCRoom.getClientSessionId();
      }
      // No failover happens on a bad reply here, only on transport failure inside request.
      request(CenterManager.getInstance().getClientId(), clientSessionId, EXIT_LIVE, mediaServer, jsonObject, true, getBackupMediaServerIndex(), new HttpClient.ResultCallback() {
         @Override
         public void onResponse(String result) {
            try {
               JSONObject jsonObject = new JSONObject(result);
               String resultCode = jsonObject.getString("resultCode");
               if (resultCode.equals("10000")) {
                  ReportUtil.libRes(ReportUtil.TAG.LEAVELIVE, "code", 0);
                  if (callback != null) {
                     callback.onSuccess();
                  }
               } else {
                  ReportUtil.libError(ReportUtil.TAG.LEAVELIVE, "liveUrl|code|desc", liveUrl, resultCode, result);
                  if (callback != null) {
                     int parseErrorCode = -1;
                     try {
                        parseErrorCode = Integer.valueOf(resultCode);
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                     callback.onFailed(RTCErrorCode.valueOf(parseErrorCode));
                  }
               }
            } catch (JSONException e) {
               ReportUtil.libError(ReportUtil.TAG.LEAVELIVE, "liveUrl|code|desc", liveUrl, RTCErrorCode.RongRTCCodeHttpError.getValue(), "JSONException: " + e.getMessage() + " , result: " + result);
               if (callback != null) {
                  // On a parse failure the whole reply text is tried as an integer; anything
                  // non-numeric becomes -1 before it is mapped.
                  int parseErrorCode = -1;
                  try {
                     parseErrorCode = Integer.valueOf(result);
                  } catch (Exception e1) {
                     e.printStackTrace();
                  }
                  callback.onFailed(RTCErrorCode.valueOf(parseErrorCode));
               }
            }
         }

         @Override
         public void onFailure(int code) {
            ReportUtil.libError(ReportUtil.TAG.LEAVELIVE, "liveUrl|code|desc", liveUrl, code, "HttpRequest Failed");
            if (callback != null) {
               callback.onFailed(RTCErrorCode.valueOf(code));
            }
         }
      });
   }

   /**
    * 设置媒体服务器地址。
    *
    * @param mediaUrl
    */
   public static void setMediaServerUrl(String mediaUrl) {
      // Static and process-wide. In parseVoIPInfo it overrides both the config URL and navigation
      // data; in getMediaServer it yields only to clusterId.
      RONG_RTC_MEDIA_SERVER_URL = mediaUrl;
      FinLog.d(TAG, "setMediaServerUrl as:: " + mediaUrl);
   }


   public String getRtcToken() {
      return rtcToken;
   }

   public void setRtcToken(String rtcToken) {
      // Logs only whether a token was set, never its value.
      FinLog.i(TAG, "setRtcToken :: " + (TextUtils.isEmpty(rtcToken) ? "empty" : "set"));
      this.rtcToken = rtcToken;
   }

   public String getLiveRtcToken(){
      return liveRtcToken;
   }

   /**
    * Reports 30 until navigation data supplies a non-zero maximum.
    */
   public int getMaxStreamCount() {
      return maxStreamCount == 0 ? 30 : maxStreamCount;
   }

   /**
    * 解析返回的导航信息。
    */
   private void parseVoIPInfo() {

      // Precedence: the config URL containing "http" is applied first and then overridden by a set
      // media URL. Any resulting non-empty mediaServer skips navigation parsing.
      if (RONG_RTC_CONFIG_SERVER_URL.contains("http")) {
         mediaServer = RONG_RTC_CONFIG_SERVER_URL;
         FinLog.i(TAG, "Change mediaServer as configured: " + mediaServer);
      }
      if (!TextUtils.isEmpty(RONG_RTC_MEDIA_SERVER_URL)) {
         mediaServer = RONG_RTC_MEDIA_SERVER_URL;
         FinLog.i(TAG, "Change mediaServer as set: " + mediaServer);
      }

      // mediaServer is static, so an address from an earlier parse also takes this shortcut and
      // becomes the only list entry.
      if (!TextUtils.isEmpty(mediaServer)) {
         // 使用已配置或已设置的地址，不再解析导航信息
         mOrderedMediaServer = new String[1];
         mOrderedMediaServer[0] = mediaServer;
         mediaServer = solveAddress();
         return;
      }
      try {
         String voIpInfo = IMLibRTCClient.getInstance().getVoIPInfo();
         // An empty navigation string leaves the list null, so getMediaServer will try parsing
         // again on its next call.
         if (TextUtils.isEmpty(voIpInfo)) {
            FinLog.e(TAG, "Can't get VoIP info: please check whether is VoIP service available!!");
            return;
         }
         ReportUtil.libStatus(ReportUtil.TAG.RTCNAVIDATA, "navi", voIpInfo);
         JSONObject voIPObject = new JSONObject(voIpInfo);
         JSONArray callEngines = voIPObject.getJSONArray("callEngine");
         boolean isRtcSelected = false;
         for (int i = 0; i < callEngines.length(); i++) {
            JSONObject calObject = (JSONObject) callEngines.get(i);

            // Every matching entry rebuilds the list, so if several match, the last one wins.
            if (calObject.getInt("engineType") == ENGINE_RTC) {
               isRtcSelected = true;
               mediaServer = calObject.getString("mediaServer");
               mOrderedMediaServer = new String[1];
               mOrderedMediaServer[0] = mediaServer;
               // getInt throws when "maxStreamCount" is missing; the outer catch only logs,
               // leaving the list with just the primary address.
               maxStreamCount = calObject.getInt("maxStreamCount");
               JSONArray servers = calObject.optJSONArray("backupMediaServer");
               FinLog.i(TAG, "backupMediaServers::" + servers);
               // Backup servers are appended after the primary, e.g. primary "m" and backups
               // ["b1","b2"] give ["m","b1","b2"] before normalization.
               if (servers != null) {
                  int newSize = servers.length();
                  int originSize = mOrderedMediaServer.length;
                  String[] tempServers = new String[originSize + newSize];
                  for (int m = 0; m < originSize; m++) {
                     tempServers[m] = mOrderedMediaServer[m];
                  }
                  for (int m = 0; m < newSize; m++) {
                     tempServers[originSize + m] = servers.optString(m);
                  }
                  mOrderedMediaServer = tempServers;
               }
               if (calObject.has("timeOut")) {
                  int timeout = calObject.optInt("timeOut");
                  if (timeout > 0) {
                     FinLog.d(TAG, "change timeOut as nav config : " + timeout);
                     // The navigation value is multiplied by 1000 before being stored, e.g. 5
                     // becomes 5000; zero or negative values are ignored.
                     HttpClient.getDefault().CONNECT_TIME_OUT = timeout * 1000;
                  }

               }

               // 设置 mediaServer 属性
               mediaServer = solveAddress();
               printOrderedServer("nav parseVoIPInfo end ", mOrderedMediaServer);
            }
         }
         if (!isRtcSelected) {
            FinLog.e(TAG, "Current selection is not RTC Engine. Please check navigation settings:: " + voIpInfo);
         }
      } catch (Exception e) {
         FinLog.e(TAG, "parseVoIPInfo error: " + e.getMessage());
      }
   }

   /**
    * 为没有协议的地址增加 http/https 前缀并去重
    * @return
    */
   private String solveAddress() {
      if (mOrderedMediaServer != null){
         List<String> tmpAddress = new ArrayList<>();
         for (int i = 0; i < mOrderedMediaServer.length; i++) {
            String host = mOrderedMediaServer[i];
            // This is a substring test, so any entry containing "http" anywhere is kept as
            // written.
            if (!host.contains("http")){
               if (!tmpAddress.contains(PREFIX_HTTP + host)){
                  tmpAddress.add(PREFIX_HTTP + host);
               }
               if (!tmpAddress.contains(PREFIX_HTTPS + host)){
                  tmpAddress.add(PREFIX_HTTPS + host);
               }
            } else {
               if (!tmpAddress.contains(host)){
                  tmpAddress.add(host);
               }
            }
         }

         mOrderedMediaServer = new String[tmpAddress.size()];
         for (int i = 0; i < mOrderedMediaServer.length; i++) {
            mOrderedMediaServer[i] = tmpAddress.get(i);
         }
         FinLog.d(TAG, "mOrderedMediaServer = " + Arrays.toString(mOrderedMediaServer));
         return mOrderedMediaServer[0];
      } else {
         return mediaServer;
      }

   }

   /**
    * After this, getMediaServer finds no list and parses navigation again. lastSnifferTime, retry
    * and mediaServerIndex are left as they are.
    */
   public void release(){
      this.rtcToken = null;
      this.liveRtcToken= null;
      this.mediaServer=null;
      this.mOrderedMediaServer = null;
      this.clusterId = null;
      SnifferManager.getInstance().release();
   }

   /**
    * Posts the new resolution to the current server; results are only logged.
    */
   public void onResolutionChanged(String roomId) {
      changeResolution(roomId, new HttpClient.ResultCallback() {
         @Override
         public void onResponse(String result) {
            String resultCode = null;
            try {
               JSONObject jsonObject = new JSONObject(result);
               resultCode = jsonObject.getString("resultCode");
            } catch (JSONException e) {
               e.printStackTrace();
            }
            // If the reply had no readable resultCode, resultCode stays null and parseInt throws
            // here.
            RTCErrorCode code = RTCErrorCode.valueOf(Integer.parseInt(resultCode));
            if (code == RTCErrorCode.RongRTCCodeServerOK) {
               FinLog.v(TAG, "onResolutionChanged() success");
            } else {
               FinLog.v(TAG, "onResolutionChanged() failed errorCode: " + code);
            }
         }

         @Override
         public void onFailure(int code) {
            FinLog.v(TAG, "onResolutionChanged() onFailure() errorCode: " + code);
         }
      });
   }

   /**
    * On connection status changes, loads navigation the first time the client is connected and may
    * start a network sniff.
    */
   public void onIMConnectChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus status) {
      RLog.i(TAG, "onIMConnectChanged status "+status);

      // Navigation is parsed only while connected and only when no list exists yet, so later
      // reconnects keep the current order.
      if (mOrderedMediaServer == null  && status == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED){
         parseVoIPInfo();
      }

      // Sniffing needs a two-hour gap since the last start, a connected state, no active room and
      // a known media server.
      boolean needSniff = (System.currentTimeMillis() - lastSnifferTime >= TWO_HOURS);
      if (needSniff && status == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED && !CenterManager.getInstance().isInRoom()
         && !TextUtils.isEmpty(mediaServer)){
         // 触发网络嗅探
         RLog.i(TAG, "onIMConnectChanged sniff ");
         isSniffing = true;
         // The timestamp is taken at start, so a failed sniff also waits the full interval before
         // the next one.
         lastSnifferTime = System.currentTimeMillis();
        SnifferManager.getInstance().snifferServer(mediaServer, new SnifferUIListener() {
            @Override
            public void onUISuccess(SnifferInfo snifferInfo) {
               RLog.i(TAG, "sniff success() :");
               printOrderedServer("before sniff host add ", mOrderedMediaServer);
               try {
                  // mediaServerIndex 之后剩余的服务器数量
                  int hostCount = mOrderedMediaServer.length - mediaServerIndex;
                  String[] tempOrderedServers = new String[hostCount + snifferInfo.getOrderedHosts().size()];
                  // 已按优先级排序的嗅探地址
                  String[] orderedHosts = snifferInfo.getOrderedHosts().toArray(new String[0]);
                  // 添加被嗅探的服务器列表
                  System.arraycopy(orderedHosts, 0, tempOrderedServers, 0, orderedHosts.length);
                  // 添加 mediaServerIndex 之后的服务器
                  System.arraycopy(mOrderedMediaServer, mediaServerIndex, tempOrderedServers, orderedHosts.length, hostCount);
                  mediaServerIndex = orderedHosts.length;
                  mOrderedMediaServer = tempOrderedServers;
               } catch (Exception e){
                  FinLog.e(TAG, "handle sniffer result error: " + e.getMessage());
               }

               printOrderedServer("after sniff host add ", mOrderedMediaServer);
               isSniffing = false;
               // Both outcomes notify the center manager, so waiters resume after success or
               // failure.
               CenterManager.getInstance().onSnifferCompleted();
            }

            @Override
            public void onUIFailed() {
               isSniffing = false;
               RLog.i(TAG, "sniff failed()");
               CenterManager.getInstance().onSnifferCompleted();
            }
         });
      }
   }

   /**
    * Builds one "IP:host,time:cost " entry per sniffed host in queue order.
    */
   private void reportIPList(SnifferInfo info) {
      BlockingQueue<HostInfo> queue = info.getOrderedHostInfos();

      StringBuilder builder = new StringBuilder();
      for (HostInfo orderedHostInfo : queue) {
         builder.append("IP:")
                .append(orderedHostInfo.getHost())
                .append(",time:")
                .append(orderedHostInfo.getCostTime()).append(" ");
      }
   }

   /**
    * 获取媒体服务器地址
    *
    * @return
    */
   private String getMediaServer() {
      // Precedence: clusterId, then the set media URL, then the first non-empty ordered entry. If
      // every entry is empty the result is "", and it is null when no list can be built.
      if (!TextUtils.isEmpty(clusterId)){
         return clusterId;
      }
      if (!TextUtils.isEmpty(RONG_RTC_MEDIA_SERVER_URL)) {
         return RONG_RTC_MEDIA_SERVER_URL;
      }

      if (mOrderedMediaServer == null || mOrderedMediaServer.length == 0) {
         FinLog.i(TAG, "getMediaServer() return null !");
         // Parses navigation on demand; parseVoIPInfo returns early when navigation data is
         // missing, leaving the list null.
         parseVoIPInfo();
         if (mOrderedMediaServer == null || mOrderedMediaServer.length == 0){
            return null;
         }
      }
      String host = "";
      for (int i = 0; i < mOrderedMediaServer.length; i++) {
         if (!TextUtils.isEmpty(mOrderedMediaServer[i])){
            host = mOrderedMediaServer[i];
            break;
         }
      }
      FinLog.i(TAG, "Valid media server address :" + host);
      return host;
   }

   /**
    * Logs the array as a comma-separated line with a caller-supplied prefix.
    */
   private void printOrderedServer(String tag, String[] orderedServer) {
      if (orderedServer == null){
         FinLog.i(TAG, "printOrderedServer orderedServer is null!");
         return;
      }
      StringBuilder builder = new StringBuilder();
      for (String item : orderedServer){
         builder.append(item).append(", ");
      }
      // Drops the final ", " added after the last item.
      String message = builder.substring(0, builder.length() - 2);
      FinLog.i(TAG, tag + "printOrderedServer: " + message);
   }

   /**
    * Lets the center manager check whether a sniff is still in progress.
    */
   public boolean isSniffing(){
      return isSniffing;
   }

   /**
    * Generic sender with failover: replies of any content go straight to the caller, and only
    * transport failures move to the next ordered address.
    */
   private void request(final String roomId, final String clientSessionId, String action, final String mediaUrl, final JSONObject jsonObject, boolean isLive, final int retryCount, final HttpClient.ResultCallback resultCallback){
      Request request = getRequest(roomId, clientSessionId, action, mediaUrl, jsonObject, isLive);
      HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
         @Override
         public void onResponse(String result) {
            if (resultCallback!=null){
               resultCallback.onResponse(result);
            }
         }

         @Override
         public void onFailure(int code) {
            // Recursion stops once needRetry fails; only the last server's failure code reaches
            // the caller.
            if (needRetry(retryCount)){
               request(roomId, clientSessionId, action, mOrderedMediaServer[retryCount + 1], jsonObject, isLive, retryCount + 1, resultCallback);
            } else {
               if (resultCallback != null){
                  resultCallback.onFailure(code);
               }
            }
         }
      });
   }

   /**
    * True when an address exists at retryCount + 1, e.g. a list of 2 allows retryCount 0 but not
    * 1; a null list never allows a retry.
    */
   private boolean needRetry(int retryCount) {
      if (mOrderedMediaServer != null && mOrderedMediaServer.length > retryCount + 1){
         return true;
      }
      return false;
   }

   /**
    * Returns 0, so each first attempt counts as position 0 and its first failover uses index 1.
    */
   private int getBackupMediaServerIndex(){
      // 默认使用第一个服务器
      return 0;
   }


   private void parseUDPObfuscation(JSONObject jsonObject) {
      try {
         if (jsonObject != null && jsonObject.has("udpObfuscationKey")) {
            String value = jsonObject.getString("udpObfuscationKey");
            RongRTCLocalSourceManager.getInstance().setObfuscationKey(value);
         }
      } catch (JSONException e) {
      }
   }
}
