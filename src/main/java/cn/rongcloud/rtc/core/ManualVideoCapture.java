/*
 * Sits between a video capturer and two observers, and lets a registered local video frame
 * listener edit each frame before it is forwarded. When RongRTCCapture has a listener, a texture
 * frame is first turned from an OES texture into an RGB texture by OesToRgbFilter, and an NV21
 * frame is passed as raw bytes. In both cases the result is written back into the original buffer.
 * The frame then goes to the main observer and, wrapped in a new VideoFrame that shares the same
 * buffer, to the tiny observer. startCapture and stopCapture only notify the tiny observer, while
 * the CapturerObserver start and stop callbacks are relayed to the main observer.
 */
package cn.rongcloud.rtc.core;

import android.opengl.Matrix;
import android.util.Log;

import cn.rongcloud.rtc.base.RCRTCVideoFrame;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.utils.FinLog;

public class ManualVideoCapture implements CapturerObserver {
    private String TAG = "ManualVideoCapture";
    /**
     * Main observer; it gets every frame after any listener processing, and when it is null that
     * path is skipped.
     */
    CapturerObserver capturerObserver = null;
    /**
     * Secondary observer; it is driven by startCapture/stopCapture and gets a separate VideoFrame
     * wrapper around the same buffer.
     */
    CapturerObserver tinyCapturerObserver = null;
    private NV21Buffer nv21Buffer;
    /**
     * One instance is reused for every frame, so the listener gets the same object each time and
     * only the fields set by the current path are refreshed.
     */
    private RCRTCVideoFrame mVideoFrame = null;
    /**
     * Set once, when the first texture frame arrives, so the filter is created and initialised
     * lazily and only once.
     */
    private boolean init;
    OesToRgbFilter mOesToRgbFilter;
    private TextureBufferImpl textureBuffer;
    RCRTCVideoFrame tmpVideoFrame = null;

    public ManualVideoCapture(CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    public void setTinyCaptureObserver(CapturerObserver captureObserver) {
        this.tinyCapturerObserver = captureObserver;
    }

    public void startCapture() {
        if (tinyCapturerObserver != null) {
            tinyCapturerObserver.onCapturerStarted(true);
        }
    }

    public void stopCapture() {
        if (tinyCapturerObserver != null) {
            tinyCapturerObserver.onCapturerStopped();
        }
    }

    @Override
    public void onCapturerStarted(boolean b) {
        if (capturerObserver != null) {
            capturerObserver.onCapturerStarted(b);
        }
    }

    @Override
    public void onCapturerStopped() {
        if (capturerObserver != null) {
            capturerObserver.onCapturerStopped();
        }
    }

    @Override
    public void onFrameCaptured(VideoFrame videoFrame) {

        // Without a registered listener, no conversion happens and the frame goes straight to the
        // observers below.
        if (RongRTCCapture.getInstance().getLocalVideoFrameListener() != null) {
            if (videoFrame.getBuffer() instanceof TextureBufferImpl) {
                textureBuffer = (TextureBufferImpl) videoFrame.getBuffer();
                if (textureBuffer == null) {
                    FinLog.e(TAG, "TextureBufferImpl is empty !");
                    return;
                }
                if (!init) {
                    init = true;
                    mOesToRgbFilter = new OesToRgbFilter();
                    mOesToRgbFilter.init();
                }
                // Called on every frame so that the filter follows resolution changes between
                // frames.
                mOesToRgbFilter.onSizeChanged(textureBuffer.getWidth(), textureBuffer.getHeight());
                // Renders the OES texture through its original matrix and returns the id of the
                // RGB texture that the listener receives.
                int textureId = mOesToRgbFilter.drawTexture(textureBuffer.getTextureId(), textureBuffer.getOriginalMatrix());
                if (mVideoFrame == null) {
                    mVideoFrame = new RCRTCVideoFrame();
                }
                mVideoFrame.setTextureId(textureId);
                mVideoFrame.setWidth(textureBuffer.getWidth());
                mVideoFrame.setHeight(textureBuffer.getHeight());
                mVideoFrame.setRotation(videoFrame.getRotation());
                mVideoFrame.setTimestamp(videoFrame.getTimestampNs());
                mVideoFrame.setTextureType(RCRTCVideoFrame.Type.RGB);
                tmpVideoFrame = onProcessVideoFrame(mVideoFrame);
                if (tmpVideoFrame != null) {
                    // When the listener returns a frame, the buffer is rewritten with an identity
                    // matrix, RGB type and the returned texture id, so consumers sample that
                    // texture without applying the original transform again.
                    Matrix.setIdentityM(textureBuffer.getOriginalMatrix(), 0);
                    textureBuffer.setTransformMatrix(RendererCommon.convertMatrixToAndroidGraphicsMatrix(textureBuffer.getOriginalMatrix()));
                    textureBuffer.setType(VideoFrame.TextureBuffer.Type.RGB);
                    textureBuffer.setTextureId(tmpVideoFrame.getTextureId());
                }
            } else if (videoFrame.getBuffer() instanceof NV21Buffer) {
                nv21Buffer = (NV21Buffer) videoFrame.getBuffer();
                if (nv21Buffer == null) {
                    FinLog.e(TAG, "NV21Buffer is empty !");
                    return;
                }
                if (mVideoFrame == null) {
                    mVideoFrame = new RCRTCVideoFrame();
                }
                //此处设置纹理ID是区分 byteBuffer 类型数据，还是纹理数据
                mVideoFrame.setTextureId(0);
                mVideoFrame.setData(nv21Buffer.getData());
                mVideoFrame.setWidth(nv21Buffer.getWidth());
                mVideoFrame.setHeight(nv21Buffer.getHeight());
                mVideoFrame.setRotation(videoFrame.getRotation());
                mVideoFrame.setTimestamp(videoFrame.getTimestampNs());
                // A null result, from no listener or a caught exception, leaves the NV21 bytes
                // untouched.
                tmpVideoFrame = onProcessVideoFrame(mVideoFrame);
                if (tmpVideoFrame != null) {
                    nv21Buffer.setData(tmpVideoFrame.getData());
                }
            }
        }
        // Runs after the processing above, so the main observer sees any texture or data that the
        // listener substituted.
        if (capturerObserver != null) {
            capturerObserver.onFrameCaptured(videoFrame);
        }


        // The wrapper reuses the same buffer, rotation and timestamp, so the tiny observer gets
        // the same pixels as the main observer.
        VideoFrame tinyVideoFrame = new VideoFrame(videoFrame.getBuffer(), videoFrame.getRotation(), videoFrame.getTimestampNs());
        if (tinyCapturerObserver != null) {
            tinyCapturerObserver.onFrameCaptured(tinyVideoFrame);
        }
    }

    /**
     * Looks the listener up again. Any NullPointerException, including one thrown inside
     * processVideoFrame, is logged and turned into null, so the caller keeps the frame unchanged.
     */
    private RCRTCVideoFrame onProcessVideoFrame(RCRTCVideoFrame mVideoFrame) {
        try {
            if (RongRTCCapture.getInstance().getLocalVideoFrameListener() != null) {
                return RongRTCCapture.getInstance().getLocalVideoFrameListener().processVideoFrame(mVideoFrame);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "RongRTCCapture.getInstance().getLocalVideoFrameListener() is Null");
            e.printStackTrace();
        }
        return null;
    }
}
