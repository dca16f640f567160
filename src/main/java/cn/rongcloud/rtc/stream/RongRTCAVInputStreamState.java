/*
 * Lists the subscription states of an incoming stream, each with an integer code and a text label,
 * and turns a code back into its state.
 */
package cn.rongcloud.rtc.stream;

public enum  RongRTCAVInputStreamState {

    INIT(0, "init"),
    SUBSCRIBING(1, "subscribing"),
    SUBSCRIBED(2, "Subscribed"),
    UNSUBSCRIBING(3, "unSubscribing");

    private int value;
    private String description;

    RongRTCAVInputStreamState(int value, String description) {
        this.value = value;
        this.description = description;
    }

    public int getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Scans all constants for a matching code; a code outside 0 to 3, such as 9, matches nothing
     * and falls back to INIT instead of failing.
     */
    public static RongRTCAVInputStreamState getAVInputStreamState(int value) {
        RongRTCAVInputStreamState[] arrays = RongRTCAVInputStreamState.values();
        for(RongRTCAVInputStreamState state: arrays) {
            if(value == state.value) {
                return state;
            }
        }
        return INIT;
    }
}
