package cn.rongcloud.rtc.engine;

import static cn.rongcloud.rtc.engine.RCEvent.*;

import android.os.Message;
import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.RCRTCRoomConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCLocalUserImpl;
import cn.rongcloud.rtc.center.RCRemoteUserImpl;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.engine.tools.HandleChatRoomKVTools;
import cn.rongcloud.rtc.engine.tools.MultiRoomManager;
import cn.rongcloud.rtc.module.RTCPingManager;
import cn.rongcloud.rtc.proxy.message.messagebeans.PKInfo;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RCConsts;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;
import cn.rongcloud.rtc.webrtc.RTCConnectionEvents;

import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.IRongCoreRTCCallback;
import io.rong.imlib.model.RTCUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The engine is initialised and in no room. Here a room is joined (2000), a live URL is watched
 * (5000) and the engine is shut down (10000, 1011, through the disconnecting state).
 * <p>
 * While a join is under way every message other than the join's own steps is deferred, so room
 * messages, teardown and room calls made meanwhile are handled by the room state the join ends in
 * (or here again if it fails).
 * <p>
 * This state is also the parent of the room states (InRoom, Audience, Observer): what they leave
 * NOT_HANDLED comes here, and isCurrentState() tells that apart from being idle.
 */
public class IdleState extends AbstractBaseState {
  private static final String TAG = "IdleState";

  /**
   * Room ids are limited to 64 characters. A 65-character id fails before any other check.
   */
  private static final int MAX_ROOM_ID_LENGTH = 64;
  // letters, digits and + = - _ only
  private static final String ROOM_ID_REGEX = "^[A-Za-z0-9+=\\-_]+$";
  /**
   * Limit for joining a live room's chat room and receiving its KV sync.
   */
  private static final long JOIN_CHAT_ROOM_TIMEOUT_MILLIS = 10 * 1000;

  private static final String KEY_ANCHOR_LIST = "RC_ANCHOR_LIST";
  private static final String KEY_SESSION_ID = "RC_RTC_SESSIONID";
  private static final String KEY_RESOURCE_PREFIX = "RC_RES_";

  private JoinTask mJoinTask;

  public IdleState(RTCEngineImpl engine) {
    super(engine);
  }

  @Override
  public void enter() {
    super.enter();
    FinLog.d(TAG, "enter");
  }

  @Override
  public void exit() {
    super.exit();
    FinLog.d(TAG, "exit");
  }

  @Override
  protected boolean handleMessage(Message msg, MsgObjectWraper obj) {
    // Not current means a room state passed the message up as NOT_HANDLED.
    if (!isCurrentState()) {
      return handleForRoomState(msg, obj);
    }
    // mJoinTask is set only between joinRoom() and the end of that join. While it is set, only the
    // join's own steps are handled.
    if (mJoinTask != null) {
      return handleWhileJoining(msg, obj);
    }
    switch (msg.what) {
      case EVENT_INIT:
        FinLog.w(TAG, "init: the engine is already initialised");
        break;
      // A login after a sign-out in a room (held by the disconnecting state) names the user of
      // the next join, and of the next init after an unInit; reconnection matters only to the
      // other states.
      case EVENT_IM_LOGIN:
        // The data carries the user id at index 0 and the token at index 1.
        mEngine.mUserId = obj.getData(0);
        mEngine.mToken = obj.getData(1);
        mEngine.mUnInitState.mIMConnected = true;
        break;
      case EVENT_IM_CONNECTED:
        break;
      // sign-out and unInit: the disconnecting state tears down
      case EVENT_IM_SIGN_OUT:
      case EVENT_UNINIT:
        // The message is deferred before the transition, so the disconnecting state handles it
        // once it is current.
        mEngine.deferMessage(msg);
        transitionTo(mEngine.mDisConnectingState);
        break;
      case EVENT_JOIN_ROOM:
        joinRoom(obj.<String>getData(0), obj.<RCRTCRoomConfig>getData(1),
            obj.<IRCRTCResultDataCallback<RCRTCRoom>>getData(2));
        break;
      case EVENT_JOIN_OTHER_ROOM:
        onFailedCallback(RTCErrorCode.NOT_JOINED_MAIN_ROOM, obj.<IRCRTCFailedCallback>getData(1));
        break;
      case EVENT_SUBSCRIBE_LIVE_STREAM:
        subscribeLiveStream(msg, obj.<String>getData(0), obj.<RCRTCAVStreamType>getData(1),
            obj.<RCRTCLiveCallback>getData(2));
        break;
      // nothing to leave
      case EVENT_UNSUBSCRIBE_LIVE_STREAM:
        onSuccessCallback(obj.<IRCRTCResultCallback>getData(1));
        break;
      case EVENT_LEAVE_ROOM:
        onSuccessCallback(obj.<IRCRTCResultCallback>getData());
        break;
      // steps of a join that ended already
      case EVENT_JOIN_ROOM_SUCCESS:
      case EVENT_JOIN_ROOM_FAILED:
      case EVENT_JOIN_CHAT_ROOM_SUCCESS:
      case EVENT_JOIN_CHAT_ROOM_FAILED:
      case EVENT_GET_CHAT_ROOM_KV_SUCCESS:
        onStaleJoinStep(msg, obj);
        break;
      default:
        if (handleCommon(msg, obj)) {
          break;
        }
        // A room call without a room fails instead of waiting forever.
        return failCallback(msg, obj, RTCErrorCode.RongRTCCodeNotInRoom);
    }
    return true;
  }

