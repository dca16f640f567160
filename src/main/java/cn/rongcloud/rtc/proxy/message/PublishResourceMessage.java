/*
 * Wraps a list of MediaResourceInfo entries, an optional extra string and an ignore flag as an IM
 * message body, converting to and from JSON bytes and an Android Parcel. The byte[] constructor
 * parses the keys "extra", "ignore" and "uris" that encode writes. writeToParcel and the private
 * Parcel constructor, reached via CREATOR, must write and read fields in the same order. The
 * decoder also logs how many entries the incoming array holds.
 */
package cn.rongcloud.rtc.proxy.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCRTC:PublishResource", flag = 16)
public class PublishResourceMessage extends MessageContent {

    private static final String TAG = "PublishResourceMessage";
    private String extra;
    private boolean ignore;
    /**
     * Created by the initializer because the Parcel constructor fills this list with readList
     * instead of assigning one, and because a payload lacking "uris" never replaces it.
     */
    private List<MediaResourceInfo> uris = new ArrayList<>();

    /**
     * The order extra, ignore byte, list mirrors writeToParcel; changing one without the other
     * misaligns every later field.
     */
    private PublishResourceMessage(Parcel in) {
        extra = in.readString();
        ignore = in.readByte() != 0;
        in.readList(uris, getClass().getClassLoader());
    }

    /**
     * Stores the given list by reference rather than copying it; ignore defaults to false and
     * extra to null.
     */
    public PublishResourceMessage(List<MediaResourceInfo> resources) {
        this.uris = resources;
    }

    public PublishResourceMessage(List<MediaResourceInfo> resources, boolean ignore) {
        this.uris = resources;
        this.ignore = ignore;
    }

    public PublishResourceMessage(byte[] data) {
        super(data);
        JSONObject jsonObj = null;
        JSONArray jsonArray = null;
        String str = null;
        try {
            str = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            RLog.e(TAG, "UnsupportedEncodingException ", e);
        }
        try {
            jsonObj = new JSONObject(str);

            // Nothing is read unless "uris" exists, so "extra" or "ignore" alone in a payload are
            // dropped.
            if (jsonObj.has("uris")) {
                if (jsonObj.has("extra")) {
                    extra = jsonObj.getString("extra");
                }
                if (jsonObj.has("ignore")) {
                    ignore = jsonObj.getBoolean("ignore");
                }
                if (jsonObj.has("uris"))
                    jsonArray = jsonObj.getJSONArray("uris");
                // Replaced with a fresh list before filling, so entries added before any
                // JSONException in the loop are kept.
                uris = new ArrayList<>();
                if (jsonArray != null) {
                    FinLog.d(TAG, TAG + " size() =  " + jsonArray.length());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Every element is cast to JSONObject and built with an empty string as
                        // the second argument.
                        uris.add(new MediaResourceInfo((JSONObject) jsonArray.get(i), ""));
                    }
                }
            }

        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    @Override
    public byte[] encode() {

        JSONObject jsonObj = new JSONObject();
        try {
            JSONArray jsonArr = new JSONArray();
            for (MediaResourceInfo rs : uris) {
                jsonArr.put(rs.getJsonObject());
            }
            // putOpt omits a null extra from the output, whereas ignore is always present.
            jsonObj.putOpt("extra", extra);
            jsonObj.putOpt("ignore", ignore);
            jsonObj.putOpt("uris", jsonArr);

        } catch (JSONException e) {
            RLog.e(TAG, "JSONException, " + e.getMessage());
        }
        try {
            // Keys added before a JSONException in the block above are still encoded.
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(extra);
        dest.writeByte((byte) (ignore ? 1 : 0));
        dest.writeList(uris);
    }

    public static final Parcelable.Creator<PublishResourceMessage> CREATOR = new Parcelable.Creator<PublishResourceMessage>() {
        @Override
        public PublishResourceMessage createFromParcel(Parcel in) {
            return new PublishResourceMessage(in);
        }

        @Override
        public PublishResourceMessage[] newArray(int size) {
            return new PublishResourceMessage[size];
        }
    };

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<MediaResourceInfo> getPublishResource() {
        return this.uris;
    }

    public String getExtra() {
        return extra;
    }

    public boolean isIgnore() {
        return ignore;
    }

}
