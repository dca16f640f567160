/*
 * Wraps a CameraManager as a publishable video output stream. Start, switch and stop calls go to
 * the manager, and their results are reported, passed to RTCEngineImpl's resource bookkeeping and
 * handed to the caller's callback. The manager calls back into this object as its capture
 * observer. Each captured frame goes first through an optional frame listener that may replace its
 * texture or NV21 data, then to the parent stream, then to an attached tiny stream that gets the
 * same frame. Preview mirroring depends on both the user's mirror flag and whether the active
 * camera faces front. After release() the manager is null, so camera calls fail with
 * CAMERA_IS_RELEASED or return false instead of acting.
 */
package cn.rongcloud.rtc.center.stream;

import android.opengl.Matrix;

import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCVideoOutputFrameListener;
import cn.rongcloud.rtc.api.callback.IRCRTCVideoSource;
import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.base.RCRTCParamsType.RCRTCVideoFps;
import cn.rongcloud.rtc.base.RCRTCParamsType.RCRTCVideoResolution;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RCRTCVideoFrame;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.NV21Buffer;
import cn.rongcloud.rtc.core.OesToRgbFilter;
import cn.rongcloud.rtc.core.RendererCommon;
import cn.rongcloud.rtc.core.TextureBufferImpl;
import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.module.camera.CameraManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;

public class RCCameraOutputStreamImpl extends RCVideoOutStreamImpl implements RCRTCCameraOutputStream {
    private static final String TAG_3 = "RCCameraOutputStreamImpl";
    /**
     * Set in the constructor and nulled only by release(). Most methods null-check it, and that
     * check is how a released stream is detected.
     */
    private CameraManager mCameraManager;
    /**
     * Read once per captured frame; while it is null, frames pass through unchanged.
     */
    private IRCRTCVideoOutputFrameListener mVideoFrameListener;
    private OesToRgbFilter mOesToRgbFilter;
    /**
     * The user's wish to mirror the preview; it takes effect only while the front camera is
     * active.
     */
    private boolean mPreviewMirror = true; // preview need mirror, default is true
    /**
     * A secondary low-resolution stream that is fed the same frames; it is attached and cleared on
     * the engine thread.
     */
    private RCTinyVideoOutStream mTinyVideoOutStream;
    /**
     * Default tiny-stream settings, 180x240 at 15 fps with a 120 to 240 rate range;
     * setTinyVideoConfig replaces them.
     */
    protected RCRTCVideoStreamConfig tinyVideoStreamConfig = RCRTCVideoStreamConfig.Builder.create()
            .setMinRate(120)
            .setMaxRate(240)
            .setVideoFps(RCRTCVideoFps.Fps_15)
            .setVideoResolution(RCRTCVideoResolution.RESOLUTION_180_240)
            .build();
    /**
     * Per-frame scratch state, overwritten on every captured frame and reused rather than
     * reallocated.
     */
    private TextureBufferImpl textureBuffer;
    private RCRTCVideoFrame mVideoFrame;
    private RCRTCVideoFrame tmpVideoFrame;
    private NV21Buffer nv21Buffer;

    /**
     * Registers itself as the manager's capture observer, so capture start, stop and frames arrive
     * here. The stream starts DISABLED until a successful camera start updates the resource.
     */
    public RCCameraOutputStreamImpl(String streamId, CameraManager mCameraManager) {
        super("RongCloudRTC", streamId);
        this.mCameraManager = mCameraManager;
        this.mCameraManager.setCaptureObserver(this);
        setResourceState(RCRTCResourceState.DISABLED);
    }

