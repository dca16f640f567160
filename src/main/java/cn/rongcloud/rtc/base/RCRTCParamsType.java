package cn.rongcloud.rtc.base;

import android.text.TextUtils;

/**
 * Groups the enums used to configure and report RTC sessions: kick and leave reasons, video
 * resolutions with bitrate bounds, frame rates, audio quality, bitrate modes, codecs, noise
 * suppression, echo cancellation and audio scenarios. Most enums carry an integer code and a
 * static lookup that maps a code back to a constant. Each lookup picks its own fallback for
 * unknown codes, except AudioScenario's, which returns null. Resolution and frame rate constants
 * can also be found from a label string by substring match. Resolutions can be found from a width
 * and height either by exact match or by area, taking the first constant in declaration order that
 * is large enough.
 */
public class RCRTCParamsType {
    /**
     * @~chinese
     * 被踢出房间的原因
     */
    public enum RCRTCKickedReason {
        /**
         * @~chinese
         * 服务端踢出
         */
        SERVER,
        /**
         * @~chinese
         * IM断开
         */
        IM_DISCONNECTED,
        /**
         * @~chinese
         * 当前账号 IM 登出
         */
        IM_LOGOUT,
        /**
         * @~chinese
         * 其他设备接入
         */
        OTHER_CLIENT_LOGIN,
    }
    /**
     * @~chinese
     * 视频分辨率
     */
    public enum RCRTCVideoResolution {
        /**
         * @~chinese
         * 0*0分辨率
         */
        RESOLUTION_INVALID(0, 0, 0, 0),
        /**
         * @~chinese
         * 144*176分辨率
         */
        RESOLUTION_144_176(144, 176, 80, 150),
        /**
         * @~chinese
         * 144*256分辨率
         */
        RESOLUTION_144_256(144, 256, 120, 240),
        /**
         * @~chinese
         * 180*180分辨率
         */
        RESOLUTION_180_180(180, 180, 100, 200),
        /**
         * @~chinese
         * 180*240分辨率
         */
        RESOLUTION_180_240(180, 240, 120, 240),
        /**
         * @~chinese
         * 180*320分辨率
         */
        RESOLUTION_180_320(180, 320, 120, 280),
        /**
         * @~chinese
         * 240*240分辨率
         */
        RESOLUTION_240_240(240, 240, 120, 280),
        /**
         * @~chinese
         * 240*320分辨率
         */
        RESOLUTION_240_320(240, 320, 120, 400),
        /**
         * @~chinese
         * 360*360分辨率
         */
        RESOLUTION_360_360(360, 360, 140, 520),
        /**
         * @~chinese
         * 360*480分辨率
         */
        RESOLUTION_360_480(360, 480, 150, 650),
        /**
         * @~chinese
         * 360*640分辨率
         */
        RESOLUTION_360_640(360, 640, 180, 800),
        /**
         * @~chinese
         * 480*480分辨率
         */
        RESOLUTION_480_480(480, 480, 180, 800),
        /**
         * @~chinese
         * 480*640分辨率
         */
        RESOLUTION_480_640(480, 640, 200, 900),
        /**
         * @~chinese
         * 480*848分辨率
         */
        RESOLUTION_480_848(480, 848, 200, 1860),
        /**
         * @~chinese
         * 480*720分辨率(2:3)
         */
        RESOLUTION_480_720(480, 720, 200, 1000),
        /**
         * @~chinese
         * 720*960分辨率
         */
        RESOLUTION_720_960(720, 960, 250, 2000),
        /**
         * @~chinese
         * 720*1280分辨率
         */
        RESOLUTION_720_1280(720, 1280, 250, 2200),
        /**
         * @~chinese
         * 1080*1920分辨率
         */
        RESOLUTION_1080_1920(1080, 1920, 400, 4000);
        /**
         * Width and height are stored as declared, and every constant puts the shorter side in the
         * width, for example 720 by 1280.
         */
        private int mWidth;
        private int mHeight;
        /**
         * These are the lower and upper bitrate for this size, returned as declared; nothing here
         * checks or scales them.
         */
        private int mMinBitRate;
        private int mMaxBitRate;

