/*
 * Carries a kick signal with no payload. Decoding ignores the bytes, encode yields an empty array,
 * and the Parcel path neither writes nor reads anything.
 */
package cn.rongcloud.rtc.proxy.message;

import android.os.Parcel;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

/** 踢出消息 */
@MessageTag(value = "RCRTC:kick", flag = 16)
public class KickMessage extends MessageContent {
	
	private static final String TAG = "KickMessage";

	/**
	 * The data is not passed to super, and no field is set.
	 */
	public KickMessage(byte[] data) {}

	@Override
	public byte[] encode() {
		return new byte[0];
	}

	public static final Creator<KickMessage> CREATOR = new Creator<KickMessage>() {

		@Override
		public KickMessage createFromParcel(Parcel source) {
			return new KickMessage(source);
		}

		@Override
		public KickMessage[] newArray(int size) {
			return new KickMessage[size];
		}
	};
	
	private KickMessage(Parcel in) {}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {}
}
