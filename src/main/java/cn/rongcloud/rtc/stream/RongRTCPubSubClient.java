/*
 * Publishes, unpublishes, subscribes and unsubscribes audio/video streams for one local user over
 * a single RongRTCConnectionClient, then announces publish changes to the room through
 * IMLibRTCClient signalling writes. Most public entry points queue a Task with
 * MediaServerRTCManager. Each Task adds or removes MediaStreams on the connection and runs an SDP
 * exchange or subscribe. On the async result it updates stream states, writes the signalling data,
 * fires the caller's callback and calls taskDone. init creates the connection client that these
 * paths use, and setRoomId and setLocalUser supply the room key and the local user that the
 * publish paths read. ICE disconnects and network changes queue a reconnect, which re-exchanges
 * SDP or resubscribes the live URL kept in mLiveUrl.
 */
package cn.rongcloud.rtc.stream;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.callback.JoinLiveUICallBack;
import cn.rongcloud.rtc.callback.RongRTCDataResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.center.stream.RCRTCLiveInfoImpl;
import cn.rongcloud.rtc.core.AudioTrack;
import cn.rongcloud.rtc.core.IceCandidate;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.RtpReceiver;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.core.StatsObserver;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.core.VideoSink;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.connection.RongRTCConnectionEvents;
import cn.rongcloud.rtc.media.NetState;
import cn.rongcloud.rtc.media.RongMediaSignalClient;
import cn.rongcloud.rtc.media.RongRTCConnectionClient;
import cn.rongcloud.rtc.media.SubscribeSDPCallback;
import cn.rongcloud.rtc.media.sdp.MediaServerRTCManager;
import cn.rongcloud.rtc.media.sdp.Task;
import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.ResourceTools;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import io.rong.common.RLog;
import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.RTCStatusDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RTCConnection工具类，负责资源的发布与订阅
 */
public class RongRTCPubSubClient {
    private static final String TAG_2 = "RongRTCPubSubClient";
    /**
     * Created by init for the current userId. Every publish, subscribe, reconnect, render and
     * stats path goes through this one client. release closes it but keeps the reference.
     */
    private RongRTCConnectionClient rongRTCConnectionClient;
    /**
     * Set by subscribeLiveResources and cleared by release. While it is non-empty, reconnects
     * resubscribe this live URL instead of re-exchanging the SDP.
     */
    private String mLiveUrl;
    /**
     * Cleared when a reconnect task starts. Set again by ReconnectCallBack when the reconnect
     * exchange or live subscription succeeds.
     */
    private boolean isConnected;
    /**
     * Last state passed to onNetStateChanged, kept so that the next call can tell whether the
     * state really changed.
     */
    private NetState netState;
    /**
     * Filled by setRoomId. Used as the room key for signalling writes and report entries;
     * modifyResource reads the id from the current room instead.
     */
    private String roomId;//当前房间号
    /**
     * Set by init and stamped onto every output stream that updateOutputStreamState touches.
     */
    private String userId;//当前用户id
    private static RongRTCPubSubClient instance;
    //房间
    private static final int TYPE_ROOM = 1;
    //用户
    public static final int TYPE_USER = 2;

    /**
     * Public copy of the "uris" key under which the user's full resource JSON is stored; KEY_URIS
     * holds the same value for this class's own writes.
     */
    public static final String PUBLISH_RESOURCE_DATA_KEY = "uris";
    /**
     * Object names sent with the signalling writes. Publish, unpublish and modify go with
     * rtcPutInnerDatum, and the total-content name goes with rtcSetUserResource when the
     * total-content mode is used.
     */
    private static final String OBJ_NAME_PUBLISH = "RCRTC:PublishResource";
    private static final String OBJ_NAME_UNPUBLISH = "RCRTC:UnpublishResource";
    private static final String OBJ_NAME_MODIFY = "RCRTC:ModifyResource";
    private static final String OBJ_NAME_TOTAL_CONTENT = "RCRTC:TotalContentResources";

    /**
     * Key of the user datum that holds the JSON array built by parsePublishData.
     */
    private static final String KEY_URIS = "uris";

    private RCRTCVideoView localViewView;
    /**
     * Supplied by setLocalUser. initLocalUserMedia throws when it is still null, so it must be set
     * before a publish exchange succeeds or modifyResource runs.
     */
    private RongRTCLocalUser localUser;

    //是否支持小流
    private boolean isSupportTinyStream = false;

    /**
     * True only while release is inside close(). Reconnect and userLeft tasks check it and skip
     * their SDP work during that window.
     */
    private boolean isClosing = false;

    private boolean isIceConnected = false;

    /**
     * Holder idiom: the nested class is initialized on the first getInstance call, and that class
     * initialization happens once, so exactly one client object exists.
     */
    private static class SingletonHolder {
        static RongRTCPubSubClient instance = new RongRTCPubSubClient();
    }

    public static RongRTCPubSubClient getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Private so that getInstance is the only way to reach the object.
     */
    private RongRTCPubSubClient() {

    }

    /**
     * Builds a fresh connection client for this userId with an event listener. Remote audio and
     * video tracks are passed on to CenterManager, and an ICE disconnect queues a reconnect task.
     * The other events get empty handlers, so connection errors, closes and stats reports cause no
     * action here.
     */
    public void init(String userId) {
        this.userId = userId;
        this.rongRTCConnectionClient = new RongRTCConnectionClient(userId, new RongRTCConnectionEvents() {
            @Override
            public void onIceCandidate(String roomId, IceCandidate candidate) {

            }

            @Override
            public void onIceCandidatesRemoved(String roomId, IceCandidate[] candidates) {

            }

            // Remote video tracks arrive here with their room, user and media type and are handed
            // to CenterManager unchanged.
            @Override
            public void onVideoTackAdded(String roomId, String userId, RCRTCMediaType mediaType, VideoTrack track) {
                // 回调给 center
                CenterManager.getInstance().onVideoTrackAdd(roomId, userId, mediaType, track);
            }

            @Override
            public void onAudioTackAdded(String roomId, String userId, RCRTCMediaType mediaType, AudioTrack track) {
                // 回调给 center
                CenterManager.getInstance().onAudioTrackAdd(roomId, userId, mediaType, track);
            }

            @Override
            public void onRongRTCConnectionError(String roomId, String error) {

            }

            @Override
            public void onIceConnected(String roomId) {

            }

            @Override
            public void onRongRTCConnectionClosed(String roomId) {

            }

            @Override
            public void onRongRTCConnectionStatsReady(String roomId, StatsReport[] reports) {

            }

            // ICE loss is the only connection event here that starts work: it queues a reconnect
            // Task instead of acting on the event thread.
            @Override
            public void onIceDisconnected(String roomId) {
                startReconnected();
            }
        });
    }

    //json
    private String parsePublishData(List<MediaResourceInfo> infos) {
        // Puts each resource's JSON object into one array in list order. A null list gives "[]",
        // and an empty list also ends as "[]" through JSONArray.toString. For example, two
        // resources give a two-element JSON array string.
        if(infos != null){
            JSONArray jsonArray = new JSONArray();
            for (MediaResourceInfo info : infos) {
                jsonArray.put(info.getJsonObject());
            }
            return jsonArray.toString();
        }else{
            return "[]";
        }
    }

    // 直播推流
    public void publishLiveResource(List<RongRTCAVOutputStream> outputStreams, final RongRTCDataResultCallBack<RCRTCLiveInfo> dataCallBack) {
        // Live publish: local stream records are refreshed after success, the renegotiate flag
        // passed to the exchange is false, and results go only through dataCallBack. On success,
        // live data from the exchange is then required, or the call fails with LiveInfoIsNull.
        publishResource(true, false, outputStreams, null, dataCallBack);
    }

