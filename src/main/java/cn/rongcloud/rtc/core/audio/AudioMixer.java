package cn.rongcloud.rtc.core.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCAudioMixer;
import cn.rongcloud.rtc.api.callback.RCRTCAudioMixingStateChangeListener;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.custom.MediaAudioDecoder;
import cn.rongcloud.rtc.custom.OnPcmAvailableListener;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.AudioBufferStream;
import cn.rongcloud.rtc.utils.AudioUtil;
import cn.rongcloud.rtc.utils.FinLog;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/**
 * The audio mixer behind RCRTCAudioMixer: plays an audio file into the microphone stream and/or
 * locally, and takes raw PCM from the app.
 *
 * <p>A file is decoded by custom/MediaAudioDecoder on its own thread and converted to the
 * microphone's format by utils/AudioBufferStream, which also paces the decoder (its write blocks
 * while its four buffers, one written chunk each, wait to be read). The mixer is registered as a buffer listener on the
 * default microphone stream (setDefaultAudioStream); every captured 10 ms chunk takes the next
 * chunk of the file: MIX adds it to the microphone samples (AudioUtil.mixAsShort), REPLACE puts it
 * in their place, NONE leaves the microphone alone. The same chunk goes to a local AudioTrack when
 * playback is on. While no captured chunk arrives (no engine, microphone muted or not recording),
 * a 10 ms clock thread takes the chunks instead, so local playback and the position keep going.
 *
 * <p>Units: volumes 0..100; durations, positions and seekTo in milliseconds. loopCount is the
 * number of plays: 1 (or 0) plays once, n plays n times, a negative value repeats until stop().
 * State changes (PLAY, PAUSED, STOPPED) reach the listener on the mixer's own thread, in order.
 */
public class AudioMixer extends RCRTCAudioMixer implements OnAudioBufferAvailableListener {
    private static final String TAG = "AudioMixer";
    /**
     * These prefixes select the app's assets instead of the file system. ASSET_DESCRIPTOR is cut
     * off the path, while ASSET_FLUTTER stays part of the asset path.
     */
    private static final String ASSET_DESCRIPTOR = "file:///android_asset/";
    private static final String ASSET_FLUTTER = "flutter_assets/";

    /**
     * Used only before any microphone chunk has been seen and when the engine config cannot be
     * read.
     */
    private static final int DEFAULT_SAMPLE_RATE = 48000;
    private static final int DEFAULT_CHANNELS = 1;
    /**
     * One clock tick stands in for one captured 10 ms chunk.
     */
    private static final long CLOCK_INTERVAL_NS = TimeUnit.MILLISECONDS.toNanos(10);
    /** Captured chunks closer together than this drive the mixer; otherwise the clock does. */
    private static final long MIC_TIMEOUT_NS = TimeUnit.MILLISECONDS.toNanos(50);
    /** App PCM unused for this long is dropped with its buffers. */
    private static final long WRITE_IDLE_NS = TimeUnit.SECONDS.toNanos(1);

    /**
     * The class is initialized on the first getInstance(), and the JVM runs that initialization
     * once.
     */
    private static final class Holder {
        static final AudioMixer INSTANCE = new AudioMixer();
    }

    /**
     * The one mixer of the process (RCRTCAudioMixer.getInstance() returns it as well).
     */
    public static AudioMixer getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Guards the four fields below. Old objects are swapped out under it and released after it is
     * let go, so a release never runs with the lock held.
     */
    private final Object lock = new Object();
    /**
     * A single thread runs state callbacks in submission order, plus session releases and
     * next-play starts, away from the audio and clock threads. As a daemon it does not keep the
     * process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "AudioMixer");
            thread.setDaemon(true);
            return thread;
        }
    });

    // guarded by lock
    private RCMicOutputStreamImpl defaultAudioStream;
    private MixSession session;
    private PcmSource writeSource;
    private Thread clockThread;

    /**
     * These fields are read on the audio thread without the lock, hence volatile.
     */
    private volatile RCRTCAudioMixingStateChangeListener stateListener;
    private volatile boolean playback = true;
    private volatile int mixingVolume = 100;
    private volatile int playbackVolume = 100;
    /** System.nanoTime() of the last captured chunk; 0 before the first. */
    private volatile long lastMicNanos = 0;
    /** Format of the last captured chunk (0 until one arrived). */
    private volatile int micSampleRate = 0;
    private volatile int micChannels = 0;

    private AudioMixer() {
    }

