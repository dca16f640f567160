/*
 * Carries the callee's answer to a call: a session id, an integer answerCode and an optional
 * inviteContent string that may itself hold JSON describing a PKInfo. Decoding reads the outer
 * JSON, then parses inviteContent to build mPKInfo. Encoding writes only the three raw fields, so
 * PKInfo travels inside inviteContent. The Parcel path, by contrast, writes PKInfo as a separate
 * parcelable after the three fields.
 */
package cn.rongcloud.rtc.proxy.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.rongcloud.rtc.proxy.message.messagebeans.PKInfo;

import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 呼叫回应
 */
@MessageTag(value = "RCRTC:answerInvite", flag = 16)
public class InviteAnswerMessage extends MessageContent {

	private static final String TAG = "InviteMessage";
	
	/**
	 * Stays 0 when the decoded JSON has no answerCode.
	 */
	private int answerCode = 0;
	private String inviteSessionId;
	private String inviteContent;
	private PKInfo mPKInfo;

	public InviteAnswerMessage(byte[] data) {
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
			// Session id and code are read before the nested parse. A malformed inviteContent
			// therefore still leaves them set, while mPKInfo stays null.
			if (jsonObj.has("answerCode")) {
				answerCode = jsonObj.getInt("answerCode");
			}
			if (jsonObj.has("inviteContent")) {
				inviteContent = jsonObj.getString("inviteContent");
				if(!TextUtils.isEmpty(inviteContent)) {
					JSONObject pkInfoJson = new JSONObject(inviteContent);
					String key = "";
					// The key falls back to an empty string, and PKInfo is created only when
					// MultiRoomValue is present. For example,
					// {"MultiRoomKey":"k","MultiRoomValue":"v"} gives PKInfo("k","v"), while
					// {"MultiRoomKey":"k"} gives none.
					if (pkInfoJson.has("MultiRoomKey")) {
						key = pkInfoJson.getString("MultiRoomKey");
					}
					if (pkInfoJson.has("MultiRoomValue")) {
						String value = pkInfoJson.getString("MultiRoomValue");
						mPKInfo = new PKInfo(key, value);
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
			jsonObj.putOpt("inviteContent", inviteContent);
			// answerCode is a primitive, so it is always written, 0 included.
			jsonObj.putOpt("answerCode", answerCode);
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

	public static final Parcelable.Creator<InviteAnswerMessage> CREATOR = new Parcelable.Creator<InviteAnswerMessage>() {

		@Override
		public InviteAnswerMessage createFromParcel(Parcel source) {
			return new InviteAnswerMessage(source);
		}

		@Override
		public InviteAnswerMessage[] newArray(int size) {
			return new InviteAnswerMessage[size];
		}
	};

	/**
	 * Order must match writeToParcel: two strings, an int, then the PKInfo parcelable, which reads
	 * back null when none was built.
	 */
	private InviteAnswerMessage(Parcel in) {
		inviteSessionId = in.readString();
		inviteContent = in.readString();
		answerCode = in.readInt();
		mPKInfo = (PKInfo) in.readParcelable(PKInfo.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(inviteSessionId);
		dest.writeString(inviteContent);
		dest.writeInt(answerCode);
		dest.writeParcelable(getPKInfo(), flags);
	}

	public String getInviteSessionId() {
		return inviteSessionId;
	}
	
	public int getAnswerCode() {
		return answerCode;
	}

	@Override
	public String toString() {
		// mPKInfo is not written separately; it appears only inside inviteContent.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.putOpt("inviteSessionId", inviteSessionId);
			jsonObj.putOpt("inviteContent", inviteContent);
			jsonObj.putOpt("answerCode", answerCode);
		} catch (JSONException e) {
			RLog.e(TAG, "JSONException, " + e.getMessage());
			return "";
		}
		return jsonObj.toString();
	}

	public String getInviteContent() {
		return inviteContent;
	}

	public PKInfo getPKInfo() {
		return mPKInfo;
	}
}
