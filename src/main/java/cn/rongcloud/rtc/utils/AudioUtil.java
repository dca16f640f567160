/*
 * Static helpers for raw PCM audio: they map a 0–100 volume to a gain factor, mix or scale samples
 * in place as signed 16-bit or 8-bit values, build an AudioTrack that is already playing, read a
 * media file's duration and give the byte width of a PCM encoding. The 16-bit routines view byte
 * buffers as native-order shorts and write results back into the destination or source.
 */
package cn.rongcloud.rtc.utils;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.media.MediaPlayer;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class AudioUtil {

    private static float dBPerStep = 0.25f;

    private static float dBConvert = -dBPerStep / 20.0f;


    private static final String KEY_PCM_ENCODING = "pcm-encoding";

    private AudioUtil() {}

    /**
     * Zero maps to silence; otherwise the gain is 10^(-0.0125 × (100 − linear)), so 100 gives 1.0
     * and 20 gives 10^-1 = 0.1.
     */
    public static float linearToLog(int linear){
        //100-linear 将线性的1-100转成0-100
        return linear==0?0:(float) Math.pow(10, dBConvert * (100 - linear));
    }

    /**
     * 混合两段音频
     * 按照有符号16BIT音频混合
     * @param src 需要混入的音频
     * @param dest 被混入的音频（混入后持久化存储在这里）
     */
    public static void mixAsShort(byte[] src, ByteBuffer dest) {
        ((Buffer) dest).position(0);
        ((Buffer) dest).limit(dest.capacity());
        // The position and limit of dest are reset first because asShortBuffer covers only the
        // remaining bytes, and dest is left in native byte order. The loop runs over the length of
        // src, so dest needs at least as many bytes.
        ShortBuffer srcShortBuffer = ByteBuffer.wrap(src).order(ByteOrder.nativeOrder()).asShortBuffer();
        ShortBuffer destShortBuffer = dest.order(ByteOrder.nativeOrder()).asShortBuffer();

        for (int i = 0; i < srcShortBuffer.capacity(); ++i) {
            short srcT = srcShortBuffer.get(i);
            short destT = destShortBuffer.get(i);

            // The sum minus the scaled product, then clamped to the short range: 16384 and 16384
            // give 32768 − 4096 = 28672.
            long t = (long) srcT + (long) destT - ((long) (srcT * destT) >> 16);

            t = t > 32767 ? 32767 : t;
            t = t < -32768 ? -32768 : t;

            destShortBuffer.put(i, (short) t);
        }
    }

    /**
     * 按照有符号16BIT音频进行叠加
     * @param src 源音频数据
     * @param dest 跟随音频数据（复制dest音频的格式进行叠加混音）
     * @param ratio 调整src音量的比例（如传入：0.01，对src音量减少100倍，如果传入100.0，对src音量增加100倍）
     */
    public static void append(byte[] src, float ratio, ByteBuffer dest) {
        ((Buffer) dest).position(0);
        ((Buffer) dest).limit(dest.capacity());
        // Uses the same view setup as mixAsShort, then adds src scaled by ratio to dest sample by
        // sample: 1000 at ratio 0.5 onto 200 gives 700.
        ShortBuffer srcShortBuffer = ByteBuffer.wrap(src).order(ByteOrder.nativeOrder()).asShortBuffer();
        ShortBuffer destShortBuffer = dest.order(ByteOrder.nativeOrder()).asShortBuffer();

        for (int i = 0; i < srcShortBuffer.capacity(); ++i) {
            destShortBuffer.put(i, (short) (srcShortBuffer.get(i) * ratio + destShortBuffer.get(i)));
        }
    }

    /**
     * Averages each pair as signed bytes, so -10 and 20 give 5. It walks the whole capacity of
     * dest with absolute indexes, so src must be at least that long and the position of dest is
     * left alone.
     */
    public static void mixAsByte(byte[] src, ByteBuffer dest) {
        for (int i = 0; i < dest.capacity(); ++i) {
            byte srcT = dest.get(i);
            byte destT = src[i];

            dest.put(i, (byte) ((srcT + destT) / 2));
        }
    }


    /**
     * Scales each byte and clamps it to -128..127, so 100 at ratio 2 becomes 127.
     */
    public static void adjustVolumeAsByte(byte[] src, float ratio) {
        ByteBuffer srcByteBuffer = ByteBuffer.wrap(src);

        for (int i = 0; i < srcByteBuffer.capacity(); ++i) {
            srcByteBuffer.put(i, (byte) Math.max(Byte.MIN_VALUE, Math.min(Byte.MAX_VALUE, srcByteBuffer.get(i) * ratio)));
        }
    }

    public static void adjustVolumeAsByte(ByteBuffer src, float ratio) {
        for (int i = 0; i < src.capacity(); ++i) {
            src.put(i, (byte) Math.max(Byte.MIN_VALUE, Math.min(Byte.MAX_VALUE, src.get(i) * ratio)));
        }
    }

    public static void adjustVolumeAsShort(byte[] src, float ratio) {
        ShortBuffer shortBuffer = ByteBuffer.wrap(src).order(ByteOrder.nativeOrder()).asShortBuffer();
        for (int i = 0; i < shortBuffer.capacity(); ++i) {
            shortBuffer.put(i, (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, shortBuffer.get(i) * ratio)));
        }
    }

    public static void adjustVolumeAsShort(ByteBuffer src, float ratio) {
        ((Buffer) src).position(0);
        ((Buffer) src).limit(src.capacity());
        // Clamp bounds for 16-bit samples, so 30000 at ratio 2 saturates to 32767.
        final short shortMultiplier = 32767;
        final short shortMin = -32768;
        ShortBuffer shortBuffer = src.order(ByteOrder.nativeOrder()).asShortBuffer();
        for (int i = 0; i < shortBuffer.capacity(); ++i) {
            shortBuffer.put(i, (short) Math.max(shortMin, Math.min(shortMultiplier, shortBuffer.get(i) * ratio)));
        }
    }

    public static AudioTrack createAudioTrack(int sampleRate, int chanelCount, int encoding, int streamType) {

        // Any channel count other than 1 is treated as stereo.
        int channelConfig = (chanelCount == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;

        // Streaming track sized to the platform minimum buffer for this format.
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
        AudioTrack audioTrack = new AudioTrack(streamType, sampleRate, channelConfig, encoding, bufferSize, AudioTrack.MODE_STREAM);


        try {
            // The track is returned already playing; if play throws IllegalStateException, the
            // caller gets null.
            audioTrack.play();
            return audioTrack;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static AudioTrack createAudioTrack(MediaFormat mediaFormat, int streamType) {
        // Sample rate and channel count are required; the encoding falls back to 16-bit PCM when
        // there is no pcm-encoding entry.
        if(mediaFormat == null
                || !mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                || !mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            return null;
        }

        int encoding = AudioFormat.ENCODING_PCM_16BIT;

        if(mediaFormat.containsKey(KEY_PCM_ENCODING)) {
            encoding = mediaFormat.getInteger(KEY_PCM_ENCODING);
        }

        int sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int chanelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        return createAudioTrack(sampleRate, chanelCount, encoding, streamType);
    }


    public static int durationOfMediaFile(String fileName) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(fileName);
            mediaPlayer.prepare();
            // The player is released once the duration is read.
            return mediaPlayer.getDuration();
        } catch (IOException e) {
            // The duration is in milliseconds as MediaPlayer reports it, and -1 means
            // setDataSource or prepare failed.
            return -1;
        } finally {
            mediaPlayer.release();
        }
    }

    public static int bytesPerSample(int encoding) {
        // Any encoding other than 8-bit, 16-bit or float PCM throws.
        switch (encoding) {
            case AudioFormat.ENCODING_PCM_8BIT:
                return 1;
            case AudioFormat.ENCODING_PCM_16BIT:
                return 2;
            case AudioFormat.ENCODING_PCM_FLOAT:
                return 4;
            default:
                throw new IllegalArgumentException("not supported audio format: " + encoding);
        }
    }
}
