/*
 * Keeps RTC heartbeats going for a main room and any extra rooms, and reconciles a room's remote
 * users and their streams against a fresh user list from the server. A Timer sends one batched
 * heartbeat every 10 seconds for every room id held in the concurrent map. The IM library reports
 * each room's result through a listener, which counts consecutive failures per room in
 * HeartbeatInfo. Depending on the room, the failure count, the error code and the auto-reconnect
 * flag, these results become engine messages for reconnecting, rejoining, quitting, or dropping an
 * extra room. onNotify replaces the set of pinged rooms while keeping their counters, and
 * diffUsers, which must run on the engine thread, fires join, leave, publish, unpublish and mute
 * callbacks on the room's listener.
 */
package cn.rongcloud.rtc.module;

import static cn.rongcloud.rtc.engine.RCEvent.*;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCRemoteUserImpl;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.engine.tools.IRoomIdChangeListener;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRTCHeartbeatListener;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.IRongCoreListener;
import io.rong.imlib.IRongCoreRTCCallback;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.model.RTCUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 维护心跳，检测连接状态
 */

public class RTCPingManager implements IRoomIdChangeListener {
    private static final String TAG = "RTCPingManager";
    /**
     * Per-room heartbeat state keyed by room id. The keys are exactly the rooms pinged on the next
     * tick. The timer thread reads the keys while the heartbeat callback and onNotify write them,
     * which is why a concurrent map is used.
     */
    private Map<String, HeartbeatInfo> mRoomIdConcurrentHashMap = new ConcurrentHashMap<String, HeartbeatInfo>();

    private String mMainRoomId;
    private Timer pingTimer;
    private static final int PING_PERIOD = 10 * 1000;
    /**
     * Scratch buffer and array reused on every tick; only the timer task writes them.
     */
    private StringBuffer stringBuffer_PING = new StringBuffer();
    private String[] roomIdArray = null;
    private int roomIdArrayCount = 0;
    private Context mContext;
    private boolean mEnableAutoReconnect;

    /**
     * Seeds the map with the main room and starts pinging at once, so construction itself causes
     * the first heartbeat to be sent with zero delay.
     */
    public RTCPingManager(String mainRoomId, Context context, boolean enableAutoReconnect) {
        this.mMainRoomId = mainRoomId;
        this.mContext = context;
        this.mEnableAutoReconnect = enableAutoReconnect;
        mRoomIdConcurrentHashMap.clear();
        this.mRoomIdConcurrentHashMap.put(mainRoomId, new HeartbeatInfo(0, 0));
        startPing();
    }


