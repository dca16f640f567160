/*
 * Decodes the video track of a file descriptor range into NV21 byte frames with an asynchronous
 * MediaCodec and hands them to the inherited frame listener. init sets up the extractor and codec
 * on a private HandlerThread and must come before start, which starts the codec and a consumer
 * thread. Codec callbacks feed extractor samples in, convert each output Image with
 * getDataFromImage and put the bytes into a bounded queue. ConsumeThread drains that queue into
 * onFrame. stop marks the instance stopped, then tears everything down and quits the looper on the
 * handler thread.
 */
package cn.rongcloud.rtc.custom;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import cn.rongcloud.rtc.core.ThreadUtils;
import cn.rongcloud.rtc.utils.FinLog;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 媒体视频解码器
 */
public class MediaVideoDecoder21 extends MediaVideoDecoder {

    private static final String TAG = "MediaVideoDecoder21";

    /**
     * Created, read from and released only in code that runs on the handler thread or in codec
     * callbacks.
     */
    private MediaExtractor mVideoExtractor;
    private MediaCodec mVideoDecoder;
    private MediaFormat mVideoFormat = null;

    private HandlerThread handlerThread;
    private ConsumeThread mConsumeThread;
    private Handler handler;

    /**
     * Holds decoded frames between the codec callback thread and ConsumeThread; its capacity of 10
     * limits how far decoding can run ahead of the listener.
     */
    private BlockingQueue<DecoderData> mBufferQueue;
    private int width, height;
    /**
     * Once true it is never cleared, so a later stop returns at once and callbacks ignore new
     * buffers.
     */
    private boolean stopped = false;

    public MediaVideoDecoder21() {
        handlerThread = new HandlerThread("AudioDecoder");
        mBufferQueue = new LinkedBlockingQueue<>(10);
    }

    /**
     * Returns whether a codec object was created; a missing video track or decoder leaves
     * mVideoDecoder null and so yields false.
     */
    @Override
    public boolean init(FileDescriptor fd, long offset, long length) {
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        // Runs the setup on the handler thread and blocks the caller until it finishes, so the
        // fields read by the return below are already set.
        ThreadUtils.invokeAtFrontUninterruptibly(handler, new Runnable() {
            @Override
            public void run() {
                try {
                    mConsumeThread = new ConsumeThread("ConsumeThread");
                    mVideoExtractor = new MediaExtractor();
                    mVideoExtractor.setDataSource(fd, offset, length);
                    int videoTrackIndex = selectVideoTrack(mVideoExtractor);
                    if (videoTrackIndex < 0) {
                        try {
                            mVideoExtractor.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        FinLog.d(TAG, "Video track not found, index=" + videoTrackIndex);
                        return;
                    }
                    mVideoFormat = mVideoExtractor.getTrackFormat(videoTrackIndex);
                    // Frames reported to the listener use these track dimensions, not the crop
                    // rectangle of each decoded Image.
                    width = mVideoFormat.getInteger(MediaFormat.KEY_WIDTH);
                    height = mVideoFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    String mime = mVideoFormat.getString(MediaFormat.KEY_MIME);
                    String id = findDecoder(mime);
                    if (id == null) {
                        FinLog.d(TAG, "Video decoder not found, mime=" + mime);
                        return;
                    }
                    mVideoDecoder = MediaCodec.createByCodecName(id);
                    // Asking for flexible YUV420 makes getOutputImage return planar YUV_420_888
                    // images, the layout getDataFromImage expects.
                    mVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                    // The callback has to be set before configure, so that the codec runs in
                    // asynchronous mode.
                    setVideoDecoderCallback();
                    mVideoDecoder.configure(mVideoFormat, null, null, 0);
                } catch (IOException e) {
                    FinLog.d(TAG, "Init failed: " + e.getMessage());
                    if (mVideoDecoder != null) {
                        try {
                            mVideoDecoder.release();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    if (mVideoExtractor != null) {
                        try {
                            mVideoExtractor.release();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        });
        // True even when only setup after codec creation went wrong, since the field is checked
        // and not the outcome.
        return mVideoDecoder != null;
    }

    /**
     * Requires a prior init and a frame listener; the codec and consumer thread are then started
     * on the handler thread, after any setup queued earlier.
     */
    @Override
    public void start() {
        if (handler == null) {
            throw new IllegalStateException("Have not call init.");
        }
        if (mOnFrameAvailableListener == null) {
            throw new IllegalArgumentException("It's necessary to set an OnFrameAvailableListener.");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mVideoDecoder != null) {
                    mVideoDecoder.start();
                }
                if (mConsumeThread != null) {
                    mConsumeThread.start();
                }
            }
        });
    }

    @Override
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        // A local copy, because the posted task below sets the field to null.
        Handler handler = this.handler;
        if (handler == null) {
            throw new IllegalStateException("Have not start decode.");
        }
        // Teardown runs on the handler thread, so it is ordered after init and start tasks already
        // posted there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                FinLog.e(TAG, "T-stop");
                if (mVideoDecoder != null) {
                    try {
                        // Stop comes before release; each step has its own try so a failure in one
                        // still lets the rest of teardown run.
                        mVideoDecoder.stop();
                    } catch (Exception e) {
                        FinLog.e(TAG, "Media Decoder stop failed" + e.getMessage());
                        e.printStackTrace();
                    }
                    try {
                        mVideoDecoder.release();
                    } catch (Exception e) {
                        FinLog.e(TAG, "Media Decoder release failed" + e.getMessage());
                        e.printStackTrace();
                    }
                }
                mVideoDecoder = null;
                if (mVideoExtractor != null) {
                    try {
                        mVideoExtractor.release();
                    } catch (Exception e) {
                        FinLog.e(TAG, "VideoExtractor release failed" + e.getMessage());
                        e.printStackTrace();
                    }
                }
                mVideoExtractor = null;
                if (mConsumeThread != null) {
                    // Only clears the loop flag; the consumer exits within about one 100 ms poll
                    // timeout rather than at once.
                    mConsumeThread.release();
                }
                mBufferQueue.clear();
                mConsumeThread = null;
                // Quitting the looper ends the HandlerThread, so this instance cannot be
                // initialised again.
                MediaVideoDecoder21.this.handler.getLooper().quit();
                MediaVideoDecoder21.this.handler = null;
                mOnFrameAvailableListener = null;
            }
        });
    }