    /**
     * 发布音视频资源
     * 参数：1：成功后是否更新本地流记录 2：是否重启 ICE
     */
    public void publishResource(final boolean isNeedIterate, final boolean isCauseByRenegotiate, final List<RongRTCAVOutputStream> outputStreams, final RongRTCResultUICallBack resultCallBack, final RongRTCDataResultCallBack dataCallBack) {

        // The task start is reported before any check, so an empty list produces a start entry
        // followed by an error entry.
        ReportUtil.appTask(ReportUtil.TAG.PUBLISHAVSTREAM, "roomId", roomId);

        // A null or empty list fails at once on the caller's thread, through onErrorOccur, without
        // queuing a task.
        if (outputStreams == null || outputStreams.isEmpty()) {
            ReportUtil.appError(ReportUtil.TAG.PUBLISHAVSTREAM, "roomId|code|desc", roomId, RTCErrorCode.RongRTCCodeParameterError.getValue(), "publish Stream List Is Empty");
            onErrorOccur(resultCallBack, dataCallBack, RTCErrorCode.RongRTCCodeParameterError);
            return;
        }

        // The real publish runs later inside this Task. Each early return and each async result
        // below calls taskDone so that the task is marked finished.
        Task subscribeTask = new Task() {
            @Override
            public void run() {
                FinLog.d(TAG_2, "publishResource()");
                // The shared main stream carries the default-tag audio and camera video tracks.
                // The tiny stream carries the tiny video track when tiny streams are enabled.
                MediaStream mediaStream = RongRTCLocalSourceManager.getInstance().getMediaStream();
                MediaStream tinyMediaStream = RongRTCLocalSourceManager.getInstance().getTinyMediaStream();

                if (mediaStream == null) {
                    ReportUtil.appError(ReportUtil.TAG.PUBLISHAVSTREAM, RTCErrorCode.PublishMediaStreamIsNull, "roomId", roomId);
                    if (resultCallBack != null) {
                        resultCallBack.onFailed(RTCErrorCode.PublishMediaStreamIsNull);
                    }
                    this.taskDone();
                    return;
                }

                // streamList records the MediaStreams added to the connection so that the SDP
                // failure handler can remove them again. publishTrackList counts the published
                // tracks, and streamListReport starts as the caller's streams and later gains the
                // tiny stream for the stats report.
                List<MediaStream> streamList = new ArrayList<>();
                // 发布的音视频轨道
                List<RongRTCStream> publishTrackList = new ArrayList<>();
                //流数据上报
                List<RongRTCStream> streamListReport = new ArrayList<>();
                streamListReport.addAll(outputStreams);

                //遍历发布流
                for (RongRTCAVOutputStream stream : outputStreams) {
                    // 自定义视频流
                    if (!"RongCloudRTC".equals(stream.getTag())) {
                        // Any tag other than "RongCloudRTC" marks a custom source. Only its video
                        // type is handled, using the custom MediaStream that the source manager
                        // keeps for that output stream.
                        if (stream.getRCRTCMediaType() == RCRTCMediaType.VIDEO) {

                            // When the custom stream has video, its first video track becomes the
                            // output stream's track.
                            MediaStream customMediaStream = RongRTCLocalSourceManager.getInstance().getCustomMediaStream(stream);

                            if (customMediaStream != null && !customMediaStream.videoTracks.isEmpty()) {
                                stream.setTrack(customMediaStream.videoTracks.get(0));
                            }
                            // 判断已发布流数是否超过上限
                            if (rongRTCConnectionClient.getPublishedStreamSize() > RongMediaSignalClient.getInstance()
                                    .getMaxStreamCount()) {
                                // The check fails once the connection already holds more published
                                // streams than the signal client's maximum. For example, with a
                                // maximum of 4, a size of 5 stops the publish and a size of 4
                                // still passes.
                                ReportUtil.appError(ReportUtil.TAG.PUBLISHAVSTREAM, RTCErrorCode.RongRTCCodePublishStreamsHasReachedMaxCount, "roomId", roomId);
                                if (resultCallBack != null) {
                                    resultCallBack.onFailed(RTCErrorCode.RongRTCCodePublishStreamsHasReachedMaxCount);
                                }
                                this.taskDone();
                                return;
                            }

                            // addStream returns false when the connection does not take the
                            // stream. A stream that was added goes into streamList for rollback.
                            if (customMediaStream != null && !rongRTCConnectionClient.addStream(customMediaStream)) {
                                ReportUtil.appError(ReportUtil.TAG.PUBLISHAVSTREAM, RTCErrorCode.ConnectionAddStreamFailed, "roomId", roomId);
                                if (resultCallBack != null) {
                                    resultCallBack.onFailed(RTCErrorCode.RongRTCCodeSessionNegotiateSetRemoteError);
                                }
                                this.taskDone();
                            } else if (customMediaStream != null) {
                                streamList.add(customMediaStream);
                            }
                            // A custom stream that has video adds one VIDEO entry, under its own
                            // stream id, to the published-track list.
                            if (customMediaStream != null && customMediaStream.videoTracks != null && customMediaStream.videoTracks.size() > 0) {
                                publishTrackList.add(new RongRTCStream(customMediaStream.getId(), RCRTCMediaType.VIDEO));
                            }

                        }
                    } else if (stream.getRCRTCMediaType() == RCRTCMediaType.AUDIO && "RongCloudRTC".equals(stream.getTag()) && stream.getRCRTCResourceState() != RCRTCResourceState.DISABLED) {
                        // Default-tag audio that is not DISABLED: the shared audio track is put
                        // into the main stream and bound to the output stream.
                        mediaStream.addTrack(RongRTCLocalSourceManager.getInstance().getAudioTrack());
                        stream.setTrack(RongRTCLocalSourceManager.getInstance().getAudioTrack());
                    } else if (stream.getRCRTCMediaType() == RCRTCMediaType.VIDEO && "RongCloudRTC".equals(stream.getTag()) && stream.getRCRTCResourceState() != RCRTCResourceState.DISABLED) {
                        // Default-tag video: the camera track is added and bound only if it
                        // exists, but the main stream is still put on the connection below.
                        if (RongRTCLocalSourceManager.getInstance().getVideoTrack() != null) {
                            mediaStream.addTrack(RongRTCLocalSourceManager.getInstance().getVideoTrack());
                            stream.setTrack(RongRTCLocalSourceManager.getInstance().getVideoTrack());
                        }

                        // The main stream has to be on the connection before the tiny stream is
                        // considered. A false result here ends the whole publish with
                        // RongRTCCodeRTCConnectionIsNull.
                        if (!rongRTCConnectionClient.addStream(mediaStream)) {
                            if (resultCallBack != null) {
                                resultCallBack.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                            }
                            this.taskDone();
                            return;
                        }

                        // The tiny track is attached to the tiny stream whenever both exist. Only
                        // the config check below decides whether that stream is also added to the
                        // connection.
                        if (tinyMediaStream != null && RongRTCLocalSourceManager.getInstance().getTinyVideoTrack() != null) {
                            tinyMediaStream.addTrack(RongRTCLocalSourceManager.getInstance().getTinyVideoTrack());
                        }

                        // The tiny stream is published only when CenterManager's config enables
                        // tiny streams; otherwise it stays off the connection.
                        if (CenterManager.getInstance().getCenterConfig().isEnableTinyStream() && tinyMediaStream != null) {
                            if (!rongRTCConnectionClient.addStream(tinyMediaStream)) {
                                ReportUtil.appError(ReportUtil.TAG.PUBLISHAVSTREAM, RTCErrorCode.ConnectionAddStreamFailed, "roomId", roomId);
                                if (resultCallBack != null) {
                                    resultCallBack.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                                }
                                this.taskDone();
                            } else {
                                // The tiny stream is reported as its own video stream and recorded
                                // for rollback.
                                streamListReport.add(new RongRTCStream(tinyMediaStream.getId(), RCRTCMediaType.VIDEO));
                                streamList.add(tinyMediaStream);
                            }
                        }
                    }

                    // For each output stream, whatever its tag, addStream is called with the main
                    // stream. A false result aborts the publish, and the contains check lists the
                    // main stream only once in streamList.
                    if (!rongRTCConnectionClient.addStream(mediaStream)) {
                        ReportUtil.appError(ReportUtil.TAG.PUBLISHAVSTREAM, RTCErrorCode.ConnectionAddStreamFailed, "roomId", roomId);
                        if (resultCallBack != null) {
                            resultCallBack.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                        }
                        this.taskDone();
                        return;
                    } else if (!streamList.contains(mediaStream)) {
                        streamList.add(mediaStream);
                    }
                }


                // Room membership is checked only after stream setup. Without a room the publish
                // fails with RongRTCCodeNotInRoom through whichever callback is set.
                final RongRTCRoom room = CenterManager.getInstance().getRongRTCRoom();

                //检查状态
                if (room == null) {
                    ReportUtil.appError(ReportUtil.TAG.PUBLISHAVSTREAM, "roomId|code|desc", roomId, RTCErrorCode.RongRTCCodeNotInRoom.getValue());
                    onErrorOccur(resultCallBack, dataCallBack, RTCErrorCode.RongRTCCodeNotInRoom);
                    this.taskDone();
                    return;
                }

                //发布结果上报
                final List<RongRTCStream> streamListReportTmp = streamListReport;
                // Adds one AUDIO entry per audio track and one VIDEO entry per video track now in
                // the main stream. For example, one audio and one camera track add two entries
                // that both carry the main stream's id.
                for (int i = 0; i < mediaStream.audioTracks.size(); i++) {
                    publishTrackList.add(new RongRTCStream(mediaStream.getId(), RCRTCMediaType.AUDIO));
                }
                for (int i = 0; i < mediaStream.videoTracks.size(); i++) {
                    publishTrackList.add(new RongRTCStream(mediaStream.getId(), RCRTCMediaType.VIDEO));
                }

                //发布流
                if (room.getLocalUser() != null) {
                    room.getLocalUser().getLocalAVStreams();
                }
                // Final alias so that the SDP failure handler can take every added MediaStream off
                // the connection.
                final List<MediaStream> streams = streamList;
                // The renegotiate flag is passed on as the exchange's first argument. On success
                // the exchange yields the server's resource list and, for a live publish, a
                // JSONObject in data.
                rongRTCConnectionClient.exchangeRemoteSDP(isCauseByRenegotiate, new RongRTCConnectionClient.ExchangeSDPCallBack() {

                    @Override
                    public void onSuccess(List<MediaResourceInfo> mediaInfoList, Object data) {
                        FinLog.i(TAG_2, "publish-exchangeRemoteSDP success");
                        // Writes the server ids, URIs and current mute states onto the matching
                        // local output streams and onto the infos themselves, so the message built
                        // below carries those states. It throws if no local user was set.
                        initLocalUserMedia(mediaInfoList);
                        final String publish = parsePublishData(mediaInfoList);

                        // For each requested output stream, pubList takes the first server
                        // resource with the same media type and tag. The message therefore
                        // announces only what this call asked for, while the "uris" value holds
                        // the server's full list.
                        final ArrayList<MediaResourceInfo> pubList = new ArrayList<>();

                        for (RongRTCAVOutputStream out : outputStreams) {
                            for (MediaResourceInfo info : mediaInfoList) {
                                if (out.getRCRTCMediaType() == info.getType() && TextUtils.equals(out.getTag(), info.getTag())) {
                                    pubList.add(info);
                                    break;
                                }
                            }
                        }
                        PublishResourceMessage msg = new PublishResourceMessage(pubList);
                        // The encoded message bytes become a String in the platform default
                        // charset.
                        final String content = new String(msg.encode());
                        FinLog.d(TAG_2, "publish = " + publish);
                        // A single call stores the full resource JSON under "uris" for this user
                        // and sends the publish message to the room. The task stays open until
                        // this call answers.
                        IMLibRTCClient.getInstance().rtcPutInnerDatum(roomId, TYPE_USER, KEY_URIS, publish, OBJ_NAME_PUBLISH, content, new RongIMClient.OperationCallback() {
                            @Override
                            public void onSuccess() {
                                // With isNeedIterate set, the local user's current streams become
                                // the stored old stream list before the callbacks run.
                                if (isNeedIterate && CenterManager.getInstance().getLocalUser() != null) {
                                    CenterManager.getInstance().changeOldLocalAvStreams(CenterManager.getInstance().getLocalUser().getLocalAVStreams());
                                }
                                RongRtcStatMagr.instance.reportPublish(true, streamListReportTmp);
                                // 推流成功且为直播
                                if (data != null && dataCallBack != null) {
                                    // Non-null data is read as the live result. liveUrl is taken
                                    // only when the key exists, and configUrl defaults to the
                                    // empty string through optString.
                                    JSONObject jsonObject = (JSONObject) data;
                                    try {
                                        String liveUrl = null;
                                        if (jsonObject.has("liveUrl")) {
                                            liveUrl = jsonObject.getString("liveUrl");
                                        }
                                        RCRTCLiveInfoImpl liveInfo = new RCRTCLiveInfoImpl(roomId, liveUrl, CenterManager.getInstance().getUserId(), jsonObject.optString("configUrl"));
                                        ReportUtil.appRes(ReportUtil.TAG.PUBLISHAVSTREAM, roomId);
                                        dataCallBack.onSuccess(liveInfo);
                                    } catch (Exception e) {
                                        FinLog.e(TAG_2, e.getMessage());
                                        ReportUtil.appError(ReportUtil.TAG.PUBLISHAVSTREAM, "roomId|code|desc", roomId, RTCErrorCode.JsonParseError.getValue(), "Exception: " + e.getMessage() + " , json: " + ((JSONObject) data).toString());
                                        dataCallBack.onFailed(RTCErrorCode.JsonParseError);
                                    }
                                } else if (dataCallBack != null) {
                                    // A live caller whose exchange returned no data gets
                                    // LiveInfoIsNull, and a plain caller gets onSuccess.
                                    // dataCallBack is tested first, so when both callbacks are set
                                    // only dataCallBack is told.
                                    ReportUtil.appError(ReportUtil.TAG.PUBLISHAVSTREAM, RTCErrorCode.LiveInfoIsNull, "roomId", roomId);
                                    dataCallBack.onFailed(RTCErrorCode.LiveInfoIsNull);
                                } else if (resultCallBack != null) {
                                    ReportUtil.appRes(ReportUtil.TAG.PUBLISHAVSTREAM, roomId);
                                    resultCallBack.onSuccess();
                                }

                                taskDone();
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode errorCode) {
                                ReportUtil.appError(ReportUtil.TAG.PUBLISHAVSTREAM, "roomId|code|desc", roomId, errorCode.getValue(), errorCode.getMessage());
                                // Signalling failures are reported as RongRTCCodeIMError, not as
                                // the IM error's own value.
                                onErrorOccur(resultCallBack, dataCallBack, RTCErrorCode.RongRTCCodeIMError);

                                taskDone();
                            }
                        });
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.appError(ReportUtil.TAG.PUBLISHAVSTREAM, errorCode, "roomId", roomId);

                        // On SDP failure every MediaStream added during this run is removed from
                        // the connection. The error is then sent to one callback and the task
                        // ends.
                        if (rongRTCConnectionClient != null && streams != null) {
                            for (MediaStream stream : streams) {
                                rongRTCConnectionClient.removeStream(stream);
                            }
                        }
                        onErrorOccur(resultCallBack, dataCallBack, errorCode);
                        taskDone();
                    }
                });
            }
        };

        // Hands the Task to MediaServerRTCManager, which runs it; this method returns without
        // waiting for it.
        MediaServerRTCManager.getInstance().offerTask(subscribeTask);
    }

