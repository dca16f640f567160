/*
 * Drives a live-room session for an audience member as one state of the engine's state machine.
 * handleMessage dispatches engine events and turns subscribe, unsubscribe and tiny/normal switch
 * requests into actions on a local queue. Each request sends the whole desired stream set to the
 * RTC core. The core's result is posted back as a success or failure event, which this same
 * handler turns into stream state changes and user callbacks. Reconnects resubscribe everything
 * already subscribed, and leaving or uninitialising releases the room, quits the live session and
 * chat room, and moves the engine to the disconnecting state.
 */
package cn.rongcloud.rtc.engine;

import static cn.rongcloud.rtc.engine.RCEvent.*;

import android.os.Message;
import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCLocalUserImpl;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoInputStreamImpl;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.engine.action.PubSubAction;
import cn.rongcloud.rtc.engine.action.PubSubActionQueue;
import cn.rongcloud.rtc.engine.tools.HandleChatRoomKVTools;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.NetUtils;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// audience 状态的handle
public class AudienceState extends AbstractBaseState {
    private static final String TAG = "AudienceState";

    /**
     * Set from the engine on enter and nulled in releaseRoom just before the transition away, so
     * the handlers here rely on it being non-null while this state is active.
     */
    private RCRoomImpl room;
    /**
     * Pending subscribe, unsubscribe and switch actions; emptied on enter, on room release and on
     * exit, so requests from an earlier session are dropped.
     */
    private PubSubActionQueue actionQueue = new PubSubActionQueue();
    /**
     * Built per room in enter because it holds that room; released in exit.
     */
    private HandleChatRoomKVTools chatRoomKVTools;

    public AudienceState(RTCEngineImpl engine) {
        super(engine);
    }

    /**
     * Resets the queue and rebinds to the engine's current room each time the state is entered, so
     * a fresh KV helper is built for the new room.
     */
    @Override
    public void enter() {
        super.enter();
        actionQueue.clear();
        room = mEngine.mRoom;
        chatRoomKVTools = new HandleChatRoomKVTools(room, this);
    }

