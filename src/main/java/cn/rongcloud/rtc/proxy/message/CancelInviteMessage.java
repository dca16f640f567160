/*
 * Carries a cancel-call signal as JSON with two optional string fields, inviteSessionId and
 * inviteInfo. The byte constructor and encode convert to and from UTF-8 JSON for the messaging
 * library. CREATOR, the private Parcel constructor and writeToParcel copy the same two fields
 * across a Parcel in a fixed order.
 */
package cn.rongcloud.rtc.proxy.message;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/** 取消呼叫 */
@MessageTag(value = "RCRTC:cancelInvite", flag = 16)
public class CancelInviteMessage extends MessageContent {

    private static final String TAG = "CancelInviteMessage";

    private String inviteSessionId;
    private String inviteInfo;

    /**
     * Parse failures are logged, not thrown. Malformed JSON leaves every field unset, and a
     * missing key leaves only that field null.
     */
    public CancelInviteMessage(byte[] data) {
        super(data);
        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            RLog.e(TAG, "UnsupportedEncodingException ", e);
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);

            if (jsonObj.has("inviteSessionId")) {
                inviteSessionId = jsonObj.getString("inviteSessionId");
            }

            if (jsonObj.has("inviteInfo")) {
              inviteInfo = jsonObj.getString("inviteInfo");
            }

        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    /**
     * putOpt skips null values, so a field that was never set is left out of the JSON rather than
     * written as null.
     */
    @Override
    public byte[] encode() {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.putOpt("inviteSessionId", inviteSessionId);
            jsonObj.putOpt("inviteInfo", inviteInfo);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException, " + e.getMessage());
        }

        try {
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only when UTF-8 encoding throws; callers then get null instead of bytes.
        return null;
    }

    public static final Parcelable.Creator<CancelInviteMessage> CREATOR = new Parcelable.Creator<CancelInviteMessage>() {

        @Override
        public CancelInviteMessage createFromParcel(Parcel source) {
            return new CancelInviteMessage(source);
        }

        @Override
        public CancelInviteMessage[] newArray(int size) {
            return new CancelInviteMessage[size];
        }
    };

    /**
     * Reads fields in the exact order writeToParcel writes them. Changing one side without the
     * other swaps the two values.
     */
    private CancelInviteMessage(Parcel in) {
        inviteSessionId = in.readString();
        inviteInfo = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(inviteSessionId);
        dest.writeString(inviteInfo);
    }

    public String getInviteSessionId() {
        return inviteSessionId;
    }
    public String getInviteInfo(){return inviteInfo;}

    @Override
    public String toString() {
        // Produces the same JSON text that encode turns into bytes, or an empty string if building
        // it throws.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.putOpt("inviteSessionId", inviteSessionId);
            jsonObj.putOpt("inviteInfo", inviteInfo);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException, " + e.getMessage());
            return "";
        }
        return jsonObj.toString();
    }
}
