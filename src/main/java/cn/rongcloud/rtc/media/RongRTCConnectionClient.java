/*
 * Wraps one peer connection from the shared factory and negotiates its SDP with the media server
 * through RongMediaSignalClient. In an offer exchange, createOffer makes and sets a local offer
 * through RongRTCLocalSdpObserver and sends it. The server's answer is rewritten by
 * preferRemoteCodec and setStartBitrate, then applied through RongRTCRemoteSdpObserver.
 * subscribeRemoteSDP runs that offer exchange until one has succeeded; after that it fetches a
 * server offer and answers it. PCObserver turns remote tracks into events and fills
 * userIdTrackIdMap, which a once-per-second stats loop on its own thread passes to
 * StatusReportParser. close disposes the connection and nulls it, so createOffer,
 * setRemoteDescription, the stream methods and renderVideoTrack check it under the client lock.
 */
package cn.rongcloud.rtc.media;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.api.report.StatusReportParser;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.config.RongCenterConfig;
import cn.rongcloud.rtc.core.AudioTrack;
import cn.rongcloud.rtc.core.DataChannel;
import cn.rongcloud.rtc.core.IceCandidate;
import cn.rongcloud.rtc.core.Logging;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.PeerConnection;
import cn.rongcloud.rtc.core.PeerConnectionFactory;
import cn.rongcloud.rtc.core.RtpReceiver;
import cn.rongcloud.rtc.core.RtpTransceiver;
import cn.rongcloud.rtc.core.SdpObserver;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.core.StatsObserver;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.core.VideoSink;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.connection.RongRTCConnectionEvents;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 处理一个连接
 */
public class RongRTCConnectionClient {

    private static final String TAG = "RongRTCConnectionClient";
    private boolean isInitiator;
    /**
     * SDP fmtp parameter names that setStartBitrate appends; the audio one is written in bits per
     * second, so a kbps setting is multiplied by 1000 before use.
     */
    private static final String AUDIO_CODEC_PARAM_BITRATE = "maxaveragebitrate";
    private static final String VIDEO_CODEC_PARAM_START_BITRATE = "x-google-start-bitrate";
    /**
     * Constraint key sent with the value false in the constraints given to createPeerConnection.
     */
    private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";
    /**
     * Receives the connection's callbacks and forwards ICE and track events to events, tagged with
     * this client's userID.
     */
    private final PCObserver pcObserver = new PCObserver();
    /**
     * Key passed back with every RongRTCConnectionEvents call made here, including the close
     * notification.
     */
    public String userID;
    /**
     * Rebuilt on each getSdpMediaConstraints call, so it holds only the last offer or answer
     * constraints made.
     */
    private MediaConstraints sdpMediaConstraints;
    /**
     * Null until the factory creates it and null again once closeInternal disposes it; the methods
     * below that use it test for null under the client lock first.
     */
    private PeerConnection mRongRTCConnection;
    /**
     * When true, connection creation, stats polling, offers, remote SDP and remote track handling
     * all stop early, and reportError stops notifying events.
     */
    private boolean isError;
    private RongRTCConnectionEvents events;
    private PeerConnectionFactory factory;
    /**
     * Hold the latest local and remote SDP observers so they stay referenced while the library
     * works; close() clears both.
     */
    private RongRTCLocalSdpObserver rongRTCLocalSdpObserver;
    private RongRTCRemoteSdpObserver rongRTCRemoteSdpObserver;
    private OfferStatus offerStatus = OfferStatus.DONE;
    private String VIDEO_TYPE_SCREEN = "_screen";
    private RongCenterConfig rongRTCConfig;
    SessionDescription localSdp;
    /**
     * Created empty with the connection; drainCandidates hands its contents to the connection once
     * and then sets it to null, so a second drain adds nothing.
     */
    private LinkedList<IceCandidate> queuedRemoteCandidates;
    /**
     * Set only when an offer exchange has applied the server's answer; subscribeRemoteSDP uses it
     * to choose between sending an offer and answering a server offer.
     */
    private boolean everOfferIsCreated = false;
    /**
     * The client lock is reentrant, so a close started from inside onRongRTCConnectionClosed on
     * the same thread would enter closeInternal again; this flag makes that inner call return at
     * once.
     */
    private boolean isClosing = false;
    private Handler reportHandler;
    private HandlerThread reportThread;
    /**
     * Keeps getStats from starting a second polling loop on the report thread while one is already
     * scheduled.
     */
    private boolean isReporting;
    public long streamtype;
    /**
     * Polling task: each run asks for stats and reposts itself one second later; once the
     * connection or the parser is gone it removes itself, which ends the loop.
     */
    private Runnable mReport = new Runnable() {
        @Override
        public void run() {
            // Locks on the client, the same lock that close() holds.
            synchronized (RongRTCConnectionClient.this) {
                if (mRongRTCConnection != null && statusReportParser != null) {
                    // A null track asks for stats on the whole connection; the results arrive in
                    // statsObserver.
                    boolean ret = mRongRTCConnection.getStats(statsObserver, null);
                    if (!ret) {
                        FinLog.e(TAG, "getStats() returns false!");
                    }
                    reportHandler.postDelayed(mReport, 1000);
                } else {
                    reportHandler.removeCallbacks(mReport);
                }
            }
        }
    };
    // 统计相关
    StatusReportParser statusReportParser = new StatusReportParser();
    /**
     * Stats arrive on a library thread; parsing is posted to the report thread so it runs in order
     * with the polling task and reads the current track map there.
     */
    private StatsObserver statsObserver = new StatsObserver() {
        @Override
        public void onComplete(final StatsReport[] reports) {
            reportHandler.post(new Runnable() {
                @Override
                public void run() {
                    statusReportParser.parse(reports, userIdTrackIdMap);
                }
            });
        }
    };
    /**
     * Keyed by remote track ID, with the user ID parsed from the stream ID as value; onAddTrack
     * fills it, onRemoveStream drops a stream's first audio and video entries, and close clears
     * it.
     */
    public HashMap<String, String> userIdTrackIdMap = new HashMap<>();

