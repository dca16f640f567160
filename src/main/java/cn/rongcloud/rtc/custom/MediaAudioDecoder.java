/*
 * Decodes the first audio track of a file region into PCM and passes each decoded chunk to an
 * OnPcmAvailableListener. init opens a MediaExtractor, configures a MediaCodec and starts a
 * handler thread; start posts the seek and codec start to that thread, which then launches a loop
 * thread that alternately feeds samples and drains output while mState is RUNNING. Seeks and
 * repeat rewinds are requested through the seeking flag and carried out by the loop at its next
 * input buffer. After stop the loop releases the codec and extractor and quits the handler looper,
 * and since start needs the INITIALIZED state, an instance runs once.
 */
package cn.rongcloud.rtc.custom;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import cn.rongcloud.rtc.utils.FinLog;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaAudioDecoder extends MediaDecoder {

    private static final String TAG = "MediaAudioDecoder";
    private static final String KEY_PCM_ENCODING = "pcm-encoding";

    /**
     * Each dequeue waits at most 10000 µs, so one loop pass blocks about 20 ms at most and mState
     * is rechecked at that pace.
     */
    private static final int DEQUEUE_WAIT_TIME_US = 10000;

    /**
     * init moves UNINITIALIZED to INITIALIZED, start to RUNNING, and stop to STOPPED; no method
     * moves back.
     */
    private static final int STATE_UNINITIALIZED = 1;
    private static final int STATE_INITIALIZED = 2;
    private static final int STATE_RUNNING = 3;
    private static final int STATE_STOPPED = 4;

    private MediaExtractor mAudioExtractor = null;
    private MediaCodec mAudioCodec = null;
    private MediaFormat mAudioFormat = null;
    private OnPcmAvailableListener mOnPcmAvailableListener;
    private HandlerThread decoderThread = new HandlerThread("AudioDecoder");
    private Handler decoderHandler;
    private int mState = STATE_UNINITIALIZED;
    /**
     * Counts plays per end of track: positive counts drop by one and the file rewinds while the
     * count stays above 0, so 2 plays twice, 1 or 0 plays once, and -1 loops forever.
     */
    private int repeatCount = 1;
    private ByteBuffer inputBuffer;
    private ByteBuffer outputBuffer;
    /**
     * Set by seekTo or a rewind; while true, output is not delivered and the next dequeued input
     * buffer triggers the flush and seek instead of being filled.
     */
    private boolean seeking = false;
    // MediaCodec takes no input after the end-of-stream buffer until it is flushed.
    private boolean inputEnded = false;
    private long seekTimeUs = 0;
    /**
     * Extractor time of the first sample; subtracted from queued sample times and added to seekTo
     * targets, so callers work in offsets from the start.
     */
    private long firstFramePresentationTimeUs = 0;

    // 设置解码数据源
    @Override
    public boolean init(FileDescriptor fd, long fileOffset, long length) {
        // Returns true only once the extractor opens the region, an audio track is selected and a
        // decoder for its MIME type is configured; on false mState stays UNINITIALIZED, so start
        // throws.
        decoderThread.start();
        decoderHandler = new Handler(decoderThread.getLooper());
        try {
            mAudioExtractor = new MediaExtractor();
            mAudioExtractor.setDataSource(fd, fileOffset, length);
            int audioTrack = selectAudioTrack(mAudioExtractor);
            if (audioTrack < 0) {
                FinLog.d(TAG, "Audio track not found, index=" + audioTrack);
                mAudioExtractor.release();
                return false;
            }
            mAudioExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            firstFramePresentationTimeUs = mAudioExtractor.getSampleTime();
            mAudioFormat = mAudioExtractor.getTrackFormat(audioTrack);
            String mime = mAudioFormat.getString(MediaFormat.KEY_MIME);
            mAudioCodec = MediaCodec.createDecoderByType(mime);
            mAudioCodec.configure(mAudioFormat, null, null, 0);
        } catch (IOException e) {
            FinLog.d(TAG, "Init failed: "+e.getMessage());
            if(mAudioExtractor!=null){
                mAudioExtractor.release();
            }

            if(mAudioCodec!=null){
                mAudioCodec.release();
            }

            decoderThread.quit();
            return false;
        }
        mState = STATE_INITIALIZED;
        return true;
    }

    /**
     * 获取声道数
     */
    public int getChannelCount() {
        if (mAudioFormat == null) {
            return -1;
        }
        return mAudioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    public int getSampleRate() {
        if (mAudioFormat == null) {
            return -1;
        }
        return mAudioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    public MediaFormat getMediaFormat() {
        return mAudioFormat;
    }

    public int getAudioFormat() {
        if (mAudioFormat == null) {
            return -1;
        }
        if (mAudioFormat.containsKey(KEY_PCM_ENCODING)) {
            return mAudioFormat.getInteger(KEY_PCM_ENCODING);
        }
        return AudioFormat.ENCODING_PCM_16BIT;
    }

    public long getDurationUs() {
        if (mAudioFormat == null) {
            return -1L;
        }
        if (mAudioFormat.containsKey(MediaFormat.KEY_DURATION)) {
            return mAudioFormat.getLong(MediaFormat.KEY_DURATION);
        }
        return 0;
    }

    /**
     * Only records the target; the loop thread flushes and seeks at its next input buffer, e.g.
     * first sample at 500 µs and timeUs 2000000 seek toward 2000500 µs.
     */
    public void seekTo(long timeUs) {
        if (mState != STATE_RUNNING) {
            throw new IllegalStateException("seekTo() called on state " + mState);
        }

        seekTimeUs = firstFramePresentationTimeUs + timeUs;
        seeking = true;
    }

    // 设置重复播放次数，-1表示无限循环
    public void setRepeatCount(int count) {
        this.repeatCount = count;
    }

    @Override
    public void start() {
        start(0);
    }

    public void start(final long presentationTimeUs) {
        // presentationTimeUs goes to the extractor as is, without the first-sample offset that
        // seekTo adds.
        if (mState != STATE_INITIALIZED) {
            throw new IllegalStateException("start() called on uninitialized MediaAudioDecoder.");
        }
        // The extractor seek, codec start and loop launch all run on the handler thread, while
        // mState becomes RUNNING right away on the caller's thread, before the loop can read it.
        mState = STATE_RUNNING;
        // The handler thread only starts the codec; processInputOutput moves the decode loop to a
        // new thread.
        decoderHandler.post(new Runnable() {
            @Override
            public void run() {
                mAudioExtractor.seekTo(presentationTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                mAudioCodec.start();
                processInputOutput();
            }
        });


    }

    @Override
    public void stop() {
        // Only flips mState; the loop thread notices after its current pass and releases
        // everything in stopInternal. A call in another state logs an error but still marks
        // STOPPED.
        if (mState != STATE_RUNNING) {
            FinLog.e(TAG, "stop() called on state " + mState);
        }
        mState = STATE_STOPPED;
    }

    public void setPcmAvailableListener(OnPcmAvailableListener listener) {
        this.mOnPcmAvailableListener = listener;
    }

    private ByteBuffer getInputBuffer(MediaCodec mediaCodec, int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return mediaCodec.getInputBuffer(index);
        }
        return mediaCodec.getInputBuffers()[index];
    }

    private ByteBuffer getOutputBuffer(MediaCodec mediaCodec, int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return mediaCodec.getOutputBuffer(index);
        }
        return mediaCodec.getOutputBuffers()[index];
    }

    /**
     * Each pass feeds at most one input and drains at most one output; after end of stream the
     * loop keeps running until stop.
     */
    private void processInputOutput() {
        new Thread("ProcessInputOutput") {
            @Override
            public void run() {
                while (mState == STATE_RUNNING) {
                    // 数据送用MediaCodec处理
                    feedInputBuffer();
                    // 拿到输出并处理/拷贝出来
                    drainOutputBuffer();
                }
                stopInternal();
            }
        }.start();
    }

    /**
     * Flush drops queued input and pending output and clears end of stream, so input is accepted
     * again; the extractor then moves to the sync sample at or before seekTimeUs.
     */
    private void seekToInternal() {
        mAudioCodec.flush();
        inputEnded = false;
        mAudioExtractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    }

    /**
     * 往MediaCodec的inputbuffer拷贝数据
     */
    private void onInputBufferAvailable(MediaCodec codec, int index) {
        // A pending seek uses this dequeued buffer only as a trigger; the flush hands it back, so
        // it is not queued.
        if (seeking) {
            seekToInternal();
            seeking = false;
            return;
        }
        try {
            inputBuffer = getInputBuffer(codec, index);
        } catch (IllegalStateException e) {
            Log.e(TAG, "MediaCodec.flush() may be called.");
            return;
        }
        inputBuffer.clear();
        int sampleSize = mAudioExtractor.readSampleData(inputBuffer, 0);
        // readSampleData returns -1 at end of track; e.g. repeatCount 2 becomes 1 here and the
        // file rewinds, and the next end makes it 0 so end of stream is queued.
        if (sampleSize < 0 && repeatCount > 0) {
            --repeatCount;
        }

        if (sampleSize < 0 && (repeatCount == -1 || repeatCount > 0)) {
            // Rewinds by setting the seek flag; the recursive call then flushes and seeks, and the
            // next dequeued buffer is read.
            seekTimeUs = firstFramePresentationTimeUs;
            seeking = true;
            onInputBufferAvailable(codec, index);
            return;
        } else if (sampleSize >= 0) {
            //开始解码
            long sampleTime = mAudioExtractor.getSampleTime() - firstFramePresentationTimeUs;
            int sampleFlags = mAudioExtractor.getSampleFlags();
            //将获取到编码后的音频资源传入到MediaCodec中
            codec.queueInputBuffer(index, 0, sampleSize, sampleTime, sampleFlags);
            //移动到媒体资源下一帧
            mAudioExtractor.advance();
        } else {
            //到这里说明数据已经传递完，且已不是循环播放的模式，此时发送一个空数据且标记为end-of-stream的buffer
            codec.queueInputBuffer(index, 0, 0, 0,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            // feedInputBuffer stops dequeuing input until a seek clears this, while output keeps
            // draining toward the end-of-stream buffer.
            inputEnded = true;
        }
    }

    private void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        if (seeking) {
            return;
        }
        try {
            outputBuffer = getOutputBuffer(codec, index);
        } catch (IllegalStateException e) {
            Log.e(TAG, "MediaCodec.flush() may be called.");
            return;
        }
        // Copies just [offset, offset + size) into a new array, so the listener keeps data apart
        // from the codec buffer.
        byte[] outData = new byte[info.size];
        outputBuffer.position(info.offset);
        outputBuffer.limit(info.offset + info.size);
        outputBuffer.get(outData);
        // The end-of-stream buffer's bytes are not delivered; only onPcmEnd is called.
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            if (mOnPcmAvailableListener != null) {
                FinLog.e(TAG,"T-onOutputBufferAvailable: onPcmEnd");
                mOnPcmAvailableListener.onPcmEnd();
            }
            return;
        } else if (mOnPcmAvailableListener != null) {
            mOnPcmAvailableListener.onPcm(outData, info.presentationTimeUs);
        }
        codec.releaseOutputBuffer(index, false);
    }

    private void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
        mAudioFormat = format;
    }

    /**
     * 输入buffer并获取status
     *
     * @return 是否已取到码流
     */
    private boolean feedInputBuffer() {
        // After end of stream, input is skipped unless a seek is pending, since the seek needs a
        // dequeued buffer to run.
        if (inputEnded && !seeking) {
            return false;
        }
        int inputBufferId = mAudioCodec.dequeueInputBuffer(DEQUEUE_WAIT_TIME_US);
        if (inputBufferId >= 0) {
            onInputBufferAvailable(mAudioCodec, inputBufferId);
            return true;
        }
        return false;
    }

    /**
     * 清除输出buffer并获取status
     *
     * @return 是否已清除
     */
    private boolean drainOutputBuffer() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int status = mAudioCodec.dequeueOutputBuffer(info, DEQUEUE_WAIT_TIME_US);
        if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            onOutputFormatChanged(mAudioCodec, mAudioCodec.getOutputFormat());
            return true;
        } else if (status >= 0) {
            onOutputBufferAvailable(mAudioCodec, status, info);
            return true;
        }
        return false;
    }

    /**
     * Runs on the loop thread after the loop exits; quitting the looper ends the handler thread
     * started by init.
     */
    private void stopInternal() {
        mAudioCodec.stop();
        mAudioCodec.release();
        mAudioExtractor.release();
        mAudioExtractor = null;
        mOnPcmAvailableListener = null;
        decoderHandler.getLooper().quit();
        decoderHandler = null;
    }

    /**
     * Selects the first track whose MIME type contains "audio/" and returns its index, or -1 if
     * none.
     */
    private int selectAudioTrack(MediaExtractor extractor) {
        int numTracks = extractor.getTrackCount();
        Log.i(TAG, "selectAudioTrack: " + numTracks);
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.contains("audio/")) {
                extractor.selectTrack(i);
                return i;
            }
        }

        return -1;
    }

}
