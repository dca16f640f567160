/*
 * Camera work for the default stream runs as tasks on a single-thread scheduled executor, so
 * choosing a device, creating a capturer and starting or stopping capture never overlap. The
 * public start and switch calls post a task that resolves a device index and hands it to start().
 * start() either keeps the running capturer, restarts it for a new format, or replaces it for a
 * new device. Each start callback waits in a pending list until the capturer's started report
 * comes through the observer proxy, a timeout fires, or a stop or release gives up on it. Once
 * release() has been called, post refuses work, so start and switch calls fail at once with
 * CAMERA_IS_RELEASED.
 */
package cn.rongcloud.rtc.module.camera;

import android.content.Context;

import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.core.Camera1Enumerator;
import cn.rongcloud.rtc.core.CameraEnumerator;
import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.core.CapturerObserver;
import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.core.SurfaceTextureHelper;
import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Camera of the default video stream, over the media engine's Camera1 capturer. Every camera
 * operation runs in order on one camera thread of its own; the getters read state that thread
 * keeps. A start is answered when the capturer reports it started (or failed, or after a
 * timeout). The capturer's frames and events go to the observer the stream sets.
 */
public class CameraManagerImpl implements CameraManager {
    private static final String TAG = "CameraManagerImpl";
    /**
     * If the capturer has not reported a start within ten seconds, the timeout task stops the
     * capture and fails every waiting start with OPEN_CAMERA_FAILED.
     */
    private static final long START_TIMEOUT_MS = 10 * 1000;

    private final boolean mCaptureToTexture;
    private final EglBase.Context mEglContext;
    private final Context mContext;
    /**
     * The only thread for posted tasks and the start timeout, so the fields marked as
     * camera-thread-only need no locking.
     */
    private final ScheduledExecutorService mCameraThread;

    /**
     * These fields are volatile because they are written on one thread and read on others without
     * posting: by the getters, by the focus and exposure calls, and by the observer proxy.
     */
    private volatile CapturerObserver mCaptureObserver;
    private volatile boolean mReleased;
    private volatile boolean mCapturing;
    private volatile boolean mFrontCamera;
    private volatile int mDisplayOrientation = 0;
    private volatile int mFrameOrientation = -1;
    /**
     * Read directly by the focus and exposure methods on the caller's thread, next to mCapturing.
     */
    private volatile CameraVideoCapturer mCapturer;

    // Only touched on the camera thread.
    private CameraEnumerator mEnumerator;
    /**
     * Made lazily on the first capturer creation and shared by later capturers; only release()
     * disposes it.
     */
    private SurfaceTextureHelper mSurfaceTextureHelper;
    /** Device index the capturer was created for. */
    private int mCapturerIndex = -1;
    /** Device index the next start uses; -1 until a camera is chosen. */
    private int mSelectedIndex = -1;
    private int mHeight;
    private int mWidth;
    private int mFps;
    /**
     * Several callbacks can wait here when another start for the same running device and format
     * arrives before the first started report; answerPending answers all of them together.
     */
    private final List<IRCRTCResultDataCallback<Boolean>> mPendingStarts = new ArrayList<>();
    /**
     * The timeout armed by the latest startCapture; cancelled when the pending starts are
     * answered.
     */
    private ScheduledFuture<?> mStartTimeout;

