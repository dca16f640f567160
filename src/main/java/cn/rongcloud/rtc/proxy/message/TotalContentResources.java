/*
 * Bundles two lists of MediaResourceInfo, under the keys "uris" and "mcu_uris", with an optional
 * extra string into an IM message body. It converts to and from JSON bytes and an Android Parcel.
 * There is no ignore flag here. The byte[] constructor first reports the raw decoded text through
 * ReportUtil, then parses it. The Parcel constructor, reached through CREATOR, must read extra,
 * uris and mcu_uris in the order writeToParcel writes them. encode writes both lists back as JSON
 * arrays.
 */
package cn.rongcloud.rtc.proxy.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;

import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCRTC:TotalContentResources", flag = 16)
public class TotalContentResources extends MessageContent {

    private static final String TAG_3 = "TotalContentResources";
    private String extra;
    /**
     * Both lists are created by initializers because the Parcel constructor appends into them with
     * readList. A payload without "uris" also leaves them as these empty lists.
     */
    private List<MediaResourceInfo> uris = new ArrayList<>();
    private List<MediaResourceInfo> mcu_uris = new ArrayList<>();

    private TotalContentResources(Parcel in) {
        extra = in.readString();
        in.readList(uris, getClass().getClassLoader());
        // Reads the second list after the first, matching writeToParcel.
        in.readList(mcu_uris, getClass().getClassLoader());
    }

    /**
     * Only the uris list comes from the caller, by reference; mcu_uris stays empty and extra null.
     */
    public TotalContentResources(List<MediaResourceInfo> resources) {
        this.uris = resources;
    }

    public TotalContentResources(byte[] data) {
        super(data);
        JSONObject jsonObj = null;
        JSONArray jsonArray = null;
        String str = null;
        try {
            str = new String(data, "UTF-8");
            // The report runs before any parsing, so even text that later fails to parse as JSON
            // is reported.
            ReportUtil.report("L-", ReportUtil.TAG.REMOTEUSERTOTALCONTENTTAG, "-S",  "TotalContent",  str);

        } catch (UnsupportedEncodingException e) {
            RLog.e(TAG_3, "UnsupportedEncodingException ", e);
        }
        try {
            jsonObj = new JSONObject(str);

            // Both lists depend on this key: without "uris", mcu_uris is not read either, even if
            // present.
            if (jsonObj.has("uris")) {
                if (jsonObj.has("extra")) {
                    extra = jsonObj.getString("extra");
                }
                if (jsonObj.has("uris"))
                    jsonArray = jsonObj.getJSONArray("uris");
                // Replaced before filling, so entries added before a JSONException in the loop
                // survive.
                uris = new ArrayList<>();
                if (jsonArray != null) {
                    FinLog.d(TAG_3, TAG_3 + " size() =  " + jsonArray.length());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        uris.add(new MediaResourceInfo((JSONObject) jsonArray.get(i), ""));
                    }
                }
                JSONArray jsonArray2 = null;
                if (jsonObj.has("mcu_uris")) {
                    // Unlike uris, this value is read as a string and parsed again into an array,
                    // so a string holding the array text is accepted too.
                    jsonArray2 = new JSONArray(jsonObj.getString("mcu_uris"));
                }
                // Reset to a fresh list even when "mcu_uris" is absent, so a payload with only
                // "uris" ends with an empty MCU list.
                mcu_uris = new ArrayList<>();
                if (jsonArray2 != null) {
                    for (int i = 0; i < jsonArray2.length(); i++) {
                        // Elements are cast to JSONObject and built with an empty string second
                        // argument, as for uris.
                        mcu_uris.add(new MediaResourceInfo((JSONObject) jsonArray2.get(i), ""));
                    }
                }
            }

        } catch (JSONException e) {
            RLog.e(TAG_3, "JSONException " + e.getMessage());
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
            JSONArray jsonArr_mcu = new JSONArray();
            for (MediaResourceInfo rs : mcu_uris) {
                jsonArr_mcu.put(rs.getJsonObject());
            }
            // putOpt drops a null extra, but both arrays are always written, possibly empty.
            jsonObj.putOpt("extra", extra);
            jsonObj.putOpt("uris", jsonArr);
            jsonObj.putOpt("mcu_uris", jsonArr_mcu);

        } catch (JSONException e) {
            RLog.e(TAG_3, "JSONException, " + e.getMessage());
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
        // Written in the order extra, uris, mcu_uris, which the private Parcel constructor reads
        // back.
        dest.writeString(extra);
        dest.writeList(uris);
        dest.writeList(mcu_uris);

    }

    public static final Parcelable.Creator<TotalContentResources> CREATOR = new Parcelable.Creator<TotalContentResources>() {
        @Override
        public TotalContentResources createFromParcel(Parcel in) {
            return new TotalContentResources(in);
        }

        @Override
        public TotalContentResources[] newArray(int size) {
            return new TotalContentResources[size];
        }
    };

    /**
     * Returns the live list, so caller edits change this message.
     */
    public List<MediaResourceInfo> getMediaResourceInfo() {
        return this.uris;
    }

    /**
     * Empty unless the message was decoded from JSON or a Parcel that carried MCU entries.
     */
    public List<MediaResourceInfo> getMCUMediaResourceInfo() {
        return this.mcu_uris;
    }

}