        /**
         * Both sides must match exactly. (480, 640) gives RESOLUTION_480_640, but (640, 480) gives
         * RESOLUTION_INVALID because no constant has width 640.
         */
        public static RCRTCVideoResolution parseVideoResolution(int width, int height) {
            for (RCRTCVideoResolution resolution : RCRTCVideoResolution.values()) {
                if ((resolution.getHeight() == height) && (resolution.getWidth() == width)) {
                    return resolution;
                }
            }
            return RESOLUTION_INVALID;
        }

        /**
         * The label is lowercased and searched for each constant's "WxH" label in declaration
         * order, and the first contained label wins. For example, "video_480x640_15f" gives
         * RESOLUTION_480_640. A null or empty label gives RESOLUTION_INVALID.
         */
        public static RCRTCVideoResolution getVideoResolution(String label) {
            for (RCRTCVideoResolution resolution : RCRTCVideoResolution.values()) {
                if (!TextUtils.isEmpty(label) && label.toLowerCase().contains(resolution.getLabel())) {
                    return resolution;
                }
            }
            return RESOLUTION_INVALID;
        }

        /**
         * Returns the first constant in declaration order whose area is at least width*height, so
         * orientation is ignored: 640x480 gives RESOLUTION_480_640. For 400x600 (area 240000),
         * 360x640 and 480x480 (both 230400) are too small, so the result is RESOLUTION_480_640
         * (307200).
         */
        public static RCRTCVideoResolution getVideoResolution(int width, int height) {
            for (RCRTCVideoResolution resolution : RCRTCVideoResolution.values()) {
                // Declaration order matters here because it is not sorted by area. An area of
                // 340000 gives RESOLUTION_480_848 (407040), even though the later
                // RESOLUTION_480_720 (345600) would also fit. A zero area matches
                // RESOLUTION_INVALID first, and anything above 1080*1920 falls through to it.
                if ((width == resolution.getWidth() && height == resolution.getHeight()) || (width * height <= resolution.getWidth() * resolution.getHeight())) {
                    return resolution;
                }
            }
            return RESOLUTION_INVALID;
        }

        /**
         * Holds a label unique to each constant, built in the constructor and searched by
         * getVideoResolution(String).
         */
        private String mLabel;

        RCRTCVideoResolution(int width, int height, int minBitRate, int maxBitRate) {
            this.mWidth = width;
            this.mHeight = height;
            this.mMinBitRate = minBitRate;
            this.mMaxBitRate = maxBitRate;
            // For example, 720 and 1280 produce "720x1280".
            this.mLabel = String.format("%sx%s", width, height);
        }

        /**
         * @~chinese
         * 获取分辨率表示的宽。
         *
         * @return 宽
         */
        public int getWidth() {
            return mWidth;
        }

        /**
         * @~chinese
         * 获取分辨率表示的高。
         *
         * @return 高
         */
        public int getHeight() {
            return mHeight;
        }

        /**
         * @~chinese
         * 获取分辨率对应的最小码率。
         *
         * @return 最小码率
         */
        public int getMinBitRate() {
            return mMinBitRate;
        }

        /**
         * @~chinese
         * 获取分辨率对应的最大码率。
         *
         * @return 最大码率
         */
        public int getMaxBitRate() {
            return mMaxBitRate;
        }

        /**
         * @~chinese
         * 获取分辨率标识，形如“1080x1920”，唯一。
         *
         * @return  分辨率标识
         */
        public String getLabel() {
            return mLabel;
        }

        /**
         * Produces, for example, "Resolution RESOLUTION_360_640 width = 360 height = 640
         * minBitRate = 180 maxBitRate = 800 ", including the trailing space.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Resolution ").append(name());
            builder.append(" width = ").append(mWidth);
            builder.append(" height = ").append(mHeight);
            builder.append(" minBitRate = ").append(mMinBitRate);
            builder.append(" maxBitRate = ").append(mMaxBitRate).append(" ");
            return builder.toString();
        }
    }

    /**
     * @~chinese
     * 音频流质量枚举，包括语音、小于等于64kbps的音乐、大于64kbps的音乐。
     */
    public enum AudioQuality {
        /**
         * @param SPEECH 当传入此参数时，音频流的编码码率为32kbps。
         */
        SPEECH(32),