    /**
     * Hooks the mixer onto the default microphone stream (the engine calls this when it creates
     * the stream, and with null when it releases it). With null, a running mix is stopped and app
     * PCM not yet used is dropped.
     */
    public void setDefaultAudioStream(RCMicOutputStreamImpl stream) {
        RCMicOutputStreamImpl old;
        synchronized (lock) {
            old = defaultAudioStream;
            // The same stream again returns early, so the mixer is never registered twice on it.
            if (old == stream) {
                return;
            }
            defaultAudioStream = stream;
        }
        if (old != null) {
            // Unregistered outside the lock, so the stream's own locking never nests inside this
            // one.
            old.unregisterAudioBufferListener(this);
        }
        // Until the new stream delivers, outputFormat falls back to the config. lastMicNanos at 0
        // lets the clock drive at once.
        lastMicNanos = 0;
        micSampleRate = 0;
        micChannels = 0;
        if (stream != null) {
            stream.registerAudioBufferListener(this);
        } else {
            // Without a stream nothing could read queued app PCM, so the source is dropped rather
            // than left blocking a writer.
            stop();
            PcmSource source;
            synchronized (lock) {
                source = writeSource;
                writeSource = null;
            }
            if (source != null) {
                source.release();
            }
        }
    }

    /**
     * Turns local playback of the mixed file on or off (default on); it can change while mixing.
     */
    @Override
    public void setPlayback(boolean playback) {
        this.playback = playback;
    }

    /**
     * Starts mixing a file; a mix already running is stopped first (STOPPED, then PLAY).
     *
     * @param publish false keeps the file out of the published stream whatever the mode
     * @return false when the path is empty or the file has no decodable audio track
     */
    @Override
    public boolean startMix(String audioPath, Mode mode, boolean publish, int loopCount) {
        FinLog.i(TAG, "startMix: path=" + audioPath + ", mode=" + mode + ", publish=" + publish
                + ", loopCount=" + loopCount);
        // Runs before validation, so even a startMix that fails ends the previous mix.
        stop();
        if (TextUtils.isEmpty(audioPath)) {
            FinLog.e(TAG, "startMix: empty path");
            return false;
        }
        // A negative loopCount becomes -1, 0 and 1 become 1, and 3 stays 3.
        MixSession newSession = new MixSession(audioPath, mode == null ? Mode.MIX : mode, publish,
                loopCount < 0 ? -1 : Math.max(1, loopCount));
        // The file is opened outside the lock, so another startMix can publish its session in the
        // meantime.
        if (!newSession.open()) {
            FinLog.e(TAG, "startMix: cannot decode " + audioPath);
            return false;
        }
        MixSession concurrent;
        synchronized (lock) {
            concurrent = session;
            session = newSession;
        }
        if (concurrent != null) {
            // Another startMix got in between; the later one wins.
            concurrent.release();
            notifyState(MixingState.STOPPED);
        }
        // afterGen -1 starts the first play whatever the generation. It runs after the session is
        // published, so take() can already find it.
        newSession.startPass(0, -1);
        // Queued on the same worker after stop()'s STOPPED, so the listener sees STOPPED and then
        // PLAY.
        notifyState(MixingState.PLAY);
        // Started here because no captured chunk may ever arrive to drive the mix.
        ensureClock();
        return true;
    }

    @Override
    public void stop() {
        MixSession old;
        synchronized (lock) {
            old = session;
            session = null;
        }
        if (old != null) {
            old.release();
            // STOPPED is sent only when a mix was running, so stop() with nothing mixed is silent.
            notifyState(MixingState.STOPPED);
        }
    }

    @Override
    public void pause() {
        synchronized (lock) {
            // Pausing twice sends PAUSED once. take() reads paused without the lock, which is why
            // the field is volatile.
            if (session == null || session.paused) {
                return;
            }
            session.paused = true;
        }
        notifyState(MixingState.PAUSED);
    }

    @Override
    public void resume() {
        synchronized (lock) {
            if (session == null || !session.paused) {
                return;
            }
            session.paused = false;
        }
        notifyState(MixingState.PLAY);
        // The clock may have exited while paused, since a paused session does not need it, so it
        // is restarted.
        ensureClock();
    }

    /**
     * Queues app PCM (signed 16-bit, interleaved, native byte order) for the microphone stream.
     * The data is used in call order, 10 ms per captured chunk, so the call blocks while four
     * earlier calls' data waits. MIX adds it to the microphone, REPLACE puts it in place of the
     * microphone, NONE drops it. The mixing volume applies to it too.
     *
     * @param channel   channel count of buffer
     * @param sample    sample rate of buffer in Hz
     * @param len       number of valid bytes in buffer
     * @param timestamp time of the data in ms (not needed: the data is used in call order)
     */
    @Override
    public void write(byte[] buffer, int channel, int sample, int len, int timestamp, Mode mode) {
        if (buffer == null || len <= 0 || channel <= 0 || sample <= 0) {
            FinLog.w(TAG, "write: invalid data, len=" + len + ", channel=" + channel + ", sample=" + sample);
            return;
        }
        // NONE returns before touching the source, so data queued earlier keeps its previous mode.
        if (mode == null || mode == Mode.NONE) {
            return;
        }
        // 16-bit samples: stereo frames are 4 bytes, so a 1001-byte stereo write uses 1000 bytes.
        int frameBytes = channel * 2;
        // A len larger than the array is cut to the array's length.
        int valid = Math.min(len, buffer.length);
        valid -= valid % frameBytes;
        if (valid <= 0) {
            return;
        }
        // Copied because the caller may reuse the buffer as soon as this returns, while the data
        // is read later.
        byte[] data = new byte[valid];
        System.arraycopy(buffer, 0, data, 0, valid);

        PcmSource source;
        PcmSource replaced = null;
        synchronized (lock) {
            source = writeSource;
            int[] out = outputFormat();
            // A new queue is made when there is none, when the old one was released, or when the
            // input or microphone format changed. Unread PCM of the replaced queue is dropped.
            if (source == null || source.released || source.inRate != sample || source.inChannels != channel
                    || source.outRate != out[0] || source.outChannels != out[1]) {
                replaced = source;
                source = new PcmSource(sample, channel, AudioFormat.ENCODING_PCM_16BIT, out[0], out[1]);
                writeSource = source;
            }
            // The mode of the latest call applies to everything still queued, including earlier
            // writes.
            source.mode = mode;
            // Refreshed on every call, so the clock does not drop a source that is still being
            // written.
            source.lastWriteNanos = System.nanoTime();
        }
        if (replaced != null) {
            replaced.release();
        }
        // The clock must run before the blocking write. With no microphone chunks and no clock,
        // nothing would read, and the fifth write would block forever.
        ensureClock();
        // Runs outside the lock because it blocks. timestamp * 1000L is computed in long, so
        // 3,000,000 ms does not overflow int.
        source.write(data, timestamp * 1000L);
    }

