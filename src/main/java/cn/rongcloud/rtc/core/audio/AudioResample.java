package cn.rongcloud.rtc.core.audio;

import android.media.AudioFormat;

import cn.rongcloud.rtc.utils.FinLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Streaming PCM converter: sample rate (linear interpolation), channel count (up-mix by copying,
 * down-mix by averaging) and sample format. Interleaved samples in native byte order, as
 * MediaCodec delivers them and as utils/AudioUtil mixes them.
 *
 * <p>A format value is read either as bytes per sample or as an android.media.AudioFormat
 * encoding, since callers pass both: 1 and 3 (ENCODING_PCM_8BIT) are unsigned 8-bit, 2
 * (ENCODING_PCM_16BIT) is signed 16-bit, 4 (ENCODING_PCM_FLOAT) is 32-bit float, 21
 * (ENCODING_PCM_24BIT_PACKED) is signed 24-bit and 22 (ENCODING_PCM_32BIT) is signed 32-bit.
 * Anything else is taken as 16-bit.
 *
 * <p>The converter keeps state between calls: an incomplete trailing frame waits for the next
 * call, and the interpolation carries over from the last frame of one call to the next, so a
 * stream cut into chunks converts the same as in one piece. Not meant for two streams at once.
 */
public class AudioResample {
    private static final String TAG = "AudioResample";

    /**
     * Internal sample types, a separate numbering from the format values the constructor takes:
     * format 3 is 8-bit, while type 3 is 24-bit. Only sampleType() maps a format to a type.
     */
    private static final int SAMPLE_U8 = 1;
    private static final int SAMPLE_S16 = 2;
    private static final int SAMPLE_S24 = 3;
    private static final int SAMPLE_S32 = 4;
    private static final int SAMPLE_FLOAT = 5;

    private final int inRate;
    private final int inChannels;
    private final int inType;
    private final int inBytesPerSample;
    private final int outRate;
    private final int outChannels;
    private final int outType;
    private final int outBytesPerSample;
    private final boolean passThrough;
    /** Input frames that one output frame advances. */
    private final double step;

    /** Bytes of an incomplete input frame left over from the previous call. */
    private byte[] pending = new byte[0];
    /** Last input frame of the previous call (already at the output channel count). */
    private float[] lastFrame;
    /**
     * Position of the next output frame, in input frames, counted from lastFrame (0 = lastFrame,
     * 1 = the first frame of the next call).
     */
    private double position = 0;
    private boolean destroyed = false;

    public AudioResample(int inSampleRate, int inChannelCount, int inFormat,
                         int outSampleRate, int outChannelCount, int outFormat) {
        if (inSampleRate <= 0 || outSampleRate <= 0 || inChannelCount <= 0 || outChannelCount <= 0) {
            throw new IllegalArgumentException("invalid audio format: in " + inSampleRate + "Hz/"
                    + inChannelCount + "ch, out " + outSampleRate + "Hz/" + outChannelCount + "ch");
        }
        this.inRate = inSampleRate;
        this.inChannels = inChannelCount;
        this.inType = sampleType(inFormat);
        this.inBytesPerSample = bytesOf(inType);
        this.outRate = outSampleRate;
        this.outChannels = outChannelCount;
        this.outType = sampleType(outFormat);
        this.outBytesPerSample = bytesOf(outType);
        // With nothing to convert, whole frames are copied unchanged and never go through float,
        // so no rounding and no clamping happen.
        this.passThrough = inRate == outRate && inChannels == outChannels && inType == outType;
        // For example, 48000 to 16000 Hz gives 3.0, and 44100 to 48000 Hz gives 0.91875 input
        // frames per output frame.
        this.step = (double) inRate / (double) outRate;
    }

