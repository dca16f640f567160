/*
 * Keeps the engine's per-room state while the local user is in a room and runs every room event:
 * publish, unpublish, subscribe, unsubscribe, switching between tiny and normal video,
 * reconnecting, room attributes, IM signals and joining other rooms for PK. handleMessage is the
 * single entry point. Each event is read from the positional payload of a MsgObjectWraper. Pub/sub
 * work is queued on a PubSubActionQueue built with this state. The public methods call the RTC
 * core and post the outcome back as *_SUCCESS or *_FAILED events, so results are also handled in
 * handleMessage. Cross-room data lives in the MultiRoomManager. releaseRoom tears everything down
 * and moves the engine to its disconnecting state.
 */
package cn.rongcloud.rtc.engine;

import static cn.rongcloud.rtc.engine.RCEvent.*;

import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import cn.rongcloud.rtc.api.RCRTCBaseRoom;
import cn.rongcloud.rtc.api.RCRTCMixConfig;
import cn.rongcloud.rtc.api.RCRTCOtherRoom;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.base.RCAttributeType;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCLocalUserImpl;
import cn.rongcloud.rtc.center.RCOtherRoomImpl;
import cn.rongcloud.rtc.center.RCRemoteUserImpl;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCRTCLiveInfoImpl;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import cn.rongcloud.rtc.center.stream.RCTinyVideoOutStream;
import cn.rongcloud.rtc.center.stream.RCVideoInputStreamImpl;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.engine.action.PubSubActionQueue;
import cn.rongcloud.rtc.engine.tools.HandleRTCMsgTools;
import cn.rongcloud.rtc.engine.tools.MultiRoomManager;
import cn.rongcloud.rtc.engine.tools.multiroom.InviteMessageElement;
import cn.rongcloud.rtc.proxy.message.messagebeans.ExchangeSDPDataResult;
import cn.rongcloud.rtc.proxy.message.messagebeans.InviteInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.PKInfo;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.NetUtils;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.ResourceTools;
import cn.rongcloud.rtc.utils.RongRTCUtils;
import cn.rongcloud.rtc.webrtc.IStreamResource;
import cn.rongcloud.rtc.webrtc.MediaCommonParams;

import com.google.gson.Gson;

