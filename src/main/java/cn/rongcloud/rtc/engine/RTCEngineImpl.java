/*
 * A process-wide engine that queues each public call, IM plug-in event and media callback as a
 * message with its arguments as payload, for a state machine built here from six states. UnInit is
 * the initial state, and InRoom, Audience and Observer sit under Idle. App-facing methods first
 * check cheap preconditions on the caller's thread and report the call through ReportUtil. They
 * then send the message with a callback wrapper. Results reach the app only through postCallback,
 * on one dedicated callback thread. Fields such as mRoom, mUserId and the default streams are
 * shared between the engine thread and callers. They are read through volatile fields or local
 * copies, and init and IM login together must have been handled before streams can be created.
 */
package cn.rongcloud.rtc.engine;

import static cn.rongcloud.rtc.engine.RCEvent.*;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rtc.api.IAudioEffectManager;
import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.RCRTCOtherRoom;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.RCRTCRoomConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCEngineEventListener;
import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.api.stream.RCRTCAudioStreamConfig;
import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCFileVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.base.RCAttributeType;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCEngineEventListenerWrapper;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.RCStatusReportListenerWrapper;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.center.stream.RCCameraOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCFileVideoOutStreamImpl;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoOutStreamImpl;
import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.engine.tools.MultiRoomManager;
import cn.rongcloud.rtc.engine.tools.multiroom.InviteMessageElement;
import cn.rongcloud.rtc.proxy.message.InviteMessage;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.NetState;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCSessionManager;
import cn.rongcloud.rtc.utils.RongRTCUtils;
import cn.rongcloud.rtc.utils.UUID22;
import cn.rongcloud.rtc.webrtc.IWebRTCCore;

import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreListener;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.model.MessageContent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The engine behind RCRTCEngine.getInstance(). Every call from the app, the IM plug-in and the
 * media layer becomes a message for the state machine (UnInit, Idle with its children InRoom,
 * Audience and Observer, Disconnecting); the states run on the engine thread and answer the app
 * through the callback handler, on its own thread.
 */
public class RTCEngineImpl extends AbstractRTCEngineImpl {
  /**
   * Log tag for FinLog in this class only.
   */
  private static final String TAG = "RTCEngineImpl";
  /**
   * checkStreamTag rejects this value even though it matches the tag pattern, so no app-created
   * stream can carry it.
   */
  private static final String DEFAULT_TAG = "RongCloudRTC";
  /**
   * String.matches must match the whole string, so a tag passes only if it is one or more ASCII
   * letters or digits. For example "cam1" passes, while "cam_1" and "cam 1" fail.
   */
  private static final String STREAM_TAG_REGEX = "^[A-Za-z0-9]+";
  /**
   * How long init() waits, off the engine thread, for the engine to take the init message.
   */
  private static final long INIT_WAIT_MILLIS = 10 * 1000;

  // Written on the engine thread, read from app threads too.
  volatile IWebRTCCore mRTCCore;
  /**
   * Null until something sets it. enableSpeaker takes null as not initialised and reports
   * ILLEGALSTATE instead of touching audio.
   */
  volatile Context mContext;
  /**
   * Passed to every file video stream this class creates.
   */
  volatile RCRTCConfigImpl mConfig;
  RCRTCAudioStreamConfig mAudioConfig;
  /**
   * Starts as "", so before login onFirstFrameRendered treats only a user id of "" as the local
   * user.
   */
  volatile String mUserId = "";
  volatile String mToken = "";
  /**
   * createFileVideoOutputStream refuses to build a stream while mDefaultAudioStream is null,
   * because the file stream is handed this instance.
   */
  volatile RCCameraOutputStreamImpl mDefaultVideoStream;
  volatile RCMicOutputStreamImpl mDefaultAudioStream;
  /**
   * Both EGL fields are only created inside the synchronized getEglBaseContext in this class.
   */
  EglBase mEglBase;
  EglBase.Context mEglContext;
  /**
   * Non-null means a room is joined. getRoomId, joinOtherRoom, isInRoom and onIMConnectChanged all
   * branch on it.
   */
  volatile RCRoomImpl mRoom;
  /**
   * Set once in the constructor. Every result callback and both listener wrappers post through it,
   * so app code runs on one thread in posting order.
   */
  Handler mCallbackHandler;
  /**
   * On by default, as in the older generation's config.
   */
  volatile boolean mEnableTinyStream = true;
  /**
   * Remote users whose streams carry no tag (older clients).
   */
  public final Map<String, String> version2UserIDs = new ConcurrentHashMap<>();

  /**
   * One instance of each state, all created and registered in the constructor and compared by
   * identity, as in isInRoom.
   */
  UnInitState mUnInitState;
  IdleState mIdleState;
  InRoomState mInRoomState;
  AudienceState mAudienceState;
  ObserverState mObserverState;
  DisconnectingState mDisConnectingState;

  /**
   * Replaced by onIMLogin only when it receives a non-empty key.
   */
  private volatile String mAppKey;
  /**
   * IM login token as given by the plug-in, and whether (user id, token) went to the engine.
   */
  private volatile String mIMToken;
  /**
   * Keeps a CONNECTED status from sending the login again once it has gone. onIMLogin and a
   * sign-out reset it to false.
   */
  private volatile boolean mIMLoginSent;
  /**
   * Starts at NONE, so the first usable state reported counts as a change in onNetStateChanged.
   */
  private volatile NetState mNetState = NetState.NONE;
  /**
   * Replaced only inside the synchronized register and unregister methods. Readers copy it into a
   * local first, because it can become null at any time.
   */
  private volatile RCEngineEventListenerWrapper mEngineEventListener;
  /**
   * Created lazily under the instance lock in postUIThread.
   */
  private Handler mUIHandler;

