/*
 * Carries a call-timeout signal with two optional strings, inviteSessionId and inviteInfo. The
 * byte constructor and encode map them to and from UTF-8 JSON, and CREATOR, the private Parcel
 * constructor and writeToParcel copy them through a Parcel.
 */
package cn.rongcloud.rtc.proxy.message;

import android.os.Parcel;

import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCRTC:inviteTimeout", flag = 16)
public class InviteTimeoutMessage extends MessageContent {

  private static final String TAG = "InviteMessage";

  private String inviteSessionId;
  private String inviteInfo;

  /**
   * Errors are logged and swallowed. Any field whose key is missing, or that was not reached
   * before a JSON error, stays null.
   */
  public InviteTimeoutMessage(byte[] data) {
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

  @Override
  public byte[] encode() {
    // Absent fields are omitted by putOpt, so a message with no fields set encodes as {}.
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
    // null is returned only when the UTF-8 conversion throws.
    return null;
  }

  public static final Creator<InviteTimeoutMessage> CREATOR = new Creator<InviteTimeoutMessage>() {

        @Override
        public InviteTimeoutMessage createFromParcel(Parcel source) {
          return new InviteTimeoutMessage(source);
        }

        @Override
        public InviteTimeoutMessage[] newArray(int size) {
          return new InviteTimeoutMessage[size];
        }
      };

  /**
   * Must read in the same order writeToParcel writes: session id, then invite info.
   */
  private InviteTimeoutMessage(Parcel in) {
    inviteSessionId = in.readString();
    inviteInfo = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Nulls are written too and come back as null from readString.
    dest.writeString(inviteSessionId);
    dest.writeString(inviteInfo);
  }

  public String getInviteSessionId() {
    return inviteSessionId;
  }

  public String getInviteInfo() {
    return inviteInfo;
  }

  @Override
  public String toString() {
    // Mirrors encode as a string, returning an empty string if JSON building fails.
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
