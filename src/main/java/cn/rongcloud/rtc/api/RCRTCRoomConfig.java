package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.center.config.RCRoomConfigImpl;

/**
 * Room type and live role used to join a room. Instances come from a builder made by
 * Builder.create().
 */
public interface RCRTCRoomConfig {

    /**
     * MEETING is the only non-live type. Every other value makes the room a live room.
     */
    RCRTCRoomType getRoomType();

    /**
     * The role is only meaningful when the room type is a live type.
     */
    RCRTCLiveRole getLiveRole();

    /**
     * 房间配置
     */
    abstract class Builder {
        /**
         * 创建房间配置，默认会议房间、主播角色
         */
        public static Builder create() {
            // Each call returns a new builder.
            return new RCRoomConfigImpl.BuilderImpl();
        }

        /**
         * Setters return a builder so they can be chained before build().
         */
        public abstract Builder setRoomType(RCRTCRoomType roomType);

        public abstract Builder setLiveRole(RCRTCLiveRole role);

        /**
         * 构建房间配置
         */
        public abstract RCRTCRoomConfig build();
    }
}