import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.IRongCoreListener;
import io.rong.imlib.IRongCoreRTCCallback;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCStatusDate;
import io.rong.imlib.model.RTCUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InRoomState extends AbstractBaseState {
    private static final String TAG = "InRoomState";
    /**
     * Live-stream info returned by the last successful publish. It stays null until a publish
     * returns some. setAudioQualityMixConfig fails with a parameter error while it is null, and
     * releaseRoom clears it.
     */
    private RCRTCLiveInfo mLiveInfo = null;
    /**
     * One queue per state object, built with this state as its owner. enter and releaseRoom clear
     * it, so actions left over from a previous room never run in the next one.
     */
    private PubSubActionQueue mActionQueue = new PubSubActionQueue(this);
    /**
     * Copied from the engine in enter. releaseRoom nulls both this field and the engine's field,
     * so any method here that reads mRoom after a release would fail.
     */
    private RCRoomImpl mRoom;
    /**
     * Taken from mRoom in enter and cast to the implementation type, because the internal stream
     * lists and publish bookkeeping used below exist only there.
     */
    private RCLocalUserImpl mLocalUser;
    /**
     * Rebuilt on every enter with this state, and EVENT_RECEIVED_MESSAGE hands every incoming IM
     * message to it.
     */
    private HandleRTCMsgTools mReceivedMsgTools;

    /**
     * Never created here; it is only set through setMultiRoomManager. Most methods dereference it
     * without a null check, so it must be set before this state handles events.
     */
    private MultiRoomManager mMultiRoomManager;

    /**
     * Only passes the engine to the base state. The room, local user and message tools stay null
     * until enter runs.
     */
    public InRoomState(RTCEngineImpl engine) {
        super(engine);
    }

    /**
     * Order matters here: mRoom must be read before mLocalUser is derived from it. The queue is
     * cleared and the message tools rebuilt before the base enter runs.
     */
    @Override
    public void enter() {
        mRoom = mEngine.mRoom;
        mLocalUser = (RCLocalUserImpl) mRoom.getLocalUser();
        mActionQueue.clear();
        mReceivedMsgTools = new HandleRTCMsgTools(this);
        super.enter();
    }

    /**
     * Dispatches on msg.what and returns true when the event was handled here, false for any code
     * not listed. Payload items are read by index, so each getData(i) must match the order in
     * which the sender packed the values with sendMessage.
     */
    @Override
    public boolean handleMessage(Message msg, MsgObjectWraper obj) {
        switch (msg.what) {
            // Installs or removes the status report listener directly on the RTC core; nothing is
            // queued for these two events.
            case EVENT_REGISTER_STATUS_REPORT:
                mEngine.mRTCCore.setRTCStatusReportListener(
                        (IRCRTCStatusReportListener) obj.getData());
                break;
            case EVENT_UNREGISTER_STATUS_REPORT:
                mEngine.mRTCCore.setRTCStatusReportListener(null);
                break;
            // Payload order is user id, tag, media type, then the media track. addTrack uses the
            // user id and tag to find the matching remote input stream.
            case EVENT_CONNECTION_ADD_TRACK:
                addTrack(
                        (String) obj.getData(0),
                        (String) obj.getData(1),
                        (RCRTCMediaType) obj.getData(2),
                        (MediaStreamTrack) obj.getData(3));
                break;
            // A null quality is ignored and no callback is fired. Otherwise the bitrate is stored
            // as the local config value first, so the queued action (with no streams or callback)
            // sees the new value when it runs.
            case EVENT_CHANGE_AUDIO_BITRATE:
                RCRTCParamsType.AudioQuality audioQuality =
                        (RCRTCParamsType.AudioQuality) obj.getData();
                if (audioQuality != null) {
                    // 设置音频音质
                    mEngine.mConfig.audioBitrate.setLocalValue(
                            audioQuality.getBitrate());
                    mActionQueue.offer(10, null, null);
                }
                break;
            // Audio constraints are applied directly on the core, without going through the action
            // queue.
            case EVENT_CHANGE_CHANGE_AUDIO_CONSTRAINTS:
                MediaConstraints audioConstraints =
                        (MediaConstraints) obj.getData();
                if (audioConstraints != null) {
                    mEngine.mRTCCore.updateAudioConstraints(audioConstraints);
                }
                break;
            // These two events are posted by reExchangeSDP. The failure path passes a null error
            // code to the callback.
            case EVENT_CHANGE_AUDIO_BITRATE_SUCCESS:
                ((IRCRTCResultDataCallback) obj.getData()).onSuccess(null);
                break;
            case EVENT_CHANGE_AUDIO_BITRATE_FAILED:
                ((IRCRTCResultDataCallback) obj.getData()).onFailed(null);
                break;
            // Index 0 is unboxed to int when passed to setAudioQualityMixConfig. The result goes
            // straight to the given callback.
            case EVENT_AUDIO_QUALITY_BITRATE:
                Integer bitrate1 = obj.getData(0);
                IRCRTCResultDataCallback callback = obj.getData(1);
                setAudioQualityMixConfig(bitrate1, callback);
                break;
            /*
             * 跨房间
             */
            case EVENT_JOIN_OTHER_ROOM:
                // Index 0 goes through String.valueOf, so a null room id reaches joinOtherRoom as
                // the text "null" rather than as null.
                joinOtherRoom(
                        String.valueOf((Object) obj.getData(0)),
                        (IRCRTCResultDataCallback<RCRTCOtherRoom>)
                                obj.getData(1));
                break;
            // Payload comes from joinOtherRoom's success callback: room id, room type, user list,
            // the raw data array, then the callback. A null data array is reported as a parameter
            // error and the method returns right away.
            case EVENT_JOIN_OTHER_ROOM_SUCCESS:
                Object[] dataArray = obj.getData(3);
                IRCRTCResultDataCallback<RCRTCOtherRoom> callBack =
                        obj.getData(4);
                if (dataArray == null) {
                    onFailedCallback(
                            RTCErrorCode.RongRTCCodeParameterError, callBack);
                    return true;
                }
                onJoinOtherRoomSuccess(
                        String.valueOf((Object) obj.getData(0)),
                        obj.getData(1),
                        obj.getData(2),
                        dataArray,
                        callBack);
                break;
            case EVENT_LEAVE_OTHER_ROOM:
                // Index 1 is the notifyFinished flag. When it is set, leaveOtherRoom also removes
                // the room id from the main room and later tells the far side that the PK has
                // ended.
                leaveOtherRoom(
                        String.valueOf((Object) obj.getData(0)),
                        (Boolean) obj.getData(1),
                        (IRCRTCResultCallback) obj.getData(2));
                break;
                // PK
            case EVENT_REQUEST_JOIN_OTHER_ROOM:
                sendRequestJoinOtherRoomMessage(obj);
                break;
            case EVENT_CANCEL_REQUEST_JOIN_OTHER_ROOM:
                sendCancelRequestJoinOtherRoomMessage(obj);
                break;
            case EVENT_RESPONSE_JOIN_OTHER_ROOM:
                responseJoinOtherRoom(obj);
                break;
            // Both outcomes are posted by joinOtherExchangeRemoteSDP. On failure the error travels
            // as an int value and is turned back into an RTCErrorCode here.
            case EVENT_JOIN_OTHER_ROOM_SUCCESS_EXCHANGE_SDP_SUCCESS:
                ((IRCRTCResultDataCallback<Void>) obj.getData())
                        .onSuccess(null);
                break;
            case EVENT_JOIN_OTHER_ROOM_SUCCESS_EXCHANGE_SDP_FAILED:
                ((IRCRTCResultDataCallback<Void>) obj.getData(0))
                        .onFailed(RTCErrorCode.valueOf((int) obj.getData(1)));
                break;
            // Fired when another room's connection drops. That room is removed from the multi-room
            // element and released, its id is dropped from the main room, and the listener gets
            // onKicked for the main room id. The main room itself is not released here.
            case EVENT_OTHER_ROOM_CONNECTED_ERROR:
                // 通知外部房间掉线
                String otherRoomId = (String) obj.getData(0);
                FinLog.e(
                        TAG,
                        "otherRoomId :"
                                + otherRoomId
                                + " pingErrorCode :"
                                + ((Integer) obj.getData(1)).intValue());
                // remove returns the room it took out, or null if none was stored. Only a non-null
                // room is released, so a repeated error for the same id is harmless.
                RCOtherRoomImpl room =
                        (RCOtherRoomImpl)
                                getMultiRoomManager()
                                        .getBaseRoomElemet()
                                        .remove(otherRoomId);
                if (room != null) {
                    room.release();
                }
                // mRoom can already be null after releaseRoom. In that case neither the room id is
                // removed nor onKicked fired.
                if (mRoom != null) {
                    mRoom.removeOtherRoomId(otherRoomId);
                    if (RTCEngineImpl.getInstance().getEngineEventListener()
                            != null) {
                        RTCEngineImpl.getInstance()
                                .getEngineEventListener()
                                .onKicked(
                                        getRoomId(),
                                        RCRTCParamsType.RCRTCKickedReason
                                                .IM_DISCONNECTED);
                    }
                }
                break;
            // Posted by leaveOtherRoom once its unsubscribe or SDP exchange ends, whatever the
            // outcome. The payload is the other room, the notifyFinished flag and the caller's
            // callback.
            case EVENT_SEND_LEAVE_OTHER_ROOM_MSG:
                sendleaveOtherRoomMessage(
                        (RCOtherRoomImpl) obj.getData(0),
                        (Boolean) obj.getData(1),
                        (IRCRTCResultCallback) obj.getData(2));
                break;
            /*
             *发布流
             */
            case EVENT_PUBLISH_STREAMS:
                // Publish requests are not run right away. They join the action queue, so pub/sub
                // operations run one after another.
                mActionQueue.offer(
                        1,
                        (List) obj.getData(0),
                        (IRCRTCFailedCallback) obj.getData(1));
                break;
            // Payload order matches publishStreams' success post: published streams, server
            // resource infos, live info, callback.
            case EVENT_PUBLISH_STREAMS_SUCCESS:
                onPublishStreamsSuccess(
                        (List<RCRTCOutputStream>) obj.getData(0),
                        (List<MediaResourceInfo>) obj.getData(1),
                        (RCRTCLiveInfo) obj.getData(2),
                        (IRCRTCResultDataCallback<RCRTCLiveInfo>) obj.getData(3));
                break;
            // The four pub/sub failure codes share one handler. It scans the payload by type, so
            // each sender may pack the error code and callback in any order.
            case EVENT_PUBLISH_STREAMS_FAILED:
            case EVENT_UNPUBLISHED_STREAMS_FAILED:
            case EVENT_SUBSCRIBE_STREAMS_FAILED:
            case EVENT_UNSUBSCRIBE_STREAMS_FAILED:
                onPubSubFailed(msg, obj);
                break;
            /*
             * 切换窗口
             */
            case EVENT_CHANGE_VIDEO_SIZE:
                // Resizing is queued like pub/sub work, so it never overlaps an SDP exchange
                // already in progress.
                mActionQueue.offer(7, null, null);
                break;
            // Posted by exchangeVideoSize after either outcome. Index 1 holds the callback and
            // index 0 the error code (null on success); onSuccess(null) is called on the callback
            // at index 1.
            case EVENT_CHANGE_VIDEO_SIZE_COMPLETE:
                IRCRTCResultDataCallback resultCallback =
                        (IRCRTCResultDataCallback) obj.getData(1);
                resultCallback.onSuccess(null);
                break;
            case EVENT_UNPUBLISHED_STREAMS:
                // Unpublish requests share the queue with publishes and subscribes, so they keep
                // their order relative to those.
                mActionQueue.offer(
                        2,
                        (List) obj.getData(0),
                        (IRCRTCResultCallback) obj.getData(1));
                break;
            case EVENT_UNPUBLISHED_STREAMS_SUCCESS:
                onUnpublishedStreamsSuccess(
                        (List<RCRTCOutputStream>) obj.getData(0),
                        (List<MediaResourceInfo>) obj.getData(1),
                        (IRCRTCResultDataCallback<RCRTCLiveInfo>) obj.getData(2));
                break;
            /*
             * 大小流切换
             */
            case EVENT_SWITCH_STREAM:
                // Index 1 is a single input stream, wrapped in an immutable one-element list.
                // Index 0 is the tiny/normal flag, and index 2 the callback.
                mActionQueue.offer(
                        6,
                        Collections.singletonList((RCRTCInputStream) obj.getData(1)),
                        obj.getData(0),
                        (IRCRTCResultCallback) obj.getData(2));
                break;
            // A switch success and a subscribe success are both handled by marking every stream in
            // the payload list as SUBSCRIBED.
            case EVENT_SWITCH_STREAM_SUCCESS:
            case EVENT_SUBSCRIBE_STREAMS_SUCCESS:
                onSubscribeStreamSuccess(
                        (List<RCRTCInputStream>) obj.getData(0),
                        (IRCRTCResultDataCallback) obj.getData(1));
                break;
            // The stream type that switchStream set ahead of time is rolled back first. Then the
            // error is sent to the caller through the common failure handler, which finds the
            // error code and callback among the five payload items.
            case EVENT_SWITCH_STREAM_FAILED:
                onSwitchStreamFailed(
                        (Boolean) obj.getData(0),
                        (List<RCRTCStream>) obj.getData(1));
                onPubSubFailed(msg, obj);
                break;
            // Forwards user id and tag straight to the main room's listener.
            case EVENT_FIRST_FRAME_RENDERED:
                mRoom.getEventsListener().onFirstRemoteVideoFrame(
                        (String) obj.getData(0), (String) obj.getData(1));
                break;
            // Consumed with no action, so the event is not reported as unhandled.
            case EVENT_CREATE_EGLFAILED:
                break;
            // Index 5 carries the room id, not mRoom's id, so attribute calls can target another
            // room. The delete and get cases below use the same pattern with the room id at their
            // last data index.
            case EVENT_SET_ATTRIBUTE:
                SignalManager.getInstance()
                        .setAttributeValue(
                                (String) obj.getData(5),
                                (RCAttributeType) obj.getData(0),
                                (String) obj.getData(1),
                                (String) obj.getData(2),
                                (MessageContent) obj.getData(3),
                                (IRCRTCResultCallback) obj.getData(4));
                break;
            case EVENT_DELETE_ATTRIBUTE:
                SignalManager.getInstance()
                        .deleteAttributes(
                                (String) obj.getData(4),
                                (RCAttributeType) obj.getData(0),
                                (List) obj.getData(1),
                                (MessageContent) obj.getData(2),
                                (IRCRTCResultCallback) obj.getData(3));
                break;

            case EVENT_GET_ATTRIBUTE:
                SignalManager.getInstance()
                        .getAttributes(
                                (String) obj.getData(3),
                                (RCAttributeType) obj.getData(0),
                                (List) obj.getData(1),
                                (IRCRTCResultDataCallback) obj.getData(2));
                break;
            // IM signals and inner data always use this room's id, unlike the attribute cases
            // above.
            case EVENT_SEND_IMSIGNAL:
                SignalManager.getInstance()
                        .sendIMSignal(
                                this.mRoom.getRoomId(),
                                (MessageContent) obj.getData(0),
                                (IRongCoreCallback.ISendMessageCallback) obj.getData(1));
                break;
            case EVENT_PUT_INNER_DATA:
                SignalManager.getInstance()
                        .rtcPutInnerData(
                                this.mRoom.getRoomId(),
                                (RCAttributeType) obj.getData(0),
                                (String) obj.getData(1),
                                (String) obj.getData(2),
                                (MessageContent) obj.getData(3),
                                (IRCRTCResultCallback) obj.getData(4));
                break;
            /*
             * 订阅流
             */
            case EVENT_SUBSCRIBE_STREAMS:
                // The subscribe list goes through the queue; subscribeStreams then merges it with
                // what is already subscribed.
                mActionQueue.offer(
                        3,
                        (List<RCRTCInputStream>) obj.getData(0),
                        (IRCRTCResultCallback) obj.getData(1));
                break;
            /*
             * 取消订阅流
             */
            case EVENT_UNSUBSCRIBE_STREAMS:
                // Unsubscribe requests share the queue with every other pub/sub action.
                mActionQueue.offer(
                        5,
                        (List<RCRTCInputStream>) obj.getData(0),
                        (IRCRTCResultCallback) obj.getData(1));
                break;
            // Marks the given streams back to INIT and then reports success.
            case EVENT_UNSUBSCRIBE_STREAMS_SUCCESS:
                onUnsubscribeResourcesSuccess(
                        (List<? extends RCRTCInputStream>) obj.getData(0),
                        (IRCRTCResultDataCallback) obj.getData(1));
                break;
            // false is passed as the shutdown flag, unlike the rejoin path, which reconnects with
            // true after diffing users.
            case EVENT_RECONNECT:
                reconnect(false);
                break;
            // Only the resource infos in the pair are used; onStartReconnectSuccess ignores the
            // live info.
            case EVENT_RECONNECT_SUCCESS:
                Pair<List<MediaResourceInfo>, RCRTCLiveInfo> resultData =
                        (Pair<List<MediaResourceInfo>, RCRTCLiveInfo>)
                                obj.getData();
                onStartReconnectSuccess(resultData);
                break;
            // A failed reconnect is raised as an engine error, not reported to any caller
            // callback.
            case EVENT_RECONNECT_FAILED:
                RTCEngineImpl.getInstance()
                        .engineError(RTCErrorCode.RECONNECT_ERROR);
                break;
            // The ping manager rejoins with the current room type; its success comes back as
            // EVENT_REJOIN_ROOM_SUCCESS carrying the server's user list.
            case EVENT_REJOIN_ROOM:
                mRoom.getPingManager().reJoinRoom(mRoom.getRoomType());
                break;
            case EVENT_REJOIN_ROOM_SUCCESS:
                List<RTCUser> rtcUsers = obj.getData();
                onReJoinRoomSuccess(rtcUsers);
                break;
            case EVENT_LEAVE_ROOM:
                // The user-requested leave is the only release path that gets a callback; the
                // other releases below pass null.
                releaseRoom((IRCRTCResultCallback) obj.getData());
                break;
            // onKicked is fired only when a listener is set, but the room is released in either
            // case.
            case EVENT_EXCEPTIONAL_QUIT_ROOM:
                // im断开连接后提醒外部用户移去房间
                if (RTCEngineImpl.getInstance().getEngineEventListener()
                        != null) {
                    RTCEngineImpl.getInstance()
                            .getEngineEventListener()
                            .onKicked(
                                    getRoomId(),
                                    RCRTCParamsType.RCRTCKickedReason.IM_DISCONNECTED);
                }
                releaseRoom(null);
                break;
            /*
             * 网络
             */
            case EVENT_IM_SIGN_OUT:
                IRongCoreListener.ConnectionStatusListener.ConnectionStatus status =
                        (IRongCoreListener.ConnectionStatusListener.ConnectionStatus)
                                obj.getData();
                RCRTCParamsType.RCRTCKickedReason kickedReason =
                        RCRTCParamsType.RCRTCKickedReason.IM_LOGOUT;
                // A SIGN_OUT status maps to IM_LOGOUT. Every other status maps to
                // OTHER_CLIENT_LOGIN and is reported under a different tag.
                if (status
                        == IRongCoreListener.ConnectionStatusListener.ConnectionStatus.SIGN_OUT) {
                    ReportUtil.libStatus(
                            ReportUtil.TAG.IMLOGOUT, "roomId", getRoomId());
                } else {
                    kickedReason =
                            RCRTCParamsType.RCRTCKickedReason.OTHER_CLIENT_LOGIN;
                    ReportUtil.libStatus(
                            ReportUtil.TAG.KICKEDBYOTHERCLIENT,
                            "roomId",
                            getRoomId());
                }
                // im断开连接后提醒外部用户移去房间
                if (RTCEngineImpl.getInstance().getEngineEventListener()
                        != null) {
                    RTCEngineImpl.getInstance()
                            .getEngineEventListener()
                            .onKicked(getRoomId(), kickedReason);
                }
                // 释放房间
                releaseRoom(null);
                break;
            case EVENT_PUBLISH_LIVE_STREAMS:
                // Live streams are queued with the same action code as EVENT_PUBLISH_STREAMS, so
                // both go through the same publish path.
                mActionQueue.offer(
                        1,
                        (List) obj.getData(0),
                        (IRCRTCResultDataCallback) obj.getData(1));
                break;
            case EVENT_MODIFY_RESOURCE:
                // Index 1 is the close flag; the signal sends the full resource list along with
                // the one changed stream.
                sendModifyResourceSignal(
                        (RCOutputStreamImpl) obj.getData(0),
                        (Boolean) obj.getData(1));
                break;
            case EVENT_SET_MCU_CONFIG:
                // Unlike setAudioQualityMixConfig, the config URL and JSON body arrive from the
                // caller at indexes 0 and 1.
                SignalManager.getInstance()
                        .setMCUConfig(
                                (String) obj.getData(0),
                                mRoom.getRoomId(),
                                mRoom.getSessionId(),
                                (String) obj.getData(1),
                                (IRCRTCResultDataCallback<String>) obj.getData(2));
                break;
            /*
             * IM信令
             */
            case EVENT_RECEIVED_MESSAGE:
                // The payload is a full IM message; parsing and routing are left to the message
                // tools built in enter.
                mReceivedMsgTools.handleRTCMessage(
                        (io.rong.imlib.model.Message) obj.getData());
                break;
            // Earlier deferred messages are cleared before this one is deferred on the engine.
            // Only the uninit request stays pending while releaseRoom moves the engine to the
            // disconnecting state.
            case EVENT_UNINIT:
                mEngine.clearDeferredMessage();
                mEngine.deferMessage(msg);
                releaseRoom(null);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Needs live info from a prior publish. Builds a mix config that sets only an audio bitrate,
     * turns it into JSON with Gson and sends it to the config URL held in mLiveInfo. For example,
     * a bitrate of 64000 becomes the audio bitrate inside the media config; the other config
     * sections are never assigned here.
     */
    private void setAudioQualityMixConfig(
            int bitrate, IRCRTCResultDataCallback callBack) {
        if (mLiveInfo == null) {
            onFailedCallback(
                    RTCErrorCode.RongRTCCodeParameterError, callBack);
          return;
        }
        RCRTCMixConfig rcrtcMixConfig = new RCRTCMixConfig();
        RCRTCMixConfig.MediaConfig mediaConfig = new RCRTCMixConfig.MediaConfig();
        RCRTCMixConfig.MediaConfig.AudioConfig audioConfig = new RCRTCMixConfig.MediaConfig.AudioConfig();
        audioConfig.setBitrate(bitrate);
        mediaConfig.setAudioConfig(audioConfig);
        rcrtcMixConfig.setMediaConfig(mediaConfig);
        Gson gson = new Gson();
        String configJson = gson.toJson(rcrtcMixConfig);
        // The cast relies on mLiveInfo being the implementation class, since only that class
        // exposes the config URL.
        String mcuConfig = ((RCRTCLiveInfoImpl)mLiveInfo).getConfigUrl();
        SignalManager.getInstance()
                .setMCUConfig(
                        mcuConfig,
                        mRoom.getRoomId(),
                        mRoom.getSessionId(),
                        configJson,
                        callBack);
    }

    /**
     * 通知对端结束跨房间操作
     *
     * @param roomId
     */
    private void sendFinishOtherRoomMessage(
            final String roomId, IRCRTCResultCallback callBack) {
        // The main room and a local user id are needed for the finish signal, so any missing piece
        // fails the callback at once with a parameter error.
        if (mRoom == null
                || TextUtils.isEmpty(mRoom.getRoomId())
                || mRoom.getLocalUser() == null
                || TextUtils.isEmpty(mRoom.getLocalUser().getUserId())) {
            onFailedCallback(
                    RTCErrorCode.RongRTCCodeParameterError, callBack);
            FinLog.e(
                    TAG, "sendFinishOtherRoomMessage. Parameter is empty.");
            return;
        }

        // These defaults stay in place when no PK entry with an invite session exists. In that
        // case an empty key and session id are sent, and the one-slot key array carries null.
        String multiRoomKey = "";
        String sessionId = "";
        String[] array = new String[1];
        PKInfo pkInfo =
                mMultiRoomManager.getRoomAttributesElement().get(roomId);
        // The PK entry is only used when its invite session id is non-empty; an entry without one
        // is treated as missing.
        if (pkInfo != null
                && !TextUtils.isEmpty(pkInfo.getInviteSessionId())) {
            multiRoomKey = pkInfo.getMultiRoomKey();
            array[0] = multiRoomKey;
            sessionId = pkInfo.getInviteSessionId();
        }
        // 埋点
        ReportUtil.libTask(
                ReportUtil.TAG.FINISHOTHERROOM,
                "otherRoomId|multiRoomKey|inviteSessionId",
                roomId,
                multiRoomKey,
                sessionId);
        // The first argument is the other room and the third is this room; the second is passed as
        // an empty string. Success and failure both finish on the caller's callback.
        SignalManager.getInstance()
                .finishOtherRoom(
                        roomId,
                        "",
                        mRoom.getRoomId(),
                        sessionId,
                        mRoom.getLocalUser().getUserId(),
                        array,
                        new IRCRTCResultCallback() {
                            @Override
                            public void onSuccess() {
                                ReportUtil.libRes(
                                        ReportUtil.TAG.FINISHOTHERROOM,
                                        "otherRoomId",
                                        roomId);
                                onSuccessCallback(callBack);
                            }

                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                ReportUtil.appError(
                                        ReportUtil.TAG.FINISHOTHERROOM,
                                        "otherRoomId|code",
                                        roomId,
                                        errorCode.getValue());
                                onFailedCallback(errorCode, callBack);
                            }
                        });
        // The PK entry (kept under the other room's id) is removed without waiting for the server
        // to reply.
        mMultiRoomManager.getRoomAttributesElement().remove(roomId);
    }

    private void sendCancelRequestJoinOtherRoomMessage(
            MsgObjectWraper obj) {
        // Payload order: other room id, invitee user id, invite session id, optional extra,
        // callback. A null extra becomes an empty string.
        final String otherRoomId = String.valueOf((Object) obj.getData(0));
        IRCRTCResultCallback callBack = obj.getData(4);
        final String inviteeUserId = String.valueOf((Object) obj.getData(1));
        String inviteSessionId = obj.getData(2);
        Object extra = obj.getData(3);
        String ext = !(extra == (null)) ? String.valueOf(extra) : "";
        SignalManager.getInstance()
                .cancelRequestJoinOtherRoom(
                        otherRoomId,
                        inviteeUserId,
                        mRoom.getRoomId(),
                        mRoom.getLocalUser().getUserId(),
                        inviteSessionId,
                        ext,
                        new IRCRTCResultCallback() {
                            @Override
                            public void onSuccess() {
                                // Only a confirmed cancel removes the pending invite record, which
                                // sendRequestJoinOtherRoomMessage stored under the invitee user
                                // id. On failure the record is kept.
                                mMultiRoomManager
                                        .getInviteMessageElement()
                                        .remove(inviteeUserId);
                                ReportUtil.appRes(
                                        ReportUtil.TAG.CANCELREQUESTJOINOTHERROOM,
                                        "inviteSessionId",
                                        inviteSessionId);
                                onSuccessCallback(callBack);
                            }

                            @Override
                            public void onFailed(RTCErrorCode code) {
                                ReportUtil.appError(
                                        ReportUtil.TAG.CANCELREQUESTJOINOTHERROOM,
                                        "inviteSessionId",
                                        inviteSessionId,
                                        code.getValue());
                                onFailedCallback(code, callBack);
                            }
                        });
    }

    private void responseJoinOtherRoom(MsgObjectWraper obj) {
        // Payload order: other room id, inviter id, agree flag, auto-mix flag, invite session id,
        // invite info, extra, callback. The extra is read at index 6, after the invite info at 5.
        final String inviterUserId = String.valueOf((Object) obj.getData(1));
        final String otherRoomId = String.valueOf((Object) obj.getData(0));
        boolean agree = obj.getData(2);
        boolean inviteeAutoMix = obj.getData(3);
        Object extra = obj.getData(6);
        String ext = !(extra == (null)) ? String.valueOf(extra) : "";
        final String inviteSessionId = obj.getData(4);
        final IRCRTCResultCallback callBack = obj.getData(7);
        InviteInfo inviteInfo = obj.getData(5);
        // The multi-room key is derived from the other room id and this room's id, and is sent
        // with the response.
        final String multiRoomKey =
                RongRTCUtils.createRoomKey(otherRoomId, mRoom.getRoomId());
        SignalManager.getInstance()
                .responseJoinOtherRoom(
                        otherRoomId,
                        inviterUserId,
                        agree,
                        ext,
                        inviteeAutoMix,
                        mRoom.getRoomId(),
                        inviteInfo,
                        multiRoomKey,
                        inviteSessionId,
                        new IRCRTCResultCallback() {
                            @Override
                            public void onSuccess() {
                                ReportUtil.appRes(
                                        ReportUtil.TAG.RESPONSEJOINOTHERROOM,
                                        "inviteSessionId",
                                        inviteSessionId);
                                // A successful response drops the stored notification for this
                                // inviter and session. A failed one leaves it so the invite can
                                // still be answered.
                                mMultiRoomManager
                                        .getInviteNotifyMessageElement()
                                        .remove(inviterUserId, inviteSessionId);
                                onSuccessCallback(callBack);
                            }

                            @Override
                            public void onFailed(RTCErrorCode code) {
                                ReportUtil.appError(
                                        ReportUtil.TAG.RESPONSEJOINOTHERROOM,
                                        "inviteSessionId|code",
                                        inviteSessionId,
                                        code.getValue());

                                onFailedCallback(code, callBack);
                            }
                        });
    }

    /**
     * 请求加入其他房间 PK
     *
     * @param obj
     */
    private void sendRequestJoinOtherRoomMessage(MsgObjectWraper obj) {
        // Payload order: invitee room, invitee user, PK duration, session id, extra, callback. The
        // inviter side (room and user) always comes from the main room.
        final String inviteeRoomId = String.valueOf((Object) obj.getData(0));
        final String inviteeUserId = String.valueOf((Object) obj.getData(1));
        int pkDuration = obj.getData(2);
        boolean directAgree = obj.getData(3);
        String sessionId = obj.getData(4);
        Object extra = obj.getData(5);
        String ext = !(extra == (null)) ? String.valueOf(extra) : "";
        String inviterRoomId = mRoom.getRoomId();
        final IRCRTCResultCallback callBack = obj.getData(6);
        String inviterUserId = mRoom.getLocalUser().getUserId();
        InviteInfo inviteInfo =
                new InviteInfo(
                        inviteeRoomId,
                        inviteeUserId,
                        pkDuration,
                        sessionId,
                        inviterRoomId,
                        inviterUserId,
                        directAgree);
        // The invite details are folded together with the caller's extra into one string, which is
        // sent as the request's extra payload.
        String pkExtra = inviteInfo.toString(ext);

        long startInviteTime = System.currentTimeMillis();
        ReportUtil.appTask(
                ReportUtil.TAG.REQUESTJOINOTHERROOM,
                RongRTCUtils.append(
                        "inviteeRoomId", "inviteeUserId", "startInviteTime"),
                inviteeRoomId,
                inviteeUserId,
                startInviteTime);
        // The invite's start time is recorded under the invitee user id before the request is
        // sent, so the record already exists when the reply or a timeout arrives.
        InviteMessageElement.InviteTimeoutStatistics timeoutStatistics =
                new InviteMessageElement.InviteTimeoutStatistics(sessionId, startInviteTime);
        mMultiRoomManager
                .getInviteMessageElement()
                .put(inviteeUserId, timeoutStatistics);
        // One key string is built once and shared by the success and failure reports of this
        // request.
        final String rkey = RongRTCUtils.append(
                "inviteeRoomId", "inviteeUserId", "inviteSessionId", "code");
        SignalManager.getInstance()
                .requestJoinOtherRoom(
                        inviteeRoomId,
                        inviteeUserId,
                        inviterRoomId,
                        pkDuration,
                        sessionId,
                        pkExtra,
                        new IRCRTCResultCallback() {
                            @Override
                            public void onSuccess() {
                                ReportUtil.appRes(
                                        ReportUtil.TAG.REQUESTJOINOTHERROOM,
                                        rkey,
                                        inviteeRoomId,
                                        inviteeUserId,
                                        sessionId);
                                onSuccessCallback(callBack);
                            }

                            @Override
                            public void onFailed(RTCErrorCode code) {
                                ReportUtil.appError(
                                        ReportUtil.TAG.REQUESTJOINOTHERROOM,
                                        rkey,
                                        inviteeRoomId,
                                        inviteeUserId,
                                        sessionId,
                                        code.getValue());
                                onFailedCallback(code, callBack);
                            }
                        });
    }

    /**
     * Attaches a newly arrived remote media track to its input stream. The stream is found by user
     * id in the main room or any other room, then by tag and media type. If room, user or stream
     * is missing, the method returns without an error and the track is dropped.
     */
    private void addTrack(
            String uid, String tag, RCRTCMediaType mediaType,
            MediaStreamTrack mediaStreamTrack) {
        // This block only logs the local user id; it has no effect on the lookup.
        if (mLocalUser != null
                && !TextUtils.isEmpty(mLocalUser.getUserId())) {
            FinLog.d(
                    "BaseRoomElemet",
                    "getRoomByUserId . localUserId :"
                            + mLocalUser.getUserId());
        }
        RCRTCBaseRoom room =
                mMultiRoomManager.getBaseRoomElemet().getRoomByUserId(uid);

        if (room == null) {
            FinLog.e(
                    TAG,
                    "addTrack.Room is empty.uid :"
                            + uid
                            + " , tag :"
                            + tag
                            + " , mediaType :"
                            + mediaType.getValue());
            return;
        }
        FinLog.e(TAG, "addTrack.roomId : +" + room.getRoomId());
        RCRTCRemoteUser user = room.getRemoteUser(uid);
        if (user == null) {
            return;
        }
        RCRTCInputStream inputStream = user.getStream(tag, mediaType);
        if (inputStream == null) {
            return;
        }
        FinLog.d(
                "subscribedStreams",
                "addTrack : " + inputStream.getUri());
        // 设置媒体轨道
        inputStream.setTrack(mediaStreamTrack);
        // Only video tracks raise a callback, and which listener gets it depends on whether the
        // owner is the main room or another room.
        if (mediaType == RCRTCMediaType.VIDEO) {
            if (room instanceof RCRTCRoom) {
                ((RCRoomImpl) room)
                        .getEventsListener()
                        .onVideoTrackAdd(uid, tag);
            } else if (room instanceof RCRTCOtherRoom) {
                ((RCOtherRoomImpl) room)
                        .getRCRoomListener()
                        .onVideoTrackAdd(
                                ((RCRTCOtherRoom) room), uid, tag);
            }
        }
    }

    /**
     * The local view of remote users is updated against the server's list before reconnecting, so
     * the reconnection uses the current remote state.
     */
    private void onReJoinRoomSuccess(List<RTCUser> rtcUsers) {
        mRoom.getPingManager().diffUsers(mRoom, rtcUsers);
        reconnect(true);
    }

    /**
     * With no network the method returns without posting any event, so no success or failure
     * handling runs for that attempt. Otherwise the core reconnects with the current published and
     * subscribed sets. The outcome comes back as an event, not through a callback.
     */
    private void reconnect(boolean isShoutDown) {
        FinLog.d(TAG, "reconnect");
        if (!NetUtils.isNetConnected(mEngine.mContext)) {
            FinLog.e(TAG, "Net Work not Connected");
            return;
        }
        mEngine.mRTCCore.reconnectConnection(
                isShoutDown,
                mLocalUser.getStreamsForInternal(),
                getAllSubscribedStreams(),
                new MediaCommonParams<>(
                        mRoom.getRoomId(),
                        mRoom.getClientSessionId(),
                        mRoom.getRoomType(),
                        mMultiRoomManager
                                .getRoomAttributesElement()
                                .getAutoMixJSONInfo(""),
                        mLocalUser.getRole(),
                        new IRCRTCResultDataCallback<
                                Pair<
                                        List<MediaResourceInfo>,
                                        RCRTCLiveInfo>>() {
                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                FinLog.e(
                                        TAG,
                                        "reconnectConnection Failed: "
                                                + errorCode);
                                sendMessage(EVENT_RECONNECT_FAILED);
                            }

                            @Override
                            public void onSuccess(
                                    Pair<
                                                    List<MediaResourceInfo>,
                                                    RCRTCLiveInfo>
                                            data) {
                                sendMessage(EVENT_RECONNECT_SUCCESS, data);
                            }
                        }));
    }

    /**
     * 重连信令成功，更新本地url列表
     *
     * @param resultData MediaResourceInfo 列表
     */
    private void onStartReconnectSuccess(
            Pair<List<MediaResourceInfo>, RCRTCLiveInfo> resultData) {
        // 更新本地mediaInfo
        mLocalUser.updateMediaInfos(resultData.first);
    }

    /**
     * Publishes the current resource list after one output stream is opened or closed, and returns
     * early if that stream has no URI yet. Results are only reported; no caller callback exists.
     */
    private void sendModifyResourceSignal(
            RCOutputStreamImpl modifyResource, boolean isClose) {
        ReportUtil.appTask(
                ReportUtil.TAG.MODIFYRESOURCE,
                "media|isOpen",
                modifyResource.getMediaType().getDescription(),
                !isClose);
        List<MediaResourceInfo> modifyResourceList = new ArrayList<>();
        JSONArray array = new JSONArray();
        // Every published stream with a URI goes into the full JSON array, and the changed stream
        // is matched by identity, not by equality. A stream without a URI is skipped in both
        // places.
        for (RCRTCOutputStream item : mLocalUser.getStreamsForInternal()) {
            if (TextUtils.isEmpty(item.getUri())) continue;
            MediaResourceInfo info = new MediaResourceInfo(item);
            if (modifyResource == item) {
                modifyResourceList.add(info);
            }
            array.put(info.getJsonObject());
        }
        // An empty modify list means the given stream has no URI among the published streams, so
        // no signal is sent.
        if (modifyResourceList.isEmpty()) {
            FinLog.e(
                    TAG,
                    "sendModifyResourceSignal: modifyResourceList is Null");
            return;
        }

        String str = array.toString();
        FinLog.i(TAG, "setRTCUserData publish " + str);
        // Two payloads go out together: the "uris" entry with all resources, and the
        // ModifyResource entry with just the changed one.
        RTCStatusDate[] userData =
                new RTCStatusDate[] {
                        ResourceTools.getStatusDate(
                                "uris", str)
                };
        RTCStatusDate[] pubSubDate = new RTCStatusDate[] {
                ResourceTools.getStatusDate(
                        "RCRTC:ModifyResource", ResourceTools.getURIS(modifyResourceList, true, ""))
        };
        SignalManager.getInstance()
                .rtcSetUserResource(
                        mRoom.getRoomId(),
                        userData,
                        "RCRTC:TotalContentResources",
                        pubSubDate,
                        new IRCRTCResultCallback() {
                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                ReportUtil.appError(
                                        ReportUtil.TAG.MODIFYRESOURCE,
                                        "code|desc",
                                        errorCode.getValue(),
                                        errorCode.getReason());
                            }

                            @Override
                            public void onSuccess() {
                                ReportUtil.appRes(
                                        ReportUtil.TAG.MODIFYRESOURCE,
                                        "code",
                                        0);
                            }
                        });
    }

    /**
     * Leaves every other room, then clears local room state, signals the server and moves to the
     * disconnecting state. Fields are nulled right after the leave signal is sent, without waiting
     * for its reply, so the reply callbacks use only their captured values.
     */
    public void releaseRoom(
            final IRCRTCResultCallback callback) { // （本端离开房间）
        // 跨房间离开
        List<String> list =
                getMultiRoomManager().getBaseRoomElemet().leaveAllOtherRoom();
        // Each other room is released locally before its leave signal is sent. The signal results
        // are only logged and never reach the caller.
        if (null != list && list.size() > 0) {
            for (final String item : list) {
                getMultiRoomManager()
                        .getBaseRoomElemet()
                        .otherRoomRelease(item);
                SignalManager.getInstance()
                        .sendleaveOtherRoomMessage(
                                item,
                                new IRCRTCResultCallback() {
                                    @Override
                                    public void onSuccess() {
                                        FinLog.d(
                                                TAG,
                                                "releaseRoom->leaveOtherRoom Success :"
                                                        + item);
                                    }

                                    @Override
                                    public void onFailed(
                                            RTCErrorCode errorCode) {
                                        FinLog.d(
                                                TAG,
                                                "releaseRoom->leaveOtherRoom Failed :"
                                                        + item
                                                        + " errorCode :"
                                                        + errorCode.getValue());
                                    }
                                });
            }
        }
        ReportUtil.libTask(
                ReportUtil.TAG.RELEASEROOM,
                "roomId",
                getRoomId());
        // Pending pub/sub actions are dropped so nothing runs against a room that is going away.
        mActionQueue.clear();
        //主动离开成功则表示不再统计了
        RongRtcStatMagr.instance.release();
        RongRTCUtils.customRate = false;
        mEngine.version2UserIDs.clear();
        RongRTCUtils.customFPS = false;
        // The default audio and video streams are reset rather than released, so the same objects
        // can be used again in a later room.
        mEngine.mDefaultAudioStream.resetStream();
        mEngine.mDefaultVideoStream.resetStream();
        mLocalUser.release();
        mRoom.release();
        // The room id is copied to a local because mRoom is set to null below, before the server
        // answers. The callback then does not depend on that field.
        String roomId = mRoom.getRoomId();

        SignalManager.getInstance()
                .leaveRoom(
                        roomId,
                        mRoom.getRoomType(),
                        mRoom.getClientSessionId(),
                        new IRCRTCResultCallback() {
                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                ReportUtil.libErrorW(
                                        ReportUtil.TAG.RELEASEROOM,
                                        errorCode,
                                        "roomId",
                                        roomId);
                                onFailedCallback(errorCode, callback);
                            }

                            @Override
                            public void onSuccess() {
                                ReportUtil.libRes(
                                        ReportUtil.TAG.RELEASEROOM,
                                        roomId);
                                onSuccessCallback(callback);
                            }
                        });
        // The engine's room is nulled together with this state's copy, so neither can point at the
        // released room.
        mLocalUser = null;
        mEngine.mRoom = mRoom = null;
        FinLog.i(TAG, "releaseAll end");
        mMultiRoomManager.release();
        mLiveInfo = null;
        // The transition comes last, after all shared state is cleared, so the next state starts
        // with no room.
        transitionTo(mEngine.mDisConnectingState);
    }

    /**
     * 发布/订阅失败的通用处理
     *
     * @param msg
     * @param obj
     */
    private void onPubSubFailed(Message msg, MsgObjectWraper obj) {
        // The payload is scanned by type, so the position of the error and callback does not
        // matter, and any later match replaces an earlier one. For example, a publish failure
        // packs (error, stream list, callback); the list is skipped. If either piece is missing,
        // the failure is only logged.
        Object[] objs = obj.getData();
        IRCRTCFailedCallback callback = null;
        RTCErrorCode errorCode = null;
        for (Object item : objs) {
            if (item instanceof RTCErrorCode) {
                errorCode = (RTCErrorCode) item;
            } else if (item instanceof IRCRTCFailedCallback) {
                callback = (IRCRTCFailedCallback) item;
            }
        }
        if (callback != null && errorCode != null) callback.onFailed(errorCode);
        else {
            FinLog.e(
                    TAG,
                    "onPubSubFailed: msg.what="
                            + msg.what
                            + " , callback="
                            + (callback == null ? "null" : callback.toString())
                            + " , errorCode="
                            + (errorCode == null
                                    ? "null"
                                    : errorCode.getValue()));
        }
    }

    /**
     * Runs after the server has accepted an unpublish.
     */
    private void onUnpublishedStreamsSuccess(
            List<RCRTCOutputStream> pubList,
            List<MediaResourceInfo> mediaResourceInfos,
            IRCRTCResultDataCallback callBack) {
        // Every stream is stopped. The default audio and video streams keep their resources and
        // only lose their URI, while any other stream is fully released. A released tiny stream is
        // also detached from the default video stream, so a later publish creates a fresh one.
        for (RCRTCOutputStream item : pubList) {
            RCOutputStreamImpl streamImpl = (RCOutputStreamImpl) item;
            streamImpl.stop();
            if (item == mEngine.getDefaultAudioStream() ||
                    item == mEngine.getDefaultVideoStream()){
                //保留资源、清空 uri ，其他属性不清空
                streamImpl.setUri(null);
            }else{
                ((RCStreamImpl) item).release();
                if (item instanceof RCTinyVideoOutStream) {
                    mEngine.mDefaultVideoStream
                            .setTinyVideoOutStream(null);
                }
            }
            mLocalUser.removePublishedStream(item);
        }
        // Media infos are refreshed after the streams are removed, so they match the server's
        // final list.
        mLocalUser.updateMediaInfos(mediaResourceInfos);
        callBack.onSuccess(null);
    }

    /**
     * 取消发布部分音视频资源[内部]
     *
     * @param streams 待取消发布的音视频资源列表
     * @param callback 取消发布后回调[开放]
     */

    public void unpublishedStreams(
            final List<RCRTCOutputStream> streams,
            final IRCRTCResultDataCallback callback) {
        // The tiny stream is appended to the caller's list when the default video is being
        // unpublished, so both are removed together. The loop breaks right after the add, because
        // going on iterating a list after adding to it would throw.
        ReportUtil.libTask(
                ReportUtil.TAG.UNPUBLISHAVSTREAM,
                "roomId",
                getRoomId());

        for (RCRTCOutputStream item : streams) {
            if (item == mEngine.getDefaultVideoStream()
                    && mEngine.mDefaultVideoStream.getTinyVideoOutStream() != null) {
                streams.add(mEngine.mDefaultVideoStream.getTinyVideoOutStream());
                break;
            }
        }
        // The final list sent to the core is the published streams minus the ones being removed.
        // For example, three published streams minus one requested leaves two.
        final List<RCRTCOutputStream> outputStreams =
                mLocalUser.getStreamsForInternal();
        outputStreams.removeAll(streams);
        // The core receives the final set, the current subscriptions and the removed streams.
        // Success posts the original stream list, with any tiny stream added, for local cleanup.
        mEngine.mRTCCore.unpublishedStreams(
                outputStreams, // 取消流后的最终流列表
                getAllSubscribedStreams(),
                streams,
                new MediaCommonParams<>(
                        mRoom.getRoomId(),
                        mRoom.getClientSessionId(),
                        mRoom.getRoomType(),
                        mMultiRoomManager
                                .getRoomAttributesElement()
                                .getAutoMixJSONInfo(""),
                        mLocalUser.getRole(),
                        new IRCRTCResultDataCallback<
                                List<MediaResourceInfo>>() {
                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                ReportUtil.libError(
                                        ReportUtil.TAG.UNPUBLISHAVSTREAM,
                                        errorCode,
                                        "roomId",
                                        getRoomId());

                                sendMessage(
                                        EVENT_UNPUBLISHED_STREAMS_FAILED,
                                        errorCode,
                                        callback);
                            }

                            @Override
                            public void onSuccess(
                                    List<MediaResourceInfo> resInfo) {
                                ReportUtil.libRes(
                                        ReportUtil.TAG.UNPUBLISHAVSTREAM,
                                        getRoomId());
                                sendMessage(
                                        EVENT_UNPUBLISHED_STREAMS_SUCCESS,
                                        streams,
                                        resInfo,
                                        callback);
                            }
                        }));
    }

    /**
     * When the tiny stream is enabled and the default video is being published without one, a tiny
     * stream is created and added to the caller's list, so it is published and started together
     * with the default video.
     */
    public void publishStreams(
            final List outputStreams,
            final IRCRTCResultDataCallback callback) {
        ReportUtil.libTask(
                ReportUtil.TAG.PUBLISHAVSTREAM,
                "roomId",
                getRoomId());
        List<RCRTCOutputStream> finalStreams =
                mLocalUser.getStreamsForInternal();
        if (mEngine.mEnableTinyStream
                && outputStreams.contains(mEngine.getDefaultVideoStream())
                && mEngine.mDefaultVideoStream.getTinyVideoOutStream() == null) {
            RCTinyVideoOutStream stream =
                    new RCTinyVideoOutStream(mEngine.mUserId);
            mEngine.mDefaultVideoStream.setTinyVideoOutStream(stream);
            outputStreams.add(stream);
        }
        // The core needs the full set after publishing, so the new streams are added to the
        // already published ones. The new list alone is passed separately.
        finalStreams.addAll(outputStreams);
        mEngine.mRTCCore.publishStream(
                finalStreams,
                outputStreams,
                getAllSubscribedStreams(),
                new MediaCommonParams<>(
                        mRoom.getRoomId(),
                        mRoom.getClientSessionId(),
                        mRoom.getRoomType(),
                        mMultiRoomManager
                                .getRoomAttributesElement()
                                .getAutoMixJSONInfo(""),
                        mLocalUser.getRole(),
                        new IRCRTCResultDataCallback<
                                Pair<
                                        List<MediaResourceInfo>,
                                        RCRTCLiveInfo>>() {
                            @Override
                            public void onSuccess(
                                    Pair<
                                                    List<MediaResourceInfo>,
                                                    RCRTCLiveInfo>
                                            resultSet) {
                                ReportUtil.libRes(
                                        ReportUtil.TAG.PUBLISHAVSTREAM,
                                        getRoomId());
                                // The posted list includes any tiny stream added above, so
                                // onPublishStreamsSuccess starts it together with the rest.
                                sendMessage(
                                        EVENT_PUBLISH_STREAMS_SUCCESS,
                                        outputStreams,
                                        resultSet.first,
                                        resultSet.second,
                                        callback);
                            }

                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                ReportUtil.libErrorW(
                                        ReportUtil.TAG.PUBLISHAVSTREAM,
                                        errorCode,
                                        "roomId",
                                        getRoomId());
                                sendMessage(
                                        EVENT_PUBLISH_STREAMS_FAILED,
                                        errorCode,
                                        outputStreams,
                                        callback);
                            }
                        }));
    }

    /**
     * 发布流成功后的处理
     *
     * @param pubList
     * @param mediaResourceInfos
     * @param liveInfo
     * @param callback
     */
    private void onPublishStreamsSuccess(
            final List<RCRTCOutputStream> pubList,
            List<MediaResourceInfo> mediaResourceInfos,
            RCRTCLiveInfo liveInfo,
            final IRCRTCResultDataCallback callback) {
        // Records the new streams as published and keeps the live info. Then each local stream is
        // matched to the server's resource info by media type and tag. For example, a video stream
        // tagged with the default tag takes the video info with that tag; the loop breaks on the
        // first match.
        mLocalUser.addPublishedStream(pubList);
        mLiveInfo = liveInfo;
        // With live info present and a default audio bitrate other than the SPEECH bitrate, the
        // mix audio bitrate is pushed to the server. Its outcome is only reported, never passed to
        // the caller.
        if (liveInfo != null && mEngine.getDefaultAudioStream() != null) {
            int aBitrate =
                    mEngine.getDefaultAudioStream()
                            .getAudioQuality()
                            .getBitrate();
            int specBitrate = RCRTCParamsType.AudioQuality.SPEECH.getBitrate();
            if (aBitrate != specBitrate){
                ReportUtil.libTask(
                        ReportUtil.TAG.SETAUDIOQUALITYMIXCONFIG,
                        "bitrate-internal",
                        aBitrate);
                setAudioQualityMixConfig(
                        aBitrate,
                        new IRCRTCResultDataCallback() {
                            @Override
                            public void onSuccess(Object object) {
                                ReportUtil.libTask(
                                        ReportUtil.TAG.SETAUDIOQUALITYMIXCONFIG,
                                        "code-internal",
                                        0);
                            }

                            @Override
                            public void onFailed(RTCErrorCode code) {
                                ReportUtil.libTask(
                                        ReportUtil.TAG.SETAUDIOQUALITYMIXCONFIG,
                                        "code-internal",
                                        code.getValue());
                            }
                        });
            }
        }
        for (RCRTCOutputStream stream : mLocalUser.getStreamsForInternal())
            for (MediaResourceInfo info : mediaResourceInfos) {
                if (info.getType() == stream.getMediaType()
                        && info.getTag().equals(stream.getTag())) {
                    ((RCOutputStreamImpl) stream).updateMediaInfo(info);
                    // Streams published earlier also get their info refreshed, but only the newly
                    // published ones are started.
                    if (pubList.contains(stream))
                        ((RCOutputStreamImpl) stream).start();
                    break;
                }
            }
        callback.onSuccess(liveInfo);
    }

    /**
     * Fails with a not-exist error if any requested stream is not among the remote streams of the
     * main room or any other room.
     */
    public void subscribeStreams(
            List<? extends RCRTCInputStream> subs,
            final IRCRTCResultDataCallback callback) {
        ReportUtil.libTask(
                ReportUtil.TAG.ENGINESUBSCRIBESTREAMS,
                "roomId|streams",
                mRoom.getRoomId(),
                ReportUtil.resourceToString(subs));
        final List<RCRTCInputStream> uriLocal = new ArrayList<>();
        // 本地远端流
        for (RCRTCRemoteUser remoteUser : mRoom.getRemoteUsers()) {
            uriLocal.addAll(remoteUser.getStreams());
        }
        uriLocal.addAll(
                getMultiRoomManager()
                        .getBaseRoomElemet()
                        .getOtherRoomInputStreams());
        // 是否存在没有在房间中的资源
        if (RongRTCUtils.resourceNotExist(uriLocal, subs)) {
            ReportUtil.libErrorW(
                    ReportUtil.TAG.ENGINESUBSCRIBESTREAMS,
                    RTCErrorCode.RongRTCCodeSubscribeNotExistResources,
                    "roomId",
                    mRoom.getRoomId());
            callback.onFailed(RTCErrorCode.RongRTCCodeSubscribeNotExistResources);
            return;
        }

        // Entries that share a stream id and media type with a requested stream are dropped from
        // the current subscriptions, and the requests are then appended. For example,
        // re-requesting an already subscribed video replaces the old entry instead of adding a
        // second one.
        List<IStreamResource> tmpList = getAllSubscribedStreams();
        // 删除重复
        Iterator<IStreamResource> iter;
        for (RCRTCInputStream item : subs) {
            iter = tmpList.iterator();
            while (iter.hasNext()) {
                IStreamResource iItem = iter.next();
                RCRTCMediaType mType = item.getMediaType();
                if (TextUtils.equals(iItem.getStreamId(), item.getStreamId())
                        && mType == iItem.getMediaType()) {
                    FinLog.d(
                            TAG,
                            "subscribedStreams.Delete duplicate.Uri : "
                                    + iItem.getUri()
                                    + " , new :"
                                    + item.getUri());
                    iter.remove();
                }
            }
        }
        tmpList.addAll(subs);
        // 开始资源订阅,生成jsep
        onSubScribeStreams(
                tmpList, callback, ReportUtil.TAG.ENGINESUBSCRIBESTREAMS);
    }

    /**
     * Sends the current subscription set to the core again unchanged, without adding or removing
     * anything.
     */
    public void resubscribeStreams(IRCRTCResultDataCallback callback) {
        ReportUtil.libTask(
                ReportUtil.TAG.RESUBSCRIBESTREAMS,
                "roomId",
                getRoomId());
        List<IStreamResource> tmpList = getAllSubscribedStreams();
        // 开始资源订阅,生成jsep
        onSubScribeStreams(tmpList, callback, ReportUtil.TAG.RESUBSCRIBESTREAMS);
    }

    /**
     * Sends the full desired subscription list to the core, and on success posts that same full
     * list. Every stream in it ends up marked SUBSCRIBED, not just the new ones. A null report tag
     * skips reporting only.
     */
    private void onSubScribeStreams(
            final List<? extends IStreamResource> tmpList,
            final IRCRTCResultDataCallback callback,
            final ReportUtil.TAG reportTag) {
        mEngine.mRTCCore.subscribeStreams(
                mLocalUser.getStreamsForInternal(),
                tmpList,
                new MediaCommonParams<>(
                        mRoom.getRoomId(),
                        mRoom.getClientSessionId(),
                        mRoom.getRoomType(),
                        mMultiRoomManager
                                .getRoomAttributesElement()
                                .getAutoMixJSONInfo(""),
                        mLocalUser.getRole(),
                        new IRCRTCResultCallback() {
                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                if (reportTag != null)
                                    ReportUtil.libErrorW(
                                            reportTag,
                                            errorCode,
                                            "roomId",
                                            getRoomId());
                                sendMessage(
                                        EVENT_SUBSCRIBE_STREAMS_FAILED,
                                        errorCode,
                                        callback);
                            }

                            @Override
                            public void onSuccess() {
                                if (reportTag != null)
                                    ReportUtil.libRes(
                                            reportTag,
                                            getRoomId());
                                sendMessage(
                                        EVENT_SUBSCRIBE_STREAMS_SUCCESS,
                                        tmpList,
                                        callback);
                            }
                        }));
    }

    /**
     * 订阅各方远端流 subscribeStream&subscribeStreams通用
     *
     * @param inputStreams 需要订阅的流
     * @param callback 订阅流成功后调用[开放]
     */
    private void onSubscribeStreamSuccess(
            final List<? extends RCRTCInputStream> inputStreams,
            final IRCRTCResultDataCallback callback) {
        // Each stream must be an RCInputStreamImpl for the cast. The callback is called once after
        // all states are updated.
        for (RCRTCInputStream item : inputStreams) {
            ((RCInputStreamImpl) item)
                    .setSubscribeState(RCRTCSubscribeState.SUBSCRIBED);
        }
        callback.onSuccess(null);
    }

    /**
     * 取消订阅远端流[内部]
     *
     * @param unsubStreams 待取消订阅的音视频资源列表
     * @param callback 流取消订阅成功后回调[开放]
     */
    public void unsubscribeStreams(
            final List<? extends RCRTCInputStream> unsubStreams,
            final boolean notifyServer,
            String roomId,
            final IRCRTCResultDataCallback callback) {
        // Removes the given streams from the current subscriptions and sends the rest to the core.
        // The roomId argument picks the auto-mix info; kickFromOtherRooms passes the other room's
        // id, while every other call here passes an empty string. notifyServer is passed on to the
        // core unchanged.
        ReportUtil.libTask(
                ReportUtil.TAG.UNSUBSCRIBEAVSTREAM,
                "roomId|streams|notifyFinished",
                getRoomId(),
                ReportUtil.resourceToString(unsubStreams),
                notifyServer);

        final List<RCRTCInputStream> remoteStreams = new ArrayList<>();
        for (RCRTCRemoteUser remoteUser : mRoom.getRemoteUsers()) {
            remoteStreams.addAll(remoteUser.getStreams());
        }
        List<IStreamResource> tmpList = getAllSubscribedStreams();
        // removeAll drops every element that equals any of the unsubscribe streams, so duplicates
        // are removed too.
        tmpList.removeAll(unsubStreams);
        mEngine.mRTCCore.unsubscribeStreams(
                mLocalUser.getStreamsForInternal(),
                tmpList,
                unsubStreams,
                notifyServer,
                new MediaCommonParams<>(
                        mRoom.getRoomId(),
                        mRoom.getClientSessionId(),
                        mRoom.getRoomType(),
                        mMultiRoomManager
                                .getRoomAttributesElement()
                                .getAutoMixJSONInfo(roomId),
                        mLocalUser.getRole(),
                        new IRCRTCResultCallback() {
                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                ReportUtil.libErrorW(
                                        ReportUtil.TAG.UNSUBSCRIBEAVSTREAM,
                                        errorCode,
                                        getRoomId());
                                sendMessage(
                                        EVENT_UNSUBSCRIBE_STREAMS_FAILED,
                                        errorCode,
                                        callback);
                            }

                            @Override
                            public void onSuccess() {
                                ReportUtil.libRes(
                                        ReportUtil.TAG.UNSUBSCRIBEAVSTREAM,
                                        getRoomId());
                                sendMessage(
                                        EVENT_UNSUBSCRIBE_STREAMS_SUCCESS,
                                        unsubStreams,
                                        callback);
                            }
                        }));
    }

    /**
     * Reads the id from the engine, not from mRoom, so it does not depend on this state's room
     * field.
     */
    private String getRoomId() {
        return mEngine.getRoomId();
    }

    /**
     * 取消订阅各方远端流 unsubscribeStream&unsubscribeStreams通用
     *
     * @param unsubStreams 待取消订阅的流列表
     * @param callback 取消订阅远端流成功后回调[开放]
     */
    private void onUnsubscribeResourcesSuccess(
            final List<? extends RCRTCInputStream> unsubStreams,
            final IRCRTCResultDataCallback callback) {
        // Sets every stream back to INIT before the callback, so a later subscribe treats them as
        // new.
        for (RCRTCInputStream item : unsubStreams) {
            ((RCInputStreamImpl) item)
                    .setSubscribeState(RCRTCSubscribeState.INIT);
        }
        callback.onSuccess(null);
    }

    /**
     * 大小流切换[内部]
     *
     * @param inputStreams 待切换的资源列表
     * @param callback 切换成功的回调
     */
    public void switchStream(
            final boolean isTiny,
            final List<RCRTCInputStream> inputStreams,
            final IRCRTCResultDataCallback callback) {
        // The new stream type is set before the request is sent. onSwitchStreamFailed reverses it
        // if the core reports failure.
        ReportUtil.libTask(
                ReportUtil.TAG.SWITCHSTREAMTINYORNORMAL,
                "roomId|isTiny",
                getRoomId(),
                isTiny);
        for (RCRTCStream item : inputStreams) {
            ((RCVideoInputStreamImpl) item).setStreamType(
                    isTiny ? RCRTCStreamType.TINY : RCRTCStreamType.NORMAL);
        }
        // Streams not yet subscribed are added, so switching an unsubscribed stream also
        // subscribes it. Streams already present are left as they are.
        List<IStreamResource> needSubStreams = getAllSubscribedStreams();
        for (RCRTCInputStream item : inputStreams) {
            if (!needSubStreams.contains(item)) {
                needSubStreams.add(item);
            }
        }
        mEngine.mRTCCore.subscribeStreams(
                mLocalUser.getStreamsForInternal(),
                needSubStreams,
                new MediaCommonParams<>(
                        mRoom.getRoomId(),
                        mRoom.getClientSessionId(),
                        mRoom.getRoomType(),
                        mMultiRoomManager
                                .getRoomAttributesElement()
                                .getAutoMixJSONInfo(""),
                        mLocalUser.getRole(),
                        new IRCRTCResultCallback() {
                            @Override
                            public void onSuccess() {
                                ReportUtil.libRes(
                                        ReportUtil.TAG.SWITCHSTREAMTINYORNORMAL,
                                        "code",
                                        0);
                                // Success posts only the switched streams, so only their state is
                                // set to SUBSCRIBED.
                                sendMessage(
                                        EVENT_SWITCH_STREAM_SUCCESS,
                                        inputStreams,
                                        callback);
                            }

                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                ReportUtil.libError(
                                        ReportUtil.TAG.SWITCHSTREAMTINYORNORMAL,
                                        "code|desc",
                                        errorCode.getValue(),
                                        errorCode.getReason());
                                sendMessage(
                                        EVENT_SWITCH_STREAM_FAILED,
                                        isTiny,
                                        inputStreams,
                                        errorCode,
                                        callback);
                            }
                        }));
    }

    /**
     * 资源切换失败后的处理[大小流切换时失败后资源状态变动]
     *
     * @param isTiny 是否切换到Tiny
     * @param streams 切换失败的资源列表
     */
    private void onSwitchStreamFailed(
            final boolean isTiny, final List<RCRTCStream> streams) {
        // Sets the type opposite to the one requested. For example, a failed switch to tiny puts
        // the stream back to NORMAL, which assumes the stream held the other type before.
        for (RCRTCStream item : streams) {
            ((RCVideoInputStreamImpl) item).setStreamType(
                    !isTiny ? RCRTCStreamType.TINY : RCRTCStreamType.NORMAL);
        }
    }

    /**
     * Renegotiates with the current published and subscribed sets. Both outcomes post
     * EVENT_CHANGE_VIDEO_SIZE_COMPLETE, with the error or null at index 0 and the callback at
     * index 1.
     */
    public void exchangeVideoSize(final IRCRTCResultDataCallback callback) {
        ReportUtil.libTask(
                ReportUtil.TAG.EXCHANGEVIDEOSIZE,
                "roomId",
                getRoomId());
        mEngine.mRTCCore.exchangeVideoSize(
                getAllPubStreams(),
                getAllSubscribedStreams(),
                new MediaCommonParams<>(
                        mRoom.getRoomId(),
                        mRoom.getClientSessionId(),
                        mRoom.getRoomType(),
                        mMultiRoomManager
                                .getRoomAttributesElement()
                                .getAutoMixJSONInfo(""),
                        mLocalUser.getRole(),
                        new IRCRTCResultCallback() {
                            @Override
                            public void onSuccess() {
                                ReportUtil.libRes(
                                        ReportUtil.TAG.EXCHANGEVIDEOSIZE,
                                        "code",
                                        0);
                                sendMessage(EVENT_CHANGE_VIDEO_SIZE_COMPLETE, null, callback);
                            }

                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                ReportUtil.libError(
                                        ReportUtil.TAG.EXCHANGEVIDEOSIZE,
                                        "code|desc",
                                        errorCode.getValue(),
                                        errorCode.getReason());
                                sendMessage(
                                        EVENT_CHANGE_VIDEO_SIZE_COMPLETE,
                                        errorCode,
                                        callback);
                            }
                        }));
    }

    /**
     * 获得已发布流
     *
     * @return
     */
    private List<IStreamResource> getAllPubStreams() {
        // Builds a new list holding the published streams, typed as IStreamResource for the core.
        ArrayList<IStreamResource> streams = new ArrayList();
        streams.addAll(mLocalUser.getStreamsForInternal());
        return streams;
    }

    /**
     * 获得已订阅流
     *
     * @return
     */
    private List<IStreamResource> getAllSubscribedStreams() {
        // Returns the main room's subscriptions followed by those of every other room. Callers
        // then change this list to build the set they send to the core.
        List<IStreamResource> streams = mRoom.getAllSubscribedStreams();
        streams.addAll(
                getMultiRoomManager()
                        .getBaseRoomElemet()
                        .getOtherRoomSubscribedStreams());
        return streams;
    }

    /**
     * Refused with a parameter error while the queue holds a pending publish action. Otherwise it
     * renegotiates with the current sets, and the outcome is posted as one of the two exchange
     * events.
     */
    public void joinOtherExchangeRemoteSDP(
            final IRCRTCResultDataCallback callback) {
        FinLog.d(TAG, "joinOtherExchangeRemoteSDP->start");
        if (!mActionQueue.hasPubAction()) {
            mEngine.mRTCCore.exchangeRemoteSDP(
                    false,
                    mLocalUser.getStreamsForInternal(),
                    getAllSubscribedStreams(),
                    new MediaCommonParams<>(
                            mRoom.getRoomId(),
                            mRoom.getClientSessionId(),
                            mRoom.getRoomType(),
                            mMultiRoomManager
                                    .getRoomAttributesElement()
                                    .getAutoMixJSONInfo(""),
                            mLocalUser.getRole(),
                            new IRCRTCResultDataCallback<ExchangeSDPDataResult>() { // 信息互换，不再做其他操作
                                @Override
                                public void onSuccess(ExchangeSDPDataResult data) {
                                    FinLog.d(TAG, "joinOtherExchangeRemoteSDP->onSuccess");
                                    sendMessage(
                                            EVENT_JOIN_OTHER_ROOM_SUCCESS_EXCHANGE_SDP_SUCCESS,
                                            callback);
                                }

                                @Override
                                public void onFailed(RTCErrorCode errorCode) {
                                    FinLog.e(TAG, "joinOtherExchangeRemoteSDP->onFailed :" + errorCode.getValue());
                                    sendMessage(
                                            EVENT_JOIN_OTHER_ROOM_SUCCESS_EXCHANGE_SDP_FAILED,
                                            callback,
                                            errorCode.getValue());
                                }
                            }));

        } else {
            FinLog.e(TAG, "joinOtherExchangeRemoteSDP->onFailed hasPubAction :" + mActionQueue.hasPubAction());
            sendMessage(
                    EVENT_JOIN_OTHER_ROOM_SUCCESS_EXCHANGE_SDP_FAILED,
                    callback,
                    RTCErrorCode.RongRTCCodeParameterError.getValue());
        }
    }

    // 对端离开房间
    public void userLeft() {
        // Renegotiates after a remote user leaves; the result is only logged, and nothing is
        // posted or called back.
        mEngine.mRTCCore.exchangeRemoteSDP(
                false,
                mLocalUser.getStreamsForInternal(),
                getAllSubscribedStreams(),
                new MediaCommonParams<>(
                        mRoom.getRoomId(),
                        mRoom.getClientSessionId(),
                        mRoom.getRoomType(),
                        mMultiRoomManager
                                .getRoomAttributesElement()
                                .getAutoMixJSONInfo(""),
                        mLocalUser.getRole(),
                        new IRCRTCResultDataCallback<ExchangeSDPDataResult>() {
                            @Override
                            public void onSuccess(ExchangeSDPDataResult data) {
                                FinLog.i(TAG, "exchangeRemoteSDP.onSuccess");
                            }

                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                FinLog.i(
                                        TAG,
                                        "exchangeRemoteSDP.onFailed :"
                                                + errorCode.getValue());
                            }
                        }));
    }

    /**
     * Renegotiates with the current sets and reports through the audio bitrate success and failure
     * events. The callback therefore gets onSuccess(null) or onFailed(null) from handleMessage.
     */
    public void reExchangeSDP(final IRCRTCResultDataCallback callback) {
        mEngine.mRTCCore.exchangeRemoteSDP(
                false,
                mLocalUser.getStreamsForInternal(),
                getAllSubscribedStreams(),
                new MediaCommonParams<>(
                        mRoom.getRoomId(),
                        mRoom.getClientSessionId(),
                        mRoom.getRoomType(),
                        mMultiRoomManager
                                .getRoomAttributesElement()
                                .getAutoMixJSONInfo(""),
                        mLocalUser.getRole(),
                        new IRCRTCResultDataCallback<ExchangeSDPDataResult>() {
                            @Override
                            public void onSuccess(ExchangeSDPDataResult data) {
                                FinLog.i(TAG, "reExchangeSDP.onSuccess");
                                sendMessage(
                                        EVENT_CHANGE_AUDIO_BITRATE_SUCCESS, callback);
                            }

                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                FinLog.i(
                                        TAG,
                                        "reExchangeSDP.onFailed :"
                                                + errorCode.getValue());
                                sendMessage(
                                        EVENT_CHANGE_AUDIO_BITRATE_FAILED, callback);
                            }
                        }));
    }

    /**
     * Exposes the state's single action queue; it is the same object that enter and releaseRoom
     * clear.
     */
    public PubSubActionQueue getPubSubQueue() {
        return mActionQueue;
    }

    /**
     * 发送加入其他房间的请求
     *
     * @param otherRoomId
     * @param callBack
     */
    private void joinOtherRoom(
            final String otherRoomId,
            final IRCRTCResultDataCallback<RCRTCOtherRoom> callBack) {
        // A JSON object holding this room's id is sent along with the join. If building it fails,
        // the exception is only printed and an empty object is sent instead.
        JSONObject uri = new JSONObject();
        try {
            uri.putOpt("roomId", mRoom.getRoomId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SignalManager.getInstance()
                .joinOtherRoom(
                        otherRoomId,
                        mRoom.getRoomType(),
                        "extra",
                        uri.toString(),
                        (new IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]>() {
                            // Success is posted as an event, so onJoinOtherRoomSuccess runs inside
                            // handleMessage. Errors go straight to the callback after the core
                            // error code is mapped to an RTCErrorCode.
                            @Override
                            public void onSuccess(
                                    List<RTCUser> userList, Object[] datas) {
                                sendMessage(
                                        EVENT_JOIN_OTHER_ROOM_SUCCESS,
                                        otherRoomId,
                                        mRoom.getRoomType(),
                                        userList,
                                        datas,
                                        callBack);
                            }

                            @Override
                            public void onError(IRongCoreEnum.CoreErrorCode code) {
                                ReportUtil.appError(
                                        ReportUtil.TAG.JOINOTHERROOM,
                                        "otherRoomId|code",
                                        otherRoomId,
                                        code.getValue());
                                RTCErrorCode errorCode =
                                        RTCErrorCode.valueOf(code.getValue());
                                onFailedCallback(errorCode, callBack);
                            }
                        }));
    }

    /**
     * 踢除指定房间内的资源
     *
     * @param roomId
     */
    public void kickFromOtherRooms(String roomId) {
        // Collects every SUBSCRIBED stream of the given other room and unsubscribes them at once,
        // with notifyServer set. This skips the action queue. A missing room is reported, and an
        // empty list is still passed to unsubscribeStreams.
        RCRTCOtherRoom room =
                (RCRTCOtherRoom) mMultiRoomManager.getBaseRoomElemet().get(roomId);
        List<RCRTCInputStream> unSubStreams = new ArrayList<>();
        if (room != null) {
            if (room.getRemoteUsers() != null
                    && room.getRemoteUsers().size() > 0) {
                for (RCRTCRemoteUser item : room.getRemoteUsers()) {
                    if (item.getStreams() != null
                            && item.getStreams().size() > 0) {
                        for (RCRTCInputStream inputStream :
                                item.getStreams()) {
                            if (((RCInputStreamImpl) inputStream)
                                            .getSubscribeState()
                                    == RCRTCSubscribeState.SUBSCRIBED)
                                unSubStreams.add(inputStream);
                        }
                    }
                }
            }

        } else {
            ReportUtil.libStatus(
                    ReportUtil.TAG.KICKEDFROMSERVER,
                    "otherRoomId|desc",
                    roomId,
                    "RCRTCOtherRoom is empty.");
        }
        final int subscribedStreamSize = unSubStreams.size();
        ReportUtil.libStatus(
                ReportUtil.TAG.KICKEDFROMSERVER,
                "otherRoomId|SubscribedStreamSize",
                roomId,
                subscribedStreamSize);
        // The result is only logged. Stream states still reset through
        // EVENT_UNSUBSCRIBE_STREAMS_SUCCESS, which unsubscribeStreams posts on success.
        unsubscribeStreams(
                unSubStreams,
                true,
                roomId,
                new IRCRTCResultDataCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        FinLog.d(
                                TAG,
                                "kickFromOtherRooms->unsubscribeStreams->onSuccess.SubscribedStreamSize:"
                                        + subscribedStreamSize);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        FinLog.d(
                                TAG,
                                "kickFromOtherRooms->unsubscribeStreams->onFailed :"
                                        + errorCode.getValue()
                                        + " , SubscribedStreamSize:"
                                        + subscribedStreamSize);
                    }
                });
    }

    /**
     * 离开其他房间
     *
     * @param roomId room id
     * @param callBack IRCRTCResultCallback 回调
     */
    private void leaveOtherRoom(
            final String roomId,
            final boolean notifyFinished,
            final IRCRTCResultCallback callBack) {
        // When notifyFinished is set, the id is removed from the main room before anything else,
        // so it is gone even if the other room is not found below.
        if (notifyFinished) {
            mRoom.removeOtherRoomId(roomId);
        }
        // The room is taken out of the multi-room element before unsubscribing; an id that was
        // never joined fails with a parameter error.
        final RCRTCOtherRoom room =
                (RCRTCOtherRoom)
                        mMultiRoomManager
                                .getBaseRoomElemet()
                                .remove(roomId);
        if (room == null) {
            ReportUtil.appError(
                    ReportUtil.TAG.LEAVEOTHERROOM,
                    "otherRoomId|notifyFinished|code",
                    roomId,
                    notifyFinished,
                    RTCErrorCode.RongRTCCodeParameterError.getValue());
            onFailedCallback(
                    RTCErrorCode.RongRTCCodeParameterError, callBack);
            return;
        }
        List<RCRTCInputStream> unSubStreams = new ArrayList<>();
        if (room.getRemoteUsers() != null
                && room.getRemoteUsers().size() > 0) {
            for (RCRTCRemoteUser item : room.getRemoteUsers()) {
                if (item.getStreams() != null
                        && item.getStreams().size() > 0) {
                    for (RCRTCInputStream inputStream :
                            item.getStreams()) {
                        if (((RCInputStreamImpl) inputStream)
                                        .getSubscribeState()
                                == RCRTCSubscribeState.SUBSCRIBED)
                            unSubStreams.add(inputStream);
                    }
                }
            }
        }
        // Subscribed streams are unsubscribed through the queue. Either outcome goes on to the
        // leave signal, so a failed unsubscribe never stops the leave.
        if (unSubStreams.size() > 0) {
            mActionQueue.offer(
                    9,
                    unSubStreams,
                    new IRCRTCResultCallback() {
                        @Override
                        public void onSuccess() {
                            FinLog.d(
                                    TAG,
                                    "leaveOtherRoom->unSubscribe . onSuccess . roomId :"
                                            + roomId
                                            + " , notifyFinished :"
                                            + notifyFinished);
                            sendMessage(
                                    EVENT_SEND_LEAVE_OTHER_ROOM_MSG,
                                    (RCOtherRoomImpl) room,
                                    notifyFinished,
                                    callBack);
                        }

                        @Override
                        public void onFailed(RTCErrorCode errorCode) {
                            FinLog.d(
                                    TAG,
                                    "leaveOtherRoom->unSubscribe . onFailed . roomId :"
                                            + roomId
                                            + " , errorCode :"
                                            + errorCode.getValue()
                                            + " , notifyFinished :"
                                            + notifyFinished);
                            sendMessage(
                                    EVENT_SEND_LEAVE_OTHER_ROOM_MSG,
                                    (RCOtherRoomImpl) room,
                                    notifyFinished,
                                    callBack);
                        }
                    },
                    true,
                    true);
        } else {
            // With nothing to unsubscribe, the SDP is renegotiated with the remaining sets, and
            // the leave signal follows whatever the outcome.
            FinLog.d(TAG, "leaveOtherRoom");
            mEngine.mRTCCore.exchangeRemoteSDP(
                    false,
                    mLocalUser.getStreamsForInternal(),
                    getAllSubscribedStreams(),
                    new MediaCommonParams<>(
                            mRoom.getRoomId(),
                            mRoom.getClientSessionId(),
                            mRoom.getRoomType(),
                            mMultiRoomManager
                                    .getRoomAttributesElement()
                                    .getAutoMixJSONInfo(""),
                            mLocalUser.getRole(),
                            new IRCRTCResultDataCallback<
                                    ExchangeSDPDataResult>() {
                                @Override
                                public void onSuccess(
                                        ExchangeSDPDataResult data) {
                                    FinLog.d(
                                            TAG,
                                            "leaveOtherRoom->exchangeRemoteSDP->onSuccess");
                                    sendMessage(
                                            EVENT_SEND_LEAVE_OTHER_ROOM_MSG,
                                            (RCOtherRoomImpl) room,
                                            notifyFinished,
                                            callBack);
                                }

                                @Override
                                public void onFailed(
                                        RTCErrorCode errorCode) {
                                    FinLog.e(
                                            TAG,
                                            "leaveOtherRoom->exchangeRemoteSDP->onFailed :"
                                                    + errorCode.getValue());
                                    sendMessage(
                                            EVENT_SEND_LEAVE_OTHER_ROOM_MSG,
                                            (RCOtherRoomImpl) room,
                                            notifyFinished,
                                            callBack);
                                }
                            }));
        }
    }

    /**
     * The data array's index 1 is kept as the other room's base room id (logged as its session
     * id), and index 2 is a map of PK entries. A shorter array leaves these unset.
     */
    private void onJoinOtherRoomSuccess(
            final String roomId,
            final RCRTCRoomType type,
            final List<RTCUser> userList,
            final Object[] objs,
            final IRCRTCResultDataCallback<RCRTCOtherRoom> callBack) {
        RCLocalUserImpl localUser =
                new RCLocalUserImpl(mEngine.mUserId, null);
        mRoom.addOtherRoomId(roomId);
        Map<String, RCRTCRemoteUser> users = new LinkedHashMap<>();
        String baseRoomId = null;
        if (objs.length >= 2) baseRoomId = String.valueOf(objs[1]);
        // Each map entry becomes a PKInfo, and only entries naming this room as inviter or invitee
        // are stored. Others are logged and dropped.
        if (objs.length >= 3 && objs[2] != null) {
            HashMap<String, String> orders = (HashMap<String, String>) objs[2];
            if (orders != null && orders.size() > 0) {
                final Iterator iterator = orders.entrySet().iterator();
                Map.Entry entry;
                while (iterator.hasNext()) {
                    entry = (Map.Entry) iterator.next();
                    PKInfo pkInfo =
                            new PKInfo(
                                    (String) entry.getKey(),
                                    (String) entry.getValue());
                    if (TextUtils.equals(pkInfo.getInviteeRoomId(), getRoomId())
                            || TextUtils.equals(
                                    pkInfo.getInviterRoomId(), getRoomId())) {
                        getMultiRoomManager()
                                .getRoomAttributesElement()
                                .put(pkInfo);
                    } else {
                        FinLog.w(
                                TAG,
                                "Not part of the PK list. key :"
                                        + (String) entry.getKey());
                    }
                }
            }
        } else {
            FinLog.w(TAG, "KV not found.");
        }
        // Builds remote users from the server list, skipping the local user and any user whose
        // extra yields a non-empty user profile. The rest are parsed from their uris entry, which
        // may be null.
        if (!RongRTCUtils.isEmpty(userList)) {
            FinLog.d(TAG, "RTCUser size : " + userList.size());
            String extra = null;
            for (RTCUser rtcUser : userList) {
                String id_ = rtcUser.getUid();
                FinLog.d(TAG, "uid = " + id_);
                if (localUser.getUserId().equals(id_)) continue;
                Map<String, String> map = rtcUser.getData();
                String uris = null;
                if (map != null) {
                    uris = map.get("uris");
                    extra = map.get("extra");
                    String userProfile = RongRTCUtils.getUserProfile(extra);
                    if (!TextUtils.isEmpty(userProfile)) continue;
                }
                FinLog.d(
                        TAG,
                        "joinOtherRoom . uris = "
                                + uris
                                + " , extra :"
                                + extra);
                RCRTCRemoteUser user =
                        RCRemoteUserImpl.parseRemoteUsers(id_, uris);
                users.put(id_, user);
            }
        }
        FinLog.d(
                TAG,
                "JoinOtherRoomSuccess->roomId : "
                        + roomId
                        + " , sessionId :"
                        + baseRoomId);
        // The room is built with the engine's callback handler and stored before the caller hears
        // of success.
        RCOtherRoomImpl otherRoom =
                new RCOtherRoomImpl(
                        roomId,
                        type,
                        users,
                        baseRoomId,
                        mEngine.mCallbackHandler);
        mMultiRoomManager.getBaseRoomElemet().put(roomId, otherRoom);
        ReportUtil.appRes(
                ReportUtil.TAG.JOINOTHERROOM,
                "otherRoomId",
                roomId);
        onSuccessCallback(otherRoom, callBack);

        // After the caller is told, an action with no streams or callback is queued, so it runs
        // after any pub/sub work already waiting.
        mActionQueue.offer(8, null, null);
    }

    /**
     * 发送离开房间的信令
     *
     * @param room BaseRoom room
     * @param callBack IRCRTCResultCallback
     */
    private void sendleaveOtherRoomMessage(
            RCOtherRoomImpl room,
            boolean notifyFinished,
            IRCRTCResultCallback callBack) {
        // The room is released locally before the leave signal is sent. With notifyFinished set,
        // the finish message follows either outcome and its result goes to the caller, so the
        // leave signal's own error is not passed on.
        final String otherRoomId = room.getRoomId();
        room.release();
        SignalManager.getInstance()
                .sendleaveOtherRoomMessage(
                        otherRoomId,
                        new IRCRTCResultCallback() {
                            @Override
                            public void onSuccess() {
                                ReportUtil.appRes(
                                        ReportUtil.TAG.LEAVEOTHERROOM,
                                        "otherRoomId|notifyFinished",
                                        otherRoomId,
                                        notifyFinished);
                                if (notifyFinished) { // 通知对端结束跨房间操作
                                    sendFinishOtherRoomMessage(
                                            otherRoomId,
                                            callBack);
                                } else {
                                    onSuccessCallback(callBack);
                                }
                            }

                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                ReportUtil.appError(
                                        ReportUtil.TAG.LEAVEOTHERROOM,
                                        "otherRoomId|notifyFinished|code",
                                        otherRoomId,
                                        notifyFinished,
                                        errorCode.getValue());
                                if (notifyFinished) { // 通知对端结束跨房间操作
                                    sendFinishOtherRoomMessage(
                                            otherRoomId,
                                            callBack);
                                } else {
                                    onFailedCallback(errorCode, callBack);
                                }
                            }
                        });
    }

    /**
     * Returns the manager set through setMultiRoomManager; it is null until that setter is called.
     */
    public MultiRoomManager getMultiRoomManager() {
        return mMultiRoomManager;
    }

    /**
     * Has to be called before any event that touches other rooms or auto-mix info is handled.
     */
    public void setMultiRoomManager(MultiRoomManager multiRoomManager) {
        mMultiRoomManager = multiRoomManager;
    }

    /**
     * Names the state with the class tag; the same string is used for all logging here.
     */
    @Override
    public String getName() {
        return TAG;
    }
}
