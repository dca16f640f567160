/*
 * Represents a remote user as an ordered list of audio and video input streams. parseRemoteUsers
 * builds one from a JSON resource array. Streams are added, removed and cleared only after the
 * engine-thread check. Removing or clearing releases each stream it drops. Lookups read a copy of
 * the list, and the tiny/normal switches look up the video stream tagged "RongCloudRTC" and hand
 * it to the engine.
 */
package cn.rongcloud.rtc.center;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCRTCAudioInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoInputStreamImpl;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RCRemoteUserImpl
 */
public class RCRemoteUserImpl extends RCUserImpl implements RCRTCRemoteUser {

    private static final String TAG = "RCRemoteUserImpl";

    /**
     * Duplicates are allowed, and the list keeps insertion order; each method that changes it
     * calls the engine-thread check.
     */
    private List<RCRTCInputStream> streams = new ArrayList<>();


    public RCRemoteUserImpl(String userId, String extra) {
        super(userId, extra);
    }
    public boolean addStream(RCRTCInputStream stream) {
        // A null or empty tag marks this user in the engine's version2UserIDs map. This runs
        // before the thread check, and the method always returns true.
        if (TextUtils.isEmpty(stream.getTag())) {
            RTCEngineImpl.getInstance().version2UserIDs.put(getUserId(), "");
            FinLog.d(TAG, "2.0 version's user :: " + getUserId());
        }
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        streams.add(stream);
        return true;
    }

    public void removeStream(String streamId, RCRTCMediaType type) {
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        // Only the first stream whose id and media type both match is released and removed. For
        // example, removing the VIDEO entry of an id leaves an AUDIO entry with the same id in
        // place.
        Iterator<RCRTCInputStream> iterator = streams.iterator();
        while (iterator.hasNext()) {
            RCInputStreamImpl stream = (RCInputStreamImpl) iterator.next();
            if (TextUtils.equals(streamId, stream.getStreamId())
                    && type == stream.getMediaType()) {
                stream.release();
                iterator.remove();
                break;
            }
        }
    }

    /**
     * clear
     */
    public void clearStream() {
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        // Every stream must be an RCInputStreamImpl for this cast; the list is emptied only after
        // all of them are released.
        for (RCRTCInputStream stream : streams) {
            ((RCInputStreamImpl) stream).release();
        }
        streams.clear();
    }

    @Override
    public boolean containsStream(RCRTCInputStream stream) {
        // Checks a copy of the list, matching by the streams' equals.
        return getStreams().contains(stream);
    }

    /**
     * tiny to normal stream
     */
    @Override
    public void switchToNormalStream(IRCRTCResultCallback callback) {
        switchStream(false, callback);
    }

    /**
     * normal to tiny stream
     */
    @Override
    public void switchToTinyStream(IRCRTCResultCallback callback) {
        switchStream(true, callback);
    }


    private void switchStream(boolean toTiny, final IRCRTCResultCallback callback) {
        // Looks up the video stream tagged "RongCloudRTC". If none exists, null is passed to the
        // engine, which answers a parameter error.
        RCRTCInputStream stream = getStream("RongCloudRTC", RCRTCMediaType.VIDEO);
        RTCEngineImpl.getInstance().switchStream(toTiny, stream, callback);
    }

    @Override
    public List<RCRTCInputStream> getStreams() {
        return new ArrayList<>(streams);
    }

    @Override
    public RCRTCInputStream getStream(String tag, RCRTCMediaType mediaType) {
        // Returns the first match. TextUtils.equals treats two null tags as equal, so a null tag
        // can match a stream without a tag.
        for (RCRTCInputStream stream : getStreams()) {
            if (TextUtils.equals(stream.getTag(), tag)
                    && ((RCInputStreamImpl) stream).getMediaType() == mediaType) {
                return stream;
            }
        }
        return null;
    }

    public void release() {
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        // Releases and removes every stream; the user object itself stays usable.
        clearStream();
    }

    // Builds a remote user with the audio/video streams described in the JSON resource list
    public static RCRemoteUserImpl parseRemoteUsers(final String userId, String text) {
        RCRemoteUserImpl user = new RCRemoteUserImpl(userId, null);
        // Null or empty text yields a user with no streams.
        if (!TextUtils.isEmpty(text)) {
            try {
                JSONArray array = new JSONArray(text);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = (JSONObject) array.get(i);
                    String msid = obj.getString("msid");
                    int mediaType = obj.getInt("mediaType");
                    String uri = obj.getString("uri");
                    String tag = "";
                    // The tag is optional and defaults to "". An entry without one therefore makes
                    // addStream record this user in version2UserIDs.
                    if (obj.has("tag")) {
                        tag = obj.getString("tag");
                    }
                    RCRTCResourceState state = RCRTCResourceState.valueOf(obj.getInt("state"));
                    RCRTCMediaType type = RCRTCMediaType.getMediaType(mediaType);
                    // APPLICATION entries are skipped. VIDEO becomes a video stream, and every
                    // other type becomes an audio stream.
                    if (type != RCRTCMediaType.APPLICATION) {
                        RCInputStreamImpl stream = type == RCRTCMediaType.VIDEO ? new RCVideoInputStreamImpl(userId, tag, msid, uri) :
                                new RCRTCAudioInputStreamImpl(userId, tag, msid, uri);
                        stream.setResourceState(state);
                        // addStream runs the engine-thread check, so parsing non-empty text makes
                        // that check on the calling thread.
                        user.addStream(stream);
                    }
                }
            } catch (JSONException e) {
                // A missing required key (msid, mediaType, uri or state) throws here and stops the
                // loop. Streams from earlier entries are kept, and the user is still returned.
                e.printStackTrace();
            }
        }
        return user;
    }
}
