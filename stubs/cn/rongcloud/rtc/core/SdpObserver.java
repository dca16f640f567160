/*
 * Stand-in for the media engine (WebRTC-style, native in the product): SDP create/set callbacks.
 * The stand-in PeerConnection calls these on its own signalling thread, never on the main looper.
 */
package cn.rongcloud.rtc.core;

public interface SdpObserver {

    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
