/*
 * Exposes a decoded remote video frame without exposing the core frame type. The constructor
 * inspects the wrapped frame's buffer once and wraps it as either a GL texture view or an I420
 * plane view, and both views share the RTCBuffer size interface. Rotation, timestamp and rotated
 * size are read from the wrapped frame on every call. The buffer classes are inner, non-static
 * classes, so each holds a reference to its enclosing frame object.
 */
package cn.rongcloud.rtc.base;

import android.graphics.Matrix;

import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.core.YuvHelper;
import cn.rongcloud.rtc.utils.FinLog;

import java.nio.ByteBuffer;

public class RCRTCRemoteVideoFrame {

    private final static String TAG = "RCRTCRemoteVideoFrame";

    private final VideoFrame mVideoFrame;
    private final RTCBuffer mBuffer;

    /**
     * Any buffer that is not a TextureBuffer is cast to I420Buffer without a check, so it must be
     * one. A null buffer is logged and leaves getBuffer returning null.
     */
    public RCRTCRemoteVideoFrame(VideoFrame videoFrame) {
        mVideoFrame = videoFrame;
        VideoFrame.Buffer buffer = mVideoFrame.getBuffer();
        if (buffer == null) {
            mBuffer = null;
            FinLog.e(TAG, "VideoFrame Buffer Is Null");
        } else if (buffer instanceof VideoFrame.TextureBuffer) {
            mBuffer = new RTCOESTextureBuffer((VideoFrame.TextureBuffer) buffer);
        } else {
            mBuffer = new RTCI420Buffer((VideoFrame.I420Buffer) buffer);
        }
    }

    /**
     * May return null. Callers test the result with instanceof RTCI420Buffer or
     * RTCOESTextureBuffer to reach the plane or texture accessors.
     */
    public RTCBuffer getBuffer() {
        return mBuffer;
    }

    public int getRotation() {
        return mVideoFrame.getRotation();
    }

    public long getTimestampNs() {
        return mVideoFrame.getTimestampNs();
    }

    public int getRotatedWidth() {
        return mVideoFrame.getRotatedWidth();
    }

    public int getRotatedHeight() {
        return mVideoFrame.getRotatedHeight();
    }

    public interface RTCBuffer {
        int getWidth();

        int getHeight();
    }

    /**
     * Each stride is the byte distance between rows of its plane and can exceed the width, so rows
     * must be read using the stride.
     */
    public class RTCI420Buffer implements RTCBuffer {

        private final VideoFrame.I420Buffer mI420Buffer;

        RTCI420Buffer(VideoFrame.I420Buffer buffer) {
            mI420Buffer = buffer;
        }

        public ByteBuffer getDataY() {
            return mI420Buffer.getDataY();
        }

        public ByteBuffer getDataU() {
            return mI420Buffer.getDataU();
        }

        public ByteBuffer getDataV() {
            return mI420Buffer.getDataV();
        }

        public int getStrideY() {
            return mI420Buffer.getStrideY();
        }

        public int getStrideU() {
            return mI420Buffer.getStrideU();
        }

        public int getStrideV() {
            return mI420Buffer.getStrideV();
        }

        @Override
        public int getWidth() {
            return mI420Buffer.getWidth();
        }

        @Override
        public int getHeight() {
            return mI420Buffer.getHeight();
        }

        /* *
         * @~chinese
         * 复制buffer里面的数据到一块缓冲区，请确保buffer容量大于width * height * 1.5字节。
         *
         * @param buffer 需要复制到的Buffer
         */
        public void copy(ByteBuffer buffer) {
            // Packs the three planes into one contiguous buffer, using their strides to step over
            // row padding. A 640x480 frame needs 640*480*1.5 = 460800 bytes.
            YuvHelper.I420Copy(getDataY(), getStrideY(), getDataU(), getStrideU(), getDataV(), getStrideV(), buffer, getWidth(), getHeight());
        }

        /* *
         * @~chinese
         *
         * @param buffer 需要复制到的Buffer
         */
        public void toNV12(ByteBuffer buffer) {
            // Writes NV12, which is the Y plane followed by interleaved U and V samples, so the
            // target needs the same width*height*1.5 bytes as copy.
            YuvHelper.I420ToNV12(getDataY(), getStrideY(), getDataU(), getStrideU(), getDataV(), getStrideV(), buffer, getWidth(), getHeight());
        }
    }

    /**
     * The texture id and both matrices are read from the wrapped texture buffer on every call.
     */
    public class RTCOESTextureBuffer implements RTCBuffer {
        private final VideoFrame.TextureBuffer mTextureBuffer;

        RTCOESTextureBuffer(VideoFrame.TextureBuffer buffer) {
            mTextureBuffer = buffer;
        }


        public int getTextureId() {
            return mTextureBuffer.getTextureId();
        }

        public Matrix getTransformMatrix() {
            return mTextureBuffer.getTransformMatrix();
        }

        public float[] getOriginalMatrix() {
            return mTextureBuffer.getOriginalMatrix();
        }

        @Override
        public int getWidth() {
            return mTextureBuffer.getWidth();
        }

        @Override
        public int getHeight() {
            return mTextureBuffer.getHeight();
        }
    }
}
