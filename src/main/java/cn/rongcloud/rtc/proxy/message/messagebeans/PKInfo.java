/*
 * Describes a PK session between an inviter and an invitee: each side's user id, room id and a
 * flag for joining the mixed stream, plus the invitation session id and a multi-room key.
 * Instances are built from explicit values, from a key plus JSON text, or from a Parcel. getJSON
 * writes every field except the multi-room key. That key travels only through the Parcel, the
 * two-argument constructor and its setter.
 */
package cn.rongcloud.rtc.proxy.message.messagebeans;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PKInfo implements Parcelable {
    // 邀请者的 userid
    private String inviterUserId;
    // 邀请者房间号
    private String inviterRoomId;
    // 邀请者是否参与混流
    private boolean inviterUserAutoMix;
    // 被邀请者的 userid
    private String inviteeUserId;
    // 被邀请者房间号
    private String inviteeRoomId;
    // 被邀请者是否参与混流
    private boolean inviteeUserAutoMix;
    // 被邀请Id
    private String inviteSessionId;

    // PK MultiRoomKey
    private String MultiRoomKey;

    /**
     * Leaves the multi-room key null. Call setMultiRoomKey if the key must be carried in a Parcel.
     */
    public PKInfo(String inviterUserId, String inviterRoomId, boolean inviterUserAutoMix, String inviteeUserId, String inviteeRoomId, boolean inviteeUserAutoMix, String inviteSessionId) {
        this.inviterUserId = inviterUserId;
        this.inviterRoomId = inviterRoomId;
        this.inviterUserAutoMix = inviterUserAutoMix;
        this.inviteeUserId = inviteeUserId;
        this.inviteeRoomId = inviteeRoomId;
        this.inviteeUserAutoMix = inviteeUserAutoMix;
        this.inviteSessionId = inviteSessionId;
    }

    /**
     * Returns at once if either argument is null or empty, which leaves even the multi-room key
     * unset. Otherwise the key is stored first, then each JSON field that is present is copied. A
     * parse or type error is printed, and fields copied before it stay set. Example: key "k" with
     * text {"inviterUserId":"a"} gives key "k", inviter "a", and every other field null or false.
     */
    public PKInfo(String multiRoomKey, String pk) {
        if (TextUtils.isEmpty(multiRoomKey) || TextUtils.isEmpty(pk)) return;
        setMultiRoomKey(multiRoomKey);
        try {
            JSONObject json = new JSONObject(pk);
            if (json.has("inviterRoomId")) {
                setInviterRoomId(json.getString("inviterRoomId"));
            }
            if (json.has("inviterUserId")) {
                setInviterUserId(json.getString("inviterUserId"));
            }
            if (json.has("inviterUserAutoMix")) {
                setInviterUserAutoMix(json.getBoolean("inviterUserAutoMix"));
            }
            if (json.has("inviteeUserId")) {
                setInviteeUserId(json.getString("inviteeUserId"));
            }
            if (json.has("inviteeRoomId")) {
                setInviteeRoomId(json.getString("inviteeRoomId"));
            }
            if (json.has("inviteeUserAutoMix")) {
                setInviteeUserAutoMix(json.getBoolean("inviteeUserAutoMix"));
            }
            if (json.has("inviteSessionId")) {
                setInviteSessionId(json.getString("inviteSessionId"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public String getInviterUserId() {
        return inviterUserId;
    }

    public void setInviterUserId(String inviterUserId) {
        this.inviterUserId = inviterUserId;
    }

    public String getInviterRoomId() {
        return inviterRoomId;
    }

    public void setInviterRoomId(String inviterRoomId) {
        this.inviterRoomId = inviterRoomId;
    }

    public boolean getInviterUserAutoMix() {
        return inviterUserAutoMix;
    }

    public void setInviterUserAutoMix(boolean inviterUserAutoMix) {
        this.inviterUserAutoMix = inviterUserAutoMix;
    }

    public String getInviteeUserId() {
        return inviteeUserId;
    }

    public void setInviteeUserId(String inviteeUserId) {
        this.inviteeUserId = inviteeUserId;
    }

    public String getInviteeRoomId() {
        return inviteeRoomId;
    }

    public void setInviteeRoomId(String inviteeRoomId) {
        this.inviteeRoomId = inviteeRoomId;
    }

    public boolean getInviteeUserAutoMix() {
        return inviteeUserAutoMix;
    }

    public void setInviteeUserAutoMix(boolean inviteeUserAutoMix) {
        this.inviteeUserAutoMix = inviteeUserAutoMix;
    }

    public String getInviteSessionId() {
        return inviteSessionId;
    }

    public void setInviteSessionId(String inviteSessionId) {
        this.inviteSessionId = inviteSessionId;
    }

    public String getMultiRoomKey() {
        return MultiRoomKey;
    }

    public void setMultiRoomKey(String multiRoomKey) {
        MultiRoomKey = multiRoomKey;
    }

    /**
     * Produces the JSON that the two-argument constructor reads, but without the multi-room key.
     * putOpt drops null strings. If building fails, an empty string is returned.
     */
    public String getJSON() {
        JSONObject json = new JSONObject();
        String jsonString = "";
        try {
            json.putOpt("inviterUserId", inviterUserId);
            json.putOpt("inviterRoomId", inviterRoomId);
            json.putOpt("inviterUserAutoMix", inviterUserAutoMix);
            json.putOpt("inviteeUserId", inviteeUserId);
            json.putOpt("inviteeRoomId", inviteeRoomId);
            json.putOpt("inviteeUserAutoMix", inviteeUserAutoMix);
            json.putOpt("inviteSessionId", inviteSessionId);
            jsonString = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonString;
    }

    /**
     * Reads the multi-room key first, then the other fields in the order writeToParcel writes
     * them. Each boolean is a byte, and any non-zero value means true.
     */
    protected PKInfo(Parcel in) {
        MultiRoomKey = in.readString();
        inviterUserId = in.readString();
        inviterRoomId = in.readString();
        inviterUserAutoMix = in.readByte() != 0;
        inviteeUserId = in.readString();
        inviteeRoomId = in.readString();
        inviteeUserAutoMix = in.readByte() != 0;
        inviteSessionId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The multi-room key comes first in the Parcel. Keep this order in step with the Parcel
        // constructor.
        dest.writeString(MultiRoomKey);
        dest.writeString(inviterUserId);
        dest.writeString(inviterRoomId);
        dest.writeByte((byte) (inviterUserAutoMix ? 1 : 0));
        dest.writeString(inviteeUserId);
        dest.writeString(inviteeRoomId);
        dest.writeByte((byte) (inviteeUserAutoMix ? 1 : 0));
        dest.writeString(inviteSessionId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by the Parcelable framework to rebuild instances through the protected constructor.
     */
    public static final Creator<PKInfo> CREATOR = new Creator<PKInfo>() {
        @Override
        public PKInfo createFromParcel(Parcel in) {
            return new PKInfo(in);
        }

        @Override
        public PKInfo[] newArray(int size) {
            return new PKInfo[size];
        }
    };
}