    /**
     * Sets the mixing volume and the playback volume at once.
     */
    @Override
    public void setVolume(int volume) {
        setMixingVolume(volume);
        setPlaybackVolume(volume);
    }

    /**
     * Volume of the file (and of app PCM) in the published stream, 0..100.
     */
    @Override
    public void setMixingVolume(int volume) {
        // Clamped: 150 gives 100, -5 gives 0.
        mixingVolume = clampVolume(volume);
    }

    @Override
    public int getMixingVolume() {
        return mixingVolume;
    }

    /**
     * Volume of the local playback, 0..100.
     */
    @Override
    public void setPlaybackVolume(int volume) {
        playbackVolume = clampVolume(volume);
    }

    @Override
    public int getPlaybackVolume() {
        return playbackVolume;
    }

    /**
     * @return the duration of the audio track of the file in ms, 0 when the file does not tell,
     *     -1 when it cannot be read
     */
    @Override
    public int getDurationMillis(String audioPath) {
        // With no engine context, asset paths cannot be opened and give -1.
        long durationUs = probeDurationUs(audioPath, engineContext());
        if (durationUs < 0) {
            return -1;
        }
        // Truncates: 1,999 us gives 1 ms, and 215,000,000 us gives 215,000 ms.
        return (int) (durationUs / 1000L);
    }

    /**
     * @return the duration of the file being mixed in ms; 0 when nothing is mixed
     */
    @Override
    public int getDurationMillis() {
        MixSession current;
        synchronized (lock) {
            current = session;
        }
        // durationUs is 0 when the file does not state its duration, and that is reported as 0 as
        // well.
        if (current == null || current.durationUs <= 0) {
            return 0;
        }
        return (int) (current.durationUs / 1000L);
    }

    /**
     * @return the position in the file being mixed, in ms (of the current play when it loops); 0
     *     when nothing is mixed
     */
    @Override
    public float getCurrentPosition() {
        MixSession current;
        synchronized (lock) {
            current = session;
        }
        if (current == null) {
            return 0f;
        }
        // Microseconds to milliseconds: 1,500,000 us gives 1500.0.
        return current.positionUs() / 1000f;
    }

    /**
     * Moves the file being mixed to pos ms (clamped to the file); it stays paused if it was. The
     * current play restarts there, the number of plays left does not change.
     */
    @Override
    public void seekTo(float pos) {
        MixSession current;
        synchronized (lock) {
            current = session;
        }
        if (current == null) {
            FinLog.w(TAG, "seekTo: nothing is mixed");
            return;
        }
        // A negative pos becomes 0, and 2.5 ms becomes 2500 us. A file of unknown duration (0)
        // gets no upper clamp.
        long targetUs = (long) (Math.max(0f, pos) * 1000L);
        if (current.durationUs > 0 && targetUs > current.durationUs) {
            targetUs = current.durationUs;
        }
        current.seek(targetUs);
    }

    @Override
    public void setAudioMixingStateChangeListener(RCRTCAudioMixingStateChangeListener listener) {
        this.stateListener = listener;
    }

