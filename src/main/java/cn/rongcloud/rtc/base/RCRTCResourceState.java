/*
 * Marks a resource as disabled (0) or normal (1); valueOf maps codes back and turns any unknown
 * code into NORMAL.
 */
package cn.rongcloud.rtc.base;

public enum RCRTCResourceState {
    DISABLED(0),
    NORMAL(1);
    int value;

    public static RCRTCResourceState valueOf(int value) {
        for (RCRTCResourceState resourceState: RCRTCResourceState.values()) {
            if (value == resourceState.value) {
                return resourceState;
            }
        }
        return NORMAL;
    }

    RCRTCResourceState(int v) {
        value = v;
    }

    public int getValue() {
        return value;
    }
}
