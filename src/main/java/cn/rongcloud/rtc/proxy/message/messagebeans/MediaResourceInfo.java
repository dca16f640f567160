/*
 * Describes one published media resource: its tag, its stream id (sent as "msid"), its media type
 * code, uri, feature string and resource state. Instances come from a stream resource, from
 * explicit values, from a Parcel or from a server JSON object. They go back out as JSON through
 * getJsonObject, or as a Parcel through writeToParcel. When an instance is built from JSON, the
 * tag may come from the part of the stream id after its last underscore rather than from the "tag"
 * key.
 */
package cn.rongcloud.rtc.proxy.message.messagebeans;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaResourceInfo implements Parcelable {

    private static final String LOG_TAG = "MediaResourceInfo";
    /**
     * Starts as "RongCloudRTC". The JSON constructor first replaces it with the "tag" value, or
     * with an empty string when that key is missing, before any fallback runs.
     */
    private String tag = "RongCloudRTC";
    private String streamId;
    private int type;
    private String uri;
    private String features;
    /**
     * Defaults to NORMAL. An instance built from JSON without a "state" key, or from the
     * five-argument constructor, therefore still has a state that writeToParcel and getJsonObject
     * can turn into an int.
     */
    private RCRTCResourceState state = RCRTCResourceState.NORMAL;

    public MediaResourceInfo() {
    }

    protected MediaResourceInfo(Parcel in) {
        tag = in.readString();
        streamId = in.readString();
        type = in.readInt();
        uri = in.readString();
        features = in.readString();
        // The state is carried as its int value and mapped back with RCRTCResourceState.valueOf.
        // writeToParcel writes the fields in this same order.
        state = RCRTCResourceState.valueOf(in.readInt());
    }

    /**
     * features is not copied from the resource, so isSupportTiny returns false for instances built
     * here.
     */
    public MediaResourceInfo(IStreamResource resource) {
        this.tag = resource.getTag();
        this.streamId = resource.getStreamId();
        this.type = resource.getMediaType().getValue();
        this.uri = resource.getUri();
        this.state = resource.getResourceState();
    }

    public MediaResourceInfo(
            String tag, String streamId, int type, String uri, String features) {
        this.tag = tag;
        this.streamId = streamId;
        this.type = type;
        this.uri = uri;
        this.features = features;
    }

    public MediaResourceInfo(JSONObject json, String roomId) {
        try {
            if (json.has("tag")) {
                tag = json.getString("tag");
            } else {
                tag = "";
            }
            if (json.has("msid")) {
                this.streamId = json.getString("msid");
            }
            try {
                // 判定当前是否是多房间，然后取非多房间的 tag
                if (!TextUtils.isEmpty(roomId) && this.streamId != null && this.streamId.contains(roomId)) {
                    int index = this.streamId.lastIndexOf('_');
                    if (index != -1) {
                        tag = this.streamId.substring(index + 1);
                    } else {
                        tag = "RongCloudRTC";// 多房间则使用默认值的 tag
                    }
                }
            } catch (Exception e) {
            }
            // Fallback for a tag that is still empty. The text after the last underscore is used
            // only if that underscore is neither the first nor the last character. Example:
            // "u1_audio" gives "audio", while "u1_" and "_x" both leave the tag empty.
            if (TextUtils.isEmpty(tag) && !TextUtils.isEmpty(streamId)) {
                int position = streamId.lastIndexOf("_");
                if (position > 0 && position < streamId.length() - 1) {
                    tag = streamId.substring(position + 1);
                    FinLog.d(
                            LOG_TAG,
                            "MediaResourceInfo tag = " + tag + " , and got if from streamId = " + streamId);
                }
            }
            if (json.has("mediaType")) {
                this.type = json.getInt("mediaType");
            }
            if (json.has("uri")) {
                this.uri = json.getString("uri");
            }
            if (json.has("features")) {
                this.features = json.getString("features");
            }
            if (json.has("state")) {
                this.state = RCRTCResourceState.valueOf(json.getInt("state"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tag);
        dest.writeString(streamId);
        dest.writeInt(type);
        dest.writeString(uri);
        dest.writeString(features);
        dest.writeInt(state.getValue());
    }

    /**
     * Writes the same keys that the JSON constructor reads. putOpt leaves out null strings, such
     * as an unset uri or features. A JSONException is printed, and the object built up to that
     * point is returned.
     */
    public JSONObject getJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("tag", tag);
            json.putOpt("msid", streamId);
            json.putOpt("mediaType", type);
            json.putOpt("uri", uri);
            json.putOpt("features", features);
            json.putOpt("state", state.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public RCRTCMediaType getType() {
        return RCRTCMediaType.getMediaType(type);
    }

    public void setType(RCRTCMediaType type) {
        this.type = type.getValue();
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * True only when the features string contains "simulcast". Null features give false.
     */
    public boolean isSupportTiny() {
        return features != null && features.contains("simulcast");
    }

    public RCRTCResourceState getRCRTCResourceState() {
        return state;
    }

    public void setRCRTCResourceState(RCRTCResourceState state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "MediaResourceInfo{"
                + "tag='"
                + tag
                + '\''
                + ", streamId='"
                + streamId
                + '\''
                + ", type="
                + type
                + ", uri='"
                + uri
                + '\''
                + ", features='"
                + features
                + '\''
                + ", resourceState="
                + state
                + '}';
    }

    public static final Creator<MediaResourceInfo> CREATOR =
            new Creator<MediaResourceInfo>() {
                @Override
                public MediaResourceInfo createFromParcel(Parcel in) {
                    return new MediaResourceInfo(in);
                }

                @Override
                public MediaResourceInfo[] newArray(int size) {
                    return new MediaResourceInfo[size];
                }
            };
}
