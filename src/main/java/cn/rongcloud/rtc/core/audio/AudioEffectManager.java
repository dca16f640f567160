/*
 * Decodes effect files into in-memory PCM and mixes whichever effects are playing into each audio
 * buffer passed to onAudioBuffer, while also writing each effect's chunk to its own AudioTrack.
 * preloadEffect registers an effect in the loading state under the map lock, then decodes it on a
 * HandlerThread, where load2 parks until decoding ends. playEffect only queues an effect in
 * pendingPlayingEffects; the audio callback moves it into playingEffects, pulls one buffer-sized
 * chunk per effect, drops finished effects and posts onEffectFinished to observers on the handler
 * thread. The effect map, the pending queue and the observer list each have their own monitor.
 */
package cn.rongcloud.rtc.core.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import cn.rongcloud.rtc.api.IAudioEffectManager;
import cn.rongcloud.rtc.custom.MediaAudioDecoder;
import cn.rongcloud.rtc.custom.OnPcmAvailableListener;
import cn.rongcloud.rtc.utils.AudioUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

public class AudioEffectManager implements IAudioEffectManager, OnAudioBufferAvailableListener {

    /**
     * Guarded by its own monitor; registration refuses an observer that is already present, so
     * each observer is called at most once per event.
     */
    private final List<IStateObserver> stateObservers = new ArrayList<>();
    // <effectId, effect> 保存音效模块中的所有音效
    private final Map<Integer, AudioEffect> allEffects = new HashMap<>();
    // 保存正在播放的音效
    private final List<AudioEffect> playingEffects = new ArrayList<>();
    /**
     * Filled by playEffect under its own lock and drained at the start of each onAudioBuffer, so
     * playingEffects itself is touched only inside onAudioBuffer.
     */
    private final List<AudioEffect> pendingPlayingEffects = new ArrayList<>();
    /**
     * Same object as allEffects, so synchronized(effectsLock) and synchronized(allEffects) contend
     * on one monitor.
     */
    private final Object effectsLock = allEffects;
    // 音效模块整体的音量
    private float effectsVolume = 1.0f;
    private Context context;
    // 音效模块的输出采样率
    private int sampleRate;
    // 音效模块的输出通道个数
    private int channelCount;
    // 音效模块的输出编码格式
    private int audioFormat;
    // 处理事件的handler
    private Handler handler;

    /**
     * Scratch chunk reused across callbacks and reallocated only when the audio buffer's capacity
     * changes.
     */
    private byte[] buffer;