  /**
   * Holder idiom: the JVM runs Holder's initialisation once, on the first getInstance call, so the
   * constructor below runs exactly once without explicit locking.
   */
  private static final class Holder {
    private static final RTCEngineImpl INSTANCE = new RTCEngineImpl();
  }

  public static RTCEngineImpl getInstance() {
    return Holder.INSTANCE;
  }

  /**
   * Builds the callback thread and the state tree, then starts the machine. Every step finishes
   * before getInstance hands out the instance.
   */
  private RTCEngineImpl() {
    super();
    // A separate thread from the engine's, so app callbacks never run on the engine thread and a
    // slow callback cannot delay engine messages.
    HandlerThread callbackThread = new HandlerThread("RCRTCCallback");
    callbackThread.start();
    mCallbackHandler = new Handler(callbackThread.getLooper());

    mUnInitState = new UnInitState(this);
    mIdleState = new IdleState(this);
    mInRoomState = new InRoomState(this);
    mAudienceState = new AudienceState(this);
    mObserverState = new ObserverState(this);
    mDisConnectingState = new DisconnectingState(this);

    addState(mUnInitState);
    addState(mIdleState);
    // The room states sit under the idle state, which answers what they leave unhandled.
    addState(mInRoomState, mIdleState);
    addState(mAudienceState, mIdleState);
    addState(mObserverState, mIdleState);
    addState(mDisConnectingState);
    // The machine begins in UnInit. Before init is handled, messages are answered by UnInit or end
    // in unhandledMessage.
    setInitialState(mUnInitState);
    // Called only after all states and the initial state are set.
    start();
  }

  // ---------------------------------------------------------------------------------------------
  // RCRTCEngine
  // ---------------------------------------------------------------------------------------------

