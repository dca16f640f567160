/*
 * Stand-in for the media engine (WebRTC-style, native in the product): an RTP sender.
 * Real: a wrapper handed out per local track by PeerConnection.getCurrentSenders(); it keeps the
 * frame encryptor set on it (there is no media to encrypt here) and tells its dispose observer
 * when disposed. Disposing a sender never disposes its track.
 */
package cn.rongcloud.rtc.core;

public class RtpSender {

    public interface DisposeObserver {
        void onDispose(RtpSender sender);
    }

    private final String id;
    private final MediaStreamTrack track;
    private volatile FrameEncryptor frameEncryptor;
    private volatile DisposeObserver disposeObserver;
    private volatile boolean disposed;

    RtpSender(String id, MediaStreamTrack track) {
        this.id = id;
        this.track = track;
    }

    public String id() {
        return id;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public void setCustomFrameEncryptor(FrameEncryptor frameEncryptor) {
        this.frameEncryptor = frameEncryptor;
    }

    public void setDisposeObserver(DisposeObserver observer) {
        this.disposeObserver = observer;
    }

    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        frameEncryptor = null;
        DisposeObserver observer = disposeObserver;
        disposeObserver = null;
        if (observer != null) {
            observer.onDispose(this);
        }
    }
}
