/*
 * Stand-in for the media engine (WebRTC-style, native in the product): an RTP receiver, one per
 * remote track read from the remote SDP. Real: it keeps the frame decryptor set on it and tells its
 * dispose observer when the PeerConnection drops it (remote track gone, or connection disposed).
 */
package cn.rongcloud.rtc.core;

public class RtpReceiver {

    public interface DisposeObserver {
        void onDispose(RtpReceiver receiver);
    }

    private final String id;
    private final MediaStreamTrack track;
    private volatile FrameDecryptor frameDecryptor;
    private volatile DisposeObserver disposeObserver;
    private volatile boolean disposed;

    RtpReceiver(String id, MediaStreamTrack track) {
        this.id = id;
        this.track = track;
    }

    public String id() {
        return id;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public void setCustomFrameDecryptor(FrameDecryptor frameDecryptor) {
        this.frameDecryptor = frameDecryptor;
    }

    public void setDisposeObserver(DisposeObserver observer) {
        this.disposeObserver = observer;
    }

    /** Called by the PeerConnection when it drops this receiver. */
    void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        frameDecryptor = null;
        DisposeObserver observer = disposeObserver;
        disposeObserver = null;
        if (observer != null) {
            observer.onDispose(this);
        }
    }
}