    /**
     * Reports to at most one callback and prefers resultCallBack. When both callbacks are null,
     * the error goes nowhere.
     */
    private void onErrorOccur(RongRTCResultUICallBack resultCallBack, RongRTCDataResultCallBack dataCallBack, RTCErrorCode errorCode) {
        if (resultCallBack != null) {
            resultCallBack.onFailed(errorCode);
        } else if (dataCallBack != null) {
            dataCallBack.onFailed(errorCode);
        }
    }

    // 普通推流
    public void publishResource(final List<RongRTCAVOutputStream> outputStreams, final RongRTCResultUICallBack callBack) {
        // Posts to the UI handler, so the parameter check and any early failure callback run on
        // that handler's thread. The publish then refreshes the old stream records on success.
        CenterManager.getInstance().getUiHandler().myPost(new Runnable() {
            @Override
            public void run() {
                publishResource(true, false, outputStreams, callBack, null);
            }
        });
    }

    /**
     * Returns video tracks first, then audio tracks. A null stream gives an empty list.
     */
    private List<MediaStreamTrack> getAllTracks(MediaStream stream) {
        ArrayList<MediaStreamTrack> tracks = new ArrayList<>();
        if (stream == null) {
            return tracks;
        }
        tracks.addAll(stream.videoTracks);
        tracks.addAll(stream.audioTracks);
        return tracks;
    }

