/*
 * Base for local output streams: subclasses provide start, stop clears the published uri, and
 * updateMediaInfo sets the uri from a published resource. parseOutputStreams turns a JSON array of
 * resources into audio or video stream objects.
 */
package cn.rongcloud.rtc.center.stream;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RCOutputStreamImpl extends RCStreamImpl implements RCRTCOutputStream {

    public RCOutputStreamImpl(String tag, RCRTCMediaType type, String msid) {
        super(tag, type, msid);
    }

    public abstract void start();

    public void stop() {
        // A stopped stream has no uri, and updateMediaInfo sets a new one when the resource is
        // published again.
        setUri(null);
    }

    @Override
    public void release() {
        super.release();
    }

    public void updateMediaInfo(MediaResourceInfo resourceInfo) {
        setUri(resourceInfo.getUri());
    }


    /**
     * Empty or null data gives an empty list; a JSONException stops parsing but keeps the streams
     * already built, and APPLICATION entries are skipped.
     */
    public static List<RCOutputStreamImpl> parseOutputStreams(String userId, String data) {
        List<RCOutputStreamImpl> list = new ArrayList<>();
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = (JSONObject) array.get(i);
                    // The value is read only to require the key; a missing msid throws and ends
                    // parsing.
                    object.getString("msid");
                    int mediaType = object.getInt("mediaType");
                    String uri = object.getString("uri");
                    String tag = "RongCloudRTC";
                    // The tag is optional and defaults to "RongCloudRTC" when the key is absent.
                    if (object.has("tag")) {
                        tag = object.getString("tag");
                    }
                    RCRTCResourceState state = RCRTCResourceState.valueOf(object.getInt("state"));
                    RCRTCMediaType type = RCRTCMediaType.getMediaType(mediaType);
                    RCOutputStreamImpl stream;
                    if (type != RCRTCMediaType.APPLICATION) {
                        // Only VIDEO yields a video stream; every other non-APPLICATION type
                        // becomes an audio stream, and userId is passed as the constructor's
                        // second argument.
                        if (type == RCRTCMediaType.VIDEO) {
                            stream = new RCVideoOutStreamImpl(tag, userId);
                        } else {
                            stream = new RCAudioOutputStreamImpl(tag, userId);
                        }
                        stream.setUri(uri);
                        stream.setResourceState(state);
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
