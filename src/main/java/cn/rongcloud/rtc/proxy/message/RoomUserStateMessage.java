package cn.rongcloud.rtc.proxy.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.rongcloud.rtc.proxy.message.messagebeans.UserState;

import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Room membership notice sent by the server to the other members when users join, leave or go
 * offline. Body: {"users":[{"userId":"u1","state":0,"sourceRoomId":"r1"}, ...]}, where state is
 * the int value of UserState.State (JOIN 0, LEFT 1, OFFLINE 2) and sourceRoomId is set only for a
 * user who joined from another (main) room.
 */
@MessageTag(value = "RCRTC:RoomUserState", flag = 16)
public class RoomUserStateMessage extends MessageContent {

    private static final String TAG = "RoomUserStateMessage";
    /**
     * Never null; it stays empty when the body cannot be parsed.
     */
    private List<UserState> userStates = new ArrayList<>();

    /**
     * Entries without a "userId" are skipped. A missing "state" decodes as NONE, which the
     * handler ignores; a missing "sourceRoomId" decodes as "".
     */
    public RoomUserStateMessage(byte[] data) {
        super(data);
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            RLog.e(TAG, "UnsupportedEncodingException ", e);
        }
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // A missing or non-array "users" field leaves the list empty.
            JSONArray users = jsonObj.optJSONArray("users");
            if (users != null) {
                for (int i = 0; i < users.length(); i++) {
                    JSONObject user = users.optJSONObject(i);
                    if (user == null || !user.has("userId")) {
                        continue;
                    }
                    userStates.add(new UserState(user.getString("userId"),
                            UserState.State.valueOf(user.optInt("state", -1)),
                            user.optString("sourceRoomId", "")));
                }
            }
        } catch (JSONException e) {
            // A parse error keeps the entries decoded before it.
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    /**
     * Parcel layout is the typed list of UserState, in step with writeToParcel.
     */
    private RoomUserStateMessage(Parcel in) {
        in.readTypedList(userStates, UserState.CREATOR);
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObj = new JSONObject();
        try {
            JSONArray users = new JSONArray();
            for (UserState userState : userStates) {
                JSONObject user = new JSONObject();
                user.put("userId", userState.getUserId());
                // A null state is written as NONE and a null sourceRoomId as "", the same values a
                // missing field decodes to, so encoding then decoding gives the same states.
                user.put("state", userState.getState() == null
                        ? UserState.State.NONE.getValue() : userState.getState().getValue());
                user.put("sourceRoomId", userState.getSourceRoomId() == null
                        ? "" : userState.getSourceRoomId());
                users.put(user);
            }
            jsonObj.put("users", users);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException, " + e.getMessage());
        }
        // The object is encoded even after a JSONException, with whatever it holds at that point.
        try {
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only if UTF-8 encoding is unsupported.
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(userStates);
    }

    public static final Parcelable.Creator<RoomUserStateMessage> CREATOR = new Parcelable.Creator<RoomUserStateMessage>() {
        @Override
        public RoomUserStateMessage createFromParcel(Parcel in) {
            return new RoomUserStateMessage(in);
        }

        @Override
        public RoomUserStateMessage[] newArray(int size) {
            return new RoomUserStateMessage[size];
        }
    };

    /**
     * The list itself is returned, so changing it changes what encode and writeToParcel produce.
     */
    public List<UserState> getUserStates() {
        return userStates;
    }
}
