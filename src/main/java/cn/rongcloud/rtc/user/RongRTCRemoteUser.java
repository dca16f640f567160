/*
 * Keeps the media streams a remote participant offers and checks requests about them before
 * passing them on. The cached list is filled by addAVStream, often through parseRemoteUsers
 * decoding a JSON resource list. The subscribe, unsubscribe and stream-switch methods check the
 * network first, then test the requested streams against that list, and only then hand off to the
 * RongRTCPubSubClient singleton. Every failure is both reported through ReportUtil with the room
 * id from CenterManager and passed to the optional callback, which may be null.
 */
package cn.rongcloud.rtc.user;

import android.text.TextUtils;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.stream.RongRTCAVInputStreamState;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import io.rong.imlib.RongIMClient;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class RongRTCRemoteUser extends RongRTCUser {

    private static final String TAG = "RongRTCRemoteUser";
    /**
     * Cache of this user's streams; a CopyOnWriteArrayList lets loops iterate a snapshot while
     * other calls add or remove entries.
     */
    private List<RongRTCAVInputStream> remoteAVStreams = new CopyOnWriteArrayList<RongRTCAVInputStream>();

    public RongRTCRemoteUser(String userId, String extra) {
        super(userId, extra);
    }

    public RongRTCRemoteUser(String userId, String extra, List<RongRTCAVInputStream> remoteAVStreams) {
        super(userId, extra);
        // The field keeps the caller's list itself, so later adds and removes here also change
        // that list.
        this.remoteAVStreams = remoteAVStreams;
    }

    /**
     * 添加媒体流
     * @param remoteAVStream 媒体流
     */
    public void addAVStream(RongRTCAVInputStream remoteAVStream) {
        // Any stream with an empty tag records this user's id in CenterManager's version2UserIDs
        // map before the duplicate check runs.
        if (TextUtils.isEmpty(remoteAVStream.getTag())) {
            CenterManager.getInstance().version2UserIDs.put(getUserId(), "");
            FinLog.d(TAG, "2.0 version's user :: " + getUserId());
        }
        // Streams are deduplicated by media type plus media id, so adding a second video stream
        // with id m1 leaves the list unchanged.
        if (!containsAVInputStream(remoteAVStream)) {
            remoteAVStreams.add(remoteAVStream);
        }
    }

    /**
     * 移除媒体流
     * @param remoteAVStream 媒体流
     */
    public void removeAVStream(RongRTCAVInputStream remoteAVStream) {
        // The check uses the type-and-id rule, while List.remove itself goes by the stream's own
        // equals.
        if (containsAVInputStream(remoteAVStream)) {
            remoteAVStreams.remove(remoteAVStream);
        }
    }

    /**
     * 是否包含媒体流
     * @param remoteAVStream 媒体流
     * @return 是否包含
     */
    public boolean containsAVInputStream(RongRTCAVInputStream remoteAVStream) {
        if (remoteAVStreams != null) {
            for (RongRTCAVInputStream stream : remoteAVStreams) {
                // Both media type and media id must match: audio m1 does not match video m1.
                if (stream.getRCRTCMediaType() == remoteAVStream.getRCRTCMediaType()
                        && stream.getMediaId().equals(remoteAVStream.getMediaId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 订阅媒体流
     * @param remoteAVStreams 要订阅的远端媒体流
     * @param callback 订阅结果回调函数
     */
    public void subscribeAVStream(final List<RongRTCAVInputStream> remoteAVStreams, RongRTCResultUICallBack callback) {
        // Checks run in a fixed order (network, existence, duplication), and each failure returns
        // before any later step.
        if (RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener
                .ConnectionStatus.NETWORK_UNAVAILABLE) {
            ReportUtil.appError(
                    ReportUtil.TAG.SUBSCRIBEAVSTREAM,
                    RTCErrorCode.RongRTCCodeNetworkUnavailable,
                    "roomId",
                    CenterManager.getInstance().getRoomId());
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeNetworkUnavailable);
            }
            return;
        }
        // A null or empty request list skips both the existence and duplicate checks and goes
        // straight to subscribeResources.
        if (remoteAVStreams != null && remoteAVStreams.size() > 0 &&
                RongRTCUtils.resourceNotExist(this.remoteAVStreams, remoteAVStreams)) {
            ReportUtil.appError(
                    ReportUtil.TAG.SUBSCRIBEAVSTREAM,
                    RTCErrorCode.RongRTCCodeSubscribeNotExistResources,
                    "roomId",
                    CenterManager.getInstance().getRoomId());
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeSubscribeNotExistResources);
            }
            return;
        }
        if (remoteAVStreams != null && remoteAVStreams.size() > 0) {
            // Duplicate unless some requested stream matches a cached stream that is neither subscribed nor subscribing
            boolean duplicate = true;
            // The label lets the inner match leave both loops at once.
            outer:
            for (RongRTCAVInputStream remoteAVStream : remoteAVStreams) {
                // A null entry ends the scan, so entries after it are never checked and duplicate
                // stays true unless an earlier entry matched.
                if (remoteAVStream == null) {
                    break;
                }
                for (RongRTCAVInputStream avInputStreamCache : this.remoteAVStreams) {
                    // Example: a request for video m1 against a cached video m1 that is SUBSCRIBED
                    // keeps duplicate true and fails; if the cached state is neither SUBSCRIBED
                    // nor SUBSCRIBING, the call proceeds.
                    if (avInputStreamCache.getRCRTCMediaType() == remoteAVStream.getRCRTCMediaType()
                            && TextUtils.equals(remoteAVStream.getMediaId(), avInputStreamCache.getMediaId())
                            && avInputStreamCache.getAVInputStreamState() != RongRTCAVInputStreamState.SUBSCRIBED
                            && avInputStreamCache.getAVInputStreamState() != RongRTCAVInputStreamState.SUBSCRIBING) {
                        duplicate = false;
                        break outer;
                    }
                }
            }
            if (duplicate) {
                ReportUtil.appError(
                        ReportUtil.TAG.SUBSCRIBEAVSTREAM,
                        RTCErrorCode.RongRTCCodeSubscribeDuplicateResources,
                        "roomId",
                        CenterManager.getInstance().getRoomId());
                if (callback != null) {
                    callback.onFailed(RTCErrorCode.RongRTCCodeSubscribeDuplicateResources);
                }
                return;
            }
        }
        FinLog.i(TAG, "subscribeAVStream()");
        RongRTCPubSubClient.getInstance().subscribeResources(remoteAVStreams, callback);
    }

    /**
     * Same as {@link #subscribeAVStream(List, RongRTCResultUICallBack)}.
     */
    public void subscribeAvStream(
            final List<RongRTCAVInputStream> remoteAVStreams,
            RongRTCResultUICallBack CallBack) {
        // Another name for subscribeAVStream with the same checks and result.
        subscribeAVStream(remoteAVStreams, CallBack);
    }

    /**
     * 取消订阅媒体流
     * @param remoteAVStreams 订阅的远端媒体流
     * @param callback 取消订阅结果回调函数
     */
    public void unsubscribeAVStream(List<RongRTCAVInputStream> remoteAVStreams, RongRTCResultUICallBack callback) {
        if (RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener
                .ConnectionStatus.NETWORK_UNAVAILABLE) {
            ReportUtil.appError(
                    ReportUtil.TAG.UNSUBSCRIBEAVSTREAM,
                    RTCErrorCode.RongRTCCodeNetworkUnavailable,
                    "roomId",
                    CenterManager.getInstance().getRoomId());
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeNetworkUnavailable);
            }
            FinLog.e(TAG, "unsubscribeAVStream NETWORK_UNAVAILABLE");
            return;
        }

        // Unlike subscribe, an empty or null list is rejected here as a parameter error.
        if (remoteAVStreams == null || remoteAVStreams.size() == 0) {
            ReportUtil.appError(ReportUtil.TAG.UNSUBSCRIBEAVSTREAM, "roomId|code|desc", CenterManager.getInstance().getRoomId(),
                    RTCErrorCode.RongRTCCodeParameterError.getValue(), "unSubscribe streamList is empty");
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }

        // The request passes if at least one stream matches the cache; the rest are not checked
        // here.
        if (resourceNotExist(remoteAVStreams)) {
            ReportUtil.appError(ReportUtil.TAG.UNSUBSCRIBEAVSTREAM,
                    "roomId",
                    CenterManager.getInstance().getRoomId(),
                    RTCErrorCode.RongRTCCodeUnsubscribeNotExistResources.getValue());
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeUnsubscribeNotExistResources);
            }
            return;
        }

        FinLog.i(TAG, "unsubscribeAVStream");
        RongRTCPubSubClient.getInstance().unSubscribeResources(remoteAVStreams, callback);
    }

    /**
     * Returns true when no requested stream matches a cached stream by media id and media type
     * value. Null entries and entries with an empty media id never match. Example: request [audio
     * m1, video m2] with cache [video m2] returns false on the second entry.
     */
    private boolean resourceNotExist(List<RongRTCAVInputStream> remoteAVStreams) {
        // An empty or null cache means nothing can match.
        if (this.remoteAVStreams == null || this.remoteAVStreams.size() == 0) {
            return true;
        }

        for (int j = 0; j < remoteAVStreams.size(); j++) {
            if (remoteAVStreams.get(j) == null) {
                continue;
            }
            for (RongRTCAVInputStream remoteAVStream : this.remoteAVStreams) {
                String mediaIdCache = remoteAVStream.getMediaId();
                String mediaIdOld = remoteAVStreams.get(j).getMediaId();
                if (!TextUtils.isEmpty(mediaIdOld) && TextUtils.equals(mediaIdOld, mediaIdCache)
                        && remoteAVStreams.get(j).getRCRTCMediaType().getValue()
                        == remoteAVStream.getRCRTCMediaType().getValue()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Checks the stream list, then delegates to
     * {@link #unsubscribeAVStream(List, RongRTCResultUICallBack)}.
     */
    public void unSubscribeAVStream(
            final List<RongRTCAVInputStream> remoteAVStreams,
            RongRTCResultUICallBack callBack) {
        // These checks repeat those in unsubscribeAVStream, which also checks the network before
        // delegating.
        if (remoteAVStreams == null || remoteAVStreams.size() == 0) {
            ReportUtil.appError(ReportUtil.TAG.UNSUBSCRIBEAVSTREAM, "roomId|code|desc", CenterManager.getInstance().getRoomId(),
                    RTCErrorCode.RongRTCCodeParameterError.getValue(), "unSubscribe streamList is empty");
            if (callBack != null) {
                callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }
        if (resourceNotExist(remoteAVStreams)) {
            ReportUtil.appError(ReportUtil.TAG.UNSUBSCRIBEAVSTREAM,
                    "roomId",
                    CenterManager.getInstance().getRoomId(),
                    RTCErrorCode.RongRTCCodeUnsubscribeNotExistResources.getValue());
            if (callBack != null) {
                callBack.onFailed(RTCErrorCode.RongRTCCodeUnsubscribeNotExistResources);
            }
            return;
        }
        unsubscribeAVStream(remoteAVStreams, callBack);
    }


    /**
     * 切换成普通流，该接口只影响视频流
     * @param CallBack 切换结果回调
     */
    public void exchangeStreamToNormalStream(RongRTCResultUICallBack CallBack) {
        if (RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener
                .ConnectionStatus.NETWORK_UNAVAILABLE) {
            ReportUtil.appError(
                    ReportUtil.TAG.SUBSCRIBEAVSTREAM,
                    RTCErrorCode.RongRTCCodeNetworkUnavailable,
                    "roomId",
                    CenterManager.getInstance().getRoomId());
            if (CallBack != null) {
                CallBack.onFailed(RTCErrorCode.RongRTCCodeNetworkUnavailable);
            }
            FinLog.e(TAG, "exchangeStreamToNormalStream NETWORK_UNAVAILABLE");
            return;
        }
        // Only video streams get the simulcast value, but the whole cached list, audio included,
        // is then subscribed again.
        for (RongRTCAVInputStream avStream : remoteAVStreams) {
            if (avStream.getRCRTCMediaType() == RCRTCMediaType.VIDEO) {
                avStream.setSimulcast("1");
            }
        }
        RongRTCPubSubClient.getInstance().subscribeResources(remoteAVStreams, CallBack);
    }

    /**
     * 切换成小流，该接口只影响视频流
     * @param CallBack 切换结果回调
     */
    public void exchangeStreamToTinyStream(RongRTCResultUICallBack CallBack) {
        if (RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener
                .ConnectionStatus.NETWORK_UNAVAILABLE) {
            ReportUtil.appError(
                    ReportUtil.TAG.SUBSCRIBEAVSTREAM,
                    RTCErrorCode.RongRTCCodeNetworkUnavailable,
                    "roomId",
                    CenterManager.getInstance().getRoomId());
            if (CallBack != null) {
                CallBack.onFailed(RTCErrorCode.RongRTCCodeNetworkUnavailable);
            }
            FinLog.e(TAG, "exchangeStreamToTinyStream NETWORK_UNAVAILABLE");
            return;
        }
        // Same flow as exchangeStreamToNormalStream, differing only in the simulcast value written
        // to video streams.
        for (RongRTCAVInputStream avStream : remoteAVStreams) {
            if (avStream.getRCRTCMediaType() == RCRTCMediaType.VIDEO) {
                avStream.setSimulcast("2");
            }
        }
        RongRTCPubSubClient.getInstance().subscribeResources(remoteAVStreams, CallBack);
    }

    /**
     * 获得远端媒体流列表
     * @return 远端媒体流列表
     */
    public List<RongRTCAVInputStream> getRemoteAVStreams() {
        // Returns the live cache, not a copy, so callers' changes affect this user.
        return remoteAVStreams;
    }

    public RongRTCAVInputStream getInputStream(String mediaUrl) {
        // Returns the first stream whose media URL equals the argument; an empty URL or no match
        // yields null.
        if (remoteAVStreams != null && !TextUtils.isEmpty(mediaUrl)) {
            for (RongRTCAVInputStream stream : remoteAVStreams) {
                if (mediaUrl.equals(stream.getMediaUrl())) {
                    return stream;
                }
            }
        }
        return null;
    }

    public RongRTCAVInputStream getInputStream(MediaResourceInfo info) {
        RongRTCAVInputStream inputStream = null;
        if (info == null) {
            return null;
        }
        if (remoteAVStreams != null) {
            for (RongRTCAVInputStream stream : remoteAVStreams) {
                // Stream id, media type and tag must all match info; with no match the method
                // returns null.
                if (stream.getMediaId().equals(info.getStreamId())
                        && stream.getRCRTCMediaType().equals(info.getType())
                        && stream.getTag().equals(info.getTag())) {
                    inputStream = stream;
                    break;
                }
            }
        }
        return inputStream;
    }

    /**
     * 清除资源
     */
    @Override
    public void release() {
        // Releases each stream but leaves them in the list; clearAVInputStreams empties it.
        for (RongRTCAVInputStream stream : remoteAVStreams) {
            stream.release();
        }
    }

    /**
     * 清除所有媒体流
     */
    public void clearAVInputStreams() {
        if (remoteAVStreams != null) {
            remoteAVStreams.clear();
        }
    }

    @Override
    public boolean equals(Object obj) {
        // RongRTCUser does not override equals, so super.equals is identity; otherwise two remote
        // users are equal when their user ids match, including when both are null.
        boolean equals = super.equals(obj);
        if (!equals) {
            if (obj instanceof RongRTCRemoteUser) {
                RongRTCRemoteUser other = (RongRTCRemoteUser) obj;
                return TextUtils.equals(this.getUserId(), other.getUserId());
            }
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Builds a user with a null extra from a JSON array of objects holding msid, mediaType, uri,
     * state and an optional tag. Entries of type APPLICATION are skipped. Example: [{msid:a,
     * mediaType for video, uri:u, state:s}] yields one video stream with an empty tag.
     */
    public static RongRTCRemoteUser parseRemoteUsers(String id, String resources) {
        RongRTCRemoteUser remote = new RongRTCRemoteUser(id, null);
        if (!TextUtils.isEmpty(resources)) {
            try {
                JSONArray sources = new JSONArray(resources);
                for (int z = 0; z < sources.length(); z++) {
                    JSONObject r = (JSONObject) sources.get(z);
                    String streamId = r.getString("msid");
                    int type = r.getInt("mediaType");
                    String mediaUrl = r.getString("uri");
                    String tag = r.has("tag") ? r.getString("tag") : "";
                    RCRTCResourceState resourceState = RCRTCResourceState.valueOf(r.getInt("state"));
                    RCRTCMediaType mediaType = RCRTCMediaType.getMediaType(type);
                    if (mediaType != RCRTCMediaType.APPLICATION) {
                        RongRTCAVInputStream input = new RongRTCAVInputStream(
                                streamId, mediaType,
                                mediaUrl, tag, id, resourceState);
                        remote.addAVStream(input);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return remote;
    }
}