  /**
   * Handled alike while idle and for a room state that left them: settings that the core keeps
   * between rooms, and late events of a room or session that is gone.
   */
  private boolean handleCommon(Message msg, MsgObjectWraper obj) {
    switch (msg.what) {
      case EVENT_REGISTER_STATUS_REPORT:
        // Without a core, the listener change is dropped.
        if (getRTCCore() != null) {
          getRTCCore().setRTCStatusReportListener(obj.<IRCRTCStatusReportListener>getData());
        }
        break;
      case EVENT_UNREGISTER_STATUS_REPORT:
        if (getRTCCore() != null) {
          getRTCCore().setRTCStatusReportListener(null);
        }
        break;
      case EVENT_CHANGE_AUDIO_BITRATE:
        RCRTCParamsType.AudioQuality audioQuality = obj.getData();
        if (audioQuality != null && mEngine.mConfig != null) {
          // The bitrate is kept in the config and used by the next room.
          mEngine.mConfig.audioBitrate.setLocalValue(audioQuality.getBitrate());
        }
        break;
      case EVENT_CHANGE_CHANGE_AUDIO_CONSTRAINTS:
        MediaConstraints audioConstraints = obj.getData();
        if (audioConstraints != null && getRTCCore() != null) {
          getRTCCore().updateAudioConstraints(audioConstraints);
        }
        break;
      // Sync events come for any chat room; only a live join waits for one.
      case EVENT_CHAT_ROOM_KV_SYNC:
      // tracks, frames, KV changes, stream changes, room messages and reconnects of a room or
      // session that is gone
      case EVENT_CONNECTION_ADD_TRACK:
      case EVENT_OTHER_ROOM_CONNECTED_ERROR:
      case EVENT_CHAT_ROOM_KV_UPDATE:
      case EVENT_CHAT_ROOM_KV_REMOVE:
      case EVENT_CHANGE_VIDEO_SIZE:
      case EVENT_MODIFY_RESOURCE:
      case EVENT_FIRST_FRAME_RENDERED:
      case EVENT_CREATE_EGLFAILED:
      case EVENT_RESUBSCRIBE_STREAMS_SUCCESS:
      case EVENT_RESUBSCRIBE_STREAMS_FAILED:
      case EVENT_RECEIVED_MESSAGE:
      case EVENT_RECONNECT:
      case EVENT_RECONNECT_SUCCESS:
      case EVENT_RECONNECT_FAILED:
      case EVENT_REJOIN_ROOM:
      case EVENT_REJOIN_ROOM_SUCCESS:
      case EVENT_EXCEPTIONAL_QUIT_ROOM:
        FinLog.d(TAG, "dropped: " + msg.what);
        break;
      default:
        return false;
    }
    return true;
  }

