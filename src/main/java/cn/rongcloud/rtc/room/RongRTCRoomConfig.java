package cn.rongcloud.rtc.room;

/**
 * 创建和加入房间时的配置参数
 */
@Deprecated
public class RongRTCRoomConfig {
    /**
     * 房间类型，参见 {@link RoomType}
     */
    private RoomType roomType;
    /**
     * 直播的流类型，参见 {@link LiveType}
     */
    private LiveType liveType;

    /**
     * Only the builder can create a config, so both fields start from the builder's defaults.
     */
    private RongRTCRoomConfig(Builder builder) {
        this.roomType = builder.roomType;
        this.liveType = builder.liveType;
    }

    /**
     * 获取房间配置的房间类型
     *
     * @return 当前 RongRTCRoomConfig 对象配置的房间类型
     */
    public RoomType getRoomType() {
        return roomType;
    }

    /**
     * 获取房间配置的直播类型
     *
     * @return 当前 RongRTCRoomConfig 对象配置的直播类型
     */
    public LiveType getLiveType() {
        return liveType;
    }

    /**
     * 房间类型定义
     */
    public enum RoomType {
        /**
         * 正常的通话房间
         */
        NORMAL(0),
        /**
         * 直播房间
         */
        LIVE(2);

        private int roomType;

        /**
         * The number is the protocol value returned by value(); LIVE is 2, so the values are not
         * contiguous.
         */
        RoomType(int type) {
            this.roomType = type;
        }

        public static RoomType valueOf(int type) {
            switch (type) {
                case 0:
                    return NORMAL;
                case 2:
                    return LIVE;
            }
            // Any unknown number, such as 1, maps to NORMAL instead of failing.
            return NORMAL; //default
        }

        public int value() {
            return roomType;
        }
    }

    /**
     * 直播类型
     */
    public enum LiveType {
        /**
         * 音视频
         */
        AUDIO_VIDEO(0),
        /**
         * 音频
         */
        AUDIO(1);

        private int type;

        LiveType(int type) {
            this.type = type;
        }

        public static LiveType valueOf(int type) {
            switch (type) {
                case 0:
                    return AUDIO_VIDEO;
                case 1:
                    return AUDIO;
            }

            // Any number other than 0 or 1 maps to AUDIO_VIDEO.
            return AUDIO_VIDEO; //default
        }

        public int value() {
            return type;
        }

    }

    /**
     * RongRTCRoomConfig 配置构造类，用于配置房间的相关属性
     */
    public static class Builder {
        /**
         * Defaults used when a setter is not called: a normal room with audio and video.
         */
        private RoomType roomType = RoomType.NORMAL;
        private LiveType liveType = LiveType.AUDIO_VIDEO;

        /**
         * 设置房间类型
         *
         * @param roomType 房间类型，参见 {@link RoomType}
         * @return 当前 Builder 实例
         */
        public Builder setRoomType(RoomType roomType) {
            // A null argument is stored as given, so getRoomType can then return null.
            this.roomType = roomType;
            return this;
        }

        /**
         * 设置直播类型
         *
         * @param liveType 直播类型，参见 {@link LiveType}
         * @return 当前 Builder 实例
         */
        public Builder setLiveType(LiveType liveType) {
            this.liveType = liveType;
            return this;
        }

        /**
         * 创建 RongRTCRoomConfig 实例对象
         *
         * @return 配置好的 RongRTCRoomConfig 对象
         */
        public RongRTCRoomConfig build() {
            return new RongRTCRoomConfig(this);
        }
    }
}
