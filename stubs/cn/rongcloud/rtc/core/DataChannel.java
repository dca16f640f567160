/*
 * Stand-in for the media engine (WebRTC-style, native in the product): a data channel.
 * The stand-in PeerConnection never opens one (the project treats one as an error).
 */
package cn.rongcloud.rtc.core;

public class DataChannel {

    private final String label;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
