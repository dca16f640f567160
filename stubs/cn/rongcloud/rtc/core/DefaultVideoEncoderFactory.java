/*
 * Stand-in for the media engine (WebRTC-style, native in the product): hardware-first video
 * encoder factory. No encoder exists here; the settings are kept.
 */
package cn.rongcloud.rtc.core;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {

    private final EglBase.Context eglContext;
    private final boolean enableIntelVp8Encoder;
    private final boolean enableH264HighProfile;

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
                                      boolean enableH264HighProfile) {
        this.eglContext = eglContext;
        this.enableIntelVp8Encoder = enableIntelVp8Encoder;
        this.enableH264HighProfile = enableH264HighProfile;
    }

    @Override
    public String toString() {
        return "DefaultVideoEncoderFactory(texture=" + (eglContext != null)
                + ", intelVp8=" + enableIntelVp8Encoder + ", h264High=" + enableH264HighProfile + ")";
    }
}
