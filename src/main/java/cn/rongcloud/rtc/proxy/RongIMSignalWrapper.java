/*
 * Manages the signalling side of an RTC session over the IM client: joining and rejoining a room,
 * leaving it, and a periodic heartbeat ping. A join sends the IM join request; its success reads
 * the RTC token and session id, starts the ping, splits the returned users into the local user's
 * leftover streams and remote users, optionally unpublishes the leftovers, and then builds the
 * room in onJoinRoomSuccess. Room id, room type, local user, last ping error and failure count are
 * fields shared between the caller's thread, the ping Timer thread and IM callbacks. A successful
 * ping that follows a recorded error triggers stream resynchronisation through ReConnectTool.
 * Failed pings lead to a rejoin or an exceptional quit. startPing replaces any running timer and
 * stopPing ends it.
 */
package cn.rongcloud.rtc.proxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.callback.JoinRoomCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.media.RongMediaSignalClient;
import cn.rongcloud.rtc.media.RongRTCConnectionClient;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.room.RongRTCRoomConfig;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.RTCUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 信令相关接口
 */

public class RongIMSignalWrapper {
    /**
     * Id of the current room. It is set when a join starts and cleared only after a successful
     * leave; the ping task sends nothing while it is empty, and reJoinRoom reuses it.
     */
    private String roomId;
    /**
     * Room type of the last join, kept so reJoinRoom can repeat the join with the same type.
     */
    private RongRTCRoomConfig.RoomType mRoomType;
    /**
     * Local user taken from CenterManager when a join succeeds; onJoinRoomSuccess passes it into
     * the new RongRTCRoom.
     */
    private RongRTCLocalUser localUser;
    /**
     * Value of the last ping error, where 0 means no pending error; the next successful ping
     * checks it to decide whether streams must be resynchronised.
     */
    private int mPingErrorCode = 0;
    private static final String TAG_2 = "RongIMSignalWrapper";
    /**
     * Consecutive ping failures. Any successful ping resets it to 0, as do the rejoin path and the
     * failure limit path.
     */
    private int pingFailedCount;
    /**
     * Ping interval in milliseconds, 10000, i.e. one ping every ten seconds.
     */
    private static final int PING_PERIOD = 1000 * 10;
    /**
     * Created eagerly; startPing always replaces it with a fresh Timer, and stopPing sets it to
     * null.
     */
    private Timer pingTimer = new Timer();

