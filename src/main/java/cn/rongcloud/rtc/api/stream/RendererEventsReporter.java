package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.core.RendererCommon;
import cn.rongcloud.rtc.core.VideoFrame;

/**
 * The frame side of the video views: between init() and release() it takes frames and reports the
 * first frame and every change of the frame size to the view's RendererEvents; drawing belongs to
 * the GL renderer.
 */
class RendererEventsReporter {
    /**
     * Guards every field below. The events themselves are called outside it, so a listener that
     * calls back into init or release cannot deadlock on it.
     */
    private final Object frameLock = new Object();
    private RendererCommon.RendererEvents rendererEvents;
    private boolean initialized = false;
    private boolean firstFrameRendered = false;
    private int frameWidth = 0;
    private int frameHeight = 0;
    private int frameRotation = 0;

    /** Starts taking frames; calling it again restarts the first-frame report. */
    void init(RendererCommon.RendererEvents rendererEvents) {
        synchronized (frameLock) {
            this.rendererEvents = rendererEvents;
            initialized = true;
            resetFrameState();
        }
    }

    /** Stops taking frames and drops the events listener. */
    void release() {
        synchronized (frameLock) {
            initialized = false;
            rendererEvents = null;
            resetFrameState();
        }
    }

    void onFrame(VideoFrame frame) {
        if (frame == null) {
            return;
        }
        RendererCommon.RendererEvents events;
        boolean first = false;
        boolean sizeChanged = false;
        // Size and rotation are read before taking the lock, which keeps the locked section short.
        int width = frame.getBuffer().getWidth();
        int height = frame.getBuffer().getHeight();
        int rotation = frame.getRotation();
        synchronized (frameLock) {
            // Dropped before touching any state, so frames after release() cannot consume the
            // first-frame report of the next init().
            if (!initialized) {
                return;
            }
            // Copied under the lock so the calls below still have the listener even if release()
            // runs meanwhile.
            events = rendererEvents;
            if (!firstFrameRendered) {
                firstFrameRendered = true;
                first = true;
            }
            // Rotation counts as a change. 640x480 at 0 followed by 640x480 at 90 reports the size
            // again.
            if (width != frameWidth || height != frameHeight || rotation != frameRotation) {
                frameWidth = width;
                frameHeight = height;
                frameRotation = rotation;
                sizeChanged = true;
            }
        }
        // Reported outside the lock, in the upstream order: first frame, then its size.
        if (events != null) {
            if (first) {
                events.onFirstFrameRendered();
            }
            if (sizeChanged) {
                events.onFrameResolutionChanged(width, height, rotation);
            }
        }
    }

    /**
     * Zero size and rotation make the first frame after init() always report its size, unless it
     * is 0x0 with rotation 0.
     */
    private void resetFrameState() {
        firstFrameRendered = false;
        frameWidth = 0;
        frameHeight = 0;
        frameRotation = 0;
    }
}
