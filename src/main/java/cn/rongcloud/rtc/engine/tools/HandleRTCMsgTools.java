/*
 * Routes incoming RTC signalling messages to the room they target and turns them into changes to
 * that room's cached remote users and streams, into calls on the room's listener, and into
 * requests on the publish/subscribe queue. handleRTCMessage is the single entry point. For each
 * message it looks up the joined room by the message's target id and stores that room and its
 * listener in fields, then dispatches on the content type. Every private handler reads that
 * per-message state, so a handler is only valid during the dispatch that set it. Invitation
 * messages also update the invitation and room-attribute caches held by the multi-room manager.
 */
package cn.rongcloud.rtc.engine.tools;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCBaseRoom;
import cn.rongcloud.rtc.api.RCRTCOtherRoom;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCOtherRoomEventsListener;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCOtherRoomImpl;
import cn.rongcloud.rtc.center.RCRemoteUserImpl;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCRTCAudioInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoInputStreamImpl;
import cn.rongcloud.rtc.engine.InRoomState;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.engine.tools.multiroom.InviteMessageElement;
import cn.rongcloud.rtc.proxy.message.CancelInviteMessage;
import cn.rongcloud.rtc.proxy.message.EndInviteMessage;
import cn.rongcloud.rtc.proxy.message.InviteAnswerMessage;
import cn.rongcloud.rtc.proxy.message.InviteMessage;
import cn.rongcloud.rtc.proxy.message.InviteTimeoutMessage;
import cn.rongcloud.rtc.proxy.message.KickMessage;
import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.RoomUserStateMessage;
import cn.rongcloud.rtc.proxy.message.TotalContentResources;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.InviteInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.PKInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.UserState;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import io.rong.common.RLog;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//处理RTC信令消息
public class HandleRTCMsgTools {
    private static final String TAG = "HandleRTCMsgTools";
    /**
     * Obtained from the InRoomState in the constructor; it supplies the joined-room registry plus
     * the invitation and room-attribute caches used by the handlers.
     */
    private MultiRoomManager mMultiRoomManager;
    private IRCRTCRoomEventsListener mRoomEventsListener;//主房间的事件监听
    private IRCRTCOtherRoomEventsListener mRoomListener;//其他房间的事件监听
    private InRoomState mInRoomState;
    /**
     * Captured once in the constructor and never refreshed by this class; it is compared with
     * message target ids and with invitation JSON fields to tell the main room from other rooms.
     */
    private String mMainRoomId;
    /**
     * The room the message being handled belongs to; handleRTCMessage overwrites it for every
     * message, so asynchronous callbacks must not read it later.
     */
    private RCRTCBaseRoom mBaseRoom;

    /**
     * Requires the multi-room manager to already know the main room id, because the id is read
     * here rather than on each message.
     */
    public HandleRTCMsgTools(InRoomState inRoomState) {
        mInRoomState = inRoomState;
        mMultiRoomManager = mInRoomState.getMultiRoomManager();
        mMainRoomId = mInRoomState.getMultiRoomManager().getBaseRoomElemet().getMainRoomId();
    }

    /**
     * Gets its result by resolving the room first, then selecting either the main-room listener or
     * the other-room listener, and then handing the content to exactly one handler chosen by its
     * runtime type. A message for a room that has not been joined is logged and dropped before any
     * handler runs.
     */
    public void handleRTCMessage(Message message) {
        MessageContent content = message.getContent();
        String senderId = message.getSenderUserId();
        String targetId = message.getTargetId();//RoomId
        FinLog.d(TAG, "[handleRTCMessage]  senderId : " + senderId + " , targetId :" + targetId + "  , mMainRoomId :" + mMainRoomId);
        //根据roomId获取已加入的房间，RCRoomImpl（主房间）或RCOtherRoomImpl（其他房间）
        mBaseRoom = mMultiRoomManager.getBaseRoomElemet().get(targetId);
        // Both listeners are cleared before the lookup so that a previous message's listener can
        // never be used for this room; afterwards at most one of them is non-null, and handlers
        // try the main-room listener first.
        mRoomEventsListener = null;
        mRoomListener = null;
        // Dropping the message here also protects every handler, since each one dereferences
        // mBaseRoom without checking it for null.
        if (mBaseRoom == null) {
            FinLog.e(TAG, "Room not joined. [handleRTCMessage]"
                    + "  senderId : " + senderId
                    + " , RoomId :" + targetId
                    + " , ObjectName : " + message.getObjectName()
                    + ", MessageContent: " + new String(content.encode()));
            return;
        }
        // Defaults to true, so a room that is neither an RCRTCRoom nor an RCRTCOtherRoom is
        // treated as the main room by handleKickMessage while having no listener set.
        boolean isMainRoomType = true;
        if (mBaseRoom instanceof RCRTCRoom) {
            mRoomEventsListener = ((RCRoomImpl) mBaseRoom).getEventsListener();
        } else if (mBaseRoom instanceof RCRTCOtherRoom) {//其他房间的监听回调对象
            isMainRoomType = false;
            mRoomListener = ((RCOtherRoomImpl) mBaseRoom).getRCRoomListener();
        }

        FinLog.d(TAG, "[handleRTCMessage] ObjectName: " + message.getObjectName()
                + ", MessageContent: " + new String(content.encode()));
        if (content instanceof PublishResourceMessage) {
            handlePublishResourceMessage(message, (PublishResourceMessage) content);
        } else if (content instanceof RoomUserStateMessage) {
            handleRoomUserStateMessage((RoomUserStateMessage) content);
        } else if (content instanceof ModifyResourceMessage) {
            handleModifyResourceMessage(message, (ModifyResourceMessage) content);
        } else if (content instanceof UnPublishResourceMessage) {
            handleUnPublishResourceMessage(message, (UnPublishResourceMessage) content);
        } else if (content instanceof KickMessage) {
            handleKickMessage(isMainRoomType);
        } else if (content instanceof TotalContentResources) {/// 总资源消息
            handleTotalContentResources(senderId, (TotalContentResources) content);
        } else if (content instanceof InviteMessage) {
            inviteNotify((InviteMessage) content);
        } else if (content instanceof InviteTimeoutMessage) {
            inviteTimeoutNotify((InviteTimeoutMessage) content);
        } else if (content instanceof InviteAnswerMessage) {
            // An invite answer is processed only when it arrives on the main room, because the
            // inviter always receives the answer there; the same message on any other room is only
            // logged.
            if (TextUtils.equals(targetId, mMainRoomId)) {
                inviteAnswerNotify((InviteAnswerMessage) content);
            } else {
                FinLog.d(TAG, "InviteAnswer->ignore. rid :" + targetId);
            }
        } else if (content instanceof CancelInviteMessage) {
            cancelInviteNotify((CancelInviteMessage) content);
        } else if (content instanceof EndInviteMessage) {
            endInviteNotify((EndInviteMessage) content);
        } else {
            FinLog.i(TAG, "handleRTCMessage()->unKnownMessage " + message);
            // Content types with no handler are forwarded unchanged to the room's listener; if
            // neither listener is set, the message is only logged.
            if (mRoomEventsListener != null) {
                mRoomEventsListener.onReceiveMessage(message);
            } else if (mRoomListener != null) {
                mRoomListener.onReceiveMessage((RCRTCOtherRoom) mBaseRoom, message);
            }
        }
    }

