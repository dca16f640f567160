/*
 * Video output stream for the low-resolution variant of the default camera stream, tagged
 * "RongCloudRTC_tiny" with stream type TINY. On construction it derives its size from the default
 * camera stream's dimensions, and setResolution later replaces the size and both bitrates with a
 * preset's values. The bitrates stay at 30 and 120 until a preset is set.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.RongRTCUtils;

public class RCTinyVideoOutStream extends RCVideoOutStreamImpl {
    private static final int TINT_BASE_SIDE = 132;
    public static final CharSequence TINY = "_tiny";
    private int mWidth;
    private int mHeight;
    private int minBitrate = 30;
    private int maxBitrate = 120;
    private RCRTCParamsType.RCRTCVideoResolution resolution;

    public RCTinyVideoOutStream(String userId) {
        super("RongCloudRTC" + TINY, userId);
        configTinyVideoResolution();
        mStreamType = RCRTCStreamType.TINY;
    }

    /**设置小流的分辨率
     * @param resolution 小流视频流的分辨率
     */
    public void setResolution(RCRTCParamsType.RCRTCVideoResolution resolution) {
        // A null preset throws NullPointerException at the getWidth call below, after the field
        // has already been assigned.
        this.resolution = resolution;
        this.mWidth = resolution.getWidth();
        this.mHeight = resolution.getHeight();
        this.minBitrate = resolution.getMinBitRate();
        this.maxBitrate = resolution.getMaxBitRate();
    }

    public RCRTCParamsType.RCRTCVideoResolution getResolution() {
        return resolution;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public int getMinBitrate() {
        return minBitrate;
    }

    @Override
    public int getMaxBitrate() {
        return maxBitrate;
    }

    private void configTinyVideoResolution() {
        RCCameraOutputStreamImpl bigStream = (RCCameraOutputStreamImpl) RTCEngineImpl.getInstance().getDefaultVideoStream();
        if (bigStream.getWidth() < TINT_BASE_SIDE || bigStream.getHeight() < TINT_BASE_SIDE) {
            mWidth = bigStream.getWidth();
            mHeight = bigStream.getHeight();
        }

        // The scale maps the camera stream's shorter side to 132, and the longer side is then
        // multiplied by that same scale.
        double scale = RongRTCUtils.div((double) TINT_BASE_SIDE, Math.min(bigStream.getWidth(), bigStream.getHeight()));
        double newHeight = scale * (double) Math.max(bigStream.getWidth(), bigStream.getHeight());

        // Width is always 132, and height is the scaled longer side, whatever the camera stream's
        // orientation.
        mWidth = TINT_BASE_SIDE;
        // Shifting right and then left by two clears the low two bits, rounding down to a multiple
        // of 4; for example, a scaled side of 234.67 floors to 234 and becomes 232.
        mHeight = (int) Math.floor(newHeight) >> 2 << 2; // 4p 的倍数
    }
}
