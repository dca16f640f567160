/*
 * Lists media kinds, each with an integer code and a lowercase name, and maps codes or names back
 * to constants with a fallback.
 */
package cn.rongcloud.rtc.base;

/**
 * @~chinese
 * 媒体类型
 */
public enum RCRTCMediaType {
    AUDIO(0, "audio"),
    VIDEO(1, "video"),
    APPLICATION(2, "application");
    private int value;
    private String description;

    RCRTCMediaType(int value, String description) {
        this.value = value;
        this.description = description;
    }

    public static RCRTCMediaType getMediaType(int value) {
        for (RCRTCMediaType item : RCRTCMediaType.values()) {
            if (value == item.value) {
                return item;
            }
        }
        // Unknown codes, such as 5, fall back to AUDIO.
        return AUDIO;
    }

    /**
     * The match ignores case, so "Video" gives VIDEO. Any other text gives APPLICATION, and des
     * must not be null because equalsIgnoreCase is called on it.
     */
    public static RCRTCMediaType parseByDes(String des) {
        if (des.equalsIgnoreCase(VIDEO.description)) {
            return VIDEO;
        } else if (des.equalsIgnoreCase(AUDIO.description)) {
            return AUDIO;
        }
        return APPLICATION;
    }

    public int getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }
}