    /**
     * Treats the sender's total resource list as authoritative and reconciles the cached streams
     * against it in three cases: an empty list removes all streams, an empty cache adds every
     * listed stream, and otherwise a per-stream diff runs. A sender who is not a known remote user
     * of the room is ignored.
     */
    private void handleTotalContentResources(String senderId, TotalContentResources content) {
        FinLog.d(TAG, "-- totalContentResourcesMessage --");
        // 总资源消息
        RCRemoteUserImpl remoteUserImpl = (RCRemoteUserImpl) mBaseRoom.getRemoteUser(senderId);
        if (remoteUserImpl == null) {
            FinLog.e("ResourceTools", "TotalContentResources.remoteUser == null !");
            return;
        }
        List<MediaResourceInfo> toltalResourceInfo = content.getMediaResourceInfo();
        List<RCRTCInputStream> localSteams = remoteUserImpl.getStreams();
        //移除流，以新收到json体中的流信息为标准，
        if (RongRTCUtils.isEmpty(toltalResourceInfo) && !RongRTCUtils.isEmpty(localSteams)) {
            //清除缓存中所有的流
            remoteUserImpl.clearStream();
            FinLog.i(TAG, "Unpublish all. size :" + localSteams.size());
            // The cached list is reported as unpublished right after the cache is cleared, and no
            // drifted streams are passed; resubscribeAVStream then both notifies the listener and
            // queues a resubscription request.
            resubscribeAVStream(remoteUserImpl, localSteams, null);
            return;
        }
        //新增流，以新收到json体中的流信息为标准，
        if (RongRTCUtils.isEmpty(localSteams) && !RongRTCUtils.isEmpty(toltalResourceInfo)) {
            // Every listed resource becomes a new input stream stored on the user, and then one
            // publish callback is sent with all of them; no resubscription is queued in this
            // branch.
            List<RCRTCInputStream> publishSteams = new ArrayList<>();
            for (MediaResourceInfo resourceInfo : toltalResourceInfo) {
                RCRTCInputStream rcrtcInputStream = createRTCInputStream(remoteUserImpl.getUserId(), resourceInfo);
                publishSteams.add(rcrtcInputStream);
                //流保存到RCRemoteUserImpl中
                remoteUserImpl.addStream(rcrtcInputStream);
            }
            if (mRoomEventsListener != null) {
                FinLog.d(TAG, "Publish all resources. size :" + publishSteams.size() + " , senderId :" + senderId);
                mRoomEventsListener.onRemoteUserPublishResource(remoteUserImpl, publishSteams);
            } else if (mRoomListener != null) {
                FinLog.d(TAG, "Publish all resources. size :" + publishSteams.size() + " , senderId :" + senderId + " , Room : " + mBaseRoom.getRoomId());
                mRoomListener.onRemoteUserPublishResource((RCRTCOtherRoom) mBaseRoom, remoteUserImpl, publishSteams);
            }
            return;
        }

        // First pass: a cached stream that matches no entry in the total list is collected and
        // removed from the user's cache. For example, with cached audio s1 and video s1 and a
        // total list holding only audio s1, the video stream is collected and removed.
        List<RCRTCInputStream> unPublishStreams = new ArrayList<>();
        for (RCRTCInputStream inputStream : localSteams) {
            boolean needUnpubl = true;
            for (MediaResourceInfo resourceInfo : toltalResourceInfo) {
                // Removal matches on media type plus stream id, while the second pass below looks
                // streams up by tag plus type, so a stream can survive this pass and still be
                // refreshed afterwards.
                if (inputStream.getMediaType() == resourceInfo.getType() && inputStream.getStreamId().equals(resourceInfo.getStreamId())) {
                    needUnpubl = false;//相等
                    break;
                }
            }
            // The contains check keeps a stream from being reported twice if it appears more than
            // once in the cached list.
            if (needUnpubl && !unPublishStreams.contains(inputStream)) {
                FinLog.i(TAG, "needUnpub. MediaId : " + inputStream.getStreamId() + " , RCRTCMediaType : " + inputStream.getMediaType());
                unPublishStreams.add(inputStream);
                // 移除总资源中已不存在的流
                remoteUserImpl.removeStream(inputStream.getStreamId(), inputStream.getMediaType());
            }
        }

        // Second pass: each listed resource is either merged into an existing cached stream that
        // has the same tag and type, or created as a new stream; both result lists stay null until
        // they are first needed.
        List<RCRTCInputStream> newPublishs = null;
        List<RCRTCInputStream> driftStreams = null;
        for (MediaResourceInfo resourceInfo : toltalResourceInfo) {
            // 总资源数据和缓存比对，找到 type 和 tag 都相同的流
            RCRTCInputStream temp = remoteUserImpl.getStream(resourceInfo.getTag(), resourceInfo.getType());
            if (temp != null) {// 资源已存在，更新到信息最新
                // A changed resource state is written into the cached stream before modifyListener
                // runs, because the listener flag is derived from the stream's stored state.
                if (temp.getResourceState().getValue() != resourceInfo.getRCRTCResourceState().getValue()) {
                    RCInputStreamImpl inputStream = (RCInputStreamImpl) temp;
                    inputStream.setResourceState(resourceInfo.getRCRTCResourceState());
                    FinLog.i(TAG, "modifyResource. MediaId :"
                            + temp.getStreamId() + ", RCRTCMediaType :" + temp.getMediaType());
                    modifyListener(remoteUserImpl, temp);
                }
                // A different URI means the resource has moved. What happens next depends on
                // whether the stream is currently subscribed.
                if (!temp.getUri().equals(resourceInfo.getUri())) {
                    FinLog.i(TAG, "drift : " + temp.getUri() + " --> " + resourceInfo.getUri());
                    RCInputStreamImpl inputStream = (RCInputStreamImpl) temp;
                    // Subscribed streams only take the new URI and are queued as drifted, so the
                    // resubscription request can switch them to the new source.
                    if (inputStream.getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED) {
                        if (driftStreams == null) {
                            driftStreams = new ArrayList<>();
                        }
                        inputStream.setUri(resourceInfo.getUri());
                        driftStreams.add(temp);
                    } else {
                        // A stream that is not subscribed just has all cached fields overwritten
                        // from the resource; nothing needs resubscribing, so no drift entry is
                        // recorded.
                        inputStream.setUri(resourceInfo.getUri());
                        inputStream.setResourceState(resourceInfo.getRCRTCResourceState());
                        inputStream.setStreamId(resourceInfo.getStreamId());
                        inputStream.setType(resourceInfo.getType());
                        inputStream.setTag(resourceInfo.getTag());
                        FinLog.i(TAG, "refresh cache. MediaId :"
                                + temp.getStreamId() + ", RCRTCMediaType :" + temp.getMediaType());
                    }
                }
            } else {
                // A resource with no cached stream of the same tag and type is created, cached on
                // the user, and reported below as newly published.
                if (newPublishs == null) {
                    newPublishs = new ArrayList<>();
                }
                // 不存在新增
                RCRTCInputStream newStream = createRTCInputStream(remoteUserImpl.getUserId(), resourceInfo);
                remoteUserImpl.addStream(newStream);
                newPublishs.add(newStream);
            }
        }
        // Unpublish notification and any resubscription are issued before the publish callback, so
        // listeners see removed streams first and added ones second.
        resubscribeAVStream(remoteUserImpl, unPublishStreams, driftStreams);
        if (!RongRTCUtils.isEmpty(newPublishs)) {
            FinLog.i(TAG, remoteUserImpl.getUserId()
                    + " , Number of resources published : "
                    + (newPublishs != null ? newPublishs.size() : 0)
                    + " , mEventsListener :" + (mRoomEventsListener == null));
            FinLog.i(TAG, remoteUserImpl.getUserId()
                    + " , Number of resources published : "
                    + (newPublishs != null ? newPublishs.size() : 0));
            if (mRoomEventsListener != null) {
                mRoomEventsListener.onRemoteUserPublishResource(remoteUserImpl, newPublishs);
            } else if (mRoomListener != null) {
                mRoomListener.onRemoteUserPublishResource((RCRTCOtherRoom) mBaseRoom, remoteUserImpl, newPublishs);
            }
        }
    }
    /**通知取消发布的流，并在有取消发布或漂移的流时重新订阅
     *@Params RCRTCRemoteUser remoteUserImpl
     *@Params List<RCRTCInputStream> unPubls
     *@Params List<RCRTCInputStream> drift
     */
    private void resubscribeAVStream(RCRTCRemoteUser remoteUserImpl,
                                     List<RCRTCInputStream> unPublishStreams,
                                     List<RCRTCInputStream> driftStreams) {
        if (!RongRTCUtils.isEmpty(unPublishStreams)) {
            if (mRoomEventsListener != null) {
                mRoomEventsListener.onRemoteUserUnpublishResource(remoteUserImpl, unPublishStreams);
            } else if (mRoomListener != null) {
                mRoomListener.onRemoteUserUnpublishResource((RCRTCOtherRoom) mBaseRoom, remoteUserImpl, unPublishStreams);
            }
        }
        // Either an unpublished or a drifted stream triggers one queued request, code 4, with no
        // stream list and no callback; when both lists are empty nothing is queued.
        if (!RongRTCUtils.isEmpty(unPublishStreams) || !RongRTCUtils.isEmpty(driftStreams)) {
            // 根据SDK目前情况，订阅或取消订阅音视频流
            mInRoomState.getPubSubQueue().offer(4, null, null);
        }
    }
    /**通知远端流的静音状态变化
     *@Params RCRTCRemoteUser remoteUser
     *@Params RCRTCInputStream inputStream
     */
    private void modifyListener(RCRTCRemoteUser remoteUser, RCRTCInputStream inputStream) {
        // Picks the callback from the stream's media type and derives the boolean from its current
        // resource state. For audio the flag is true when the state is not NORMAL; for video the
        // flag is true when the state is NORMAL. Any other media type produces no callback.
        FinLog.d(TAG, "remoteUser : " + remoteUser.getUserId() + " , MediaTyp : " + inputStream.getMediaType().getDescription() + " , ResourceState :" + inputStream.getResourceState());
        //状态的定义值，见类 RCRTCResourceState
        if (inputStream.getMediaType().equals(RCRTCMediaType.AUDIO)) {
            if (mRoomEventsListener != null) {
                mRoomEventsListener.onRemoteUserMuteAudio(remoteUser, inputStream, !inputStream.getResourceState().equals(RCRTCResourceState.NORMAL));
            } else if (mRoomListener != null) {
                mRoomListener.onRemoteUserMuteAudio((RCRTCOtherRoom) mBaseRoom, remoteUser, inputStream, !inputStream.getResourceState().equals(RCRTCResourceState.NORMAL));
            }
        } else if (inputStream.getMediaType().equals(RCRTCMediaType.VIDEO)) {
            if (mRoomEventsListener != null) {
                mRoomEventsListener.onRemoteUserMuteVideo(remoteUser, inputStream, inputStream.getResourceState().equals(RCRTCResourceState.NORMAL));
            } else if (mRoomListener != null) {
                mRoomListener.onRemoteUserMuteVideo((RCRTCOtherRoom) mBaseRoom, remoteUser, inputStream, inputStream.getResourceState().equals(RCRTCResourceState.NORMAL));
            }
        }
    }
    /**服务器发送了踢人消息   从房间中移除
     *@Params boolean isMainRoomType
     */
    private void handleKickMessage(boolean isMainRoomType) {
        // The engine-level listener, if set, hears about the kick before any teardown happens,
        // with the room id and the SERVER reason.
        String roomID = mBaseRoom.getRoomId();
        //判断SDK是否有监听回调，有就调用回调方法
        if (RTCEngineImpl.getInstance().getEngineEventListener() != null)
            RTCEngineImpl.getInstance().getEngineEventListener().onKicked(roomID, RCRTCParamsType.RCRTCKickedReason.SERVER);
        // A kick from the main room releases the whole room state, while a kick from another room
        // removes only that room through kickFromOtherRooms; both cases are reported first.
        if (isMainRoomType) {
            ReportUtil.libStatus(ReportUtil.TAG.KICKEDFROMSERVER, "desc", "kicked from server.MainRoom");
            // 主房间被踢--releaseRoom
            mInRoomState.releaseRoom(null);
        } else {
            ReportUtil.libStatus(ReportUtil.TAG.KICKEDFROMSERVER, "desc", "kicked from server.otherRoomId : " + roomID);
            mInRoomState.kickFromOtherRooms(roomID);
        }
    }
    /**远端用户取消发布资源：移除缓存的流，通知监听并取消订阅
     */
    private void handleUnPublishResourceMessage(Message message, UnPublishResourceMessage content) {
        // The sender must already be a remote user of this room, and that check runs before the
        // ignore flag is read; an ignored message changes nothing.
        FinLog.i(TAG, "handleUnPublishResourceMessage ");
        RCRemoteUserImpl remoteUser = (RCRemoteUserImpl) mBaseRoom.getRemoteUser(message.getSenderUserId());
        if (null == remoteUser) {
            FinLog.e(TAG, "handleUnPublishResourceMessage Failed remoteUser is Null, uid+" + message.getSenderUserId());
            return;
        }
        if (content.isIgnore()) {
            FinLog.d(TAG, "handleUnPublishResourceMessage->ignore. uid :" + message.getUId());
            return;
        }
        // Each entry is looked up by tag and type; entries with no cached stream are skipped, and
        // found streams are removed from the user's cache as they are collected.
        List<RCRTCInputStream> unSubStreams = new ArrayList<>();
        if (null != content.getUnPublishResource()) {
            for (MediaResourceInfo mediaResourceInfo : content.getUnPublishResource()) {
                RCRTCInputStream inputStream = remoteUser.getStream(mediaResourceInfo.getTag(), mediaResourceInfo.getType());
                if (inputStream != null) {
                    unSubStreams.add(inputStream);
                    // 取消收到取消发布消息中的流
                    remoteUser.removeStream(inputStream.getStreamId(), inputStream.getMediaType());
                }
            }
        }
        // Reporting, the unpublish callback and the queued request happen only when at least one
        // cached stream matched, so an empty or fully unmatched list produces only a log line.
        if (!unSubStreams.isEmpty()) {
            ReportUtil.reportRemoteUserResource(false, mBaseRoom.getRoomId(), remoteUser.getUserId(), unSubStreams);
            if (mRoomEventsListener != null) {
                mRoomEventsListener.onRemoteUserUnpublishResource(remoteUser, unSubStreams);
            } else if (mRoomListener != null) {
                mRoomListener.onRemoteUserUnpublishResource((RCRTCOtherRoom) mBaseRoom, remoteUser, unSubStreams);
            }
            // The removed streams are handed to the queue as request code 5 together with false;
            // the callback only logs, so a failure there leaves the cache already updated.
            mInRoomState.getPubSubQueue().offer(5,
                    unSubStreams, false, new IRCRTCResultCallback() {
                        @Override
                        public void onSuccess() {
                            FinLog.v(TAG, "unSubscribeResouce onUiSuccess()");
                        }

                        @Override
                        public void onFailed(RTCErrorCode errorCode) {
                            FinLog.e(TAG, "unSubscribeResouce onUiFailed() errorCode: " + errorCode);
                        }
                    });
        } else {
            FinLog.i(TAG, "unPublishResource size is 0,no need notify.");
        }
    }
    /**远端用户修改资源状态，例如：静音或取消静音
     */
    private void handleModifyResourceMessage(Message message, ModifyResourceMessage content) {
        // Needs the sender to be a known remote user and the message not to be marked ignored;
        // otherwise no stream state changes.
        RCRTCRemoteUser remoteUser = mBaseRoom.getRemoteUser(message.getSenderUserId());
        if (null == remoteUser) {
            FinLog.e(TAG, "handleModifyResourceMessage Failed remoteUser is Null, uid+" + message.getSenderUserId());
            return;
        }
        if (content.isIgnore()) {
            FinLog.d("ReConnectTool", "handleModifyResourceMessage->ignore. uid :" + message.getUId());
            return;
        }
        ReportUtil.libStatus(ReportUtil.TAG.ONREMOTEUSERMODIFYRESOURCE, "modifyMsg", content.toString());

        if (null != content.getModifyResource()) {
            for (MediaResourceInfo mediaResourceInfo : content.getModifyResource()) {
                // Entries with an empty URI are skipped, as are entries whose tag and type match
                // no cached stream; for a match, the new state is stored and then reported through
                // modifyListener.
                if (!TextUtils.isEmpty(mediaResourceInfo.getUri())) {
                    RCRTCInputStream resource = remoteUser.getStream(mediaResourceInfo.getTag(), mediaResourceInfo.getType());
                    if (resource != null) {//更新缓存中流的状态，然后调用监听回调对象
                        RCInputStreamImpl inputStreamImpl = (RCInputStreamImpl) resource;
                        inputStreamImpl.setResourceState(mediaResourceInfo.getRCRTCResourceState());
                        modifyListener(remoteUser, inputStreamImpl);
                    }
                }
            }
        }
    }

