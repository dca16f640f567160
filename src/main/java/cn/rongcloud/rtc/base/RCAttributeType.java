/*
 * Chooses whether attributes are set on a user (code 2) or on a room (code 1); getValue returns
 * that code.
 */
package cn.rongcloud.rtc.base;

/**
 * @~chinese
 * 设置属性时，使用哪一类型的属性。
 */
public enum  RCAttributeType {
    /**
     * @~chinese
     * 用户属性。
     */
    USER(2),
    /**
     * @~chinese
     * 房间属性。
     */
    ROOM(1);

    private int mValue;
    RCAttributeType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
