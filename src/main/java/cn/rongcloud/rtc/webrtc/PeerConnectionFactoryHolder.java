/*
 * Owns the PeerConnectionFactory. The constructor builds it once from the config: encryption
 * option, software or hardware codec factories, and the audio device module. The holder then
 * creates audio and video tracks for stream resources, local media streams and peer connections.
 * factory is null if creation failed or after release. In that state createTrack and
 * createLocalMediaStream throw NullPointerException, and createPeerConnection returns null. Video
 * tracks of preserved resources are remembered and disposed on release. As a key-update listener,
 * the holder pushes each new key into WebRTC field trials.
 */
package cn.rongcloud.rtc.webrtc;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.core.AudioSource;
import cn.rongcloud.rtc.core.AudioTrack;
import cn.rongcloud.rtc.core.DefaultVideoDecoderFactory;
import cn.rongcloud.rtc.core.DefaultVideoEncoderFactory;
import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.PeerConnection;
import cn.rongcloud.rtc.core.PeerConnectionFactory;
import cn.rongcloud.rtc.core.SoftwareVideoDecoderFactory;
import cn.rongcloud.rtc.core.SoftwareVideoEncoderFactory;
import cn.rongcloud.rtc.core.VideoDecoderFactory;
import cn.rongcloud.rtc.core.VideoEncoderFactory;
import cn.rongcloud.rtc.core.VideoSource;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.core.audio.AudioDeviceModule;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.signal.IUpdateUdpObfuscationKeyListener;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.common.RLog;

import java.util.ArrayList;
import java.util.List;

public class PeerConnectionFactoryHolder implements IUpdateUdpObfuscationKeyListener {

    /**
     * Constant switch that decides whether onUpdate forwards keys.
     */
    private static final boolean UDP_ENCRYPT_SUPPORT = true; // true是否支持udp加密传输，此处只做开关不做key

    private static final String TAG = "PCFactoryHolder";
    /**
     * Null until creation succeeds, and null again after release.
     */
    private PeerConnectionFactory factory;

    /**
     * Tracks of resources flagged as preserved, kept so that disposePreservedTracks can dispose
     * them.
     */
    private List<VideoTrack> mPreservedTracks = new ArrayList<>();

    /**
     * Used for every new audio source. Replacing it affects only tracks created afterwards.
     */
    private MediaConstraints audioConstraints;

    public PeerConnectionFactoryHolder(Context context, RCRTCConfigImpl rtcConfig, AudioDeviceModule audioModule, MediaConstraints webRTCAudioConstraints) {
        Log.d(TAG, "PeerConnectionFactoryHolder: jch" + webRTCAudioConstraints);
        audioConstraints = webRTCAudioConstraints;
        createRongRTCConnectionFactory(context, rtcConfig, audioModule);
    }

    /**
     * Returns early if a factory already exists. Any exception is only logged and leaves factory
     * null. PeerConnectionFactory.initialize must run before the builder creates the factory.
     */
    private void createRongRTCConnectionFactory(Context context, RCRTCConfigImpl config, AudioDeviceModule adm) {
        //1.创建 PeerConnectionFactory
        try {
            FinLog.v(TAG, "createRongRTCConnectionFactory");
            if (factory != null) {
                FinLog.v(TAG, "factory is not null!  " + factory);
                return;
            }

            FinLog.d(TAG, "rtcConfig - " + config.toString());

            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            options.disableNetworkMonitor = true;
            // Transport encryption stays disabled unless SRTP is enabled in the config.
            options.disableEncryption = true;
            if (config.isSRTPEnable()) {
                options.disableEncryption = false;
            }
            String fieldTrial = "WebRTC-TimestampOffsetAdvertised/Enabled/WebRTC-AbsSendAdvertised/Enabled/WebRTC-AudioLevelAdvertised/Enabled/";

            PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context)
                            .setFieldTrials(fieldTrial)
                            .setEnableInternalTracer(true)
                            .createInitializationOptions());
            //初始化编码和解码
            EglBase.Context eglContext = config.isEncoderTexture() ? RTCEngineImpl.getInstance().getEglBaseContext() : null;

            FinLog.d(TAG, "videoConfig: isHardWareEncode " + config.isHardWareEncoder());
            VideoEncoderFactory encoderFactory = null;
            // A software factory is used when hardware encoding is off. Otherwise the default
            // factory is used, and it receives the high-profile flag from the config.
            if (!config.isHardWareEncoder()) {
                FinLog.e(TAG, "No use HW encoder !");
                encoderFactory = new SoftwareVideoEncoderFactory();
            } else {
                encoderFactory = new DefaultVideoEncoderFactory(eglContext, true, config.isEncoderHighProfile());
            }

            FinLog.v(TAG, "videoConfig: isHardWareDecode " + config.isHardWareDecoder());
            VideoDecoderFactory decoderFactory = null;
            if (!config.isHardWareDecoder()) {
                FinLog.e(TAG, "No use HW decoder !");
                decoderFactory = new SoftwareVideoDecoderFactory();
            } else {
                decoderFactory = new DefaultVideoDecoderFactory(eglContext);
            }

