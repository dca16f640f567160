/*
 * Decodes the video track of a media range into NV21 byte frames. init opens a MediaExtractor on
 * the descriptor range and picks a decoder from the device codec list that supports the track's
 * MIME type and a color format in supportedColorList. It configures that decoder with no output
 * surface, so frames come back as byte buffers. start then runs decode on its own thread, which
 * feeds extractor samples to the codec and updates stride and slice height when the output format
 * changes. Each output buffer is converted to NV21 and passed to mOnFrameAvailableListener,
 * inherited from MediaVideoDecoder. init must succeed before start, and the codec and extractor
 * are released when end of stream is reached.
 */
package cn.rongcloud.rtc.custom;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import cn.rongcloud.rtc.utils.FinLog;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaVideoDecoder16 extends MediaVideoDecoder {


    private static final String TAG = "MediaVideoDecoder16";
    private MediaFormat mVideoFormat = null;
    private MediaExtractor extractor;
    private MediaCodec videoDecoder;
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * mStride and mSliceHeight begin equal to the track's width and height and are replaced by the
     * values the decoder reports; they are the frame dimensions given to the converters and the
     * listener.
     */
    private int mStride = 0;
    private int mSliceHeight = 0;


    private static final String MEDIA_FORMAT_SLICE_HEIGHT = "slice-height";
    private static final String MEDIA_FORMAT_STRIDE = "stride";

    private static final int COLOR_QCOM_FORMATYVU420PackedSemiPlanar16m4ka = 0x7FA30C02;

    private static final int COLOR_QCOM_FORMATYVU420PackedSemiPlanar32m4ka = 0x7FA30C01;

    private static final int COLOR_QCOM_FORMATYVU420PackedSemiPlanar64x32Tile2m8ka = 0x7FA30C03;

    private static final int COLOR_QCOM_FORMATYUV420PackedSemiPlanar32m = 0x7FA30C04;

    /**
     * findDecoder walks the codec's own color formats first and checks each against this list, so
     * the codec's order decides which match wins, not the order here.
     */
    private static final int[] supportedColorList = {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar,
            COLOR_QCOM_FORMATYUV420PackedSemiPlanar32m,
            COLOR_QCOM_FORMATYVU420PackedSemiPlanar64x32Tile2m8ka,
            COLOR_QCOM_FORMATYVU420PackedSemiPlanar16m4ka,
            COLOR_QCOM_FORMATYVU420PackedSemiPlanar32m4ka
    };

    /**
     * Picks the conversion path in convert: only COLOR_FormatYUV420Planar is treated as I420, and
     * every other accepted format is handled as NV12.
     */
    private int mColorFormat = 0;

    private class DecoderProperties {
        public String name;
        public int colorFormat;

        public DecoderProperties(String codecName, int colorFormat) {
            this.name = codecName;
            this.colorFormat = colorFormat;
        }
    }

    /**
     * A Java Thread can be started only once, so start can launch decoding only once per instance.
     */
    private Thread mDecodeTask = new Thread("DecodeTask") {
        @Override
        public void run() {
            decode();
        }
    };


    @Override
    public boolean init(FileDescriptor descriptor, long offset, long size) {
        try {
        //resource may not be mp4 file. so catch IOException and exit.

        extractor = new MediaExtractor();
            extractor.setDataSource(descriptor, offset, size);
            int videoTrackIndex = selectVideoTrack(extractor);
            mVideoFormat = extractor.getTrackFormat(videoTrackIndex);
            String mime = mVideoFormat.getString(MediaFormat.KEY_MIME);
            DecoderProperties decoderProperties = findDecoder(mime);
            if(decoderProperties == null) {
                return false;
            }
            // Writing the chosen color format into the track format makes configure request that
            // output layout from the decoder.
            mVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, decoderProperties.colorFormat);
            mColorFormat = decoderProperties.colorFormat;
            mWidth = mVideoFormat.getInteger(MediaFormat.KEY_WIDTH);
            mStride = mWidth;
            mHeight = mVideoFormat.getInteger(MediaFormat.KEY_HEIGHT);
            mSliceHeight = mHeight;
            videoDecoder = MediaCodec.createByCodecName(decoderProperties.name);
            // No surface is given, so decoded frames stay in the codec's output buffers, where
            // decode reads them.
            videoDecoder.configure(mVideoFormat, null, null, 0);
        } catch (IOException e) {
            e.printStackTrace();
            if (videoDecoder != null) {
                try {
                    videoDecoder.release();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            if(extractor != null) {
                try {
                    extractor.release();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            return false;
        }
        return true;
    }

    private void decode() {
        videoDecoder.start();
        for (;;) {
            // A timeout of 0 makes this non-blocking; when no input buffer is free, the loop goes
            // straight on to draining output.
            int inputBufIndex = videoDecoder.dequeueInputBuffer(0);
            if (inputBufIndex >= 0) {
                ByteBuffer inputBuffer = videoDecoder.getInputBuffers()[inputBufIndex];
                if (inputBuffer != null) {
                    inputBuffer.clear();
                    int sampleSize = extractor.readSampleData(inputBuffer, 0);
                    // readSampleData returns a negative size once the track has no more samples,
                    // and an empty buffer flagged END_OF_STREAM is then queued so the decoder can
                    // flush its remaining frames.
                    if (sampleSize >= 0) {
                        videoDecoder.queueInputBuffer(inputBufIndex, 0, sampleSize, extractor.getSampleTime(), extractor.getSampleFlags());
                        extractor.advance();
                    } else {
                        videoDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                }
            }

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Waits up to 10000 microseconds, that is 10 ms, for a decoded frame before looping
            // again.
            int outIndex = videoDecoder.dequeueOutputBuffer(info, 10000L);
            switch (outIndex) {
                // Nothing needs updating here, because getOutputBuffers is called again for every
                // frame.
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    MediaFormat newFormat = videoDecoder.getOutputFormat();
                    // A key missing from the format is treated as zero, keeping the current value.
                    int sliceHeight = newFormat.containsKey(MEDIA_FORMAT_SLICE_HEIGHT) ? newFormat.getInteger(MEDIA_FORMAT_SLICE_HEIGHT) : 0;
                    int stride = newFormat.containsKey(MEDIA_FORMAT_STRIDE) ? newFormat.getInteger(MEDIA_FORMAT_STRIDE) : 0;
                    // Only nonzero values replace the stored ones; e.g. a decoder reporting stride
                    // 1024 for a 1000-pixel-wide track makes later frames 1024 bytes per row.
                    if(sliceHeight != 0) {
                        mSliceHeight = sliceHeight;
                    }
                    if (stride != 0) {
                        mStride = stride;
                    }
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                default:

                    // At end of stream the codec is stopped and released and the extractor
                    // released, each in its own try so one failure does not skip the rest, and the
                    // decode thread then ends.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        try {
                            videoDecoder.stop();
                        } catch (Exception e) {
                            FinLog.e(TAG, "Media Decoder stop failed" + e.getMessage());
                            e.printStackTrace();
                        }
                        try {
                            videoDecoder.release();
                        } catch (Exception e) {
                            FinLog.e(TAG, "Media Decoder release failed" + e.getMessage());
                            e.printStackTrace();
                        }
                        try {
                            extractor.release();
                        } catch (Exception e) {
                            FinLog.e(TAG, "VideoExtractor release failed" + e.getMessage());
                            e.printStackTrace();
                        }

                        return;
                    }
                    ByteBuffer outputBuffer = videoDecoder.getOutputBuffers()[outIndex];
                    if (outputBuffer != null) {
                        // The whole buffer up to its limit is copied, including any padding rows
                        // given by stride and slice height.
                        byte[] outData = new byte[outputBuffer.limit()];
                        outputBuffer.get(outData);
                        if(mOnFrameAvailableListener != null) {
                            // The presentation time is converted from microseconds to
                            // milliseconds, e.g. 33366 becomes 33.
                            mOnFrameAvailableListener.onFrame(convert(outData), mStride, mSliceHeight, 0, info.presentationTimeUs/1000 );
                        }
                        // The buffer is handed back to the codec so it can be reused for later
                        // output.
                        videoDecoder.releaseOutputBuffer(outIndex, true);
                    }
                    break;
            }
        }
    }

    /**
     * Codecs are checked in device list order, skipping encoders and any codec whose supported
     * types lack mimeType; the first one with an accepted color format is returned, and null when
     * none has one.
     */
    private DecoderProperties findDecoder(String mimeType) {
        DecoderProperties properties = null;
        int numCodecs = MediaCodecList.getCodecCount();
        for(int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if(codecInfo == null) {
                continue;
            }
            if (codecInfo.isEncoder()) {
                continue;
            }

            String codecName = null;
            for(String type : codecInfo.getSupportedTypes()) {
                if(type.equals(mimeType)) {
                    codecName = codecInfo.getName();
                    break;
                }
            }

            if(codecName == null) {
                continue;//No match type.
            }

            // Every color format the codec offers for this type is logged in hex before matching.
            for(int colorFormat : codecInfo.getCapabilitiesForType(mimeType).colorFormats) {
                Log.i(TAG, "ColorFormat: " + Integer.toHexString(colorFormat));
            }

            for(int colorFormat : codecInfo.getCapabilitiesForType(mimeType).colorFormats) {
                 for(int supported : supportedColorList) {
                     if (colorFormat == supported) {
                         return new DecoderProperties(codecName, colorFormat);
                     }
                 }
            }
        }

        return properties;
    }

    /**
     * Both paths size the frame from mStride and mSliceHeight, so padded rows are kept.
     */
    private byte[] convert(byte[] bytes) {
        if(mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
            byte[] nv21 = I420ToNv21(bytes);
            return nv21;
        } else {
            return Nv12ToNv21(bytes, mStride, mSliceHeight);
        }
    }

    /**
     * Converts a frame of the given width and height; callers pass stride and slice height so
     * padded rows are included. For 4x2 the Y plane is 8 bytes and 4 chroma bytes follow, handled as 2 pairs.
     */
    private byte[] Nv12ToNv21(byte[] input, int width, int height) {
        int frameSize = width * height;
        // The output is sized to one full 4:2:0 frame, e.g. 640x480 gives 307200 Y bytes and
        // 460800 in all.
        byte[] output = new byte[frameSize * 3 / 2];
        System.arraycopy(input, 0, output, 0, frameSize);   // Y
        // Each iteration swaps one interleaved U,V pair into V,U order; frameSize/4 pairs cover
        // all frameSize/2 chroma bytes.
        for (int i = 0; i < frameSize / 4; i++) {
            //V
            output[frameSize + i * 2] = input[frameSize + i * 2 + 1];
            //U
            output[frameSize + i * 2 + 1] = input[frameSize + i * 2];
        }
        return  output;
    }

    /**
     * Copies Y, then interleaves V and U after it; the output keeps the input length.
     */
    public byte[] I420ToNv21(byte[] i420Bytes) {
        byte[] nv21Bytes = new byte[i420Bytes.length];
        // The Y plane spans mStride*mSliceHeight bytes, followed by a U plane and then a V plane,
        // each a quarter of that size.
        int frameSize = mStride * mSliceHeight;
        ByteBuffer yBuffer = ByteBuffer.wrap(nv21Bytes, 0, frameSize);
        yBuffer.put(i420Bytes, 0, frameSize);
        for (int i = 0; i < frameSize / 4; i++) {
            // For stride 4 and slice height 2, frameSize is 8: U sits at 8..9 and V at 10..11, so
            // output 8..11 becomes input 10, 8, 11, 9.
            nv21Bytes[frameSize + i * 2] = i420Bytes[frameSize + i + frameSize / 4]; // V
            nv21Bytes[frameSize + i * 2 + 1] = i420Bytes[frameSize + i]; // U
        }
        return nv21Bytes;
    }

    private byte[] I420ToNv21(byte[] input, int width, int height) {
        byte[] output = new byte[input.length];
        int frameSize = width * height;
        System.arraycopy(input, 0, output, 0, frameSize);   // Y
        for (int i = 0; i < frameSize / 2; i += 2)
        {
            output[frameSize + i] = input[frameSize + i / 2 + frameSize / 4];//V
            output[frameSize + i + 1] = input[frameSize + i / 2]; // U
        }
        return output;
    }

    @Override
    public void start() {
        // decode runs on the worker thread, so this call returns at once.
        mDecodeTask.start();
    }

    @Override
    public void stop() {

    }
}