    /**
     * The observer is read at each event, so setCaptureObserver can swap or clear it while
     * capturing. The started event is also posted to the camera thread so pending starts are
     * answered there.
     */
    private final CapturerObserver mObserverProxy = new CapturerObserver() {
        @Override
        public void onCapturerStarted(final boolean success) {
            // A local copy, so a concurrent setCaptureObserver(null) between the check and the
            // call cannot cause a null dereference.
            CapturerObserver observer = mCaptureObserver;
            if (observer != null) {
                observer.onCapturerStarted(success);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    onStarted(success);
                }
            });
        }

        @Override
        public void onCapturerStopped() {
            CapturerObserver observer = mCaptureObserver;
            if (observer != null) {
                observer.onCapturerStopped();
            }
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            CapturerObserver observer = mCaptureObserver;
            if (observer != null) {
                observer.onFrameCaptured(frame);
            }
        }
    };

    /**
     * @param isTexture  capture to an OES texture (true) or to NV21 buffers
     * @param eglContext shared EGL context of the capture texture
     * @param context    application context
     */
    public CameraManagerImpl(boolean isTexture, EglBase.Context eglContext, Context context) {
        mCaptureToTexture = isTexture;
        mEglContext = eglContext;
        mContext = context;
        // A daemon thread does not by itself keep the process alive if release() is never called.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "RCCameraManager");
                thread.setDaemon(true);
                return thread;
            }
        });
        // Without this policy, each cancelled start timeout would stay queued until its ten-second
        // delay ran out, and every restart would add another.
        executor.setRemoveOnCancelPolicy(true);
        mCameraThread = executor;
    }

    @Override
    public void setCaptureObserver(CapturerObserver observer) {
        mCaptureObserver = observer;
    }

    @Override
    public void startCamera(final int height, final int width, final int fps,
                            final IRCRTCResultDataCallback<Boolean> callback) {
        // post returns false after release or when the executor rejects the task; the callback
        // then fails synchronously on the caller's thread.
        if (!post(new Runnable() {
            @Override
            public void run() {
                String[] names = getDeviceNames();
                if (names.length == 0) {
                    fail(callback, RTCErrorCode.NO_CAMERA_DEVICE);
                    return;
                }
                // Reuses the last chosen camera. On the first start mSelectedIndex is -1, so
                // defaultIndex picks one; a stale index, such as 3 when only 2 devices remain,
                // falls back the same way.
                int index = mSelectedIndex;
                if (index < 0 || index >= names.length) {
                    index = defaultIndex(names);
                }
                start(index, height, width, fps, callback);
            }
        })) {
            fail(callback, RTCErrorCode.CAMERA_IS_RELEASED);
        }
    }

    @Override
    public void startCamera(final int cameraId, final int height, final int width, final int fps,
                            final IRCRTCResultDataCallback<Boolean> callback) {
        if (!post(new Runnable() {
            @Override
            public void run() {
                String[] names = getDeviceNames();
                if (names.length == 0) {
                    fail(callback, RTCErrorCode.NO_CAMERA_DEVICE);
                    return;
                }
                // Unlike the start without an id, an out-of-range id is an error, not a fallback
                // to the default camera.
                if (cameraId < 0 || cameraId >= names.length) {
                    FinLog.e(TAG, "startCamera: no camera " + cameraId + " of " + names.length);
                    fail(callback, RTCErrorCode.CAMERA_ID_NOT_AVAILABLE);
                    return;
                }
                start(cameraId, height, width, fps, callback);
            }
        })) {
            fail(callback, RTCErrorCode.CAMERA_IS_RELEASED);
        }
    }

    @Override
    public void switchCamera(final CameraVideoCapturer.CameraSwitchHandler handler) {
        if (!post(new Runnable() {
            @Override
            public void run() {
                final String[] names = getDeviceNames();
                // With fewer than two devices there is nothing to switch to, whether or not the
                // camera is capturing.
                if (names.length < 2) {
                    switchError(handler, "No camera to switch to");
                    return;
                }
                CameraVideoCapturer capturer = mCapturer;
                if (!mCapturing || capturer == null) {
                    // Not running: the next start uses the next camera.
                    int current = mSelectedIndex < 0 ? defaultIndex(names) : mSelectedIndex;
                    select((current + 1) % names.length, names);
                    switchDone(handler, mFrontCamera);
                    return;
                }
                // While capturing, the capturer switches devices itself. Its done callback is
                // re-posted so the index bookkeeping stays on the camera thread.
                capturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                    @Override
                    public void onCameraSwitchDone(final boolean isFrontCamera) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // The capturer moves on to the next device in the list.
                                mCapturerIndex = (mCapturerIndex + 1) % names.length;
                                mSelectedIndex = mCapturerIndex;
                                mFrontCamera = isFrontCamera;
                                FinLog.d(TAG, "switchCamera done, camera " + mCapturerIndex
                                        + " front=" + isFrontCamera);
                                switchDone(handler, isFrontCamera);
                            }
                        });
                    }

                    @Override
                    public void onCameraSwitchError(String errorDescription) {
                        FinLog.e(TAG, "switchCamera failed: " + errorDescription);
                        // The error goes straight to the handler, and the recorded indices stay
                        // unchanged.
                        switchError(handler, errorDescription);
                    }
                });
            }
        })) {
            switchError(handler, RTCErrorCode.CAMERA_IS_RELEASED.getReason());
        }
    }

    /**
     * needMirror is the preview mirror, which the stream's view applies; the capture itself is
     * never mirrored.
     */
    @Override
    public void switchCamera(final int cameraId, final boolean needMirror,
                             final CameraVideoCapturer.CameraSwitchHandler handler) {
        if (!post(new Runnable() {
            @Override
            public void run() {
                final String[] names = getDeviceNames();
                if (cameraId < 0 || cameraId >= names.length) {
                    FinLog.e(TAG, "switchCamera: no camera " + cameraId + " of " + names.length);
                    switchError(handler, RTCErrorCode.CAMERA_ID_NOT_AVAILABLE.getReason());
                    return;
                }
                FinLog.d(TAG, "switchCamera to " + cameraId + " needMirror=" + needMirror);
                // When not capturing, only the choice for the next start changes, and the handler
                // gets that camera's facing at once.
                if (!mCapturing) {
                    select(cameraId, names);
                    switchDone(handler, mFrontCamera);
                    return;
                }
                // Already on that device, so nothing restarts.
                if (cameraId == mCapturerIndex) {
                    switchDone(handler, mFrontCamera);
                    return;
                }
                // Switching to another device while capturing goes through start with the stored
                // format. That stops and drops the old capturer and opens the new one; the handler
                // is answered only when the new capture reports started, fails, or times out.
                start(cameraId, mHeight, mWidth, mFps, new IRCRTCResultDataCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean isFront) {
                        switchDone(handler, isFront != null && isFront);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        switchError(handler, errorCode.getReason());
                    }
                });
            }
        })) {
            switchError(handler, RTCErrorCode.CAMERA_IS_RELEASED.getReason());
        }
    }

    @Override
    public void stopCamera() {
        // After release nothing is posted, so the call has no effect.
        post(new Runnable() {
            @Override
            public void run() {
                // A start still waiting for the capturer is given up.
                answerPending(false, RTCErrorCode.OPEN_CAMERA_FAILED);
                stopCapture();
            }
        });
    }

    @Override
    public void restartCamera(final int height, final int width, final int fps) {
        post(new Runnable() {
            @Override
            public void run() {
                // The format is stored even when not capturing. switchCamera by id and
                // restartIfCapturing use it, and start compares against it to detect a format
                // change.
                mHeight = height;
                mWidth = width;
                mFps = fps;
                restartIfCapturing();
            }
        });
    }

    @Override
    public boolean isCapturing() {
        return mCapturing;
    }

    /**
     * Takes effect at once when the camera runs (the capture restarts), else at the next start.
     */
    @Override
    public void setCameraDisplayOrientation(final int orientation) {
        // The comparison and the write happen on the caller's thread. The restart is posted behind
        // any queued camera work, and startCapture reads the new value from the volatile field.
        if (mDisplayOrientation == orientation) {
            return;
        }
        mDisplayOrientation = orientation;
        post(new Runnable() {
            @Override
            public void run() {
                restartIfCapturing();
            }
        });
    }

    /**
     * Takes effect at once when the camera runs (the capture restarts), else at the next start.
     * -1 leaves the frame rotation to the device orientation.
     */
    @Override
    public void setFrameOrientation(final int orientation) {
        // -1 is also the initial value, so passing -1 before any other value returns here without
        // a restart.
        if (mFrameOrientation == orientation) {
            return;
        }
        mFrameOrientation = orientation;
        post(new Runnable() {
            @Override
            public void run() {
                restartIfCapturing();
            }
        });
    }

    @Override
    public boolean isFrontCamera() {
        return mFrontCamera;
    }

    @Override
    public boolean isCameraFocusSupported() {
        CameraVideoCapturer capturer = mCapturer;
        // False whenever not capturing, without calling into the capturer; the same rule holds for
        // the three methods below.
        return mCapturing && capturer != null && capturer.isAreaFocusSupported();
    }

    @Override
    public boolean isCameraExposurePositionSupported() {
        CameraVideoCapturer capturer = mCapturer;
        return mCapturing && capturer != null && capturer.isAreaExposureSupported();
    }

    @Override
    public boolean setCameraExposurePositionInPreview(float x, float y) {
        CameraVideoCapturer capturer = mCapturer;
        return mCapturing && capturer != null && capturer.startExposureOn(x, y);
    }

    @Override
    public boolean setCameraFocusPositionInPreview(float x, float y) {
        CameraVideoCapturer capturer = mCapturer;
        return mCapturing && capturer != null && capturer.startFocusOn(x, y);
    }

    /**
     * Stops the camera and ends the camera thread; later calls fail with CAMERA_IS_RELEASED.
     */
    @Override
    public void release() {
        // mReleased is set only after posting, so post still accepts this release task; later
        // posts are refused.
        if (mReleased) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                stopCapture();
                // Stopping comes first. A start still waiting for the capturer then gets
                // CAMERA_IS_RELEASED rather than OPEN_CAMERA_FAILED, and its timeout is cancelled.
                answerPending(false, RTCErrorCode.CAMERA_IS_RELEASED);
                mCapturer = null;
                mCapturerIndex = -1;
                if (mSurfaceTextureHelper != null) {
                    try {
                        mSurfaceTextureHelper.dispose();
                    } catch (Exception e) {
                        FinLog.e(TAG, "dispose SurfaceTextureHelper: " + e);
                    }
                    mSurfaceTextureHelper = null;
                }
                mCaptureObserver = null;
                // Tasks queued before this one still run after shutdown; later execute calls are
                // rejected, which post turns into false.
                mCameraThread.shutdown();
                FinLog.d(TAG, "released");
            }
        });
        mReleased = true;
    }

    // ---------------- camera thread ----------------

    /**
     * Starts device index with the given format; the callback gets the front flag once the
     * capturer reports it started.
     */
    private void start(int index, int height, int width, int fps, IRCRTCResultDataCallback<Boolean> callback) {
        String[] names = getDeviceNames();
        // Compared before the fields are overwritten, so it tells whether the caller's format
        // differs from the last one used.
        boolean sameFormat = height == mHeight && width == mWidth && fps == mFps;
        mHeight = height;
        mWidth = width;
        mFps = fps;
        select(index, names);
        // Same running device and format: no restart, and the callback is answered at once unless
        // starts are still waiting, in which case it joins them. Same device with a new format:
        // capture stops and restarts on the kept capturer. Another device: the old capturer is
        // stopped and dropped, and a new one is created below.
        if (mCapturing && mCapturer != null && index == mCapturerIndex) {
            if (sameFormat) {
                if (mPendingStarts.isEmpty()) {
                    succeed(callback, mFrontCamera);
                } else {
                    mPendingStarts.add(callback);
                }
                return;
            }
            stopCapture();
        } else if (mCapturer != null && index != mCapturerIndex) {
            stopCapture();
            mCapturer = null;
            mCapturerIndex = -1;
        }
        if (mCapturer == null) {
            // An exception from creation or initialize counts as a failed open, like a null
            // result; the capturer is kept only after initialize returns.
            CameraVideoCapturer capturer = null;
            try {
                capturer = getEnumerator().createCapturer(names[index], null);
                if (capturer != null) {
                    // The capturer gets the proxy, not the stream observer, so its started report
                    // can also answer pending starts. The surface helper is null if it could not
                    // be made.
                    capturer.initialize(getSurfaceTextureHelper(), mContext, mObserverProxy);
                }
            } catch (Exception e) {
                FinLog.e(TAG, "open camera " + names[index] + " failed: " + e);
                capturer = null;
            }
            if (capturer == null) {
                fail(callback, RTCErrorCode.OPEN_CAMERA_FAILED);
                return;
            }
            mCapturer = capturer;
            mCapturerIndex = index;
        }
        // A null callback is not stored; succeed and fail would skip it anyway.
        if (callback != null) {
            mPendingStarts.add(callback);
        }
        startCapture();
    }

    private void startCapture() {
        CameraVideoCapturer capturer = mCapturer;
        if (capturer == null) {
            return;
        }
        // A restart replaces the earlier timeout, so only one timeout runs, measured from the
        // latest startCapture.
        if (mStartTimeout != null) {
            mStartTimeout.cancel(false);
        }
        mStartTimeout = mCameraThread.schedule(new Runnable() {
            @Override
            public void run() {
                // Cleared before answering, so answerPending does not try to cancel this running
                // task.
                mStartTimeout = null;
                if (!mPendingStarts.isEmpty()) {
                    FinLog.e(TAG, "camera did not report a start in time");
                    stopCapture();
                    answerPending(false, RTCErrorCode.OPEN_CAMERA_FAILED);
                }
            }
        }, START_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        FinLog.d(TAG, "startCapture " + mWidth + "x" + mHeight + "@" + mFps + " camera " + mCapturerIndex
                + " display=" + mDisplayOrientation + " frame=" + mFrameOrientation);
        // Set before the call, so a stop or restart that arrives before the started report still
        // stops the capturer. If the call throws, the flag is cleared and answerPending fails the
        // waiting starts and cancels the timeout.
        mCapturing = true;
        try {
            capturer.startCapture(mHeight, mWidth, mFps, mDisplayOrientation, mFrameOrientation);
        } catch (Exception e) {
            FinLog.e(TAG, "startCapture failed: " + e);
            mCapturing = false;
            answerPending(false, RTCErrorCode.OPEN_CAMERA_FAILED);
        }
    }

    private void stopCapture() {
        CameraVideoCapturer capturer = mCapturer;
        // The capturer's stopCapture is called only for a running capture; otherwise the flag is
        // just cleared.
        if (!mCapturing || capturer == null) {
            mCapturing = false;
            return;
        }
        mCapturing = false;
        try {
            capturer.stopCapture();
        } catch (Exception e) {
            FinLog.e(TAG, "stopCapture failed: " + e);
        }
        FinLog.d(TAG, "stopCapture");
    }

    /**
     * Restarts the kept capturer with the current format and orientations and arms a new timeout.
     * No callback is answered unless a start is still pending.
     */
    private void restartIfCapturing() {
        if (mCapturing && mCapturer != null) {
            stopCapture();
            startCapture();
        }
    }

    /**
     * A failed start clears mCapturing. A later start with the same device and format therefore
     * starts the capture again instead of reporting success at once.
     */
    private void onStarted(boolean success) {
        if (!success) {
            FinLog.e(TAG, "camera failed to start");
            mCapturing = false;
        }
        answerPending(success, RTCErrorCode.OPEN_CAMERA_FAILED);
    }

    private void answerPending(boolean success, RTCErrorCode errorCode) {
        if (mStartTimeout != null) {
            mStartTimeout.cancel(false);
            mStartTimeout = null;
        }
        // Copied and cleared before any callback runs, so starts those callbacks lead to are
        // collected in a fresh list and are not answered in this round.
        List<IRCRTCResultDataCallback<Boolean>> callbacks = new ArrayList<>(mPendingStarts);
        mPendingStarts.clear();
        for (IRCRTCResultDataCallback<Boolean> callback : callbacks) {
            if (success) {
                // Success reports mFrontCamera, the facing that select recorded for the device
                // last chosen.
                succeed(callback, mFrontCamera);
            } else {
                fail(callback, errorCode);
            }
        }
    }

    /**
     * mSelectedIndex is set even for an out-of-range index. The facing is updated only for a valid
     * index, and keeps its old value if the enumerator throws.
     */
    private void select(int index, String[] names) {
        mSelectedIndex = index;
        if (index >= 0 && index < names.length) {
            try {
                mFrontCamera = getEnumerator().isFrontFacing(names[index]);
            } catch (Exception e) {
                FinLog.e(TAG, "isFrontFacing: " + e);
            }
        }
    }

    /** The first front camera, else the first camera. */
    private int defaultIndex(String[] names) {
        // A device whose facing cannot be read counts as not front. Example: back at 0 and front
        // at 1 gives 1; with no front camera the result is 0.
        for (int i = 0; i < names.length; i++) {
            try {
                if (getEnumerator().isFrontFacing(names[i])) {
                    return i;
                }
            } catch (Exception e) {
                FinLog.e(TAG, "isFrontFacing: " + e);
            }
        }
        return 0;
    }

    private String[] getDeviceNames() {
        try {
            String[] names = getEnumerator().getDeviceNames();
            // Null or an exception yields an empty list, which start calls report as
            // NO_CAMERA_DEVICE and switch calls as an error.
            return names == null ? new String[0] : names;
        } catch (Exception e) {
            FinLog.e(TAG, "getDeviceNames: " + e);
            return new String[0];
        }
    }

    /**
     * The capture surface, made once; a failure is logged and the capturer gets null.
     */
    private SurfaceTextureHelper getSurfaceTextureHelper() {
        // A failed create leaves the field null, so the next capturer creation tries again.
        if (mSurfaceTextureHelper == null) {
            try {
                mSurfaceTextureHelper = SurfaceTextureHelper.create("RCCaptureThread", mEglContext);
            } catch (Throwable e) {
                FinLog.e(TAG, "create SurfaceTextureHelper failed: " + e);
            }
        }
        return mSurfaceTextureHelper;
    }

    private CameraEnumerator getEnumerator() {
        if (mEnumerator == null) {
            // Created on first use, on the camera thread, with the texture flag passed to the
            // constructor.
            mEnumerator = new Camera1Enumerator(mCaptureToTexture);
        }
        return mEnumerator;
    }

    // ---------------- helpers ----------------

    /**
     * Runs the task on the camera thread; false once released.
     */
    private boolean post(Runnable task) {
        // The flag stops work after release(); the catch covers the executor having been shut
        // down.
        if (mReleased) {
            return false;
        }
        try {
            mCameraThread.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    /**
     * These four helpers tolerate a null callback or handler. They run on the camera thread,
     * except when post fails, when they run on the caller's thread.
     */
    private static void succeed(IRCRTCResultDataCallback<Boolean> callback, boolean isFront) {
        if (callback != null) {
            callback.onSuccess(isFront);
        }
    }

    private static void fail(IRCRTCResultDataCallback<Boolean> callback, RTCErrorCode errorCode) {
        if (callback != null) {
            callback.onFailed(errorCode);
        }
    }

    private static void switchDone(CameraVideoCapturer.CameraSwitchHandler handler, boolean isFront) {
        if (handler != null) {
            handler.onCameraSwitchDone(isFront);
        }
    }

    private static void switchError(CameraVideoCapturer.CameraSwitchHandler handler, String description) {
        if (handler != null) {
            handler.onCameraSwitchError(description);
        }
    }
}
