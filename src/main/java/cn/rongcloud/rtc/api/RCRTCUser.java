package cn.rongcloud.rtc.api;

/**
 * A participant of a room.
 */
public interface RCRTCUser {

    /**
     * The participant's id. Remote user events identify users by it.
     */
    String getUserId();
}