    /**
     * Captured microphone chunk (audio thread of the default stream).
     */
    @Override
    public void onAudioBuffer(ByteBuffer buffer, int bufferSize, int sampleRate, int channels, int bytesPerSample) {
        // An ignored chunk does not refresh lastMicNanos, so the clock keeps driving.
        if (bufferSize <= 0 || sampleRate <= 0 || channels <= 0) {
            return;
        }
        // Recorded before the null checks, so the clock sees a live microphone even when nothing
        // is mixed.
        lastMicNanos = System.nanoTime();
        micSampleRate = sampleRate;
        micChannels = channels;
        MixSession current;
        PcmSource source;
        synchronized (lock) {
            current = session;
            source = writeSource;
        }
        if (current == null && source == null) {
            return;
        }
        // Assumes 2 bytes per sample whatever bytesPerSample says. 960 bytes of 48 kHz mono is 480
        // frames x 1,000,000 / 48000 = 10,000 us.
        long durationUs = (bufferSize / (channels * 2)) * 1000000L / sampleRate;
        byte[] fileChunk = null;
        boolean fileToMic = false;
        if (current != null) {
            // Taken even when the file will not reach the microphone, so the position advances and
            // local playback continues.
            fileChunk = current.take(durationUs);
            // The file goes into the microphone only when it is published, the mode is not NONE,
            // it is already converted to this microphone format, and it fits the buffer. Otherwise
            // the taken chunk is only played locally.
            fileToMic = fileChunk != null && current.publish && current.mode != Mode.NONE
                    && current.matches(sampleRate, channels) && fileChunk.length <= buffer.capacity();
        }
        byte[] appChunk = null;
        Mode appMode = Mode.NONE;
        if (source != null) {
            appChunk = source.take(durationUs);
            appMode = source.mode;
            // App PCM in another format, or too long, is dropped here. It has already been taken,
            // so it is lost rather than delayed.
            if (appChunk != null && (!source.matches(sampleRate, channels) || appChunk.length > buffer.capacity())) {
                appChunk = null;
            }
        }
        // REPLACE from either side clears the microphone samples once, and both chunks are then
        // added. File REPLACE plus app MIX gives file and app without the microphone.
        boolean replace = (fileToMic && current.mode == Mode.REPLACE)
                || (appChunk != null && appMode == Mode.REPLACE);
        if (replace) {
            // Cleared by absolute index, so the buffer's position is left unchanged.
            int clear = Math.min(bufferSize, buffer.capacity());
            for (int i = 0; i < clear; i++) {
                buffer.put(i, (byte) 0);
            }
        }
        // Read once, so the file and the app chunk use the same volume within one chunk.
        int volume = mixingVolume;
        if (fileToMic) {
            AudioUtil.mixAsShort(scaled(fileChunk, volume), buffer);
        }
        if (appChunk != null) {
            AudioUtil.mixAsShort(scaled(appChunk, volume), buffer);
        }
    }

    // ---- internals ----

