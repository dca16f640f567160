/*
 * Stand-in for the media engine (WebRTC-style, native in the product): the capturer of the
 * stand-in cameras of Camera1Enumerator. No camera is opened. Real: start/stop/switch are
 * reported to the observer and the switch handler on the capturer's own thread, and while
 * capturing it delivers gray NV21 frames (sensor size, rotation = frame orientation) at the
 * requested frame rate. Textures cannot be made without GL, so frames are NV21 either way.
 */
package cn.rongcloud.rtc.core;

import android.content.Context;
import android.graphics.Rect;

import cn.rongcloud.rtc.utils.FinLog;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

final class StandInCameraCapturer implements CameraVideoCapturer {

    private static final String TAG = "StandInCamera";

    private final CameraEnumerator enumerator;
    private final boolean captureToTexture;
    private volatile String deviceName;
    private volatile CapturerObserver observer;
    private SurfaceTextureHelper surfaceTextureHelper;
    private Context applicationContext;

    // Guarded by this.
    private ScheduledExecutorService cameraThread;
    private volatile Thread cameraThreadRef;
    private boolean capturing;
    private int width;
    private int height;
    private int framerate;
    private int frameOrientation;

    StandInCameraCapturer(CameraEnumerator enumerator, String deviceName, boolean captureToTexture) {
        this.enumerator = enumerator;
        this.deviceName = deviceName;
        this.captureToTexture = captureToTexture;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                           CapturerObserver capturerObserver) {
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.applicationContext = applicationContext;
        this.observer = capturerObserver;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate, int displayOrientation,
                                          int frameOrientation) {
        if (observer == null) {
            throw new IllegalStateException("startCapture called before initialize");
        }
        if (capturing) {
            FinLog.w(TAG, "startCapture: camera already started");
            return;
        }
        capturing = true;
        // The requested size is used as given, with 640x480 and 15 fps (rate capped at 60)
        // standing in for non-positive values; a real WebRTC camera capturer instead opens the
        // camera with the closest format it supports, so frames here always have exactly the asked
        // size.
        this.width = width > 0 ? width : 640;
        this.height = height > 0 ? height : 480;
        this.framerate = framerate > 0 ? Math.min(framerate, 60) : 15;
        this.frameOrientation = frameOrientation;
        cameraThread = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "CameraThread");
                thread.setDaemon(true);
                cameraThreadRef = thread;
                return thread;
            }
        });
        final CapturerObserver target = observer;
        FinLog.d(TAG, "startCapture " + deviceName + " " + this.width + "x" + this.height + "@" + this.framerate);
        cameraThread.execute(new Runnable() {
            @Override
            public void run() {
                target.onCapturerStarted(true);
            }
        });
        cameraThread.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                deliverFrame(target);
            }
        }, 1000 / this.framerate, 1000 / this.framerate, TimeUnit.MILLISECONDS);
    }

    private void deliverFrame(CapturerObserver target) {
        int frameWidth;
        int frameHeight;
        int rotation;
        synchronized (this) {
            if (!capturing) {
                return;
            }
            frameWidth = width;
            frameHeight = height;
            rotation = rotation();
        }
        byte[] data = new byte[frameWidth * frameHeight * 3 / 2];
        Arrays.fill(data, (byte) 128);
        NV21Buffer buffer = new NV21Buffer(data, frameWidth, frameHeight, null);
        try {
            target.onFrameCaptured(new VideoFrame(buffer, rotation, System.nanoTime()));
        } catch (RuntimeException e) {
            FinLog.e(TAG, "frame consumer failed: " + e);
        }
    }

    /** The frame orientation asked for, or the device's own mounting orientation. */
    private int rotation() {
        if (frameOrientation >= 0 && frameOrientation % 90 == 0) {
            return frameOrientation % 360;
        }
        return enumerator.isFrontFacing(deviceName) ? 270 : 90;
    }

    @Override
    public void stopCapture() {
        ScheduledExecutorService thread;
        synchronized (this) {
            if (!capturing) {
                return;
            }
            capturing = false;
            thread = cameraThread;
            cameraThread = null;
        }
        thread.shutdownNow();
        if (Thread.currentThread() != cameraThreadRef) {
            try {
                thread.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        FinLog.d(TAG, "stopCapture " + deviceName);
        CapturerObserver target = observer;
        if (target != null) {
            target.onCapturerStopped();
        }
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /** Moves to the other camera while capturing; reports the outcome on the camera thread. */
    @Override
    public void switchCamera(final CameraSwitchHandler handler) {
        ScheduledExecutorService thread;
        final boolean front;
        synchronized (this) {
            if (!capturing) {
                if (handler != null) {
                    handler.onCameraSwitchError("Camera switch failed: the camera is not running.");
                }
                return;
            }
            String[] names = enumerator.getDeviceNames();
            String next = deviceName;
            for (String name : names) {
                if (!name.equals(deviceName)) {
                    next = name;
                    break;
                }
            }
            if (next.equals(deviceName)) {
                if (handler != null) {
                    handler.onCameraSwitchError("No camera to switch to.");
                }
                return;
            }
            // Only the device name changes here; no camera is closed or reopened, so frame size
            // and timing carry on unchanged, whereas a real WebRTC camera capturer stops its
            // session and opens the other camera before reporting the switch.
            deviceName = next;
            front = enumerator.isFrontFacing(next);
            thread = cameraThread;
        }
        FinLog.d(TAG, "switchCamera -> " + deviceName);
        if (handler != null) {
            Runnable done = new Runnable() {
                @Override
                public void run() {
                    handler.onCameraSwitchDone(front);
                }
            };
            try {
                thread.execute(done);
            } catch (RejectedExecutionException e) {
                // Capture stopped meanwhile: the switch itself is done.
                done.run();
            }
        }
    }

    @Override
    public boolean isAreaFocusSupported() {
        return false;
    }

    @Override
    public boolean isAreaExposureSupported() {
        return false;
    }

    @Override
    public boolean startFocusOn(float x, float y) {
        return false;
    }

    @Override
    public boolean startExposureOn(float x, float y) {
        return false;
    }

    /** The size of the frames being delivered (0x0 before the first start). */
    @Override
    public synchronized Rect getAdaptedFrameSize() {
        return new Rect(0, 0, width, height);
    }
}
