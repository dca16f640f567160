/*
 * Carries a list of MediaResourceInfo entries, an optional extra string and an ignore flag as an
 * IM message body, in two forms: JSON bytes for the wire and a Parcel for passing between
 * processes. The byte[] constructor and encode form the JSON pair, both using the keys "extra",
 * "ignore" and "uris". The private Parcel constructor, reached through CREATOR, and writeToParcel
 * form the Parcel pair. Each pair must keep its keys and field order in step. toString renders the
 * same JSON as encode.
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

@MessageTag(value = "RCRTC:ModifyResource", flag = 16)
public class ModifyResourceMessage extends MessageContent {

    private static final String TAG = "ModifyResourceMessage";
    private String extra;
    private boolean ignore;
    /**
     * Initialized here because the Parcel constructor's readList appends into an existing list,
     * and because JSON without a "uris" key leaves this field untouched.
     */
    private List<MediaResourceInfo> uris = new ArrayList<>();

    /**
     * Reads in exactly the order writeToParcel writes: extra, then the ignore byte, then the list.
     */
    private ModifyResourceMessage(Parcel in) {
        extra = in.readString();
        ignore = in.readByte() != 0;
        in.readList(uris, getClass().getClassLoader());
    }

    /**
     * Keeps the caller's list itself, not a copy, so later edits by the caller change what encode
     * sends; ignore stays false and extra stays null.
     */
    public ModifyResourceMessage(List<MediaResourceInfo> resources) {
        this.uris = resources;
    }

    public ModifyResourceMessage(List<MediaResourceInfo> resources, boolean ignore) {
        this.uris = resources;
        this.ignore = ignore;
    }

    public ModifyResourceMessage(byte[] data) {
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
            // All parsing hinges on "uris": a payload without it leaves extra null, ignore false
            // and the list empty, even when "extra" or "ignore" are present.
            if (jsonObj.has("uris")) {
                if (jsonObj.has("extra")) {
                    extra = jsonObj.getString("extra");
                }
                if (jsonObj.has("ignore")) {
                    ignore = jsonObj.getBoolean("ignore");
                }
                if (jsonObj.has("uris"))
                    jsonArray = jsonObj.getJSONArray("uris");
                // The list is replaced before the loop, so a JSONException partway through keeps
                // the entries already added, along with extra and ignore. For example, if the
                // third of three entries fails, two remain.
                uris = new ArrayList<>();
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each array element is cast to JSONObject, and every entry gets an empty
                        // string as its second argument.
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
            for (MediaResourceInfo chs : uris) {
                jsonArr.put(chs.getJsonObject());
            }
            // putOpt skips a null value, so an unset extra produces no "extra" key, while ignore
            // is always written.
            jsonObj.putOpt("extra", extra);
            jsonObj.putOpt("ignore", ignore);
            jsonObj.putOpt("uris", jsonArr);

        } catch (JSONException e) {
            RLog.e(TAG, "JSONException, " + e.getMessage());
        }

        // If a JSONException stopped the block above, the keys added before it are still encoded.
        try {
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

    /**
     * Builds the same JSON as encode, but returns an empty string instead of partial JSON when
     * building fails.
     */
    @Override
    public String toString() {
        JSONObject jsonObj = new JSONObject();
        try {
            JSONArray jsonArr = new JSONArray();
            for (MediaResourceInfo chs : uris) {
                jsonArr.put(chs.getJsonObject());
            }
            jsonObj.putOpt("extra", extra);
            jsonObj.putOpt("ignore", ignore);
            jsonObj.putOpt("uris", jsonArr);

        } catch (JSONException e) {
            RLog.e(TAG, "JSONException, " + e.getMessage());
            return "";
        }
        return jsonObj.toString();
    }

    /**
     * Returns the live list, so changes made by the caller alter this message.
     */
    public List<MediaResourceInfo> getModifyResource() {
        return uris;
    }

    public static final Parcelable.Creator<ModifyResourceMessage> CREATOR = new Parcelable.Creator<ModifyResourceMessage>() {
        @Override
        public ModifyResourceMessage createFromParcel(Parcel in) {
            // Delegates to the private constructor, which reads fields in writeToParcel's order.
            return new ModifyResourceMessage(in);
        }

        @Override
        public ModifyResourceMessage[] newArray(int size) {
            return new ModifyResourceMessage[size];
        }
    };

    public String getExtra() {
        return extra;
    }

    public boolean isIgnore() {
        return ignore;
    }

}
