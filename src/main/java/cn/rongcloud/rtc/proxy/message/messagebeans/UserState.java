/*
 * Holds a user's id, presence state and source room id, and moves them across a Parcel. The nested
 * State enum maps each presence value to an int code, so the state can be written to the Parcel
 * and read back.
 */
package cn.rongcloud.rtc.proxy.message.messagebeans;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;

public class UserState implements Parcelable {
    // 用户id
    private String userId;
    // 用户状态
    private State state;
    // 用户所在房间id
    private String sourceRoomId;

    /**
     * Writes the user id, the state's int code and the room id, in that order. state must be
     * non-null here, because its code is read through getValue.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeInt(state.getValue());
        dest.writeString(sourceRoomId);
    }

    public enum State {
        NONE(-1), JOIN(0), LEFT(1), OFFLINE(2);

        int value;

        State(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Finds the constant with the given int code and returns NONE for any unknown code. For
         * example, 2 gives OFFLINE and 7 gives NONE.
         */
        public static State valueOf(int value) {
            for (State s : State.values()) {
                if (value == s.getValue()) {
                    return s;
                }
            }
            return NONE;
        }
    }

    public UserState() {
    }

    public UserState(String userId, State state, String sourceRoomId) {
        this.userId = userId;
        this.state = state;
        this.sourceRoomId = sourceRoomId;
    }

    /**
     * Reads the three values in the order writeToParcel writes them, and turns the int code back
     * into a State.
     */
    public UserState(Parcel in) {
        this.setUserId(ParcelUtils.readFromParcel(in));
        this.setState(State.valueOf(ParcelUtils.readIntFromParcel(in)));
        this.setSourceRoomId(ParcelUtils.readFromParcel(in));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public String getSourceRoomId() {
        return sourceRoomId;
    }

    public void setSourceRoomId(String sourceRoomId) {
        this.sourceRoomId = sourceRoomId;
    }

    public static final Creator<UserState> CREATOR = new Creator<UserState>() {
        @Override
        public UserState createFromParcel(Parcel in) {
            return new UserState(in);
        }

        @Override
        public UserState[] newArray(int size) {
            return new UserState[size];
        }
    };
}
