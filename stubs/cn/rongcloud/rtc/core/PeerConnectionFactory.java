/*
 * Stand-in for the media engine (WebRTC-style, native in the product): the factory of connections,
 * streams, tracks and sources. No native library is loaded: initialize/initializeFieldTrials only
 * keep their settings. Real: it creates the plain-Java objects of this package, owns the signalling
 * thread on which every PeerConnection calls its observers (a plain Java thread, never the main
 * looper), and starts/stops recording and playout of the audio device module it was built with
 * (recording while a connection sends a local audio track, playout while one receives remote audio).
 */
package cn.rongcloud.rtc.core;

import android.content.Context;

import cn.rongcloud.rtc.core.audio.AudioDeviceModule;
import cn.rongcloud.rtc.core.audio.CustomAudioDeviceModule;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnectionFactory {

    private static final String TAG = "PeerConnectionFactory";

    private static volatile boolean initialized;
    private static volatile String fieldTrials = "";
    private static volatile boolean internalTracer;

    /**
     * Only two flags exist in this stub, whereas the Options of the WebRTC factory also carries a
     * networkIgnoreMask field for adapter types to skip.
     */
    public static class Options {
        public boolean disableNetworkMonitor;
        public boolean disableEncryption;

        public Options() {
        }
    }

    public static class InitializationOptions {
        final Context applicationContext;
        final String fieldTrials;
        final boolean enableInternalTracer;

        private InitializationOptions(Context applicationContext, String fieldTrials, boolean enableInternalTracer) {
            this.applicationContext = applicationContext;
            this.fieldTrials = fieldTrials;
            this.enableInternalTracer = enableInternalTracer;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private String fieldTrials = "";
            private boolean enableInternalTracer;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials == null ? "" : fieldTrials;
                return this;
            }

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                this.enableInternalTracer = enableInternalTracer;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext, fieldTrials, enableInternalTracer);
            }
        }
    }

    public static class Builder {
        private Options options;
        private VideoEncoderFactory encoderFactory;
        private VideoDecoderFactory decoderFactory;
        private AudioDeviceModule audioDeviceModule;

        private Builder() {
        }

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory encoderFactory) {
            this.encoderFactory = encoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory decoderFactory) {
            this.decoderFactory = decoderFactory;
            return this;
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before "
                        + "creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory(options, encoderFactory, decoderFactory, audioDeviceModule);
        }
    }

    /** Keeps the settings; there is no native library to load. */
    public static void initialize(InitializationOptions options) {
        fieldTrials = options.fieldTrials;
        internalTracer = options.enableInternalTracer;
        initialized = true;
        FinLog.d(TAG, "initialize: fieldTrials=" + fieldTrials + " tracer=" + internalTracer);
    }

    /** Replaces the field-trial string (kept; nothing reads field trials here). */
    public static void initializeFieldTrials(String fieldTrialsInitString) {
        fieldTrials = fieldTrialsInitString == null ? "" : fieldTrialsInitString;
    }

    public static Builder builder() {
        return new Builder();
    }

    private static final AtomicInteger FACTORY_COUNT = new AtomicInteger();

    private final Options options;
    private final VideoEncoderFactory encoderFactory;
    private final VideoDecoderFactory decoderFactory;
    private final AudioDeviceModule audioDeviceModule;
    private final ThreadPoolExecutor signalingThread;
    private final CopyOnWriteArrayList<PeerConnection> connections = new CopyOnWriteArrayList<>();
    private volatile boolean disposed;

    private PeerConnectionFactory(Options options, VideoEncoderFactory encoderFactory,
                                  VideoDecoderFactory decoderFactory, AudioDeviceModule audioDeviceModule) {
        this.options = options == null ? new Options() : options;
        this.encoderFactory = encoderFactory;
        this.decoderFactory = decoderFactory;
        this.audioDeviceModule = audioDeviceModule;
        final String threadName = "MediaEngineSignaling-" + FACTORY_COUNT.incrementAndGet();
        // One thread, in order; it ends after a few idle seconds and comes back when needed.
        this.signalingThread = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, threadName);
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        this.signalingThread.allowCoreThreadTimeOut(true);
        FinLog.d(TAG, "created: encoder=" + encoderFactory + " decoder=" + decoderFactory
                + " adm=" + audioDeviceModule + " encryption=" + !this.options.disableEncryption);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
                                               MediaConstraints constraints, PeerConnection.Observer observer) {
        if (disposed || observer == null) {
            return null;
        }
        PeerConnection connection = new PeerConnection(this, rtcConfig, constraints, observer,
                !options.disableEncryption);
        connections.add(connection);
        return connection;
    }

    public MediaStream createLocalMediaStream(String label) {
        checkNotDisposed();
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkNotDisposed();
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkNotDisposed();
        return new AudioTrack(id, source);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        checkNotDisposed();
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkNotDisposed();
        return new VideoTrack(id, source);
    }

    /** Closes the remaining connections and lets the signalling thread finish its queue. */
    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        for (PeerConnection connection : connections) {
            connection.dispose();
        }
        connections.clear();
        updateAudioDevices();
        signalingThread.shutdown();
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
    }

    /** Runs a task on the signalling thread (on a one-off thread once the factory is disposed). */
    void postSignaling(Runnable task) {
        Runnable guarded = guard(task);
        try {
            signalingThread.execute(guarded);
        } catch (RejectedExecutionException e) {
            Thread thread = new Thread(guarded, "MediaEngineSignaling-late");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private static Runnable guard(final Runnable task) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    FinLog.e(TAG, "signalling task failed: " + t);
                }
            }
        };
    }

    void onPeerConnectionDisposed(PeerConnection connection) {
        connections.remove(connection);
        updateAudioDevices();
    }

    /** Recording runs while a connection sends local audio, playout while one receives audio. */
    void updateAudioDevices() {
        if (!(audioDeviceModule instanceof CustomAudioDeviceModule)) {
            return;
        }
        boolean sending = false;
        boolean receiving = false;
        if (!disposed) {
            for (PeerConnection connection : connections) {
                sending |= connection.isSendingAudio();
                receiving |= connection.isReceivingAudio();
            }
        }
        CustomAudioDeviceModule module = (CustomAudioDeviceModule) audioDeviceModule;
        if (sending) {
            module.startRecording();
        } else {
            module.stopRecording();
        }
        if (receiving) {
            module.startPlayout();
        } else {
            module.stopPlayout();
        }
    }

    /** {frames, bytes, input level} recorded by the audio device module ({0,0,0} without one). */
    long[] recordedAudio() {
        if (audioDeviceModule instanceof CustomAudioDeviceModule) {
            RongAudioRecord record = ((CustomAudioDeviceModule) audioDeviceModule).getAudioRecord();
            if (record != null) {
                return record.counters();
            }
        }
        return new long[] {0, 0, 0};
    }
}
