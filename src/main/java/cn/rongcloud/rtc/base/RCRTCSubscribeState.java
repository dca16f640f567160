/*
 * Tracks whether a stream is subscribed, with code 0 for INIT and 2 for SUBSCRIBED.
 * getSubscribeState maps any other code, such as 1, back to INIT.
 */
package cn.rongcloud.rtc.base;

public enum RCRTCSubscribeState {
    INIT(0, "init"),
    SUBSCRIBED(2, "Subscribed");

    private int value;
    private String description;

    RCRTCSubscribeState(int value, String des) {
        this.value = value;
        this.description = des;
    }

    public static RCRTCSubscribeState getSubscribeState(int value) {
        for (RCRTCSubscribeState item : RCRTCSubscribeState.values()) {
            if (value == item.value) {
                return item;
            }
        }
        return INIT;
    }

    public int getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }
}
