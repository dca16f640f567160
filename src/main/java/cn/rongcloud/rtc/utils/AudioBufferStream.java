/*
 * Converts incoming PCM to the output format through AudioResample and buffers it in a fixed pool
 * of four ByteBuffers that move between two bounded deques: inputBufferQueue holds empty buffers
 * and outputBufferQueue holds filled ones in arrival order. write fills empty buffers and appends
 * them to the output queue, while read drains output buffers and returns spent ones to the input
 * queue. A writer therefore waits once all four are full, until a reader frees one, and release
 * sets a flag that ends these waits.
 */
package cn.rongcloud.rtc.utils;

import cn.rongcloud.rtc.core.audio.AudioResample;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class AudioBufferStream {

    public interface OnAudioReadListener {
        void onAudioRead(long time);
    }

    private static final int MAX_BUFFER_SIZE = 4;

    // 当前位置在第几ms
    private long currentSampleTime = 0;

    private int outSampleRate;
    private int outChannelCount;

    private LinkedBlockingDeque<ByteBuffer> inputBufferQueue = new LinkedBlockingDeque<>(MAX_BUFFER_SIZE);
    private LinkedBlockingDeque<ByteBuffer> outputBufferQueue = new LinkedBlockingDeque<>(MAX_BUFFER_SIZE);

    private OnAudioReadListener mOnAudioReadListener = null;

    private AudioResample mAudioResample;

    private boolean released = false;

    public AudioBufferStream(int inSampleRate, int inChannelCount, int inBytesPerSample, int outSampleRate, int outChannelCount, int outBytesPerSample) {
        this.outSampleRate = outSampleRate;
        this.outChannelCount = outChannelCount;

        // Equals outSampleRate * outChannelCount bytes, which is half a second of 16-bit audio: at
        // 48000 Hz stereo that is 96000 bytes out of 192000 per second.
        int maxCapacity = outSampleRate * 2 * outChannelCount / 2;
        for (int i = 0; i < MAX_BUFFER_SIZE; i++) {
            ByteBuffer buffer = ByteBuffer.allocate(maxCapacity);
            inputBufferQueue.add(buffer);
        }

        mAudioResample = new AudioResample(inSampleRate, inChannelCount, inBytesPerSample, outSampleRate, outChannelCount, outBytesPerSample);
    }

    public AudioBufferStream(int inSampleRate, int inChannelCount, int outSampleRate, int outChannelCount) {
        this(inSampleRate, inChannelCount, 2, outSampleRate, outChannelCount, 2);
    }

    public void setOnAudioReadListener(OnAudioReadListener listener) {
        mOnAudioReadListener = listener;
    }

    public byte[] read(int samples) {

        // Checked first so that an empty stream returns null at once instead of waiting out the
        // 100 ms poll in obtainBuffer.
        if(outputBufferQueue.isEmpty()) {
            return null;
        }

        return read(samples, true);
    }

    private byte[] read(int samples, boolean needCallBack) {
        // Counts two bytes per channel for each requested sample, so 480 stereo samples ask for
        // 1920 bytes.
        int bytesPerSample = outChannelCount * 2;

        byte[] out = new byte[samples * bytesPerSample];

        try {
            ByteBuffer outBuffer = obtainBuffer(outputBufferQueue,false);
            if(outBuffer == null) {
                return null;
            }

            // When the head buffer holds more than is requested, only the needed bytes are taken
            // and the buffer goes back to the front, so the next read continues from its position.
            if(outBuffer.remaining() > out.length) {
                outBuffer.get(out, 0, out.length);
                enqueueBufferFirst(outputBufferQueue, outBuffer);
            } else {
                // Otherwise the buffer is drained and recycled as empty, and the shortfall is read
                // recursively without the callback; an exact fit leaves an empty remainder. If no
                // further buffer arrives within 100 ms, the recursion returns null and so does
                // this read.
                int copy = outBuffer.remaining();
                outBuffer.get(out, 0, copy);

                enqueueBufferLast(inputBufferQueue, outBuffer);

                byte[] remaining = copy < out.length ? read((out.length - copy) / bytesPerSample, false) : new byte[0];
                if(remaining == null) {
                    return null;
                }
                System.arraycopy(remaining, 0, out, copy, remaining.length);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }

        if(needCallBack) {
            if (mOnAudioReadListener != null) {
                // Only advances while a listener is set, in whole milliseconds: 480 samples at
                // 48000 Hz add 10 ms.
                int timePassed = samples * 1000 / outSampleRate;
                currentSampleTime += timePassed;
                mOnAudioReadListener.onAudioRead(currentSampleTime);
            }
        }

        return out;
    }

    public void write(byte[] buffer) {

        try {
            byte samples[] = mAudioResample.resample(buffer);

            if (samples == null) {
                return;
            }

            int offset = 0;
            while(offset < samples.length) {
                // Retries every 100 ms until a free buffer appears or the stream is released.
                ByteBuffer inBuffer = obtainBuffer(inputBufferQueue,true);
                if(inBuffer == null) {
                    return;
                }
                ((Buffer) inBuffer).clear();
                // Splits the resampled bytes into capacity-sized chunks: with 96000-byte buffers,
                // 200000 bytes become 96000, 96000 and 8000, each flipped for reading and queued
                // in order.
                if(samples.length - offset > inBuffer.capacity()) {
                    inBuffer.put(samples, offset, inBuffer.capacity());
                    offset += inBuffer.capacity();
                } else {
                    inBuffer.put(samples, offset, samples.length - offset);
                    offset += (samples.length - offset);
                }

                ((Buffer) inBuffer).flip();

                enqueueBufferLast(outputBufferQueue, inBuffer);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }

        return;
    }

    private ByteBuffer obtainBuffer(LinkedBlockingDeque<ByteBuffer> queue, boolean autoRetry) throws InterruptedException {
        ByteBuffer buffer;
        do {
            buffer = queue.poll(100, TimeUnit.MILLISECONDS);
        } while (buffer == null && !released && autoRetry);

        return buffer;
    }

    private void enqueueBufferLast(LinkedBlockingDeque<ByteBuffer> queue, ByteBuffer buffer) throws InterruptedException {
        while(!queue.offer(buffer, 100, TimeUnit.MILLISECONDS)) {
            if(released) break;
        }
    }

    private void enqueueBufferFirst(LinkedBlockingDeque<ByteBuffer> queue, ByteBuffer buffer) throws InterruptedException {
        while(!queue.offerFirst(buffer, 1000, TimeUnit.MILLISECONDS)){
            if(released) break;
        }
    }

    public void release() {
        released = true;
        mAudioResample.destroy();
    }
}