    /**
     * Converts the next chunk of the input stream.
     *
     * @param data input samples; null gives null
     * @return the converted samples, possibly empty (for example when the chunk holds less than
     *     one frame); null after destroy()
     */
    public synchronized byte[] resample(byte[] data) {
        if (destroyed || data == null) {
            return null;
        }
        // Only whole frames are converted. For stereo 16-bit (4-byte frames), 2 pending bytes plus
        // 11 new ones give 3 frames (12 bytes), and 1 byte waits for the next call.
        int inFrameBytes = inChannels * inBytesPerSample;
        int total = pending.length + data.length;
        int frames = total / inFrameBytes;
        int usable = frames * inFrameBytes;

        byte[] input;
        // The caller's array is used directly only when it holds whole frames and nothing is
        // pending; otherwise the leftover bytes are joined in front of it.
        if (pending.length == 0 && usable == data.length) {
            input = data;
        } else {
            input = new byte[total];
            System.arraycopy(pending, 0, input, 0, pending.length);
            System.arraycopy(data, 0, input, pending.length, data.length);
        }
        int rest = total - usable;
        // This runs even when rest is 0, so a call that completes the frame also clears the
        // leftover bytes.
        byte[] newPending = new byte[rest];
        System.arraycopy(input, usable, newPending, 0, rest);
        pending = newPending;

        // Less than one frame leaves lastFrame and position untouched, so the interpolation
        // continues where it was on the next call.
        if (frames == 0) {
            return new byte[0];
        }
        if (passThrough) {
            if (input == data) {
                // A copy, so the returned array never shares storage with the caller's input.
                return data.clone();
            }
            byte[] out = new byte[usable];
            System.arraycopy(input, 0, out, 0, usable);
            return out;
        }

        // Only the usable bytes are read; the trailing partial frame is already in pending.
        float[] samples = toFloat(input, frames * inChannels);
        // Channels are converted before the rate, so interpolate() and lastFrame always work at
        // the output channel count.
        float[] mixed = remix(samples, frames);
        float[] converted = (inRate == outRate) ? mixed : interpolate(mixed, frames);
        return fromFloat(converted);
    }

    /**
     * Frees the converter; later resample() calls return null.
     */
    public synchronized void destroy() {
        destroyed = true;
        pending = new byte[0];
        lastFrame = null;
    }

    // ---- channel conversion ----

    private float[] remix(float[] in, int frames) {
        if (inChannels == outChannels) {
            return in;
        }
        float[] out = new float[frames * outChannels];
        if (inChannels == 1) {
            // Up-mix from mono: every output channel gets the mono sample.
            for (int f = 0; f < frames; f++) {
                float s = in[f];
                for (int c = 0; c < outChannels; c++) {
                    out[f * outChannels + c] = s;
                }
            }
        } else if (outChannels == 1) {
            // Down-mix to mono: the average of all input channels.
            for (int f = 0; f < frames; f++) {
                float sum = 0;
                for (int c = 0; c < inChannels; c++) {
                    sum += in[f * inChannels + c];
                }
                out[f] = sum / inChannels;
            }
        } else if (inChannels > outChannels) {
            // Fold input channel c into output channel c % outChannels, averaging what lands
            // together.
            int[] counts = new int[outChannels];
            // For example, 5 input channels folded into 2 give counts {3, 2}: channels 0, 2 and 4
            // go to output 0, and channels 1 and 3 go to output 1.
            for (int c = 0; c < inChannels; c++) {
                counts[c % outChannels]++;
            }
            for (int f = 0; f < frames; f++) {
                for (int c = 0; c < inChannels; c++) {
                    // out starts zeroed, so each output sample begins as the sum of its input
                    // channels and is then divided by its count.
                    out[f * outChannels + c % outChannels] += in[f * inChannels + c];
                }
                for (int c = 0; c < outChannels; c++) {
                    out[f * outChannels + c] /= counts[c];
                }
            }
        } else {
            // More output channels than input ones: output channel c repeats input c % inChannels.
            for (int f = 0; f < frames; f++) {
                for (int c = 0; c < outChannels; c++) {
                    // For example, 2 input channels spread over 6 outputs give L R L R L R.
                    out[f * outChannels + c] = in[f * inChannels + c % inChannels];
                }
            }
        }
        return out;
    }

    // ---- sample-rate conversion ----