    /**
     * Joins the RTC room through the IM client and reports the result to callBack, which may be
     * null, from the IM callback thread. isReJion is true only when called from reJoinRoom; it
     * then skips the join task report, because reJoinRoom reports its own, and skips rebuilding
     * the local user's own streams.
     */
    public void sendJoinRoomMessage(final String roomId, final RongRTCRoomConfig.RoomType mRoomType,
                                    final RongRTCRoomConfig.LiveType type, final boolean isReJion, final JoinRoomCallBack callBack) {
        if (!isReJion) { //仅在非重连时启动 进房埋点
            ReportUtil.libTask(ReportUtil.TAG.JOINROOM, "roomId|uid|roomType|liveType", roomId,
                    RongIMClient.getInstance().getCurrentUserId(), mRoomType.value(), type.value());
        }
        // Stored before the asynchronous request so that the ping task and reJoinRoom can use
        // them.
        this.roomId = roomId;
        this.mRoomType = mRoomType;
        IMLibRTCClient.getInstance().joinRTCRoomAndGetData(roomId, mRoomType.value(), type.value(), new IRongCallback.IRTCJoinRoomCallbackEx<String[]>() {
            @Override
            public void onSuccess(List<RTCUser> rtcUsers, String[] extraInfo) {
                // Stays null unless extraInfo carries at least two entries.
                String sid = null;
                localUser = CenterManager.getInstance().getLocalUser();
                if (localUser == null) {  //即使加房成功，但localUser为空，表现为加房失败。
                    ReportUtil.libError(isReJion ? ReportUtil.TAG.REJOINROOM : ReportUtil.TAG.JOINROOM, "roomId|code|desc", roomId, -1, "localUser is Null");
                    if (callBack != null)
                        callBack.onFailed(RTCErrorCode.valueOf(-1));
                    return;
                }
                CenterManager.getInstance().setInRoom(true);
                // extraInfo positions: index 0 is the RTC token handed to the media signal client,
                // and index 1 is the session id; a shorter array simply leaves these unset.
                if (extraInfo != null) {
                    if (extraInfo.length >= 1) {
                        String rtcToken = extraInfo[0];
                        RongMediaSignalClient.getInstance().setRtcToken(rtcToken);
                    }
                    if (extraInfo.length >= 2) {
                        sid = extraInfo[1];
                    }
                }
                // The heartbeat starts as soon as the room is entered, before the user list is
                // parsed and before the caller hears of the result.
                startPing();
                Map<String, RongRTCRemoteUser> remoteUsers = new HashMap<>();
                List<RongRTCAVOutputStream> localAVStreams = null;
                if (rtcUsers != null) {
                    FinLog.d(TAG_2, "RTCUser size : " + rtcUsers.size());
                    // Each user's data map holds its streams under "uris". The entry matching the
                    // current user id describes streams this user still has on the server; every
                    // other entry becomes a remote user keyed by uid, so a repeated uid keeps only
                    // the last entry.
                    for (RTCUser rtcUser : rtcUsers) {
                        String uid = rtcUser.getUid();
                        //获取每一个用户的 json 数据
                        Map<String, String> map = rtcUser.getData();
                        String uris = null;
                        if (map != null) {
                            uris = map.get("uris");
                        }
                        // On a first join the user's own entry is parsed into streams so they can
                        // be unpublished. On a rejoin it is skipped entirely, because the local
                        // resources are refreshed through modifyResource instead.
                        if (localUser != null && localUser.getUserId().equals(uid)) {
                            //是刷新resource ，不再去建立本地流 ，走modifyResource (SID不同，根本不是一个流，不会有服务器回调)
                            if (!isReJion) {
                                //解析本地流
                                localAVStreams = RongRTCLocalUser.parseOutputStreams(uid, uris);
                            }
                        } else {
                            FinLog.v(TAG_2, "json = " + uris);
                            //解析远端流
                            remoteUsers.put(uid, RongRTCRemoteUser.parseRemoteUsers(uid, uris));
                        }
                    }
                }

                // If stale local streams were found, they are unpublished first, and the join
                // completes only after that request returns; otherwise the join completes at once.
                if (localAVStreams != null && !localAVStreams.isEmpty()) {
                    sendUnpublishCmd(localAVStreams, remoteUsers, roomId, sid, isReJion, callBack);
                } else {
                    onJoinRoomSuccess(remoteUsers, roomId, sid, isReJion, callBack);
                }
            }

            // An IM join failure is reported, and its IM error value is converted into an
            // RTCErrorCode for the caller.
            @Override
            public void onError(final RongIMClient.ErrorCode errorCode) {
                ReportUtil.libError(isReJion ? ReportUtil.TAG.REJOINROOM : ReportUtil.TAG.JOINROOM,
                        "roomId|code|desc", roomId, errorCode.getValue(), errorCode.getMessage());
                if (callBack != null)
                    callBack.onFailed(RTCErrorCode.valueOf(errorCode.getValue()));
            }
        });
    }