    private void handleRoomUserStateMessage(RoomUserStateMessage roomUserStateMessage) {
        // A missing or empty user-state list ends processing right after logging; otherwise each
        // entry is handled in list order.
        List<UserState> userStateList = roomUserStateMessage.getUserStates();
        FinLog.d(TAG, "RoomUserStateMessage userStateList.size() = " + (userStateList == null ? 0 : userStateList.size()));
        if (RongRTCUtils.isEmpty(userStateList)) {
            return;
        }
        for (UserState userState : userStateList) {
            UserState.State state = userState.getState();
            String sourceRoomId = userState.getSourceRoomId();
            String userId = userState.getUserId();
            FinLog.i(TAG, "state :" + userState.getState() + " ,userId = " + userId + " , SourceRoomId : " + sourceRoomId);
            //用户在房间中的状态：加入、离开、离线
            switch (state) {
                case JOIN:///加入了房间
                    // The existing user, if any, is looked up first so that addRemoteUser can
                    // reuse it instead of creating a duplicate.
                    RCRTCRemoteUser remoteUser = mBaseRoom.getRemoteUser(userId);
                    FinLog.i(TAG, "TargetRoomId :" + mBaseRoom.getRoomId() + " , MainRoomId :" + mMainRoomId);
                    // In another room, only joins with no source room id add the user and fire
                    // onUserJoined; joins that carry a source room id are ignored there.
                    if (mBaseRoom instanceof RCOtherRoomImpl) {
                        if (TextUtils.isEmpty(sourceRoomId)) {
                            remoteUser = addRemoteUser(remoteUser, userState);//返回的是RCRTCRemoteUser（远端用户）
                            if (mRoomListener != null) {
                                mRoomListener.onUserJoined((RCRTCOtherRoom) mBaseRoom, remoteUser);
                            }
                        }
                    } else if (mBaseRoom instanceof RCRoomImpl) {
                        // In the main room, a join without a source room id is a direct member; a
                        // join with one only records that source room id on the main room and adds
                        // no remote user.
                        if (TextUtils.isEmpty(sourceRoomId)) {
                            remoteUser = addRemoteUser(remoteUser, userState);//返回的是RCRTCRemoteUser（远端用户）
                            if (mRoomEventsListener != null) {
                                mRoomEventsListener.onUserJoined(remoteUser);
                            }
                        } else {
                            // 处理多房间情况下，其他房间成员
                            ((RCRoomImpl) mBaseRoom).addOtherRoomId(sourceRoomId);
                        }
                    }
                    break;
                // OFFLINE falls through to LEFT, so both states share the same removal path, and
                // the state itself picks the callback.
                case OFFLINE: /// 离线
                case LEFT:   /// 离开了房间
                    onUserLeftOrOffline(userId, state);
                    break;
            }
        }
    }