    /**
     * Starts the default camera with the stream's current size and fps, passing height before
     * width. On success the mirror is applied for the reported facing and the resource is updated
     * before the caller is told; the callback's Boolean says whether the camera faces front.
     */
    @Override
    public void startCamera(final IRCRTCResultDataCallback<Boolean> cameraCallback) {
        ReportUtil.appTask(ReportUtil.TAG.STARTCAPTURE, "cameraId", -1);
        if (mCameraManager == null) {
            ReportUtil.appError(ReportUtil.TAG.STARTCAPTURE, RTCErrorCode.CAMERA_IS_RELEASED);
            RTCEngineImpl.getInstance().onFailedCallback(RTCErrorCode.CAMERA_IS_RELEASED, cameraCallback);
            return;
        }
        mCameraManager.startCamera(getHeight(), getWidth(), getVideoFps().getFps(),
                new IRCRTCResultDataCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean isFront) {
                        ReportUtil.appRes(ReportUtil.TAG.STARTCAPTURE, "isFront", isFront);
                        interiorSetPreviewMirror(isFront);
                        RTCEngineImpl.getInstance().modifyResource(RCCameraOutputStreamImpl.this, false);
                        RTCEngineImpl.getInstance().onSuccessCallback(isFront, cameraCallback);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.appError(ReportUtil.TAG.STARTCAPTURE, errorCode);
                        RTCEngineImpl.getInstance().onFailedCallback(errorCode, cameraCallback);
                    }
                });
    }

    /**
     * Also mutes the tiny stream. The field is read once into a local, so the null check and the
     * call use the same reference.
     */
    @Override
    public synchronized void mute(boolean mute) {
        super.mute(mute);
        RCTinyVideoOutStream tinyVideoOutStream = mTinyVideoOutStream;
        if (tinyVideoOutStream != null) {
            tinyVideoOutStream.mute(mute);
        }
    }

    /**
     * Opens a specific camera and stores needMirror first, so the mirror applied on success uses
     * the new setting. Unlike the other overload, the caller's success callback runs before the
     * mirror and resource update.
     */
    @Override
    public void startCamera(int cameraId, boolean needMirror, final IRCRTCResultDataCallback<Boolean> cameraCallback) {
        ReportUtil.appTask(ReportUtil.TAG.STARTCAPTURE, "cameraId", cameraId);
        if (mCameraManager == null) {
            ReportUtil.appError(ReportUtil.TAG.STARTCAPTURE, RTCErrorCode.CAMERA_IS_RELEASED);
            RTCEngineImpl.getInstance().onFailedCallback(RTCErrorCode.CAMERA_IS_RELEASED, cameraCallback);
            return;
        }
        setPreviewMirror(needMirror);
        mCameraManager.startCamera(cameraId,
                getHeight(),
                getWidth(),
                getVideoFps().getFps(),
                new IRCRTCResultDataCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean isFront) {
                        ReportUtil.appRes(ReportUtil.TAG.STARTCAPTURE, "isFront", isFront);
                        RTCEngineImpl.getInstance().onSuccessCallback(isFront, cameraCallback);
                        interiorSetPreviewMirror(isFront);
                        RTCEngineImpl.getInstance().modifyResource(RCCameraOutputStreamImpl.this, false);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.appError(ReportUtil.TAG.STARTCAPTURE, errorCode);
                        RTCEngineImpl.getInstance().onFailedCallback(errorCode, cameraCallback);
                    }
                });
    }

    /**
     * Without a manager the error is posted through the engine's callback path rather than invoked
     * directly, the same way switch results are delivered.
     */
    @Override
    public void switchCamera(final CameraVideoCapturer.CameraSwitchHandler handler) {
        ReportUtil.appTask(ReportUtil.TAG.SWITCHCAMERA, "cameraId", -1);
        if (mCameraManager != null) {
            mCameraManager.switchCamera(createCameraSwitchHandler(handler));
        } else {
            ReportUtil.appError(ReportUtil.TAG.SWITCHCAMERA, RTCErrorCode.CAMERA_IS_RELEASED);
            if (handler != null) {
                RTCEngineImpl.getInstance().postCallback(new Runnable() {
                    @Override
                    public void run() {
                        handler.onCameraSwitchError(RTCErrorCode.CAMERA_IS_RELEASED.getReason());
                    }
                });
            }
        }
    }

    /**
     * Same flow as the other overload, but the explicit camera id and mirror request are passed
     * through to the manager.
     */
    @Override
    public void switchCamera(int cameraId, boolean needMirror, final CameraVideoCapturer.CameraSwitchHandler handler) {
        ReportUtil.appTask(ReportUtil.TAG.SWITCHCAMERA, "cameraId", -1);
        if (mCameraManager != null) {
            mCameraManager.switchCamera(cameraId, needMirror, createCameraSwitchHandler(handler));
        } else {
            ReportUtil.appError(ReportUtil.TAG.SWITCHCAMERA, RTCErrorCode.CAMERA_IS_RELEASED);
            if (handler != null) {
                RTCEngineImpl.getInstance().postCallback(new Runnable() {
                    @Override
                    public void run() {
                        handler.onCameraSwitchError(RTCErrorCode.CAMERA_IS_RELEASED.getReason());
                    }
                });
            }
        }
    }

    /**
     * Wraps the caller's handler so results are reported and delivered through postCallback; a
     * null handler is allowed, and then only the reporting and mirror update happen. After a
     * successful switch the mirror is recomputed for the new facing: going from front to back
     * turns mirroring off even while mPreviewMirror is true.
     */
    private CameraVideoCapturer.CameraSwitchHandler createCameraSwitchHandler(final CameraVideoCapturer.CameraSwitchHandler handler) {
        return new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(final boolean isFrontCamera) {
                ReportUtil.appRes(ReportUtil.TAG.SWITCHCAMERA, "code|isFront", 0, isFrontCamera);
                if (handler != null) {
                    RTCEngineImpl.getInstance().postCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onCameraSwitchDone(isFrontCamera);
                        }
                    });
                }
                interiorSetPreviewMirror(isFrontCamera);
            }

            @Override
            public void onCameraSwitchError(final String errorDescription) {
                // Switch errors carry only a description, so they are reported under the
                // UnknownError code.
                ReportUtil.appError(ReportUtil.TAG.SWITCHCAMERA, "code|desc", RTCErrorCode.UnknownError.getValue(),
                        errorDescription);
                if (handler != null) {
                    RTCEngineImpl.getInstance().postCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onCameraSwitchError(errorDescription);
                        }
                    });
                }
            }
        };
    }

    /**
     * Passes true to modifyResource where a successful start passes false, matching the "disable"
     * status reported here.
     */
    @Override
    public void stopCamera() {
        if (mCameraManager != null) {
            ReportUtil.appStatus(ReportUtil.TAG.STOPCAPTURE, "disable", true);
            mCameraManager.stopCamera();
            RTCEngineImpl.getInstance().modifyResource(this, true);
        } else {
            FinLog.e(TAG_3, "stopCamera: CameraManager is Null");
        }
    }

    @Override
    public void setVideoFrameListener(IRCRTCVideoOutputFrameListener videoFrameListener) {
        mVideoFrameListener = videoFrameListener;
    }

    /**
     * Reapplies the mirror, because a newly attached view gets no mirror setting from this stream
     * otherwise.
     */
    @Override
    public synchronized void setVideoView(RCRTCVideoView view) {
        super.setVideoView(view);
        interiorSetPreviewMirror(isFrontCamera());
    }

    /**
     * Stored even when no view is set; it is applied when setVideoView or a camera start later
     * calls interiorSetPreviewMirror.
     */
    @Override
    public void setPreviewMirror(boolean mirror) {
        mPreviewMirror = mirror;
        interiorSetPreviewMirror(isFrontCamera());
    }

    /**
     * The parameter is the camera's front flag, not the user's mirror setting. setPreviewMirror
     * and setVideoView pass the current isFrontCamera() value.
     */
    private void interiorSetPreviewMirror(boolean isFront) {
        // A view set later gets its mirror through setVideoView. Front camera with mPreviewMirror
        // true gives a mirrored view, while the back camera is never mirrored.
        if (mVideoView != null) {
            mVideoView.setMirror(isFront && mPreviewMirror);
        }
    }

    @Override
    public boolean isPreviewMirror() {
        return mPreviewMirror;
    }

    /**
     * Returns early when the config is null or keeps both resolution and fps, so a change of
     * bitrate alone is not applied. Otherwise the parent stores the config, the track's source
     * adapts its output format, the camera may restart, and the engine is told the video size
     * changed.
     */
    @Override
    public void setVideoConfig(RCRTCVideoStreamConfig builder) {
        RCRTCVideoResolution oldResolution = this.videoStreamConfig.getVideoResolution();
        RCRTCVideoFps oldVideoFps = this.videoStreamConfig.getVideoFps();
        if (builder == null || (builder.getVideoResolution() == oldResolution && builder.getVideoFps() == oldVideoFps)) {
            FinLog.e(TAG_3, "RCRTCVideoStreamConfig is null or is the same with previous settings");
            return;
        }
        super.setVideoConfig(builder);
        RCRTCVideoResolution newResolution = this.videoStreamConfig.getVideoResolution();
        RCRTCVideoFps newVideoFps = this.videoStreamConfig.getVideoFps();
        MediaStreamTrack track = this.track;
        // For example, going from 480x640 to 720x1280 at the same fps adapts the source here and,
        // while capturing, also restarts the camera below because the height grows.
        if (oldResolution != newResolution || oldVideoFps != newVideoFps) {
            if (track != null && track instanceof VideoTrack) {
                ((VideoTrack) track)
                        .getVideoSource()
                        .adaptOutputFormat(getHeight(), getWidth(), getVideoFps().getFps());
            }
        }

        // The camera is restarted only while capturing, when the new size is larger in either
        // dimension or the fps changes. A smaller size is
        // handled by the source's adaptOutputFormat alone. For example, going from 480x640 down to
        // 360x480 at the same fps needs no restart.
        if (isCapturing() && ((oldResolution.getHeight() < newResolution.getHeight() || oldResolution.getWidth() < newResolution
                .getWidth()) || (oldVideoFps != newVideoFps))) {
            // restart the camera when the new size is larger than before or the fps changed
            mCameraManager.restartCamera(getHeight(), getWidth(), getVideoFps().getFps());
        }
        // Runs whenever the early-return guard was passed, whether or not the camera was
        // restarted.
        RTCEngineImpl.getInstance().changeVideoSize();
    }

    /**
     * Returns false after release, because the manager is gone.
     */
    public boolean isCapturing() {
        if (mCameraManager != null) {
            return mCameraManager.isCapturing();
        }
        return false;
    }

    /**
     * Forwarded only while the manager exists; after release the call does nothing.
     */
    @Override
    public void setCameraDisplayOrientation(int orientation) {
        if (mCameraManager != null) {
            mCameraManager.setCameraDisplayOrientation(orientation);
        }
    }

    @Override
    public void setFrameOrientation(int orientation) {
        if (mCameraManager != null) {
            mCameraManager.setFrameOrientation(orientation);
        }
    }

    /**
     * Returns false after release, so any mirror computed from it turns off.
     */
    @Override
    public boolean isFrontCamera() {
        if (mCameraManager != null) {
            return mCameraManager.isFrontCamera();
        }
        return false;
    }

    /**
     * Only toggles an engine-wide flag; the tiny stream itself is attached later through
     * setTinyVideoOutStream.
     */
    @Override
    public void enableTinyStream(boolean enable) {
        RTCEngineImpl.getInstance().setEnableTinyStream(enable);
    }

    /**
     * Returns false and keeps the old config when the new one is null or has the same resolution
     * and fps. Otherwise it stores the config and pushes it at once to an attached tiny stream; a
     * tiny stream attached later receives only its resolution.
     */
    @Override
    public boolean setTinyVideoConfig(RCRTCVideoStreamConfig builder) {
        RCRTCVideoResolution currResolution = tinyVideoStreamConfig.getVideoResolution();
        if (builder == null || (builder.getVideoResolution() == currResolution
                && builder.getVideoFps() == tinyVideoStreamConfig.getVideoFps())) {
            FinLog.e(TAG_3, "RCRTCVideoStreamConfig is null or is the same with previous settings");
            return false;
        }
        tinyVideoStreamConfig = builder;
        if (mTinyVideoOutStream != null) {
            mTinyVideoOutStream.setVideoConfig(builder);
        }
        return true;
    }

    @Override
    public RCRTCVideoStreamConfig getTinyVideoConfig() {
        return tinyVideoStreamConfig;
    }

    @Override
    public boolean isCameraFocusSupported() {
        if (mCameraManager != null) {
            return mCameraManager.isCameraFocusSupported();
        }
        return false;
    }

    @Override
    public boolean isCameraExposurePositionSupported() {
        if (mCameraManager != null) {
            return mCameraManager.isCameraExposurePositionSupported();
        }
        return false;
    }

    @Override
    public boolean setCameraExposurePositionInPreview(float x, float y) {
        if (mCameraManager != null) {
            return mCameraManager.setCameraExposurePositionInPreview(x, y);
        }
        return false;
    }

    @Override
    public boolean setCameraFocusPositionInPreview(float x, float y) {
        if (mCameraManager != null) {
            return mCameraManager.setCameraFocusPositionInPreview(x, y);
        }
        return false;
    }

    /**
     * Order matters: resetStream still needs the manager to stop capture, so it runs before the
     * manager is released and nulled. Afterwards, start calls report CAMERA_IS_RELEASED.
     */
    @Override
    public void release() {
        super.release();
        resetStream();
        if (mCameraManager != null) {
            mCameraManager.release();
            mCameraManager = null;
        }
        if (mOesToRgbFilter != null) {
            mOesToRgbFilter.destroy();
            mOesToRgbFilter = null;
        }
        track = null;
    }

    /**
     * Must run on the engine thread, which is checked first. It drops the frame listener and the
     * tiny stream, so later frames reach only the parent, then stops capture; the manager must
     * still be set here.
     */
    public void resetStream() {
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        mVideoFrameListener = null;
        mTinyVideoOutStream = null;
        mCameraManager.stopCamera();
    }


    /**
     * Capture events are forwarded so the tiny stream follows the same capture state as this
     * stream.
     */
    @Override
    public void onCapturerStarted(boolean success) {
        super.onCapturerStarted(success);
        if (mTinyVideoOutStream != null) {
            mTinyVideoOutStream.onCapturerStarted(success);
        }
    }

    @Override
    public void onCapturerStopped() {
        super.onCapturerStopped();
        if (mTinyVideoOutStream != null) {
            mTinyVideoOutStream.onCapturerStopped();
        }
    }

    /**
     * The listener runs first, so both the parent and the tiny stream see any texture or data it
     * put in place of the original.
     */
    @Override
    public void onFrameCaptured(VideoFrame frame) {
        onProcessVideoFrame(mVideoFrameListener, frame);
        super.onFrameCaptured(frame);
        if (mTinyVideoOutStream != null) {
            /**
             * 不需要像非小流那样处理VideoFrame,
             * 因为已经处理过一次了，下一次拿到的就是已经处理过的VideoFrame
             */
            mTinyVideoOutStream.onFrameCaptured(frame);
        }
    }

    /**
     * Hands a captured frame to the listener as an RCRTCVideoFrame. When the listener returns a
     * frame, its result is written back into the captured buffer in place. Buffers of other types
     * pass through untouched.
     */
    private void onProcessVideoFrame(IRCRTCVideoOutputFrameListener videoFrameListener, VideoFrame frame) {
        if (videoFrameListener == null) {
            return;
        }
        if (frame.getBuffer() instanceof TextureBufferImpl) {
            textureBuffer = (TextureBufferImpl) frame.getBuffer();
            if (textureBuffer == null) {
                FinLog.e(TAG_3, "TextureBufferImpl is empty !");
                return;
            }

            // The filter is built lazily on the first texture frame and kept until release(), so
            // it runs on whichever thread delivers frames.
            if (mOesToRgbFilter == null) {
                mOesToRgbFilter = new OesToRgbFilter();
                mOesToRgbFilter.init();
            }
            // Called on every frame so that a new resolution after a camera restart is picked up.
            mOesToRgbFilter.onSizeChanged(textureBuffer.getWidth(), textureBuffer.getHeight());
            // The filter draws the camera texture into an RGB texture, whose id is what the
            // listener receives.
            int rgbTextureId = mOesToRgbFilter
                    .drawTexture(textureBuffer.getTextureId(), textureBuffer.getOriginalMatrix());
            if (mVideoFrame == null) {
                mVideoFrame = new RCRTCVideoFrame();
            }
            mVideoFrame.setTextureId(rgbTextureId);
            mVideoFrame.setWidth(textureBuffer.getWidth());
            mVideoFrame.setHeight(textureBuffer.getHeight());
            mVideoFrame.setRotation(frame.getRotation());
            mVideoFrame.setTimestamp(frame.getTimestampNs());
            mVideoFrame.setTextureType(RCRTCVideoFrame.Type.RGB);
            mVideoFrame.setTransformMatrix(textureBuffer.getOriginalMatrix());
            tmpVideoFrame = videoFrameListener.processVideoFrame(mVideoFrame);
            if (tmpVideoFrame != null) {
                // The listener's texture replaces the camera's. The buffer's matrix array is reset
                // to identity in place and its type becomes RGB, so downstream consumers sample
                // the returned texture without the camera's transform.
                Matrix.setIdentityM(textureBuffer.getOriginalMatrix(), 0);
                textureBuffer.setTransformMatrix(
                        RendererCommon.convertMatrixToAndroidGraphicsMatrix(textureBuffer.getOriginalMatrix()));
                textureBuffer.setType(VideoFrame.TextureBuffer.Type.RGB);
                textureBuffer.setTextureId(tmpVideoFrame.getTextureId());
            }
        } else if (frame.getBuffer() instanceof NV21Buffer) {
            nv21Buffer = (NV21Buffer) frame.getBuffer();
            if (nv21Buffer == null) {
                FinLog.e(TAG_3, "NV21Buffer is empty !");
                return;
            }
            if (mVideoFrame == null) {
                mVideoFrame = new RCRTCVideoFrame();
            }
            // A texture id of -1 marks the frame as carrying raw NV21 bytes rather than a texture.
            mVideoFrame.setTextureId(-1);
            mVideoFrame.setData(nv21Buffer.getData());
            mVideoFrame.setWidth(nv21Buffer.getWidth());
            mVideoFrame.setHeight(nv21Buffer.getHeight());
            mVideoFrame.setRotation(frame.getRotation());
            mVideoFrame.setTimestamp(frame.getTimestampNs());
            tmpVideoFrame = videoFrameListener.processVideoFrame(mVideoFrame);
            // Only the byte array is swapped; width and height stay those of the captured buffer,
            // so the returned data is used at that same size.
            if (tmpVideoFrame != null) {
                nv21Buffer.setData(tmpVideoFrame.getData());
            }
        }
    }

    /**
     * Returns true in every case for the camera stream.
     */
    @Override
    public boolean isPreserved() {
        return true;
    }

    /**
     * Final and empty, so neither callers nor subclasses can replace the camera as this stream's
     * source.
     */
    @Override
    public final void setSource(IRCRTCVideoSource source) {
    }

    /**
     * Must run on the engine thread. Only the tiny config's resolution is applied when a stream is
     * attached, and passing null detaches the tiny stream.
     */
    public void setTinyVideoOutStream(RCTinyVideoOutStream tinyVideoOutStream) {
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        mTinyVideoOutStream = tinyVideoOutStream;
        if (mTinyVideoOutStream != null) {
            mTinyVideoOutStream.setResolution(genTinyStreamConfig().getVideoResolution());
        }
    }

    /**
     * Uses the stored tiny config when there is one; otherwise it derives a config from the main
     * resolution, using that resolution's own bitrate range.
     */
    private RCRTCVideoStreamConfig genTinyStreamConfig() {
        if (tinyVideoStreamConfig == null) {
            RCRTCVideoResolution resolution = ginTinyResolution(this.videoStreamConfig.getVideoResolution());
            RCRTCVideoStreamConfig config = RCRTCVideoStreamConfig.Builder.create()
                    .setVideoResolution(resolution)
                    .setMaxRate(resolution.getMaxBitRate())
                    .setMinRate(resolution.getMinBitRate())
                    .build();
            return config;
        } else {
            return tinyVideoStreamConfig;
        }
    }

    /**
     * Maps the main resolution to a smaller one of similar shape: the 3:4-style sizes go to
     * 180x240, square sizes to 180x180 and 9:16-style sizes to 144x256. For example
     * RESOLUTION_720_1280 yields RESOLUTION_144_256, and any value not listed falls through to
     * RESOLUTION_144_176.
     */
    private RCRTCVideoResolution ginTinyResolution(RCRTCVideoResolution resolution) {
        switch (resolution) {
            case RESOLUTION_180_240:
            case RESOLUTION_240_320:
            case RESOLUTION_360_480:
                return RCRTCVideoResolution.RESOLUTION_180_240;
            case RESOLUTION_180_180:
            case RESOLUTION_240_240:
            case RESOLUTION_360_360:
                return RCRTCVideoResolution.RESOLUTION_180_180;
            case RESOLUTION_144_256:
            case RESOLUTION_180_320:
            case RESOLUTION_360_640:
            case RESOLUTION_720_1280:
                return RCRTCVideoResolution.RESOLUTION_144_256;
            case RESOLUTION_480_640:
            case RESOLUTION_480_720:
            case RESOLUTION_720_960:
                return RCRTCVideoResolution.RESOLUTION_180_240;
            case RESOLUTION_480_480:
                return RCRTCVideoResolution.RESOLUTION_180_180;
            case RESOLUTION_480_848:
            case RESOLUTION_1080_1920:
                return RCRTCVideoResolution.RESOLUTION_144_256;
        }
        return RCRTCVideoResolution.RESOLUTION_144_176;
    }

    /**
     * Null while no tiny stream is attached and after resetStream.
     */
    public RCTinyVideoOutStream getTinyVideoOutStream() {
        return mTinyVideoOutStream;
    }

}