    /**
     * Cancels any earlier timer before making a new one, so a repeated call does not leave an
     * older schedule running.
     */
    private void startPing() {
        if (this.pingTimer == null) {
            this.pingTimer = new Timer();
        } else {
            pingTimer.cancel();
            pingTimer = new Timer();
        }
        setRTCHeartbeatListener(new IHeartbeatListener() {
            @Override
            public void onSuccess(String roomId) {
                // The error and count are read before clearHearbeatInfo resets them, because the
                // decisions below depend on the state the room had before this success.
                int mPingErrorCode = getPINGErrorCode(roomId);
                int mPingFailedCount = getPingFailedCount(roomId);
                if (mPingErrorCode != 0) {
                    FinLog.e(TAG, "sendRTCPing.Success : " + " mPingErrorCode : " + mPingErrorCode + " , roomId :" + roomId + " , MainRoomId :" + mMainRoomId);
                } else {
                    FinLog.v(TAG, "sendRTCPing.Success : " + roomId + " , MainRoomId :" + mMainRoomId);
                }
                clearHearbeatInfo(roomId);
                // An extra room whose count had reached 4 or more, and whose last error was
                // channel-invalid or response-timeout, is reported and dropped even though this
                // ping succeeded. For the main room, a last error of either of those two codes
                // posts EVENT_RECONNECT whatever the count was.
                if (mPingFailedCount >= 4 && !TextUtils.equals(roomId, mMainRoomId)) {
                    if (mPingErrorCode == IRongCoreEnum.CoreErrorCode.RC_NET_CHANNEL_INVALID.getValue() || mPingErrorCode == IRongCoreEnum.CoreErrorCode.RC_MSG_RESP_TIMEOUT.getValue()) {
                        otherRoomConnectedError(roomId, mPingErrorCode);
                    }
                } else if (TextUtils.equals(roomId, mMainRoomId)) {
                    if (mPingErrorCode == IRongCoreEnum.CoreErrorCode.RC_NET_CHANNEL_INVALID.getValue() || mPingErrorCode == IRongCoreEnum.CoreErrorCode.RC_MSG_RESP_TIMEOUT.getValue()) {
                        RTCEngineImpl.getInstance().sendMessage(EVENT_RECONNECT);
                    }
                }
            }

            @Override
            public void onFailed(RTCErrorCode rtCErrorCode, String roomId) {
                // For a room already in the map, updateHeartbeatInfo increments the count before
                // it is read back here, so the first failure yields 1. A room missing from the map
                // gets a new entry with count 0.
                int error = rtCErrorCode.getValue();
                updateHeartbeatInfo(roomId, error);
                int pingFailedCount = getPingFailedCount(roomId);
                FinLog.e(TAG, "sendRTCPing() error =  " + error + " , pingFailedCount :" + pingFailedCount + " ," + " netWorkAvailable = " + isNetWorkAvailable() + " ,IM connectionStatus = " + RongCoreClient.getInstance().getCurrentConnectionStatus() + " , roomID :" + roomId + " , EnableAutoReconnect :" + mEnableAutoReconnect + " , MainRoomId ：" + mMainRoomId);
                // Extra rooms are dropped on the fourth consecutive failure; counts 1 to 3 are
                // only logged. The main room never takes this branch.
                if (pingFailedCount >= 4 && !TextUtils.equals(roomId, mMainRoomId)) {
                    otherRoomConnectedError(roomId, error);
                } else {
                    if (TextUtils.equals(roomId, mMainRoomId)) {
                        // With auto-reconnect on, main-room failures never lead to a quit. A
                        // rejoin is requested only when the IM connection is CONNECTED and the
                        // error is 40001 or RongRTCCodeNoMatchedRoom, and the counter is reset
                        // first so later failures count from zero. Other errors only accumulate.
                        if (mEnableAutoReconnect) {
                            if (RongCoreClient.getInstance().getCurrentConnectionStatus() == IRongCoreListener.ConnectionStatusListener.ConnectionStatus.CONNECTED && (rtCErrorCode.getValue() == 40001 || rtCErrorCode.getValue() == RTCErrorCode.RongRTCCodeNoMatchedRoom.getValue())) {
                                clearHearbeatInfo(roomId);
                                RTCEngineImpl.getInstance().sendMessage(EVENT_REJOIN_ROOM);
                            }
                        } else if (pingFailedCount >= 4) {
                            clearHearbeatInfo(roomId);
                            FinLog.e(TAG, "The number of heartbeats has arrived.");
                            stopPing();
                            ReportUtil.libError(ReportUtil.TAG.EXCEPTIONALLEAVEROOM, "roomId", mMainRoomId);
                            RTCEngineImpl.getInstance().sendMessage(EVENT_EXCEPTIONAL_QUIT_ROOM);
                        }
                    }
                }
            }
        });
        // The task runs first with no delay, then every PING_PERIOD (10000 ms), on the Timer's own
        // background thread.
        pingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Snapshots the keys on each tick, so an onNotify or removal during the round does
                // not affect it. All rooms go out in a single SendRTCHeartbeat call.
                roomIdArray = mRoomIdConcurrentHashMap.keySet().toArray(new String[mRoomIdConcurrentHashMap.keySet().size()]);
                roomIdArrayCount = roomIdArray.length;
                if (roomIdArray == null || roomIdArrayCount == 0) {
                    FinLog.e(TAG, "Room number is empty.");
                    return;
                }
                // Builds a log line of the form "[a, b]" from the snapshot; it is used only for
                // logging.
                stringBuffer_PING.setLength(0);
                stringBuffer_PING.append("[");
                for (int index = 0; index < roomIdArrayCount; index++) {
                    stringBuffer_PING.append(roomIdArray[index]);
                    if (index != roomIdArrayCount - 1) {
                        stringBuffer_PING.append(", ");
                    }
                }
                stringBuffer_PING.append(']');
                FinLog.d(TAG, "sendRTCPing : " + stringBuffer_PING.toString());
                IMLibRTCClient.getInstance().SendRTCHeartbeat(roomIdArray);
            }
        }, 0, PING_PERIOD);
    }

    /**
     * Posts EVENT_OTHER_ROOM_CONNECTED_ERROR with the room id and error, then removes the room so
     * later ticks stop pinging it. A heartbeat result that arrives for this room afterward puts it
     * back into the map through clearHearbeatInfo or updateHeartbeatInfo.
     */
    private void otherRoomConnectedError(String roomId, int error) {
        FinLog.v(TAG, "sendRTCPing.otherRoomConnectedError : " + roomId);
        ReportUtil.libError(ReportUtil.TAG.EXCEPTIONALLEAVEOTHERROOM, "roomId", roomId);
        RTCEngineImpl.getInstance().sendMessage(EVENT_OTHER_ROOM_CONNECTED_ERROR, roomId, error);
        if (mRoomIdConcurrentHashMap != null) {
            mRoomIdConcurrentHashMap.remove(roomId);
        }
    }

    /**
     * 重连
     */
    public void reJoinRoom(RCRTCRoomType roomType) {
        // Rejoins mMainRoomId through SignalManager with the true flag. On success it posts
        // EVENT_REJOIN_ROOM_SUCCESS carrying the server's user list; on error it raises
        // RECONNECT_ERROR on the engine. The heartbeat timer keeps running either way.
        ReportUtil.libTask(ReportUtil.TAG.REJOINROOM, "roomId|uid|roomType|liveType", mMainRoomId, RongCoreClient.getInstance().getCurrentUserId(), roomType.getRoomType(), roomType.getMediaType());
        SignalManager.getInstance().joinRoom(mMainRoomId, roomType, true, new IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]>() {
            @Override
            public void onSuccess(List<RTCUser> rtcUsers, Object[] objects) {
                ReportUtil.libRes(ReportUtil.TAG.REJOINROOM, "roomId|code", mMainRoomId, 0);
                RTCEngineImpl.getInstance().sendMessage(EVENT_REJOIN_ROOM_SUCCESS, rtcUsers);
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {
                RTCEngineImpl.getInstance().engineError(RTCErrorCode.RECONNECT_ERROR);
                ReportUtil.libError(ReportUtil.TAG.REJOINROOM, 2, "roomId|code|desc", mMainRoomId, coreErrorCode.getValue(), coreErrorCode.getMessage());
            }
        });
    }

    /**
     * Returns false when there is no active network. Only the failure log uses it.
     */
    private boolean isNetWorkAvailable() {
        ConnectivityManager manager;
        boolean autoConnectivity = false;
        manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null) {
            autoConnectivity = info.isConnected();
        }
        return autoConnectivity;
    }


    /**
     * Can be called more than once; nulling the timer lets startPing create a fresh one. The IM
     * heartbeat listener stays registered, so results for heartbeats already sent can still reach
     * the callbacks.
     */
    public void stopPing() {
        if (pingTimer != null) {
            try {
                pingTimer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            pingTimer = null;
        }
    }

    /**
     * 增量同步处理，不同消息类型分发
     */
    public void diffUsers(RCRoomImpl room, List<RTCUser> newUsers) {
        // Must run on the engine thread, because the room's user and stream lists are changed here
        // with no other locking.
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        List<RCRTCRemoteUser> oldUsers = room.getRemoteUsers();

        // A null or empty list is treated as every remote user having left. Only the report adds
        // one to the old remote-user count.
        int newUserCount = RongRTCUtils.isEmpty(newUsers) ? 0 : newUsers.size();
        ReportUtil.libStatus(ReportUtil.TAG.DIFFDATA, "roomId|oldUsers|newUsers", room.getRoomId(), oldUsers.size() + 1, newUserCount);
        if (newUserCount == 0) {
            // 所有远端用户都已离开
            onUserLeft(room, oldUsers);
        } else {
            // 找出老数据中不存在新数据中用户，触发离开事件
            List<RCRTCRemoteUser> goUsers = new ArrayList<>();
            // Matches by user id with a nested scan, old times new. Any old user whose id is
            // missing from the new list is queued as having left.
            for (RCRTCRemoteUser oldUser : oldUsers) {
                boolean has = false;
                for (RTCUser user : newUsers) {
                    if (user.getUid().equals(oldUser.getUserId())) {
                        has = true;
                        break;
                    }
                }
                if (!has) {
                    goUsers.add(oldUser);
                }
            }
            // 分发新成员和流状态更新
            ArrayList<RCRTCRemoteUser> newRtcUsers = new ArrayList<>();
            String localUserId = room.getLocalUser().getUserId();
            for (RTCUser rtcUser : newUsers) {
                // A user with no data map is skipped entirely: it is neither added nor diffed.
                // Because it is still in newUsers, it does not count as having left either.
                if (rtcUser.getData() == null) {
                    continue;
                }
                // The "uris" entry holds the user's published resources, and parseRemoteUsers
                // turns it into stream objects.
                String streams = (String) rtcUser.getData().get("uris");
                // 同步新用户流
                RCRemoteUserImpl newRtcUser = RCRemoteUserImpl.parseRemoteUsers(rtcUser.getUid(), streams);
                RCRemoteUserImpl oldRtcUser = (RCRemoteUserImpl) room.getRemoteUser(rtcUser.getUid());
                // Known users get a stream diff against what the room already holds. Unknown users
                // are queued as new unless they have the local user's id.
                if (oldRtcUser != null) {
                    // 找到老成员，同步流信息分发回调
                    differStream(oldRtcUser, newRtcUser.getStreams(), oldRtcUser
                                    .getStreams(),
                            room.getEventsListener());
                } else {
                    // 可能是房间内自己客户端，不用管
                    if (!TextUtils.equals(rtcUser.getUid(), localUserId)) {
                        newRtcUsers.add(newRtcUser);
                    }
                }
            }
            // 分发离开用户
            onUserLeft(room, goUsers);

            // 分发新成员
            onAddNewUser(room, newRtcUsers);
        }
    }

    /**
     * 添加新成员，并通知其发布的资源
     */
    private void onAddNewUser(RCRoomImpl room, ArrayList<RCRTCRemoteUser>
            newRtcUsers) {
        // Each user is added to the room before the listener is told, so a callback already sees
        // the user in the room.
        if (RongRTCUtils.isEmpty(newRtcUsers)) {
            return;
        }
        for (RCRTCRemoteUser newRtcUser : newRtcUsers) {
            // 添加到本地
            room.addRemoteUser(newRtcUser);
            ReportUtil.reportRemoteUserResource(true, mMainRoomId, newRtcUser.getUserId(), newRtcUser.getStreams());
            if (room.getEventsListener() != null) {
                // 通知有新成员资源
                room.getEventsListener().onRemoteUserPublishResource(newRtcUser, newRtcUser.getStreams());
            }
        }
    }

    /**
     * 分发有成员离开
     */
    private void onUserLeft(RCRoomImpl room, List<RCRTCRemoteUser> goUsers) {

        if (RongRTCUtils.isEmpty(goUsers)) {
            return;
        }
        for (RCRTCRemoteUser userLeft : goUsers) {
            // The user is removed from the room before onUserLeft fires on the listener.
            room.removeRemoteUser(userLeft.getUserId());
            ReportUtil.libStatus(ReportUtil.TAG.ONREMOTEUSERLEFT, "uid", userLeft.getUserId());
            if (room.getEventsListener() != null) {
                room.getEventsListener().onUserLeft(userLeft);
            }
        }
    }

    /**
     * 对比用户发布的流新增、减少、changed
     */
    private void differStream(RCRemoteUserImpl user, List<RCRTCInputStream> latestStreams, List<RCRTCInputStream> oldStreams, IRCRTCRoomEventsListener listener) {
        // Handles three cases: the latest list is empty, so everything was unpublished; the old
        // list is empty, so everything is new; or both exist and are merged one by one.
        int latestCount = RongRTCUtils.isEmpty(latestStreams) ? 0 : latestStreams.size();
        int oldCount = RongRTCUtils.isEmpty(oldStreams) ? 0 : oldStreams.size();
        ReportUtil.libStatus(ReportUtil.TAG.DIFFSTREAM, "roomId|userId|oldStreams|newStreams", mMainRoomId, user.getUserId(), oldCount, latestCount);
        // Listener and report receive the old list first; the user's streams are cleared after
        // that.
        if (RongRTCUtils.isEmpty(latestStreams)) {
            // 所有流被取消发布
            ReportUtil.reportRemoteUserResource(false, mMainRoomId, user.getUserId(), oldStreams);
            if (listener != null) {
                listener.onRemoteUserUnpublishResource(user, oldStreams);
            }
            // 删除用户所有流信息
            user.clearStream();
        } else if (RongRTCUtils.isEmpty(oldStreams)) {
            // 新流
            for (RCRTCInputStream inputStream : latestStreams) {
                // Streams are added to the user before the publish callback, so the listener sees
                // them on the user.
                user.addStream(inputStream);
            }
            ReportUtil.reportRemoteUserResource(true, mMainRoomId, user.getUserId(), latestStreams);
            if (listener != null) {
                listener.onRemoteUserPublishResource(user, latestStreams);
            }
        } else {
            // 找出已取消发布的流：老流中没有在最新列表里匹配到的
            List<RCRTCInputStream> removedStreams = new ArrayList<>(oldStreams);
            // 增量更新，有新流添加
            List<RCRTCInputStream> newAddRCRTCInputStreams = new ArrayList<>();
            // Streams are matched by tag plus media type, not by stream id, and the first match
            // wins. For example, old [audio A, video A] and latest [video A, video B] give: video
            // A kept, video B added, audio A unpublished.
            for (RCRTCInputStream inputStream : latestStreams) {
                RCInputStreamImpl temp = null;
                for (RCRTCInputStream inputStream1 : oldStreams) {
                    // 根据tag和mediaType
                    if (TextUtils.equals(inputStream1.getTag(), inputStream.getTag()) && inputStream1.getMediaType() == inputStream.getMediaType()) {
                        temp = (RCInputStreamImpl) inputStream1;
                        break;
                    }
                }
                if (temp != null) {
                    // Whatever is still in removedStreams after this loop had no match in the
                    // latest list.
                    removedStreams.remove(temp);
                    // 更新资源状态
                    if (inputStream.getResourceState() != temp.getResourceState()) {
                        // The existing stream object is updated in place. The two callbacks use
                        // opposite sense: audio passes isMute, true when the state is not NORMAL,
                        // while video passes isEnabled, true when the state is NORMAL.
                        temp.setResourceState(inputStream.getResourceState());
                        ReportUtil.libStatus(ReportUtil.TAG.ONREMOTEUSERMODIFYRESOURCE, "modifyMsg", temp.toString());
                        if (listener != null) {
                            if (temp.getMediaType().equals(RCRTCMediaType.AUDIO)) {
                                boolean isMute = !temp.getResourceState().equals(RCRTCResourceState.NORMAL);
                                listener.onRemoteUserMuteAudio(user, temp, isMute);
                            } else if (temp.getMediaType().equals(RCRTCMediaType.VIDEO)) {
                                boolean isEnabled = temp.getResourceState().equals(RCRTCResourceState.NORMAL);
                                listener.onRemoteUserMuteVideo(user, temp, isEnabled);
                            }
                        }
                    }
                    // 他端可能pub-unpub-pub，存在流更新
                    // 更新uri，mediatype和tag上面已处理
                    if (!TextUtils.equals(inputStream.getUri(), temp.getUri())) {

                        // A changed URI is updated on the existing stream without firing any
                        // callback.
                        temp.setUri(inputStream.getUri());
                    }
                } else {
                    // 新流信息,添加成功
                    user.addStream(inputStream);
                    newAddRCRTCInputStreams.add(inputStream);
                }
            }
            // 通知有新流被添加
            if (!RongRTCUtils.isEmpty(newAddRCRTCInputStreams) && listener != null) {
                // The publish report and callback happen only when a listener is set, but the new
                // streams were already added to the user.
                ReportUtil.reportRemoteUserResource(true, mMainRoomId, user.getUserId(), newAddRCRTCInputStreams);
                listener.onRemoteUserPublishResource(user, newAddRCRTCInputStreams);
            }
            // 通知有流被取消发布
            if (!RongRTCUtils.isEmpty(removedStreams)) {
                for (RCRTCInputStream removedStream : removedStreams) {
                    // Removal from the user is keyed by stream id and media type.
                    user.removeStream(removedStream.getStreamId(), removedStream.getMediaType());
                }
                ReportUtil.reportRemoteUserResource(false, mMainRoomId, user.getUserId(), removedStreams);
                if (listener != null) {
                    listener.onRemoteUserUnpublishResource(user, removedStreams);
                }
            }
        }
    }

    private void setRTCHeartbeatListener(IHeartbeatListener callBack) {
        // An error of 0 means success. Any other code is mapped through RTCErrorCode.valueOf
        // before reaching onFailed.
        IMLibRTCClient.getInstance().SetRTCHeartbeatListener(new IRTCHeartbeatListener.Stub() {
            @Override
            public void OnRTCHeartbeat(int error, String roomId) throws RemoteException {
                if (error == 0) {
                    callBack.onSuccess(roomId);
                } else {
                    callBack.onFailed(RTCErrorCode.valueOf(error), roomId);
                }
            }
        });
    }

    @Override
    public void onNotify(String[] roomIds) {
        // A null or empty array is ignored, so this path can never empty the room set.
        if (mRoomIdConcurrentHashMap == null || roomIds == null || roomIds.length <= 0) {
            return;
        }
        // Copies the current state, then rebuilds the map with exactly the given ids, so retained
        // rooms keep their failure counters and unlisted rooms, the main room included, stop being
        // pinged. Between clear and the puts, a timer tick may snapshot an empty or partial key
        // set.
        Map<String, HeartbeatInfo> old = new HashMap<>(mRoomIdConcurrentHashMap.size());
        for (Map.Entry<String, HeartbeatInfo> entry : mRoomIdConcurrentHashMap.entrySet()) {
            old.put(entry.getKey(), entry.getValue());
        }
        mRoomIdConcurrentHashMap.clear();
        for (String roomId : roomIds) {
            HeartbeatInfo info = old.containsKey(roomId) ? old.get(roomId) : null;
            mRoomIdConcurrentHashMap.put(roomId, info != null ? info : new HeartbeatInfo(0, 0));
        }
        old.clear();
    }

    /**
     * 获取心跳错误
     */
    private int getPINGErrorCode(String roomId) {
        // A room that is not in the map reads as error 0.
        int mPingErrorCode = 0;
        HeartbeatInfo heartbeatInfo = mRoomIdConcurrentHashMap.get(roomId);
        if (heartbeatInfo != null) {
            mPingErrorCode = heartbeatInfo.getPingErrorCode();
        }
        return mPingErrorCode;
    }

    /**
     * 获取发送心跳的失败次数
     */
    private int getPingFailedCount(String roomId) {
        // A room that is not in the map reads as zero failures.
        int mPingFailedCount = 0;
        HeartbeatInfo heartbeatInfo = mRoomIdConcurrentHashMap.get(roomId);
        if (heartbeatInfo != null) {
            mPingFailedCount = heartbeatInfo.getPingFailedCount();
        }
        return mPingFailedCount;
    }

    /**
     * For an existing entry, it overwrites the error and adds one to the count. For a missing
     * room, it creates an entry with the error but a count of 0, so that first failure is not
     * counted.
     */
    private void updateHeartbeatInfo(String roomId, int pingErrorCode) {
        HeartbeatInfo heartbeatInfo = mRoomIdConcurrentHashMap.get(roomId);
        if (heartbeatInfo != null) {
            heartbeatInfo.setPingErrorCode(pingErrorCode);
            heartbeatInfo.setPingFailedCount(heartbeatInfo.getPingFailedCount() + 1);
        } else {
            heartbeatInfo = new HeartbeatInfo(pingErrorCode, 0);
            mRoomIdConcurrentHashMap.put(roomId, heartbeatInfo);
        }
    }

    private void clearHearbeatInfo(String roomId) {
        // Replaces the entry with a fresh zeroed object rather than mutating the old one.
        mRoomIdConcurrentHashMap.put(roomId, new HeartbeatInfo(0, 0));
    }

    /**
     * Plain mutable holder with no synchronization. Its fields change only through the heartbeat
     * callbacks and are read by them.
     */
    private class HeartbeatInfo {
        private int pingErrorCode = 0; // 心跳错误
        private int pingFailedCount = 0; // 心跳失败次数

        public HeartbeatInfo(int pingErrorCode, int pingFailedCount) {
            this.pingErrorCode = pingErrorCode;
            this.pingFailedCount = pingFailedCount;
        }

        public int getPingErrorCode() {
            return pingErrorCode;
        }

        public int getPingFailedCount() {
            return pingFailedCount;
        }

        public void setPingErrorCode(int pingErrorCode) {
            this.pingErrorCode = pingErrorCode;
        }

        public void setPingFailedCount(int pingFailedCount) {
            this.pingFailedCount = pingFailedCount;
        }
    }
}