    /**
     * Returns true for each event listed and false for any other, leaving that message unhandled
     * by this state. Request events are queued as actions, while result events posted by the core
     * callbacks are consumed directly.
     */
    @Override
    protected boolean handleMessage(Message msg, MsgObjectWraper objWraper) {
        switch (msg.what) {
            // leave room
            case EVENT_LEAVE_ROOM:
                releaseRoom((IRCRTCResultCallback) objWraper.getData());
                break;
            // reset engine
            case EVENT_UNINIT:
                // Earlier deferred messages are dropped and the uninit itself is deferred. After
                // releaseRoom moves the engine to the disconnecting state, the same message is
                // handled there and tears the engine down.
                mEngine.clearDeferredMessage();
                mEngine.deferMessage(msg);
                releaseRoom(null);
                break;
            // state messages
            case EVENT_CONNECTION_ADD_TRACK: //添加轨道类消息
                // Data slots 0 to 3 carry the user id, tag, media type and track.
                onAddTrack((String) objWraper.getData(0), (String) objWraper.getData(1), (RCRTCMediaType) objWraper.getData(2), (MediaStreamTrack) objWraper.getData(3));
                break;
            // subscribe streams
            case EVENT_SUBSCRIBE_STREAMS:
                // The action holds the streams and callback; its execute runs subscribeStreams
                // with them when the queue takes it.
                actionQueue.offer(new PubSubAction(3,
                        (List<RCRTCInputStream>) objWraper.getData(0),
                        (IRCRTCResultCallback) objWraper.getData(1)) {
                    @Override
                    protected void execute() {
                        subscribeStreams(getStreams(), getCallback());
                    }
                });
                break;
            // subscribe streams success / switch stream success
            case EVENT_SWITCH_STREAM_SUCCESS:
            // A finished switch is handled like a finished subscribe: each stream in the message
            // is marked SUBSCRIBED.
            case EVENT_SUBSCRIBE_STREAMS_SUCCESS: {
                onSubscribeStreamSuccess((List<RCRTCInputStream>) objWraper.getData(0),
                        (IRCRTCResultDataCallback) objWraper.getData(1));
                break;
            }
            // subscribe / unsubscribe streams failed
            case EVENT_SUBSCRIBE_STREAMS_FAILED:
            // Failure messages carry the error in slot 0 and the callback in slot 1, the order in
            // which onSubScribeStreams posts them.
            case EVENT_UNSUBSCRIBE_STREAMS_FAILED:
                ((IRCRTCResultDataCallback) objWraper.getData(1)).onFailed(
                        (RTCErrorCode) objWraper.getData(0));
                break;
            // unsubscribe streams
            case EVENT_UNSUBSCRIBE_STREAMS: // 取消订阅轨道请求
                actionQueue.offer(new PubSubAction(5,
                        (List<RCRTCInputStream>) objWraper.getData(0),
                        (IRCRTCResultCallback) objWraper.getData(1)) {
                    @Override
                    protected void execute() {
                        unsubscribeStreams(getStreams(), getCallback());
                    }
                });
                break;
            // unsubscribe success
            case EVENT_UNSUBSCRIBE_STREAMS_SUCCESS: //取消订阅轨道成功消息
                onUnsubscribeResourcesSuccess((List<RCRTCInputStream>) objWraper.getData(0),
                        (IRCRTCResultDataCallback) objWraper.getData(1));
                break;
            // switch stream
            case EVENT_SWITCH_STREAM: {
                // The request carries the tiny flag in slot 0, the single stream in slot 1 and the
                // callback in slot 2. The stream is wrapped in a one-element list and the flag is
                // kept as the action's extra.
                actionQueue.offer(new PubSubAction(6,
                        Collections.singletonList((RCRTCInputStream) objWraper.getData(1)),
                        objWraper.getData(0),
                        (IRCRTCResultCallback) objWraper.getData(2)) {
                    @Override
                    protected void execute() {
                        switchStream((Boolean) getExtra(), getStreams(), getCallback());
                    }
                });
                break;
            }
            // switch stream failed
            case EVENT_SWITCH_STREAM_FAILED:
                // Slots hold the tiny flag, the streams, the error and the callback, as posted by
                // switchStream's failure branch.
                onSwitchStreamFailed((Boolean) objWraper.getData(0),
                        (List<RCRTCStream>) objWraper.getData(1),
                        (RTCErrorCode) objWraper.getData(2),
                        (IRCRTCResultDataCallback) objWraper.getData(3));
                break;
            // chat room KV updated
            case EVENT_CHAT_ROOM_KV_UPDATE:
                chatRoomKVTools.handleChatRoomKVUpdate((String) objWraper.getData(0),
                        (Map<String, String>) objWraper.getData(1));
                break;
            // chat room KV removed
            case EVENT_CHAT_ROOM_KV_REMOVE:
                chatRoomKVTools.ChatRoomKVRemove((String) objWraper.getData(0),
                        (Map<String, String>) objWraper.getData(1));
                break;
            case EVENT_RECONNECT_SUCCESS: //重连成功
                FinLog.d(TAG, "Live Reconnected onSuccess");
                break;
            case EVENT_RECONNECT_FAILED: //重连失败
                FinLog.e(TAG, "Live Reconnected Failed: " + objWraper.getData(0));
                // A failed reconnect is raised as an engine-wide RECONNECT_ERROR rather than
                // retried here.
                RTCEngineImpl.getInstance().engineError(RTCErrorCode.RECONNECT_ERROR);
                break;
            // reconnect
            case EVENT_IM_CONNECTED:
            // Both an IM connection and an explicit reconnect request resubscribe every stream
            // already subscribed.
            case EVENT_RECONNECT:
                reconnect();
                break;
            // first remote video frame
            case EVENT_FIRST_FRAME_RENDERED:{
                room.getEventsListener().onFirstRemoteVideoFrame((String) objWraper.getData(0),
                        (String) objWraper.getData(1));
                break;
            }
            // set status report listener
            case EVENT_REGISTER_STATUS_REPORT:
                // The listener is handed straight to the RTC core; the unregister case passes null
                // to remove it.
                mEngine.mRTCCore.setRTCStatusReportListener(
                        (IRCRTCStatusReportListener) objWraper.getData());
                break;
            // unset status report listener
            case EVENT_UNREGISTER_STATUS_REPORT:
                mEngine.mRTCCore.setRTCStatusReportListener(null);
                break;
            default:
                return false;
        }
        return true;
    }