  /**
   * What InRoom, Audience or Observer left NOT_HANDLED.
   */
  private boolean handleForRoomState(Message msg, MsgObjectWraper obj) {
    switch (msg.what) {
      case EVENT_INIT:
      case EVENT_IM_LOGIN:
      case EVENT_IM_CONNECTED:
        break;
      case EVENT_IM_SIGN_OUT:
        // Only InRoom acts on a sign-out; the others keep running until left.
        FinLog.w(TAG, "IM signed out in " + getCurrentState().getName());
        break;
      case EVENT_JOIN_ROOM:
        // The callback of a join is at index 2, while that of a join to another room is at index
        // 1.
        onFailedCallback(RTCErrorCode.RongRTCCodeJoinRepeatedRoom, obj.<IRCRTCFailedCallback>getData(2));
        break;
      case EVENT_JOIN_OTHER_ROOM:
        onFailedCallback(RTCErrorCode.NOT_JOINED_MAIN_ROOM, obj.<IRCRTCFailedCallback>getData(1));
        break;
      // Audience resubscribed after a change of the live streams (HandleChatRoomKVTools); like a
      // reconnect, success is only logged and a failure is an engine error.
      case EVENT_RESUBSCRIBE_STREAMS_SUCCESS:
        FinLog.d(TAG, "resubscribeStreams onSuccess");
        break;
      case EVENT_RESUBSCRIBE_STREAMS_FAILED:
        RTCErrorCode errorCode = obj.getData(0);
        FinLog.e(TAG, "resubscribeStreams onFailed: " + errorCode);
        ReportUtil.libError(ReportUtil.TAG.RESUBSCRIBESTREAMS, "code",
            errorCode != null ? errorCode.getValue() : -1);
        // A failed resubscription is raised as a reconnect error of the engine.
        mEngine.engineError(RTCErrorCode.RECONNECT_ERROR);
        break;
      // nothing to leave: watching a live URL is not a room, and no live URL is watched in one
      case EVENT_UNSUBSCRIBE_LIVE_STREAM:
        onSuccessCallback(obj.<IRCRTCResultCallback>getData(1));
        break;
      case EVENT_LEAVE_ROOM:
        onSuccessCallback(obj.<IRCRTCResultCallback>getData());
        break;
      case EVENT_JOIN_ROOM_SUCCESS:
      case EVENT_JOIN_ROOM_FAILED:
      case EVENT_JOIN_CHAT_ROOM_SUCCESS:
      case EVENT_JOIN_CHAT_ROOM_FAILED:
      case EVENT_GET_CHAT_ROOM_KV_SUCCESS:
        onStaleJoinStep(msg, obj);
        break;
      default:
        if (handleCommon(msg, obj)) {
          break;
        }
        return failCallback(msg, obj, RTCErrorCode.ILLEGALSTATE);
    }
    return true;
  }

  private boolean handleWhileJoining(Message msg, MsgObjectWraper obj) {
    switch (msg.what) {
      case EVENT_INIT:
      // During a join these are ignored, not deferred.
      case EVENT_IM_LOGIN:
      case EVENT_IM_CONNECTED:
        break;
      case EVENT_JOIN_ROOM_SUCCESS:
        // The task is not compared here; onJoinRoomSuccess() leaves the IM room again if the task
        // is not the current one.
        onJoinRoomSuccess(obj.<JoinTask>getData(0), obj.<List<RTCUser>>getData(1),
            obj.<Object[]>getData(2));
        break;
      case EVENT_JOIN_ROOM_FAILED:
        JoinTask failedTask = obj.getData(0);
        if (failedTask != mJoinTask) {
          onStaleJoinStep(msg, obj);
          break;
        }
        failJoin(failedTask, obj.<RTCErrorCode>getData(1));
        break;
      case EVENT_JOIN_CHAT_ROOM_SUCCESS:
        JoinTask joinedTask = obj.getData();
        if (joinedTask != mJoinTask) {
          onStaleJoinStep(msg, obj);
          break;
        }
        joinedTask.chatRoomJoined = true;
        fetchChatRoomEntries(joinedTask);
        break;
      case EVENT_JOIN_CHAT_ROOM_FAILED:
        JoinTask chatRoomTask = obj.getData(0);
        if (chatRoomTask != mJoinTask) {
          onStaleJoinStep(msg, obj);
          break;
        }
        failJoin(chatRoomTask, obj.<RTCErrorCode>getData(1));
        break;
      case EVENT_CHAT_ROOM_KV_SYNC:
        String chatRoomId = obj.getData();
        // A sync for any other chat room is dropped here, not deferred.
        if (TextUtils.equals(chatRoomId, mJoinTask.chatRoomId)) {
          mJoinTask.kvSynced = true;
          fetchChatRoomEntries(mJoinTask);
        }
        break;
      case EVENT_GET_CHAT_ROOM_KV_SUCCESS:
        JoinTask entriesTask = obj.getData(0);
        if (entriesTask != mJoinTask) {
          onStaleJoinStep(msg, obj);
          break;
        }
        onChatRoomEntries(entriesTask, obj.<Map<String, String>>getData(1));
        break;
      default:
        // handled once the join has ended, by the room state or here
        mEngine.deferMessage(msg);
        break;
    }
    return true;
  }