    /**
     * For the main room, the user is removed from the main room when present there; otherwise the
     * user is searched for in any joined room. For any other room, the user is removed only from
     * that room. Each successful removal ends with userLeft on the room state.
     */
    private void onUserLeftOrOffline(String userId, UserState.State state) {
        if (mBaseRoom instanceof RCRoomImpl) {
            FinLog.i(TAG, "TargetRoomId :" + mBaseRoom.getRoomId() + " , userId :" + userId + " , MainRoomId :" + mMainRoomId);
            RCRTCRemoteUser remoteUser = mBaseRoom.getRemoteUser(userId);
            if (remoteUser != null) {
                removeRemoteUser(mBaseRoom, remoteUser.getUserId());
                ReportUtil.libStatus(getTAG(state), "uid|roomid|mainRoomId", remoteUser.getUserId(), mBaseRoom.getRoomId(), mMainRoomId);
                //SDK方法回调
                if (mRoomEventsListener != null) {
                    if (state == UserState.State.LEFT) {
                        mRoomEventsListener.onUserLeft(remoteUser);
                    } else if (state == UserState.State.OFFLINE) {
                        mRoomEventsListener.onUserOffline(remoteUser);
                    }
                }
                mInRoomState.userLeft();
            } else {
                //根据用户ID查找该用户所在的房间
                RCRTCBaseRoom baseRoom = mMultiRoomManager.getBaseRoomElemet().getRoomByUserId(userId);
                // A user unknown to the main room is looked up across all joined rooms by user id;
                // if no room or no user is found, only a warning is logged and userLeft is not
                // called.
                if (baseRoom != null) {
                    remoteUser = baseRoom.getRemoteUser(userId);
                    if (remoteUser != null) {
                        removeRemoteUser(baseRoom, remoteUser.getUserId());
                        String roomId = baseRoom.getRoomId();//房间ID
                        boolean isOtherRoom = (baseRoom instanceof RCOtherRoomImpl);
                        FinLog.d(TAG, "isOtherRoom : " + isOtherRoom + ", roomId : " + roomId + " , userId : " + userId + " , isOtherRoom : " + isOtherRoom);
                        ReportUtil.libStatus(getTAG(state), "uid|mainRoomId|otherRoomId|isOtherRoom", remoteUser.getUserId(), mMainRoomId, roomId, isOtherRoom);
                        boolean hasListener = true;
                        // Listener callbacks on this fallback path fire only when the found room
                        // is an other room with a listener set; the user is still removed and
                        // userLeft is still called when no callback fires.
                        if (isOtherRoom) {
                            RCOtherRoomImpl otherRoomImpl = (RCOtherRoomImpl) baseRoom;
                            if(otherRoomImpl.getRCRoomListener() == null) {
                                hasListener = false;
                            }
                            if(isOtherRoom && hasListener) {
                                if (state == UserState.State.LEFT) {
                                    otherRoomImpl.getRCRoomListener().onUserLeft(otherRoomImpl, remoteUser);
                                } else if (state == UserState.State.OFFLINE) {
                                    otherRoomImpl.getRCRoomListener().onUserOffline(otherRoomImpl, remoteUser);
                                }
                            }
                        }
                        mInRoomState.userLeft();
                    } else {
                        FinLog.w(TAG, "User not found. uid :" + userId + " , RID： " + baseRoom.getRoomId());
                    }
                } else {
                    FinLog.w(TAG, "rcrtcBaseRoom is empty.");
                }
            }
        } else {/// 其他房间的用户离开
            // A user missing from this other room is skipped without any log line or callback.
            RCRTCRemoteUser remoteUser = mBaseRoom.getRemoteUser(userId);
            if (remoteUser != null) {
                removeRemoteUser(mBaseRoom, remoteUser.getUserId());
                ReportUtil.libStatus(getTAG(state), "uid|otherRoomId|mainRoomId", remoteUser.getUserId(), mBaseRoom.getRoomId(), mMainRoomId);
                if (mRoomListener != null) {
                    if (state == UserState.State.LEFT) {
                        mRoomListener.onUserLeft((RCRTCOtherRoom) mBaseRoom, remoteUser);
                    } else if (state == UserState.State.OFFLINE) {
                        mRoomListener.onUserOffline((RCRTCOtherRoom) mBaseRoom, remoteUser);
                    }
                }
                mInRoomState.userLeft();
            }
        }
    }

