/*
 * Stand-in for the media engine (WebRTC-style, native in the product): a transceiver.
 * The stand-in negotiates Plan-B SDP, where onTrack(RtpTransceiver) is never fired.
 */
package cn.rongcloud.rtc.core;

public class RtpTransceiver {

    RtpTransceiver() {
    }
}
