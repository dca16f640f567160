/*
 * Describes one published media resource: its stream id, tag, media type code, uri, feature string
 * and state. It crosses process boundaries as a Parcelable. It also converts to and from JSON:
 * valueFromJson reads the keys msid, mediaType, uri, features and state, and getJsonObject writes
 * those keys plus tag. When a stream id is present, the tag is not taken as stored but derived
 * from the end of the stream id. The media type is held as an int and becomes an RCRTCMediaType
 * only in its getter and setter.
 */
package cn.rongcloud.rtc.base;

import android.os.Parcel;
import android.os.Parcelable;

import cn.rongcloud.rtc.center.stream.RCOutputStreamImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class RCRTCMediaResourceInfo implements Parcelable {
    /**
     * This default tag stays in place when the object is built from a null JSON string.
     */
    private String tag = RCRTCMediaResourceInfo.class.getSimpleName();
    private String streamId;
    private int type;
    private String uri;
    private String features;
    private RCRTCResourceState state = RCRTCResourceState.NORMAL;

    public RCRTCMediaResourceInfo(RCOutputStreamImpl stream) {

    }

    public RCRTCMediaResourceInfo(String tag, String streamId, int type, String uri, String features) {
        this.tag = tag;
        this.streamId = streamId;
        this.type = type;
        this.uri = uri;
        this.features = features;
    }

    /**
     * A JSONException is printed and swallowed. Fields read before the failing key keep their new
     * values, and the rest keep their defaults.
     */
    public RCRTCMediaResourceInfo(JSONObject obj) {
        try {
            valueFromJson(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public RCRTCMediaResourceInfo(String json) {
        // A null string leaves every field at its default, including tag and the NORMAL state.
        if (json == null) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(json);
            valueFromJson(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void valueFromJson(JSONObject object) throws JSONException {
        if (object.has("tag")) {
            this.tag = object.getString("tag");
        } else {
            // When tag is absent it becomes an empty string. The other keys behave differently:
            // when absent, they keep the object's current value.
            this.tag = "";
        }
        if (object.has("msid")) {
            this.streamId = object.getString("msid");
        }
        try {
            // Once a stream id is known, the tag is replaced by the text after its last
            // underscore. For example, "u1_video" gives "video", and an id with no underscore
            // gives the class simple name.
            if (streamId != null) {
                int i = streamId.lastIndexOf('_');
                this.tag = i != -1 ? streamId.substring(i + 1) : RCRTCMediaResourceInfo.class.getSimpleName();
            }
        } catch (Exception e) {
            // ignore
        }
        if (object.has("mediaType")) {
            this.type = object.getInt("mediaType");
        }
        if (object.has("uri")) {
            this.uri = object.getString("uri");
        }
        if (object.has("features")) {
            this.features = object.getString("features");
        }
        if (object.has("state")) {
            // An unknown state code becomes NORMAL through RCRTCResourceState.valueOf.
            this.state = RCRTCResourceState.valueOf(object.getInt("state"));

        }
    }

    /**
     * The read order must match writeToParcel exactly: tag, streamId, type, uri, features, then
     * the state code.
     */
    protected RCRTCMediaResourceInfo(Parcel in) {
        this.tag = in.readString();
        this.streamId = in.readString();
        this.type = in.readInt();
        this.uri = in.readString();
        this.features = in.readString();
        this.state = RCRTCResourceState.valueOf(in.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.tag);
        dest.writeString(this.streamId);
        dest.writeInt(this.type);
        dest.writeString(this.uri);
        dest.writeString(this.features);
        dest.writeInt(this.state.getValue());
    }


    public RCRTCMediaResourceInfo() {
    }

    /**
     * putOpt skips null values, so a null streamId, uri or features is left out, while type and
     * state are always written as ints. The written tag is recomputed from msid when the JSON is
     * read back.
     */
    public JSONObject getJsonObject() {
        JSONObject object = new JSONObject();
        try {
            object.putOpt("tag", tag);
            object.putOpt("msid", streamId);
            object.putOpt("mediaType", type);
            object.putOpt("uri", uri);
            object.putOpt("features", features);
            object.putOpt("state", state.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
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

    /**
     * A stored code that matches no media type comes back as AUDIO.
     */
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
     * True when the feature string contains "simulcast" anywhere; null features give false.
     */
    public boolean isSupportTiny() {
        return features != null && features.contains("simulcast");
    }

    public RCRTCResourceState getResourceState() {
        return this.state;
    }

    public void setResourceState(RCRTCResourceState state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "MediaResourceInfo{" +
                "tag='" + tag + '\'' +
                ", streamId='" + streamId + '\'' +
                ", type=" + type +
                ", uri='" + uri + '\'' +
                ", features='" + features + '\'' +
                ", resourceState=" + state +
                '}';
    }

    public static final Creator<RCRTCMediaResourceInfo> CREATOR = new Creator<RCRTCMediaResourceInfo>() {
        @Override
        public RCRTCMediaResourceInfo createFromParcel(Parcel in) {
            return new RCRTCMediaResourceInfo(in);
        }

        @Override
        public RCRTCMediaResourceInfo[] newArray(int size) {
            return new RCRTCMediaResourceInfo[size];
        }
    };
}
