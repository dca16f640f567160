package cn.rongcloud.rtc.base;

/**
 * Room type. Each value is sent as the pair (room type, media type) when joining a room and when
 * asking for a token; the room type alone goes to the media server. Every type other than MEETING
 * is a live room.
 */
public enum RCRTCRoomType {
    /**
     * 会议房间
     */
    MEETING(0, 0),
    /**
     * 音视频直播房间
     */
    LIVE_AUDIO_VIDEO(2, 0),
    /**
     * 纯音频直播房间
     */
    LIVE_AUDIO(2, 1);

    /**
     * Both live types share 2, so only mediaType tells them apart.
     */
    private final int roomType;
    /**
     * MEETING also has 0, the same as LIVE_AUDIO_VIDEO. The value means something only together
     * with roomType 2.
     */
    private final int mediaType;

    RCRTCRoomType(int roomType, int mediaType) {
        this.roomType = roomType;
        this.mediaType = mediaType;
    }

    /**
     * 0 = normal room, 2 = live room.
     */
    public int getRoomType() {
        return roomType;
    }

    /**
     * Live media type: 0 = audio and video, 1 = audio only.
     */
    public int getMediaType() {
        return mediaType;
    }
}
