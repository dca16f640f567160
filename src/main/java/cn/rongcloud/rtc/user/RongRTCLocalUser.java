/*
 * Tracks the local participant's outgoing audio and video streams for one room and turns publish
 * and unpublish calls into requests to the shared RongRTCPubSubClient singleton. The streams live
 * in one list, which the constructor also passes to CenterManager; each publish method adds to it
 * and each unpublish method removes from it, except the default-stream unpublish, which sends the
 * whole list and removes nothing. Most requests first check the IM connection and fail early with
 * a network error code. Room attributes are read, written and deleted through IMLibRTCClient using
 * the room id, with results reported through ReportUtil before the caller's callback runs. A
 * static parser builds stream objects from a JSON track list.
 */
package cn.rongcloud.rtc.user;

import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.callback.RongRTCDataResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.callback.RongRTCUsersResultCallBack;
import cn.rongcloud.rtc.custom.OnSendListener;
import cn.rongcloud.rtc.custom.RongRTCVideoFileSender;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class RongRTCLocalUser extends RongRTCUser {
    private static final String TAG = "RongRTCLocalUser";

    /**
     * Room id given at construction; it is used as the key for every attribute call and as the
     * value reported with each publish or unpublish error.
     */
    private String roomId;

    /**
     * Set by setDefaultStreams; the default publish methods add this stream and the default audio
     * stream to the local list before sending it.
     */
    private RongRTCAVOutputStream defaultVideoStream;

    private RongRTCAVOutputStream defaultAudioStream;

    /**
     * All streams this user has added for publishing; a copy-on-write list, so release and
     * contains can iterate while publish calls on other threads add or remove entries.
     */
    private List<RongRTCAVOutputStream> localAvStreams;

    /**
     * The single video-file sender, if any; replaced by publishVideoFile and cleared by
     * unPublishVideoFile, both synchronized on this object.
     */
    private RongRTCVideoFileSender mMediaFileSender;


    public RongRTCLocalUser(String roomId, String userId, String userName) {
        super(userId, userName);
        this.roomId = roomId;
        this.localAvStreams = new CopyOnWriteArrayList<>();
        // The same list instance is handed over, not a copy, so later adds and removes here act on
        // the list CenterManager was given.
        CenterManager.getInstance().changeOldLocalAvStreams(this.localAvStreams);
    }

    @Override
    public void release() {
        Log.i(TAG, "release()");
        // Releases every stream currently in the local list; the list itself and the file sender
        // are left as they are.
        for (RongRTCAVOutputStream outputStream : localAvStreams) {
            outputStream.release();
        }
    }

    /**
     * Both arguments are dereferenced at once, so neither may be null; call this before either
     * publishDefault method, which rely on these fields.
     */
    public void setDefaultStreams(RongRTCAVOutputStream videoStream, RongRTCAVOutputStream audioStream) {
        this.defaultVideoStream = videoStream;
        this.defaultAudioStream = audioStream;
        defaultVideoStream.setRCRTCMediaType(RCRTCMediaType.VIDEO);
        defaultAudioStream.setRCRTCMediaType(RCRTCMediaType.AUDIO);
    }

    public List<RongRTCAVOutputStream> getLocalAVStreams() {
        return this.localAvStreams;
    }

    @Deprecated
    public List<RongRTCAVOutputStream> getLocalAvStreams() {
        return getLocalAVStreams();
    }

    /**
     * Matches by media id rather than by object identity or equals, so a different instance with
     * the same id counts as present.
     */
    public boolean contains(RongRTCAVOutputStream src) {
        for (RongRTCAVOutputStream stream : localAvStreams) {
            String targetMSID = stream.getMediaId();
            if (src.getMediaId().equals(targetMSID)) {
                return true;
            }
        }
        return false;
    }

    public void publishDefaultAVStream(final RongRTCResultUICallBack callBack) {
        // Only the NETWORK_UNAVAILABLE status stops the request here; any other connection status
        // lets it go ahead.
        if (RongIMClient.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE) {
            ReportUtil.appError(ReportUtil.TAG.PUBLISHAVSTREAM, RTCErrorCode.RongRTCCodeNetworkUnavailable, "roomId", roomId);
            if (callBack != null) {
                callBack.onFailed(RTCErrorCode.RongRTCCodeNetworkUnavailable);
            }
            return;
        }
        if (!localAvStreams.contains(defaultVideoStream)) {
            localAvStreams.add(defaultVideoStream);
        }
        if (!localAvStreams.contains(defaultAudioStream)) {
            localAvStreams.add(defaultAudioStream);
        }
        FinLog.i(TAG, "publishDefaultAVStream()");
        // Sends the whole local list, so streams added earlier by publishAVStream or
        // publishAVStreams are sent again along with the two defaults.
        RongRTCPubSubClient.getInstance().publishResource(localAvStreams, callBack);
    }

    @Deprecated
    public void unPublishDefaultAVStream(final RongRTCResultUICallBack callBack) {
        unpublishDefaultAVStream(callBack);
    }

    /**
     * Unlike the non-live default publish, this makes no connection check and logs a task report
     * instead of an error.
     */
    public void publishDefaultLiveAVStream(final RongRTCDataResultCallBack<RCRTCLiveInfo> callBack) {
        if (!localAvStreams.contains(defaultVideoStream)) {
            localAvStreams.add(defaultVideoStream);
        }
        if (!localAvStreams.contains(defaultAudioStream)) {
            localAvStreams.add(defaultAudioStream);
        }

        ReportUtil.appTask(ReportUtil.TAG.PUBLISHAVSTREAM, "roomId", roomId);
        // As with publishDefaultAVStream, the whole local list is sent, not just the two defaults.
        RongRTCPubSubClient.getInstance().publishLiveResource(localAvStreams, callBack);
    }

    public void unpublishDefaultAVStream(final RongRTCResultUICallBack callBack) {
        if (RongIMClient.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE) {
            ReportUtil.appError(ReportUtil.TAG.UNPUBLISHAVSTREAM, RTCErrorCode.RongRTCCodeNetworkUnavailable, "roomId", roomId);
            if (callBack != null) {
                callBack.onFailed(RTCErrorCode.RongRTCCodeNetworkUnavailable);
            }
            return;
        }
        FinLog.i(TAG, "unPublishDefaultAVStream()");
        // The whole local list is sent, but nothing is removed from it here, so a later
        // publishDefaultAVStream sends the same streams again.
        RongRTCPubSubClient.getInstance().unPublishResource(localAvStreams, callBack);
    }

    public void publishAVStream(RongRTCAVOutputStream resource, final RongRTCResultUICallBack callBack) {
        if (RongIMClient.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE) {
            ReportUtil.appError(ReportUtil.TAG.PUBLISHAVSTREAM, RTCErrorCode.RongRTCCodeNetworkUnavailable, "roomId", roomId);
            if (callBack != null) {
                callBack.onFailed(RTCErrorCode.RongRTCCodeNetworkUnavailable);
            }
            FinLog.e(TAG, "publishAVStream NETWORK_UNAVAILABLE");
            return;
        }
        // The stream is added locally before the request is sent and stays in the list whatever
        // the request's outcome.
        if (!localAvStreams.contains(resource)) {
            localAvStreams.add(resource);
        }
        // Only this one stream is sent, in a fresh list, so other local streams are not published
        // again.
        List<RongRTCAVOutputStream> list = new ArrayList<>();
        list.add(resource);
        FinLog.i(TAG, "publishAVStream");
        RongRTCPubSubClient.getInstance().publishResource(list, callBack);
    }

    public void publishAVStreams(final List<RongRTCAVOutputStream> streams, final RongRTCResultUICallBack callBack) {
        if (RongIMClient.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE) {
            ReportUtil.appError(ReportUtil.TAG.PUBLISHAVSTREAM, RTCErrorCode.RongRTCCodeNetworkUnavailable, "roomId", roomId);
            if (callBack != null) {
                callBack.onFailed(RTCErrorCode.RongRTCCodeNetworkUnavailable);
            }
            FinLog.e(TAG, "publishAVStream NETWORK_UNAVAILABLE");
            return;
        }
        // Each stream not already present is added; duplicates within the argument list are caught
        // because the check runs after each add.
        for (RongRTCAVOutputStream outputStream : streams) {
            if (!localAvStreams.contains(outputStream)) {
                localAvStreams.add(outputStream);
            }
        }
        // The request gets its own copy, so later changes to the caller's list do not alter what
        // was sent.
        List<RongRTCAVOutputStream> list = new ArrayList<>();
        list.addAll(streams);
        FinLog.i(TAG, "publishAVStream");
        RongRTCPubSubClient.getInstance().publishResource(list, callBack);
    }

    public void publishLiveAVStream(RongRTCAVOutputStream resource, final RongRTCDataResultCallBack callBack) {
        // The two default streams are never added here; any other stream is appended without the
        // contains check the other publish methods make.
        if (resource != defaultAudioStream && resource != defaultVideoStream) {
            localAvStreams.add(resource);
        }
        List<RongRTCAVOutputStream> list = new ArrayList<>();
        list.add(resource);
        FinLog.i(TAG, "publishLiveAVStream");
        RongRTCPubSubClient.getInstance().publishLiveResource(list, callBack);
    }

    @Deprecated
    public void unPublishAVStream(RongRTCAVOutputStream resource, final RongRTCResultUICallBack callBack) {
        unpublishAVStream(resource, callBack);
    }

    public void unpublishAVStream(RongRTCAVOutputStream resource, final RongRTCResultUICallBack callBack) {
        if (RongIMClient.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE) {
            ReportUtil.appError(ReportUtil.TAG.UNPUBLISHAVSTREAM, RTCErrorCode.RongRTCCodeNetworkUnavailable, "roomId", roomId);
            if (callBack != null) {
                callBack.onFailed(RTCErrorCode.RongRTCCodeNetworkUnavailable);
            }
            return;
        }
        // remove returns false when the stream is not in the local list, and the call then fails
        // with the not-exist code; when it succeeds, the stream stays removed even if the server
        // request later fails.
        if (!localAvStreams.remove(resource)) {
            ReportUtil.appError(ReportUtil.TAG.UNPUBLISHAVSTREAM, RTCErrorCode.RongRTCCodeUnpublishNotExistStream, "roomId", roomId);
            if (callBack != null) {
                callBack.onFailed(RTCErrorCode.RongRTCCodeUnpublishNotExistStream);
            }
            return;
        }
        List<RongRTCAVOutputStream> list = new ArrayList<>();
        list.add(resource);
        FinLog.i(TAG, "unpublishAVStream");
        RongRTCPubSubClient.getInstance().unPublishResource(list, callBack);
    }

    public void unpublishAVStreams(final List<RongRTCAVOutputStream> streams, final RongRTCResultUICallBack callBack) {
        if (RongIMClient.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE) {
            ReportUtil.appError(ReportUtil.TAG.UNPUBLISHAVSTREAM, RTCErrorCode.RongRTCCodeNetworkUnavailable, "roomId", roomId);
            if (callBack != null) {
                callBack.onFailed(RTCErrorCode.RongRTCCodeNetworkUnavailable);
            }
            return;
        }
        // The streams are removed from the local list before the request, without the
        // not-exist check that unpublishAVStream makes.
        localAvStreams.removeAll(streams);
        List<RongRTCAVOutputStream> list = new ArrayList<>();
        list.addAll(streams);
        FinLog.i(TAG, "unpublishAVStream");
        RongRTCPubSubClient.getInstance().unPublishResource(list, callBack);
    }

    /**
     * A new sender replaces any earlier one, which is released first.
     */
    public synchronized void publishVideoFile(String filePath, boolean isLoop, boolean mixType, final OnSendListener listener) {
        // With no connection the listener is told of failure and any current sender keeps running.
        if (RongIMClient.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE) {
            if (listener != null) {
                listener.onSendFailed();
            }
            return;
        }
        // The old sender is released before the new one is made so two senders never run together.
        if (mMediaFileSender != null) {
            mMediaFileSender.release();
        }
        mMediaFileSender = new RongRTCVideoFileSender(filePath);
        // The listener is attached before init and start so that events raised during them reach
        // it.
        mMediaFileSender.setOnSendListener(listener);
        mMediaFileSender.init(CenterManager.getInstance().getContext(), isLoop);
        mMediaFileSender.setPlayback(mixType);
        mMediaFileSender.start();
    }

    public synchronized void unPublishVideoFile(final RongRTCDataResultCallBack<RongRTCAVOutputStream> callback) {
        if (RongIMClient.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE) {
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeNetworkUnavailable);
            }
            return;
        }
        if (mMediaFileSender != null) {
            // The output stream is taken before release so it can be handed to the callback
            // afterwards.
            RongRTCAVOutputStream outputStream = mMediaFileSender.getOutputStream();
            mMediaFileSender.release();
            if (callback != null) {
                callback.onSuccess(outputStream);
            }
            // The field is cleared only after the callback returns, so the callback still sees the
            // sender set while it runs.
            mMediaFileSender = null;
        } else {
            if (callback != null) {
                // With no active sender the callback gets PublishMediaStreamIsNull, and nothing
                // else changes.
                callback.onFailed(RTCErrorCode.PublishMediaStreamIsNull);
            }
        }
    }

    public void setAttributeValue(String key, String value, MessageContent content, final RongRTCResultCallBack callback) {
        String objectName = null;
        String jsonContent = null;
        if (content != null) {
            // The content's MessageTag value and its encoded bytes, read as a string, are sent
            // along with the attribute change.
            objectName = content.getClass().getAnnotation(MessageTag.class).value();
            byte[] bytes = content.encode();
            jsonContent = new String(bytes);
        }
        ReportUtil.appTask(ReportUtil.TAG.setAttributeValue, "value|key|content", value, key, (TextUtils.isEmpty(jsonContent) ? "" : jsonContent));

        RongIMClient.OperationCallback operationCallback = new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                ReportUtil.appRes(ReportUtil.TAG.setAttributeValue, roomId);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                ReportUtil.appError(ReportUtil.TAG.setAttributeValue, errorCode.getValue(), errorCode.getMessage());
                if (callback != null) {
                    callback.onFailed(RTCErrorCode.valueOf(errorCode.getValue()));
                }
            }
        };
        // With no caller callback, null is passed to the IM client, so neither the success nor the
        // error report inside the wrapper is made.
        if (callback == null) {
            operationCallback = null;
        }
        // Passes the room id, the constant 2, the key and value, and the optional message name and
        // body to the IM client.
        IMLibRTCClient.getInstance().rtcPutOuterDatum(roomId, 2, key, value, objectName, jsonContent, operationCallback);
    }


    public void deleteAttributes(List<String> list, MessageContent content, final RongRTCResultCallBack callback) {
        String objectName = null;
        String jsonContent = null;
        if (content != null) {
            objectName = content.getClass().getAnnotation(MessageTag.class).value();
            byte[] bytes = content.encode();
            jsonContent = new String(bytes);
        }
        // The task is reported before the null check, so a null list is reported as an empty key
        // string and then as a parameter error.
        ReportUtil.appTask(ReportUtil.TAG.deleteAttribute, "keys|content", AttributeListtoString(list), (TextUtils.isEmpty(jsonContent) ? "" : jsonContent));

        if (list == null) {
            ReportUtil.appError(ReportUtil.TAG.deleteAttribute, RTCErrorCode.RongRTCCodeParameterError);
            // A null list returns without calling the callback, so the caller gets no result at
            // all.
            return;
        }
        // Copies the keys into an array sized to the list, the form the IM client call takes.
        String[] keys = new String[list.size()];
        list.toArray(keys);
        RongIMClient.OperationCallback operationCallback = new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                ReportUtil.appRes(ReportUtil.TAG.deleteAttribute, roomId);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                ReportUtil.appError(ReportUtil.TAG.deleteAttribute, errorCode.getValue(), errorCode.getMessage());
                if (callback != null) {
                    callback.onFailed(RTCErrorCode.valueOf(errorCode.getValue()));
                }
            }
        };
        // As in setAttributeValue, a null caller callback means null is passed on and no result is
        // reported.
        if (callback == null) {
            operationCallback = null;
        }
        IMLibRTCClient.getInstance().rtcDeleteOuterData(roomId, 2, keys, objectName, jsonContent, operationCallback);
    }

    /**
     * Renders keys as a JSON array for reporting; for example ["a","b"] becomes the text
     * ["a","b"], while a null or empty list gives "".
     */
    private String AttributeListtoString(List<String> list) {
        String desciption = "";
        if (list == null || list.isEmpty()) {
            return desciption;
        }
        JSONArray jsonArray = new JSONArray();
        for (String item : list) {
            jsonArray.put(item);
        }
        desciption = jsonArray.toString();
        return desciption;
    }


    public void getAttributes(List<String> list, final RongRTCUsersResultCallBack<Map<String, String>> callback) {
        ReportUtil.appTask(ReportUtil.TAG.getAttribute, "keys", AttributeListtoString(list));
        // As in deleteAttributes, a null list ends the call with no callback invoked.
        if (list == null) {
            ReportUtil.appError(ReportUtil.TAG.getAttribute, RTCErrorCode.RongRTCCodeParameterError);
            return;
        }
        String[] keys = new String[list.size()];
        list.toArray(keys);
        // The callback is always passed here, so results are reported even when the caller's
        // callback is null; only the caller notification is skipped.
        IRongCallback.IRtcIODataCallback operationCallback = new IRongCallback.IRtcIODataCallback() {
            @Override
            public void onSuccess(Map<String, String> attrs) {
                ReportUtil.appRes(ReportUtil.TAG.getAttribute, roomId);
                if (callback != null) {
                    callback.onSuccess(attrs);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                ReportUtil.appError(ReportUtil.TAG.getAttribute, errorCode.getValue(), errorCode.getMessage());
                if (callback != null) {
                    // The IM error code's integer value is mapped to the matching RTC error code.
                    callback.onFailed(RTCErrorCode.valueOf(errorCode.getValue()));
                }
            }
        };
        IMLibRTCClient.getInstance().rtcGetOuterData(roomId, 2, keys, operationCallback);
    }

    public RongRTCAVOutputStream getDefaultVideoStream() {
        return defaultVideoStream;
    }

    public RongRTCAVOutputStream getDefaultAudioStream() {
        return defaultAudioStream;
    }

    /**
     * Returns an empty list for null or empty input; never returns null.
     */
    public static List<RongRTCAVOutputStream> parseOutputStreams(String userId, String tracks) {
        List<RongRTCAVOutputStream> list = new ArrayList<>();
        if (!TextUtils.isEmpty(tracks)) {
            try {
                JSONArray trackArray = new JSONArray(tracks);
                JSONObject object;
                String msid;
                int mediaType;
                String uri;
                String tag;
                RCRTCResourceState state;
                RCRTCMediaType rcrtcMediaType;
                // Each element must hold msid, mediaType, uri and state; tag is optional and
                // defaults to "". A missing key throws JSONException, ending the loop, so streams
                // built before it are kept: for a two-element array whose second element has no
                // uri, the list holds only the first stream.
                for (int i = 0; i < trackArray.length(); i++) {
                    object = (JSONObject) trackArray.get(i);
                    msid = object.getString("msid");
                    mediaType = object.getInt("mediaType");
                    uri = object.getString("uri");
                    tag = "";
                    if (object.has("tag")) {
                        tag = object.getString("tag");
                    }
                    state = RCRTCResourceState.valueOf(object.getInt("state"));
                    rcrtcMediaType = RCRTCMediaType.getMediaType(mediaType);
                    RongRTCAVOutputStream stream;
                    // Tracks of type APPLICATION are skipped, so the result can be shorter than
                    // the array.
                    if (rcrtcMediaType != RCRTCMediaType.APPLICATION) {
                        stream = new RongRTCAVOutputStream();
                        stream.setMediaId(msid);
                        stream.setRCRTCMediaType(rcrtcMediaType);
                        stream.setMediaUrl(uri);
                        stream.setRCRTCResourceState(state);
                        stream.setTag(tag);
                        // Every built stream is tagged with the given user id, since the JSON
                        // itself carries none.
                        stream.setUserId(userId);
                        list.add(stream);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

}
