/*
 * Maps integer codes to two resource states and back, and any unknown code resolves to NORMAL.
 */
package cn.rongcloud.rtc.stream;

@Deprecated
public enum ResourceState {

    DISABLED(0),

    NORMAL(1);

    int value;

    ResourceState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans every constant for a matching code, so 0 gives DISABLED and a code that matches
     * nothing, such as 7, falls through to NORMAL.
     */
    public static ResourceState valueOf(int value) {
        ResourceState[] arrays = ResourceState.values();
        for(ResourceState resourceState: arrays) {
            if(value == resourceState.value) {
                return resourceState;
            }
        }
        return NORMAL;
    }

}