        /**
         * @param MUSIC 当传入此参数时，音频流的编码码率为64kbps。
         */
        MUSIC(64),

        /**
         * @param MUSIC_HIGH 当传入此参数时，音频流的编码码率为128kbps。
         */
        MUSIC_HIGH(128);
        /**
         * The field is package-private, so code in this package can read the kbps value without
         * the getter.
         */
        int bitrate;

        AudioQuality(int bitrate) {
            this.bitrate = bitrate;
        }

        /**
         * @~chinese
         * 获取当前音频质量参数对应的码率。
         *
         * @return 音频流的码率。单位: kbps。
         */
        public int getBitrate() {
            return bitrate;
        }
    }

    public enum VideoBitrateMode {
        CQ(0),
        VBR(1),
        CBR(2);

        private int value;

        VideoBitrateMode(int value) {
            this.value = value;
        }

        /**
         * Overloads the built-in valueOf(String) with an int lookup. Code 2 and every unknown code
         * give CBR.
         */
        public static VideoBitrateMode valueOf(int value) {
            switch (value) {
                case 0:
                    return CQ;
                case 1:
                    return VBR;
                case 2:
                default:
                    return CBR;
            }
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * @~chinese
     * 视频编码格式枚举
     */
    public enum RongRTCVideoCodecs {
        /**
         * VP8编码
         *
         */
        VP8(0),
        /**
         * H264编码
         *
         */
        H264(1);

        private int val;

        RongRTCVideoCodecs(int val) {
            this.val = val;
        }

        public int getVideoCodec() {
            return val;
        }
    }

    /**
     * @~chinese
     * 音频编码格式。目前支持 PCMU 和 OPUS。
     */
    public enum AudioCodecType {
        /**
         * G.711 pcmu codec
         *
         */
        PCMU(0),
        /**
         * Opus codec
         *
         */
        OPUS(111);

        private int val;

        AudioCodecType(int val) {
            this.val = val;
        }

        public int getCodecType() {
            return val;
        }
    }

    /**
     * @~chinese
     * 此枚举类型用于标识离开当前房间的原因。
     */
    public enum LeaveRoomReason {
        /**
         * @~chinese
         * 网络不可用导致的离开房间。
         */
        NETWORK_NOT_AVAILABLE(1),
        /* *
         * @chinese
         * 主动离开当前房间。
         */
        SELF_LEFT(2);

        private int value;

        LeaveRoomReason(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }

        /**
         * Only 1 maps to NETWORK_NOT_AVAILABLE; 2 and every other code give SELF_LEFT.
         */
        public static LeaveRoomReason valueOf(int val) {
            switch (val) {
                case 1:
                    return NETWORK_NOT_AVAILABLE;
                default:
                    return SELF_LEFT;
            }
        }
    }

    /**
     * @~chinese
     * 此枚举类型为视频帧率
     */
    public enum RCRTCVideoFps {
        /**
         * The second argument is what getMultiplier returns: 1.0 for 10 and 15 fps, 1.5 for 24 and
         * 30 fps.
         */
        Fps_10(10, 1.0f),
        Fps_15(15, 1.0f),
        Fps_24(24, 1.5f),
        Fps_30(30, 1.5f);

        private int mFps;
        private float mMultiplier;

        /**
         * Needs an exact frame rate match; an unsupported rate such as 20 gives Fps_15.
         */
        public static RCRTCVideoFps parseVideoFps(int fps) {
            for (RCRTCVideoFps item : RCRTCVideoFps.values()) {
                if (item.getFps() == fps) {
                    return item;
                }
            }
            return Fps_15;
        }

        /**
         * Searches the lowercased label for "_<fps>f". For example, "video_480x640_24F" gives
         * Fps_24. A null or empty label, or one without a matching marker, gives Fps_15.
         */
        public static RCRTCVideoFps getVideoFps(String label) {
            for (RCRTCVideoFps fps : RCRTCVideoFps.values()) {
                if (!TextUtils.isEmpty(label) && label.toLowerCase().contains("_" + fps.getFps() + "f")) {
                    return fps;
                }
            }
            return Fps_15;
        }

        RCRTCVideoFps(int fps, float multiplier) {
            this.mFps = fps;
            this.mMultiplier = multiplier;
        }

        /**
         * @~chinese
         * 获取帧率数值
         *
         * @return fps
         */
        public int getFps() {
            return mFps;
        }

        /**
         * @~chinese
         * 获取帧率系数。
         *
         * @return multiplier
         */
        public float getMultiplier() {
            return mMultiplier;
        }

        /**
         * Returns the constant name, such as "Fps_30", not the bare number.
         */
        @Override
        public String toString() {
            return name();
        }

    }

    public enum NSLevel {
        /**
         * @~chinese
         * 噪声抑制强度低
         */
        NS_LOW(0),
        /**
         * @~chinese
         * 噪声抑制强度中
         */
        NS_MODERATE(1),
        /**
         * @~chinese
         * 噪声抑制强度高
         */
        NS_HIGH(2),
        /**
         * @~chinese
         * 噪声抑制强度特高
         */
        NS_VERYHIGH(3);

        private int value;

        NSLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Codes 0 to 3 map directly. Unknown codes such as -1 give NS_MODERATE rather than the
         * lowest level.
         */
        public static NSLevel parseValue(int value) {
            switch (value) {
                case 0:
                    return NS_LOW;
                case 1:
                    return NS_MODERATE;
                case 2:
                    return NS_HIGH;
                case 3:
                    return NS_VERYHIGH;
                default:
                    return NS_MODERATE;
            }
        }
    }

    public enum NSMode {
        NS_MODE0(0),
        NS_MODE1(1),
        NS_MODE2(2),
        NS_MODE3(3);

        private int value;

        NSMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Unknown codes fall back to NS_MODE0, the same result as 0.
         */
        public static NSMode parseValue(int value) {
            switch (value) {
                case 1:
                    return NS_MODE1;
                case 2:
                    return NS_MODE2;
                case 3:
                    return NS_MODE3;
                case 0:
                default:
                    return NS_MODE0;
            }
        }
    }

    public enum AECMode {
        /**
         * @~chinese
         * Mode 0
         */
        AEC_MODE0(0),
        /**
         * @~chinese
         * Mode 1
         */
        AEC_MODE1(1),
        /**
         * @~chinese
         * Mode 2
         */
        AEC_MODE2(2);

        private int value;

        AECMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Unknown codes fall back to AEC_MODE0, the same result as 0.
         */
        public static AECMode parseValue(int value) {
            switch (value) {
                case 1:
                    return AEC_MODE1;
                case 2:
                    return AEC_MODE2;
                case 0:
                default:
                    return AEC_MODE0;
            }
        }
    }

    /**
     * @~chinese
     * 音频模式枚举，标识当前音频流适合的场景
     */
    public enum AudioScenario {
        /* *
         * @chinese
         * 默认音频质量，适合人员之间频繁切换麦克风和扬声器的场景。
         */
        DEFAULT(0),
        /* *
         * @chinese
         * 高音质音乐模式，适合人员之间分时段讲话的场景。
         */
        MUSIC_CHATROOM(1),
        /* *
         * @chinese
         * 超高音质音乐模式，麦克风和扬声器同时开启，支持播放音乐的场景。
         */
        MUSIC_CLASSROOM(2);

        private int value;

        AudioScenario(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Overloads valueOf(String). An unknown code such as 3 returns null, unlike the other
         * lookups here, so callers must check the result.
         */
        public static AudioScenario valueOf(int value) {
            for (AudioScenario mode : AudioScenario.values()) {
                if (mode.value == value) {
                    return mode;
                }
            }
            return null;
        }
    }
}