  // ---------------------------------------------------------------------------------------------
  // join
  // ---------------------------------------------------------------------------------------------

  private void joinRoom(String roomId, RCRTCRoomConfig config,
                        IRCRTCResultDataCallback<RCRTCRoom> callback) {
    if (config == null) {
      config = RCRTCRoomConfig.Builder.create().build();
    }
    RTCErrorCode error = checkJoinRoom(roomId, config);
    if (error != null) {
      FinLog.e(TAG, "joinRoom failed: roomId=" + roomId + " , code=" + error.getValue());
      onFailedCallback(error, callback);
      return;
    }
    JoinTask task = new JoinTask(roomId, config, callback);
    // This is set before the request is sent, so every later message is deferred until the join
    // ends.
    mJoinTask = task;
    FinLog.i(TAG, "joinRoom: roomId=" + roomId + " , roomType=" + config.getRoomType()
        + " , role=" + config.getLiveRole() + " , userId=" + mEngine.mUserId);
    if (task.isAudience()) {
      joinChatRoom(task);
    } else {
      joinRTCRoom(task);
    }
  }

  private RTCErrorCode checkJoinRoom(String roomId, RCRTCRoomConfig config) {
    if (TextUtils.isEmpty(roomId) || roomId.length() > MAX_ROOM_ID_LENGTH
        || !roomId.matches(ROOM_ID_REGEX) || config.getRoomType() == null) {
      return RTCErrorCode.RongRTCCodeParameterError;
    }
    if (!SignalManager.getInstance().imSignalIsConnected()) {
      return RTCErrorCode.RongRTCCodeSignalServerNotConnect;
    }
    if (mEngine.mRoom != null) {
      return RTCErrorCode.RongRTCCodeJoinRepeatedRoom;
    }
    if (TextUtils.isEmpty(mEngine.mUserId)) {
      return RTCErrorCode.RongRTCCodeIMError;
    }
    // the navigation (VoIP info) names the media servers
    if (!SignalManager.getInstance().voipIsEnable()) {
      FinLog.e(TAG, "Can't get VoIP info: please check whether is VoIP service available!!");
      return RTCErrorCode.RongRTCCodeVoIPNotAvailable;
    }
    if (getRTCCore() == null) {
      return RTCErrorCode.ILLEGALSTATE;
    }
    return null;
  }

