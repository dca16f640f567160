/*
 * Carries a room type and a live role chosen through BuilderImpl, which starts from MEETING and
 * BROADCASTER and lets its setters replace either one. Each build call creates a fresh config from
 * the builder's current values, so later setter calls leave configs that were already built
 * unchanged.
 */
package cn.rongcloud.rtc.center.config;

import cn.rongcloud.rtc.api.RCRTCRoomConfig;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RCRTCRoomType;

public class RCRoomConfigImpl implements RCRTCRoomConfig {
    private RCRTCRoomType roomType;
    private RCRTCLiveRole role;

    /**
     * Package-private; both fields are set only here and never changed afterwards, and null
     * arguments are stored as given.
     */
    RCRoomConfigImpl(RCRTCRoomType roomType, RCRTCLiveRole role) {
        this.roomType = roomType;
        this.role = role;
    }

    @Override
    public RCRTCRoomType getRoomType() {
        return roomType;
    }

    @Override
    public RCRTCLiveRole getLiveRole() {
        return role;
    }

    public static class BuilderImpl extends Builder {
        private RCRTCRoomType roomType;
        private RCRTCLiveRole role;

        public BuilderImpl() {
            roomType = RCRTCRoomType.MEETING;
            role = RCRTCLiveRole.BROADCASTER;
        }

        @Override
        public Builder setRoomType(RCRTCRoomType roomType) {
            this.roomType = roomType;
            return this;
        }

        @Override
        public Builder setLiveRole(RCRTCLiveRole role) {
            this.role = role;
            return this;
        }


        @Override
        public RCRTCRoomConfig build() {
            return new RCRoomConfigImpl(roomType, role);
        }
    }
}
