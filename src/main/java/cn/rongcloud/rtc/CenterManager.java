/*
 * Coordinates one real-time audio/video session on Android. It holds the current room, the local
 * user, the configuration and the listeners, and routes IM signalling messages and media-track
 * callbacks into them. The expected order is initConfig, then initRTC, onLogin and
 * onIMConnectChanged, then joinRoom, which proceeds only once IMStatus is CONNECTED. Incoming
 * messages and member snapshots are posted to uiHandler, which is bound to the main looper, where
 * handleRTCMessage and diffUsers update remote users and their input streams and notify
 * mEventsListener. Messages that arrive before the room exists wait in mPaddingMsg until a join
 * succeeds. quitRoom, unsubscribeLiveAVStream, failed joins, kicks and exceptional quits each end
 * in releaseAll, which resets the shared state on the same handler.
 */
package cn.rongcloud.rtc;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rtc.api.report.StatusReportParser;
import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.callback.JoinLiveUICallBack;
import cn.rongcloud.rtc.callback.JoinRoomCallBack;
import cn.rongcloud.rtc.callback.JoinRoomUICallBack;
import cn.rongcloud.rtc.callback.RongRTCResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.config.RongCenterConfig;
import cn.rongcloud.rtc.config.RongServerConfig;
import cn.rongcloud.rtc.core.AudioTrack;
import cn.rongcloud.rtc.core.MediaCodecProperties;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.core.voiceengine.RongRtcAudioRecord;
import cn.rongcloud.rtc.engine.connection.RongRTCAudioSender;
import cn.rongcloud.rtc.engine.view.RongRTCVideoViewManager;
import cn.rongcloud.rtc.events.RongRTCEglEventListener;
import cn.rongcloud.rtc.events.RongRTCEventsListener;
import cn.rongcloud.rtc.events.RongRTCStatusReportListener;
import cn.rongcloud.rtc.media.QuitCallback;
import cn.rongcloud.rtc.media.RongMediaSignalClient;
import cn.rongcloud.rtc.media.RongRTCConnectionClient;
import cn.rongcloud.rtc.media.sdp.MediaServerRTCManager;
import cn.rongcloud.rtc.media.sdp.Task;
import cn.rongcloud.rtc.monitor.NetworkConnectChangedReceiver;
import cn.rongcloud.rtc.proxy.RongIMSignalWrapper;
import cn.rongcloud.rtc.proxy.message.KickMessage;
import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.RoomUserStateMessage;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.UserState;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.room.RongRTCRoomConfig;
import cn.rongcloud.rtc.sniffer.SnifferManager;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.stream.RongRTCAVInputStreamState;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.stream.remote.RongRTCLiveAVInputStream;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.JchHandler;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCSessionManager;
import cn.rongcloud.rtc.utils.RongRTCUtils;
import cn.rongcloud.rtc.utils.UUID22;

import io.rong.common.RLog;
import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.ModuleManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reached only through getInstance: the private constructor and SingletonHolder leave one shared
 * instance, so every field below is process-wide session state.
 */
@Deprecated
public class CenterManager {
    private static String TAG_2 = "CenterManager";
    public static final String RONG_TAG = "RongCloudRTC";
    public static final String PROFILE = "h264Profile";
    /**
     * Upper bound enforced in joinRoom; a 65-character id fails with RongRTCCodeParameterError
     * before any state changes or network work.
     */
    private static final int MAX_ROOM_ID_LENGTH = 64;
    /**
     * Used with String.matches, so the whole id must match, not just a part of it: "room_1"
     * passes, while "room 1" fails on the space and "房间" fails on the non-ASCII letters.
     */
    private static final String ROOM_ID_REGEX = "^[A-Za-z0-9+=\\-_]+$"; // 只允许使用数字、字母和 +=-_
    /**
     * Set to defaults by initConfig, replaced by joinRoom with the caller's config and by
     * subscribeLiveAVStream with a LIVE config, so it always reflects the most recent session
     * request.
     */
    private RongRTCRoomConfig mRoomConfig;
    private Context context;
    private RongRTCRoom rongRTCRoom;
    private RongCenterConfig mCenterConfig;
    private RongRTCLocalUser localUser;
    private String token;
    private String appKey;
    /**
     * Public map of user ids that releaseAll empties, so no entries carry over from one session to
     * the next.
     */
    public ConcurrentHashMap<String, String> version2UserIDs = new ConcurrentHashMap<>();
    /**
     * A pending join that onSnifferCompleted runs once and then clears, so a later completion does
     * not join again.
     */
    private DelayJoinRunnable mDelayJoinRunnable;
    /**
     * Attached to IMLibRTCClient only after a join succeeds and detached in releaseAll. Only
     * onJoined acts: it posts the member list to uiHandler so diffUsers runs on the same looper as
     * handleRTCMessage and the join callback that set rongRTCRoom.
     */
    private IMLibRTCClient.RTCRoomActionListener roomActionListener = new IMLibRTCClient.RTCRoomActionListener() {
        @Override
        public void onJoined(final String roomId, final List<RTCUser> users) {
            uiHandler.myPost(new Runnable() {
                @Override
                public void run() {
                    diffUsers(roomId, users);
                }
            });

        }

        @Override
        public void onJoining(String roomId) {

        }

        @Override
        public void onExited(String roomId) {

        }

        @Override
        public void onError(String roomId, RongIMClient.ErrorCode errorCode) {

        }
    };
    /**
     * Kept so registerNetWorkReceiver can unregister the previous receiver before it registers a
     * new one.
     */
    private NetworkConnectChangedReceiver networkConnectChangedReceiver;
    /**
     * Bound to the main looper. Most state changes below are posted here, so the room, user,
     * message-queue and flag fields are read and written from that single thread.
     */
    private JchHandler uiHandler = new JchHandler(Looper.getMainLooper());
    private RongIMSignalWrapper IMSignalWrapper = new RongIMSignalWrapper();

    private RongRTCAudioSender rongRTCAudioSender;
    /**
     * Queue of messages that arrived while no room existed or that targeted another room. It is
     * emptied when a join starts and in releaseAll, and drained by handlePaddingMsg after a
     * successful join.
     */
    private LinkedList<Message> mPaddingMsg = new LinkedList<>();
    /**
     * Non-null while a live-stream subscription is active. It routes tracks in onVideoTrackAdd and
     * onAudioTrackAdd when no room exists, and it makes a second subscribeLiveAVStream fail as a
     * repeated join.
     */
    private JoinLiveUICallBack joinLiveUICallBack;
    private String userId; // 保存当前的userId; 唯一标识
    private String roomId; // 保存当前房间的ID

    /**
     * Written only through setInRoom, which posts the write to uiHandler, so a read right after
     * setInRoom may still return the old value.
     */
    private boolean isInRoom; //当前是否加入房间

    /**
     * Last status received by onIMConnectChanged. It stays null until the first update, and
     * joinRoom refuses any value other than CONNECTED.
     */
    private RongIMClient.ConnectionStatusListener.ConnectionStatus IMStatus;

    static {
        // Runs once, when the class is initialised and before getInstance can return. A failure is
        // logged and turned into a RuntimeException, so the class cannot be used without the
        // native library.
        try {
            System.loadLibrary("_RongRTC_so");
            FinLog.d(TAG_2, "'lib_RongRTC_so.so' loaded!");
        } catch (Exception e) {
            FinLog.e(TAG_2, e.getMessage());
            throw new RuntimeException("load 'lib_RongRTC_so.so' failed!!");
        }
    }

