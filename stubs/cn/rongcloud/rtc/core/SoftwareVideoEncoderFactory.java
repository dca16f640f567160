/*
 * Stand-in for the media engine (WebRTC-style, native in the product): software video encoder
 * factory. No encoder exists here.
 */
package cn.rongcloud.rtc.core;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {

    public SoftwareVideoEncoderFactory() {
    }

    @Override
    public String toString() {
        return "SoftwareVideoEncoderFactory";
    }
}
