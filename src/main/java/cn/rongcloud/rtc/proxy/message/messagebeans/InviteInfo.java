/*
 * Holds one invitation between users in two rooms: the invitee's room, user and timeout, the
 * invitation session id, and the inviter's room, user and mixing flag. An instance is built from
 * explicit values, from a JSON string or from a Parcel. It goes back out as JSON through either
 * toString overload, or into a Parcel through writeToParcel. The JSON keys match the field names,
 * so text from toString() can be read back by the String constructor.
 */
package cn.rongcloud.rtc.proxy.message.messagebeans;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteInfo implements Parcelable {
    // 被邀请者房间号
    private String inviteeRoomId;
    // 被邀请者的 userid
    private String inviteeUserId;
    // 被邀请者超时时间
    private int inviteeTimeoutTime;
    // 被邀请Id
    private String inviteSessionId;
    // 邀请者房间号
    private String inviterRoomId;
    // 邀请者的 userid
    private String inviterUserId;
    // 邀请者是否参与混流
    private boolean inviterUserAutoMix;

    public InviteInfo() {
    }

    public InviteInfo(
            String inviteeRoomId,
            String inviteeUserId,
            int inviteeTimeoutTime,
            String inviteSessionId,
            String inviterRoomId,
            String inviterUserId,
            boolean inviterUserAutoMix) {
        this.inviteeRoomId = inviteeRoomId;
        this.inviteeUserId = inviteeUserId;
        this.inviteeTimeoutTime = inviteeTimeoutTime;
        this.inviteSessionId = inviteSessionId;
        this.inviterRoomId = inviterRoomId;
        this.inviterUserId = inviterUserId;
        this.inviterUserAutoMix = inviterUserAutoMix;
    }

    /**
     * Null or empty text leaves every field at its default: null strings, a timeout of 0 and a mix
     * flag of false. Only keys present in the JSON are copied, so a missing key keeps its default.
     * If the text is not valid JSON, or a value cannot be read as the requested type, the
     * exception is printed and any fields already copied stay set.
     */
    public InviteInfo(String info) {
        if (TextUtils.isEmpty(info)) return;
        try {
            JSONObject json = new JSONObject(info);
            if (json.has("inviteeRoomId")) {
                setInviteeRoomId(json.getString("inviteeRoomId"));
            }
            if (json.has("inviteeUserId")) {
                setInviteeUserId(json.getString("inviteeUserId"));
            }
            if (json.has("inviteeTimeoutTime")) {
                setInviteeTimeoutTime(json.getInt("inviteeTimeoutTime"));
            }
            if (json.has("inviteSessionId")) {
                setInviteSessionId(json.getString("inviteSessionId"));
            }
            if (json.has("inviterUserId")) {
                setInviterUserId(json.getString("inviterUserId"));
            }
            if (json.has("inviterRoomId")) {
                setInviterRoomId(json.getString("inviterRoomId"));
            }
            if (json.has("inviterUserAutoMix")) {
                setInviterUserAutoMix(json.getBoolean("inviterUserAutoMix"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getInviteeRoomId() {
        return inviteeRoomId;
    }

    public void setInviteeRoomId(String inviteeRoomId) {
        this.inviteeRoomId = inviteeRoomId;
    }

    public String getInviteeUserId() {
        return inviteeUserId;
    }

    public void setInviteeUserId(String inviteeUserId) {
        this.inviteeUserId = inviteeUserId;
    }

    public int getInviteeTimeoutTime() {
        return inviteeTimeoutTime;
    }

    public void setInviteeTimeoutTime(int inviteeTimeoutTime) {
        this.inviteeTimeoutTime = inviteeTimeoutTime;
    }

    public String getInviterRoomId() {
        return inviterRoomId;
    }

    public void setInviterRoomId(String inviterRoomId) {
        this.inviterRoomId = inviterRoomId;
    }

    public String getInviterUserId() {
        return inviterUserId;
    }

    public void setInviterUserId(String inviterUserId) {
        this.inviterUserId = inviterUserId;
    }

    public boolean getInviterUserAutoMix() {
        return inviterUserAutoMix;
    }

    public void setInviterUserAutoMix(boolean inviterUserAutoMix) {
        this.inviterUserAutoMix = inviterUserAutoMix;
    }

    public String getInviteSessionId() {
        return inviteSessionId;
    }

    public void setInviteSessionId(String inviteSessionId) {
        this.inviteSessionId = inviteSessionId;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing the order on one
     * side without the other would shift every later value.
     */
    protected InviteInfo(Parcel in) {
        inviteeRoomId = in.readString();
        inviteeUserId = in.readString();
        inviteeTimeoutTime = in.readInt();
        inviteSessionId = in.readString();
        inviterRoomId = in.readString();
        inviterUserId = in.readString();
        // The boolean travels as one byte, and any non-zero byte reads as true.
        inviterUserAutoMix = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(inviteeRoomId);
        dest.writeString(inviteeUserId);
        dest.writeInt(inviteeTimeoutTime);
        dest.writeString(inviteSessionId);
        dest.writeString(inviterRoomId);
        dest.writeString(inviterUserId);
        // Written as 1 for true and 0 for false, which matches the read in the Parcel constructor.
        dest.writeByte((byte) (inviterUserAutoMix ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Builds the same JSON that the String constructor reads. putOpt skips a key whose value is
     * null, so unset string fields are left out instead of being written as null. On a
     * JSONException this method returns an empty string.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("inviteeRoomId", inviteeRoomId);
            json.putOpt("inviteeUserId", inviteeUserId);
            json.putOpt("inviteeTimeoutTime", inviteeTimeoutTime);
            json.putOpt("inviteSessionId", inviteSessionId);
            json.putOpt("inviterRoomId", inviterRoomId);
            json.putOpt("inviterUserId", inviterUserId);
            json.putOpt("inviterUserAutoMix", inviterUserAutoMix);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return json.toString();
    }

    /**
     * Works like toString(), but adds content under the key "extra" when content is non-empty. If
     * building the JSON fails it returns null rather than an empty string. The String constructor
     * does not read "extra", so that value is dropped when this text is parsed back.
     */
    public String toString(String content) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("inviteeRoomId", inviteeRoomId);
            json.putOpt("inviteeUserId", inviteeUserId);
            json.putOpt("inviteeTimeoutTime", inviteeTimeoutTime);
            json.putOpt("inviteSessionId", inviteSessionId);
            if (!TextUtils.isEmpty(content)) {
                json.putOpt("extra", content);
            }
            json.putOpt("inviterRoomId", inviterRoomId);
            json.putOpt("inviterUserId", inviterUserId);
            json.putOpt("inviterUserAutoMix", inviterUserAutoMix);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json.toString();
    }

    /**
     * Lets the Android Parcelable framework rebuild single instances and arrays from a Parcel
     * through the protected constructor.
     */
    public static final Creator<InviteInfo> CREATOR =
            new Creator<InviteInfo>() {
                @Override
                public InviteInfo createFromParcel(Parcel in) {
                    return new InviteInfo(in);
                }

                @Override
                public InviteInfo[] newArray(int size) {
                    return new InviteInfo[size];
                }
            };
}