    /**
     * Passes the status to the media signal client first, then stores it for the connection check
     * in joinRoom.
     */
    public void onIMConnectChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus) {
        RongMediaSignalClient.getInstance().onIMConnectChanged(connectionStatus);
        this.IMStatus = connectionStatus;
    }

    /**
     * Moves the message onto uiHandler, so handleRTCMessage runs in order with the join success
     * callback that sets rongRTCRoom; messages that arrive before that callback end up in
     * mPaddingMsg.
     */
    public void onReceivedMessage(final Message message) {
        uiHandler.myPost(new Runnable() {
            @Override
            public void run() {
                handleRTCMessage(message);
            }
        });
    }

    public RongIMSignalWrapper getIMSignalWrapper() {
        return IMSignalWrapper;
    }



    public void setAppKey(String appKey) {
        Log.d(TAG_2, "init: ");
        this.appKey = appKey;
    }

    /**
     * Private so that SingletonHolder creates the only instance.
     */
    private CenterManager() {
    }

    /**
     * Must run before initRTC, joinRoom and reportLog, which use context and mCenterConfig without
     * checking them for null. It also initialises the session store that RongCenterConfig and
     * getClientId read from.
     */
    public void initConfig(Context context) {
        this.context = context;
        mRoomConfig = new RongRTCRoomConfig.Builder().build();
        RongRTCSessionManager instance = RongRTCSessionManager.getInstance();
        instance.init(context);
        mCenterConfig = new RongCenterConfig(context, instance);
    }

    /**
     * Posts the one-time setup to uiHandler, so it runs after any work already queued there and on
     * the main looper. The steps set up sniffing, the message router, the network receiver,
     * capture, the media server manager and the signal client before the local sources are
     * initialised.
     */
    public void initRTC() {
        uiHandler.myPost(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG_2, "initRTC: ");
                //初始化嗅探
                SnifferManager.getInstance().init(context);
                ModuleManager.addMessageRouter(new RongRTCMessageRouter());
                //注册网络变化监听器
                registerNetWorkReceiver();
                // 初始化采集设备的信息
                RongRTCCapture.getInstance().init(context);
                MediaServerRTCManager.getInstance().init();
                // 初始化 MediaSignalClient
                RongMediaSignalClient.getInstance().init(context);

                MediaCodecProperties.init();

                // The local source manager is given the same context and config here; joinRoom and
                // subscribeLiveAVStream call init again before each use.
                initLocalSourceInternal();

                // Reports the device model and the Android release once for each initRTC call.
                ReportUtil.appOperate(ReportUtil.TAG.RTCINIT, "model|platform|rtcSDK", Build.MODEL, "Android-" + Build.VERSION.RELEASE,
                        "4.0.0.1");
            }
        });

    }

    /**
     * Binds the local source manager to the saved context and mCenterConfig, so initConfig must
     * already have run.
     */
    private void initLocalSourceInternal() {
        RongRTCLocalSourceManager.getInstance().init(context, mCenterConfig);
    }


    /**
     * Requests server config first, which is skipped when it is already configured, then caches
     * the token and user id. joinRoom later replaces userId with the id reported by the IM
     * wrapper.
     */
    public void onLogin(String userId, String token) {
        doGetConfig();
        cacheToken(token);
        setUserId(userId);

        RongRTCCapture.getInstance().setUserId(userId);
    }

    /**
     * Replaces any earlier receiver, so repeated initRTC calls do not leave two registrations. Any
     * exception, such as one from a null context, is logged and not rethrown.
     */
    private void registerNetWorkReceiver() {
        try {
            if (networkConnectChangedReceiver != null) {
                context.unregisterReceiver(networkConnectChangedReceiver);
            }

            networkConnectChangedReceiver = new NetworkConnectChangedReceiver();

            IntentFilter intentFilter = new IntentFilter();
            // Listens for connectivity changes, a custom "action_reconnect" broadcast and the
            // device-unlock broadcast.
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction("action_reconnect");
            intentFilter.addAction("android.intent.action.USER_PRESENT");
            context.registerReceiver(networkConnectChangedReceiver, intentFilter);
        } catch (Exception e) {
            RLog.e(TAG_2, "registerNetWorkReceiver failed: " + e.getMessage());
        }
    }

    private void cacheToken(String token) {
        this.token = token;
    }

    private void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * The holder-class idiom creates the instance on first use; the JVM initialises
     * SingletonHolder once without explicit locking.
     */
    public static CenterManager getInstance() {
        return SingletonHolder.sInstance;
    }

    private static class SingletonHolder {
        static CenterManager sInstance = new CenterManager();
    }

    /**
     * 获取当前房间对象
     *
     * @return rongRTCRoom or null
     */
    public RongRTCRoom getRongRTCRoom() {
        return rongRTCRoom;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getToken() {
        return token;
    }

    /**
     * 获取房间配置信息
     */
    public RongRTCRoomConfig getRoomConfig() {
        return mRoomConfig;
    }

    /**
     * Reads mEglListener inside the posted runnable, so a listener unregistered before the post
     * runs receives no call.
     */
    public void onCreateEglFailed(final String userid, final String sid, final Exception e) {
        if (uiHandler != null) {
            uiHandler.myPost(new Runnable() {
                @Override
                public void run() {
                    if (mEglListener != null) {
                        mEglListener.onCreateEglFailed(userid, sid, e);
                    }
                }
            });
        }
    }

    public RongRTCLocalUser getLocalUser() {
        return localUser;
    }


    public RongCenterConfig getCenterConfig() {
        return mCenterConfig;
    }

    /**
     * Uses post rather than myPost and builds a fresh default config, then hands over to the
     * three-argument joinRoom on the main looper. DelayJoinRunnable also enters through this
     * overload.
     */
    protected void joinRoom(final String roomId, final JoinRoomUICallBack joinRoomUICallBack) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                joinRoom(roomId, new RongRTCRoomConfig.Builder().build(), joinRoomUICallBack);
            }
        });

    }

    /**
     * 加入房间
     *
     * @param joinRoomUICallBack 回调加入房间状态
     * @param roomId             房间Id
     */
    protected void joinRoom(final String roomId, RongRTCRoomConfig mRoomConfig, final JoinRoomUICallBack joinRoomUICallBack) {
        // Checks run in order, and each failure reports and returns before any field changes: id
        // format, IM connection, no existing room, a current IM user, then VoIP info. For example,
        // with IMStatus CONNECTING, "abc" passes the id check and fails with
        // RongRTCCodeSignalServerNotConnect.
        reportLog();

        // Fails for a null or empty id, for more than 64 characters, or for any character outside
        // the pattern.
        if (TextUtils.isEmpty(roomId) || roomId.length() > MAX_ROOM_ID_LENGTH || !roomId.matches(ROOM_ID_REGEX)) {
            joinRoomUICallBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            ReportUtil.appError(ReportUtil.TAG.JOINROOM, "roomId|code|desc", roomId, RTCErrorCode.RongRTCCodeParameterError.getValue(),
                    "RoomId Not Available");
            FinLog.v(TAG_2, "joinRoom RongRTCCodeParameterError ");
            return;
        }
        FinLog.v(TAG_2, "joinRoom IMConnectionStatus: " + IMStatus);
        if (IMStatus != RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            joinRoomUICallBack.onFailed(RTCErrorCode.RongRTCCodeSignalServerNotConnect);
            ReportUtil.appError(ReportUtil.TAG.JOINROOM, RTCErrorCode.RongRTCCodeSignalServerNotConnect, "roomId", roomId);
            return;
        }

        // A non-null room means an earlier join succeeded and releaseAll has not yet run; that
        // room is left as it is.
        if (rongRTCRoom != null) { // 重复加入房间
            joinRoomUICallBack.onFailed(RTCErrorCode.RongRTCCodeJoinRepeatedRoom);
            ReportUtil.appError(ReportUtil.TAG.JOINROOM, RTCErrorCode.RongRTCCodeJoinRepeatedRoom, "roomId", roomId);
            return;
        }

        // The user id is taken from the IM layer at join time and overrides the one onLogin
        // stored; an empty id means the IM user is unknown.
        userId = IMSignalWrapper.getCurrentUserId();
        if (TextUtils.isEmpty(userId)) {
            joinRoomUICallBack.onFailed(RTCErrorCode.RongRTCCodeIMError);
            ReportUtil.appError(ReportUtil.TAG.JOINROOM, RTCErrorCode.RongRTCCodeIMError, "roomId", roomId);
            return;
        }

        if (TextUtils.isEmpty(IMLibRTCClient.getInstance().getVoIPInfo())) {
            FinLog.e(TAG_2, "Can't get VoIP info: please check whether is VoIP service available!!");
            joinRoomUICallBack.onFailed(RTCErrorCode.RongRTCCodeVoIPNotAvailable);
            return;
        }

        // A null config falls back to defaults, so the log line below can read its room and live
        // types without a null check.
        if (mRoomConfig == null) {
            mRoomConfig = new RongRTCRoomConfig.Builder().build();
        }

        FinLog.i(TAG_2, "joinRoom id: " + roomId + " RoomType: " + mRoomConfig.getRoomType().name() + " LiveType: "
                + mRoomConfig.getLiveType().name() + " localUserId: " + userId);

        this.roomId = roomId;
        this.mRoomConfig = mRoomConfig;
        // The local user, local sources and pub/sub client are prepared before the join signal is
        // sent; if the join later fails, releaseAll tears them down again.
        RongRTCLocalSourceManager.getInstance().init(context, mCenterConfig);
        localUser = new RongRTCLocalUser(roomId, userId, null);
        RongRTCPubSubClient.getInstance().init(userId);
        RongRTCPubSubClient.getInstance().setSupportTinyStream(mCenterConfig.isEnableTinyStream());
        RongRTCPubSubClient.getInstance().setRoomId(roomId);
        RongRTCPubSubClient.getInstance().setLocalUser(localUser);

        // Clears messages buffered from an earlier attempt, so only those that arrive during this
        // join are replayed after success.
        mPaddingMsg.clear();
        IMSignalWrapper.sendJoinRoomMessage(roomId, mRoomConfig.getRoomType(), mRoomConfig.getLiveType(), false, new JoinRoomCallBack() {
            @Override
            public void onSuccess(final RongRTCRoom rongRTCRoom) {
                // Applied on uiHandler in a fixed order: the room is stored first so that
                // handlePaddingMsg and later handleRTCMessage calls find it, then buffered
                // messages are replayed, the membership listener is attached, statistics learn the
                // room id, and only then is the caller told.
                uiHandler.myPost(new Runnable() {
                    @Override
                    public void run() {
                        CenterManager.this.rongRTCRoom = rongRTCRoom;
                        handlePaddingMsg();
                        setInRoom(true);
                        IMLibRTCClient.setRtcRoomActionListener(roomActionListener);

                        RongRtcStatMagr.instance.setRoomId(CenterManager.this.rongRTCRoom.getRoomId());
                        ReportUtil.appRes(ReportUtil.TAG.JOINROOM, roomId);

                        if (joinRoomUICallBack != null) {
                            joinRoomUICallBack.onSuccess(CenterManager.this.rongRTCRoom);
                        }

                    }
                });

            }

            // Runs on whatever thread delivers the failure: the caller is told first, then
            // releaseAll is queued to undo the local user, pub/sub and source setup done above.
            @Override
            public void onFailed(RTCErrorCode errorCode) {
                ReportUtil.appError(ReportUtil.TAG.JOINROOM, errorCode, "roomId", roomId);
                if (joinRoomUICallBack != null) {
                    joinRoomUICallBack.onFailed(errorCode);
                }
                releaseAll();
            }
        });
    }

    /**
     * Logs the centre config, then the audio mode and the voice, system and music volumes. A mode
     * of 0 with volumes of -1 means no AudioManager was available; mCenterConfig must be non-null.
     */
    private void reportLog() {
        ReportUtil.libStatus(ReportUtil.TAG.RTCCONFIG, "config", mCenterConfig.formatLogString());
        // Without a context only the config line is reported.
        if (context == null) {
            return;
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int audioMode = 0;
        int voiceVolume = -1;
        int sysVolume = -1;
        int musicVolume = -1;

        if (audioManager != null) {
            audioMode = audioManager.getMode();
            voiceVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            sysVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
            musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        ReportUtil.libStatus(ReportUtil.TAG.AUDIOCONFIG, "audioMode|voiceVolume|sysVolume|musicVolume",
                audioMode, voiceVolume, sysVolume, musicVolume);
    }


    /**
     * Runs the pending join synchronously on the calling thread, then clears it so a second
     * completion does nothing.
     */
    public void onSnifferCompleted() {
        if (mDelayJoinRunnable != null) {
            mDelayJoinRunnable.run();
        }
        mDelayJoinRunnable = null;
    }

    /**
     * Holds a join request so it can be replayed later through the two-argument joinRoom, which
     * itself posts to uiHandler.
     */
    private class DelayJoinRunnable implements Runnable {

        private String roomId;
        private JoinRoomUICallBack joinRoomUICallBack;

        public DelayJoinRunnable(String roomId, JoinRoomUICallBack joinRoomUICallBack) {
            this.roomId = roomId;
            this.joinRoomUICallBack = joinRoomUICallBack;
        }

        @Override
        public void run() {
            joinRoom(roomId, joinRoomUICallBack);
        }
    }


    /**
     * Must run only after rongRTCRoom is set, since each message's target is compared with its id.
     * The queue is drained in arrival order; messages for this room go to handleRTCMessage and the
     * rest are dropped here instead of being queued again.
     */
    private void handlePaddingMsg() {
        if (mPaddingMsg.isEmpty()) {
            return;
        }
        while (!mPaddingMsg.isEmpty()) {
            Message message = mPaddingMsg.removeFirst();
            if (TextUtils.equals(message.getTargetId(), rongRTCRoom.getRoomId())) {
                handleRTCMessage(message);
            }
        }
    }


    /**
     * 退出房间
     *
     * @param roomId
     * @param callback
     */
    protected void quitRoom(final String roomId, final RongRTCResultUICallBack callback) {
        // The room is captured before releaseAll, because the posted release sets rongRTCRoom to
        // null and mediaQuit still needs the object to leave the media server.
        final RongRTCRoom rtcRoom = rongRTCRoom;
        releaseAll();//释放资源
        // An empty id skips both the IM and the media leave steps and reports success at once.
        if (TextUtils.isEmpty(roomId)) {
            if (callback != null) {
                callback.onSuccess();
            }
            ReportUtil.appRes(ReportUtil.TAG.LEAVEROOM, roomId);
            return;
        }

        // Leaving goes to the IM server first and then to the media server. On an IM failure the
        // media quit still runs, but with no callback, so the caller hears only the IM error and
        // is not also told a media result.
        IMSignalWrapper.sendLeaveRoomMessage(roomId, new RongRTCResultCallBack() {
            @Override
            public void onSuccess() {
                // 发送消息后,退出media-server
                mediaQuit(rtcRoom, callback);
                FinLog.i(TAG_2, "im server quit rongRTCRoom success, roomId = "
                        + roomId);
            }

            @Override
            public void onFailed(RTCErrorCode errCode) {
                if (callback != null) {
                    callback.onFailed(errCode);
                }

                // 异常断开与 media-server 链接
                mediaQuit(rtcRoom, null);
                FinLog.e(TAG_2, "im server quit error. errCode = " + errCode);
            }

        });
    }

    private void signalQuit(String roomId, RongRTCResultUICallBack callback) {
    }

    /**
     * Asks the media signal client to leave the given room, then reports the outcome and forwards
     * it to the callback when one is given.
     */
    private void mediaQuit(final RongRTCRoom rongRTCRoom, final RongRTCResultUICallBack callback) {
        RongMediaSignalClient.getInstance().quit(rongRTCRoom, new QuitCallback() {
            @Override
            public void onSuccess() {
                FinLog.i(TAG_2, "media server quit rongRTCRoom success, roomId = "
                        + roomId);
                ReportUtil.appRes(ReportUtil.TAG.LEAVEROOM, roomId);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailed(RTCErrorCode errCode) {
                FinLog.e(TAG_2, "media server quit rongRTCRoom error, errorCode = " + errCode);
                ReportUtil.appError(ReportUtil.TAG.LEAVEROOM, errCode, "roomId", roomId);
                if (callback != null) {
                    callback.onFailed(errCode);
                }
            }
        });
    }


    /**
     * 观众观看 liveUrl 房间
     *
     * @param liveUrl
     * @param callBack
     */
    public void subscribeLiveAVStream(final String liveUrl, final RongRTCRoomConfig.LiveType liveType, final JoinLiveUICallBack callBack) {
        // Viewer path for a live URL that needs no room join. On uiHandler it validates liveType,
        // refuses a second active subscription, prepares local media and the pub/sub client with
        // the persistent client id, switches mRoomConfig to LIVE with the given type, stores the
        // callback, and then subscribes.
        uiHandler.myPost(new Runnable() {
            @Override
            public void run() {
                if (liveType == null) {
                    FinLog.e(TAG_2, "liveType can not be null!");
                    ReportUtil.appError(ReportUtil.TAG.SUBSCRIBELIVESTREAM, "code|desc",
                            RTCErrorCode.RongRTCCodeParameterError.getValue(), "liveType is null!");
                    if (callBack != null) {
                        callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
                    }
                    return;
                }

                // joinLiveUICallBack is set below and cleared by unsubscribeLiveAVStream, so its
                // presence means a live subscription is already running.
                if (joinLiveUICallBack != null) {
                    ReportUtil.appError(ReportUtil.TAG.SUBSCRIBELIVESTREAM, RTCErrorCode.RongRTCCodeJoinRepeatedRoom);
                    callBack.onFailed(RTCErrorCode.RongRTCCodeJoinRepeatedRoom);

                    return;
                }

                //初始化本地资源管理
                RongRTCLocalSourceManager.getInstance().init(context, mCenterConfig);
                //在接收订阅通知前初始化本地资源
                RongRTCLocalSourceManager.getInstance().getMediaStream();
                // The pub/sub client is keyed by the persistent id from getClientId, not by an IM
                // user id, because this path does not join a room.
                RongRTCPubSubClient.getInstance().init(getClientId());
                mRoomConfig = new RongRTCRoomConfig.Builder().setRoomType(RongRTCRoomConfig.RoomType.LIVE)
                        .setLiveType(liveType)
                        .build();
                joinLiveUICallBack = callBack;
                RongRTCPubSubClient.getInstance().subscribeLiveResources(liveUrl, callBack);
            }
        });
    }

    /**
     * 取消订阅 liveUrl
     *
     * @param liveUrl
     * @param callBack
     */
    protected void unsubscribeLiveAVStream(final String liveUrl, final RongRTCResultUICallBack callBack) {
        // Clears the live callback first so later track callbacks are no longer routed to it, asks
        // the media client to quit the URL, and queues releaseAll without waiting for the quit
        // result.
        joinLiveUICallBack = null;
        RongMediaSignalClient.getInstance().quitLive(liveUrl, new QuitCallback() {
            @Override
            public void onSuccess() {
                ReportUtil.appRes(ReportUtil.TAG.UNSUBSCRIBELIVESTREAM, "code", 0);
                if (callBack != null) {
                    callBack.onSuccess();
                }
            }

            @Override
            public void onFailed(RTCErrorCode errCode) {
                ReportUtil.appError(ReportUtil.TAG.UNSUBSCRIBELIVESTREAM, errCode);
                if (callBack != null) {
                    callBack.onFailed(errCode);
                }
            }
        });
        releaseAll();
    }

    public void releaseAll() {
        // Runs on uiHandler after any work already queued there. It resets statistics, global
        // flags, capture listeners, the message queue, the local user, the room, pub/sub, local
        // sources and views, then detaches the membership listener. A second call finds localUser
        // and rongRTCRoom already null and skips their release.
        uiHandler.myPost(new Runnable() {
            @Override
            public void run() {
                FinLog.i(TAG_2, "releaseAll() start");
                //停止发送统计Buffer
                RongRtcStatMagr.instance.release();
                mPaddingMsg.clear();
                // customRate, customFPS and cameraId are static fields of RongRTCUtils; they are
                // reset here so one session's settings do not leak into the next.
                RongRTCUtils.customRate = false;
                version2UserIDs.clear();
                RongRTCUtils.customFPS = false;
                RongRtcAudioRecord.setMicrophoneMute(false);
                RongRTCCapture.getInstance().setLocalAudioPCMBufferListener(null);
                // 取消视频采集测回调
                RongRTCCapture.getInstance().setLocalVideoFrameListener(true, null);
                RongRTCCapture.getInstance().setRemoteAudioPCMBufferListener(null);
                // setInRoom posts its own write, so isInRoom becomes false only after this
                // runnable finishes.
                setInRoom(false);
                MediaServerRTCManager.getInstance().clearTask();
                if (localUser != null) {
                    localUser.release();
                    localUser = null;
                }
                if (rongRTCRoom != null) {
                    rongRTCRoom.release();
                    rongRTCRoom = null;
                }
                RongRTCCapture.getInstance().stopCameraCapture();
                RongRTCPubSubClient.getInstance().release();
                RongRTCLocalSourceManager.getInstance().release();
                RongRTCLocalSourceManager.getInstance().unInit();
                RongRTCVideoViewManager.getInstance().release();
                roomId = null;
                IMLibRTCClient.setRtcRoomActionListener(null);
                RongRTCUtils.cameraId = -1;
                FinLog.i(TAG_2, "releaseAll() end");
            }
        });

    }

    public void unInit() {
        RLog.d(TAG_2, "unInit: ");
    }

    /**
     * 对比房间成员变化并通知
     *
     * @param roomId 当前房间id
     * @param users  当前房间中所有用户
     */
    public void diffUsers(String roomId, List<RTCUser> users) {
        // Snapshots for another room, or that arrive when there is no room, are ignored.
        if (rongRTCRoom == null || !rongRTCRoom.getRoomId().equals(roomId)) {
            return;
        }
        Map<String, RongRTCRemoteUser> oldRemoteUsers = rongRTCRoom.getRemoteUsers();//原来在房间中的人
        if (users == null && oldRemoteUsers == null) {
            return;
        }

        ArrayList<RongRTCRemoteUser> differMinusRemoteUser = new ArrayList<>();
        // A null member list means every known remote user has left.
        if (users == null && oldRemoteUsers != null) {
            differMinusRemoteUser.addAll(oldRemoteUsers.values());
            //退出房间的
            onUserLeft(differMinusRemoteUser);
            return;
        }

        //都不是空;做比较,退出的
        if (oldRemoteUsers != null) {
            // Each known user is searched for by uid in the new list; finding no match marks that
            // user as departed.
            for (RongRTCRemoteUser oldRemoteUser : oldRemoteUsers.values()) {
                boolean differMinus = true;
                for (RTCUser rtcUser : users) {
                    if (rtcUser.getUid().equals(oldRemoteUser.getUserId())) {
                        differMinus = false;
                        break;
                    }
                }
                if (differMinus) {
                    differMinusRemoteUser.add(oldRemoteUser);
                }
            }
        }

        //新加入房间的
        ArrayList<RongRTCRemoteUser> newRemoteUsers = new ArrayList<>();
        for (RTCUser rtcUser : users) {
            String uris = null;
            // Stream URIs arrive as the "uris" entry of the user's data map and are parsed
            // together with the uid into a remote user that carries input streams.
            if (rtcUser.getData() != null) {
                uris = (String) rtcUser.getData().get("uris");
            }
            RongRTCRemoteUser newRemoteUser = RongRTCRemoteUser.parseRemoteUsers(rtcUser.getUid(), uris);
            if (oldRemoteUsers != null && oldRemoteUsers.containsKey(newRemoteUser.getUserId())) {//differ流
                RongRTCRemoteUser rongRTCRemoteUser = oldRemoteUsers.get(newRemoteUser.getUserId());
                List<RongRTCAVInputStream> differRemoteAVStreams = newRemoteUser.getRemoteAVStreams();
                List<RongRTCAVInputStream> oldRemoteAVStreams = rongRTCRemoteUser.getRemoteAVStreams();
                differStream(rongRTCRemoteUser, differRemoteAVStreams, oldRemoteAVStreams);
            } else if (!newRemoteUser.getUserId().equals(getUserId())) {//过滤掉自己
                newRemoteUsers.add(newRemoteUser);
            }
        }
        // Departures are handled before arrivals, so listeners see leaves before the publish
        // events for newcomers.
        onUserLeft(differMinusRemoteUser);
        onAddNewUser(newRemoteUsers);


    }

    /**
     * Adds each newcomer to the room, reports its streams, and announces it to the listener as a
     * publish event carrying all of its streams, not as a join.
     */
    private void onAddNewUser(ArrayList<RongRTCRemoteUser> newRemoteUsers) {
        if (rongRTCRoom == null || isNullOrEmpty(newRemoteUsers)) {
            return;
        }
        for (RongRTCRemoteUser rongRTCRemoteUser : newRemoteUsers) {
            rongRTCRoom.addRemoteUser(rongRTCRemoteUser);
            ReportUtil.reportRemoteUserResource(true, roomId, rongRTCRemoteUser.getUserId(),
                    rongRTCRemoteUser.getRemoteAVStreams());
            if (mEventsListener != null) {
                mEventsListener.onRemoteUserPublishResource(rongRTCRemoteUser, rongRTCRemoteUser.getRemoteAVStreams());
            }
        }

    }

    /**
     * For each departed user the order is: remove from the room, report, notify the listener while
     * the user is still intact, release its resources, then signal pub/sub that a user left.
     */
    private void onUserLeft(List<RongRTCRemoteUser> differMinusRemoteUser) {
        if (rongRTCRoom == null || isNullOrEmpty(differMinusRemoteUser)) {
            return;
        }
        for (RongRTCRemoteUser remoteUser : differMinusRemoteUser) {
            rongRTCRoom.removeRemoteUser(remoteUser.getUserId());
            ReportUtil.libStatus(ReportUtil.TAG.ONREMOTEUSERLEFT, "uid", remoteUser.getUserId());
            if (mEventsListener != null) {
                mEventsListener.onUserLeft(remoteUser);
            }
            remoteUser.release();
            RongRTCPubSubClient.getInstance().userLeft();
        }
    }

    /**
     * Three cases. An empty new list unpublishes and clears all old streams. An empty old list
     * adds and publishes all new streams. Otherwise, new streams found in the old list with
     * indexOf, which uses RongRTCAVInputStream equality, copy their state and URL onto the old
     * objects; new streams absent from the old list are skipped in this branch.
     */
    private void differStream(RongRTCRemoteUser rongRTCRemoteUser, List<RongRTCAVInputStream> differRemoteAVStreams,
                              List<RongRTCAVInputStream> oldRemoteAVStreams) {
        if (isNullOrEmpty(differRemoteAVStreams)) {//本次没有了
            ReportUtil.reportRemoteUserResource(false, roomId, rongRTCRemoteUser.getUserId(), oldRemoteAVStreams);
            if (mEventsListener != null) {
                mEventsListener.onRemoteUserUnpublishResource(rongRTCRemoteUser, oldRemoteAVStreams);
            }
            rongRTCRemoteUser.clearAVInputStreams();
        } else if (isNullOrEmpty(oldRemoteAVStreams)) {//之前没有,现在有了;
            for (RongRTCAVInputStream avInputStream : differRemoteAVStreams) {
                rongRTCRemoteUser.addAVStream(avInputStream);
            }
            ReportUtil.reportRemoteUserResource(true, roomId, rongRTCRemoteUser.getUserId(), differRemoteAVStreams);
            if (mEventsListener != null) {
                mEventsListener.onRemoteUserPublishResource(rongRTCRemoteUser, differRemoteAVStreams);
            }
        } else { //两个都不为null,需要比较
            // Set when any matched stream's URL changed; the old stream list is then resubscribed
            // once after the loop instead of once per stream.
            boolean needSubscribe = false;
            for (RongRTCAVInputStream avInputStream : differRemoteAVStreams) {
                int index = oldRemoteAVStreams.indexOf(avInputStream);
                if (index < 0) {
                    continue;
                }
                RongRTCAVInputStream oldAVInputStream = oldRemoteAVStreams.get(index);
                // A state change is reported as audio mute (state not NORMAL) or video enabled
                // (state NORMAL); for other media types only the stored state is updated.
                if (avInputStream.getRCRTCResourceState() != oldAVInputStream.getRCRTCResourceState()) {
                    oldAVInputStream.setRCRTCResourceState(avInputStream.getRCRTCResourceState());
                    ReportUtil.libStatus(ReportUtil.TAG.ONREMOTEUSERMODIFYRESOURCE, "modifyMsg", oldAVInputStream.toString());
                    if (mEventsListener != null) {
                        if (oldAVInputStream.getRCRTCMediaType().equals(RCRTCMediaType.AUDIO)) {
                            mEventsListener.onRemoteUserAudioStreamMute(rongRTCRemoteUser, oldAVInputStream, !oldAVInputStream.getRCRTCResourceState().equals(RCRTCResourceState.NORMAL));
                        } else if (oldAVInputStream
                                .getRCRTCMediaType().equals(RCRTCMediaType.VIDEO)) {
                            mEventsListener.onRemoteUserVideoStreamEnabled(rongRTCRemoteUser, oldAVInputStream,
                                    oldAVInputStream.getRCRTCResourceState().equals(RCRTCResourceState.NORMAL));
                        }

                    }
                }

                String avInputStreamUrl = avInputStream.getMediaUrl();
                String oldAvInputStreamUrl = oldAVInputStream.getMediaUrl();
                if (!TextUtils.equals(avInputStreamUrl, oldAvInputStreamUrl)) {
                    oldAVInputStream.setMediaUrl(avInputStreamUrl);
                    needSubscribe = true;
                }

            }
            if (needSubscribe) {
                rongRTCRemoteUser.subscribeAVStream(oldRemoteAVStreams, null);
            }
        }
    }


    private boolean isNullOrEmpty(Collection collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * 创建音视频流渲染View
     *
     * @param ctx the context
     * @return rcrtc video view
     */
    public RCRTCVideoView createVideoView(Context ctx) {
        FinLog.v(TAG_2, "createVideoView");
        return new RCRTCVideoView(ctx);
    }

    /**
     * Acts only while in a room. It applies the capture's current height, width and fps to the
     * local source, then renegotiates SDP through the media task queue, and on success tells the
     * signal client that the room's resolution changed.
     */
    public void changeVideoSize() {
        RongRTCCapture mediaStream = RongRTCCapture.getInstance();
        if (rongRTCRoom != null) {
            RongRTCLocalSourceManager.getInstance().changeCaptureFormat(mediaStream.getVideoHeight(),
                    mediaStream.getVideoWidth(), mediaStream.getVideoFps().getFps());
            exchangeRemoteSDP(new RongRTCResultUICallBack() {
                @Override
                public void onUiSuccess() {
                    if (rongRTCRoom != null) {
                        RongMediaSignalClient.getInstance().onResolutionChanged(rongRTCRoom.getRoomId());
                    }

                    FinLog.d(TAG_2, "changeVideoSize Success ");
                }

                @Override
                public void onUiFailed(RTCErrorCode errorCode) {
                    FinLog.e(TAG_2, "changeVideoSize Failed: " + errorCode);
                }
            });
        }
    }


    /**
     * Queued as a Task on MediaServerRTCManager, and each exit path calls taskDone exactly once,
     * including when no connection client exists. Any SDP failure reaches the caller as
     * RongRTCCodeRTCConnectionIsNull, whatever code came back.
     */
    private void exchangeRemoteSDP(final RongRTCResultUICallBack callBack) {
        MediaServerRTCManager.getInstance().offerTask(new Task() {
            @Override
            public void run() {
                RongRTCConnectionClient connectionClient = RongRTCPubSubClient.getInstance().getRongRTCConnectionClient();
                if (connectionClient == null) {
                    if (callBack != null) {
                        callBack.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                    }
                    taskDone();
                    return;
                }
                connectionClient.exchangeRemoteSDP(new RongRTCConnectionClient.ExchangeSDPCallBack() {
                    @Override
                    public void onSuccess(List<MediaResourceInfo> subscribeResourceInfo, Object obj) {
                        if (callBack != null) {
                            callBack.onSuccess();
                        }
                        taskDone();
                    }

                    @Override
                    public void onFailed(RTCErrorCode code) {
                        if (callBack != null) {
                            callBack.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                        }
                        taskDone();
                    }
                });
            }


        });
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Single listener slot: registering replaces it, and unregistering clears it only when the
     * same object is passed in.
     */
    private RongRTCEglEventListener mEglListener;

    public void registerEglEventsListener(RongRTCEglEventListener eglEventsListener) {
        if (mEglListener != eglEventsListener) {
            mEglListener = eglEventsListener;
        }
    }

    public void unRegisterEglEventListener(RongRTCEglEventListener eglEventsListener) {
        if (mEglListener == eglEventsListener) {
            mEglListener = null;
        }
    }

    private RongRTCEventsListener mEventsListener;///rongRTC的监听器

    /**
     * Registering null throws; registering the current listener again leaves the slot unchanged.
     */
    public void registerEventsListener(RongRTCEventsListener eventsListener) {
        if (eventsListener == null) {
            throw new RuntimeException("registerEventsListener can't be null !");
        }
        if (mEventsListener != eventsListener) {
            mEventsListener = eventsListener;
        }
    }

    public void unRegisterEventListener(RongRTCEventsListener eventsListener) {
        mEventsListener = null;
    }

    /**
     * Returns -1 when the manager instance is null; otherwise returns whatever the manager
     * returns. stopAudioRecording follows the same rule.
     */
    public int startAudioRecording(String path) {
        int res = -1;
        if (RongRTCLocalSourceManager.getInstance() != null) {
            res = RongRTCLocalSourceManager.getInstance().startAudioRecording(path);
        }

        return res;
    }

    public int stopAudioRecording() {
        int res = -1;
        if (RongRTCLocalSourceManager.getInstance() != null) {
            res = RongRTCLocalSourceManager.getInstance().stopAudioRecording();
        }

        return res;
    }

    /**
     * Created once. Later calls return the first sender and ignore the new sampleRate and
     * packetSize.
     */
    public RongRTCAudioSender createAudioSender(int sampleRate, int packetSize) {
        if (rongRTCAudioSender == null) {
            rongRTCAudioSender = new RongRTCAudioSender(sampleRate, packetSize);
        }
        return rongRTCAudioSender;
    }

    public RongRTCAudioSender getAudioSender() {
        return rongRTCAudioSender;
    }

    public Context getContext() {
        return context;
    }

    public JchHandler getUiHandler() {
        return uiHandler;
    }


    /**
     * Dispatches one message on uiHandler by content type: publish, user state, modify, unpublish,
     * kick, or anything else, which is passed through to onReceiveMessage. When there is no room
     * yet, or the message targets another room, it is queued in mPaddingMsg instead of being
     * handled.
     */
    private void handleRTCMessage(final Message message) {
        final MessageContent content = message.getContent();
        // The room is read through the singleton, which is this same instance, so it is the
        // rongRTCRoom field.
        RongRTCRoom rongRTCRoom = CenterManager.getInstance().getRongRTCRoom();
        final String senderId = message.getSenderUserId();
        if (rongRTCRoom == null) {//房间未就绪时先缓存消息
            mPaddingMsg.addLast(message);
            FinLog.e(TAG_2, "handleRTCMessage rongRTCRoom is Null drop msg" + message);
            return;
        }

        if (!message.getTargetId().equals(rongRTCRoom.getRoomId())) {
            mPaddingMsg.addLast(message);
            FinLog.e(TAG_2, "handleRTCMessage targetId invalid drop msg" + message);
            return;
        }

        final RongRTCRoom finalRongRTCRoom = rongRTCRoom;
        if (content instanceof PublishResourceMessage) {
            FinLog.d(TAG_2, "PublishResourceMessage ");
            final RongRTCRemoteUser finalRemoteUser = finalRongRTCRoom.getRemoteUser(senderId);
            final PublishResourceMessage publishResourceMessage = (PublishResourceMessage) content;
            // Messages marked as ignorable are dropped only while RongRTCUtils.needTotalContent is
            // set; otherwise they are processed normally. The modify and unpublish branches apply
            // the same rule.
            if (publishResourceMessage.isIgnore()) {
                if (RongRTCUtils.needTotalContent) {
                    return;
                }
            }
            final List<MediaResourceInfo> publishResourceList = publishResourceMessage.getPublishResource();
            if (publishResourceList == null) {
                FinLog.e(TAG_2, "publishResourceList is null !");
                return;
            }
            FinLog.i(TAG_2, "remote publish resource info: " + publishResourceList);
            // For a known sender: if any announced resource matches an existing stream by type and
            // tag that is already SUBSCRIBED, all of the user's streams are unsubscribed first and
            // the list is rebuilt in the callback. Otherwise streams are added only when
            // needNotifyPublishResource finds at least one resource the user does not yet have.
            if (finalRemoteUser != null) {
                List<RongRTCAVInputStream> exceptionalStreams = filterExceptionalStreams(finalRemoteUser, publishResourceList);
                // 过滤出存在的且状态为[SUBSCRIBED]的流；存在时先取消订阅该用户的全部流，再重新添加
                if (exceptionalStreams != null && exceptionalStreams.size() > 0) {
                    FinLog.i(TAG_2, "PublishResourceMessage have exceptionalStreams,first need unSubscribe");
                    RongRTCPubSubClient.getInstance().onUnSubscribeResources(finalRemoteUser.getRemoteAVStreams(),
                            new RongRTCResultUICallBack() {
                                @Override
                                public void onUiSuccess() {
                                    // Rebuilds from the list returned by getRemoteAVStreams.
                                    // Type-and-tag matches are updated in place, unmatched
                                    // resources become new streams, and old streams absent from
                                    // the announcement are removed. Example: old [audio:t1,
                                    // video:t1] with announced [video:t1, video:t2] updates
                                    // video:t1, adds video:t2, removes audio:t1, and notifies with
                                    // [video:t1, video:t2].
                                    List<RongRTCAVInputStream> nAvInputStreams = new ArrayList<>();
                                    List<RongRTCAVInputStream> oldAvInputStreams = finalRemoteUser.getRemoteAVStreams();
                                    for (MediaResourceInfo mediaResourceInfo : publishResourceList) {
                                        boolean isAdd = true;
                                        for (RongRTCAVInputStream avInputStream : oldAvInputStreams) {
                                            if (avInputStream.getRCRTCMediaType() == mediaResourceInfo.getType()) {//两个类型相同
                                                if (mediaResourceInfo.getTag().equals(avInputStream.getTag())) {
                                                    //音视频id相同;
                                                    isAdd = false;
                                                    avInputStream.setMediaId(mediaResourceInfo.getStreamId());
                                                    avInputStream.setRCRTCMediaType(mediaResourceInfo.getType());
                                                    avInputStream.setMediaUrl(mediaResourceInfo.getUri());
                                                    avInputStream.setTag(mediaResourceInfo.getTag());
                                                    avInputStream.setRCRTCResourceState(mediaResourceInfo.getRCRTCResourceState());
                                                    nAvInputStreams.add(avInputStream);
                                                }
                                            }
                                        }
                                        if (isAdd) {
                                            RCRTCMediaType mediaType = mediaResourceInfo.getType();
                                            RongRTCAVInputStream avInputStream = new RongRTCAVInputStream(mediaResourceInfo.getStreamId(),
                                                    mediaType, mediaResourceInfo.getUri(),
                                                    mediaResourceInfo.getTag(), senderId, mediaResourceInfo.getRCRTCResourceState());
                                            nAvInputStreams.add(avInputStream);
                                            finalRemoteUser.addAVStream(avInputStream);
                                            FinLog.i(TAG_2, "remote-user-" + finalRemoteUser.getUserId() + " publish: "
                                                    + mediaResourceInfo);
                                        }
                                    }
                                    Iterator<RongRTCAVInputStream> it = oldAvInputStreams.iterator();
                                    while (it.hasNext()) {
                                        boolean isExist = false;
                                        RongRTCAVInputStream inputStream = it.next();
                                        Iterator<MediaResourceInfo> iterator = publishResourceList.iterator();
                                        while (iterator.hasNext()) {
                                            MediaResourceInfo info = iterator.next();
                                            if (inputStream.getRCRTCMediaType() == info.getType()) {
                                                if (TextUtils.equals(inputStream.getTag(), info.getTag())) {
                                                    isExist = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (!isExist) {
                                            it.remove();
                                        }
                                    }
                                    FinLog.v(TAG_2, "PublishResourceMessage unsubscribeAVStream onSuccess eventsListener = " + mEventsListener);
                                    ReportUtil.reportRemoteUserResource(true, roomId, finalRemoteUser.getUserId(), nAvInputStreams);
                                    if (mEventsListener != null) {
                                        mEventsListener.onRemoteUserPublishResource(finalRemoteUser, nAvInputStreams);
                                    }
                                }

                                @Override
                                public void onUiFailed(RTCErrorCode errorCode) {
                                    FinLog.e(TAG_2, "PublishResourceMessage unsubscribeAVStream failed");
                                }
                            });
                } else {
                    // No existing stream is subscribed, so nothing needs unsubscribing; each
                    // announced resource becomes a stream on the user, and the listener is told
                    // only when at least one of them was new.
                    if (needNotifyPublishResource(finalRemoteUser, publishResourceList)) {
                        List<RongRTCAVInputStream> nAvInputStreams = new ArrayList<>();
                        for (MediaResourceInfo info : publishResourceList) {
                            RCRTCMediaType mediaType = info.getType();
                            RongRTCAVInputStream avInputStream = new RongRTCAVInputStream(info.getStreamId(),
                                    mediaType, info.getUri(), info.getTag(), message.getSenderUserId(), info.getRCRTCResourceState());
                            nAvInputStreams.add(avInputStream);
                            finalRemoteUser.addAVStream(avInputStream);
                        }

                        FinLog.v(TAG_2, "PublishResourceMessage need notify,  eventsListener = " + mEventsListener);
                        ReportUtil.reportRemoteUserResource(true, roomId, finalRemoteUser.getUserId(), nAvInputStreams);
                        if (mEventsListener != null) {
                            mEventsListener.onRemoteUserPublishResource(finalRemoteUser, nAvInputStreams);
                        }
                    } else {
                        RLog.e(TAG_2, "PublishResourceMessage no need notifyPublishResource");
                    }

                }
            } else {
                // Unknown sender: a remote user is created with an empty second argument and added
                // to the room, and every announced resource becomes one of its streams before the
                // publish event fires.
                RongRTCRemoteUser remoteUser = new RongRTCRemoteUser(senderId, "");
                finalRongRTCRoom.addRemoteUser(remoteUser);
                List<RongRTCAVInputStream> avInputStreams = new ArrayList<>();
                for (MediaResourceInfo info : publishResourceList) {
                    RCRTCMediaType mediaType = info.getType();
                    RongRTCAVInputStream avInputStream = new RongRTCAVInputStream(info.getStreamId(),
                            mediaType, info.getUri(), info.getTag(), message.getSenderUserId(), info.getRCRTCResourceState());
                    remoteUser.addAVStream(avInputStream);
                    avInputStreams.add(avInputStream);
                }
                FinLog.d(TAG_2, "PublishResourceMessage  onSuccess eventsListener2 = " + mEventsListener);
                ReportUtil.reportRemoteUserResource(true, roomId, remoteUser.getUserId(), avInputStreams);
                if (mEventsListener != null) {
                    mEventsListener.onRemoteUserPublishResource(remoteUser, avInputStreams);
                }

            }

        } else if (content instanceof RoomUserStateMessage) {
            RoomUserStateMessage roomUserStateMessage = (RoomUserStateMessage) content;
            final List<UserState> userStateList = roomUserStateMessage.getUserStates();
            FinLog.d(TAG_2, "RoomUserStateMessage userStateList.size() = " + (userStateList == null ? 0 : userStateList.size()));
            if (userStateList != null) {
                for (UserState state : userStateList) {
                    FinLog.i(TAG_2, "state :" + state.getState() + " ,userId = " + state.getUserId());
                    // JOIN creates the user when it is missing and then fires onUserJoined. LEFT
                    // and OFFLINE stop statistics for the user's streams, remove it, notify the
                    // listener, release it and tell pub/sub a user left.
                    switch (state.getState()) {
                        case JOIN:
                            RongRTCRemoteUser remoteUser = finalRongRTCRoom.getRemoteUser(state.getUserId());
                            if (remoteUser == null) {
                                remoteUser = new RongRTCRemoteUser(state.getUserId(), "");
                                finalRongRTCRoom.addRemoteUser(remoteUser);
                            }

                            ReportUtil.libStatus(ReportUtil.TAG.ONREMOTEUSERJOINED, "uid", remoteUser);
                            if (mEventsListener != null) {
                                mEventsListener.onUserJoined(remoteUser);
                            }
                            break;
                        case LEFT:
                            // LEFT and OFFLINE look up the user id carried in the state entry, as
                            // JOIN does with state.getUserId().
                            RongRTCRemoteUser leftRemoteUser = finalRongRTCRoom.getRemoteUser(state.getUserId());
                            if (leftRemoteUser != null) {
                                RongRtcStatMagr.instance.reportUnSubscribe(leftRemoteUser.getRemoteAVStreams());
                                finalRongRTCRoom.removeRemoteUser(leftRemoteUser.getUserId());
                                ReportUtil.libStatus(ReportUtil.TAG.ONREMOTEUSERLEFT, "uid", leftRemoteUser.getUserId());
                                if (mEventsListener != null) {
                                    mEventsListener.onUserLeft(leftRemoteUser);
                                }
                                leftRemoteUser.release();
                                RongRTCPubSubClient.getInstance().userLeft();
                            } else {
                                // A LEFT for an unknown user still reaches the listener, carrying
                                // a placeholder remote user built from the id.
                                ReportUtil.libStatus(ReportUtil.TAG.ONREMOTEUSERLEFT, "uid", state.getUserId());
                                if (mEventsListener != null) {
                                    mEventsListener.onUserLeft(new RongRTCRemoteUser(state.getUserId(), null));
                                }
                            }
                            break;
                        case OFFLINE:// 远端成员意外离线
                            // An OFFLINE for an unknown user produces no event at all.
                            RongRTCRemoteUser remoteGoneUser = rongRTCRoom.getRemoteUser(state.getUserId());
                            if (remoteGoneUser != null) {
                                //离开房间停止监控
                                RongRtcStatMagr.instance.reportUnSubscribe(remoteGoneUser.getRemoteAVStreams());
                                finalRongRTCRoom.removeRemoteUser(remoteGoneUser.getUserId());
                                ReportUtil.libStatus(ReportUtil.TAG.ONREMOTEUSEROFFLINE, "uid", remoteGoneUser.getUserId());
                                if (mEventsListener != null) {
                                    mEventsListener.onUserOffline(remoteGoneUser);
                                }

                                remoteGoneUser.release();
                                RongRTCPubSubClient.getInstance().userLeft();

                            }

                            break;
                        default:
                            break;

                    }

                }

            }

        } else if (content instanceof ModifyResourceMessage) {
            // Modify messages from senders that are not in the room are ignored; the unpublish
            // branch below does the same.
            final RongRTCRemoteUser finalRemoteUser = finalRongRTCRoom.getRemoteUser(senderId);
            if (finalRemoteUser == null) {
                return;
            }
            ModifyResourceMessage modifyResourceMessage = (ModifyResourceMessage) content;
            if (modifyResourceMessage.isIgnore()) {
                if (RongRTCUtils.needTotalContent) {
                    return;
                }
            }
            ReportUtil.libStatus(ReportUtil.TAG.ONREMOTEUSERMODIFYRESOURCE, "modifyMsg", modifyResourceMessage.toString());
            if (modifyResourceMessage.getModifyResource() != null) {
                RongRTCAVInputStream avInputStream;
                for (MediaResourceInfo info : modifyResourceMessage.getModifyResource()) {
                    if (TextUtils.isEmpty(info.getUri())) {
                        continue;//跳过 uri 为空的资源
                    }
                    // The stream is looked up from the resource info, only its state changes, and
                    // the same audio-mute and video-enabled mapping as differStream is applied.
                    avInputStream = finalRemoteUser.getInputStream(info);
                    if (avInputStream != null) {
                        avInputStream.setRCRTCResourceState(info.getRCRTCResourceState());
                        if (mEventsListener != null) {
                            if (avInputStream.getRCRTCMediaType().equals(RCRTCMediaType.AUDIO)) {
                                FinLog.i(TAG_2, "onRemoteUserAudioStreamMute " + avInputStream.getRCRTCResourceState());
                                mEventsListener.onRemoteUserAudioStreamMute(finalRemoteUser, avInputStream,
                                        !avInputStream.getRCRTCResourceState().equals(RCRTCResourceState.NORMAL));
                            } else if (avInputStream
                                    .getRCRTCMediaType().equals(RCRTCMediaType.VIDEO)) {
                                FinLog.i(TAG_2, "onRemoteUserVideoStreamEnabled " + avInputStream.getRCRTCResourceState());
                                mEventsListener.onRemoteUserVideoStreamEnabled(finalRemoteUser, avInputStream,
                                        avInputStream.getRCRTCResourceState().equals(RCRTCResourceState.NORMAL));
                            }
                        }

                    }
                }
            }

        } else if (content instanceof UnPublishResourceMessage) {

            final RongRTCRemoteUser finalRemoteUser = finalRongRTCRoom.getRemoteUser(senderId);
            if (finalRemoteUser == null) {
                return;
            }
            UnPublishResourceMessage unPublishResourceMessage = (UnPublishResourceMessage) content;
            if (unPublishResourceMessage.isIgnore()) {
                if (RongRTCUtils.needTotalContent) {
                    return;
                }
            }
            FinLog.i(TAG_2, "UnPublishResourceMessage " + content);
            final List<RongRTCAVInputStream> tempList = new ArrayList<>();
            if (unPublishResourceMessage.getUnPublishResource() != null) {
                RongRTCAVInputStream avInputStream;
                // Each matching stream is removed from the user and collected. Streams that cannot
                // be found are skipped, so tempList holds only the streams that were actually
                // removed.
                for (MediaResourceInfo info : unPublishResourceMessage.getUnPublishResource()) {
                    avInputStream = finalRemoteUser.getInputStream(info);
                    if (avInputStream != null) {
                        tempList.add(avInputStream);
                        finalRemoteUser.removeAVStream(avInputStream);
                    }
                }
            }

            // Reporting, the listener call and unsubscription happen only when a listener is
            // registered and at least one stream was removed; unsubscribe results are only logged.
            if (mEventsListener != null && tempList.size() > 0) {
                ReportUtil.reportRemoteUserResource(false, roomId, finalRemoteUser.getUserId(), tempList);
                if (mEventsListener != null) {
                    mEventsListener.onRemoteUserUnpublishResource(finalRemoteUser, tempList);
                }
                RongRTCPubSubClient.getInstance().onUnSubscribeResources(tempList, new RongRTCResultUICallBack() {
                    @Override
                    public void onUiSuccess() {
                        FinLog.v(TAG_2, "unSubscribeResouce onUiSuccess()");
                    }

                    @Override
                    public void onUiFailed(RTCErrorCode errorCode) {
                        FinLog.e(TAG_2, "unSubscribeResouce onUiFailed() errorCode: " + errorCode);
                    }

                });
            } else {
                FinLog.i(TAG_2, "unPublishResource size is 0,no need notify.");
            }

        } else if (content instanceof KickMessage) {
            // 踢出房间回调
            ReportUtil.libStatus(ReportUtil.TAG.KICKEDFROMSERVER, "desc", "kicked from server");
            // The kick handling is posted again through onKickedOffline, which notifies the
            // listener, stops the IM ping and releases all state.
            onKickedOffline();
        } else {
            // Any other content type is logged and handed unchanged to the listener's
            // onReceiveMessage.
            FinLog.i(TAG_2, "handleRTCMessage()->unKnownMessage " + message);
            if (mEventsListener != null) {
                mEventsListener.onReceiveMessage(message);
            }
        }
    }

    /**
     * Returns the user's existing streams that match an announced resource by type and tag and are
     * already SUBSCRIBED; a null user or empty input yields an empty list. A stream matched by two
     * announced entries appears twice.
     */
    private List<RongRTCAVInputStream> filterExceptionalStreams(RongRTCRemoteUser remoteUser, List<MediaResourceInfo> media) {
        List<RongRTCAVInputStream> exceptionInputSteams = new ArrayList<>();
        if (remoteUser == null || media == null || media.size() <= 0) {
            return exceptionInputSteams;
        }
        List<RongRTCAVInputStream> avInputStreams = remoteUser.getRemoteAVStreams();
        if (avInputStreams != null) {
            for (MediaResourceInfo info : media) {
                for (RongRTCAVInputStream avInputStream : avInputStreams) {
                    if (info.getType().equals(avInputStream.getRCRTCMediaType()) && info.getTag().equals(avInputStream.getTag())) {
                        if (avInputStream.getAVInputStreamState() == RongRTCAVInputStreamState.SUBSCRIBED) {
                            exceptionInputSteams.add(avInputStream);
                        }
                    }
                }
            }
        }
        return exceptionInputSteams;
    }

    /**
     * 判断是否需要通知用户资源发布：发布的资源中存在该用户尚未拥有的流时才需要通知
     * 纯通知，不进行任何流操作
     *
     * @param remoteUser
     * @param publishResourceList
     * @return
     */
    private boolean needNotifyPublishResource(RongRTCRemoteUser remoteUser, List<MediaResourceInfo> publishResourceList) {
        // Example: the user has [audio:t1]. Announcing [audio:t1, video:t1] returns true because
        // video:t1 is new, while announcing [audio:t1] alone returns false. A null stream list
        // counts every resource as new.
        boolean isNeed = false;
        if (remoteUser == null || publishResourceList == null || publishResourceList.size() <= 0) {
            return false;
        }
        List<RongRTCAVInputStream> avInputStreams = remoteUser.getRemoteAVStreams();
        if (avInputStreams == null) {
            return true;
        }
        for (MediaResourceInfo info : publishResourceList) {
            boolean isExist = false;
            for (RongRTCAVInputStream avInputStream : avInputStreams) {
                if (info.getType().equals(avInputStream.getRCRTCMediaType()) && info.getTag().equals(avInputStream.getTag())) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                isNeed = true;
                break;
            }
        }
        return isNeed;
    }

    public void setMediaServerUrl(String url) {
        RongMediaSignalClient.setMediaServerUrl(url);
    }

    /**
     * Reports at once with the current roomId, then on uiHandler tells the listener the room was
     * left and queues releaseAll.
     */
    public void onExceptionalQuit() {
        ReportUtil.libStatus(ReportUtil.TAG.EXCEPTIONALLEAVEROOM, "roomId", roomId);
        if (uiHandler != null) {
            uiHandler.myPost(new Runnable() {
                @Override
                public void run() {
                    if (mEventsListener != null) {
                        mEventsListener.onLeaveRoom();
                    }
                    FinLog.v(TAG_2, "onLeaveRoom");
                    releaseAll();
                }
            });
        }
    }

    /**
     * On uiHandler: the listener hears of the kick first, then the IM ping stops, then releaseAll
     * is queued.
     */
    public void onKickedOffline() {
        if (uiHandler != null) {
            uiHandler.myPost(new Runnable() {
                @Override
                public void run() {
                    FinLog.i(TAG_2, "onKickedByServer");
                    if (mEventsListener != null) {
                        mEventsListener.onKickedByServer();
                    }

                    IMSignalWrapper.stopPing();
                    releaseAll();
                }
            });
        }
    }

    /**
     * The video track goes to the room when one exists; otherwise it goes to the live callback,
     * wrapped in a live input stream that uses the user id as its tag. The listener's
     * onVideoTrackAdd fires in every case, even when neither a room nor a live callback exists.
     */
    public void onVideoTrackAdd(final String userid,
                                final String streamId,
                                final RCRTCMediaType mediaType,
                                final VideoTrack videoTrack) {
        if (uiHandler != null) {
            uiHandler.myPost(new Runnable() {
                @Override
                public void run() {
                    if (rongRTCRoom != null) {
                        rongRTCRoom.addRemoteMediaTrack(userid, streamId, mediaType, videoTrack);
                    } else if (joinLiveUICallBack != null) {
                        RongRTCLiveAVInputStream rongRTCLiveAVInputStream = new RongRTCLiveAVInputStream(userid,
                                RCRTCMediaType.VIDEO,
                                streamId,
                                userid);
                        rongRTCLiveAVInputStream.setTrack(videoTrack);
                        joinLiveUICallBack.onVideoStreamReceived(rongRTCLiveAVInputStream);
                    }

                    if (mEventsListener != null) {
                        mEventsListener.onVideoTrackAdd(userid, streamId);
                    }
                }
            });
        }
    }

    /**
     * Same routing as onVideoTrackAdd, except that the live stream's media type is overwritten
     * with the mediaType argument and no listener event fires.
     */
    public void onAudioTrackAdd(final String userid,
                                final String streamId,
                                final RCRTCMediaType mediaType,
                                final AudioTrack audioTrack) {
        if (uiHandler != null) {
            uiHandler.myPost(new Runnable() {
                @Override
                public void run() {
                    // 参加房间成功
                    if (rongRTCRoom != null) {
                        rongRTCRoom.addRemoteMediaTrack(userid, streamId, mediaType, audioTrack);
                    }
                    // 直播时,回调
                    else if (joinLiveUICallBack != null) {
                        RongRTCLiveAVInputStream rongRTCLiveAVInputStream = new RongRTCLiveAVInputStream(userid,
                                RCRTCMediaType.AUDIO,
                                streamId,
                                userid);
                        rongRTCLiveAVInputStream.setRCRTCMediaType(mediaType);
                        rongRTCLiveAVInputStream.setTrack(audioTrack);
                        joinLiveUICallBack.onAudioStreamReceived(rongRTCLiveAVInputStream);
                    }
                }
            });
        }
    }

    /**
     * The first-frame report is sent at once on the calling thread; the listener call is posted to
     * uiHandler.
     */
    public void onFirstFrameDraw(final String userid,
                                 final String streamId) {
        ReportUtil.libStatus(ReportUtil.TAG.ONFIRSTFRAME, "roomId|uid", roomId, userid);
        if (uiHandler != null) {
            uiHandler.myPost(new Runnable() {
                @Override
                public void run() {
                    if (mEventsListener != null) {
                        mEventsListener.onFirstFrameDraw(userid, streamId);
                    }
                }
            });
        }
    }

    public boolean isInRoom() {
        FinLog.d(TAG_2, "get isInRoom " + isInRoom);
        return isInRoom;
    }

    /**
     * The write is posted, so code already running on the main looper sees the new value only
     * after its current task ends. The log line prints the value from before the write.
     */
    public void setInRoom(final boolean inRoom) {
        uiHandler.myPost(new Runnable() {
            @Override
            public void run() {
                FinLog.d(TAG_2, "set isInRoom " + isInRoom);
                isInRoom = inRoom;
            }
        });
    }

    /**
     * 获取发送端总的码值
     *
     * @return 码率 int
     */
    public int getTotalMaxBitRate() {
        // Sums the maximum bitrate of the local VIDEO output streams only, plus a fixed 120 when
        // tiny stream is enabled. Example: video streams at 1000 and 500 with tiny stream on give
        // 1620. Without a local user only the 120 can be counted. mCenterConfig must be set.
        int tmp = 0;
        if (localUser != null) {
            List<RongRTCAVOutputStream> streams = localUser.getLocalAVStreams();
            for (RongRTCAVOutputStream stream : streams) {
                if (RCRTCMediaType.VIDEO == stream.getRCRTCMediaType()) {
                    tmp += stream.getMaxBitrate();
                }
            }
        }

        if (mCenterConfig.isEnableTinyStream()) {
            tmp += 120;
        }
        return tmp;
    }

    /**
     * 获取总的最小码值
     *
     * @return 码率 int
     */
    public int getTotalMinBitRate() {
        // Same sum using minimum bitrates: one video stream with a minimum of 100 and tiny stream
        // off gives 100, and the same stream with tiny stream on gives 220.
        int tmp = 0;
        if (localUser != null) {
            List<RongRTCAVOutputStream> streams = localUser.getLocalAVStreams();
            for (RongRTCAVOutputStream stream : streams) {
                if (RCRTCMediaType.VIDEO == stream.getRCRTCMediaType()) {
                    tmp += stream.getMinBitrate();
                }
            }
        }

        if (mCenterConfig.isEnableTinyStream()) {
            tmp += 120;
        }
        return tmp;
    }

    /**
     * 设置状态监听
     *
     * @param statusReportListener StatusReportListener listener
     */
    public void registerStatusReportListener(RongRTCStatusReportListener statusReportListener) {
        // Null is rejected with an exception; the listener is stored by StatusReportParser, not in
        // this class.
        if (statusReportListener == null) {
            throw new RuntimeException("registerStatusReportListener can't be null !");
        }
        StatusReportParser.registerStatusReportListener(statusReportListener);
    }

    /**
     * 取消注册
     *
     * @param statusReportListener 取消监听
     */
    public void unRegisterStatusReportListener(RongRTCStatusReportListener statusReportListener) {
        StatusReportParser.unRegisterStatusReportListener(statusReportListener);
    }

    /**
     * Skipped when there is no config or it is already marked as server-configured. Otherwise it
     * asks the IM layer for RTC config, passing the model, SDK level and current time, and on a
     * non-empty reply loads the JSON into the server config adapter. Exceptions thrown while
     * starting the request are caught and printed.
     */
    private void doGetConfig() {
        try {
            if (mCenterConfig == null || mCenterConfig.isServerConfiged()) {
                return;
            }

            RLog.d(TAG_2, "getRTCConfig params: model-" + Build.MODEL + " osVersion-" + Build.VERSION.SDK_INT + " sdkVersion-4.0.0.1");
            IMLibRTCClient.getInstance().getRTCConfig(Build.MODEL, String.valueOf(Build.VERSION.SDK_INT), System.currentTimeMillis(), "4.0.0.1", new IRongCallback.IRTCConfigCallback() {
                @Override
                public void onSuccess(String s, long l) {
                    Log.d(TAG_2, "getRTCConfig version : " + l + " , Config : " + s);

                    if (!TextUtils.isEmpty(s)) {
                        ((RongServerConfig.RongServerConfigAdapter) mCenterConfig.getServerConfig()).valueFromJson(s);
                    }
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    FinLog.e(TAG_2, "getRTCConfig error :" + errorCode);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the id stored under "RongRTC_uuid", generating and saving a new one the first time,
     * so later sessions reuse the same id for as long as the session store keeps it.
     */
    public String getClientId() {// 获取存储 UID
        String clientId = RongRTCSessionManager.getInstance().getString("RongRTC_uuid");
        if (TextUtils.isEmpty(clientId)) {// 需要重新生成 UUID
            clientId = UUID22.getUUID22();
            RongRTCSessionManager.getInstance().put("RongRTC_uuid", clientId);
        }
        return clientId;
    }

    public RongIMClient.ConnectionStatusListener.ConnectionStatus getIMStatus() {
        return IMStatus;
    }

    //备份本地的流
    List<RongRTCAVOutputStream> oldLocalAvStreams = new ArrayList<>();

    /**
     * Replaces the backup with new RongRTCAVOutputStream objects built field by field, so later
     * changes to the given streams do not alter the backup; a null argument leaves the backup
     * unchanged.
     */
    public void changeOldLocalAvStreams(List<RongRTCAVOutputStream> oldLocalAvStreams) {
        if (oldLocalAvStreams == null) {
            return;
        }

        this.oldLocalAvStreams.clear();

        for (int i = 0; i < oldLocalAvStreams.size(); i++) {
            RongRTCAVOutputStream rongRTCAVOutputStream = new RongRTCAVOutputStream();
            rongRTCAVOutputStream.setMediaId(oldLocalAvStreams.get(i).getMediaId());
            rongRTCAVOutputStream.setRCRTCMediaType(oldLocalAvStreams.get(i).getRCRTCMediaType());
            rongRTCAVOutputStream.setMediaUrl(oldLocalAvStreams.get(i).getMediaUrl());
            rongRTCAVOutputStream.setRCRTCResourceState(oldLocalAvStreams.get(i).getRCRTCResourceState());
            rongRTCAVOutputStream.setTag(oldLocalAvStreams.get(i).getTag());
            rongRTCAVOutputStream.setUserId(oldLocalAvStreams.get(i).getUserId());
            this.oldLocalAvStreams.add(rongRTCAVOutputStream);
        }
    }

    /**
     * Returns the backup list itself, so changes the caller makes to it show up here too.
     */
    public List<RongRTCAVOutputStream> getOldLocalAvStreams() {
        return oldLocalAvStreams;
    }

    public String getRoomId() {
        return roomId;
    }

    public interface Callback {
        void onError(int errorCode);

        void onSuccess();
    }
}
