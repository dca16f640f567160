/*
 * Stand-in for the media engine (WebRTC-style, native in the product): owner of a capture thread
 * and (in the product) a GL SurfaceTexture. Real: the HandlerThread and its Handler; there is no
 * GL here, so no SurfaceTexture is made.
 */
package cn.rongcloud.rtc.core;

import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {

    private final HandlerThread thread;
    private final Handler handler;
    private final EglBase.Context sharedContext;
    private volatile boolean disposed;

    private SurfaceTextureHelper(String threadName, EglBase.Context sharedContext) {
        this.sharedContext = sharedContext;
        this.thread = new HandlerThread(threadName);
        this.thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        // Never null here, unlike WebRTC, whose create gives null when its GL setup fails.
        return new SurfaceTextureHelper(threadName, sharedContext);
    }

    /** The handler of the helper's own thread (capture callbacks run there). */
    public Handler getHandler() {
        return handler;
    }

    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        thread.quitSafely();
    }
}
