/*
 * Carries an end-call signal with the same two optional strings, inviteSessionId and inviteInfo.
 * They are encoded as UTF-8 JSON for the messaging library and copied field by field through a
 * Parcel via CREATOR, the private Parcel constructor and writeToParcel.
 */
package cn.rongcloud.rtc.proxy.message;

import android.os.Parcel;

import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/** 结束呼叫 */
@MessageTag(value = "RCRTC:endInvite", flag = 16)
public class EndInviteMessage extends MessageContent {

  private static final String TAG = "InviteMessage";

  private String inviteSessionId;
  private String inviteInfo;

  /**
   * Decoding tolerates bad input: an encoding or JSON error is logged, and any field not read
   * stays null.
   */
  public EndInviteMessage(byte[] data) {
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
    JSONObject jsonObj = new JSONObject();

    try {
      // Null fields are dropped by putOpt, so encoding and then decoding keeps them null.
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
    // Falls through to null only if the UTF-8 conversion fails.
    return null;
  }

  public static final Creator<EndInviteMessage> CREATOR =
      new Creator<EndInviteMessage>() {

        @Override
        public EndInviteMessage createFromParcel(Parcel source) {
          return new EndInviteMessage(source);
        }

        @Override
        public EndInviteMessage[] newArray(int size) {
          return new EndInviteMessage[size];
        }
      };

  /**
   * Field order mirrors writeToParcel: session id first, then invite info.
   */
  private EndInviteMessage(Parcel in) {
    inviteSessionId = in.readString();
    inviteInfo = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Null strings are written too, and readString returns them as null on the other side.
    dest.writeString(inviteSessionId);
    dest.writeString(inviteInfo);
  }

  public String getInviteSessionId() {
    return inviteSessionId;
  }
  public String getInviteInfo(){return inviteInfo;}

  @Override
  public String toString() {
    // Same JSON as encode, returned as text; an empty string signals a build error.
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
