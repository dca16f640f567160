package cn.rongcloud.rtc.api.stream;

import android.content.Context;
import android.view.TextureView;

import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.core.RendererCommon;
import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.core.VideoSink;
import cn.rongcloud.rtc.utils.FinLog;

/**
 * TextureView that shows a video track: it is added to the track as a sink after init(). It
 * takes the frames and reports the first frame and every change of the frame size to the
 * RendererEvents given to init(); drawing belongs to the GL renderer. After release() frames are
 * ignored until init() is called again.
 */
public class RCRTCTextureView extends TextureView implements VideoSink {
    private static final String TAG = "RCRTCTextureView";

    private final Object frameLock = new Object();
    private RendererCommon.RendererEvents rendererEvents;
    private boolean initialized = false;
    private boolean isLocal = false;
    private boolean firstFrameRendered = false;
    private int frameWidth = 0;
    private int frameHeight = 0;
    private int frameRotation = 0;

    public RCRTCTextureView(Context context) {
        super(context);
    }

    /**
     * Starts taking frames. Calling it again restarts the first-frame report.
     *
     * @param sharedContext  EGL context shared with the engine
     * @param rendererEvents receives onFirstFrameRendered and onFrameResolutionChanged; may be null
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        synchronized (frameLock) {
            this.rendererEvents = rendererEvents;
            initialized = true;
            resetFrameState();
        }
        FinLog.d(TAG, "init: " + hashCode() + " isLocal=" + isLocal);
    }

    /**
     * Whether the view shows the local user's video.
     */
    public void setIsLocal(boolean isLocal) {
        synchronized (frameLock) {
            this.isLocal = isLocal;
        }
    }

    /**
     * Stops taking frames and drops the events listener.
     */
    public void release() {
        synchronized (frameLock) {
            initialized = false;
            rendererEvents = null;
            resetFrameState();
        }
        FinLog.d(TAG, "release: " + hashCode());
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (frame == null) {
            return;
        }
        RendererCommon.RendererEvents events;
        boolean first = false;
        boolean sizeChanged = false;
        int width = frame.getBuffer().getWidth();
        int height = frame.getBuffer().getHeight();
        int rotation = frame.getRotation();
        synchronized (frameLock) {
            if (!initialized) {
                return;
            }
            events = rendererEvents;
            if (!firstFrameRendered) {
                firstFrameRendered = true;
                first = true;
            }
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

    private void resetFrameState() {
        firstFrameRendered = false;
        frameWidth = 0;
        frameHeight = 0;
        frameRotation = 0;
    }
}
