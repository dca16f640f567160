/*
 * Represents the local participant: it keeps the list of streams this user has published and
 * forwards publish, subscribe, attribute and cross-room invitation requests to the engine
 * singleton. The methods here that change the list first call the engine's thread check, while
 * public readers get copies. getStreams hides the tiny video stream, whereas getStreamsForInternal
 * returns every entry. Single-stream and default-stream methods wrap their arguments in a list and
 * reuse the list-based calls. The invitation methods validate ids and report both the attempt and
 * any parameter error.
 */
package cn.rongcloud.rtc.center;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCLocalUser;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.base.RCAttributeType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.stream.RCOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import cn.rongcloud.rtc.center.stream.RCTinyVideoOutStream;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RCLocalUserImpl extends RCUserImpl implements RCRTCLocalUser {

    private static final String TAG_2 = "RCLocalUserImpl";
    /**
     * Holds published streams in insertion order, without duplicates by equals. It has no locking,
     * and the methods here that change it call the engine thread check first.
     */
    protected List<RCRTCOutputStream> mPublishStreams = new ArrayList<>();
    /**
     * Holds the last role passed to setRole, so getRole reads it locally.
     */
    private String role;

    public RCLocalUserImpl(String userId, String userName) {
        super(userId, userName);
    }

    @Override
    public List<RCRTCOutputStream> getStreams() {
        // Works on a copy, so removing the tiny stream never alters mPublishStreams and callers
        // cannot modify the internal list.
        ArrayList<RCRTCOutputStream> streams = new ArrayList<>(mPublishStreams);
        if (streams.isEmpty()) return streams;
        RCRTCOutputStream tinyStream = null;
        // Only the first RCTinyVideoOutStream found is removed; for example, [mic, camera, tiny]
        // yields [mic, camera].
        for (RCRTCOutputStream stream : streams) {
            if (stream instanceof RCTinyVideoOutStream) {
                tinyStream = stream;
                break;
            }
        }
        if (tinyStream != null) {
            streams.remove(tinyStream);
        }
        return streams;
    }

    /**
     * Unlike getStreams, this copy keeps the tiny video stream.
     */
    public List<RCRTCOutputStream> getStreamsForInternal() {
        return new ArrayList<>(mPublishStreams);
    }

    public void addPublishedStream(RCRTCOutputStream stream) {
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        // A null stream, or one already present by equals, is ignored, so repeated adds do not
        // duplicate entries.
        if (stream != null && !mPublishStreams.contains(stream)) {
            mPublishStreams.add(stream);
        }
    }

    public void addPublishedStream(List<RCRTCOutputStream> streams) {
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        // An empty list per RongRTCUtils.isEmpty returns early; otherwise each stream not already
        // contained is appended in order.
        if (RongRTCUtils.isEmpty(streams))
            return;
        for (RCRTCOutputStream stream : streams) {
            if (!mPublishStreams.contains(stream))
                mPublishStreams.add(stream);
        }
    }

    public void removePublishedStream(RCRTCOutputStream stream) {
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        if (stream == null)
            return;
        Iterator<RCRTCOutputStream> iterator = mPublishStreams.iterator();
        while (iterator.hasNext()) {
            RCRTCOutputStream value = iterator.next();
            // A stored stream matches when it is the same object, has the same stream id, or has
            // the same tag and media type. So a different object with the same tag and media type
            // still removes the stored entry.
            if (value == stream
                    || TextUtils.equals(value.getStreamId(), stream.getStreamId())
                    || (TextUtils.equals(stream.getTag(), value.getTag()) && value.getMediaType() == stream.getMediaType())
                    ) {
                iterator.remove();
                // The loop stops at the first match, so at most one entry is removed per call even
                // if several would match.
                break;
            }
        }
    }

    @Override
    public boolean containsStream(RCRTCOutputStream stream) {
        if (stream == null) return false;
        // Searches getStreams, so the tiny video stream is left out of the candidates, and applies
        // the same three matching rules as removePublishedStream.
        List<RCRTCOutputStream> outputStreams = getStreams();
        for (RCRTCOutputStream value : outputStreams) {
            if (value == stream
                    || TextUtils.equals(value.getStreamId(), stream.getStreamId())
                    || (TextUtils.equals(stream.getTag(), value.getTag()) && value.getMediaType() == stream.getMediaType())
                    ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void subscribeStream(RCRTCInputStream stream, IRCRTCResultCallback callback) {
        // Unlike publishStream, there is no null check; the stream is wrapped as given and handed
        // to subscribeStreams.
        List<RCRTCInputStream> streams = new ArrayList<>();
        streams.add(stream);
        subscribeStreams(streams, callback);
    }

    @Override
    public void unpublishDefaultStreams(IRCRTCResultCallback callback) {
        unpublishStreams(getDefaultStreams(), callback);
    }

    private ArrayList<RCRTCOutputStream> getDefaultStreams() {
        // Built fresh on each call, with the engine's default audio stream first and its default
        // video stream second.
        ArrayList<RCRTCOutputStream> defaultStreams = new ArrayList<>();
        defaultStreams.add(getDefaultAudioStream());
        defaultStreams.add(getDefaultVideoStream());
        return defaultStreams;
    }

    @Override
    public void publishStreams(List<? extends RCRTCOutputStream> streams, IRCRTCResultCallback callback) {
        (((RTCEngineImpl) RCRTCEngine.getInstance())).publishStreams(streams, callback);
    }

    @Override
    public void unpublishStreams(List<RCRTCOutputStream> streams, IRCRTCResultCallback callback) {
        RTCEngineImpl.getInstance().unpublishStreams(streams, callback);
    }

    @Override
    public void publishDefaultStreams(IRCRTCResultCallback callback) {
        publishStreams(getDefaultStreams(), callback);
    }

    @Override
    public void publishStream(RCRTCOutputStream stream, IRCRTCResultCallback callback) {
        if (stream == null) {
            // A null stream fails with PublishMediaStreamIsNull, whereas unpublishStream reports
            // RongRTCCodeParameterError for the same case; the callback may be null.
            if (callback != null) callback.onFailed(RTCErrorCode.PublishMediaStreamIsNull);
            return;
        }
        ArrayList<RCRTCOutputStream> streams = new ArrayList<>();
        streams.add(stream);
        publishStreams(streams, callback);
    }

    @Override
    public void unpublishStream(RCRTCOutputStream stream, IRCRTCResultCallback callback) {
        if (stream == null) {
            if (callback != null) callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            return;
        }
        ArrayList<RCRTCOutputStream> streams = new ArrayList<>();
        streams.add(stream);
        unpublishStreams(streams, callback);
    }

    @Override
    public void publishDefaultLiveStreams(final IRCRTCResultDataCallback<RCRTCLiveInfo> callback) {
        // Goes to the engine's live publish, whose result callback carries an RCRTCLiveInfo
        // instead of a plain success.
        publishLiveStreams(getDefaultStreams(), callback);
    }

    private void publishLiveStreams(final ArrayList<RCRTCOutputStream> streams, final IRCRTCResultDataCallback<RCRTCLiveInfo> callback) {
        RTCEngineImpl.getInstance().publishLiveStreams(streams, callback);
    }

    @Override
    public void publishLiveStream(RCRTCOutputStream stream, IRCRTCResultDataCallback<RCRTCLiveInfo> callback) {
        if (stream == null) {
            if (callback != null) callback.onFailed(RTCErrorCode.PublishMediaStreamIsNull);
            return;
        }
        ArrayList<RCRTCOutputStream> streams = new ArrayList<>();
        streams.add(stream);
        publishLiveStreams(streams, callback);
    }

    @Override
    public void unsubscribeStream(RCRTCInputStream stream, IRCRTCResultCallback callback) {
        List<RCRTCInputStream> streams = new ArrayList<>();
        streams.add(stream);
        unsubscribeStreams(streams, callback);
    }

    @Override
    public void subscribeStreams(List<? extends RCRTCInputStream> streams, IRCRTCResultCallback callback) {
        RTCEngineImpl.getInstance().subscribeStreams(streams, callback);
    }

    @Override
    public void unsubscribeStreams(List<? extends RCRTCInputStream> streams, IRCRTCResultCallback callback) {
        RTCEngineImpl.getInstance().unsubscribeStreams(streams, callback);
    }

    @Override
    public void setAttributeValue(String key, String value, MessageContent sendMessage, final IRCRTCResultCallback callback) {
        RTCEngineImpl.getInstance().setUserAttributeValue(key, value, sendMessage, callback);
    }

    @Override
    public void deleteAttributes(List<String> keys, MessageContent sendMessage, IRCRTCResultCallback callback) {
        RTCEngineImpl.getInstance().deleteUserAttributes(keys, sendMessage, callback);
    }

    @Override
    public void getAttributes(List<String> keys, IRCRTCResultDataCallback<Map<String, String>> callback) {
        RTCEngineImpl.getInstance().getUserAttributes(keys, callback);
    }

    public void setRole(String value, IRCRTCResultCallback callback) {
        // The field is assigned before the engine call, so getRole returns the new value whatever
        // the callback later reports. The role is stored as user-level inner data under the key
        // role.
        this.role = value;
        RTCEngineImpl.getInstance().putInnerData(RCAttributeType.USER,
                "role", value, null, callback);
    }

    public String getRole() {
        return role;
    }

    @Override
    public RCRTCCameraOutputStream getDefaultVideoStream() {
        // Delegates to the engine on each call, so the result follows whatever default stream the
        // engine currently holds.
        return RCRTCEngine.getInstance().getDefaultVideoStream();
    }

    @Override
    public RCRTCMicOutputStream getDefaultAudioStream() {
        return RCRTCEngine.getInstance().getDefaultAudioStream();
    }

    /**
     * 主播跨房间连线
     * 向房间inviteeRoomId的用户inviteeUserId发出连麦请求
     *
     * @param inviteeRoomId  被邀请用户所在的房间id
     * @param inviteeUserId  被邀请用户的user_id
     * @param inviterAutoMix 邀请方是否自动混流
     * @param extra          额外信息
     * @param callback       请求结果回调
     */
    @Override
    public void requestJoinOtherRoom(String inviteeRoomId, String inviteeUserId, boolean inviterAutoMix,
                                     String extra, IRCRTCResultCallback callback) {
        // The task is reported before validation, so even rejected calls are recorded.
        String tag = RongRTCUtils.append("inviteeRoomId", "inviteeUserId", "inviterUserAutoMix");
        ReportUtil.appTask(ReportUtil.TAG.REQUESTJOINOTHERROOM, tag, inviteeRoomId, inviteeUserId, inviterAutoMix);
        // Both ids must be non-empty. Otherwise the callback gets RongRTCCodeParameterError, the
        // error report adds a code field to the tag, and no request is sent.
        if (TextUtils.isEmpty(inviteeRoomId) || TextUtils.isEmpty(inviteeUserId)) {
            if (null != callback) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            ReportUtil.appError(ReportUtil.TAG.REQUESTJOINOTHERROOM,
                    RongRTCUtils.append("inviteeRoomId", "inviteeUserId", "code"),
                    inviteeRoomId, inviteeUserId, RTCErrorCode.RongRTCCodeParameterError.getValue());
            return;
        }
        // 30: 邀请连麦对方回应超时时间
        RTCEngineImpl.getInstance().requestJoinOtherRoom(inviteeRoomId, inviteeUserId, 30, inviterAutoMix, extra, callback);
    }

    /**
     * 主播跨房间连线
     * 取消连麦请求
     *
     * @param inviteeRoomId 被邀请用户所在的房间id
     * @param inviteeUserId 被邀请用户的user_id
     * @param extra         额外信息
     * @param callback      请求结果回调
     */
    @Override
    public void cancelRequestJoinOtherRoom(String inviteeRoomId, String inviteeUserId,
                                           String extra, IRCRTCResultCallback callback) {
        // The same tag string is used for the task report, the error report and the engine call.
        String tag = RongRTCUtils.append("inviteeRoomId", "inviteeUserId", "code");
        ReportUtil.appTask(ReportUtil.TAG.CANCELREQUESTJOINOTHERROOM, tag, inviteeRoomId, inviteeUserId);
        if (TextUtils.isEmpty(inviteeRoomId) || TextUtils.isEmpty(inviteeUserId)) {
            if (null != callback) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            ReportUtil.appError(ReportUtil.TAG.CANCELREQUESTJOINOTHERROOM, tag,
                    inviteeRoomId, inviteeUserId, RTCErrorCode.RongRTCCodeParameterError.getValue());
            return;
        }
        RTCEngineImpl.getInstance().cancelRequestJoinOtherRoom(inviteeRoomId, inviteeUserId, extra, tag, callback);
    }

    /**
     * 主播跨房间连线
     * 对一个使用跨房间连线的用户邀请进行回应
     *
     * @param inviterRoomId  主播邀请方对方的房间id
     * @param inviterUserId  主播邀请方的user_id
     * @param agree          是否同意对方的连麦邀请
     * @param inviteeAutoMix 被邀请方是否自动混流
     * @param extra          额外信息
     * @param callback       请求结果回调
     */
    @Override
    public void responseJoinOtherRoom(String inviterRoomId, String inviterUserId, boolean agree, boolean inviteeAutoMix,
                                      String extra, IRCRTCResultCallback callback) {
        String tag = RongRTCUtils.append("inviterRoomId", "inviterUserId", "agree", "inviteeUserAutoMix");
        ReportUtil.appTask(ReportUtil.TAG.RESPONSEJOINOTHERROOM, tag, inviterRoomId, inviterUserId, agree, inviteeAutoMix);
        // Only the inviter ids are checked; agree and inviteeAutoMix are passed through as given,
        // both to the error report and to the engine call.
        if (TextUtils.isEmpty(inviterRoomId) || TextUtils.isEmpty(inviterUserId)) {
            if (null != callback) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            ReportUtil.appError(ReportUtil.TAG.RESPONSEJOINOTHERROOM,
                    RongRTCUtils.append("inviterRoomId", "inviterUserId", "agree", "inviteeUserAutoMix", "code"),
                    inviterRoomId, inviterUserId, agree, inviteeAutoMix, RTCErrorCode.RongRTCCodeParameterError.getValue());
            return;
        }
        RTCEngineImpl.getInstance().responseJoinOtherRoom(inviterRoomId, inviterUserId,
                agree, inviteeAutoMix, extra, callback);
    }

    public void release() {
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        // Streams carrying the default tag are not released and only have their uri cleared, while
        // every other published stream is released. Both branches cast to RCStreamImpl, so every
        // entry must be of that type.
        for (RCRTCOutputStream stream : mPublishStreams) {
            // default streams are only detached, other streams are released
            if (!TextUtils.equals(stream.getTag(), "RongCloudRTC")) {
                ((RCStreamImpl) stream).release();
            } else {
                ((RCStreamImpl) stream).setUri(null);
            }
        }
        // The list is cleared after the loop so the iteration sees every entry; the user then
        // reports no published streams.
        mPublishStreams.clear();
    }

    public void updateMediaInfos(List<MediaResourceInfo> infos) {
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        for (RCRTCOutputStream stream : mPublishStreams) {
            // For each published stream, the first info with the same media type and tag is
            // applied and the inner loop stops. An info with a matching tag but a different media
            // type is skipped.
            for (MediaResourceInfo mediaResourceInfo : infos) {
                if (mediaResourceInfo.getType() == stream.getMediaType()
                        && mediaResourceInfo.getTag().equals(stream.getTag())) {
                    ((RCOutputStreamImpl) stream).updateMediaInfo(mediaResourceInfo);
                    break;
                }
            }
        }
    }

}
