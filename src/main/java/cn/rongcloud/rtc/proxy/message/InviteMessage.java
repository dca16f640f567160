/*
 * Carries an incoming call as JSON with a session id and an inviteInfo string. Decoding also wraps
 * the raw inviteInfo in an InviteInfo object. When that string is a JSON object with an "extra"
 * key, decoding copies the value into extra. Encoding writes only the two raw strings, so
 * mInviteInfo and extra are rebuilt on every decode, while the Parcel path carries all four
 * fields.
 */
package cn.rongcloud.rtc.proxy.message;

import android.os.Parcel;
import android.text.TextUtils;

import cn.rongcloud.rtc.proxy.message.messagebeans.InviteInfo;

import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 呼叫消息
 */
@MessageTag(value = "RCRTC:invite", flag = 16)
public class InviteMessage extends MessageContent {

  private static final String TAG = "InviteMessage";

  private String inviteSessionId;
  private String inviteInfo;
  /**
   * Empty string, not null, when the invite info is absent, empty, or has no extra key.
   */
  private String extra = "";
  private InviteInfo mInviteInfo;

  public InviteMessage(byte[] data) {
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
        // The wrapper is built before the nested parse, even from an empty string, so it exists
        // whenever the key is present. If inviteInfo is not valid JSON, the exception leaves extra
        // at "" but keeps the wrapper.
        mInviteInfo = new InviteInfo(inviteInfo);
        if(!TextUtils.isEmpty(inviteInfo)) {
          JSONObject jsonObject = new JSONObject(inviteInfo);
          if (jsonObject.has("extra")) {
            // For example, inviteInfo {"extra":"x"} sets extra to "x".
            extra = jsonObject.getString("extra");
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
    return null;
  }

  public static final Creator<InviteMessage> CREATOR =
      new Creator<InviteMessage>() {

        @Override
        public InviteMessage createFromParcel(Parcel source) {
          return new InviteMessage(source);
        }

        @Override
        public InviteMessage[] newArray(int size) {
          return new InviteMessage[size];
        }
      };
  /**
   * Read order mirrors writeToParcel: two strings, the InviteInfo parcelable, then extra.
   */
  private InviteMessage(Parcel in) {
    inviteSessionId = in.readString();
    inviteInfo = in.readString();
    mInviteInfo = in.readParcelable(InviteInfo.class.getClassLoader());
    extra = in.readString();
  }


  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(inviteSessionId);
    dest.writeString(inviteInfo);
    dest.writeParcelable(getInviteInfo(), flags);
    dest.writeString(extra);
  }

  public String getInviteSessionId() {
    return inviteSessionId;
  }

  @Override
  public String toString() {
    // Like encode, this leaves out the derived extra and InviteInfo values.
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

  public String getExtra() {
    return extra;
  }

  public InviteInfo getInviteInfo() {
    return mInviteInfo;
  }
}