            FinLog.v(TAG, "audioConfig: audioSource " + config.getAudioSource() +
                    " sampleRate " + config.getAudioSampleRate() +
                    " is stereo = " + config.isStereo());

            factory = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .setVideoDecoderFactory(decoderFactory)
                    .setVideoEncoderFactory(encoderFactory)
                    .setAudioDeviceModule(adm)
                    .createPeerConnectionFactory();
            Log.d(TAG, "createRongRTCConnectionFactory: end");
        } catch (Exception e) {
            FinLog.e(TAG, e.getMessage());
        }
    }


    /**
     * Needs a non-null resource with a non-empty tag and stream id, otherwise it returns false. A
     * track is created only if none is bound yet, and its id is recorded in RTCTrackIdDB mapped to
     * itself. The method still returns true when a track was already bound. The synchronized block
     * stops two threads from creating two tracks for one resource. If factory is null, the
     * NullPointerException from createTrack propagates.
     */
    public boolean bindingTrack(IStreamResource stream) {
        boolean result = false;
        if (stream != null
                && !TextUtils.isEmpty(stream.getTag())
                && !TextUtils.isEmpty(stream.getStreamId())) {
            synchronized (this) {
                if (stream.getTrack() == null) {
                    MediaStreamTrack track = createTrack(stream);

                    stream.setTrack(track);
                    RTCTrackIdDB.getInstance().addTrackId(track.id(), track.id());
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Local video resources get a video track; every other resource gets an audio track.
     */
    public MediaStreamTrack createTrack(IStreamResource resource) throws NullPointerException {
        if (factory == null) {
            throw new NullPointerException("PeerConnectionFactory is Null");
        }
        MediaStreamTrack track = null;
        if (resource instanceof ILocalVideoStreamResource) {
            track = onCreateVideoTrack((ILocalVideoStreamResource) resource);
        } else {
            track = onCreateAudioTrack(resource);
        }
        return track;
    }

    private MediaStreamTrack onCreateAudioTrack(IStreamResource resource) {
        RLog.d(TAG, "getAudioTrack: " + this.audioConstraints.toString());
        // Each audio track gets its own source, built from the current constraints. The track id
        // is the stream id, "_", then the audio type description.
        AudioSource audioSource = factory.createAudioSource(this.audioConstraints);
        AudioTrack audioTrack = factory.createAudioTrack(resource.getStreamId() + "_" + RCRTCMediaType.AUDIO.getDescription(), audioSource);
        audioTrack.setAudioSource(audioSource);
        audioTrack.setEnabled(true);
        return audioTrack;
    }

    private VideoTrack onCreateVideoTrack(ILocalVideoStreamResource resource) {
        VideoSource source = factory.createVideoSource(resource.isScreencast());
        source.adaptOutputFormat(resource.getHeight(), resource.getWidth(), resource.getVideoFps().getFps());
        // The track id is the stream id, "_", then the video type description.
        VideoTrack videoTrack = factory.createVideoTrack(resource.getStreamId() + "_" + RCRTCMediaType.VIDEO.getDescription(), source);
        videoTrack.setVideoSource(source);
        // Only preserved resources are tracked here for later disposal.
        if (resource.isPreserved()) {
            mPreservedTracks.add(videoTrack);
        }
        return videoTrack;
    }

    /**
     * Each failure is printed and skipped so that the remaining tracks are still disposed. The
     * list is then cleared, so a second call does nothing.
     */
    public void disposePreservedTracks() {
        for (VideoTrack track : mPreservedTracks) {
            try {
                track.dispose();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mPreservedTracks.clear();
    }

    /**
     * Preserved tracks are disposed before the factory that created them. Nulling factory
     * afterwards makes later track or stream creation throw, and makes createPeerConnection return
     * null.
     */
    public void release() {
        FinLog.d(TAG, "release");
        disposePreservedTracks();
        if (factory != null) {
            factory.dispose();
        }
        factory = null;
    }

    public MediaStream createLocalMediaStream(String streamId) {
        if (factory == null) {
            throw new NullPointerException("PeerConnectionFactory is Null");
        }
        return factory.createLocalMediaStream(streamId);
    }

    /**
     * Unlike createTrack, a missing factory gives null rather than an exception.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration,
                                               MediaConstraints constraints,
                                               RTCConnectionHolder.PCObserver observer) {
        if (factory == null) {
            return null;
        }
        return factory.createPeerConnection(configuration, constraints, observer);
    }

    public void updateAudioConstraints(MediaConstraints webRTCAudioConstraints) {
        this.audioConstraints = webRTCAudioConstraints;
    }

    /**
     * With the switch on, each received key is written into the WebRTC field trial string.
     */
    @Override
    public void onUpdate(String obfuscationKey) {
        if (UDP_ENCRYPT_SUPPORT) {
            PeerConnectionFactory.initializeFieldTrials("RongcloudUdpEncryptKey/" + obfuscationKey + "/");
        }
    }
}