    private float[] interpolate(float[] in, int frames) {
        int ch = outChannels;
        // Frame i of the virtual sequence is lastFrame for i == 0 (when there is one), then the
        // frames of this call.
        int offset = lastFrame != null ? 1 : 0;
        int count = frames + offset;
        // The output size is estimated from the frames left ahead of position. For example, 481
        // virtual frames, position 0 and step 3 give ceil(481 / 3) + 1 = 162 frames. Rounding of
        // pos can go past this, so the loop below grows the array when needed.
        int estimate = (int) Math.ceil((count - position) / step) + 1;
        float[] out = new float[Math.max(0, estimate) * ch];
        int produced = 0;
        double pos = position;
        while (pos <= count - 1) {
            int index = (int) pos;
            double frac = pos - index;
            // A position between the last available frame and one not yet received is not produced
            // now. It is produced on the next call, with lastFrame as the left neighbour.
            if (frac > 0 && index + 1 > count - 1) {
                break;
            }
            if (produced == estimate) {
                // The array grows by 16 frames at a time; this happens only when the estimate fell
                // short.
                float[] grown = new float[(estimate + 16) * ch];
                System.arraycopy(out, 0, grown, 0, out.length);
                out = grown;
                estimate += 16;
            }
            for (int c = 0; c < ch; c++) {
                float a = frameSample(in, index - offset, c);
                float v = a;
                if (frac > 0) {
                    float b = frameSample(in, index + 1 - offset, c);
                    v = (float) (a + (b - a) * frac);
                }
                out[produced * ch + c] = v;
            }
            produced++;
            pos += step;
        }
        // The last frame of this call becomes frame 0 of the next one.
        float[] last = new float[ch];
        // frames is at least 1 here, because resample() returns earlier for an empty chunk.
        System.arraycopy(in, (frames - 1) * ch, last, 0, ch);
        lastFrame = last;
        // The position is made relative to the frame kept in lastFrame. For example, with count 5
        // and step 1.5, outputs are made at 0, 1.5 and 3; 4.5 waits, and the next call starts at
        // 0.5, between lastFrame and its first frame.
        position = pos - (count - 1);

        if (produced * ch == out.length) {
            return out;
        }
        float[] result = new float[produced * ch];
        System.arraycopy(out, 0, result, 0, result.length);
        return result;
    }

    private float frameSample(float[] in, int frame, int channel) {
        // Only frame -1 (the virtual frame 0 when offset is 1) is read from lastFrame.
        if (frame < 0) {
            return lastFrame[channel];
        }
        return in[frame * outChannels + channel];
    }

    // ---- sample-format conversion ----