    private void notifyState(final MixingState state) {
        FinLog.d(TAG, "state: " + state);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Read when the callback is delivered, so a listener set just after a change still
                // gets that change.
                RCRTCAudioMixingStateChangeListener listener = stateListener;
                if (listener != null) {
                    listener.onMixingStateChanged(state);
                }
            }
        });
    }

    /** Called by a session whose last play has been used up. */
    private void onSessionFinished(final MixSession finished) {
        boolean wasCurrent;
        synchronized (lock) {
            // Only the current session is cleared. A session already replaced by startMix or
            // stop() has had its STOPPED sent there.
            wasCurrent = session == finished;
            if (wasCurrent) {
                session = null;
            }
        }
        if (!wasCurrent) {
            return;
        }
        // Released on the worker because this runs on the audio or clock thread, and release stops
        // decoders.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                finished.release();
            }
        });
        // Queued after the release on the same worker, so the listener hears STOPPED only once the
        // session is freed.
        notifyState(MixingState.STOPPED);
    }

    /** Sample rate and channels the microphone delivers (as last seen, else from the config). */
    private int[] outputFormat() {
        // The microphone's format wins. The config is used only before a chunk has arrived, and
        // again after a stream change.
        int rate = micSampleRate;
        int channels = micChannels;
        if (rate <= 0 || channels <= 0) {
            rate = DEFAULT_SAMPLE_RATE;
            channels = DEFAULT_CHANNELS;
            // A RuntimeException from the engine leaves the 48 kHz mono defaults in place.
            try {
                RCRTCConfigImpl config = RTCEngineImpl.getInstance().getRTCConfig();
                if (config != null) {
                    rate = config.getAudioSampleRate();
                    channels = config.isStereo() ? 2 : 1;
                }
            } catch (RuntimeException e) {
                FinLog.w(TAG, "outputFormat: no engine config, " + e);
            }
        }
        return new int[] {rate, channels};
    }

    /**
     * Null when the engine throws. Asset paths then cannot be opened.
     */
    private static Context engineContext() {
        try {
            return RTCEngineImpl.getInstance().getContext();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void ensureClock() {
        synchronized (lock) {
            // At most one clock thread. The check and the start happen under the same lock as its
            // exit.
            if (clockThread != null || !clockNeeded()) {
                return;
            }
            clockThread = new Thread("AudioMixerClock") {
                @Override
                public void run() {
                    runClock();
                }
            };
            clockThread.setDaemon(true);
            clockThread.start();
        }
    }

    // guarded by lock
    private boolean clockNeeded() {
        // A paused session alone does not need the clock. A write source does, even when idle,
        // until the clock drops it.
        return (session != null && !session.paused) || writeSource != null;
    }

    /**
     * Takes 10 ms chunks while no captured chunk arrives: the file goes to local playback only,
     * app PCM is dropped (nobody would send it), and both advance in real time.
     */
    private void runClock() {
        // An absolute schedule: next moves by 10 ms per tick, so wake-up delays do not add up.
        long next = System.nanoTime();
        while (true) {
            next += CLOCK_INTERVAL_NS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                LockSupport.parkNanos(wait);
            } else if (wait < -10 * CLOCK_INTERVAL_NS) {
                // More than 100 ms behind: the schedule restarts from now instead of running ticks
                // back to back to catch up.
                next = System.nanoTime();
            }
            MixSession current;
            PcmSource source;
            PcmSource idle = null;
            synchronized (lock) {
                // Exit and the clearing of clockThread happen under the lock ensureClock checks,
                // so a new start cannot be lost between them.
                if (!clockNeeded()) {
                    clockThread = null;
                    return;
                }
                current = session;
                source = writeSource;
                // Dropped only after 1 s without writes and a read that found it empty, so queued
                // PCM is not thrown away.
                if (source != null && System.nanoTime() - source.lastWriteNanos > WRITE_IDLE_NS
                        && source.drained) {
                    writeSource = null;
                    idle = source;
                    source = null;
                }
            }
            if (idle != null) {
                idle.release();
            }
            long mic = lastMicNanos;
            // The microphone delivered within the last 50 ms, so the audio thread is driving. The
            // clock only keeps time and drops idle sources.
            if (mic != 0 && System.nanoTime() - mic < MIC_TIMEOUT_NS) {
                continue;
            }
            // 10,000 us per tick.
            long durationUs = CLOCK_INTERVAL_NS / 1000L;
            if (current != null) {
                // Inside take() the chunk reaches local playback only. Nothing is sent.
                current.take(durationUs);
            }
            if (source != null) {
                source.take(durationUs);
            }
        }
    }

    private static byte[] scaled(byte[] chunk, int volume) {
        // At 100 the same array is returned, not a copy. Below 100 a copy is scaled, so the chunk
        // shared by the microphone and local playback keeps its original samples for the other
        // volume.
        if (volume >= 100) {
            return chunk;
        }
        byte[] copy = chunk.clone();
        // Volume 50 scales the samples by 0.5.
        AudioUtil.adjustVolumeAsShort(copy, volume / 100f);
        return copy;
    }

    private static int clampVolume(int volume) {
        return Math.max(0, Math.min(100, volume));
    }

    /**
     * Duration of the first audio track of a file (same path forms as custom/MediaDecoder), in
     * microseconds; 0 when unknown, -1 when the file cannot be read.
     */
    private static long probeDurationUs(String path, Context context) {
        if (TextUtils.isEmpty(path)) {
            return -1;
        }
        MediaExtractor extractor = new MediaExtractor();
        AssetFileDescriptor assetFd = null;
        ParcelFileDescriptor fileFd = null;
        try {
            if (path.startsWith(ASSET_DESCRIPTOR) || path.startsWith(ASSET_FLUTTER)) {
                if (context == null) {
                    return -1;
                }
                String assetPath = path.startsWith(ASSET_DESCRIPTOR) ? path.substring(ASSET_DESCRIPTOR.length()) : path;
                assetFd = context.getAssets().openFd(assetPath);
                extractor.setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(), assetFd.getDeclaredLength());
            } else {
                File file = new File(path);
                fileFd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                extractor.setDataSource(fileFd.getFileDescriptor(), 0, file.length());
            }
            // The first track whose MIME contains "audio/" decides. No such track gives -1, and a
            // track without a duration gives 0.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.contains("audio/")) {
                    return format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
                }
            }
            return -1;
        } catch (Exception e) {
            FinLog.e(TAG, "getDurationMillis: " + e);
            return -1;
        } finally {
            // Runs on every path, the early returns included.
            extractor.release();
            try {
                if (assetFd != null) {
                    assetFd.close();
                }
                if (fileFd != null) {
                    fileFd.close();
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * PCM on its way to the microphone format, with the media time of what was written, so the
     * reading side knows where it is.
     *
     * <p>Reads never ask AudioBufferStream for all it holds: a read that ends at or past the end
     * of the queued data makes it wait up to 100 ms for more and then drop what it had taken. So
     * a read takes at most what is buffered minus a small margin (the converted length is
     * estimated), and a short read is padded with silence.
     */
    private static class PcmSource {
        /** Frames left unread, for the error of the estimated converted length. */
        private static final int READ_MARGIN_FRAMES = 3;

        final int inRate;
        final int inChannels;
        final int inFormat;
        final int outRate;
        final int outChannels;
        private final int inFrameBytes;
        private final AudioBufferStream stream;
        /** Start of each written chunk: {output frame where it starts, media time in us}. */
        private final ArrayDeque<long[]> marks = new ArrayDeque<>();
        /** Estimated output frames fully queued in the stream. */
        private double writtenFrames = 0;
        /**
         * Output frames handed out by read(). It is changed only inside the synchronized read().
         */
        private volatile long readFrames = 0;
        /** The last read found too little buffered. */
        volatile boolean drained = true;
        volatile boolean released = false;
        volatile Mode mode = Mode.MIX;
        volatile long lastWriteNanos;

        PcmSource(int inRate, int inChannels, int inFormat, int outRate, int outChannels) {
            this.inRate = inRate;
            this.inChannels = inChannels;
            this.inFormat = inFormat;
            this.outRate = outRate;
            this.outChannels = outChannels;
            // Bytes per input frame, for example 4 for 16-bit stereo.
            this.inFrameBytes = inChannels * bytesPerSample(inFormat);
            this.stream = new AudioBufferStream(inRate, inChannels, inFormat, outRate, outChannels, 2);
        }

        boolean matches(int sampleRate, int channels) {
            return outRate == sampleRate && outChannels == channels;
        }

        /** Blocks while the buffers are full; returns at once after release(). */
        void write(byte[] pcm, long timeUs) {
            if (released) {
                return;
            }
            // Lock order is this, then marks, never the reverse. write() takes only marks, so it
            // cannot deadlock with read().
            synchronized (marks) {
                // The mark is recorded before the blocking write, so a read during the write
                // already knows where this chunk starts.
                marks.addLast(new long[] {(long) writtenFrames, timeUs});
            }
            stream.write(pcm);
            synchronized (marks) {
                // Counted only once the write has returned. Example: 441 frames at 44.1 kHz become
                // 441 x 48000 / 44100 = 480 frames at 48 kHz.
                writtenFrames += (double) (pcm.length / inFrameBytes) * outRate / inRate;
            }
        }

        /**
         * The next frames of the output (padded with silence when fewer are buffered), or null
         * when nothing usable is buffered.
         */
        synchronized byte[] read(int frames) {
            if (released || frames <= 0) {
                return null;
            }
            long available;
            synchronized (marks) {
                // Example: 500 written and 480 read leaves 500 - 480 - 3 = 17 frames readable.
                available = (long) writtenFrames - readFrames - READ_MARGIN_FRAMES;
            }
            // Zero or fewer readable frames gives null without touching the stream.
            int count = (int) Math.min(frames, available);
            byte[] out = count > 0 ? stream.read(count) : null;
            if (out != null) {
                readFrames += count;
                if (count < frames) {
                    // The zero bytes are silence. The size assumes 16-bit output, 2 bytes per
                    // sample.
                    byte[] padded = new byte[frames * outChannels * 2];
                    System.arraycopy(out, 0, padded, 0, out.length);
                    out = padded;
                }
                synchronized (marks) {
                    // Only the chunk being read and the ones after it are kept.
                    long[] head = marks.pollFirst();
                    // Marks of chunks already read past are dropped. The last mark starting at or
                    // before readFrames is kept.
                    while (head != null && !marks.isEmpty() && marks.peekFirst()[0] <= readFrames) {
                        head = marks.pollFirst();
                    }
                    if (head != null) {
                        marks.addFirst(head);
                    }
                }
            }
            // A null read marks the source drained, which lets the clock drop it once writes have
            // stopped.
            drained = out == null;
            return out;
        }

        /** Reads durationUs worth of output (at least one frame). */
        byte[] take(long durationUs) {
            // Example: 10,000 us at 48 kHz is 480 frames. Durations below one frame still read 1.
            int frames = (int) Math.max(1, durationUs * outRate / 1000000L);
            return read(frames);
        }

        /** Media time of the next frame to be read, or -1 before anything was written. */
        long positionUs() {
            synchronized (marks) {
                long[] current = marks.peekFirst();
                if (current == null) {
                    return -1;
                }
                long read = readFrames;
                // When the margin holds the read before this chunk's start, its start time is
                // reported.
                if (read <= current[0]) {
                    return current[1];
                }
                // Example: mark {48000, 1,000,000}, 72,000 frames read at 48 kHz gives 1,000,000 +
                // 24,000 x 1,000,000 / 48000 = 1,500,000 us.
                return current[1] + (read - current[0]) * 1000000L / outRate;
            }
        }

        void release() {
            // The flag is set first, so writes arriving after it return at once. Releasing the
            // stream frees a writer blocked in it.
            released = true;
            stream.release();
        }

        private static int bytesPerSample(int format) {
            switch (format) {
                case AudioFormat.ENCODING_PCM_8BIT:
                case 1:
                    return 1;
                case AudioFormat.ENCODING_PCM_FLOAT:
                case AudioFormat.ENCODING_PCM_32BIT:
                    return 4;
                case AudioFormat.ENCODING_PCM_24BIT_PACKED:
                    return 3;
                default:
                    return 2;
            }
        }
    }

    /**
     * One startMix: the file, its decoder (a new one for every play and every seek), the converted
     * PCM and the local AudioTrack.
     */
    private final class MixSession {
        final String path;
        final Mode mode;
        final boolean publish;
        /** Plays in total; -1 repeats until stopped. */
        final int plays;
        /**
         * Set by open(). 0 when the file does not state a duration.
         */
        long durationUs;
        volatile boolean paused = false;

        // guarded by this
        private MediaAudioDecoder decoder;
        /**
         * Raised by every play and every seek. Decoder callbacks carry the generation they started
         * with and do nothing once it is outdated.
         */
        private int generation = 0;
        private int playsStarted = 0;
        private boolean decodeEnded = false;
        private volatile boolean released = false;
        private long seekBaseUs = 0;
        private volatile PcmSource pcm;
        /**
         * The decoder open() checked with, handed to the first play so the file is not opened
         * twice.
         */
        private MediaAudioDecoder opened;

        // guarded by trackLock
        private final Object trackLock = new Object();
        private AudioTrack track;
        private boolean trackFailed = false;

        MixSession(String path, Mode mode, boolean publish, int plays) {
            this.path = path;
            this.mode = mode;
            this.publish = publish;
            this.plays = plays;
        }

        /** Opens the file once to check it and to learn its duration. */
        boolean open() {
            MediaAudioDecoder first = new MediaAudioDecoder();
            if (!first.init(path, engineContext())) {
                return false;
            }
            // A negative duration from the decoder becomes 0, meaning unknown.
            durationUs = Math.max(0, first.getDurationUs());
            synchronized (this) {
                opened = first;
            }
            return true;
        }

        /**
         * Starts the next play (or restarts the current one for a seek) at startUs. With
         * afterGen >= 0 it only continues play afterGen: a seek in between wins.
         */
        void startPass(long startUs, int afterGen) {
            MediaAudioDecoder next;
            MediaAudioDecoder old;
            final int gen;
            synchronized (this) {
                // A session that is released, or a seek since play afterGen, cancels this start.
                if (released || (afterGen >= 0 && afterGen != generation)) {
                    return;
                }
                next = opened;
                opened = null;
                old = decoder;
                decoder = null;
                // Raising the generation before stopping the old decoder makes its late callbacks
                // do nothing.
                gen = ++generation;
                decodeEnded = false;
            }
            if (old != null) {
                old.stop();
            }
            // Every play after the first, and every seek, opens a new decoder.
            if (next == null) {
                next = new MediaAudioDecoder();
                if (!next.init(path, engineContext())) {
                    FinLog.e(TAG, "cannot reopen " + path);
                    synchronized (this) {
                        // Marked ended only if no newer play or seek has started. take() then ends
                        // the session once the queue is empty.
                        if (gen == generation) {
                            decodeEnded = true;
                        }
                    }
                    return;
                }
            }
            final MediaAudioDecoder passDecoder = next;
            // One play per decoder. Repeats are separate plays started from passEnded.
            passDecoder.setRepeatCount(1);
            passDecoder.setPcmAvailableListener(new OnPcmAvailableListener() {
                @Override
                public void onPcm(byte[] data, long timeUs) {
                    PcmSource target = targetFor(gen, passDecoder);
                    if (target != null) {
                        target.write(data, timeUs);
                    }
                }

                @Override
                public void onPcmEnd() {
                    passEnded(gen, passDecoder);
                }
            });
            synchronized (this) {
                // Superseded while opening. It is started and then stopped so its loop runs and
                // frees the codec, as in release().
                if (released || gen != generation) {
                    passDecoder.start(startUs);
                    passDecoder.stop();
                    return;
                }
                // Published before start, so release() or a newer play can find and stop it.
                decoder = passDecoder;
            }
            passDecoder.start(startUs);
        }

        /** The PCM queue for a decoded chunk of play gen, made on the first chunk of a format. */
        private PcmSource targetFor(int gen, MediaAudioDecoder from) {
            PcmSource stale = null;
            PcmSource target;
            synchronized (this) {
                if (released || gen != generation) {
                    return null;
                }
                target = pcm;
                int rate = from.getSampleRate();
                int channels = from.getChannelCount();
                int format = from.getAudioFormat();
                // Chunks that arrive before the decoder knows its format are dropped.
                if (rate <= 0 || channels <= 0) {
                    return null;
                }
                // The queue is kept across plays of the same format, so loops continue into it. A
                // format change replaces it, and the old queue's unread PCM is dropped.
                if (target == null || target.inRate != rate || target.inChannels != channels
                        || target.inFormat != format) {
                    stale = target;
                    int[] out = outputFormat();
                    target = new PcmSource(rate, channels, format, out[0], out[1]);
                    pcm = target;
                }
            }
            if (stale != null) {
                stale.release();
            }
            return target;
        }

        private void passEnded(int gen, MediaAudioDecoder from) {
            // The decoder idles after the end of its stream until stopped.
            from.stop();
            boolean more;
            synchronized (this) {
                if (released || gen != generation) {
                    return;
                }
                decoder = null;
                // With plays 3: after the first play 0 + 1 < 3, after the second 1 + 1 < 3, and
                // after the third 2 + 1 < 3 fails, so decoding ends.
                more = plays < 0 || playsStarted + 1 < plays;
                if (more) {
                    playsStarted++;
                } else {
                    decodeEnded = true;
                }
            }
            if (more) {
                // The next play is started on the worker, not on the decoder thread that just
                // ended. Passing gen lets a seek in between cancel it.
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        startPass(0, gen);
                    }
                });
            }
        }

        void seek(final long targetUs) {
            PcmSource old;
            synchronized (this) {
                if (released) {
                    return;
                }
                // The pre-seek queue is dropped so no audio from before the seek is heard. pcm
                // stays null until the new decoder's first chunk.
                old = pcm;
                pcm = null;
                // Raised here so the old decoder's callbacks stop at once. startPass raises it
                // again for the new play.
                generation++;
                // Reported as the position until the first chunk after the seek has been read.
                seekBaseUs = targetUs;
                decodeEnded = false;
            }
            if (old != null) {
                old.release();
            }
            synchronized (trackLock) {
                if (track != null) {
                    try {
                        // Drops the pre-seek audio already buffered for local playback.
                        track.flush();
                    } catch (IllegalStateException ignore) {
                    }
                }
            }
            // afterGen -1 runs the new play unconditionally. playsStarted is left as it is, so the
            // number of plays left is kept.
            startPass(targetUs, -1);
        }

        boolean matches(int sampleRate, int channels) {
            PcmSource source = pcm;
            // False until the first chunk after a seek or a format change has created a queue.
            return source != null && source.matches(sampleRate, channels);
        }

        /**
         * The next durationUs of the file (played locally when playback is on), or null when
         * paused or nothing is buffered. Ends the session once the last play is used up.
         */
        byte[] take(long durationUs) {
            // Returns before the end-of-file check, so a paused session never finishes.
            if (paused || released) {
                return null;
            }
            PcmSource source = pcm;
            byte[] chunk = source != null ? source.take(durationUs) : null;
            if (chunk == null) {
                boolean finished;
                synchronized (this) {
                    // Finished only when decoding ended and the queue that came up empty is still
                    // the current one, or no queue was ever made. A seek or a format change in
                    // between keeps the session alive.
                    finished = decodeEnded && !released && (pcm == null || pcm == source);
                }
                if (finished) {
                    // Repeated calls do nothing, because onSessionFinished acts only while this is
                    // the current session.
                    onSessionFinished(this);
                }
                return null;
            }
            // The chunk is returned for the microphone whether or not it is played locally.
            if (playback) {
                playLocally(chunk, source.outRate, source.outChannels);
            }
            return chunk;
        }

        long positionUs() {
            PcmSource source;
            long base;
            synchronized (this) {
                source = pcm;
                base = seekBaseUs;
            }
            long position = source != null ? source.positionUs() : -1;
            if (position < 0) {
                return base;
            }
            // Clamps timestamps that run past the stated duration.
            if (durationUs > 0 && position > durationUs) {
                position = durationUs;
            }
            return position;
        }

        private void playLocally(byte[] chunk, int rate, int channels) {
            synchronized (trackLock) {
                if (released) {
                    return;
                }
                // A format change recreates the track at the new rate and channel count.
                if (track != null && (track.getSampleRate() != rate || track.getChannelCount() != channels)) {
                    releaseTrack();
                }
                if (track == null) {
                    // After one failure, local playback stays off for this session without
                    // retrying.
                    if (trackFailed) {
                        return;
                    }
                    try {
                        track = AudioUtil.createAudioTrack(rate, channels, AudioFormat.ENCODING_PCM_16BIT,
                                AudioManager.STREAM_MUSIC);
                    } catch (RuntimeException e) {
                        FinLog.e(TAG, "local playback unavailable: " + e);
                        track = null;
                    }
                    if (track == null) {
                        trackFailed = true;
                        return;
                    }
                }
                // Uses playbackVolume, which is set separately from mixingVolume.
                byte[] data = scaled(chunk, playbackVolume);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Non-blocking, so the audio thread never waits on the track. Bytes that
                        // do not fit are dropped.
                        track.write(ByteBuffer.wrap(data), data.length, AudioTrack.WRITE_NON_BLOCKING);
                    } else {
                        track.write(data, 0, data.length);
                    }
                } catch (IllegalStateException ignore) {
                }
            }
        }

        // guarded by trackLock
        private void releaseTrack() {
            if (track == null) {
                return;
            }
            try {
                // Paused and flushed before release, so queued audio is not played out.
                track.pause();
                track.flush();
            } catch (IllegalStateException ignore) {
            }
            track.release();
            track = null;
        }

        void release() {
            MediaAudioDecoder running;
            MediaAudioDecoder unused;
            PcmSource source;
            synchronized (this) {
                // A second release does nothing.
                if (released) {
                    return;
                }
                released = true;
                running = decoder;
                decoder = null;
                unused = opened;
                opened = null;
                source = pcm;
                pcm = null;
            }
            // Releasing the queue first frees a decoder thread blocked in its write.
            if (source != null) {
                source.release();
            }
            if (running != null) {
                running.stop();
            }
            if (unused != null) {
                // An opened decoder only releases its codec from its loop, so run it and stop it.
                unused.setPcmAvailableListener(null);
                unused.start();
                unused.stop();
            }
            synchronized (trackLock) {
                releaseTrack();
            }
        }
    }
}