    /**
     * unPublish
     */
    public void unPublishResource(final boolean isUpdate, final List<RongRTCAVOutputStream> outputStreams, final RongRTCResultUICallBack callBack) {
        // Same shape as publish: report, check the list, then queue a Task that detaches tracks,
        // exchanges SDP and sends the unpublish message. isUpdate controls whether the old local
        // stream record is refreshed after success.
        ReportUtil.appTask(ReportUtil.TAG.UNPUBLISHAVSTREAM, "roomId", roomId);

        //判断参数
        if (outputStreams == null || outputStreams.size() == 0) {
            ReportUtil.appError(ReportUtil.TAG.UNPUBLISHAVSTREAM, "roomId|code|desc", roomId, RTCErrorCode.RongRTCCodeParameterError.getValue(), "unPublish Stream List is Empty");
            if (callBack != null) {
                callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }

        Task task = new Task() {
            @Override
            public void run() {
                // A missing connection client fails the task with RongRTCCodeRTCConnectionIsNull
                // before any stream is touched.
                if (rongRTCConnectionClient == null) {
                    ReportUtil.appError(ReportUtil.TAG.UNPUBLISHAVSTREAM, RTCErrorCode.RongRTCCodeRTCConnectionIsNull, "roomId", roomId);
                    if (callBack != null) {
                        callBack.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                    }
                    this.taskDone();
                    return;
                }

                MediaStream unPublishMediaStream;
                // The main stream has to exist even when only custom streams are being
                // unpublished.
                if (RongRTCLocalSourceManager.getInstance().getMediaStream() == null) {
                    ReportUtil.appError(ReportUtil.TAG.UNPUBLISHAVSTREAM, RTCErrorCode.PublishMediaStreamIsNull, "roomId", roomId);
                    if (callBack != null) {
                        callBack.onFailed(RTCErrorCode.PublishMediaStreamIsNull);
                    }
                    this.taskDone();
                    return;
                }

                //1、可以从 MediaStream 中移除 Track
                //2、可以调用 RTCConnection 的 removeStream方法
                //流数据上报
                final List<RongRTCStream> streamListReport = new ArrayList<>();
                // The report list starts as the caller's streams; the tiny stream is appended when
                // default video is removed.
                streamListReport.addAll(outputStreams);


                for (RongRTCAVOutputStream stream : outputStreams) {
                    // Default-tag streams are unpublished by removing their track from the shared
                    // main stream, and the main stream itself stays on the connection.
                    if ("RongCloudRTC".equals(stream.getTag())) {
                        unPublishMediaStream = RongRTCLocalSourceManager.getInstance().getMediaStream();
                        MediaStream unPublishTinyMediaStream = RongRTCLocalSourceManager.getInstance().getTinyMediaStream();
                        if (unPublishMediaStream == null) {
                            ReportUtil.appError(ReportUtil.TAG.UNPUBLISHAVSTREAM, RTCErrorCode.PublishMediaStreamIsNull, "roomId", roomId);
                            if (callBack != null) {
                                callBack.onFailed(RTCErrorCode.PublishMediaStreamIsNull);
                            }
                            this.taskDone();
                            return;
                        }

                        if (stream.getRCRTCMediaType() == RCRTCMediaType.VIDEO) {
                            //移除视频流
                            if (unPublishMediaStream != null && unPublishMediaStream.videoTracks != null && unPublishMediaStream.videoTracks.size() > 0) {
                                // Only the first video track is taken out of the main stream.
                                unPublishMediaStream.removeTrack(unPublishMediaStream.videoTracks.get(0));
                            }

                            if (rongRTCConnectionClient != null) {
                                // Removing default video also takes the tiny stream off the
                                // connection. A false removeStream result ends the task with
                                // RongRTCCodeRTCConnectionIsNull.
                                if (unPublishTinyMediaStream != null) {
                                    streamListReport.add(new RongRTCStream(unPublishTinyMediaStream.getId(), RCRTCMediaType.VIDEO));
                                }

                                if (unPublishTinyMediaStream != null && !rongRTCConnectionClient.removeStream(unPublishTinyMediaStream)) {
                                    ReportUtil.appError(ReportUtil.TAG.UNPUBLISHAVSTREAM, RTCErrorCode.RongRTCCodeRTCConnectionIsNull, "roomId", roomId);
                                    if (callBack != null) {
                                        callBack.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                                    }
                                    this.taskDone();
                                    return;
                                }
                            }
                        } else if (stream.getRCRTCMediaType() == RCRTCMediaType.AUDIO) {
                            //移除音频流
                            if (unPublishMediaStream != null && unPublishMediaStream.audioTracks != null && unPublishMediaStream.audioTracks.size() > 0) {
                                // Only the first audio track is taken out of the main stream.
                                unPublishMediaStream.removeTrack(unPublishMediaStream.audioTracks.get(0));
                            }
                        }
                    } else {
                        // Custom sources are removed from the connection as whole MediaStreams,
                        // and the removeStream result is not checked.
                        unPublishMediaStream = RongRTCLocalSourceManager.getInstance().getCustomMediaStream(stream);
                        if (rongRTCConnectionClient != null && unPublishMediaStream != null) {
                            rongRTCConnectionClient.removeStream(unPublishMediaStream);
                        }
                    }
                }

                // Each output stream is turned into a MediaResourceInfo before release is called
                // on it, so the message is built from the stream's data before release.
                final List<MediaResourceInfo> unPublishResourceList = new ArrayList<>();
                for (RongRTCAVOutputStream outputStream : outputStreams) {
                    unPublishResourceList.add(new MediaResourceInfo(outputStream));
                    outputStream.release();
                }

                // This overload of the exchange takes no renegotiate flag.
                rongRTCConnectionClient.exchangeRemoteSDP(new RongRTCConnectionClient.ExchangeSDPCallBack() {

                    @Override
                    public void onSuccess(List<MediaResourceInfo> mediaInfoList, Object data) {

                        // After the exchange, "uris" is rewritten with the resources the server
                        // still lists, while the unpublish message lists the removed streams.
                        final String unPublish = parsePublishData(mediaInfoList);
                        UnPublishResourceMessage msg = new UnPublishResourceMessage(unPublishResourceList);
                        String content = new String(msg.encode());

                        IMLibRTCClient.getInstance().rtcPutInnerDatum(roomId, TYPE_USER, KEY_URIS,
                                unPublish,
                                OBJ_NAME_UNPUBLISH,
                                content,
                                new RongIMClient.OperationCallback() {
                                    @Override
                                    public void onSuccess() {
                                        RongRtcStatMagr.instance.reportPublish(false, streamListReport);
                                        if (isUpdate && CenterManager.getInstance().getLocalUser() != null) {
                                            CenterManager.getInstance().changeOldLocalAvStreams(CenterManager.getInstance().getLocalUser().getLocalAVStreams());
                                        }
                                        //unpublish RTCMedia
                                        ReportUtil.appRes(ReportUtil.TAG.UNPUBLISHAVSTREAM, roomId);
                                        if (callBack != null) {
                                            callBack.onSuccess();
                                        }

                                        taskDone();
                                    }

                                    @Override
                                    public void onError(RongIMClient.ErrorCode errorCode) {
                                        ReportUtil.appError(ReportUtil.TAG.UNPUBLISHAVSTREAM, "roomId|code|desc", roomId, errorCode.getValue(), errorCode.getMessage());

                                        if (callBack != null) {
                                            // Converts the IM error value with
                                            // RTCErrorCode.valueOf, whereas publish reports a
                                            // fixed RongRTCCodeIMError.
                                            callBack.onFailed(RTCErrorCode.valueOf(errorCode.getValue()));
                                        }
                                        taskDone();
                                    }
                                });
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.appError(ReportUtil.TAG.UNPUBLISHAVSTREAM, errorCode, "roomId", roomId);
                        if (callBack != null) {
                            callBack.onFailed(errorCode);
                        }
                        taskDone();
                    }
                });

            }
        };
        MediaServerRTCManager.getInstance().offerTask(task);
    }

    // 普通断流
    public void unPublishResource(List<RongRTCAVOutputStream> outputStreams, RongRTCResultUICallBack callBack) {
        // Plain unpublish, which always refreshes the old local stream record on success.
        unPublishResource(true, outputStreams, callBack);
    }


    /**
     * 订阅资源
     */
    public void subscribeResources(final List<RongRTCAVInputStream> inputStreams, final RongRTCResultUICallBack callBack) {
        // The task entry uses CenterManager's room id, while the error and result entries use this
        // class's roomId.
        ReportUtil.appTask(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "roomId|streams", CenterManager.getInstance().getRoomId(), ReportUtil.streamToString(inputStreams));

        if (inputStreams == null || inputStreams.size() == 0) {
            ReportUtil.appError(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "roomId|code|desc", roomId, RTCErrorCode.RongRTCCodeParameterError.getValue(), "subscribeResources, input stream is empty.");
            if (callBack != null) {
                callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }

        Task task = new Task() {
            @Override
            public void run() {
                // Start time used only for the cost log on success.
                final long start = System.currentTimeMillis();
                FinLog.d(TAG_2, "subscribeResources() run");
                if (rongRTCConnectionClient == null) {
                    ReportUtil.appError(ReportUtil.TAG.SUBSCRIBEAVSTREAM, RTCErrorCode.RongRTCCodeRTCConnectionIsNull, "roomId", roomId);
                    if (callBack != null) {
                        callBack.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                    }
                    this.taskDone();
                    return;
                }

                // Only INIT streams move to SUBSCRIBING. Streams in any other state keep it, and
                // the result handlers below change only SUBSCRIBING streams.
                for (RongRTCAVInputStream inputStream : inputStreams) {
                    if (inputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.INIT)) {
                        inputStream.setAVInputStreamState(RongRTCAVInputStreamState.SUBSCRIBING);
                    }
                    FinLog.d(TAG_2, "subscribeResources() inputStream.getMediaUrl(): " + inputStream.getMediaUrl() + " type: " + inputStream.getRCRTCMediaType());
                }

                rongRTCConnectionClient.subscribeRemoteSDP(new SubscribeSDPCallback() {
                                                               @Override
                                                               public void onSuccess(SessionDescription sessionDescription) {
                                                                   long currentTime = System.currentTimeMillis();
                                                                   FinLog.d(TAG_2, "subscribeResources onSuccess() " + "costTime = " + (currentTime - start));
                                                                   // Success promotes SUBSCRIBING streams to
                                                                   // SUBSCRIBED. Streams that were in another state
                                                                   // when the task began are left as they are.
                                                                   for (RongRTCAVInputStream inputStream : inputStreams) {
                                                                       if (inputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.SUBSCRIBING)) {
                                                                           inputStream.setAVInputStreamState(RongRTCAVInputStreamState.SUBSCRIBED);
                                                                       }
                                                                   }
                                                                   ReportUtil.appRes(ReportUtil.TAG.SUBSCRIBEAVSTREAM, roomId);

                                                                   if (callBack != null) {
                                                                       callBack.onSuccess();
                                                                   }

                                                                   taskDone();
                                                               }

                                                               @Override
                                                               public void onFailed(RTCErrorCode errorCode) {
                                                                   ReportUtil.appError(ReportUtil.TAG.SUBSCRIBEAVSTREAM, errorCode, "roomId", roomId);
                                                                   FinLog.e(TAG_2, "subscribeResources onFailed() errorCode: " + errorCode);
                                                                   // Failure returns SUBSCRIBING streams to INIT, so a
                                                                   // later subscribe call picks them up again.
                                                                   for (RongRTCAVInputStream inputStream : inputStreams) {
                                                                       if (inputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.SUBSCRIBING)) {
                                                                           inputStream.setAVInputStreamState(RongRTCAVInputStreamState.INIT);
                                                                       }
                                                                   }

                                                                   if (callBack != null) {
                                                                       callBack.onFailed(errorCode);
                                                                   }

                                                                   taskDone();
                                                               }
                                                           }
                );
            }
        };
        MediaServerRTCManager.getInstance().offerTask(task);
    }


    /**
     * unSubscribeResources
     */
    public void unSubscribeResources(List<RongRTCAVInputStream> inputStreams, RongRTCResultUICallBack callBack) {
        // Public name for the unsubscribe path; all work is in onUnSubscribeResources.
        onUnSubscribeResources(inputStreams, callBack);
    }

    /**
     * There is no list check here, so an empty list still queues a task and runs a subscribe
     * exchange. Unsubscribing uses the same subscribeRemoteSDP call as subscribing; only the state
     * marks differ.
     */
    public void onUnSubscribeResources(final List<RongRTCAVInputStream> needUnsubscribeStream, final RongRTCResultUICallBack callBack) {
        ReportUtil.appTask(ReportUtil.TAG.UNSUBSCRIBEAVSTREAM, "roomId|streams", CenterManager.getInstance().getUserId(), ReportUtil.streamToString(needUnsubscribeStream));

        Task task = new Task() {
            @Override
            public void run() {
                FinLog.i(TAG_2, "unSubscribeResources run()");
                if (rongRTCConnectionClient == null) {
                    ReportUtil.appError(ReportUtil.TAG.UNSUBSCRIBEAVSTREAM, RTCErrorCode.RongRTCCodeRTCConnectionIsNull, "roomId", roomId);
                    if (callBack != null) {
                        callBack.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                    }
                    this.taskDone();
                    return;
                }

                final List<RongRTCAVInputStream> tempNeedUnsubscribeStream = needUnsubscribeStream;

                // Only SUBSCRIBED streams are marked UNSUBSCRIBING, and the handlers below act on
                // that mark.
                for (RongRTCAVInputStream inputStream : tempNeedUnsubscribeStream) {
                    if (inputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.SUBSCRIBED)) {
                        inputStream.setAVInputStreamState(RongRTCAVInputStreamState.UNSUBSCRIBING);
                    }
                }

                rongRTCConnectionClient.subscribeRemoteSDP(new SubscribeSDPCallback() {
                                                               @Override
                                                               public void onSuccess(SessionDescription sessionDescription) {
                                                                   // Success moves UNSUBSCRIBING streams back to INIT,
                                                                   // so they can be subscribed again later.
                                                                   for (RongRTCAVInputStream inputStream : tempNeedUnsubscribeStream) {
                                                                       if (inputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.UNSUBSCRIBING)) {
                                                                           inputStream.setAVInputStreamState(RongRTCAVInputStreamState.INIT);
                                                                       }
                                                                   }
                                                                   RongRtcStatMagr.instance.reportUnSubscribe(needUnsubscribeStream);
                                                                   ReportUtil.appRes(ReportUtil.TAG.UNSUBSCRIBEAVSTREAM, roomId);
                                                                   if (callBack != null) {
                                                                       callBack.onSuccess();
                                                                   }

                                                                   taskDone();
                                                               }

                                                               @Override
                                                               public void onFailed(RTCErrorCode errorCode) {
                                                                   ReportUtil.appError(ReportUtil.TAG.UNSUBSCRIBEAVSTREAM, errorCode, "roomId", roomId);
                                                                   // Failure restores UNSUBSCRIBING streams to
                                                                   // SUBSCRIBED, leaving them as they were before the
                                                                   // call.
                                                                   for (RongRTCAVInputStream inputStream : tempNeedUnsubscribeStream) {
                                                                       if (inputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.UNSUBSCRIBING)) {
                                                                           inputStream.setAVInputStreamState(RongRTCAVInputStreamState.SUBSCRIBED);
                                                                       }
                                                                   }
                                                                   if (callBack != null) {
                                                                       callBack.onFailed(errorCode);
                                                                   }

                                                                   FinLog.e(TAG_2, "unSubscribeResources onFailed() errorCode: " + errorCode);
                                                                   taskDone();
                                                               }
                                                           }
                );
            }
        };
        MediaServerRTCManager.getInstance().offerTask(task);
    }

    /**
     * modifyResources
     */
    public void modifyResource(List<MediaResourceInfo> publishMsgs, List<MediaResourceInfo> modifyMsgs, final RongRTCResultCallBack callBack) {
        // Runs on the caller's thread without a Task and fails at once with RongRTCCodeNotInRoom
        // when not in a room.
        if (!CenterManager.getInstance().isInRoom()) {
            callBack.onFailed(RTCErrorCode.RongRTCCodeNotInRoom);
            return;
        }
        // publish is the full JSON of publishMsgs and becomes the new "uris" value, while
        // modifyMsgs describe only the changed resources.
        final String publish = parsePublishData(publishMsgs);
        FinLog.i(TAG_2, "setRTCUserData publish " + publish);

        // Updates the local output streams and the infos' mute states from publishMsgs before
        // anything is sent. It throws if no local user was set.
        initLocalUserMedia(publishMsgs);

        // A missing room or an empty room id ends the method silently, with no callback.
        if (CenterManager.getInstance().getRongRTCRoom() == null) {
            return;
        }

        String roomId = CenterManager.getInstance().getRongRTCRoom().getRoomId();
        if (TextUtils.isEmpty(roomId)) {
            return;
        }

        // With needTotalContent, a single rtcSetUserResource call carries the new "uris" value
        // plus a modify entry built by ResourceTools.getURIS. Otherwise rtcPutInnerDatum stores
        // "uris" and sends a ModifyResourceMessage.
        if (RongRTCUtils.needTotalContent) {
            RTCStatusDate dataBundlePub = ResourceTools.getStatusDate(KEY_URIS, publish);
            RTCStatusDate[] dataBundle = new RTCStatusDate[1];
            dataBundle[0] = dataBundlePub;

            // The modify entry is keyed by the modify message's object name, and its value is the
            // URI list of modifyMsgs.
            RTCStatusDate dataBundleModify = ResourceTools.getStatusDate(OBJ_NAME_MODIFY, ResourceTools.getURIS(modifyMsgs, true, ""));
            RTCStatusDate[] dataBundleUser = new RTCStatusDate[1];
            dataBundleUser[0] = dataBundleModify;
            IMLibRTCClient.getInstance().rtcSetUserResource(roomId, dataBundle,
                    OBJ_NAME_TOTAL_CONTENT,
                    dataBundleUser,
                    new RongIMClient.OperationCallback() {
                        @Override
                        public void onSuccess() {
                            FinLog.i(TAG_2, "modifyResource :onSuccess.");
                            if (callBack != null) {
                                callBack.onSuccess();
                            }
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {
                            FinLog.e(TAG_2, "modifyResource :ErrorCode :" + errorCode.getValue());
                            if (callBack != null) {
                                callBack.onFailed(RTCErrorCode.valueOf(errorCode.getValue()));
                            }
                        }
                    });
        } else {
            // The IM error value is converted with RTCErrorCode.valueOf in both branches.
            ModifyResourceMessage msg = new ModifyResourceMessage(modifyMsgs);
            IMLibRTCClient.getInstance().rtcPutInnerDatum(roomId, TYPE_USER, KEY_URIS, publish, OBJ_NAME_MODIFY,
                    new String(msg.encode()), new RongIMClient.OperationCallback() {
                        @Override
                        public void onSuccess() {
                            FinLog.i(TAG_2, "modifyResource :onSuccess.");
                            if (callBack != null) {
                                callBack.onSuccess();
                            }
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {
                            FinLog.e(TAG_2, "modifyResource :ErrorCode :" + errorCode.getValue());
                            if (callBack != null) {
                                callBack.onFailed(RTCErrorCode.valueOf(errorCode.getValue()));
                            }
                        }
                    });
        }


    }

    /**
     * start reconnected
     */
    private void startReconnected() {
        // Queued like the other operations. It does nothing but end the task when there is no
        // client or release is under way.
        FinLog.v(TAG_2, "startReconnected()");
        Task task = new Task() {
            @Override
            public void run() {
                // Marked disconnected before the attempt; ReconnectCallBack sets it back only on
                // success.
                isConnected = false;
                if (rongRTCConnectionClient != null && !isClosing) {
                    // With no live URL the SDP is re-exchanged with the renegotiate flag true; a
                    // live viewer resubscribes its URL instead. Either way ReconnectCallBack keeps
                    // the task open until the result and ends it.
                    if (TextUtils.isEmpty(mLiveUrl)) {
                        rongRTCConnectionClient.exchangeRemoteSDP(true, new ReconnectCallBack(this));
                    } else {
                        rongRTCConnectionClient.subscribeLiveSDP(mLiveUrl, new ReconnectCallBack(this));
                    }
                } else {
                    this.taskDone();
                }
            }
        };
        MediaServerRTCManager.getInstance().offerTask(task);
    }

    /**
     * 用户离开后重新交换 SDP
     */
    public void userLeft() {
        // Re-exchanges SDP after a remote user leaves. Both results are ignored apart from ending
        // the task.
        FinLog.v(TAG_2, "userLeft");
        Task task = new Task() {
            @Override
            public void run() {
                if (rongRTCConnectionClient != null && !isClosing) {
                    rongRTCConnectionClient.exchangeRemoteSDP(new RongRTCConnectionClient.ExchangeSDPCallBack() {
                        @Override
                        public void onSuccess(List<MediaResourceInfo> obj, Object data) {

                            taskDone();
                        }

                        @Override
                        public void onFailed(RTCErrorCode errorCode) {

                            taskDone();
                        }
                    });
                } else {
                    this.taskDone();
                }
            }
        };
        MediaServerRTCManager.getInstance().offerTask(task);
    }

    //observer
    public void subscribeLiveResources(final String liveUrl, final JoinLiveUICallBack callBack) {
        // The URL is stored before it is validated, so an empty argument also turns off the live
        // mode that reconnects check.
        mLiveUrl = liveUrl;
        if (TextUtils.isEmpty(liveUrl)) {
            ReportUtil.appError(ReportUtil.TAG.SUBSCRIBELIVESTREAM, "code|desc", RTCErrorCode.RongRTCCodeParameterError.getValue(), "liveUrl is empty.");

            if (callBack != null) {
                FinLog.d(TAG_2, "subscribeLiveResources, liveUrl is empty.");
                callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }

        Task task = new Task() {
            @Override
            public void run() {
                // Start time used only for the cost log on success.
                final long start = System.currentTimeMillis();
                FinLog.i(TAG_2, "subscribeLiveResources() run" + " -- " + liveUrl);
                if (rongRTCConnectionClient == null) {
                    if (callBack != null) {
                        callBack.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                    }
                    FinLog.i(TAG_2, "subscribeLiveResources() run" + " -- " + "onFailed RongRTCCodeRTCConnectionIsNull");
                    ReportUtil.appError(ReportUtil.TAG.SUBSCRIBELIVESTREAM, RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                    this.taskDone();
                    return;
                }

                // Subscribes the live stream by its URL. No input-stream states are kept for it;
                // only the callback is told.
                rongRTCConnectionClient.subscribeLiveSDP(liveUrl, new SubscribeSDPCallback() {
                                                             @Override
                                                             public void onSuccess(SessionDescription sessionDescription) {
                                                                 long currentTime = System.currentTimeMillis();
                                                                 ReportUtil.appRes(ReportUtil.TAG.SUBSCRIBELIVESTREAM, "code", 0);
                                                                 FinLog.i(TAG_2, "subscribeLiveSDP onSuccess() " + "costTime = " + (currentTime - start));
                                                                 if (callBack != null) {
                                                                     callBack.onSuccess();
                                                                 }

                                                                 taskDone();
                                                             }

                                                             @Override
                                                             public void onFailed(RTCErrorCode errorCode) {
                                                                 ReportUtil.appError(ReportUtil.TAG.SUBSCRIBELIVESTREAM, errorCode);
                                                                 FinLog.e(TAG_2, "subscribeLiveSDP onFailed() errorCode: " + errorCode);
                                                                 if (callBack != null) {
                                                                     callBack.onFailed(errorCode);
                                                                 }

                                                                 taskDone();
                                                             }
                                                         }
                );
            }
        };
        MediaServerRTCManager.getInstance().offerTask(task);
    }

    /**
     * Reads the active network from the system ConnectivityManager through CenterManager's
     * context. No active network counts as unavailable.
     */
    private boolean isNetWorkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) CenterManager.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            return info.isConnected();
        }

        return false;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setLocalUser(RongRTCLocalUser localUser) {
        this.localUser = localUser;
    }

    /**
     * Matches each server resource to local output streams by media type and equal tag and copies
     * its data over. Every match is updated, so two local streams with the same type and tag both
     * receive it. Throws RuntimeException when no local user was set.
     */
    private void initLocalUserMedia(List<MediaResourceInfo> mediaInfoList) {

        if (localUser == null) {
            throw new RuntimeException("initLocalUserMedia() local User is null !");
        }

        for (MediaResourceInfo mediaInfo : mediaInfoList) {
            for (RongRTCAVOutputStream outputStream : localUser.getLocalAVStreams()) {
                if (mediaInfo.getType() == outputStream.getRCRTCMediaType() && mediaInfo.getTag().equals(outputStream.getTag())) {
                    updateOutputStreamState(outputStream, mediaInfo);
                }
            }
        }
    }

    /**
     * Updates only local streams that have no media URL yet and whose matching info has a URI.
     * Returns true if at least one was updated, and false for a null user or list.
     */
    private boolean makeSurePublishResource(List<MediaResourceInfo> resourceInfoList) {
        boolean isSuccess = false;
        if (localUser == null || resourceInfoList == null) {
            return false;
        }

        for (MediaResourceInfo info : resourceInfoList) {
            for (RongRTCAVOutputStream outputStream : localUser.getLocalAVStreams()) {
                if (info.getType() == outputStream.getRCRTCMediaType() && info.getTag().equals(outputStream.getTag())) {
                    if (TextUtils.isEmpty(outputStream.getMediaUrl()) && !TextUtils.isEmpty(info.getUri())) {
                        isSuccess = true;
                        updateOutputStreamState(outputStream, info);
                    }
                }
            }
        }
        return isSuccess;
    }

    /**
     * Copies the server's stream id, type and URI onto the output stream and stamps this client's
     * userId.
     */
    private void updateOutputStreamState(RongRTCAVOutputStream outputStream, MediaResourceInfo info) {
        outputStream.setMediaId(info.getStreamId());
        outputStream.setRCRTCMediaType(info.getType());
        outputStream.setMediaUrl(info.getUri());
        outputStream.setUserId(userId);

        // Default-tag video takes its state from the capture's video mute, and the state is set on
        // both the info and the stream. Video with other tags keeps the state it already had.
        if (info.getType().equals(RCRTCMediaType.VIDEO) && TextUtils.equals(info.getTag(), "RongCloudRTC")) {
            if (RongRTCCapture.getInstance().isMuteVideo()) {
                info.setRCRTCResourceState(RCRTCResourceState.DISABLED);
                outputStream.setRCRTCResourceState(RCRTCResourceState.DISABLED);
            } else {
                info.setRCRTCResourceState(RCRTCResourceState.NORMAL);
                outputStream.setRCRTCResourceState(RCRTCResourceState.NORMAL);
            }
        }

        // Audio of any tag follows the capture's audio mute. For example, with audio muted, an
        // audio info is marked DISABLED, and so is the message built from it.
        if (info.getType().equals(RCRTCMediaType.AUDIO)) {
            if (RongRTCCapture.getInstance().isMuteAudio()) {
                info.setRCRTCResourceState(RCRTCResourceState.DISABLED);
                outputStream.setRCRTCResourceState(RCRTCResourceState.DISABLED);
            } else {
                info.setRCRTCResourceState(RCRTCResourceState.NORMAL);
                outputStream.setRCRTCResourceState(RCRTCResourceState.NORMAL);
            }
        }
    }

    /**
     * Returns at once if a close is already running. isClosing is true only around close(), so
     * reconnect and userLeft tasks that run during the close skip their work. Clearing mLiveUrl
     * makes later reconnects exchange SDP instead of resubscribing a live URL.
     */
    public void release() {
        if (isClosing) {
            return;
        }
        RLog.v(TAG_2, "release rongRTCConnectionClient start");
        if (rongRTCConnectionClient != null) {
            isClosing = true;
            rongRTCConnectionClient.close();
        }
        mLiveUrl = null;
        isClosing = false;
        RLog.v(TAG_2, "release rongRTCConnectionClient end");
    }

    public void setSupportTinyStream(boolean isSupportTinyStream) {
        this.isSupportTinyStream = isSupportTinyStream;
    }

    /**
     * Queues a reconnect only when the state really changes to something other than NONE, a client
     * exists and the user is in a room. For example, a change to NONE does not reconnect, but the
     * later change from NONE to another state does. The new state is stored in every case.
     */
    public void onNetStateChanged(NetState state) {
        FinLog.v(TAG_2, "onNetStateChanged state = " + state);
        if (netState != state && state != NetState.NONE && rongRTCConnectionClient != null && CenterManager.getInstance().isInRoom()) {
            startReconnected();
        }
        netState = state;
    }

    public NetState getNetState() {
        return netState;
    }

    /**
     * 连接可用时由 rongRTCConnection 渲染，否则直接给 VideoTrack 添加 sink
     * @param videoTrack
     * @param videoRenderer
     */
    public void renderVideoTrack(VideoTrack videoTrack, VideoSink videoRenderer) {

        if (rongRTCConnectionClient != null && rongRTCConnectionClient.isConnectionAvailable()) {
            rongRTCConnectionClient.renderVideoTrack(videoTrack, videoRenderer);
            FinLog.v(TAG_2, "renderVideoTrack:: " + videoTrack);
        } else {
            FinLog.v(TAG_2, "renderVideoTrack:: " + videoTrack);
            // Without an available connection, the sink is attached straight to the track. Any
            // exception from addSink is logged and not passed on.
            try {
                videoTrack.addSink(videoRenderer);
            } catch (Exception e) {
                FinLog.e(TAG_2, "addSink error : " + e.getMessage());
            }
        }
    }

    /**
     * When the connection is unavailable nothing is requested, and the observer is not called.
     */
    public void getStatus(final StatsObserver observer, final MediaStreamTrack statsTrack) {
        if (rongRTCConnectionClient != null && rongRTCConnectionClient.isConnectionAvailable()) {
            rongRTCConnectionClient.getStatus(observer, statsTrack);
        }
    }

    /**
     * Returns null, not an empty list, when there is no available connection.
     */
    public List<RtpReceiver> getReceivers() {
        if (rongRTCConnectionClient != null && rongRTCConnectionClient.isConnectionAvailable()) {
            return rongRTCConnectionClient.getReceivers();
        }
        return null;
    }

    /**
     * Exposes the shared client; callers act on the same connection that this class drives.
     */
    public RongRTCConnectionClient getRongRTCConnectionClient() {
        return rongRTCConnectionClient;
    }

    // 针对小流和 observer 的取消订阅
    public void onUnSubscribeResources(final List<RongRTCAVInputStream> needResubscribeStream, final List<RongRTCAVInputStream> needUnsubscribeStream) {
        // Has no caller callback, and a missing client only logs and ends the task. The exchange
        // runs with no state changes made first, and only the result handlers adjust states.
        Task task = new Task() {
            @Override
            public void run() {

                if (rongRTCConnectionClient == null) {
                    FinLog.e(TAG_2, "" + RTCErrorCode.RongRTCCodeRTCConnectionIsNull.getReason());
                    this.taskDone();
                    return;
                }

                rongRTCConnectionClient.subscribeRemoteSDP(new SubscribeSDPCallback() {
                                                               @Override
                                                               public void onSuccess(SessionDescription sessionDescription) {
                                                                   // On success, a stream that also appears in
                                                                   // needResubscribeStream with the same media id and
                                                                   // type keeps its state; every other stream goes to
                                                                   // INIT. For example, a stream being swapped for its
                                                                   // own resubscription stays untouched.
                                                                   for (RongRTCAVInputStream needUnsub : needUnsubscribeStream) {
                                                                       if (needResubscribeStream != null && needResubscribeStream.size() > 0) {
                                                                           boolean isNeedResub = false;
                                                                           for (RongRTCAVInputStream needResub : needResubscribeStream) {
                                                                               if (needUnsub.getMediaId().equals(needResub.getMediaId()) && needUnsub.getRCRTCMediaType() == needResub.getRCRTCMediaType()) {
                                                                                   isNeedResub = true;
                                                                                   break;
                                                                               }
                                                                           }
                                                                           if (!isNeedResub) {
                                                                               needUnsub.setAVInputStreamState(RongRTCAVInputStreamState.INIT);
                                                                           }
                                                                       } else {
                                                                           needUnsub.setAVInputStreamState(RongRTCAVInputStreamState.INIT);
                                                                       }
                                                                   }
                                                                   taskDone();
                                                               }

                                                               @Override
                                                               public void onFailed(RTCErrorCode errorCode) {
                                                                   // On failure, only streams marked UNSUBSCRIBING go
                                                                   // back to SUBSCRIBED.
                                                                   for (RongRTCAVInputStream needUnsub : needUnsubscribeStream) {
                                                                       if (needUnsub.getAVInputStreamState().equals(RongRTCAVInputStreamState.UNSUBSCRIBING)) {
                                                                           needUnsub.setAVInputStreamState(RongRTCAVInputStreamState.SUBSCRIBED);
                                                                       }
                                                                   }

                                                                   taskDone();
                                                               }
                                                           }
                );
            }
        };
        MediaServerRTCManager.getInstance().offerTask(task);

    }


    // 针对小流切换和 observer 的重新订阅
    public void Resubscribe(final List<RongRTCAVInputStream> needSubscribeStream, final List<RongRTCAVInputStream> needUnsubscribeStream) {
        // Marks every stream SUBSCRIBING at once on the caller's thread, before the task runs and
        // whatever its current state. subscribeResources, by contrast, moves only INIT streams.
        for (RongRTCAVInputStream avInputStream : needSubscribeStream) {
            FinLog.i("ResourceTools", "needSubscribeStream : " + avInputStream.getMediaId() + " , type :" + avInputStream.getRCRTCMediaType().name());
            avInputStream.setAVInputStreamState(RongRTCAVInputStreamState.SUBSCRIBING);
        }
        Task task = new Task() {
            @Override
            public void run() {
                // One subscribe exchange covers both the streams being added and the streams being
                // dropped.
                rongRTCConnectionClient.subscribeRemoteSDP(new SubscribeSDPCallback() {
                                                               @Override
                                                               public void onSuccess(SessionDescription sessionDescription) {
                                                                   for (RongRTCAVInputStream inputStream : needSubscribeStream) {
                                                                       if (inputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.SUBSCRIBING)) {
                                                                           inputStream.setAVInputStreamState(RongRTCAVInputStreamState.SUBSCRIBED);
                                                                       }
                                                                   }

                                                                   // On success the dropped streams go straight to
                                                                   // INIT.
                                                                   if (needUnsubscribeStream != null && needUnsubscribeStream.size() > 0) {
                                                                       for (RongRTCAVInputStream needUnsub : needUnsubscribeStream) {
                                                                           needUnsub.setAVInputStreamState(RongRTCAVInputStreamState.INIT);
                                                                       }
                                                                   }

                                                                   taskDone();
                                                               }

                                                               @Override
                                                               public void onFailed(RTCErrorCode errorCode) {
                                                                   for (RongRTCAVInputStream inputStream : needSubscribeStream) {
                                                                       if (inputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.SUBSCRIBING)) {
                                                                           inputStream.setAVInputStreamState(RongRTCAVInputStreamState.INIT);
                                                                       }
                                                                   }

                                                                   // On failure the dropped streams are put back to
                                                                   // SUBSCRIBED, whatever their state is now.
                                                                   if (needUnsubscribeStream != null && needUnsubscribeStream.size() > 0) {
                                                                       for (RongRTCAVInputStream needUnsub : needUnsubscribeStream) {
                                                                           needUnsub.setAVInputStreamState(RongRTCAVInputStreamState.SUBSCRIBED);
                                                                       }
                                                                   }
                                                                   taskDone();
                                                               }
                                                           }
                );
            }
        };
        MediaServerRTCManager.getInstance().offerTask(task);
    }

    /**
     * One callback serves both reconnect kinds. The exchange and live-subscribe interfaces share
     * onFailed, and each success overload marks the client connected and ends the task.
     */
    private class ReconnectCallBack implements RongRTCConnectionClient.ExchangeSDPCallBack, SubscribeSDPCallback {
        /**
         * The reconnect Task that this callback has to end on success or on final failure.
         */
        private Task task;
        // Failed attempts retried before the task gives up, so a server that keeps refusing does
        // not hold the task queue.
        private int retriesLeft = 3;

        public ReconnectCallBack(Task task) {
            this.task = task;
        }

        /**
         * Success of the SDP re-exchange; the returned resource list is not used.
         */
        @Override
        public void onSuccess(List<MediaResourceInfo> mediaInfoList, Object data) {
            isConnected = true;
            task.taskDone();
        }

        @Override
        public void onSuccess(SessionDescription sessionDescription) {
            isConnected = true;
            task.taskDone();
        }

        /**
         * retriesLeft starts at 3 and is post-decremented. Failures one to three each retry (3→2,
         * 2→1, 1→0); the fourth failure reads 0, fails the test and ends the task.
         */
        @Override
        public void onFailed(RTCErrorCode errorCode) {
            // Retries the same request with this same callback while the connection is available,
            // the device has a connected network and retries are left. The reconnect task stays
            // open across retries and ends on a success, or once any of these checks fails.
            if (rongRTCConnectionClient != null && rongRTCConnectionClient.isConnectionAvailable() && isNetWorkAvailable() && retriesLeft-- > 0) {

                // The mode is chosen again from the current mLiveUrl on every retry, so a release
                // that clears it in between switches a retry to SDP exchange.
                if (TextUtils.isEmpty(mLiveUrl)) {
                    rongRTCConnectionClient.exchangeRemoteSDP(true, this);
                } else {
                    rongRTCConnectionClient.subscribeLiveSDP(mLiveUrl, this);
                }
            } else {
                this.task.taskDone();
            }

        }
    }

    // 解除发布，更新信息
    private void totalContent_unpub(String unpubJson, final List<MediaResourceInfo> resourceInfoList, final List<RongRTCStream> streamListReport,
                                    final boolean isNeedIterate, final RongRTCResultUICallBack callBack) {
        // Total-content form of the unpublish signalling. One rtcSetUserResource call sets "uris"
        // to unpubJson and attaches an unpublish entry that lists resourceInfoList. It ends no
        // task itself.
        RTCStatusDate unpubStatusDate = ResourceTools.getStatusDate("uris", unpubJson);
        RTCStatusDate[] dataBundle = new RTCStatusDate[1];
        dataBundle[0] = unpubStatusDate;
        // The unpublish entry's value is the URI list built by ResourceTools.getURIS from the
        // removed resources.
        String unpub = ResourceTools.getURIS(resourceInfoList, true, "");
        RTCStatusDate unPubResDate = ResourceTools.getStatusDate("RCRTC:UnpublishResource", unpub);
        RTCStatusDate[] userData = new RTCStatusDate[1];
        userData[0] = unPubResDate;

        IMLibRTCClient.getInstance().rtcSetUserResource(roomId, dataBundle,
                OBJ_NAME_TOTAL_CONTENT,
                userData,
                new RongIMClient.OperationCallback() {
                    @Override
                    public void onSuccess() {

                        RongRtcStatMagr.instance.reportPublish(false, streamListReport);
                        if (isNeedIterate && CenterManager.getInstance().getLocalUser() != null) {
                            CenterManager.getInstance().changeOldLocalAvStreams(CenterManager.getInstance().getLocalUser().getLocalAVStreams());
                        }
                        //unpublish RTCMedia
                        ReportUtil.appRes(ReportUtil.TAG.UNPUBLISHAVSTREAM, roomId);
                        if (callBack != null) {
                            callBack.onSuccess();
                        }
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        ReportUtil.appError(ReportUtil.TAG.UNPUBLISHAVSTREAM, "roomId|code|desc", roomId, errorCode.getValue(), errorCode.getMessage());
                        if (callBack != null) {
                            callBack.onFailed(RTCErrorCode.valueOf(errorCode.getValue()));
                        }
                    }
                });
    }

    /**
     * Total-content form of the publish signalling. The success path refreshes the old streams,
     * reports stats and chooses the same live or plain callback as the main publish path. It ends
     * no task itself.
     */
    private void totalContent_pub(final Object data, ResourceTools.RepublishInfo republishInfo,
                                  String publish, final ArrayList<MediaResourceInfo> pubList,
                                  boolean isNeedIterate, final List<RongRTCStream> streamListReport,
                                  final RongRTCDataResultCallBack dataCallBack, final RongRTCResultUICallBack callBack) {
        RTCStatusDate statusDate = ResourceTools.getStatusDate("uris", publish);
        RTCStatusDate[] dataBundle = new RTCStatusDate[1];
        dataBundle[0] = statusDate;

        RTCStatusDate[] modifyArray = new RTCStatusDate[1];
        // With republishInfo, two entries are sent: an unpublish entry from its JSON and a publish
        // entry. The republish list is appended to pubList, which changes the caller's list too.
        // For example, one pubList item plus two republished items give a publish entry built from
        // three. Without republishInfo only the publish entry is sent.
        if (republishInfo != null) {
            FinLog.e("ResourceTools", "publishResource()->" + "needUnpub:" + republishInfo.getUnpub_JSON());
            modifyArray = new RTCStatusDate[2];
            modifyArray[0] = ResourceTools.getStatusDate("RCRTC:UnpublishResource", republishInfo.getUnpub_JSON());
            if (republishInfo.getRepubList().size() > 0) {
                pubList.addAll(republishInfo.getRepubList());
            }

            modifyArray[1] = ResourceTools.getStatusDate("RCRTC:PublishResource", ResourceTools.getURIS(pubList, true, ""));
        } else {
            modifyArray[0] = ResourceTools.getStatusDate("RCRTC:PublishResource", ResourceTools.getURIS(pubList, true, ""));
        }
        IMLibRTCClient.getInstance().rtcSetUserResource(roomId, dataBundle,
                OBJ_NAME_TOTAL_CONTENT,
                modifyArray,
                new RongIMClient.OperationCallback() {
                    @Override
                    public void onSuccess() {
                        // Same order as the main publish path: refresh the old stream record,
                        // report the publish, then tell exactly one callback.
                        if (isNeedIterate && CenterManager.getInstance().getLocalUser() != null) {
                            CenterManager.getInstance().changeOldLocalAvStreams(CenterManager.getInstance().getLocalUser().getLocalAVStreams());
                        }
                        RongRtcStatMagr.instance.reportPublish(true, streamListReport);
                        // 推流成功且为直播
                        if (data != null && dataCallBack != null) {
                            JSONObject jsonObject = (JSONObject) data;
                            try {
                                String liveUrl = null;
                                if (jsonObject.has("liveUrl")) {
                                    liveUrl = jsonObject.getString("liveUrl");
                                }
                                RCRTCLiveInfoImpl liveInfo = new RCRTCLiveInfoImpl(roomId, liveUrl, CenterManager.getInstance().getUserId(), jsonObject.optString("configUrl"));
                                ReportUtil.appRes(ReportUtil.TAG.PUBLISHAVSTREAM, roomId);
                                dataCallBack.onSuccess(liveInfo);
                            } catch (Exception e) {
                                FinLog.e(TAG_2, e.getMessage());
                                ReportUtil.appError(ReportUtil.TAG.PUBLISHAVSTREAM, "roomId|code|desc", roomId, RTCErrorCode.JsonParseError.getValue(), "Exception: " + e.getMessage() + " , json: " + ((JSONObject) data).toString());
                                dataCallBack.onFailed(RTCErrorCode.JsonParseError);
                            }
                        } else if (dataCallBack != null) {
                            ReportUtil.appError(ReportUtil.TAG.PUBLISHAVSTREAM, RTCErrorCode.LiveInfoIsNull, "roomId", roomId);
                            dataCallBack.onFailed(RTCErrorCode.LiveInfoIsNull);
                        } else if (callBack != null) {
                            ReportUtil.appRes(ReportUtil.TAG.PUBLISHAVSTREAM, roomId);
                            callBack.onSuccess();
                        }
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        ReportUtil.appError(ReportUtil.TAG.PUBLISHAVSTREAM, "roomId|code|desc", roomId, errorCode.getValue(), errorCode.getMessage());
                        onErrorOccur(callBack, dataCallBack, RTCErrorCode.RongRTCCodeIMError);
                    }
                });
    }
}
