/*
 * Stand-in for the media engine (WebRTC-style, native in the product): hardware-first video
 * decoder factory. No decoder exists here; the setting is kept.
 */
package cn.rongcloud.rtc.core;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {

    private final EglBase.Context eglContext;

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
        this.eglContext = eglContext;
    }

    @Override
    public String toString() {
        return "DefaultVideoDecoderFactory(texture=" + (eglContext != null) + ")";
    }
}