    //处理添加轨道消息
    private void onAddTrack(String userId, String tag, RCRTCMediaType mediaType, MediaStreamTrack track) {
        RCRTCRemoteUser remoteUser;
        // The virtual live user is checked before the room's ordinary remote users, so a track for
        // that id is attached to its streams. If neither the user nor the stream is found, the
        // track is dropped with only a log line.
        if (room.getVirtualLiveUser() != null && TextUtils.equals(room.getVirtualLiveUser().getUserId(), userId)) {
            // receive virtual live user
            remoteUser = room.getVirtualLiveUser();
        } else {
            remoteUser = room.getRemoteUser(userId);
        }

        if (remoteUser == null) {
            FinLog.e(TAG, "addTrack Failed: not find remoteUser, userId=" + userId);
            return;
        }

        RCRTCInputStream inputStream = remoteUser.getStream(tag, mediaType);
        if (inputStream == null) {
            FinLog.e(TAG, "addTrack Failed: not find InputStream, tag=" + tag + ", mediaType=" + mediaType);
            return;
        }
        FinLog.d(TAG, "addTrack : " + inputStream.getUri());
        inputStream.setTrack(track);

        // Only video tracks notify the listener; audio tracks are attached without an event.
        if (mediaType == RCRTCMediaType.VIDEO) {
            room.getEventsListener().onVideoTrackAdd(userId, tag);
        }
    }

    //订阅流
    public void subscribeStreams(List<? extends RCRTCInputStream> streams, final IRCRTCResultDataCallback callback) {
        // Subscribing replaces the whole subscription: the requested streams are checked against
        // every stream the room knows, merged into the current subscribed list, and the merged
        // list is sent to the core. For example, with A and B subscribed and a request for B and
        // C, B is removed and re-added once, so the core receives A, B and C.
        ReportUtil.libTask(ReportUtil.TAG.ENGINESUBSCRIBESTREAMS, "roomId|streams",
                room.getRoomId(), ReportUtil.resourceToString(streams));
        // 判断用户是否订阅了自己的流,或者是否订阅了其他用户的不存在的流
        List<IStreamResource> roomStreams = new ArrayList<>();
        // The known set is every remote user's streams plus the room's live streams when that list
        // is present.
        for (RCRTCRemoteUser remoteUser : room.getRemoteUsers()) {
            List<? extends IStreamResource> resources = remoteUser.getStreams();
            roomStreams.addAll(resources);
        }

        List<RCRTCInputStream> liveStreams = room.getLiveStreams();
        if (liveStreams != null) {
            roomStreams.addAll(liveStreams);
        }

        // When this check returns true, the request fails with
        // RongRTCCodeSubscribeNotExistResources before any list is changed.
        boolean resourceExist = RongRTCUtils.resourceNotExist(roomStreams, streams);
        if (resourceExist) {
            ReportUtil.libErrorW(ReportUtil.TAG.ENGINESUBSCRIBESTREAMS, RTCErrorCode.RongRTCCodeSubscribeNotExistResources,
                    "roomId", room.getRoomId());
            callback.onFailed(RTCErrorCode.RongRTCCodeSubscribeNotExistResources);
            return;
        }

        //如果已经订阅的列表中存在,先从订阅列表中删除,再添加,保证不会订阅重复
        List<IStreamResource> subscribedStreams = room.getAllSubscribedStreams();
        // Entries with the same stream id and media type as a requested stream are removed, so the
        // requested object replaces the earlier one and no stream is listed twice.
        for (RCRTCInputStream inputStream : streams) {
            Iterator<IStreamResource> iterator = subscribedStreams.iterator();
            while (iterator.hasNext()){
                IStreamResource next = iterator.next();
                RCRTCMediaType mediaType = inputStream.getMediaType();
                if (TextUtils.equals(next.getStreamId(), inputStream.getStreamId()) && mediaType == next.getMediaType()) {
                    FinLog.d(TAG,"subscribedStreams.Delete duplicate.Uri : "+next.getUri() + " , new :"+inputStream.getUri());
                    iterator.remove();
                }
            }
        }

        subscribedStreams.addAll(streams);
        // The merged list is both sent and returned in the success message, so every stream in it,
        // not only the new ones, is marked SUBSCRIBED.
        onSubScribeStreams(subscribedStreams, callback, EVENT_SUBSCRIBE_STREAMS_SUCCESS,
                EVENT_SUBSCRIBE_STREAMS_FAILED, ReportUtil.TAG.ENGINESUBSCRIBESTREAMS, getAVStreamType());
    }

    //完成订阅
    private void onSubscribeStreamSuccess(List<? extends RCRTCInputStream> streams, final IRCRTCResultDataCallback callback) {
        //修改为已订阅状态
        for (RCRTCInputStream stream : streams) {
            ((RCInputStreamImpl) stream).setSubscribeState(RCRTCSubscribeState.SUBSCRIBED);
        }
        // Data is null; callers learn only that the operation completed.
        callback.onSuccess(null);
    }

