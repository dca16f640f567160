/*
 * Stand-in for the media engine (WebRTC-style, native in the product): an ICE candidate.
 * Real: a plain value holder; the stand-in PeerConnection reports its loopback host candidate with it.
 */
package cn.rongcloud.rtc.core;

public class IceCandidate {

    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    @Override
    public String toString() {
        return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
    }
}