    private float[] toFloat(byte[] data, int sampleCount) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
        float[] out = new float[sampleCount];
        switch (inType) {
            case SAMPLE_U8:
                for (int i = 0; i < sampleCount; i++) {
                    // Unsigned 8-bit is centred on 128: 0 gives -1.0, 128 gives 0.0 and 255 gives
                    // about 0.992.
                    out[i] = ((data[i] & 0xff) - 128) / 128f;
                }
                break;
            case SAMPLE_S24:
                for (int i = 0; i < sampleCount; i++) {
                    int p = i * 3;
                    int v;
                    if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
                        // The top byte is left signed so the 24-bit value is sign-extended into
                        // the int; the lower two bytes are masked.
                        v = (data[p] & 0xff) | ((data[p + 1] & 0xff) << 8) | (data[p + 2] << 16);
                    } else {
                        v = (data[p + 2] & 0xff) | ((data[p + 1] & 0xff) << 8) | (data[p] << 16);
                    }
                    out[i] = v / 8388608f;
                }
                break;
            case SAMPLE_S32:
                for (int i = 0; i < sampleCount; i++) {
                    out[i] = (float) (buffer.getInt(i * 4) / 2147483648.0);
                }
                break;
            case SAMPLE_FLOAT:
                for (int i = 0; i < sampleCount; i++) {
                    // Float input is taken as it is, without clamping. Values beyond ±1 are
                    // clamped only when written to an integer format.
                    out[i] = buffer.getFloat(i * 4);
                }
                break;
            case SAMPLE_S16:
            default:
                for (int i = 0; i < sampleCount; i++) {
                    out[i] = buffer.getShort(i * 2) / 32768f;
                }
                break;
        }
        return out;
    }

    private byte[] fromFloat(float[] samples) {
        byte[] out = new byte[samples.length * outBytesPerSample];
        ByteBuffer buffer = ByteBuffer.wrap(out).order(ByteOrder.nativeOrder());
        switch (outType) {
            case SAMPLE_U8:
                for (int i = 0; i < samples.length; i++) {
                    int v = Math.round(clamp(samples[i]) * 128f) + 128;
                    // Full scale +1.0 maps to 256, one past the 8-bit range, so the result is
                    // limited to 0..255.
                    out[i] = (byte) Math.max(0, Math.min(255, v));
                }
                break;
            case SAMPLE_S24:
                for (int i = 0; i < samples.length; i++) {
                    // +1.0 times 2^23 is 8388608, one past the largest 24-bit value, hence the
                    // limit to -8388608..8388607 before the bytes are written.
                    int v = (int) Math.max(-8388608, Math.min(8388607, Math.round(clamp(samples[i]) * 8388608.0)));
                    int p = i * 3;
                    if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
                        out[p] = (byte) v;
                        out[p + 1] = (byte) (v >> 8);
                        out[p + 2] = (byte) (v >> 16);
                    } else {
                        out[p + 2] = (byte) v;
                        out[p + 1] = (byte) (v >> 8);
                        out[p] = (byte) (v >> 16);
                    }
                }
                break;
            case SAMPLE_S32:
                for (int i = 0; i < samples.length; i++) {
                    long v = Math.round(clamp(samples[i]) * 2147483648.0);
                    // +1.0 times 2^31 does not fit in an int, so the long result is limited to the
                    // int range before narrowing.
                    buffer.putInt(i * 4, (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, v)));
                }
                break;
            case SAMPLE_FLOAT:
                for (int i = 0; i < samples.length; i++) {
                    // Float output keeps values beyond ±1, including those from float input.
                    buffer.putFloat(i * 4, samples[i]);
                }
                break;
            case SAMPLE_S16:
            default:
                for (int i = 0; i < samples.length; i++) {
                    int v = Math.round(clamp(samples[i]) * 32768f);
                    // +1.0 times 32768 is one past Short.MAX_VALUE, so the value is limited to
                    // -32768..32767 before the cast.
                    buffer.putShort(i * 2, (short) Math.max(-32768, Math.min(32767, v)));
                }
                break;
        }
        return out;
    }

    private static float clamp(float v) {
        return v > 1f ? 1f : (v < -1f ? -1f : v);
    }

    private static int sampleType(int format) {
        switch (format) {
            // Bytes-per-sample 2 and 4 are matched by the encoding cases of the same value, so 4
            // bytes per sample is read as float, not as 32-bit integers.
            case 1:
            case AudioFormat.ENCODING_PCM_8BIT:
                return SAMPLE_U8;
            case AudioFormat.ENCODING_PCM_16BIT:
                return SAMPLE_S16;
            case AudioFormat.ENCODING_PCM_FLOAT:
                return SAMPLE_FLOAT;
            case AudioFormat.ENCODING_PCM_24BIT_PACKED:
                return SAMPLE_S24;
            case AudioFormat.ENCODING_PCM_32BIT:
                return SAMPLE_S32;
            default:
                FinLog.w(TAG, "unknown audio format " + format + ", taken as 16-bit PCM");
                return SAMPLE_S16;
        }
    }

    private static int bytesOf(int type) {
        switch (type) {
            case SAMPLE_U8:
                return 1;
            case SAMPLE_S24:
                return 3;
            case SAMPLE_S32:
            case SAMPLE_FLOAT:
                return 4;
            case SAMPLE_S16:
            default:
                return 2;
        }
    }
}