    /**
     * Wraps each stale local stream in a MediaResourceInfo, encodes them as an
     * UnPublishResourceMessage, and writes it as inner room data with "uris" set to "[]" so this
     * user's stored stream list becomes empty. Success and error both continue to
     * onJoinRoomSuccess, so a failed unpublish never fails the join.
     */
    private void sendUnpublishCmd(List<RongRTCAVOutputStream> localAVStreams, Map<String, RongRTCRemoteUser> remoteUsers, String roomId, String sid, boolean isReJion, JoinRoomCallBack callBack) {
        List<MediaResourceInfo> mriList = new ArrayList<>();
        for (RongRTCAVOutputStream stream : localAVStreams) {
            MediaResourceInfo info = new MediaResourceInfo(stream);
            mriList.add(info);
        }
        UnPublishResourceMessage unPublishResourceMessage = new UnPublishResourceMessage(mriList);
        byte[] data = unPublishResourceMessage.encode();
        // The encoded bytes are turned into a String with the platform default charset.
        String dataString = new String(data);
        IMLibRTCClient.getInstance().rtcPutInnerDatum(roomId, 2, "uris", "[]", "RCRTC:UnpublishResource", dataString, new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                onJoinRoomSuccess(remoteUsers, roomId, sid, isReJion, callBack);
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                onJoinRoomSuccess(remoteUsers, roomId, sid, isReJion, callBack);

            }
        });
    }

    /**
     * Builds the room from the stored localUser, the remote user map and sid. The caller only gets
     * success when the IM client returns non-empty VoIP info; otherwise onFailed receives
     * RongRTCCodeVoIPNotAvailable, although the IM join already succeeded and the ping is already
     * running.
     */
    private void onJoinRoomSuccess(Map<String, RongRTCRemoteUser> remoteUsers, String roomId, String sid, boolean isReJoin,
                                   JoinRoomCallBack callBack) {
        RongRTCRoom mRoom = new RongRTCRoom(roomId, localUser, remoteUsers, sid);
        reportJoinSuccessLog(remoteUsers, roomId, isReJoin);
        if (callBack != null) {
            if (!TextUtils.isEmpty(IMLibRTCClient.getInstance().getVoIPInfo()))
                callBack.onSuccess(mRoom);
            else
                callBack.onFailed(RTCErrorCode.RongRTCCodeVoIPNotAvailable);
        }
    }

    /**
     * Uses the same VoIP info check as onJoinRoomSuccess, so the report matches the outcome the
     * caller is given.
     */
    private void reportJoinSuccessLog(Map<String, RongRTCRemoteUser> remoteUsers, String roomId, boolean isReJoin) {
        if (TextUtils.isEmpty(IMLibRTCClient.getInstance().getVoIPInfo())) {
            ReportUtil.libError(isReJoin ? ReportUtil.TAG.REJOINROOM : ReportUtil.TAG.JOINROOM, RTCErrorCode.RongRTCCodeVoIPNotAvailable, "roomId", roomId);
            return;
        }
        //成功埋点
        ReportUtil.libRes(isReJoin ? ReportUtil.TAG.REJOINROOM : ReportUtil.TAG.JOINROOM, "roomId|code", roomId, 0);
    }

    /**
     * The ping stops before the exit request, so the heartbeat ends even if the exit fails. roomId
     * is cleared only on success; after a failure it still names the old room.
     */
    public void sendLeaveRoomMessage(String roomId, final RongRTCResultCallBack callBack) {
        stopPing();
        IMLibRTCClient.getInstance().exitRTCRoom(roomId, new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                FinLog.d(TAG_2, "exitRTCRoom success ");
                RongIMSignalWrapper.this.roomId = null;
                if (callBack != null)
                    callBack.onSuccess();
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                FinLog.e(TAG_2, "exitRTCRoom error = " + e);
                if (callBack != null)
                    callBack.onFailed(RTCErrorCode.valueOf(e.getValue()));
            }
        });
    }

    public String getCurrentUserId() {
        return RongIMClient.getInstance().getCurrentUserId();
    }

    /**
     * Cancels any previous timer and creates a new one, because a cancelled Timer cannot be
     * scheduled again; this way repeated calls leave only one ping task. The task runs immediately
     * (delay 0) and then every PING_PERIOD on the Timer's own thread.
     */
    private void startPing() {
        if (pingTimer == null) {
            pingTimer = new Timer();
        } else {
            pingTimer.cancel();
            pingTimer = new Timer();
        }
        pingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Skipped once a successful leave has cleared roomId.
                if (!TextUtils.isEmpty(roomId)) {
                    IMLibRTCClient.getInstance().sendRTCPing(roomId, new RongIMClient.OperationCallback() {
                        @Override
                        public void onSuccess() {
                            try {
                                FinLog.v(TAG_2, "sendRTCPing() success.");
                                if (mPingErrorCode != 0) {
                                    FinLog.e(TAG_2, "sendRTCPing() success. mPingErrorCode : " + mPingErrorCode + ", IM SDK_VERSION : 4.0.0.1");
                                }
                                // Resynchronisation runs only when a success follows an
                                // RC_MSG_RESP_TIMEOUT error, or an RC_NET_CHANNEL_INVALID error
                                // while still in the room. The error is reset to 0 first, so the
                                // next success does not repeat the work.
                                if ((CenterManager.getInstance().isInRoom() && mPingErrorCode == RongIMClient.ErrorCode.RC_NET_CHANNEL_INVALID.getValue()) ||
                                        mPingErrorCode == RongIMClient.ErrorCode.RC_MSG_RESP_TIMEOUT.getValue()) {
                                    mPingErrorCode = 0;
                                    //拿到该标记进行重发 SDP
                                    //拿到该标记进行重发 SDP+outerput流 + input流
                                    final List<String> stringList = ReConnectTool.differStream();
                                    if (stringList == null || stringList.size() <= 0) {
                                        FinLog.i(TAG_2, "stringList == null.");
                                        if (CenterManager.getInstance().isInRoom() && RongRTCPubSubClient.getInstance().getRongRTCConnectionClient() != null) {
                                            FinLog.i(TAG_2, "exchangeRemoteSDPAndSyncUserData.");
                                            ReConnectTool.exchangeRemoteSDPAndSyncUserData();
                                        }
                                    } else {
                                        for (int i = 0; i < stringList.size(); i++) {
                                            String sp = stringList.get(i);
                                            FinLog.e(TAG_2, "differStream tag :" + sp);
                                            // The need_Publish tag republishes local streams
                                            // through mediaServerHasChanged. After success it
                                            // fetches user data and then either modifies
                                            // resources, if need_modify_Resource is still in the
                                            // shared list (removing it there), or records the
                                            // current local streams as the old ones.
                                            if ("need_Publish".equals(sp)) {
                                                stringList.remove("need_Publish");
                                                ReConnectTool.mediaServerHasChanged(true, new RongRTCResultUICallBack() {
                                                    @Override
                                                    public void onUiSuccess() {
                                                        FinLog.v(TAG_2, "Reconnect . publishResource->onUiSuccess");
                                                        ReConnectTool.getRTCUserData();
                                                        if (stringList.contains("need_modify_Resource")) {
                                                            stringList.remove("need_modify_Resource");
                                                            ReConnectTool.modifyResource();
                                                        } else if (CenterManager.getInstance().getLocalUser() != null) {
                                                            CenterManager.getInstance().changeOldLocalAvStreams(CenterManager.getInstance().getLocalUser().getLocalAVStreams());
                                                        }
                                                    }

                                                    @Override
                                                    public void onUiFailed(RTCErrorCode errorCode) {
                                                        FinLog.e(TAG_2, "Reconnect . publishResource->onUiFailed :" + errorCode);
                                                    }
                                                });
                                            } else if ("need_unPublish".equals(sp)) {
                                                // The need_unPublish tag unpublishes streams that
                                                // were recorded before reconnecting but are no
                                                // longer in the local user's list. For example, with
                                                // old streams [A, B, C] and current streams [A, C],
                                                // tmplist is [B] and B gets one unPublishResource
                                                // call. The return ends this whole run when there is
                                                // no room or local user.
                                                RongRTCRoom rongRTCRoom = CenterManager.getInstance().getRongRTCRoom();
                                                if (rongRTCRoom == null || rongRTCRoom.getLocalUser() == null) {
                                                    return;
                                                }
                                                stringList.remove("need_unPublish");
                                                List<RongRTCAVOutputStream> oldLocalAvStreams = CenterManager.getInstance().getOldLocalAvStreams();
                                                List<RongRTCAVOutputStream> localAvStreams = rongRTCRoom.getLocalUser().getLocalAVStreams();
                                                List<RongRTCAVOutputStream> tmplist = new ArrayList<>();
                                                for (RongRTCAVOutputStream stream : oldLocalAvStreams) {
                                                    if (!localAvStreams.contains(stream)) {
                                                        tmplist.add(stream);
                                                    }
                                                }
                                                FinLog.i(TAG_2, "Reconnect-> start unPublishResource.tmplist size :" + tmplist.size());
                                                if (tmplist.size() > 0) {
                                                    for (int index = 0; index < tmplist.size(); index++) {
                                                        // Each stale stream is removed from the local user's
                                                        // list before its own single-item unpublish request
                                                        // is sent.
                                                        CenterManager.getInstance().getLocalUser().getLocalAVStreams().remove(tmplist.get(index));
                                                        List<RongRTCAVOutputStream> list = new ArrayList<>();
                                                        list.add(tmplist.get(index));
                                                        RongRTCPubSubClient.getInstance().unPublishResource(false, list, new RongRTCResultUICallBack() {
                                                            @Override
                                                            public void onUiSuccess() {
                                                                FinLog.i(TAG_2, "Reconnect->unPublishResource() onUiSuccess.");
                                                                if (stringList.contains("need_modify_Resource")) {
                                                                    stringList.remove("need_modify_Resource");
                                                                    ReConnectTool.modifyResource();
                                                                } else if (CenterManager.getInstance().getLocalUser() != null) {
                                                                    CenterManager.getInstance().changeOldLocalAvStreams(CenterManager.getInstance().getLocalUser().getLocalAVStreams());
                                                                }
                                                                ReConnectTool.getRTCUserData();
                                                            }

                                                            @Override
                                                            public void onUiFailed(RTCErrorCode errorCode) {
                                                                FinLog.i(TAG_2, "Reconnect->unPublishResource()->errorCode :" + errorCode);
                                                            }
                                                        });
                                                    }
                                                }
                                            } else if ("need_modify_Resource".equals(sp)) {
                                                // The need_modify_Resource tag renegotiates the SDP
                                                // and, on success, modifies the resources and
                                                // fetches user data. The return ends this run when
                                                // there is no connection client.
                                                stringList.remove("need_modify_Resource");
                                                if (RongRTCPubSubClient.getInstance().getRongRTCConnectionClient() == null) {
                                                    return;
                                                }
                                                RongRTCPubSubClient.getInstance().getRongRTCConnectionClient().exchangeRemoteSDP(true, new RongRTCConnectionClient.ExchangeSDPCallBack() {
                                                    @Override
                                                    public void onSuccess(List<MediaResourceInfo> list, Object tag) {
                                                        FinLog.v(TAG_2, "Reconnect,need_modify_Resource->exchangeRemoteSDP  onSuccess.");
                                                        ReConnectTool.modifyResource();
                                                        ReConnectTool.getRTCUserData();
                                                    }

                                                    @Override
                                                    public void onFailed(RTCErrorCode errorCode) {
                                                        FinLog.e(TAG_2, "Reconnect,need_modify_Resource->exchangeRemoteSDP. errorCode :" + errorCode.getValue());

                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                FinLog.e(TAG_2, e.getMessage());
                            }
                            // Every successful ping clears the failure count, whichever
                            // resynchronisation path ran.
                            pingFailedCount = 0;
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode e) {
                            // Recorded so that the next successful ping can decide whether to
                            // resynchronise.
                            mPingErrorCode = e.getValue();
                            pingFailedCount = pingFailedCount + 1;

                            FinLog.e(TAG_2, "sendRTCPing() error =  " + mPingErrorCode + " , pingFailedCount :"
                                    + pingFailedCount + " , netWorkAvailable = " + isNetWorkAvailable() + " ,IM connectionStatus = " + RongIMClient.getInstance().getCurrentConnectionStatus() + " , isInRoom : " + CenterManager.getInstance().isInRoom());
                            // With auto reconnect on: if IM is connected, the user is in the room
                            // and the error is 40001 or RongRTCCodeNoMatchedRoom, the counters are
                            // reset, the old stream list is emptied and the room is rejoined. If
                            // the user is no longer in the room, the session ends with an
                            // exceptional quit whatever the failure count.
                            if (ReConnectTool.isEnableAutoReconnect()) {
                                if (RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {//在房间内 IM已正常连接
                                    if (CenterManager.getInstance().isInRoom() && (e.getValue() == 40001 || e.getValue() == RTCErrorCode.RongRTCCodeNoMatchedRoom.getValue())) {
                                        mPingErrorCode = 0;
                                        pingFailedCount = 0;
                                        CenterManager.getInstance().changeOldLocalAvStreams(new ArrayList<RongRTCAVOutputStream>());
                                        reJoinRoom();
                                    }
                                }
                                if (!CenterManager.getInstance().isInRoom()) { //不在房间内
                                    mPingErrorCode = 0;
                                    CenterManager.getInstance().onExceptionalQuit();
                                    stopPing();
                                    FinLog.e(TAG_2, "Not in the room, stop Ping.");
                                }
                            } else {
                                // With auto reconnect off, the fourth failure with no success in
                                // between resets the counters, ends the session with an
                                // exceptional quit and stops the ping; at a 10 s period that is
                                // about 40 s of failures.
                                if ((pingFailedCount >= 4)) {
                                    mPingErrorCode = 0;
                                    pingFailedCount = 0;
                                    FinLog.e(TAG_2, "The number of heartbeats has arrived.");
                                    CenterManager.getInstance().onExceptionalQuit();
                                    stopPing();
                                }
                            }
                        }
                    });
                }
            }
        }, 0, PING_PERIOD);
    }


    /**
     * Used only for the ping error log. Returns false when there is no active network.
     */
    private boolean isNetWorkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) CenterManager.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            return activeNetworkInfo.isConnected();
        }
        return false;
    }


    /**
     * Errors from cancel are swallowed, and nulling the field lets startPing create a fresh Timer;
     * repeated calls do nothing after the first.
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
     * Repeats the join with the stored roomId and mRoomType, the live type from the current room
     * config, and isReJion set to true. On success it republishes the local resources and then
     * fetches user data.
     */
    private void reJoinRoom() {
        RongRTCRoomConfig config = CenterManager.getInstance().getRoomConfig();
        RongRTCRoomConfig.LiveType liveType = config.getLiveType();
        //加房开始埋点
        ReportUtil.libTask(ReportUtil.TAG.REJOINROOM,
                "roomId|uid|roomType|liveType", roomId, RongIMClient.getInstance().getCurrentUserId(), mRoomType.value(), liveType.value());

        sendJoinRoomMessage(roomId, mRoomType, liveType, true, new JoinRoomCallBack() {
            @Override
            public void onSuccess(RongRTCRoom room) {
                ReConnectTool.reJoinRoomPublishLocalResource();
                ReConnectTool.getRTCUserData();
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {

            }
        });
    }
}
