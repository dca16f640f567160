package cn.rongcloud.rtc.base;

/**
 * What a live subscription receives: audio only, or audio and video.
 */
public enum RCRTCAVStreamType {
    /**
     * 纯音频
     */
    AUDIO(RCRTCRoomType.LIVE_AUDIO, -1),
    /**
     * 音视频
     */
    AUDIO_VIDEO(RCRTCRoomType.LIVE_AUDIO_VIDEO, -1);

    private final RCRTCRoomType roomType;
    /**
     * Both constants pass -1, so neither requests a video layer.
     */
    private final int simulcast;

    RCRTCAVStreamType(RCRTCRoomType roomType, int simulcast) {
        this.roomType = roomType;
        this.simulcast = simulcast;
    }

    /**
     * The live room type whose token and quit request this subscription uses.
     */
    public RCRTCRoomType getRoomType() {
        return roomType;
    }

    /**
     * Live media type sent with the subscription: 0 = audio and video, 1 = audio only (the same
     * value as the room type's).
     */
    public int getMediaType() {
        // Taken from the room type, so AUDIO gives 1 and AUDIO_VIDEO gives 0.
        return roomType.getMediaType();
    }

    /**
     * Requested video layer (1 = normal, 2 = tiny); -1 = none is sent.
     */
    public int getSimulcast() {
        return simulcast;
    }
}
