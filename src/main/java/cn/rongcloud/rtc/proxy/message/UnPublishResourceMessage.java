/*
 * Carries a list of MediaResourceInfo entries, an optional extra string and an ignore flag as an
 * IM message body, serialized both as JSON bytes and through an Android Parcel. encode writes the
 * keys "extra", "ignore" and "uris", and the byte[] constructor reads them back. writeToParcel and
 * the private Parcel constructor, reached via CREATOR, share a fixed field order that must change
 * together.
 */
package cn.rongcloud.rtc.proxy.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCRTC:UnpublishResource", flag = 16)
public class UnPublishResourceMessage extends MessageContent {

    private static final String TAG = "UnPublishResourceMessage";
    private String extra;
    private boolean ignore;
    /**
     * Needs this initializer: the Parcel constructor fills the list via readList, and a payload
     * without "uris" never assigns a new one.
     */
    private List<MediaResourceInfo> uris = new ArrayList<>();

    /**
     * Reads extra, the ignore byte, then the list, the same sequence writeToParcel uses.
     */
    private UnPublishResourceMessage(Parcel in) {
        extra = in.readString();
        ignore = in.readByte() != 0;
        in.readList(uris, getClass().getClassLoader());
    }

    /**
     * Holds the caller's list by reference, leaving ignore false and extra null.
     */
    public UnPublishResourceMessage(List<MediaResourceInfo> resources) {
        this.uris = resources;
    }

    public UnPublishResourceMessage(List<MediaResourceInfo> resources, boolean ignore) {
        this.uris = resources;
        this.ignore = ignore;
    }

    public UnPublishResourceMessage(byte[] data) {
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

            // When "uris" is missing the whole payload is skipped, leaving extra null, ignore
            // false and the list empty.
            if (jsonObj.has("uris")) {
                if (jsonObj.has("extra")) {
                    extra = jsonObj.getString("extra");
                }
                if (jsonObj.has("ignore")) {
                    ignore = jsonObj.getBoolean("ignore");
                }
                if (jsonObj.has("uris"))
                    jsonArray = jsonObj.getJSONArray("uris");
                // A new list is assigned before the loop, so a JSONException partway keeps earlier
                // entries along with extra and ignore.
                uris = new ArrayList<>();
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each element is cast to JSONObject and given an empty string as the
                        // second argument.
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
            // A null extra is omitted by putOpt, while ignore always appears.
            jsonObj.putOpt("extra", extra);
            jsonObj.putOpt("ignore", ignore);
            jsonObj.putOpt("uris", jsonArr);

        } catch (JSONException e) {
            RLog.e(TAG, "JSONException, " + e.getMessage());
        }
        try {
            // Even after a JSONException above, whatever keys were already added are encoded.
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

    public static final Parcelable.Creator<UnPublishResourceMessage> CREATOR = new
            Parcelable.Creator<UnPublishResourceMessage>() {
                @Override
                public UnPublishResourceMessage createFromParcel(Parcel in) {
                    return new UnPublishResourceMessage(in);
                }

                @Override
                public UnPublishResourceMessage[] newArray(int size) {
                    return new UnPublishResourceMessage[size];
                }
            };

    /**
     * Exposes the internal list directly, not a copy.
     */
    public List<MediaResourceInfo> getUnPublishResource() {
        return uris;
    }

    public String getExtra() {
        return extra;
    }

    public boolean isIgnore() {
        return ignore;
    }
}