    /**
     * Scans all codecs in list order and returns the first decoder whose supported type string
     * exactly equals the mime type, or null when none does.
     */
    private String findDecoder(String mime) {
        int numCodecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecCount; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (info == null) {
                continue;
            }

            if (info.isEncoder()) {
                continue;
            }

            String[] types = info.getSupportedTypes();
            for (String type : types) {
                if (type.equals(mime)) {
                    return info.getName();
                }
            }
        }
        return null;
    }

    /**
     * Must be called before configure, since setting a callback afterwards would not put the codec
     * into asynchronous mode.
     */
    @SuppressLint("NewApi")
    private void setVideoDecoderCallback() {
        MediaCodec mVideoDecoder = this.mVideoDecoder;
        if (null == mVideoDecoder) {
            return;
        }
        mVideoDecoder.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec mediaCodec, int i) {
                if (stopped) {
                    return;
                }
                ByteBuffer inputBuffer = mediaCodec.getInputBuffer(i);
                if (null == inputBuffer) {
                    return;
                }
                inputBuffer.clear();
                // A negative size means the extractor has no more samples; the else branch then
                // queues an empty buffer flagged end of stream.
                int size = mVideoExtractor.readSampleData(inputBuffer, 0);
                if (size >= 0) {
                    mediaCodec.queueInputBuffer(
                            i,
                            0,
                            size,
                            mVideoExtractor.getSampleTime(),
                            mVideoExtractor.getSampleFlags()
                    );
                    // Advancing only after queueing keeps the sample time and flags above tied to
                    // the sample that was just read.
                    mVideoExtractor.advance();
                } else {
                    mediaCodec.queueInputBuffer(
                            i,
                            0,
                            0,
                            0L,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM
                    );
                }
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec mediaCodec, int i, MediaCodec.BufferInfo bufferInfo) {
                if (stopped) {
                    return;
                }
                ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(i);
                if (null == outputBuffer) {
                    return;
                }
                // The end-of-stream buffer carries no picture, so it only signals onFrameEnd and
                // is returned without converting.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (mOnFrameAvailableListener != null) {
                        mOnFrameAvailableListener.onFrameEnd();
                    }
                    return;
                }
                DecoderData decoderData = new DecoderData();
                decoderData.data = getDataFromImage(mediaCodec.getOutputImage(i));
                // Converts microseconds to milliseconds with truncation, e.g. 33366 µs becomes 33
                // ms.
                decoderData.presentationTime = bufferInfo.presentationTimeUs / 1000;
                try {
                    // Blocks this callback while the queue holds 10 frames, which also delays
                    // further output and so throttles decoding to the consumer.
                    mBufferQueue.put(decoderData);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // No output surface was configured, so the buffer is handed back without rendering
                // once its bytes are copied.
                mediaCodec.releaseOutputBuffer(i, false);
            }

            @Override
            public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
            }

            @Override
            public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {

            }
        });
    }

    /**
     * Builds an NV21 array from the crop area: the Y plane first, then V and U interleaved. For
     * 640x480 the array has 640*480*12/8 = 460800 bytes, the first 307200 of them Y.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static byte[] getDataFromImage(Image image) {
        Rect crop = image.getCropRect();
        int format = image.getFormat();
        int width = crop.width();
        int height = crop.height();
        Image.Plane[] planes = image.getPlanes();
        byte[] data = new byte[width * height * ImageFormat.getBitsPerPixel(format) / 8];
        // The Y channel needs 1 pixel for every pixel of a final image.
        // Each of the U and V channels need 1 pixel for a 2x2 patch of the final image; they are
        // written interleaved into the output with a stride of 2.
        byte[] rowData = new byte[planes[0].getRowStride()];
        int channelOffset = 0;
        int outputPos = 0;
        for (int i = 0; i < planes.length; ++i) {
            switch (i) {
                case 0:
                    channelOffset = 0;
                    outputPos = 1;
                    break;
                case 1:
                    // U goes to the odd positions and V (case 2) to the even positions after the Y
                    // block, each advancing by outputPos = 2.
                    channelOffset = width * height + 1;
                    outputPos = 2;
                    break;
                case 2:
                    channelOffset = width * height;
                    outputPos = 2;
                    break;
            }
            ByteBuffer buffer = planes[i].getBuffer();
            final int rowStride = planes[i].getRowStride();
            final int pixelStride = planes[i].getPixelStride();
            // Chroma planes are subsampled by two in both directions, so crop offsets and sizes
            // are halved for planes 1 and 2, e.g. 320x240 for a 640x480 crop.
            final int shift = (i == 0) ? 0 : 1;
            final int w = width >> shift;
            final int h = height >> shift;
            buffer.position(rowStride * (crop.top >> shift) + pixelStride * (crop.left >> shift));
            for (int row = 0; row < h; row++) {
                final int length;
                // Only a tightly packed Y plane can be copied row by row in bulk; any other plane
                // is read into rowData and sampled every pixelStride bytes.
                if (pixelStride == 1 && outputPos == 1) {
                    length = w;
                    buffer.get(data, channelOffset, length);
                    channelOffset += length;
                } else {
                    // Reads just up to the last needed sample, e.g. w = 320 and pixelStride = 2
                    // gives 639 bytes, so the final row never reads past the buffer's end.
                    length = (w - 1) * pixelStride + 1;
                    buffer.get(rowData, 0, length);
                    for (int col = 0; col < w; col++) {
                        data[channelOffset] = rowData[col * pixelStride];
                        channelOffset += outputPos;
                    }
                }
                // Skips the row padding to reach the next row; this is skipped after the last row
                // because that jump could run past the buffer limit.
                if (row < h - 1) {
                    buffer.position(buffer.position() + rowStride - length);
                }
            }
        }
        return data;
    }

    /**
     * Also produces NV21, but reads Y by absolute index without row stride or crop offset, and
     * then takes V and U samples every pixelStride bytes.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static byte[] YUV_420_888toNV21(Image image) {
        Rect crop = image.getCropRect();
        int format = image.getFormat();
        int width = crop.width();
        int height = crop.height();
        byte[] data = new byte[width * height * ImageFormat.getBitsPerPixel(format) >> 3];
        int i = 0;
        int j = 0;
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        image.getPlanes()[0].getPixelStride();

        for (i = 0; i < width * height; i++) {
            data[i] = yBuffer.get(i);
        }

        yBuffer = image.getPlanes()[2].getBuffer();
        int vStride = image.getPlanes()[2].getPixelStride();
        // Fills the even positions after the Y block with V; for 640x480 this loop and the U loop
        // below each write 76800 bytes.
        for (i = width * height, j = 0; i < data.length; ) {
            data[i] = yBuffer.get(j);
            i += 2;
            j += vStride;
        }
        yBuffer = image.getPlanes()[1].getBuffer();
        int uStride = image.getPlanes()[1].getPixelStride();
        for (i = width * height + 1, j = 0; i < data.length; ) {
            data[i] = yBuffer.get(j);
            i += 2;
            j += uStride;
        }
        return data;
    }


    /**
     * One converted frame and its presentation time in milliseconds, passed from the codec
     * callback to ConsumeThread.
     */
    private class DecoderData {
        byte[] data;
        long presentationTime;
    }

    private class ConsumeThread extends Thread {

        private boolean keepAlive = true;

        public ConsumeThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            // The timed poll lets the loop re-check keepAlive at least every 100 ms even when no
            // frames arrive.
            while (keepAlive) {
                try {
                    DecoderData decoderData = mBufferQueue.poll(100, TimeUnit.MILLISECONDS);
                    // A frame taken while no listener is set is dropped, since it has already been
                    // removed from the queue.
                    if (null == mOnFrameAvailableListener || decoderData == null) {
                        continue;
                    }
                    // Passes the track width and height and a fixed 0 for the fourth argument.
                    mOnFrameAvailableListener.onFrame(
                            decoderData.data,
                            width,
                            height,
                            0,
                            decoderData.presentationTime
                    );
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void release() {
            keepAlive = false;
        }

    }
}