  /**
   * Hands the context and config to the engine thread. Called off that thread, it returns once
   * the engine has taken the message, so when IM is already logged in the default streams exist
   * afterwards.
   */
  @Override
  public void init(Context context, RCRTCConfig config) {
    // A null context sends nothing and calls nothing back, so the engine stays uninitialised.
    if (context == null) {
      FinLog.e(TAG, "init: context is null");
      return;
    }
    // A null config becomes the builder's default. The cast needs an RCRTCConfigImpl, as the
    // builder gives, and any other RCRTCConfig implementation throws ClassCastException here.
    RCRTCConfig rtcConfig = config != null ? config : RCRTCConfig.Builder.create().build();
    sendMessage(EVENT_INIT, context, (RCRTCConfigImpl) rtcConfig, null);
    // On the engine thread itself, waiting would deadlock: the posted runnable could not run until
    // this method returned.
    if (Looper.myLooper() == getHandler().getLooper()) {
      return;
    }
    // The runnable is queued on the same handler after the init message. Its countDown therefore
    // means the engine has dispatched the init message.
    final CountDownLatch latch = new CountDownLatch(1);
    getHandler().post(new Runnable() {
      @Override
      public void run() {
        latch.countDown();
      }
    });
    try {
      // After 10 seconds without the countDown, the timeout is reported and sent to the event
      // listener. The init message stays queued and may still be handled later.
      if (!latch.await(INIT_WAIT_MILLIS, TimeUnit.MILLISECONDS)) {
        ReportUtil.appError(ReportUtil.TAG.RTCINIT, RTCErrorCode.RTC_INIT_TIMEOUT);
        engineError(RTCErrorCode.RTC_INIT_TIMEOUT);
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag; init then returns without reporting an error.
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public void unInit() {
    FinLog.d(TAG, "unInit");
    // Only queues the message and returns at once; unlike init, it does not wait.
    sendMessage(EVENT_UNINIT);
  }

  @Override
  public IAudioEffectManager getAudioEffectManager() {
    // Read once, so the null check and the call see the same stream even if the field changes
    // meanwhile.
    RCMicOutputStreamImpl stream = mDefaultAudioStream;
    return stream != null ? stream.getAudioEffectManager() : null;
  }

  @Override
  public void setMediaServerUrl(String url) {
    ReportUtil.appTask(ReportUtil.TAG.SETMEDIASERVERURL, "url", url);
    // Goes straight to SignalManager on the caller's thread, not through the engine thread.
    SignalManager.getInstance().setMediaServerUrl(url);
  }

  @Override
  public void joinRoom(String roomId, IRCRTCResultDataCallback<RCRTCRoom> callback) {
    // The roomId-only form uses a default room config.
    joinRoom(roomId, RCRTCRoomConfig.Builder.create().build(), callback);
  }

  @Override
  public void joinRoom(String roomId, RCRTCRoomType roomType,
                       IRCRTCResultDataCallback<RCRTCRoom> callback) {
    RCRTCRoomConfig.Builder builder = RCRTCRoomConfig.Builder.create();
    // A null roomType keeps the builder's default type.
    if (roomType != null) {
      builder.setRoomType(roomType);
    }
    joinRoom(roomId, builder.build(), callback);
  }

  /**
   * The idle state checks and joins (event 2000); the callback reports JOINROOM.
   */
  @Override
  public void joinRoom(String roomId, RCRTCRoomConfig config,
                       IRCRTCResultDataCallback<RCRTCRoom> callback) {
    // A null config becomes the default. The report logs -1 for a missing room type or role.
    RCRTCRoomConfig roomConfig = config != null ? config : RCRTCRoomConfig.Builder.create().build();
    ReportUtil.appTask(ReportUtil.TAG.JOINROOM, "roomId|roomType|role", roomId,
        roomConfig.getRoomType() != null ? roomConfig.getRoomType().getRoomType() : -1,
        roomConfig.getLiveRole() != null ? roomConfig.getLiveRole().getType() : -1);
    // The wrapper carries the report tag and room id, so the result can be reported when it comes
    // back.
    sendMessage(EVENT_JOIN_ROOM, roomId, roomConfig,
        new RTCResultDataCallbackWrapper<RCRTCRoom>(callback, ReportUtil.TAG.JOINROOM, roomId));
  }

  @Override
  public void joinOtherRoom(String roomId, IRCRTCResultDataCallback<RCRTCOtherRoom> callback) {
    ReportUtil.appTask(ReportUtil.TAG.JOINOTHERROOM, "otherRoomId", roomId);
    // Checked on the caller's thread in this order, and the first match wins. For example, "" with
    // no room gives the parameter error, not NOT_JOINED_MAIN_ROOM.
    RTCErrorCode error = null;
    if (TextUtils.isEmpty(roomId)) {
      error = RTCErrorCode.RongRTCCodeParameterError;
    } else if (mRoom == null) {
      error = RTCErrorCode.NOT_JOINED_MAIN_ROOM;
    } else if (TextUtils.equals(roomId, getRoomId())) {
      error = RTCErrorCode.OTHER_ROOM_ID_CANNOT_THE_MAIN_ROOM;
    }
    if (error != null) {
      ReportUtil.appError(ReportUtil.TAG.JOINOTHERROOM, "otherRoomId|code", roomId, error.getValue());
      onFailedCallback(error, callback);
      return;
    }
    // Unlike joinRoom, the callback is sent unwrapped.
    sendMessage(EVENT_JOIN_OTHER_ROOM, roomId, callback);
  }

  @Override
  public void leaveOtherRoom(String roomId, boolean end, IRCRTCResultCallback callback) {
    ReportUtil.appTask(ReportUtil.TAG.LEAVEOTHERROOM, "otherRoomId|notifyFinished", roomId, end);
    // Only emptiness is checked here; whether that room is joined is left to the state that
    // handles the message.
    if (TextUtils.isEmpty(roomId)) {
      ReportUtil.appError(ReportUtil.TAG.LEAVEOTHERROOM, "otherRoomId|code", roomId,
          RTCErrorCode.RongRTCCodeParameterError.getValue());
      onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callback);
      return;
    }
    sendMessage(EVENT_LEAVE_OTHER_ROOM, roomId, end, callback);
  }

  /**
   * Answered with success when there is no room to leave.
   */
  @Override
  public void leaveRoom(IRCRTCResultCallback callback) {
    // Read at call time, "" when not in a room. The same value goes into the report and the
    // wrapper.
    String roomId = getRoomId();
    ReportUtil.appTask(ReportUtil.TAG.LEAVEROOM, "roomId", roomId);
    sendMessage(EVENT_LEAVE_ROOM, new RTCResultCallbackWrapper(callback, ReportUtil.TAG.LEAVEROOM, roomId));
  }

  /**
   * Null until init and IM login have both been handled.
   */
  @Override
  public RCRTCMicOutputStream getDefaultAudioStream() {
    return mDefaultAudioStream;
  }

  @Override
  public RCRTCCameraOutputStream getDefaultVideoStream() {
    return mDefaultVideoStream;
  }

  @Override
  public void enableSpeaker(boolean enable) {
    ReportUtil.appTask(ReportUtil.TAG.USESPEAKER, "enable", enable);
    // A local copy, so the null check and getSystemService use the same context.
    Context context = mContext;
    if (context == null) {
      ReportUtil.appError(ReportUtil.TAG.USESPEAKER, RTCErrorCode.ILLEGALSTATE);
      return;
    }
    // getSystemService may return null, which is treated like an uninitialised engine.
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    if (audioManager == null) {
      ReportUtil.appError(ReportUtil.TAG.USESPEAKER, RTCErrorCode.ILLEGALSTATE);
      return;
    }
    audioManager.setSpeakerphoneOn(enable);
    // Reports the value read back from AudioManager, which may differ from the value requested.
    ReportUtil.appRes(ReportUtil.TAG.USESPEAKER, "enable", audioManager.isSpeakerphoneOn());
  }

  /**
   * Null for a tag that is empty, not alphanumeric or the default streams' tag, and before the
   * engine is initialised (the stream id needs the user id).
   */
  @Override
  public RCRTCVideoOutputStream createVideoStream(String tag, RCRTCVideoStreamConfig options) {
    // The tag is checked before the core, so a bad tag fails the same way before and after init.
    if (!checkStreamTag(tag)) {
      return null;
    }
    IWebRTCCore core = mRTCCore;
    if (core == null) {
      FinLog.e(TAG, "createVideoStream: the engine is not initialised");
      return null;
    }
    // The stream takes the current user id as it is at creation time.
    RCVideoOutStreamImpl stream = new RCVideoOutStreamImpl(tag, mUserId);
    if (options != null) {
      stream.setVideoConfig(options);
    }
    // The stream is bound to the core before being returned, so the caller gets a ready stream.
    core.bindingTrack(stream);
    return stream;
  }

  /**
   * As the older generation did, the two flags are handed over in their order: the first decides
   * whether the file's audio replaces the microphone (else it is mixed in), the second whether it
   * is also played locally.
   */
  @Override
  public RCRTCFileVideoOutputStream createFileVideoOutputStream(String filePath, boolean useAudio,
                                                                boolean useVideo, String tag,
                                                                RCRTCVideoStreamConfig videoStreamConfig) {
    if (!checkStreamTag(tag)) {
      return null;
    }
    IWebRTCCore core = mRTCCore;
    // Needs the core, the default audio stream and a non-empty path. Any one missing returns null
    // with a single log line.
    if (core == null || mDefaultAudioStream == null || TextUtils.isEmpty(filePath)) {
      FinLog.e(TAG, "createFileVideoOutputStream: not initialised or no file path");
      return null;
    }
    // The two flags are passed in their given order, together with the default microphone stream,
    // whose audio the file's audio replaces or joins.
    RCFileVideoOutStreamImpl stream = new RCFileVideoOutStreamImpl(mContext, filePath, useAudio,
        useVideo, tag, mUserId, mConfig, mDefaultAudioStream);
    if (videoStreamConfig != null) {
      stream.setVideoConfig(videoStreamConfig);
    }
    core.bindingTrack(stream);
    return stream;
  }

  private boolean checkStreamTag(String tag) {
    // isEmpty runs first, so null never reaches matches. "RongCloudRTC" passes the pattern but
    // fails the last test.
    if (TextUtils.isEmpty(tag) || !tag.matches(STREAM_TAG_REGEX) || DEFAULT_TAG.equals(tag)) {
      FinLog.e(TAG, "stream tag is illegal, it must be : [A-Za-z0-9]");
      return false;
    }
    return true;
  }

  /**
   * The idle state sets the observer state up and moves there; the observer subscribes (5000).
   */
  @Override
  public void subscribeLiveStream(String liveUrl, RCRTCAVStreamType avStreamType,
                                  RCRTCLiveCallback callback) {
    // Reported before validation, with -1 for a null type, so invalid calls also show in reports.
    ReportUtil.appTask(ReportUtil.TAG.SUBSCRIBELIVESTREAM, "liveUrl|mediaType", liveUrl,
        avStreamType != null ? avStreamType.getMediaType() : -1);
    // Both arguments are required. Failure is answered on the callback thread and no message is
    // sent.
    if (TextUtils.isEmpty(liveUrl) || avStreamType == null) {
      ReportUtil.appError(ReportUtil.TAG.SUBSCRIBELIVESTREAM, RTCErrorCode.RongRTCCodeParameterError);
      onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callback);
      return;
    }
    sendMessage(EVENT_SUBSCRIBE_LIVE_STREAM, liveUrl, avStreamType, callback);
  }

  @Override
  public void unsubscribeLiveStream(String liveUrl, IRCRTCResultCallback callback) {
    ReportUtil.appTask(ReportUtil.TAG.UNSUBSCRIBELIVESTREAM, "liveUrl", liveUrl);
    // No validation here; the states decide what an empty or unknown URL means.
    sendMessage(EVENT_UNSUBSCRIBE_LIVE_STREAM, liveUrl, callback);
  }

  /**
   * Created on first use; the disconnecting state releases it on unInit.
   */
  @Override
  public synchronized EglBase.Context getEglBaseContext() {
    // The method is synchronized, so two threads cannot create two EglBase instances. An existing
    // mEglBase is reused if only the context was cleared.
    if (mEglContext == null) {
      if (mEglBase == null) {
        mEglBase = EglBase.create();
      }
      mEglContext = mEglBase.getEglBaseContext();
    }
    return mEglContext;
  }

  @Override
  public void registerStatusReportListener(IRCRTCStatusReportListener listener) {
    // A null listener means unregister.
    if (listener == null) {
      unregisterStatusReportListener();
      return;
    }
    // The wrapper is built on the caller's thread; registering it is done on the engine thread.
    sendMessage(EVENT_REGISTER_STATUS_REPORT, new RCStatusReportListenerWrapper(mCallbackHandler, listener));
  }

  @Override
  public void unregisterStatusReportListener() {
    sendMessage(EVENT_UNREGISTER_STATUS_REPORT);
  }

  @Override
  public synchronized void registerEventListener(IRCRTCEngineEventListener rcStateEventListener) {
    if (rcStateEventListener == null) {
      unregisterEventListener();
      return;
    }
    // An existing wrapper is kept and only its listener swapped, so code already holding the
    // wrapper sees the new listener.
    RCEngineEventListenerWrapper wrapper = mEngineEventListener;
    if (wrapper == null) {
      mEngineEventListener = new RCEngineEventListenerWrapper(mCallbackHandler, rcStateEventListener);
    } else {
      wrapper.setEventsListener(rcStateEventListener);
    }
  }

  @Override
  public synchronized void unregisterEventListener() {
    RCEngineEventListenerWrapper wrapper = mEngineEventListener;
    // Cleared before release, so a reader that copies the field afterwards gets null rather than a
    // released wrapper.
    mEngineEventListener = null;
    if (wrapper != null) {
      wrapper.release();
    }
  }

  @Override
  public RCRTCRoom getRoom() {
    return mRoom;
  }

  // ---------------------------------------------------------------------------------------------
  // IM plug-in side
  // ---------------------------------------------------------------------------------------------

  public void setAppKey(String appKey) {
    mAppKey = appKey;
  }

  public String getAppKey() {
    return mAppKey;
  }

  /**
   * The user id is read from the IM client; if it is not known yet, the login reaches the engine
   * with the next CONNECTED status.
   */
  public void onIMLogin(String token, String appKey) {
    // An empty appKey keeps the key set earlier.
    if (!TextUtils.isEmpty(appKey)) {
      mAppKey = appKey;
    }
    mIMToken = token;
    // Reset before sending, so a new login is sent even if an earlier one already went.
    mIMLoginSent = false;
    // May be empty if the IM client is not connected yet. sendIMLogin then does nothing, and the
    // next CONNECTED status sends it.
    String userId = RongCoreClient.getInstance().getCurrentUserId();
    ReportUtil.libStatus(ReportUtil.TAG.IMLOGIN, "userId", userId);
    sendIMLogin(userId);
  }

  private void sendIMLogin(String userId) {
    String token = mIMToken;
    // Both user id and token must be non-empty. The flag is set just before the message so a
    // concurrent CONNECTED does not send a second login.
    if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token)) {
      mIMLoginSent = true;
      sendMessage(EVENT_IM_LOGIN, userId, token);
    }
  }

  /**
   * The signal layer learns every status. CONNECTED also completes a pending login (1010) and, in
   * a room, asks for a reconnect (1012); a sign-out or a kick by another client becomes 1011.
   */
  public void onIMConnectChanged(IRongCoreListener.ConnectionStatusListener.ConnectionStatus status) {
    FinLog.d(TAG, "onIMConnectChanged: " + status);
    // The signal layer is told before the null check, so it also sees a null status.
    SignalManager.getInstance().onIMConnectChanged(status);
    if (status == null) {
      return;
    }
    if (status == IRongCoreListener.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
      // Completes a login that onIMLogin could not send for lack of a user id.
      if (!mIMLoginSent) {
        sendIMLogin(RongCoreClient.getInstance().getCurrentUserId());
      }
      // Tests mRoom, not isInRoom, so watching a live URL alone does not trigger a reconnect here.
      if (mRoom != null) {
        sendMessage(EVENT_IM_CONNECTED);
      }
    } else if (isSignedOut(status)) {
      // With the token cleared, a later CONNECTED sends no login until onIMLogin supplies a new
      // token.
      mIMToken = null;
      mIMLoginSent = false;
      // Recorded on the engine thread before 1011 is handled, so whichever state takes 1011, the
      // next UnInit forgets the old user and accepts the next login.
      getHandler().post(new Runnable() {
        @Override
        public void run() {
          mUnInitState.imSignOut();
        }
      });
      sendMessage(EVENT_IM_SIGN_OUT, status);
    }
  }

  private static boolean isSignedOut(IRongCoreListener.ConnectionStatusListener.ConnectionStatus status) {
    // Only these two statuses count as signing out; other statuses only reach SignalManager.
    return status == IRongCoreListener.ConnectionStatusListener.ConnectionStatus.SIGN_OUT
        || status == IRongCoreListener.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT;
  }

  public void onReceivedMessage(io.rong.imlib.model.Message message) {
    // The raw IM message is passed on unfiltered; the states decide what it means.
    sendMessage(EVENT_RECEIVED_MESSAGE, message);
  }

  /**
   * A change to a usable network while in a room asks for a reconnect.
   */
  public void onNetStateChanged(NetState netState) {
    // Only a change to a state other than NONE counts. For example, NONE to a usable state in a
    // room sends EVENT_RECONNECT, while a usable state to NONE sends nothing.
    NetState old = mNetState;
    mNetState = netState;
    if (netState != old && netState != NetState.NONE && isInRoom()) {
      FinLog.i(TAG, "onNetStateChanged: " + old + " -> " + netState);
      sendMessage(EVENT_RECONNECT);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Internal API for states, streams and signal code
  // ---------------------------------------------------------------------------------------------

  public void checkIsOnEngineThread() {
    // Only logs the wrong thread with a stack trace. It neither throws nor returns a result, so
    // the caller continues.
    if (Looper.myLooper() != getHandler().getLooper()) {
      FinLog.e(TAG, "checkIsOnEngineThread: called on " + Thread.currentThread().getName()
          + "\n" + Log.getStackTraceString(new Throwable()));
    }
  }

  public void engineError(RTCErrorCode errorCode) {
    // Local copy, as the field may be cleared concurrently. With no listener the error is dropped.
    IRCRTCEngineEventListener listener = mEngineEventListener;
    if (listener != null) {
      listener.onError(errorCode);
    }
  }

  /**
   * Posts to the callback handler; null when no listener is registered.
   */
  public IRCRTCEngineEventListener getEngineEventListener() {
    return mEngineEventListener;
  }

  public Context getContext() {
    return mContext;
  }

  public RCRTCConfigImpl getRTCConfig() {
    return mConfig;
  }

  public String getUserId() {
    return mUserId;
  }

  /**
   * Stored once per installation.
   */
  public String getClientId() {
    // Generated with UUID22 and stored through the session manager only when none is stored, so
    // later calls return the same value.
    String clientId = RongRTCSessionManager.getInstance().getString(RCRoomImpl.RONG_RTC_UUID);
    if (TextUtils.isEmpty(clientId)) {
      clientId = UUID22.getUUID22();
      RongRTCSessionManager.getInstance().put(RCRoomImpl.RONG_RTC_UUID, clientId);
    }
    return clientId;
  }

  /**
   * True in a room (meeting, live host or audience) and while watching a live URL.
   */
  public boolean isInRoom() {
    // The observer state counts even though it has no mRoom.
    return mRoom != null || getCurrentState() == mObserverState;
  }

  /**
   * "" when not in a room.
   */
  public String getRoomId() {
    RCRoomImpl room = mRoom;
    return room != null ? room.getRoomId() : "";
  }

  public void onFailedCallback(final RTCErrorCode errorCode, final IRCRTCFailedCallback callback) {
    // A null callback posts nothing.
    if (callback == null) {
      return;
    }
    // Always posted to the callback thread, never run inline, even when called there.
    postCallback(new Runnable() {
      @Override
      public void run() {
        callback.onFailed(errorCode);
      }
    });
  }

  public void onSuccessCallback(final IRCRTCResultCallback callback) {
    if (callback == null) {
      return;
    }
    postCallback(new Runnable() {
      @Override
      public void run() {
        callback.onSuccess();
      }
    });
  }

  /**
   * Raw callback type, so the data is handed over unchecked.
   */
  @SuppressWarnings("unchecked")
  public void onSuccessCallback(final Object data, final IRCRTCResultDataCallback callback) {
    if (callback == null) {
      return;
    }
    postCallback(new Runnable() {
      @Override
      public void run() {
        callback.onSuccess(data);
      }
    });
  }

  public void postCallback(Runnable runnable) {
    // One handler on one thread, so callbacks run in the order they are posted.
    mCallbackHandler.post(runnable);
  }

  /**
   * Always runs later, also when called on the main thread.
   */
  public void postUIThread(Runnable runnable) {
    Handler handler;
    // The lock only guards creating the handler; the post happens outside it.
    synchronized (this) {
      if (mUIHandler == null) {
        mUIHandler = new Handler(Looper.getMainLooper());
      }
      handler = mUIHandler;
    }
    handler.post(runnable);
  }

  /**
   * Local streams render their first frame too; only remote ones become onFirstRemoteVideoFrame.
   */
  public void onFirstFrameRendered(String userId, String tag) {
    ReportUtil.libStatus(ReportUtil.TAG.ONFIRSTFRAME, "userId|tag", userId, tag);
    // TextUtils.equals also handles null. A frame from the local user returns here and sends no
    // message.
    if (TextUtils.equals(userId, mUserId)) {
      return;
    }
    sendMessage(EVENT_FIRST_FRAME_RENDERED, userId, tag);
  }

  public void onCreateEglFailed(String userId, String tag, Exception e) {
    FinLog.e(TAG, "onCreateEglFailed: userId=" + userId + " , tag=" + tag + " , " + e);
    // The exception goes to the engine inside the payload, as its third item.
    sendMessage(EVENT_CREATE_EGLFAILED, userId, tag, e);
  }

  /** Marks the stream off or on (the state peers see in its uris) and tells the room. */
  public void modifyResource(RCOutputStreamImpl stream, boolean isClose) {
    // The state is set on the caller's thread before the message, so peers' view of the stream has
    // changed by the time the engine handles it.
    stream.setResourceState(isClose ? RCRTCResourceState.DISABLED : RCRTCResourceState.NORMAL);
    sendMessage(EVENT_MODIFY_RESOURCE, stream, isClose);
  }

  public void changeVideoSize() {
    sendMessage(EVENT_CHANGE_VIDEO_SIZE);
  }

  public void setEnableTinyStream(boolean enable) {
    // Only stores the flag. Its volatile field is read elsewhere.
    mEnableTinyStream = enable;
  }

  public void publishStreams(List<? extends RCRTCOutputStream> streams, IRCRTCResultCallback callback) {
    // The room id is taken at call time for both the report and the wrapper. The publish,
    // unpublish, subscribe and unsubscribe methods below follow the same pattern.
    String roomId = getRoomId();
    ReportUtil.appTask(ReportUtil.TAG.PUBLISHAVSTREAM, "roomId|streams", roomId,
        ReportUtil.resourceToString(streams));
    sendMessage(EVENT_PUBLISH_STREAMS, streams,
        new RTCResultCallbackWrapper(callback, ReportUtil.TAG.PUBLISHAVSTREAM, roomId));
  }

  public void publishLiveStreams(List<RCRTCOutputStream> streams,
                                 IRCRTCResultDataCallback<RCRTCLiveInfo> callback) {
    String roomId = getRoomId();
    ReportUtil.appTask(ReportUtil.TAG.PUBLISHLIVEAVSTREAM, "roomId|streams", roomId,
        ReportUtil.resourceToString(streams));
    sendMessage(EVENT_PUBLISH_LIVE_STREAMS, streams,
        new RTCResultDataCallbackWrapper<RCRTCLiveInfo>(callback, ReportUtil.TAG.PUBLISHLIVEAVSTREAM, roomId));
  }

  public void unpublishStreams(List<RCRTCOutputStream> streams, IRCRTCResultCallback callback) {
    String roomId = getRoomId();
    ReportUtil.appTask(ReportUtil.TAG.UNPUBLISHAVSTREAM, "roomId|streams", roomId,
        ReportUtil.resourceToString(streams));
    sendMessage(EVENT_UNPUBLISHED_STREAMS, streams,
        new RTCResultCallbackWrapper(callback, ReportUtil.TAG.UNPUBLISHAVSTREAM, roomId));
  }

  public void subscribeStreams(List<? extends RCRTCInputStream> streams, IRCRTCResultCallback callback) {
    String roomId = getRoomId();
    ReportUtil.appTask(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "roomId|streams", roomId,
        ReportUtil.resourceToString(streams));
    sendMessage(EVENT_SUBSCRIBE_STREAMS, streams,
        new RTCResultCallbackWrapper(callback, ReportUtil.TAG.SUBSCRIBEAVSTREAM, roomId));
  }

  public void unsubscribeStreams(List<? extends RCRTCInputStream> streams, IRCRTCResultCallback callback) {
    String roomId = getRoomId();
    ReportUtil.appTask(ReportUtil.TAG.UNSUBSCRIBEAVSTREAM, "roomId|streams", roomId,
        ReportUtil.resourceToString(streams));
    sendMessage(EVENT_UNSUBSCRIBE_STREAMS, streams,
        new RTCResultCallbackWrapper(callback, ReportUtil.TAG.UNSUBSCRIBEAVSTREAM, roomId));
  }

  /**
   * Not reported, and the callback is sent unwrapped.
   */
  public void switchStream(boolean toTiny, RCRTCInputStream stream, IRCRTCResultCallback callback) {
    // null when the user has no camera stream
    if (stream == null) {
      onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callback);
      return;
    }
    sendMessage(EVENT_SWITCH_STREAM, toTiny, stream, callback);
  }

  /**
   * roomId travels last (3303 reads it at index 5).
   */
  public void setAttributeValue(String roomId, RCAttributeType type, String key, String value,
                                MessageContent message, IRCRTCResultCallback callback) {
    // Only ROOM selects the room tags; any other type, null included, uses the user tags.
    ReportUtil.TAG tag = type == RCAttributeType.ROOM
        ? ReportUtil.TAG.SETROOMATTRIBUTEVALUE : ReportUtil.TAG.SETATTRIBUTEVALUE;
    ReportUtil.appTask(tag, "roomId|key|value", roomId, key, value);
    sendMessage(EVENT_SET_ATTRIBUTE, type, key, value, message,
        new RTCResultCallbackWrapper(callback, tag, roomId), roomId);
  }

  public void deleteAttributes(String roomId, RCAttributeType type, List<String> keys,
                               MessageContent message, IRCRTCResultCallback callback) {
    ReportUtil.TAG tag = type == RCAttributeType.ROOM
        ? ReportUtil.TAG.DELETEROOMATTRIBUTE : ReportUtil.TAG.DELETEATTRIBUTE;
    ReportUtil.appTask(tag, "roomId|keys", roomId, keys);
    // roomId is again the last payload item, here at index 4, after the wrapper.
    sendMessage(EVENT_DELETE_ATTRIBUTE, type, keys, message, new RTCResultCallbackWrapper(callback, tag, roomId), roomId);
  }

  public void getAttributes(String roomId, RCAttributeType type, List<String> keys,
                            IRCRTCResultDataCallback<Map<String, String>> callback) {
    ReportUtil.TAG tag = type == RCAttributeType.ROOM
        ? ReportUtil.TAG.GETROOMATTRIBUTE : ReportUtil.TAG.GETATTRIBUTE;
    ReportUtil.appTask(tag, "roomId|keys", roomId, keys);
    // roomId is last here too, at index 3.
    sendMessage(EVENT_GET_ATTRIBUTE, type, keys,
        new RTCResultDataCallbackWrapper<Map<String, String>>(callback, tag, roomId), roomId);
  }

  public void setUserAttributeValue(String key, String value, MessageContent message,
                                    IRCRTCResultCallback callback) {
    // The user-attribute forms use the room id current at call time.
    setAttributeValue(getRoomId(), RCAttributeType.USER, key, value, message, callback);
  }

  public void deleteUserAttributes(List<String> keys, MessageContent message,
                                   IRCRTCResultCallback callback) {
    deleteAttributes(getRoomId(), RCAttributeType.USER, keys, message, callback);
  }

  public void getUserAttributes(List<String> keys, IRCRTCResultDataCallback<Map<String, String>> callback) {
    getAttributes(getRoomId(), RCAttributeType.USER, keys, callback);
  }

  public void putInnerData(RCAttributeType type, String key, String value, MessageContent message,
                           IRCRTCResultCallback callback) {
    ReportUtil.appTask(ReportUtil.TAG.PUT_INNER_DATA, "key|value", key, value);
    // This wrapper gets the key and value for its report instead of a room id.
    sendMessage(EVENT_PUT_INNER_DATA, type, key, value, message,
        new RTCResultCallbackWrapper(callback, ReportUtil.TAG.PUT_INNER_DATA, "key|value", key, value));
  }

  public void sendIMSignal(MessageContent message, IRongCoreCallback.ISendMessageCallback callback) {
    // The IM send callback is passed through unwrapped, so its result does not go through the
    // callback handler.
    sendMessage(EVENT_SEND_IMSIGNAL, message, callback);
  }

  /**
   * The invite gets a fresh session id here.
   */
  public void requestJoinOtherRoom(String inviteeRoomId, String inviteeUserId, int timeoutSeconds,
                                   boolean inviterAutoMix, String extra, IRCRTCResultCallback callback) {
    // Each request gets a new UUID22 session id, so two requests to the same invitee carry
    // different ids.
    sendMessage(EVENT_REQUEST_JOIN_OTHER_ROOM, inviteeRoomId, inviteeUserId, timeoutSeconds, inviterAutoMix,
        UUID22.getUUID22(), extra, callback);
  }

  /**
   * The session id of the invite being cancelled is looked up on the engine thread.
   */
  public void cancelRequestJoinOtherRoom(final String inviteeRoomId, final String inviteeUserId,
                                         final String extra, final String reportKeys,
                                         final IRCRTCResultCallback callback) {
    getHandler().post(new Runnable() {
      @Override
      public void run() {
        // Only InRoomState provides a MultiRoomManager. In any other state, audience and observer
        // included, the call fails as not in a room.
        MultiRoomManager manager = getCurrentState() == mInRoomState
            ? mInRoomState.getMultiRoomManager() : null;
        if (manager == null) {
          reportInviteError(reportKeys, inviteeRoomId, inviteeUserId, RTCErrorCode.RongRTCCodeNotInRoom);
          onFailedCallback(RTCErrorCode.RongRTCCodeNotInRoom, callback);
          return;
        }
        // Pending invites are looked up by invitee user id, so there is at most one entry per
        // invitee.
        InviteMessageElement.InviteTimeoutStatistics invite =
            manager.getInviteMessageElement().get(inviteeUserId);
        if (invite == null) {
          reportInviteError(reportKeys, inviteeRoomId, inviteeUserId,
              RTCErrorCode.CANCELLED_INVITATION_DOES_NOT_EXIST);
          onFailedCallback(RTCErrorCode.CANCELLED_INVITATION_DOES_NOT_EXIST, callback);
          return;
        }
        // Sent from the engine thread, so the cancel is handled as a new message after this
        // runnable ends.
        sendMessage(EVENT_CANCEL_REQUEST_JOIN_OTHER_ROOM, inviteeRoomId, inviteeUserId, invite.getInviteSessionId(), extra, callback);
      }
    });
  }

  private void reportInviteError(String reportKeys, String roomId, String userId, RTCErrorCode code) {
    // Empty or null reportKeys fall back to the default key list.
    String keys = !TextUtils.isEmpty(reportKeys)
        ? reportKeys : RongRTCUtils.append("inviteeRoomId", "inviteeUserId", "code");
    ReportUtil.appError(ReportUtil.TAG.CANCELREQUESTJOINOTHERROOM, keys, roomId, userId, code.getValue());
  }

  /**
   * The invite being answered is looked up on the engine thread.
   */
  public void responseJoinOtherRoom(final String inviterRoomId, final String inviterUserId,
                                    final boolean agree, final boolean inviteeAutoMix,
                                    final String extra, final IRCRTCResultCallback callback) {
    getHandler().post(new Runnable() {
      @Override
      public void run() {
        MultiRoomManager manager = getCurrentState() == mInRoomState
            ? mInRoomState.getMultiRoomManager() : null;
        RTCErrorCode error = null;
        InviteMessage invite = null;
        if (manager == null) {
          error = RTCErrorCode.RongRTCCodeNotInRoom;
        } else {
          // Received invitations are looked up by inviter user id.
          invite = manager.getInviteNotifyMessageElement().get(inviterUserId);
          if (invite == null) {
            error = RTCErrorCode.RESPONDING_INVITATION_DOES_NOT_EXIST;
          }
        }
        if (error != null) {
          ReportUtil.appError(ReportUtil.TAG.RESPONSEJOINOTHERROOM, "inviterRoomId|inviterUserId|code",
              inviterRoomId, inviterUserId, error.getValue());
          onFailedCallback(error, callback);
          return;
        }
        // The session id and invite info come from the stored invitation, not from the caller.
        sendMessage(EVENT_RESPONSE_JOIN_OTHER_ROOM, inviterRoomId, inviterUserId, agree, inviteeAutoMix,
            invite.getInviteSessionId(), invite.getInviteInfo(), extra, callback);
      }
    });
  }

  /**
   * Besides the report, a callback in the payload is answered, so the caller is never left
   * waiting: leaving succeeds (there is nothing to leave), anything else fails with ILLEGALSTATE.
   */
  @Override
  public void unhandledMessage(Message msg) {
    super.unhandledMessage(msg);
    // A leave request whose payload is its callback gets success, which is how leaveRoom succeeds
    // when no state handles it.
    if (msg.what == EVENT_LEAVE_ROOM && msg.obj instanceof IRCRTCResultCallback) {
      onSuccessCallback((IRCRTCResultCallback) msg.obj);
      return;
    }
    // Any other message fails with ILLEGALSTATE. If no callback is found, onFailedCallback posts
    // nothing.
    onFailedCallback(RTCErrorCode.ILLEGALSTATE, findFailedCallback(msg.obj));
  }

  /**
   * The result callback carried by a message payload (the single object, or an item of an
   * Object[]), or null.
   */
  static IRCRTCFailedCallback findFailedCallback(Object payload) {
    // A single-object payload that is itself a callback is returned as is.
    if (payload instanceof IRCRTCFailedCallback) {
      return (IRCRTCFailedCallback) payload;
    }
    IRCRTCFailedCallback callback = null;
    if (payload instanceof Object[]) {
      // Scans every item, and the last matching one wins. For example, {roomId, config, wrapper}
      // yields the wrapper.
      for (Object item : (Object[]) payload) {
        if (item instanceof IRCRTCFailedCallback) {
          callback = (IRCRTCFailedCallback) item;
        }
      }
    }
    return callback;
  }
}