  private void joinRTCRoom(final JoinTask task) {
    // Without an engine config the microphone counts as enabled.
    boolean isOpenMic = mEngine.mConfig == null || mEngine.mConfig.isMicrophoneEnable();
    SignalManager.getInstance().joinRoom(task.roomId, task.config.getRoomType(), isOpenMic,
        new IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]>() {
          @Override
          public void onSuccess(List<RTCUser> users, Object[] data) {
            sendMessage(EVENT_JOIN_ROOM_SUCCESS, task, users, data);
          }

          @Override
          public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {
            sendMessage(EVENT_JOIN_ROOM_FAILED, task, RTCErrorCode.valueOf(coreErrorCode.getValue()));
          }
        });
  }

  /**
   * Join result data: [0] RTC token, [1] room session id, [2] the room's PK entries.
   */
  private void onJoinRoomSuccess(JoinTask task, List<RTCUser> users, Object[] data) {
    // This is a success for an earlier join that already failed or timed out, arriving during a
    // newer join. The room joined after all is left.
    if (task != mJoinTask) {
      leaveIMRoom(task.roomId);
      return;
    }
    // The task is cleared first, so nothing more is deferred, whether building the room succeeds
    // or fails.
    mJoinTask = null;
    String roomId = task.roomId;
    RCRTCRoomType roomType = task.config.getRoomType();
    String rtcToken = null;
    String sessionId = null;
    Map<?, ?> pkEntries = null;
    if (data != null) {
      if (data.length > 0 && data[0] != null) {
        rtcToken = String.valueOf(data[0]);
      }
      if (data.length > 1 && data[1] != null) {
        sessionId = String.valueOf(data[1]);
      }
      if (data.length > 2 && data[2] instanceof Map) {
        pkEntries = (Map<?, ?>) data[2];
      }
    }

    RTCPingManager pingManager = null;
    RCRoomImpl room = null;
    try {
      // The RTC token is replaced only when the join returned one.
      if (!TextUtils.isEmpty(rtcToken)) {
        SignalManager.getInstance().setRtcToken(rtcToken);
      }
      RCLocalUserImpl localUser = new RCLocalUserImpl(mEngine.mUserId, null);
      Map<String, RCRTCRemoteUser> remoteUsers = new LinkedHashMap<>();
      ArrayList<String> otherRoomIds = new ArrayList<>();
      parseMembers(users, localUser.getUserId(), remoteUsers, otherRoomIds);

      pingManager = new RTCPingManager(roomId, mEngine.mContext,
          mEngine.mConfig == null || mEngine.mConfig.isAutoReconnect());
      room = new RCRoomImpl(roomId, roomType, localUser, remoteUsers, sessionId, rtcToken,
          pingManager, mEngine.mCallbackHandler, otherRoomIds);
      MultiRoomManager multiRoomManager = new MultiRoomManager(room, pingManager);
      putPKEntries(multiRoomManager, roomId, pkEntries);

      getRTCCore().initPeerConnection(mEngine.mUserId, SignalManager.getInstance().getMaxStreamCount(),
          new RTCConnectionEvents());
      RongRtcStatMagr.instance.start(roomId, task.config.getLiveRole());

      // The room is published only after every step succeeded, so a failure leaves mEngine.mRoom
      // null.
      mEngine.mRoom = room;
      mEngine.mInRoomState.setMultiRoomManager(multiRoomManager);
    } catch (RuntimeException e) {
      FinLog.e(TAG, "joinRoom: building the room failed: " + e);
      // Once the room exists it is released as a whole; before that, only the ping manager is
      // stopped.
      if (room != null) {
        room.release();
      } else if (pingManager != null) {
        pingManager.stopPing();
      }
      mEngine.mRoom = null;
      leaveIMRoom(roomId);
      onFailedCallback(RTCErrorCode.ILLEGALSTATE, task.callback);
      // replays what was deferred during the join
      transitionTo(this);
      return;
    }
    FinLog.i(TAG, "joinRoom success: roomId=" + roomId + " , sessionId=" + sessionId
        + " , remoteUsers=" + room.getRemoteUsers().size());
    // meetings and live hosts
    transitionTo(mEngine.mInRoomState);
    onSuccessCallback(room, task.callback);
  }

  /**
   * Members other than the local user become remote users, with their published streams
   * ("uris"); a guest who came from another room (its "extra" names that room) is not one of
   * this room's users, only its room id is kept.
   */
  private void parseMembers(List<RTCUser> users, String localUserId,
                            Map<String, RCRTCRemoteUser> remoteUsers, List<String> otherRoomIds) {
    if (RongRTCUtils.isEmpty(users)) {
      return;
    }
    for (RTCUser user : users) {
      String uid = user.getUid();
      if (TextUtils.isEmpty(uid) || TextUtils.equals(uid, localUserId)) {
        continue;
      }
      Map<String, String> userData = user.getData();
      String uris = null;
      if (userData != null) {
        uris = userData.get("uris");
        String sourceRoomId = RongRTCUtils.getUserProfile(userData.get("extra"));
        if (!TextUtils.isEmpty(sourceRoomId)) {
          // Source room ids are kept once each, in the order first seen.
          if (!otherRoomIds.contains(sourceRoomId)) {
            otherRoomIds.add(sourceRoomId);
          }
          continue;
        }
      }
      // A user id seen twice keeps only its last entry. The LinkedHashMap keeps the order of the
      // member list.
      remoteUsers.put(uid, RCRemoteUserImpl.parseRemoteUsers(uid, uris));
    }
  }

  /**
   * Only PK entries that involve this room are kept.
   */
  private void putPKEntries(MultiRoomManager multiRoomManager, String roomId, Map<?, ?> pkEntries) {
    if (pkEntries == null || pkEntries.isEmpty()) {
      return;
    }
    for (Map.Entry<?, ?> entry : pkEntries.entrySet()) {
      if (entry.getKey() == null || entry.getValue() == null) {
        continue;
      }
      // Keys and values of any type are taken as strings; entries with a null key or value are
      // skipped.
      PKInfo pkInfo = new PKInfo(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
      if (TextUtils.equals(pkInfo.getInviteeRoomId(), roomId)
          || TextUtils.equals(pkInfo.getInviterRoomId(), roomId)) {
        multiRoomManager.getRoomAttributesElement().put(pkInfo);
      } else {
        FinLog.w(TAG, "Not part of the PK list. key :" + entry.getKey());
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // live audience: the chat room RC_CRI_<roomId> and its KV entries
  // ---------------------------------------------------------------------------------------------

  private void joinChatRoom(final JoinTask task) {
    task.chatRoomId = RCConsts.CHAT_ROOM_ID_PREFIX + task.roomId;
    // The timeout reuses the failure event with the same [task, error] shape, so it takes the same
    // path as a real failure. cancelTimeout() removes it through this array, so it must stay the
    // same object.
    task.timeoutPayload = new Object[] {task, RTCErrorCode.JOIN_CHAT_ROOM_TIMEOUT};
    Message timeout = mEngine.obtainMessage();
    timeout.what = EVENT_JOIN_CHAT_ROOM_FAILED;
    timeout.obj = task.timeoutPayload;
    // The timer starts before the chat room is joined. The 10 seconds cover the join, the KV sync
    // and the fetch of the entries together.
    mEngine.getHandler().sendMessageDelayed(timeout, JOIN_CHAT_ROOM_TIMEOUT_MILLIS);
    SignalManager.getInstance().joinChatRoom(task.chatRoomId, new IRCRTCResultCallback() {
      @Override
      public void onSuccess() {
        sendMessage(EVENT_JOIN_CHAT_ROOM_SUCCESS, task);
      }

      @Override
      public void onFailed(RTCErrorCode errorCode) {
        sendMessage(EVENT_JOIN_CHAT_ROOM_FAILED, task, errorCode);
      }
    });
  }

  /**
   * Runs once the chat room is joined and its KV entries are synchronised, in either order.
   */
  private void fetchChatRoomEntries(final JoinTask task) {
    if (!task.chatRoomJoined || !task.kvSynced || task.fetchingEntries) {
      return;
    }
    // A repeated KV sync does not start a second fetch for the same task.
    task.fetchingEntries = true;
    SignalManager.getInstance().getAllChatRoomEntries(task.chatRoomId,
        new IRCRTCResultDataCallback<Map<String, String>>() {
          @Override
          public void onSuccess(Map<String, String> entries) {
            sendMessage(EVENT_GET_CHAT_ROOM_KV_SUCCESS, task, entries);
          }

          @Override
          public void onFailed(RTCErrorCode errorCode) {
            // A failed fetch is reported as a chat room failure, so failJoin() quits the chat room
            // and ends the join.
            sendMessage(EVENT_JOIN_CHAT_ROOM_FAILED, task, errorCode);
          }
        });
  }

  /**
   * The hosts (RC_ANCHOR_LIST) are the room's users; the mixed live streams (RC_RES_*) belong to
   * the virtual live user. Users and streams present at the join raise no events.
   */
  private void onChatRoomEntries(JoinTask task, Map<String, String> entries) {
    cancelTimeout(task);
    mJoinTask = null;
    if (entries == null) {
      // Without entries the room has no hosts, no session id and no live streams.
      entries = new HashMap<>();
    }
    RCRoomImpl room = null;
    try {
      RCLocalUserImpl localUser = new RCLocalUserImpl(mEngine.mUserId, null);
      // An audience room has no RTC token, ping manager or other rooms.
      room = new RCRoomImpl(task.roomId, task.config.getRoomType(), localUser,
          parseAnchors(entries.get(KEY_ANCHOR_LIST)), entries.get(KEY_SESSION_ID), null, null,
          mEngine.mCallbackHandler, null);
      String resource = null;
      for (Map.Entry<String, String> entry : entries.entrySet()) {
        if (entry.getKey() != null && entry.getKey().startsWith(KEY_RESOURCE_PREFIX)
            && !TextUtils.isEmpty(entry.getValue())) {
          // Only the first non-empty RC_RES_ entry is used; which one comes first depends on the
          // map's order.
          resource = entry.getValue();
          break;
        }
      }
      if (!TextUtils.isEmpty(resource)) {
        HandleChatRoomKVTools.updateLiveStreams(room, resource, null);
      }
      getRTCCore().initPeerConnection(mEngine.mUserId, SignalManager.getInstance().getMaxStreamCount(),
          new RTCConnectionEvents());
      RongRtcStatMagr.instance.start(task.roomId, RCRTCLiveRole.AUDIENCE);
    } catch (JSONException | RuntimeException e) {
      FinLog.e(TAG, "joinRoom as audience: building the room failed: " + e);
      if (room != null) {
        room.release();
      }
      SignalManager.getInstance().quitChatRoom(task.chatRoomId, null);
      onFailedCallback(RTCErrorCode.ILLEGALSTATE, task.callback);
      transitionTo(this);
      return;
    }
    mEngine.mRoom = room;
    FinLog.i(TAG, "joinRoom as audience success: roomId=" + task.roomId + " , sessionId="
        + room.getSessionId() + " , liveStreams=" + room.getLiveStreams().size());
    transitionTo(mEngine.mAudienceState);
    onSuccessCallback(room, task.callback);
  }

  private Map<String, RCRTCRemoteUser> parseAnchors(String anchorList) throws JSONException {
    Map<String, RCRTCRemoteUser> anchors = new LinkedHashMap<>();
    if (TextUtils.isEmpty(anchorList)) {
      return anchors;
    }
    JSONArray array = new JSONArray(anchorList);
    for (int i = 0; i < array.length(); i++) {
      String userId = array.optString(i);
      // Empty ids are skipped, and a repeated id keeps its first place.
      if (!TextUtils.isEmpty(userId) && !anchors.containsKey(userId)) {
        anchors.put(userId, new RCRemoteUserImpl(userId, ""));
      }
    }
    return anchors;
  }

  private void cancelTimeout(JoinTask task) {
    if (task.timeoutPayload != null) {
      mEngine.getHandler().removeMessages(EVENT_JOIN_CHAT_ROOM_FAILED, task.timeoutPayload);
    }
  }

  /**
   * Fails the join, leaves the chat room if one was being joined, and replays what was deferred.
   */
  private void failJoin(JoinTask task, RTCErrorCode errorCode) {
    cancelTimeout(task);
    mJoinTask = null;
    if (errorCode == null) {
      errorCode = RTCErrorCode.UnknownError;
    }
    FinLog.e(TAG, "joinRoom failed: roomId=" + task.roomId + " , code=" + errorCode.getValue());
    // For an audience join, the chat room is quit whether or not joining it had finished.
    if (task.chatRoomId != null) {
      SignalManager.getInstance().quitChatRoom(task.chatRoomId, null);
    }
    onFailedCallback(errorCode, task.callback);
    transitionTo(this);
  }

  /**
   * A step of a join that has already ended (failed or timed out): a room or chat room that was
   * joined after all is left again, unless a newer join or the current room uses that chat room.
   */
  private void onStaleJoinStep(Message msg, MsgObjectWraper obj) {
    // EVENT_JOIN_CHAT_ROOM_SUCCESS carries the task alone; the other steps carry an array with the
    // task first.
    Object first = msg.obj instanceof Object[] ? obj.getData(0) : obj.getData();
    if (!(first instanceof JoinTask)) {
      return;
    }
    JoinTask task = (JoinTask) first;
    FinLog.w(TAG, "stale join step " + msg.what + " for room " + task.roomId);
    // Stale failures and timeouts need nothing more: only a room that was actually joined is left.
    if (msg.what == EVENT_JOIN_ROOM_SUCCESS) {
      leaveIMRoom(task.roomId);
    } else if (msg.what == EVENT_JOIN_CHAT_ROOM_SUCCESS && task.chatRoomId != null && !isChatRoomInUse(task.chatRoomId)) {
      SignalManager.getInstance().quitChatRoom(task.chatRoomId, null);
    }
  }

  private boolean isChatRoomInUse(String chatRoomId) {
    if (mJoinTask != null) {
      return TextUtils.equals(mJoinTask.chatRoomId, chatRoomId);
    }
    return getCurrentState() == mEngine.mAudienceState && mEngine.mRoom != null
        && TextUtils.equals(RCConsts.CHAT_ROOM_ID_PREFIX + mEngine.mRoom.getRoomId(), chatRoomId);
  }

  /**
   * Only the IM side knows a room that was just joined (the media server is first reached by a
   * publish or subscribe), so leaving it there is enough.
   */
  private void leaveIMRoom(String roomId) {
    SignalManager.getInstance().sendleaveOtherRoomMessage(roomId, null);
  }

  // ---------------------------------------------------------------------------------------------
  // live URL (observer)
  // ---------------------------------------------------------------------------------------------

  /**
   * The observer state subscribes once it has the URL; 5000 is handled there again.
   */
  private void subscribeLiveStream(Message msg, String liveUrl, RCRTCAVStreamType avStreamType,
                                   RCRTCLiveCallback callback) {
    if (TextUtils.isEmpty(liveUrl) || avStreamType == null) {
      onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callback);
      return;
    }
    // If the peer connection cannot be set up, the state stays idle and only the callback fails.
    try {
      getRTCCore().initPeerConnection(mEngine.mUserId, SignalManager.getInstance().getMaxStreamCount(),
          new RTCConnectionEvents());
    } catch (RuntimeException e) {
      FinLog.e(TAG, "subscribeLiveStream: initPeerConnection failed: " + e);
      onFailedCallback(RTCErrorCode.ILLEGALSTATE, callback);
      return;
    }
    mEngine.mObserverState.setLiveParams(avStreamType, liveUrl, callback);
    // The message is deferred before the transition, so the observer state receives 5000 together
    // with the parameters set just above.
    mEngine.deferMessage(msg);
    transitionTo(mEngine.mObserverState);
  }

  // ---------------------------------------------------------------------------------------------

  /**
   * Fails the result callback carried by the message, if there is one.
   */
  private boolean failCallback(Message msg, MsgObjectWraper obj, RTCErrorCode errorCode) {
    // A room message (3306) carries the IM send callback: it was sent to no room.
    if (msg.what == EVENT_SEND_IMSIGNAL) {
      final IRongCoreCallback.ISendMessageCallback sendCallback = obj.getData(1);
      if (sendCallback != null) {
        postCallback(new Runnable() {
          @Override
          public void run() {
            sendCallback.onError(null, IRongCoreEnum.CoreErrorCode.RC_RTC_NOT_IN_ROOM);
          }
        });
      }
      return true;
    }
    IRCRTCFailedCallback callback = RTCEngineImpl.findFailedCallback(obj.getData());
    if (callback == null) {
      return false;
    }
    FinLog.e(TAG, "event " + msg.what + " in " + getCurrentState().getName() + ": " + errorCode.getReason());
    onFailedCallback(errorCode, callback);
    return true;
  }

  @Override
  public String getName() {
    return TAG;
  }

  private static final class JoinTask {
    final String roomId;
    final RCRTCRoomConfig config;
    final IRCRTCResultDataCallback<RCRTCRoom> callback;
    String chatRoomId;
    Object[] timeoutPayload;
    boolean chatRoomJoined;
    boolean kvSynced;
    boolean fetchingEntries;

    JoinTask(String roomId, RCRTCRoomConfig config, IRCRTCResultDataCallback<RCRTCRoom> callback) {
      this.roomId = roomId;
      this.config = config;
      this.callback = callback;
    }

    /**
     * A live audience watches the hosts' mixed stream from the chat room and does not join the
     * RTC room itself.
     */
    boolean isAudience() {
      // A meeting never counts as an audience, whatever live role the config holds.
      return config.getRoomType() != RCRTCRoomType.MEETING
          && config.getLiveRole() == RCRTCLiveRole.AUDIENCE;
    }
  }
}
