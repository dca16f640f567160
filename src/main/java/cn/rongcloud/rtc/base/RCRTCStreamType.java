/*
 * Names the tiny (2) and normal (1) stream variants. valueOf maps 1 to NORMAL and every other
 * code, 2 included, to TINY.
 */
package cn.rongcloud.rtc.base;

/**
 * @~chinese
 * 音视频流类型
 */
public enum RCRTCStreamType {

    TINY(2),
    NORMAL(1);

    private int value;

    public int getValue() {
        return value;
    }

    public static RCRTCStreamType valueOf(int value) {
        switch (value) {
            case 1:
                return NORMAL;
            case 2:
                return TINY;
            default:
                return TINY;
        }
    }

    RCRTCStreamType(int value) {
        this.value = value;
    }
}