    /**
     * 构造函数
     *
     * @param userID id
     * @param events 事件
     */
    public RongRTCConnectionClient(String userID, RongRTCConnectionEvents events) {
        this.userID = userID;
        this.events = events;
        factory = RongRTCLocalSourceManager.getInstance().getFactory();
        this.rongRTCConfig = RongRTCLocalSourceManager.getInstance().getRongRTCConfig();
        // The connection is built inside the constructor, so if the factory is missing the client
        // still exists with a null connection and later calls take their null branches.
        createRongRTCConnectionInternal();
    }

    /**
     * 创建连接
     */
    private void createRongRTCConnectionInternal() {
        // Without a factory nothing is created and mRongRTCConnection stays null.
        if (factory == null || isError) {
            FinLog.e(TAG, "RongRTCConnectionFactory is not created");
            return;
        }
        FinLog.d(TAG, "Create RongRTC connection.");
        // Enable RongRTC connection constraints.
        queuedRemoteCandidates = new LinkedList<>();
        // This local set carries only the DTLS constraint and is used just for creation; it
        // shadows the field, which holds the offer and answer constraints instead.
        MediaConstraints sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.optional.add(
                new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, String.valueOf(false)));
        FinLog.d(TAG, DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT + "= " + String.valueOf(false));
        // Create IceServers list.
        ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();
        // The ICE server list given to the configuration is left empty.
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        // Allows TCP candidates, bundles all media on one transport with RTCP multiplexed on it,
        // gathers candidates continually so network changes can add new ones, and uses ECDSA
        // certificates.
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;

        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        //create RongRTC connection
        synchronized (this) {
            // Assigned under the client lock, so threads that check the field under the same lock
            // see either null or the finished connection.
            mRongRTCConnection = factory.createPeerConnection(rtcConfig, sdpMediaConstraints, pcObserver);
            FinLog.d(TAG, "RongRTC connection created." + mRongRTCConnection);
        }
        isInitiator = false;
        // 打开日志
        Logging.enableTracing(
                "logcat:",
                EnumSet.of(Logging.TraceLevel.TRACE_DEFAULT));
        // The parser is set at declaration, before the constructor body runs, so polling starts
        // whenever a connection was actually created.
        if (statusReportParser != null) {
            getStats();
        }
    }

    /**
     * 创建answer SDP
     */
    private void createAnswer() {
        // Called only after a server offer has been set as remote SDP; AnswerSdpObserver then sets
        // the answer locally, and any failure is reported but reaches no caller.
        ReportUtil.libTask(ReportUtil.TAG.CREATEANSWER, "roomId", CenterManager.getInstance().getRoomId());
        if (mRongRTCConnection != null) {
            mRongRTCConnection.createAnswer(new AnswerSdpObserver(), getSdpMediaConstraints(false));
        } else {
            ReportUtil.libError(ReportUtil.TAG.CREATEANSWER, "desc", "PeerConnection Is Null");
        }
    }

    /**
     * 直播转推订阅
     *
     * @param mcuUrl  mcuUrl
     * @param listener listener
     */
    public void subscribeLiveSDP(final String mcuUrl, final SubscribeSDPCallback listener) {
        // Same offer flow as the private createOffer, but the local offer goes to subscribeLive
        // with the MCU URL, and listener receives the server SDP only after it has been applied.
        FinLog.i(TAG, "subscribeLiveSDP");
        createOffer(false, new RongRTCLocalSdpObserver.SdpLocalSetListener() {
            @Override
            public void onLocalSdpSetSuccess(final SessionDescription localSdp) {
                FinLog.d(TAG, "subscribeLiveSDP onLocalSdpSetSuccess ");
                RongMediaSignalClient.getInstance().subscribeLive(localSdp, mcuUrl, new SubscribeSDPCallback() {
                    @Override
                    public void onSuccess(final SessionDescription remoteSdp) {
                        FinLog.i(TAG, "subscribeLive onSuccess ");
                        setRemoteDescription(remoteSdp, new RongRTCRemoteSdpObserver.SdpSetRemoteListener() {
                            @Override
                            public void onRemoteSdpSetSuccess() {
                                listener.onSuccess(remoteSdp);
                                FinLog.i(TAG, "subscribeLiveSDP onRemoteSdpSetSuccess ");
                            }

                            @Override
                            public void onRemoteSetError(String error) {
                                FinLog.e(TAG, "subscribeLiveSDP onRemoteSetError ");
                                if (listener != null) {
                                    listener.onFailed(RTCErrorCode.RongRTCCodeSessionNegotiateSetRemoteError);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        FinLog.e(TAG, "subscribeLive onFailed ");
                        if (listener != null) {
                            listener.onFailed(errorCode);
                        }
                    }
                });
            }

            @Override
            public void onLocalSetError(String error) {
                FinLog.e(TAG, "subscribeLiveSDP onLocalSetError error: " + error);
                if (listener != null) {
                    listener.onFailed(RTCErrorCode.RongRTCCodeSessionNegotiateOfferError);
                }
            }
        });
    }

    /**
     * 订阅SDP
     *
     * @param listener listener
     */
    public void subscribeRemoteSDP(final SubscribeSDPCallback listener) {
        FinLog.i(TAG, "subscribeRemoteSDP");
        // Before any exchange has completed this side must send its own offer; afterwards the
        // server supplies an offer through subscribeSDP and this side answers it.
        if (everOfferIsCreated) { // 订阅sdp
            RongMediaSignalClient.getInstance().subscribeSDP(CenterManager.getInstance().getRongRTCRoom(), new SubscribeSDPCallback() {
                @Override
                public void onSuccess(SessionDescription remoteSdp) {
                    FinLog.i(TAG, "subscribeRemoteSDP subscribeSDP onSuccess");
                    setRemoteDescription(remoteSdp, new RongRTCRemoteSdpObserver.SdpSetRemoteListener() {
                        @Override
                        public void onRemoteSdpSetSuccess() {
                            FinLog.i(TAG, "subscribeRemoteSDP subscribeSDP onRemoteSdpSetSuccess");
                            // createAnswer works asynchronously, so listener.onSuccess fires
                            // before the answer has been created or set locally.
                            createAnswer();
                            listener.onSuccess(null);
                        }

                        @Override
                        public void onRemoteSetError(String error) {
                            FinLog.e(TAG, "setRemoteDescription error: " + error);
                            if (listener != null) {
                                listener.onFailed(RTCErrorCode.RongRTCCodeSessionNegotiateSetRemoteError);
                            }
                        }
                    });
                }

                @Override
                public void onFailed(RTCErrorCode errorCode) {
                    FinLog.e(TAG, "subscribeSDP error: " + errorCode);
                    if (listener != null) {
                        listener.onFailed(errorCode);
                    }
                }
            });
        } else { // 第一次肯定只能调一次offer
            exchangeRemoteSDP(new RongRTCConnectionClient.ExchangeSDPCallBack() {
                @Override public void onSuccess(List<MediaResourceInfo> mediaResourceInfoList,Object msg) {
                    FinLog.i(TAG, "subscribeRemoteSDP exchangeRemoteSDP onSuccess");
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                }

                @Override
                public void onFailed(RTCErrorCode errorCode) {
                    FinLog.e(TAG, "subscribeRemoteSDP exchangeRemoteSDP onFailed error: " + errorCode);
                    if (listener != null) {
                        listener.onFailed(errorCode);
                    }
                }
            });
        }
    }

    /**
     * 交换SDP回调
     */
    public interface ExchangeSDPCallBack {
        void onSuccess(List<MediaResourceInfo> mediaResourceInfoList,Object msg);

        void onFailed(RTCErrorCode errorCode);
    }

    /**
     * 交换sdp
     */
    public void exchangeRemoteSDP(final ExchangeSDPCallBack exchangeSDPCallBack) {
        FinLog.i(TAG, "exchangeRemoteSDP()");
        // Plain offer exchange without ICE restart.
        createOffer(false, exchangeSDPCallBack);
    }

    /**
     * 交换Sdp
     *
     * @param restartIce           restartIce
     * @param exchangeSDPCallBack exchangeSDPCallBack
     */
    public void exchangeRemoteSDP(boolean restartIce, final ExchangeSDPCallBack exchangeSDPCallBack) {
        // With restartIce the caller's callback is wrapped so the restart's result or error is
        // reported before the caller hears of it.
        if (restartIce) {
            ReportUtil.libTask(ReportUtil.TAG.RESETICE, "roomId", CenterManager.getInstance().getRoomId());
            createOffer(restartIce, new RongRTCConnectionClient.ExchangeSDPCallBack() {
                @Override public void onSuccess(List<MediaResourceInfo> mediaResourceInfoList,Object msg) {
                    ReportUtil.libRes(ReportUtil.TAG.RESETICE, "code|roomId", 0, CenterManager.getInstance().getRoomId());
                    if (exchangeSDPCallBack != null) {
                        exchangeSDPCallBack.onSuccess(mediaResourceInfoList,msg);
                    }
                }

                @Override
                public void onFailed(RTCErrorCode errorCode) {
                    ReportUtil.libError(ReportUtil.TAG.RESETICE, "roomId|code|desc", CenterManager.getInstance().getRoomId(), errorCode.getValue(), errorCode.getReason());
                    if (exchangeSDPCallBack != null) {
                        exchangeSDPCallBack.onFailed(errorCode);
                    }
                }
            });
        } else {
            createOffer(restartIce, exchangeSDPCallBack);
        }
    }

    /**
     * 真正的创建Offer
     *
     * @param restartIce   restartIce
     * @param exchangeSDPCallBack exchangeSDPCallBack
     */
    private void createOffer(boolean restartIce, final ExchangeSDPCallBack exchangeSDPCallBack) {
        // Fails at once with NotInRoom when no room exists, before any SDP is created.
        final RongRTCRoom rongRTCRoom = CenterManager.getInstance().getRongRTCRoom();
        if (rongRTCRoom == null) {
            if (exchangeSDPCallBack != null) {
                exchangeSDPCallBack.onFailed(RTCErrorCode.RongRTCCodeNotInRoom);
            }
            return;
        }

        rongRTCRoom.getRoomId();
        FinLog.d(TAG, "createOffer() restartIce = " + restartIce);
        // Chain: create and set the local offer, send it with the room, apply the rewritten
        // answer, then mark everOfferIsCreated and pass the server's media list and extra data on.
        // A local failure maps to OfferError, a remote one to SetRemoteError, and a signalling
        // failure keeps its own code.
        createOffer(restartIce, new RongRTCLocalSdpObserver.SdpLocalSetListener() {
            @Override
            public void onLocalSdpSetSuccess(final SessionDescription localSdp) {
                FinLog.i(TAG, "onLocalSdpSetSuccess() localSdp type = " + localSdp.type + " " + localSdp.description);
                // The room is read again at this point rather than taken from rongRTCRoom, so the
                // offer goes with whichever room is current when the local SDP has been set.
                RongMediaSignalClient.getInstance().sendSDPOffer(CenterManager.getInstance().getRongRTCRoom(), localSdp, new ExchangeSDPCallback() {
                    @Override
                    public void onSuccess(final SessionDescription remoteSdp, final List<MediaResourceInfo> mediaInfoList, final Object extra) {
                        FinLog.v(TAG, "sendSDPOffer onSuccess()");
                        setRemoteDescription(remoteSdp, new RongRTCRemoteSdpObserver.SdpSetRemoteListener() {
                            @Override
                            public void onRemoteSdpSetSuccess() {
                                // Set only after the remote SDP applies, so a failed first
                                // exchange keeps subscribeRemoteSDP on the offer path.
                                everOfferIsCreated = true;
                                FinLog.d(TAG, "onRemoteSdpSetSuccess() remoteSdp type= " + remoteSdp.type);
                                if (exchangeSDPCallBack != null) {
                                    exchangeSDPCallBack.onSuccess(mediaInfoList,extra);
                                }
                            }

                            @Override
                            public void onRemoteSetError(String error) {
                                FinLog.e(TAG, "setRemoteDescription error: " + error);
                                if (exchangeSDPCallBack != null) {
                                    exchangeSDPCallBack.onFailed(RTCErrorCode.RongRTCCodeSessionNegotiateSetRemoteError);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        FinLog.e(TAG, "sendSDPOffer onFailed errorCode " + errorCode);
                        if (exchangeSDPCallBack != null) {
                            exchangeSDPCallBack.onFailed(errorCode);
                        }
                    }
                });
            }

            @Override
            public void onLocalSetError(String error) {
                FinLog.e(TAG, "onLocalSetError error: " + error);
                if (exchangeSDPCallBack != null) {
                    exchangeSDPCallBack.onFailed(RTCErrorCode.RongRTCCodeSessionNegotiateOfferError);
                }
            }
        });
    }

    /**
     * 添加流
     * @param mediaStream mediaStream
     * @return boolean
     */
    public boolean addStream(MediaStream mediaStream) {
        // mediaStream must not be null, since its audio track count is read before the connection
        // check.
        Log.i(TAG, "audioTracks.size() = " + mediaStream.audioTracks.size());
        synchronized (this) {
            // Returns false when the connection is gone, so callers can tell the stream was not
            // attached.
            if (mRongRTCConnection != null) {
                mRongRTCConnection.addStream(mediaStream);
                return true;
            }
        }
        return false;
    }

    /**
     * 移除流
     * @param mediaStream mediaStream
     * @return boolean
     */
    public boolean removeStream(MediaStream mediaStream) {
        synchronized (this) {
            if (mRongRTCConnection != null) {
                mRongRTCConnection.removeStream(mediaStream);
                return true;
            }
        }
        return false;
    }

    /**
     * 获取流大小
     * @return int
     */
    public int getPublishedStreamSize() {
        synchronized (this) {
            if (mRongRTCConnection != null) {
                return mRongRTCConnection.getStreamSize();
            }
        }
        // Zero is also what a closed or never-created connection reports.
        return 0;
    }

    /**
     * 关闭
     */
    public synchronized void close() {
        // Clears the track map, tears down the connection and stats loop, then drops the SDP
        // observers. A second call finds the connection and events already null, so it only
        // repeats the clears.
        userIdTrackIdMap.clear();
        closeInternal();
        rongRTCLocalSdpObserver = null;
        rongRTCRemoteSdpObserver = null;
    }

    /**
     * close内部
     */
    private void closeInternal() {
        // close already holds this lock; the reentrant monitor lets closeInternal take it again on
        // the same thread.
        synchronized (this) {
            if (isClosing) {
                return;
            }
            isClosing = true;
            if (mRongRTCConnection != null) {
                FinLog.d(TAG, "trying to close RongRTC connetion: " + mRongRTCConnection.getClass()
                        .toString());
                // Stopping the polling before dispose keeps mReport from calling getStats on a
                // disposed connection; quitting the looper ends the report thread.
                if (reportHandler != null) {
                    reportHandler.removeCallbacks(mReport);
                    reportHandler.getLooper().quit();
                    isReporting = false;
                }
                // Nulling the field after dispose sends every guarded method down its closed
                // branch from now on.
                mRongRTCConnection.dispose();
                mRongRTCConnection = null;
                FinLog.d(TAG, "RongRTC connection closed.");
            }
            // The close event is sent here and events is cleared afterwards, so later close calls
            // do not notify again.
            if (events != null) {
                events.onRongRTCConnectionClosed(userID);
            }
            events = null;
            // Reset once teardown ends; from here on the null connection is what blocks further
            // work.
            isClosing = false;
        }
    }

    // Starts polling the connection stats once per second on a dedicated thread;
    // the reports are handed to statusReportParser.
    private void getStats() {
        if (mRongRTCConnection == null || isError) {
            return;
        }
        // The thread is created once and kept; a new Handler on its looper is made only when no
        // loop is running, so repeated calls do not stack polling loops.
        if (reportThread == null) {
            reportThread = new HandlerThread("reportStats-Thread");
            reportThread.start();
        }
        if (!isReporting) {
            reportHandler = new Handler(reportThread.getLooper());
            // First poll after one second; mReport then reschedules itself at the same interval.
            reportHandler.postDelayed(mReport, 1000);
            isReporting = true;
        }
    }

    /**
     * 获取sdp约束对象
     *
     * @param iceRestart iceRestart
     */
    private MediaConstraints getSdpMediaConstraints(boolean iceRestart) {
        // Each call builds fresh constraints asking to receive both video and audio, so the SDP
        // holds receive sections even when nothing is published; IceRestart is added as optional
        // with the given value.
        sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        if (iceRestart) {
            sdpMediaConstraints.optional.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        } else {
            sdpMediaConstraints.optional.add(new MediaConstraints.KeyValuePair("IceRestart", "false"));
        }
        return sdpMediaConstraints;
    }

    /**
     * crate offer
     *
     * @param iceRestart iceRestart
     * @param listener   listener
     */
    public void createOffer(final boolean iceRestart, final RongRTCLocalSdpObserver.SdpLocalSetListener listener) {
        // The whole body runs under the client lock so close cannot dispose the connection between
        // the checks and createOffer; on a null, failed or closing connection the listener is told
        // synchronously on the calling thread.
        synchronized (this) {
            ReportUtil.libTask(ReportUtil.TAG.CREATEOFFER, "restartIce", iceRestart);
            if (mRongRTCConnection == null || isError) {
                listener.onLocalSetError("mRongRTCConnection == null");
                ReportUtil.libError(ReportUtil.TAG.CREATEOFFER, "desc", "PeerConnection Is Null");
                return;
            }
            FinLog.d(TAG, " Create OFFER");
            isInitiator = true;
            if (!isClosing) {
                // A new local observer per offer; it gets the config and connection and reports
                // back through the listener's onLocalSdpSetSuccess or onLocalSetError.
                rongRTCLocalSdpObserver = new RongRTCLocalSdpObserver(rongRTCConfig, mRongRTCConnection, listener);
                mRongRTCConnection.createOffer(rongRTCLocalSdpObserver, getSdpMediaConstraints(iceRestart));
            } else {
                listener.onLocalSetError("isClosing == true");
                ReportUtil.libError(ReportUtil.TAG.CREATEOFFER, "desc", "PeerConnection Is Closing");
            }
        }
    }

    /**
     * set remote description sdp
     *
     * @param serverSDP 服务器的SDP
     * @param listener  listener
     */
    public void setRemoteDescription(final SessionDescription serverSDP, final RongRTCRemoteSdpObserver.SdpSetRemoteListener listener) {
        synchronized (this) {
            ReportUtil.libTask(ReportUtil.TAG.SETREMOTESDP, "desc", "setRemoteSDP");
            // On this early return the listener is told of the failure.
            if (mRongRTCConnection == null || isError || isClosing) {
                FinLog.e(TAG, "blinkConnection == null\uff0c\u653e\u5f03\u672c\u6b21\u8bbe\u7f6e");
                ReportUtil.libError(ReportUtil.TAG.SETREMOTESDP, "errorMsg", "PeerConnection Is Null or Closing");
                listener.onRemoteSetError("PeerConnection Is Null or Closing");
                return;
            }

            mRongRTCConnection.getRemoteDescription();

            // Rewrite order: preferRemoteCodec first moves the configured video codec to the front
            // of the m=video line and adds bitrate lines; setStartBitrate then edits the opus fmtp
            // line only when an audio bitrate or stereo is configured.
            String sdp = serverSDP.description;

            sdp = preferRemoteCodec(rongRTCConfig,sdp, String.valueOf(rongRTCConfig.getVideoCodecs()), false);
            FinLog.d(TAG, "audioConfig: audio option for remote sdp audio bitrate : " + rongRTCConfig.getAudioBitRate());
            // Example: an audio bitrate of 32 with stereo off appends maxaveragebitrate=32000 to
            // the opus fmtp line; bitrate 0 with stereo off leaves audio untouched.
            if (rongRTCConfig.getAudioBitRate() > 0 || rongRTCConfig.isStereo()) {
                sdp = setStartBitrate("opus", false, sdp, rongRTCConfig.getAudioBitRate(), rongRTCConfig.isStereo());
            }

            // Keeps the server's SDP type; only the description text is replaced.
            SessionDescription sdpRemote = new SessionDescription(serverSDP.type, sdp);

            // After the rewrite, isClosing is checked again. If the connection is closing, the
            // listener is told of the failure, just as on the early return above.
            if (!isClosing) {
                FinLog.i(TAG, "setRemoteDescription: \r\n" + sdpRemote.description);
                // The observer gets the rewritten SDP and the listener, and stays referenced in a
                // field until close.
                rongRTCRemoteSdpObserver = new RongRTCRemoteSdpObserver(sdpRemote, rongRTCConfig, mRongRTCConnection, listener);
                mRongRTCConnection.setRemoteDescription(rongRTCRemoteSdpObserver, sdpRemote);
            } else {
                listener.onRemoteSetError("PeerConnection Is Closing");
            }
        }
    }

    /**
     * Takes the payload type from the first rtpmap line for codec and returns the SDP unchanged if
     * none matches. Otherwise it extends the first fmtp line for that payload, or inserts a new
     * one right after the rtpmap line, and rebuilds the SDP with every line ending in CRLF.
     */
    private static String setStartBitrate(String codec, boolean isVideoCodec,
                                          String sdp, int bitrateKbps, boolean stereo) {
        String[] lines = sdp.split("\r\n");
        int rtpmapLineIndex = -1;
        boolean sdpFormatUpdated = false;
        String codecRtpMap = null;
        // Search for codec rtpmap in format
        // a=rtpmap:<payload type> <encoding name>/<clock rate>
        // [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        // Example: "a=rtpmap:111 opus/48000/2" matches with group 1 = 111; the repeated
        // slash-number part takes the clock rate and any channel count.
        Pattern codecPattern = Pattern.compile(regex);
        for (int i = 0; i < lines.length; i++) {
            Matcher codecMatcher =
                    codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecRtpMap = codecMatcher.group(1);
                rtpmapLineIndex = i;
                break;
            }
        }
        if (codecRtpMap == null) {
            Log.w(TAG, "No rtpmap for " + codec + " codec");
            return sdp;
        }
        Log.d(TAG, "Found " + codec + " rtpmap " + codecRtpMap + " at "
                + lines[rtpmapLineIndex]);

        // Check if a=fmtp string already exist in remote SDP for this codec and
        // update it with new bitrate parameter.
        regex = "^a=fmtp:" + codecRtpMap + " \\w+=\\d+.*[\r]?$";
        // Matches an existing fmtp line for that payload that starts with a key=number pair, such
        // as "a=fmtp:111 minptime=10;useinbandfec=1".
        codecPattern = Pattern.compile(regex);
        for (int i = 0; i < lines.length; i++) {
            Matcher codecMatcher =
                    codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                Log.d(TAG, "Found " + codec + " " + lines[i]);
                if (isVideoCodec) {
                    lines[i] += "; " + VIDEO_CODEC_PARAM_START_BITRATE + "="
                            + bitrateKbps;
                } else {   //audio
                    // bitrate param
                    if (bitrateKbps > 0) {
                        FinLog.d(TAG, "audio option : set " + AUDIO_CODEC_PARAM_BITRATE + " " + bitrateKbps + "K");
                        lines[i] += "; " + AUDIO_CODEC_PARAM_BITRATE + "="
                                + bitrateKbps * 1000;
                    }
                    // stereo param
                    if (stereo) {
                        FinLog.d(TAG, "audio option : set stereo=1");
                        lines[i] += "; stereo=1";
                    }
                }
                Log.d(TAG, "Update remote SDP line: " + lines[i]);
                // Only the first matching fmtp line is changed, and the flag stops the rebuild
                // loop below from adding another.
                sdpFormatUpdated = true;
                break;
            }
        }

        StringBuilder newSdpDescription = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            newSdpDescription.append(lines[i]).append("\r\n");
            // Append new a=fmtp line if no such line exist for a codec.
            if (!sdpFormatUpdated && i == rtpmapLineIndex) {
                String bitrateSet;
                if (isVideoCodec) {
                    bitrateSet =
                            "a=fmtp:" + codecRtpMap + " " + VIDEO_CODEC_PARAM_START_BITRATE + "="
                                    + bitrateKbps;
                } else {
                    bitrateSet =
                            "a=fmtp:" + codecRtpMap + " " + AUDIO_CODEC_PARAM_BITRATE + "="
                                    + bitrateKbps * 1000;
                }
                Log.d(TAG, "Add remote SDP line: " + bitrateSet);
                newSdpDescription.append(bitrateSet).append("\r\n");
            }

        }
        return newSdpDescription.toString();
    }

    /**
     * 错误上报
     *
     * @param description
     */
    private void reportError(final String description) {
        FinLog.e(TAG, "RongRTC connection error: " + description);
        // Always logs; forwards to events only while isError is false.
        if (!isError) {
            events.onRongRTCConnectionError(userID,description);
        }
    }

    // Mangle SDP to prefer given codec over others.
    private String preferRemoteCodec(RongCenterConfig rtcConfig, String sdp, String codec, boolean isAudio) {
        // If splitting on CRLF yields a single line the SDP is taken to use bare LF and is rebuilt
        // with CRLF, so the later splits and joins work.
        String[] lines = sdp.split("\r\n");
        if (lines.length == 1) {
            String[] splitLines = sdp.split("\n");
            if (splitLines.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (String line : splitLines) {
                    sb.append(line).append("\r\n");
                }
                sdp = sb.toString();
                lines = sdp.split("\r\n");
            }
        }

        int mLineIndex = -1;
        String codecRtpMap = null;
        // a=rtpmap:<payload type> <encoding name>/<clock rate>
        // [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern codecPattern = Pattern.compile(regex);
        String mediaDescription = "m=video ";
        if (isAudio) {
            mediaDescription = "m=audio ";
        }

        // Bitrates come from the room-wide totals; the start rate is 70% of the maximum,
        // truncated, so a maximum of 1000 gives a start of 700.
        int maxBitrate = CenterManager.getInstance().getTotalMaxBitRate();
        int minBitrate = CenterManager.getInstance().getTotalMinBitRate();
        int startBitrate = (int) (maxBitrate * 0.7f);

        // One pass records the last m=video line, appends "b=AS:max" after each a=mid:video line,
        // and adds min and start bitrate fmtp text after each rtpmap line of the codec. The added
        // text puts CRLF inside one array entry, which becomes separate lines when joined.
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith(mediaDescription)) {
                mLineIndex = i;
            } else {
                if (lines[i].startsWith("a=mid:video")) {
                    lines[i] = lines[i]
                            + RongRTCUtils.StringFormat("\r\nb=AS:%d", maxBitrate);
                }
                if (lines[i].startsWith("a=candidate")) {
                    FinLog.d(TAG, lines[i]);
                }
                Matcher codecMatcher = codecPattern.matcher(lines[i]);
                if (codecMatcher.matches()) {
                    codecRtpMap = codecMatcher.group(1);
                    // Example: payload 96 with minimum 100 and maximum 1000 adds "a=fmtp:96
                    // x-google-min-bitrate=100;x-google-start-bitrate=700"; codecRtpMap keeps the
                    // payload of the last match.
                    lines[i] += new StringBuffer()
                            .append(RongRTCUtils.StringFormat("\r\na=fmtp:%s x-google-min-bitrate=%d;", codecRtpMap, minBitrate))
                            .append(RongRTCUtils.StringFormat("x-google-start-bitrate=%d", startBitrate)).toString();
                }
            }
        }

        // When nothing can be reordered, the lines, with any bitrate text already added, are
        // joined with CRLF, blank entries are dropped, and that result is returned.
        if (mLineIndex == -1 || codecRtpMap == null) {
            StringBuilder sb = new StringBuilder();
            for (String line : lines) {
                if (TextUtils.isEmpty(line)) {
                    continue;
                }
                sb.append(line).append("\r\n");
            }
            sdp = sb.toString();
        }

        if (mLineIndex == -1) {
            FinLog.d(TAG, "No " + mediaDescription + " line, so can't prefer " + codec);
            return sdp;
        }
        if (codecRtpMap == null) {
            FinLog.d(TAG, "No rtpmap for " + codec);
            return sdp;
        }
        FinLog.d(TAG, "Found " + codec + " rtpmap " + codecRtpMap + ", prefer at "
            + lines[mLineIndex]);
        // Rebuilds the m-line as media, port and protocol, then the preferred payload, then the
        // others in their old order without it: "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98" with
        // payload 98 becomes "m=video 9 UDP/TLS/RTP/SAVPF 98 96 97". An m-line with no payload
        // list is only logged.
        String[] origLineParts = lines[mLineIndex].split(" ");
        if (origLineParts.length > 3) {
            StringBuilder newMLine = new StringBuilder();
            int origPartIndex = 3;
            // Format is: m=<media> <port> <proto> <fmt> ...
            newMLine.append(origLineParts[0]).append(" ");
            newMLine.append(origLineParts[1]).append(" ");
            newMLine.append(origLineParts[2]);
            newMLine.append(" ").append(codecRtpMap);
            for (; origPartIndex < origLineParts.length; origPartIndex++) {
                if (!origLineParts[origPartIndex].equals(codecRtpMap)) {
                    newMLine.append(" ").append(origLineParts[origPartIndex]);
                }
            }
            lines[mLineIndex] = newMLine.toString();
            FinLog.d(TAG, "Change media description: " + lines[mLineIndex]);
        } else {
            FinLog.d(TAG, "Wrong SDP media description format: " + lines[mLineIndex]);
        }
        // Final join drops empty entries, so blank lines in the input vanish from the output.
        StringBuilder newSdpDescription = new StringBuilder();
        for (String line : lines) {
            if (TextUtils.isEmpty(line)) {
                continue;
            }
            newSdpDescription.append(line).append("\r\n");
        }
        return newSdpDescription.toString();
    }

    /**
     * Normalizes line endings, adds b=AS after the matching a=mid line, adds NACK feedback for
     * opus on payload 111 when isAudio is set, and blanks lines holding extmap:5. The m-line is
     * not reordered, and both exits return the rewritten SDP.
     */
    public static String preferCodec(RongCenterConfig rtcConfig, String sdp, String codec, boolean isAudio, boolean stereo) {
        String[] lines = sdp.split("\r\n");
        if (lines.length == 1) {
            String[] splitLines = sdp.split("\n");
            if (splitLines.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (String line : splitLines) {
                    sb.append(line).append("\r\n");
                }
                sdp = sb.toString();
                lines = sdp.split("\r\n");
            }
        }

        int mLineIndex = -1;
        // a=rtpmap:<payload type> <encoding name>/<clock rate>
        // [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern.compile(regex);
        String mediaDescription = "m=video ";
        if (isAudio) {
            mediaDescription = "m=audio ";
        }

        int maxBitrate = CenterManager.getInstance().getTotalMaxBitRate();

        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith(mediaDescription)) {
                mLineIndex = i;
            } else {
                if (!isAudio) {
                    if (lines[i].startsWith("a=mid:video")) {
                        lines[i] = lines[i]
                                + RongRTCUtils.StringFormat("\r\nb=AS:%d", maxBitrate);
                    }
                } else {
                    // Audio b=AS uses the configured audio bitrate as it stands, so 32 gives
                    // "b=AS:32"; video uses the room-wide maximum.
                    if (lines[i].startsWith("a=mid:audio")) {
                        lines[i] = lines[i]
                                + RongRTCUtils.StringFormat("\r\nb=AS:%d", rtcConfig.getAudioBitRate());
                    }
                }

                if (lines[i].startsWith("a=candidate")) {
                    FinLog.d(TAG, lines[i]);
                }
                // enable NACK feedback for opus
                if (lines[i].startsWith("a=rtpmap:111 opus") && isAudio) {
                    lines[i] += "\r\n" + "a=rtcp-fb:111 nack";
                }
                // Emptied entries are dropped by the join below, which removes every line
                // containing extmap:5 from the SDP.
                if (lines[i].contains("extmap:5")) {
                    lines[i] = "";
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            if (TextUtils.isEmpty(line)) {
                continue;
            }
            sb.append(line).append("\r\n");
        }
        sdp = sb.toString();

        if (mLineIndex == -1) {
            FinLog.w(TAG, "No " + mediaDescription + " line, so can't prefer " + codec);
            return sdp;
        }
        FinLog.w(TAG, "No rtpmap for " + codec);
        return sdp;
    }

    /**
     * drainCandidates
     */
    private void drainCandidates() {
        // Adds each queued remote candidate to the connection, then nulls the queue;
        // mRongRTCConnection must be non-null when this runs.
        if (queuedRemoteCandidates != null) {
            FinLog.d(TAG, "Add " + queuedRemoteCandidates.size() + " remote candidates");
            for (IceCandidate candidate : queuedRemoteCandidates) {
                mRongRTCConnection.addIceCandidate(candidate);
            }
            queuedRemoteCandidates = null;
        }
    }

    /**
     * renderVideoTrack( ... )
     *
     * @param videoTrack videoTrack
     * @param videoSink  videoSink
     */
    public void renderVideoTrack(VideoTrack videoTrack, VideoSink videoSink) {
        // Attaches the sink only while the connection is open; an exception from addSink is logged
        // and swallowed, so callers get no failure signal.
        synchronized (this) {
            if (isClosing || mRongRTCConnection == null) {
                return;
            }
            try {
                videoTrack.addSink(videoSink);
            } catch (Exception e) {
                FinLog.e(TAG, "addSink error : " + e.getMessage());
            }
        }
    }


    /**
     * True while a connection exists and no close is under way; getStatus and getReceivers gate on
     * it.
     */
    public boolean isConnectionAvailable() {
        return mRongRTCConnection != null && !isClosing;
    }


    public synchronized void getStatus(StatsObserver statsObserver, MediaStreamTrack mediaStreamTrack) {
        if (isConnectionAvailable()) {
            mRongRTCConnection.getStats(statsObserver, mediaStreamTrack);
        }
    }

    /**
     * Returns null rather than an empty list when the connection is unavailable.
     */
    public List<RtpReceiver> getReceivers() {
        if (isConnectionAvailable()) {
            return mRongRTCConnection.getReceivers();
        }
        return null;
    }


    /**
     * PCObserver
     */
    private class PCObserver implements PeerConnection.Observer {

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            FinLog.d(TAG, "SignalingState: " + newState);
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            ReportUtil.libStatus(ReportUtil.TAG.ONICECONNECTIONCHANGE, "state", newState);
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                events.onIceConnected(userID);
            } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                events.onIceDisconnected(userID);
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
            FinLog.d(TAG, "IceConnectionReceiving changed to " + b);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            FinLog.d(TAG, "IceGatheringState: " + newState);
        }

        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            // Local candidates are forwarded to events as they are gathered, tagged with userID.
            events.onIceCandidate(userID, candidate);
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
            events.onIceCandidatesRemoved(userID, candidates);
        }

        @Override
        public void onAddStream(MediaStream stream) {

        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
            // Drops the map entries for the stream's first audio and first video track only;
            // further tracks in the stream stay mapped.
            ReportUtil.libStatus(ReportUtil.TAG.ONREMOVEREMOTESTREAM, "streamId", stream.getId());
            synchronized (this) {
                if (stream.audioTracks.size() != 0) {
                        userIdTrackIdMap.remove(stream.audioTracks.get(0).id());
                }
                if (stream.videoTracks.size() != 0) {
                        userIdTrackIdMap.remove(stream.videoTracks.get(0).id());
                }

            }
        }

        @Override
        public void onDataChannel(final DataChannel dc) {
            // A data channel is treated as an error and goes to reportError.
            reportError("AppRTC doesn't use data channels, but got: " + dc.label()
                + " anyway!");
        }



        @Override public void onTrack(RtpTransceiver transceiver) {

        }

        @Override public void onConnectionChange(PeerConnection.PeerConnectionState newState) {

        }

        /**
         * Splits the stream ID into user ID and tag, maps the track ID to the user ID, and hands
         * audio or video tracks to events. Example: stream "u1_screen" gives realId "u1" and
         * subtag "screen".
         */
        @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            String streamID = "";
            if (mediaStreams != null && mediaStreams.length >= 1) {
                streamID = mediaStreams[0].getId();
            }
            MediaStreamTrack mediaStreamTrack = receiver.track();
            String mediaType = mediaStreamTrack.kind();
            String id = mediaStreamTrack.id();
            ReportUtil.libStatus(ReportUtil.TAG.ONADDTRACK, "media|trackId|streamId", mediaType, id, streamID);
            synchronized (this) {
                // Checked after the status report, so a track arriving once the connection is
                // closed is still logged before it is ignored.
                if (mRongRTCConnection == null || isError) {
                    ReportUtil.libError(ReportUtil.TAG.ONADDTRACK, "code|desc", RTCErrorCode.RongRTCCodeRTCConnectionIsNull.getValue(), RTCErrorCode.RongRTCCodeRTCConnectionIsNull.getReason());
                    return;
                }

                String subtag = "";
                String realId = streamID;
                //rong_streamId : realUserId + "_" + subtag
                if (!TextUtils.isEmpty(streamID) && !CenterManager.getInstance().version2UserIDs.containsKey(streamID)) {
                    int index = streamID.lastIndexOf('_');
                    if (index > 0 && index < streamID.length()) {
                        realId = streamID.substring(0, index);
                        if (index < streamID.length() - 1) {
                            subtag = streamID.substring(index + 1, streamID.length());
                        }
                    }
                }
                // Stored even without a stream, in which case the user ID is the empty stream ID.
                userIdTrackIdMap.put(id, realId);
                Map<MediaStream, MediaStreamTrack> map = new HashMap<>();
                // Tracks without a stream raise no events, and reportSubscribe then receives an
                // empty map.
                if ("audio".equals(mediaType) && mediaStreams != null && mediaStreams.length != 0) {
                    AudioTrack audioTrack = (AudioTrack) mediaStreamTrack;
                    map.put(mediaStreams[0], mediaStreamTrack);
                    events.onAudioTackAdded(realId, subtag, RCRTCMediaType.AUDIO, audioTrack);
                }
                if ("video".equals(mediaType) && mediaStreams != null && mediaStreams.length != 0) {
                    VideoTrack videoTracks = (VideoTrack) mediaStreamTrack;
                    map.put(mediaStreams[0], mediaStreamTrack);
                    RCRTCMediaType videoType = RCRTCMediaType.VIDEO;
                    events.onVideoTackAdded(realId, subtag, videoType, videoTracks);
                }
                RongRtcStatMagr.instance.reportSubscribe(map);
            }
        }

        @Override
        public void onRenegotiationNeeded() {

        }
    }

    enum OfferStatus {SENDING, DONE}

    /**
     * 服务器交换SDP的观察类
     */
    private class AnswerSdpObserver implements SdpObserver {
        /**
         * Kept so a failed local set can be reported together with the SDP that failed.
         */
        private SessionDescription mAnswerSDP;

        @Override
        public void onCreateSuccess(SessionDescription answerSDP) {
            mAnswerSDP = answerSDP;
            ReportUtil.libRes(ReportUtil.TAG.CREATEANSWER, "code", 0);
            ReportUtil.libTask(ReportUtil.TAG.SETLOCALSDP, "roomId", CenterManager.getInstance().getRoomId());
            mRongRTCConnection.setLocalDescription(this, answerSDP);
        }

        @Override
        public void onSetSuccess() {
            ReportUtil.libRes(ReportUtil.TAG.SETLOCALSDP, "code", 0);
        }

        @Override
        public void onCreateFailure(String error) {
            ReportUtil.libError(ReportUtil.TAG.CREATEANSWER, "desc", error);
        }

        @Override
        public void onSetFailure(String error) {
            ReportUtil.libError(ReportUtil.TAG.SETLOCALSDP, "desc|sdp", error, mAnswerSDP);
        }
    }

}