    /**
     * Returns null for any state other than LEFT and OFFLINE; the callers only pass those two
     * states.
     */
    private ReportUtil.TAG getTAG(UserState.State state) {
        if (state == UserState.State.LEFT) {
            return ReportUtil.TAG.ONREMOTEUSERLEFT;
        } else if (state == UserState.State.OFFLINE) {
            return ReportUtil.TAG.ONREMOTEUSEROFFLINE;
        }
        return null;
    }
    ///远端用户加入：不存在时创建并保存到房间，然后上报
    private RCRTCRemoteUser addRemoteUser(RCRTCRemoteUser remoteUser, UserState userState) {
        // A new remote user is created only when the lookup found none, and is stored in the
        // current room; an existing user is returned unchanged. The join is reported in both
        // cases.
        if (remoteUser == null) {
            remoteUser = new RCRemoteUserImpl(userState.getUserId(), "");
            addRemoteUser(mBaseRoom, remoteUser);//会判断对象类型，添加到map集合中
        }
        ReportUtil.libStatus(ReportUtil.TAG.ONREMOTEUSERJOINED, "uid|rid", remoteUser, mBaseRoom, mBaseRoom.getRoomId());
        return remoteUser;
    }

    /**远端用户发布资源
     *@Params Message message, PublishResourceMessage content
     */
    private void handlePublishResourceMessage(Message message, PublishResourceMessage content) {
        // Handles three cases: the sender has subscribed streams that are being published again,
        // the sender publishes streams not yet cached, or the sender is unknown to this room. The
        // user lookup happens before the ignore check, and a null resource list ends processing.
        FinLog.d(TAG, "handlePublishResourceMessage ");
        String senderId = message.getSenderUserId();
        RCRemoteUserImpl finalRemoteUser = (RCRemoteUserImpl) mBaseRoom.getRemoteUser(senderId);
        if (content.isIgnore()) {
            FinLog.d(TAG, "pub->ignore. uid :" + message.getUId());
            return;
        }
        List<MediaResourceInfo> publishResourceList = content.getPublishResource();
        if (publishResourceList == null) {
            FinLog.e(TAG, "publishResourceList is null !");
            return;
        }
        FinLog.i(TAG, "remote publish resource info: " + publishResourceList);
        if (finalRemoteUser != null) {
            // Collects cached streams that are currently subscribed and share type and tag with a
            // published resource; any hit means the subscription must be torn down before the
            // cache is updated.
            final List<RCRTCInputStream> exceptionalStreams = filterExceptionalStreams(finalRemoteUser.getStreams(), publishResourceList);
            // The room is copied into a final local because the queue callback runs later, after
            // mBaseRoom may already belong to another message.
            final RCRTCBaseRoom publishRoom = mBaseRoom;
            //已订阅的流再次被发布，需要先取消订阅
            if (!RongRTCUtils.isEmpty(exceptionalStreams)) {
                FinLog.i(TAG, "PublishResourceMessage have exceptionalStreams,first need unSubscribe");
                // All of the user's streams, not only the exceptional ones, go to the queue as
                // request code 5; the cache is reconciled only in onSuccess, so on failure it is
                // left as it was and nothing is reported.
                mInRoomState.getPubSubQueue().offer(5,
                        finalRemoteUser.getStreams(), false, new IRCRTCResultCallback() {
                            @Override
                            public void onSuccess() {
                                List<RCRTCInputStream> needNotifyStreams = new ArrayList<>();
                                List<RCRTCInputStream> rcrtcInputStreams = finalRemoteUser.getStreams();
                                //已有的流更新信息，没有的流新建
                                for (MediaResourceInfo newStreamInfo : publishResourceList) {
                                    // Each published resource updates every cached stream with the
                                    // same type and tag, or is created when none matches; both
                                    // updated and created streams are reported as published.
                                    boolean isNewStream = true;
                                    for (RCRTCInputStream pureStream : rcrtcInputStreams) {
                                        if (pureStream.getMediaType() == newStreamInfo.getType()
                                                && newStreamInfo.getTag().equals(pureStream.getTag())) {
                                            isNewStream = false;
                                            RCInputStreamImpl inpuImpl = (RCInputStreamImpl) pureStream;
                                            inpuImpl.setStreamId(newStreamInfo.getStreamId());
                                            inpuImpl.setUri(newStreamInfo.getUri());
                                            inpuImpl.setResourceState(newStreamInfo.getRCRTCResourceState());
                                            needNotifyStreams.add(pureStream);
                                        }
                                    }
                                    if (isNewStream) {
                                        RCRTCInputStream newInputStream = createRTCInputStream(finalRemoteUser.getUserId(), newStreamInfo);
                                        needNotifyStreams.add(newInputStream);
                                        finalRemoteUser.addStream(newInputStream);//保存新的Stream
                                        FinLog.i(TAG, "remote-user-" + finalRemoteUser.getUserId() + " publish: " + newStreamInfo);
                                    }
                                }
                                //不在新发布列表中的老流被移除
                                for (RCRTCInputStream pureStream : rcrtcInputStreams) {
                                    // Second pass over the list read before the additions: cached
                                    // streams whose type and tag are absent from the published
                                    // list are removed from the user. Removed streams are not
                                    // reported through an unpublish callback here.
                                    boolean stillPublished = false;
                                    for (MediaResourceInfo resourceInfo : publishResourceList) {
                                        if (pureStream.getMediaType() == resourceInfo.getType()
                                                && TextUtils.equals(pureStream.getTag(), resourceInfo.getTag())) {
                                            stillPublished = true;
                                            break;
                                        }
                                    }
                                    if (!stillPublished) {
                                        finalRemoteUser.removeStream(pureStream.getStreamId(), pureStream.getMediaType());
                                    }
                                }
                                ReportUtil.reportRemoteUserResource(true, publishRoom.getRoomId(), finalRemoteUser.getUserId(), needNotifyStreams);
                                // The listener is resolved from the captured room at callback
                                // time, not from the per-message fields, which may have been reset
                                // by then.
                                if (publishRoom instanceof RCRTCRoom) {
                                    IRCRTCRoomEventsListener eventsListener = ((RCRoomImpl) publishRoom).getEventsListener();
                                    if (eventsListener != null) {
                                        eventsListener.onRemoteUserPublishResource(finalRemoteUser, needNotifyStreams);
                                    }
                                } else if (publishRoom instanceof RCRTCOtherRoom) {
                                    IRCRTCOtherRoomEventsListener otherRoomListener = ((RCOtherRoomImpl) publishRoom).getRCRoomListener();
                                    if (otherRoomListener != null) {
                                        otherRoomListener.onRemoteUserPublishResource((RCRTCOtherRoom) publishRoom, finalRemoteUser, needNotifyStreams);
                                    }
                                }
                            }

                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                FinLog.e(TAG, "PublishResourceMessage unsubscribeAVStream failed");
                            }
                        });
            } else if (needNotifyPublishResource(finalRemoteUser.getStreams(), publishResourceList)) {
                //有缓存中不存在的新流，创建后通知
                List<RCRTCInputStream> notiftStreams = new ArrayList<>();
                // Only resources without a cached stream of the same tag and type are created and
                // reported; already cached ones are skipped.
                for (MediaResourceInfo mediaResourceInfo : publishResourceList) {
                    // For example, with cached audio tag t1 and a published list of audio t1 and
                    // video t1, only the video stream is created and sent in the callback.
                    if (finalRemoteUser.getStream(mediaResourceInfo.getTag(), mediaResourceInfo.getType()) != null) {
                        continue;
                    }
                    RCRTCInputStream createStream = createRTCInputStream(finalRemoteUser.getUserId(), mediaResourceInfo);
                    notiftStreams.add(createStream);
                    finalRemoteUser.addStream(createStream);//保存新的Stream
                }
                ReportUtil.reportRemoteUserResource(true, mBaseRoom.getRoomId(), senderId, notiftStreams);
                if (mRoomEventsListener != null) {
                    mRoomEventsListener.onRemoteUserPublishResource(finalRemoteUser, notiftStreams);
                } else if (mRoomListener != null) {
                    mRoomListener.onRemoteUserPublishResource((RCRTCOtherRoom) mBaseRoom, finalRemoteUser, notiftStreams);
                }
            } else {
                RLog.e(TAG, "PublishResourceMessage no need notifyPublishResource");
            }
        } else {
            //user 为null，表示该远端用户未加入过当前房间
            //保存用户信息到房间，然后回调监听
            RCRemoteUserImpl newRemoteUser = new RCRemoteUserImpl(senderId, "");
            // An unknown sender is first stored as a new remote user of the current room; then
            // every published resource becomes one of that user's streams and is reported in a
            // single callback.
            addRemoteUser(mBaseRoom, newRemoteUser);
            List<RCRTCInputStream> notiftStreams = new ArrayList<>();
            //将发布的资源封装到RCRTCInputStream对象
            for (MediaResourceInfo mediaResourceInfo : publishResourceList) {
                RCRTCInputStream createStream = createRTCInputStream(senderId, mediaResourceInfo);
                newRemoteUser.addStream(createStream);
                notiftStreams.add(createStream);
            }
            ReportUtil.reportRemoteUserResource(true, mBaseRoom.getRoomId(), newRemoteUser.getUserId(), notiftStreams);
            if (mRoomEventsListener != null) {
                mRoomEventsListener.onRemoteUserPublishResource(newRemoteUser, notiftStreams);
            } else if (mRoomListener != null) {
                mRoomListener.onRemoteUserPublishResource((RCRTCOtherRoom) mBaseRoom, newRemoteUser, notiftStreams);
            }
        }
    }
    /**找出缓存中与发布资源 type 和 tag 相同且已订阅的流
     *@Return 已订阅且被再次发布的流
     */
    private List<RCRTCInputStream> filterExceptionalStreams(List<RCRTCInputStream> remoteStreams,
                                                            List<MediaResourceInfo> mediaResourceInfoList) {
        // Returns an empty list when either input is empty. A cached stream can appear more than
        // once if several resources match it; callers only test whether the result is empty.
        List<RCRTCInputStream> filterStreams = new ArrayList<>();
        if (!RongRTCUtils.isEmpty(remoteStreams) && !RongRTCUtils.isEmpty(mediaResourceInfoList)) {
            for (MediaResourceInfo resourcesRemaining : mediaResourceInfoList) {
                for (RCRTCInputStream existStream : remoteStreams) {
                    if (resourcesRemaining.getType().equals(existStream.getMediaType())
                            && resourcesRemaining.getTag().equals(existStream.getTag())
                            && ((RCInputStreamImpl) existStream).getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED) {
                        filterStreams.add(existStream);
                    }
                }
            }
        }
        return filterStreams;
    }
    /**新发布的资源中是否有缓存中不存在的流
     *@Params List<RCRTCInputStream> oldList, List<MediaResourceInfo> newList
     */
    private boolean needNotifyPublishResource(List<RCRTCInputStream> oldList, List<MediaResourceInfo> newList) {
        // Returns true as soon as one published resource has no cached stream of the same type and
        // tag, or when the cache is empty. For example, cached audio t1 against published audio t1
        // and video t1 gives true; against audio t1 alone it gives false. An empty published list
        // always gives false.
        if (!RongRTCUtils.isEmpty(newList)) {
            if (RongRTCUtils.isEmpty(oldList)) {
                return true;
            }
            for (MediaResourceInfo newStreamInfo : newList) {
                boolean flag = true;
                for (RCRTCInputStream pureStream : oldList) {
                    if (newStreamInfo.getType().equals(pureStream.getMediaType())
                            && newStreamInfo.getTag().equals(pureStream.getTag())) {
                        flag = false;
                        break;
                    }
                }
                if (flag) {//oldList和newList新老流不一致
                    return true;
                }
            }
        }
        return false;
    }
    /**根据资源封装创建对象
     *@Params String senderId, MediaResourceInfo mediaResourceInfo
     *@Return 返回 RCRTCInputStream
     */
    private RCRTCInputStream createRTCInputStream(String senderId, MediaResourceInfo info) {
        RCRTCInputStream inputStream;
        // Only VIDEO creates a video stream; every other media type, including anything
        // unexpected, creates an audio stream.
        if (info.getType() == RCRTCMediaType.VIDEO) {
            inputStream = new RCVideoInputStreamImpl(senderId, info);
        } else {
            inputStream = new RCRTCAudioInputStreamImpl(senderId, info);
        }
        return inputStream;
    }
    /**将远端用户保存到房间
     */
    private void addRemoteUser(RCRTCBaseRoom rcrtcBaseRoom, RCRTCRemoteUser remoteUser) {
        // Stores the user through the concrete room class; a null room or one of another class is
        // silently ignored.
        if (rcrtcBaseRoom != null) {
            if (rcrtcBaseRoom instanceof RCRoomImpl) {//主房间保存
                ((RCRoomImpl) rcrtcBaseRoom).addRemoteUser(remoteUser);
            } else if (rcrtcBaseRoom instanceof RCOtherRoomImpl) {//其他房间保存
                ((RCOtherRoomImpl) rcrtcBaseRoom).addRemoteUser(remoteUser);
            }
        }
    }

    private void removeRemoteUser(RCRTCBaseRoom rcrtcBaseRoom, String userId) {
        // Mirrors addRemoteUser: removal is delegated by concrete room class, and a null room or
        // other class does nothing.
        if (rcrtcBaseRoom != null) {
            if (rcrtcBaseRoom instanceof RCRoomImpl) {
                ((RCRoomImpl) rcrtcBaseRoom).removeRemoteUser(userId);
            } else if (rcrtcBaseRoom instanceof RCOtherRoomImpl) {
                ((RCOtherRoomImpl) rcrtcBaseRoom).removeRemoteUser(userId);
            }
        }
    }
    ///结束跨房间连麦消息
    private void endInviteNotify(EndInviteMessage message) {
        // The invitation JSON decides which room is the other side: the inviter room id when it
        // differs from the main room, otherwise the invitee room id. If both equal the main room
        // id, or parsing fails, the ids stay empty and no listener callback fires.
        ReportUtil.libStatus(ReportUtil.TAG.END_INVITE, "EndInviteMessage", message != null ? message.toString() : "null");
        String info = message != null ? message.getInviteInfo() : "";
        if (!TextUtils.isEmpty(info)) {
            String otherRoomId = "";
            String otherUserId = "";
            try {
                // The user id field is read in both branches, so whichever room is chosen, the
                // reported user is the JSON's userId.
                JSONObject jsonObject = new JSONObject(info);
                //除主房间（当前房间）以外的，其他房间的ID
                if (!mMainRoomId.equals(jsonObject.optString("inviterRoomId"))) {
                    otherRoomId = jsonObject.optString("inviterRoomId");
                    otherUserId = jsonObject.optString("userId");
                } else if (!mMainRoomId.equals(jsonObject.optString("inviteeRoomId"))) {
                    otherRoomId = jsonObject.optString("inviteeRoomId");
                    otherUserId = jsonObject.optString("userId");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only the main room keeps the set of other room ids and the room attributes, so these
            // are cleared only when the message arrived on it.
            if (mBaseRoom instanceof RCRoomImpl) {
                ((RCRoomImpl) mBaseRoom).removeOtherRoomId(otherRoomId);
                mMultiRoomManager.getRoomAttributesElement().remove(otherRoomId);
            }
            // onFinishOtherRoom fires only when both ids were found, and only on the main-room
            // listener.
            if (!TextUtils.isEmpty(otherRoomId) && !TextUtils.isEmpty(otherUserId)) {
                if (mRoomEventsListener != null) {
                    mRoomEventsListener.onFinishOtherRoom(otherRoomId, otherUserId);
                }
            }
        }
    }

    private void inviteTimeoutNotify(InviteTimeoutMessage message) {
        // Clears both pending-invitation caches: the received invitation keyed by inviter user id,
        // and the sent invitation keyed by invitee user id. No listener is notified, and a message
        // with empty info is ignored.
        String sessionId = message.getInviteSessionId();
        String info = message.getInviteInfo();
        if (!TextUtils.isEmpty(info)) {
            try {
                JSONObject jsonObject = new JSONObject(info);
                String inviterRoomId = "";
                if (jsonObject.has("inviterRoomId")) {
                    inviterRoomId = jsonObject.getString("inviterRoomId");
                }
                String inviterUserId = "";
                if (jsonObject.has("inviterUserId")) {
                    inviterUserId = jsonObject.getString("inviterUserId");
                    mMultiRoomManager.getInviteNotifyMessageElement().remove(inviterUserId);
                }
                String inviteeUserId = "";
                if (jsonObject.has("inviteeUserId")) {
                    inviteeUserId = jsonObject.getString("inviteeUserId");
                    // When a sent invitation is found, the time it waited is reported. For
                    // example, a start time of 1000 ms and a current time of 31000 ms report a
                    // timeout duration of 30000 ms.
                    InviteMessageElement.InviteTimeoutStatistics remove = mMultiRoomManager.getInviteMessageElement().remove(inviteeUserId);
                    if (null != remove) {
                        long endInviteTime = System.currentTimeMillis();
                        long duration = endInviteTime - remove.getStartInviteTime();
                        ReportUtil.appRes(ReportUtil.TAG.INVITETIMEOUT, RongRTCUtils.append("inviteeRoomId", "inviteeUserId", "endInviteTime", "timeout"),
                                "", inviteeUserId, endInviteTime, duration);
                    }
                }
                String inviteeRoomId = "";
                if (jsonObject.has("inviteeRoomId")) {
                    inviteeRoomId = jsonObject.getString("inviteeRoomId");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    ///邀请方取消邀请，受邀方收到此消息
    private void cancelInviteNotify(CancelInviteMessage message) {
        // Removes the cached invitation from this inviter and tells the main-room listener,
        // passing extra as an empty string when absent. A parse error keeps any fields already
        // read before the exception.
        ReportUtil.libStatus(ReportUtil.TAG.CANCEL_INVITE, "CancelInviteMessage", message != null ? message.toString() : "null");
        String info = message != null ? message.getInviteInfo() : "";
        if (!TextUtils.isEmpty(info)) {
            String inviterRoomId = "";
            String inviterUserId = "";
            String extra = "";
            try {
                JSONObject jsonObject = new JSONObject(info);
                if (jsonObject.has("inviterRoomId")) {
                    inviterRoomId = jsonObject.getString("inviterRoomId");
                }
                if (jsonObject.has("inviterUserId")) {
                    inviterUserId = jsonObject.getString("inviterUserId");
                    //移除缓存的邀请消息
                    mMultiRoomManager.getInviteNotifyMessageElement().remove(inviterUserId);
                }
                if (jsonObject.has("extra")) {
                    extra = jsonObject.getString("extra");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The cancel callback needs both inviter room id and inviter user id; without either,
            // only the cache removal above takes effect.
            if (!TextUtils.isEmpty(inviterRoomId) && !TextUtils.isEmpty(inviterUserId)) {
                if (mRoomEventsListener != null) {///SDK 邀请方取消邀请消息
                    mRoomEventsListener.onCancelRequestOtherRoom(inviterRoomId, inviterUserId, extra);
                }
            }
        }
    }
    /**多房间下，受邀方接受或拒绝邀请后，邀请方收到此应答消息
     */
    private void inviteAnswerNotify(InviteAnswerMessage message) {
        // Combines two sources: the PK info supplies all four room and user ids, then the JSON
        // content may override the invitee ids and add extra. The answer counts as accepted only
        // when the code is 1.
        ReportUtil.libStatus(ReportUtil.TAG.ANSWER_INVITE, "InviteAnswerMessage", message != null ? message.toString() : "null");
        if (message == null) {
            FinLog.e(TAG, "inviteAnswerNotify . InviteAnswerMessage is empty .");
            return;
        }
        int answerCode = message.getAnswerCode();//1：同意
        String inviteContent = message.getInviteContent();
        String inviterRoomId = "";
        String inviterUserId = "";
        String inviteeRoomId = "";
        String inviteeUserId = "";
        String extra = "";
        PKInfo data = message.getPKInfo();
        if (data != null) {//PK情况
            // PK info is saved to the room attributes only on acceptance; the ids are still read
            // from it on rejection.
            if (answerCode == 1) ///同意时保存PK信息
                mMultiRoomManager.getRoomAttributesElement().put(data);
            inviteeRoomId = data.getInviteeRoomId();
            inviteeUserId = data.getInviteeUserId();
            inviterRoomId = data.getInviterRoomId();
            inviterUserId = data.getInviterUserId();
        } else {
            FinLog.e(TAG, "inviteAnswerNotify.KV is empty.inviteContent: " + inviteContent);
        }
        if (!TextUtils.isEmpty(inviteContent)) {
            try {
                JSONObject jsonObject = new JSONObject(inviteContent);
                if (jsonObject.has("extra")) {
                    extra = jsonObject.getString("extra");
                }
                if (jsonObject.has("inviteeUserId")) {
                    inviteeUserId = jsonObject.getString("inviteeUserId");
                }
                if (jsonObject.has("inviteeRoomId")) {
                    inviteeRoomId = jsonObject.getString("inviteeRoomId");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // With both invitee ids present, the pending sent invitation is dropped and the main-room
        // listener gets the answer; the inviter ids may still be empty when no PK info came with
        // the message.
        if (!TextUtils.isEmpty(inviteeRoomId) && !TextUtils.isEmpty(inviteeUserId)) {
            ///------------发起邀请后，受邀方已经接受或拒绝------------------------------------
            mMultiRoomManager.getInviteMessageElement().remove(inviteeUserId);
            if (mRoomEventsListener != null) {
                mRoomEventsListener.onResponseJoinOtherRoom(inviterRoomId, inviterUserId, inviteeRoomId, inviteeUserId,
                        ((answerCode == 1) ? true : false), extra);
            }
        }
    }
    ///多房间下邀请，受邀方收到消息
    private void inviteNotify(InviteMessage message) {
        // Validates the inviter ids, caches the invitation by inviter user id so that a later
        // cancel or timeout can remove it, and then notifies the main-room listener.
        ReportUtil.libStatus(ReportUtil.TAG.INVITE, "InviteMessage", message != null ? message.toString() : "null");
        if (message == null) {
            FinLog.e(TAG, "inviteNotify . InviteAnswerMessage is empty .");
            return;
        }
        InviteInfo inviteInfo = message.getInviteInfo();
        // An invitation without inviter room id or user id is neither cached nor reported.
        if (inviteInfo == null
                || TextUtils.isEmpty(inviteInfo.getInviterRoomId())
                || TextUtils.isEmpty(inviteInfo.getInviterUserId())) {
            FinLog.e(TAG, "InviteInfo is empty.");
            return;
        }
        //按邀请方用户ID缓存邀请消息
        mMultiRoomManager.getInviteNotifyMessageElement().put(inviteInfo.getInviterUserId(), message);
        ///多房间下，受邀方收到邀请的回调
        if (mRoomEventsListener != null) {
            String inviterRoomId = inviteInfo.getInviterRoomId();
            String inviterUserId = inviteInfo.getInviterUserId();
            String extra = message.getExtra();
            mRoomEventsListener.onRequestJoinOtherRoom(inviterRoomId, inviterUserId, extra);
        }
    }
}