    /**
     * Single-list form: the same list is sent to the core and reported back in the success
     * message.
     */
    private void onSubScribeStreams(List<? extends IStreamResource> resources,
                                    IRCRTCResultDataCallback callback, final int successCode, final int failCode, final ReportUtil.TAG libTAG, final RCRTCAVStreamType rcrtcavStreamType) {
        onSubScribeStreams(resources, resources, callback, successCode, failCode, libTAG, rcrtcavStreamType);
    }

    /**
     * The second list is what the success message carries, which lets unsubscribe send the
     * remaining set yet report the removed streams. A null libTAG skips reporting, and a null
     * callback, as in reconnect, is only forwarded in the posted message.
     */
    private void onSubScribeStreams(List<? extends IStreamResource> resources, List<? extends IStreamResource> callReusrces,
                                    IRCRTCResultDataCallback callback, final int successCode, final int failCode, final ReportUtil.TAG libTAG, final RCRTCAVStreamType rcrtcavStreamType) {
        mEngine.mRTCCore.subscribeLiveStream(resources, room.getSessionId(), rcrtcavStreamType,
                new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        if (libTAG != null) {
                            ReportUtil.libRes(libTAG, getRoomId());
                        }
                        // Results are posted as engine messages rather than handled inline, so
                        // stream state changes happen in handleMessage in order with other events.
                        sendMessage(successCode, callReusrces, callback);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        if (libTAG != null) {
                            ReportUtil.libErrorW(libTAG, errorCode, "roomId", getRoomId());
                        }
                        sendMessage(failCode, errorCode, callback);
                    }
                });
    }

    public void unsubscribeStreams(List<? extends RCRTCInputStream> streams, final IRCRTCResultDataCallback callback) {
        // Unsubscribing also sends the full remaining set. With A, B and C subscribed and B
        // requested off, the core receives A and C, and the success message carries only B, which
        // is reset to INIT.
        ReportUtil.libTask(ReportUtil.TAG.UNSUBSCRIBEAVSTREAM, "roomId|streams", getRoomId(), ReportUtil.resourceToString(streams));

        //直接从以订阅的流列表中去除掉无用的订阅流
        List<IStreamResource> allSubscribedStreams = room.getAllSubscribedStreams();
        // removeAll matches by equals, unlike the id-and-media-type match used in
        // subscribeStreams.
        allSubscribedStreams.removeAll(streams);
        onSubScribeStreams(allSubscribedStreams, streams, callback, EVENT_UNSUBSCRIBE_STREAMS_SUCCESS, EVENT_UNSUBSCRIBE_STREAMS_FAILED,
                ReportUtil.TAG.UNSUBSCRIBEAVSTREAM, getAVStreamType());
    }

    //取消订阅成功
    private void onUnsubscribeResourcesSuccess(List<? extends RCRTCInputStream> streams, final IRCRTCResultDataCallback callback) {
        // Streams return to INIT so they can be subscribed again later.
        for (RCRTCInputStream inputStream : streams) {
            ((RCInputStreamImpl) inputStream).setSubscribeState(RCRTCSubscribeState.INIT);
        }
        callback.onSuccess(null);
    }

    public void switchStream(final boolean isTiny, final List<RCRTCInputStream> streams, final IRCRTCResultDataCallback callback) {
        ReportUtil.libTask(ReportUtil.TAG.SWITCHSTREAMTINYORNORMAL, "roomId|isTiny",
                getRoomId(), isTiny);
        // The new size is set on each stream before the request, so the core subscribes it at that
        // size; the cast requires every stream to be a remote video stream.
        for (RCRTCStream stream : streams) {
            ((RCVideoInputStreamImpl) stream)
                    .setStreamType(isTiny ?
                            RCRTCStreamType.TINY : RCRTCStreamType.NORMAL);
        }
        List<IStreamResource> resources = room
                .getAllSubscribedStreams();
        // Streams not yet subscribed are appended, so a switch can also subscribe a stream for the
        // first time.
        for (RCRTCInputStream input : streams) {
            if (!resources.contains(input)) {
                resources.add(input);
            }
        }
        mEngine.mRTCCore
                .subscribeLiveStream(
                        resources,
                        room.getSessionId(), getAVStreamType(),
                        new IRCRTCResultCallback() {
                            @Override
                            public void onSuccess() {
                                ReportUtil.libRes(ReportUtil.TAG.SWITCHSTREAMTINYORNORMAL, "code", 0);
                                sendMessage(EVENT_SWITCH_STREAM_SUCCESS, streams,
                                        callback);
                            }

                            @Override
                            public void onFailed(
                                    RTCErrorCode errorCode) {
                                ReportUtil.libError(ReportUtil.TAG.SWITCHSTREAMTINYORNORMAL, "code|desc", errorCode.getValue(), errorCode.getReason());
                                // The tiny flag travels with the failure so onSwitchStreamFailed
                                // can reverse the change.
                                sendMessage(EVENT_SWITCH_STREAM_FAILED, isTiny,
                                        streams, errorCode, callback);
                            }
                        });
    }

    private void onSwitchStreamFailed(boolean isTiny, List<RCRTCStream> streams,
                                      RTCErrorCode errorCode, final IRCRTCResultDataCallback callback) {
        // Sets the opposite of the requested size, e.g. a failed switch to TINY sets NORMAL again.
        for (RCRTCStream stream : streams) {
            ((RCVideoInputStreamImpl) stream).setStreamType(isTiny ? RCRTCStreamType.NORMAL : RCRTCStreamType.TINY);
        }
        callback.onFailed(errorCode);
    }

    private void reconnect() {
        FinLog.d(TAG, "reConnect");
        // Without network the resubscribe is skipped and no result message is posted.
        if (!NetUtils.isNetConnected(mEngine.mContext)) {
            FinLog.e(TAG,"net work unavailable");
            return;
        }
        List<IStreamResource> resources = room.getAllSubscribedStreams();
        // No callback is passed, and success posts EVENT_RECONNECT_SUCCESS, which handleMessage
        // only logs.
        onSubScribeStreams(
                resources,
                null,
                EVENT_RECONNECT_SUCCESS, 8002, null, getAVStreamType());
    }

    /**
     * LIVE_AUDIO rooms subscribe audio only; every other room type requests audio and video.
     */
    private RCRTCAVStreamType getAVStreamType(){
        return room.getRoomType() == RCRTCRoomType.LIVE_AUDIO ? RCRTCAVStreamType.AUDIO :
                RCRTCAVStreamType.AUDIO_VIDEO;

    }
    /**
     * Resubscribes the current list without a network check or callback; success posts
     * EVENT_RESUBSCRIBE_STREAMS_SUCCESS.
     */
    public void resubscribeStreams() {
        FinLog.d(TAG, "resubscribeStreams");
        List<IStreamResource> resources = room.getAllSubscribedStreams();
        onSubScribeStreams(
                resources,
                null,
                EVENT_RESUBSCRIBE_STREAMS_SUCCESS, 4004, null, getAVStreamType());
    }

    /**
     * Pending actions, stats, version ids and the default local streams are reset first, then the
     * local user and the room are released.
     */
    public void releaseRoom(final IRCRTCResultCallback callBack) {
        ReportUtil.libTask(ReportUtil.TAG.RELEASEROOM, "roomId", getRoomId());
        actionQueue.clear();
        RongRtcStatMagr.instance.release();
        mEngine.version2UserIDs.clear();
        mEngine.mDefaultAudioStream.resetStream();
        mEngine.mDefaultVideoStream.resetStream();
        ((RCLocalUserImpl) room.getLocalUser()).release();
        // 释放资源
        RCRTCRoomType roomType = room.getRoomType();
        String sessionId = room.getSessionId();
        room.release();
        final String roomId = room.getRoomId();
        // The live session is quit only when a session id exists; otherwise only a warning is
        // logged.
        if (!TextUtils.isEmpty(sessionId)) {
            SignalManager.getInstance().quitLive(
                    null, roomType.getRoomType(), sessionId, null);
        } else {
            FinLog.w(TAG, "releaseRoom: sessionId is null ");
        }

        // The caller's callback gets success whether quitting the chat room succeeds or fails. The
        // callback uses the captured roomId and callBack because room is nulled before it may run.
        SignalManager.getInstance().quitChatRoom("RC_CRI_" + roomId, new IRCRTCResultCallback() {
            @Override
            public void onSuccess() {
                ReportUtil.libRes(ReportUtil.TAG.RELEASEROOM, roomId);
                onSuccessCallback(callBack);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                ReportUtil.libErrorW(ReportUtil.TAG.RELEASEROOM, errorCode, "roomId", roomId);
                onSuccessCallback(callBack);
            }
        });

        // Room references are cleared before moving to the disconnecting state, whose enter closes
        // the peer connection.
        room = null;
        mEngine.mRoom = null;
        transitionTo(mEngine.mDisConnectingState);
        FinLog.i(TAG, "releaseAll end");
    }

    private String getRoomId() {
        return mEngine.getRoomId();
    }

    /**
     * Clears the queue again and releases the KV helper created in enter, so that helper lives
     * only between enter and exit.
     */
    @Override
    public void exit() {
        super.exit();
        actionQueue.clear();
        chatRoomKVTools.release();
    }

    @Override
    public String getName() {
        return TAG;
    }
}
