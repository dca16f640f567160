package cn.rongcloud.rtc.base;

/**
 * Role of the local user in a live room.
 */
public enum RCRTCLiveRole {
    /**
     * 主播
     */
    BROADCASTER(1),
    /**
     * 观众
     */
    AUDIENCE(2);

    /**
     * The numbers start at 1, so a 0 in a statistics line matches no role.
     */
    private final int type;

    RCRTCLiveRole(int type) {
        this.type = type;
    }

    /**
     * The number written to the statistics lines.
     */
    public int getType() {
        return type;
    }
}