    /**
     * Effect loading and observer notifications both run on this single HandlerThread, so they are
     * serialized.
     */
    public AudioEffectManager(Context context, int sampleRate, int channelCount, int audioFormat) {
        this.context = context;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.audioFormat = audioFormat;
        HandlerThread handlerThread = new HandlerThread("AudioEffectLoader");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Once the looper has quit, later handler posts are not run, so finish notifications and
     * pending loads after release are dropped; unloading stops every effect and releases its
     * AudioTrack.
     */
    public void release() {
        handler.getLooper().quit();
        unloadAllEffects();
    }

    @Override
    public void onAudioBuffer(
            ByteBuffer audioBuffer, int bufferSize, int sampleRateHz, int channelCount, int bytesPerSample) {
        // Cheap early exit without locking when nothing is playing or queued.
        if (playingEffects.size() == 0 && pendingPlayingEffects.size() == 0) {
            return;
        }
        // Duplicates are skipped, so an effect queued twice is still mixed only once per callback.
        synchronized (pendingPlayingEffects) {
            while (pendingPlayingEffects.size() > 0) {
                AudioEffect effect = pendingPlayingEffects.remove(pendingPlayingEffects.size() - 1);
                if (!playingEffects.contains(effect)) {
                    playingEffects.add(effect);
                }
            }
        }
        // Chunk size follows the buffer's capacity, not the bufferSize argument.
        if (buffer == null || buffer.length != audioBuffer.capacity()) {
            buffer = new byte[audioBuffer.capacity()];
        }
        ByteBuffer mixBuffer = null;
        Iterator<AudioEffect> iterator = playingEffects.iterator();
        while (iterator.hasNext()) {
            AudioEffect effect = iterator.next();
            // Paused effects stay in the list and simply contribute nothing until resumed.
            if (effect.getPlayingState() == AudioEffect.PLAYING_STATE_PAUSED) {
                continue;
            }
            // Bytes past validCount are zeroed so a short final chunk adds silence instead of
            // stale data from the previous effect.
            int validCount = effect.playAndGetData(buffer);
            if (validCount < buffer.length) {
                Arrays.fill(buffer, validCount, buffer.length, (byte) 0);
            }

            // An effect stopped by stopEffect or unloaded reaches here with zero valid bytes and
            // is removed; observers are notified for explicit stops as well as natural ends. Its
            // chunk is still mixed below, harmlessly for zeroed data.
            if (effect.getPlayingState() == AudioEffect.PLAYING_STATE_STOPPED
                    || effect.getLoadingState() == AudioEffect.LOAD_STATE_UNLOAD) {
                // 播放完毕后，停止播放，并回调状态
                iterator.remove();
                handleEffectFinished(effect.getEffectId());
            }

            // The first active effect is copied as is; later ones are mixed into it as 16-bit
            // samples.
            if (mixBuffer == null) {
                mixBuffer = ByteBuffer.allocate(buffer.length);
                mixBuffer.put(buffer);
            } else {
                AudioUtil.mixAsShort(buffer, mixBuffer);
            }
        }
        if (mixBuffer != null) {
            // The summed effects are mixed into the caller's buffer in place.
            AudioUtil.mixAsShort(mixBuffer.array(), audioBuffer);
        }
    }

    /**
     * Posting moves observer callbacks off the audio callback thread.
     */
    private void handleEffectFinished(final int effectId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (stateObservers) {
                    for (IStateObserver observer : stateObservers) {
                        observer.onEffectFinished(effectId);
                    }
                }
            }
        });
    }

    /**
     * Returns 0 when added and -1 when the observer is already registered.
     */
    @Override
    public int registerStateObserver(IStateObserver observer) {
        synchronized (stateObservers) {
            if (!stateObservers.contains(observer)) {
                stateObservers.add(observer);
                return 0;
            }
        }
        return -1;
    }

    @Override
    public int unregisterStateObserver(IStateObserver observer) {
        synchronized (stateObservers) {
            if (stateObservers.remove(observer)) {
                return 0;
            }
        }
        return -1;
    }

    @Override
    public int preloadEffect(final String path, final int effectId, final ILoadingStateCallback callback) {
        final AudioEffect effect;
        synchronized (allEffects) {
            if (allEffects.containsKey(effectId)) {
                return -1;
            }
            effect = new AudioEffect(effectId, sampleRate, channelCount, audioFormat);
            effect.load1();
            allEffects.put(effectId, effect);
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                int value = effect.load2(context, path);
                callback.complete(value);
            }
        });
        return 0;
    }

    @Override
    public int unloadEffect(int effectId) {
        synchronized (effectsLock) {
            AudioEffect effect = allEffects.remove(effectId);
            if (effect == null) {
                return -1;
            }
            effect.unload();
            return 0;
        }
    }

    @Override
    public int unloadAllEffects() {
        synchronized (effectsLock) {
            for (AudioEffect effect : allEffects.values()) {
                effect.unload();
            }
            return 0;
        }
    }

    @Override
    public int playEffect(int effectId, int loopCount, int volume) {
        synchronized (effectsLock) {
            AudioEffect effect = allEffects.get(effectId);
            if (effect == null) {
                return -1;
            }
            if (effect.getLoadingState() == AudioEffect.LOAD_STATE_FAILED) {
                return -1;
            }
            if (effect.getLoadingState() == AudioEffect.LOAD_STATE_LOADING) {
                return -1;
            }
            if (effect.getPlayingState() != AudioEffect.PLAYING_STATE_STOPPED) {
                return -1;
            }
            effect.setLoopCount(loopCount);
            effect.play();
            effect.updateVolume(toFloatVolume(volume));

            synchronized (pendingPlayingEffects) {
                pendingPlayingEffects.add(effect);
            }

            return 0;
        }
    }

    @Override
    public int pauseEffect(int effectId) {
        synchronized (effectsLock) {
            AudioEffect effect = allEffects.get(effectId);
            if (effect == null) {
                return -1;
            }
            effect.pause();
            return 0;
        }
    }

    @Override
    public int pauseAllEffects() {
        synchronized (effectsLock) {
            for (AudioEffect effect : allEffects.values()) {
                effect.pause();
            }
            return 0;
        }
    }

    @Override
    public int resumeEffect(int effectId) {
        synchronized (effectsLock) {
            AudioEffect effect = allEffects.get(effectId);
            if (effect == null) {
                return -1;
            }
            return effect.resume();
        }
    }

    @Override
    public int resumeAllEffects() {
        synchronized (effectsLock) {
            for (AudioEffect effect : allEffects.values()) {
                effect.resume();
            }
            return 0;
        }
    }

    @Override
    public int stopEffect(int effectId) {
        AudioEffect effect = allEffects.get(effectId);
        if (effect == null) {
            return -1;
        }
        effect.stop();
        return 0;
    }

    @Override
    public int stopAllEffects() {
        synchronized (effectsLock) {
            for (AudioEffect effect : allEffects.values()) {
                effect.stop();
            }
            return 0;
        }
    }

    @Override
    public int setEffectsVolume(int volume) {
        this.effectsVolume = toFloatVolume(volume);
        synchronized (effectsLock) {
            for (AudioEffect effect : allEffects.values()) {
                effect.updateVolume(effect.getVolume());
            }
            return 0;
        }
    }

    @Override
    public int getEffectsVolume() {
        return toIntVolume(effectsVolume);
    }

    @Override
    public int setEffectVolume(int effectId, int volume) {
        AudioEffect effect = allEffects.get(effectId);
        if (effect == null) {
            return -1;
        }
        effect.updateVolume(toFloatVolume(volume));
        return 0;
    }

    @Override
    public int getEffectVolume(int effectId) {
        AudioEffect effect = allEffects.get(effectId);
        if (effect == null) {
            return -1;
        }
        return toIntVolume(effect.getVolume());
    }

    /**
     * 将0~100范围的int类型音量转为0~1的float类型音量
     */
    private float toFloatVolume(int volume) {
        // Out-of-range input is clamped: 150 gives 1.0 and -5 gives 0.0.
        volume = Math.max(0, Math.min(100, volume));
        return volume / 100.0f;
    }

    /**
     * 将0~1范围的float类型音量转为0~100的int类型音量
     */
    private int toIntVolume(float volume) {
        // The product is truncated, so 0.999 gives 99, not 100.
        volume = Math.max(0.0f, Math.min(1.0f, volume));
        return (int) (volume * 100.0f);
    }

    /**
     * Holds one file's whole decoded PCM in a direct buffer. Loading state is volatile because the
     * loader thread writes it while decoder callbacks and the audio thread read it.
     */
    private class AudioEffect {
        static final int LOAD_STATE_UNLOAD = 1; // 未加载
        static final int LOAD_STATE_LOADING = 2; // 加载中
        static final int LOAD_STATE_LOADED = 3; // 加载完成
        static final int LOAD_STATE_FAILED = 4; // 加载失败

        static final int PLAYING_STATE_STOPPED = 1; // 停止
        static final int PLAYING_STATE_PAUSED = 2; // 暂停
        static final int PLAYING_STATE_PLAYING = 3; // 播放

        private AudioTrack audioTrack;
        private ByteBuffer effectBuffer;
        /**
         * Number of decoded bytes; resetEffectBuffer restores the limit to it when playback
         * rewinds.
         */
        private int realBufferSize;

        private int effectId;
        /**
         * Number of passes: playAndGetData decrements it at each end of data and stops when it is
         * no longer positive, so 0 and 1 both play once.
         */
        private int loopCount = 1;
        private float volume = 1.0f;
        private int playingState = PLAYING_STATE_STOPPED;
        private volatile int loadingState = LOAD_STATE_UNLOAD;

        private int sampleRate;
        private int channelCount;
        private int audioFormat;

        AudioEffect(int effectId, int sampleRate, int channelCount, int audioFormat) {
            this.effectId = effectId;
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.audioFormat = audioFormat;
        }

        /**
         * Called under the map lock, so the loading state is visible before decoding starts on the
         * handler thread.
         */
        void load1() {
            loadingState = LOAD_STATE_LOADING;
        }

        /**
         * Runs on the handler thread: decodes the file, resamples to the output format, and
         * appends the result to effectBuffer until the decoder signals the end.
         */
        int load2(Context context, String path) {
            final MediaAudioDecoder decoder = new MediaAudioDecoder();
            if (!decoder.init(path, context)) {
                loadingState = LOAD_STATE_FAILED;
                return -1;
            }

            // Whole seconds, truncated; one more second is added when sizing the buffer. Example:
            // 2.7 s at 48000 Hz stereo with 2 bytes per sample gives (2 + 1) * 48000 * 2 * 2 =
            // 576000 bytes.
            int durationInSeconds = (int) (decoder.getDurationUs() / 1000_000L);
            int decodeSampleRate = decoder.getSampleRate();
            int decodeChannelCount = decoder.getChannelCount();
            int decodeAudioFormat = decoder.getAudioFormat();
            final AudioResample resample = new AudioResample(
                    decodeSampleRate,
                    decodeChannelCount,
                    decodeAudioFormat,
                    sampleRate,
                    channelCount,
                    audioFormat
            );
            int resampleBufferSize = calculateBufferSize(durationInSeconds + 1, sampleRate, channelCount, audioFormat);
            effectBuffer = ByteBuffer.allocateDirect(resampleBufferSize);
            // Captured so decoder callbacks can unpark this loader thread.
            final Thread currentThread = Thread.currentThread();
            decoder.setPcmAvailableListener(new OnPcmAvailableListener() {
                @Override
                public void onPcm(byte[] pcm, long timeUs) {
                    // PCM is stored only while loading; once the state changes, for example
                    // through unload, the next callback wakes the loader so it stops the decoder.
                    if (loadingState == LOAD_STATE_LOADING) {
                        byte[] resamplePcm = resample.resample(pcm);
                        if (resamplePcm == null || resamplePcm.length == 0) {
                            return;
                        }
                        effectBuffer.put(resamplePcm);
                    } else {
                        LockSupport.unpark(currentThread);
                    }
                }

                @Override
                public void onPcmEnd() {
                    ((Buffer) effectBuffer).flip();
                    realBufferSize = effectBuffer.limit();
                    // Set after realBufferSize, so a reader that sees the loaded state through
                    // this volatile write also sees the buffer size.
                    loadingState = LOAD_STATE_LOADED;
                    LockSupport.unpark(currentThread);
                }
            });
            decoder.start();
            // Blocks this loader thread until onPcmEnd, or a PCM callback after the effect is no
            // longer loading, unparks it; a wake-up while still loading waits again. The decoder
            // is stopped only after this returns.
            while (loadingState == LOAD_STATE_LOADING) {
                LockSupport.park();
            }
            // Decoder and resampler are shut down on the loader thread once decoding is over.
            decoder.stop();
            resample.destroy();
            return 0;
        }

        /**
         * The decoded buffer is kept; only playback stops and the state changes.
         */
        int unload() {
            stop();
            loadingState = LOAD_STATE_UNLOAD;
            return 0;
        }

        /**
         * Each play creates a fresh AudioTrack on the music stream and applies the stored volume
         * to it; only a stopped effect can start.
         */
        int play() {
            if (playingState == PLAYING_STATE_STOPPED) {
                audioTrack = AudioUtil.createAudioTrack(
                        sampleRate,
                        channelCount,
                        audioFormat,
                        AudioManager.STREAM_MUSIC
                );
                updateVolume(volume);
                playingState = PLAYING_STATE_PLAYING;
                return 0;
            }
            return -1;
        }

        /**
         * Releases the track and rewinds the data so the next play starts from the beginning.
         */
        int stop() {
            if (playingState != PLAYING_STATE_STOPPED) {
                if (audioTrack != null) {
                    audioTrack.pause();
                    audioTrack.stop();
                    audioTrack.flush();
                    audioTrack.release();
                    audioTrack = null;
                }
                resetEffectBuffer();
                playingState = PLAYING_STATE_STOPPED;
                return 0;
            }
            return -1;
        }

        int pause() {
            if (playingState == PLAYING_STATE_PLAYING) {
                playingState = PLAYING_STATE_PAUSED;
                return 0;
            }
            return -1;
        }

        int resume() {
            if (playingState == PLAYING_STATE_PAUSED) {
                playingState = PLAYING_STATE_PLAYING;
                return 0;
            }
            return -1;
        }

        int getPlayingState() {
            return playingState;
        }

        float getVolume() {
            return volume;
        }

        int getEffectId() {
            return effectId;
        }

        int getLoadingState() {
            return loadingState;
        }

        void updateVolume(float volume) {
            // The master volume round-trips through the 0..100 int, so it is truncated to
            // hundredths. Example: master 0.5 and effect 0.8 give 0.4, mapped onto the AudioTrack
            // range of 0.0 to 1.0.
            float baseVolume = toFloatVolume(AudioEffectManager.this.getEffectsVolume());
            float realVolume = baseVolume * volume;
            float min = AudioTrack.getMinVolume();
            float max = AudioTrack.getMaxVolume();
            float finalVolume = min + (max - min) * realVolume;
            if (audioTrack != null) {
                audioTrack.setStereoVolume(finalVolume, finalVolume);
            }
            // Stored even without a track, so play() applies it later.
            this.volume = volume;
        }

        private int calculateBufferSize(int durationInSeconds, int sampleRate, int channelCount, int audioFormat) {
            return durationInSeconds * sampleRate * channelCount * AudioUtil.bytesPerSample(audioFormat);
        }

        /**
         * Example: out is 1920 bytes with 500 remaining. It copies 500, rewinds and takes
         * loopCount from 2 to 1, then copies 1420 from the start and returns 1920. With loopCount
         * at 1, it returns 500 and the effect stops.
         */
        int playAndGetData(byte[] out) {
            if (playingState != PLAYING_STATE_PLAYING) {
                return 0;
            }
            int validDataCount = effectBuffer.remaining();
            int copyCount = out.length;
            if (validDataCount < copyCount) {
                effectBuffer.get(out, 0, validDataCount);
                resetEffectBuffer();
                --loopCount;
                if (loopCount > 0) {
                    int remainingCount = out.length - validDataCount;
                    effectBuffer.get(out, validDataCount, remainingCount);
                    validDataCount = out.length;
                } else {
                    playingState = PLAYING_STATE_STOPPED;
                }
            } else {
                effectBuffer.get(out);
                validDataCount = out.length;
            }
            appendToAudioTrack(out);
            return validDataCount;
        }

        /**
         * On API 21 and later the write is non-blocking, so the audio callback is not held up by a
         * full track buffer.
         */
        private void appendToAudioTrack(byte[] data) {
            if (audioTrack == null) {
                return;
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    audioTrack.write(ByteBuffer.wrap(data), data.length, AudioTrack.WRITE_NON_BLOCKING);
                } else {
                    audioTrack.write(data, 0, data.length);
                }
            } catch (IllegalStateException e) {
                // ignore
            }
        }

        void setLoopCount(int loopCount) {
            this.loopCount = loopCount;
        }

        /**
         * Position goes back to the start and the limit to the decoded length, undoing any partial
         * read.
         */
        private void resetEffectBuffer() {
            ((Buffer) effectBuffer).position(0);
            ((Buffer) effectBuffer).limit(realBufferSize);
        }

    }
}
