package cn.rongcloud.rtc.api.stream;

import android.content.Context;
import android.view.SurfaceView;

import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.core.RendererCommon;
import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.core.VideoSink;
import cn.rongcloud.rtc.utils.FinLog;

/**
 * SurfaceView that shows a video track: it is added to the track as a sink after init(). It
 * takes the frames and reports the first frame and every change of the frame size to the
 * RendererEvents given to init(); drawing belongs to the GL renderer. After release() frames are
 * ignored until init() is called again.
 */
public class RCRTCVideoView extends SurfaceView implements VideoSink {
    private static final String TAG = "RCRTCVideoView";

    /**
     * Same reporter as RCRTCTextureView. The view only forwards init, release and frames to it.
     */
    private final RendererEventsReporter reporter = new RendererEventsReporter();
    /**
     * Only read for the init log line. volatile, so the latest value is seen on any thread.
     */
    private volatile boolean isLocal = false;
    /**
     * volatile, so a value set on the app thread is visible to any thread that reads it.
     */
    private volatile boolean mirror = false;

    public RCRTCVideoView(Context context) {
        super(context);
    }

    /**
     * Starts taking frames. Calling it again restarts the first-frame report.
     *
     * @param sharedContext  EGL context shared with the engine
     * @param rendererEvents receives onFirstFrameRendered and onFrameResolutionChanged; may be null
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        // sharedContext is not stored. Only the events listener is passed on.
        reporter.init(rendererEvents);
        FinLog.d(TAG, "init: " + hashCode() + " isLocal=" + isLocal);
    }

    /**
     * Whether the view shows the local user's video.
     */
    public void setIsLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    /**
     * Mirror the picture horizontally (front camera preview).
     */
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    /**
     * Stops taking frames and drops the events listener.
     */
    public void release() {
        // After this, onFrame drops frames until init() is called again, so no events follow
        // release.
        reporter.release();
        FinLog.d(TAG, "release: " + hashCode());
    }

    @Override
    public void onFrame(VideoFrame frame) {
        // Null frames and frames outside init()..release() are dropped by the reporter.
        reporter.onFrame(frame);
    }
}
