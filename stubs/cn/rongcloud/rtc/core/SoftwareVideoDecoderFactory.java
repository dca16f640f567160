/*
 * Stand-in for the media engine (WebRTC-style, native in the product): software video decoder
 * factory. No decoder exists here.
 */
package cn.rongcloud.rtc.core;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {

    public SoftwareVideoDecoderFactory() {
    }

    @Override
    public String toString() {
        return "SoftwareVideoDecoderFactory";
    }
}
