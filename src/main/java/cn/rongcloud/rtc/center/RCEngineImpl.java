/*
 * Implements the RCRTCEngine API by forwarding calls to the RongRTCEngine, RongRTCCapture and
 * CenterManager singletons and wrapping their results in RC* implementation types. init must run
 * first, because it stores the Context used by file streams and pushes configuration into
 * CenterManager before initRTC. Local output streams are created lazily or on demand and kept in
 * fields and a list, which unInit disposes in one synchronized pass. joinRoom stores the wrapped
 * room that getRoom returns and leaveRoom clears. Live subscription collects input streams and
 * reports them once the expected media have arrived.
 */
package cn.rongcloud.rtc.center;

import android.content.Context;
import android.text.TextUtils;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.RongRTCEngine;
import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.report.StatusReport;
import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCFileVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.callback.JoinLiveUICallBack;
import cn.rongcloud.rtc.callback.JoinRoomUICallBack;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.center.config.RCVideoConfigImpl;
import cn.rongcloud.rtc.center.stream.RCCameraOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCFileVideoOutStreamImpl;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCRTCAudioInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoOutStreamImpl;
import cn.rongcloud.rtc.events.RongRTCStatusReportListener;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.room.RongRTCRoomConfig;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.stream.remote.RongRTCLiveAVInputStream;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.common.RLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RCEngineImpl extends RCRTCEngine {
    private static final String TAG = "RCEngineImpl";
    /**
     * String.matches requires the whole tag to match, so only tags made entirely of ASCII letters
     * and digits pass: "cam2" is accepted, while "cam_2" is rejected.
     */
    private static final String STREAM_TAG_REGEX = "^[A-Za-z0-9]+";
    /**
     * Set by init and handed to file video streams; it is null until init runs.
     */
    private Context context;
    /**
     * Wrapper of the most recently joined room. It is set when a join succeeds, cleared by
     * leaveRoom, and returned by getRoom.
     */
    private RCRoomImpl room;
    /**
     * Default camera stream, created on first request and reset to null by unInit.
     */
    private RCCameraOutputStreamImpl cameraOutputStream;
    /**
     * Default microphone stream, created on first request and reset to null by unInit.
     */
    private RCMicOutputStreamImpl defaultAudioStream;
    /**
     * Custom and file video streams, tracked so that unInit can dispose them; the default streams
     * are held in their own fields instead.
     */
    private List<RCVideoOutStreamImpl> videoOutStreams = new ArrayList<>();

    /**
     * Private, so outside code can get an engine only through RCRTCEngineCreator.
     */
    private RCEngineImpl() {
    }

    @Override
    public RCRTCCameraOutputStream getDefaultVideoStream() {
        // Built once and then reused. The id joins the current user id with the reserved tag, so
        // user "u1" gives "u1_RongCloudRTC". The stream wraps the shared RongRTCCapture instead of
        // a new output stream.
        if (cameraOutputStream == null) {
            String streamId = String.format("%s_%s", CenterManager.getInstance().getUserId(), "RongCloudRTC");
            cameraOutputStream = new RCCameraOutputStreamImpl("RongCloudRTC", RCRTCMediaType.VIDEO, RongRTCCapture.getInstance());
            cameraOutputStream.setStreamId(streamId);
        }

        return cameraOutputStream;
    }

    @Override
    public synchronized RCRTCMicOutputStream getDefaultAudioStream() {
        // Same lazy pattern and same id as the camera stream, e.g. "u1_RongCloudRTC". This stream
        // wraps its own audio-typed RongRTCAVOutputStream.
        if (defaultAudioStream == null) {
            String streamId = String.format("%s_%s", CenterManager.getInstance().getUserId(), "RongCloudRTC");
            defaultAudioStream = new RCMicOutputStreamImpl("RongCloudRTC", RCRTCMediaType.AUDIO, new RongRTCAVOutputStream(RCRTCMediaType.AUDIO, "RongCloudRTC"));
            defaultAudioStream.setStreamId(streamId);
        }

        return defaultAudioStream;
    }


    @Override
    public synchronized RCRTCVideoOutputStream createVideoStream(String streamTag, RCRTCVideoStreamConfig config) {
        // Empty or non-alphanumeric tags, and the reserved default tag "RongCloudRTC", make this
        // return null, so callers must check the result.
        if (TextUtils.isEmpty(streamTag) || !streamTag.matches(STREAM_TAG_REGEX) || "RongCloudRTC".equals(streamTag)) {
            FinLog.e(TAG, "stream tag is illegal, it must be : [A-Za-z0-9]");
            return null;
        }

        RongRTCAVOutputStream rongOutputStream = createAVOutputStream(streamTag, config, RCRTCMediaType.VIDEO);

        RCVideoOutStreamImpl videoOutputStream = new RCVideoOutStreamImpl(streamTag, RCRTCMediaType.VIDEO, rongOutputStream);
        // The id is "<userId>_<tag>": user "u1" with tag "cam2" gives "u1_cam2".
        String streamId = String.format("%s_%s", CenterManager.getInstance().getUserId(), streamTag);
        videoOutputStream.setStreamId(streamId);
        // Tracked so that unInit disposes it even if deleteOutputStream is never called for it.
        videoOutStreams.add(videoOutputStream);
        return videoOutputStream;
    }

    @Override
    public RCRTCFileVideoOutputStream createFileVideoOutputStream(String filePath,boolean loop,boolean useDefaultAudio,
                                                                  String tag, RCRTCVideoStreamConfig config) {

        // Same tag rules as createVideoStream; an illegal tag returns null.
        if (TextUtils.isEmpty(tag) || !tag.matches(STREAM_TAG_REGEX) || "RongCloudRTC".equals(tag)) {
            FinLog.e(TAG, "stream tag is illegal, it must be : [A-Za-z0-9]");
            return null;
        }

        RongRTCAVOutputStream rongOutputStream = createAVOutputStream(tag, config, RCRTCMediaType.VIDEO);

        // Uses the Context stored by init, so init has to be called first.
        RCFileVideoOutStreamImpl videoOutStream = new RCFileVideoOutStreamImpl(context,filePath,loop,useDefaultAudio,tag,rongOutputStream);
        videoOutStreams.add(videoOutStream);
        return videoOutStream;
    }

    private RongRTCAVOutputStream createAVOutputStream(String streamTag, RCRTCVideoStreamConfig config, RCRTCMediaType mediaType) {
        RCVideoConfigImpl configTmp;
        // A null config falls back to a default RCVideoConfigImpl. Any other config must be an
        // RCVideoConfigImpl, or the cast below throws ClassCastException.
        if (config == null) {
            configTmp = new RCVideoConfigImpl();
        } else {
            configTmp = (RCVideoConfigImpl) config;
        }

        // This also sets the bitrate on the shared capture singleton, so each new stream
        // overwrites the range left there by the previous one.
        RongRTCCapture.getInstance().setBitrate(configTmp.getMinRate(), configTmp.getMaxRate());
        // The stream is always video-typed. Its fps, resolution and bitrate range all come from
        // the same config.
        RongRTCAVOutputStream rongOutputStream = new RongRTCAVOutputStream(RCRTCMediaType.VIDEO, streamTag);
        rongOutputStream.setVideoFps(configTmp.getVideoFps());
        rongOutputStream.setVideoResolution(configTmp.getVideoResolution());
        rongOutputStream.setBitrate(configTmp.getMinRate(), configTmp.getMaxRate());

        return rongOutputStream;
    }

    @Override
    public synchronized void deleteOutputStream(RCOutputStreamImpl stream, final IRCRTCResultCallback callback) {
        // The stream is disposed before it is removed. Removing a stream that is not in the list,
        // such as a default stream, changes nothing. Success is then reported synchronously on the
        // caller's thread, and a null callback is allowed.
        stream.dispose();
        videoOutStreams.remove(stream);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public void init(Context context, RCRTCConfig rtcConfigImpl) {
        // Kept for createFileVideoOutputStream.
        this.context = context;

        // Order matters: initConfig runs first, then any locally set values are applied, then
        // initRTC runs, so the parsed values are written before the RTC layer is initialised.
        CenterManager.getInstance().initConfig(context);

        // A null config leaves every setting untouched; a non-null one must be an RCRTCConfigImpl
        // for the cast to succeed.
        if (rtcConfigImpl != null) {
            parseRTCConfig((RCRTCConfigImpl) rtcConfigImpl);
        }

        CenterManager.getInstance().initRTC();


    }

    private void parseRTCConfig(RCRTCConfigImpl configImpl) {
        // Each builder setter writes straight into the center config's local values, so the
        // builder needs no build() here.
        RongRTCConfig.Builder build = new RongRTCConfig.Builder();

        // Only options the caller set locally are forwarded; this method writes nothing for
        // options left unset.
        if (configImpl.isMicrophoneEnable().isLocalSetted()) {
            build.enableMicrophone(configImpl.isMicrophoneEnable().getValue());
        }

        if (configImpl.getAudioBitrate().isLocalSetted()) {
            build.setAudioBitrate(configImpl.getAudioBitrate().getValue());
        }

        if (configImpl.getAudioSampleRate().isLocalSetted()) {
            build.setAudioSampleRate(configImpl.getAudioSampleRate().getValue());
        }

        if (configImpl.isStereo().isLocalSetted()) {
            build.enableStereo(configImpl.isStereo().getValue());
        }
        if (configImpl.isEncoderHighProfile().isLocalSetted()) {
            build.enableHardWareEncodeHighProfile(configImpl.isEncoderHighProfile().getValue());
        }
        if (configImpl.isHardWareDecoder().isLocalSetted()) {
            build.enableHardWareDecode(configImpl.isHardWareDecoder().getValue());
        }
        if (configImpl.getEncoderColor().isLocalSetted()) {
            build.setHardWareEncodeColor(configImpl.getEncoderColor().getValue());
        }
        if (configImpl.getEncoderFrameRate().isLocalSetted()) {
            build.setHardWareEncodeFrameRate(configImpl.getEncoderFrameRate().getValue());
        }
        if (configImpl.isEncoderTexture().isLocalSetted()) {
            build.enableVideoTexture(configImpl.isEncoderTexture().getValue());
        }
        if (configImpl.getEncoderBitMode().isLocalSetted()) {
            // The bit mode is mapped through its value into
            // RongRTCConfig.VideoBitrateMode.valueOf.
            build.setHardWareEncodeBitrateMode(RongRTCConfig.VideoBitrateMode.valueOf(configImpl.getEncoderBitMode().getValue().getValue()));
        }
        if (configImpl.isHardWareEncoder().isLocalSetted()) {
            build.enableHardWareEncode(configImpl.isHardWareEncoder().getValue());
        }
        if (configImpl.getDecoderColor().isLocalSetted()) {
            build.setHardWareDecodeColor(configImpl.getDecoderColor().getValue());
        }
        if (configImpl.isAutoReconnect().isLocalSetted()) {
            build.enableAutoReconnect(configImpl.isAutoReconnect().getValue());
        }
        if (configImpl.isSelfCertificate().isLocalSetted()) {
            build.enableHttpsSelfCertificate(configImpl.isSelfCertificate().getValue());
        }
        if (configImpl.getCustomizedCameraParameter().isLocalSetted()) {
            build.setCustomizedCameraParameter(configImpl.getCustomizedCameraParameter().getValue());
        }
    }

    @Override
    public void subscribeLiveStream(String liveUrl, RCRTCRoomType liveType, final IRCRTCResultDataCallback<List<RCRTCInputStream>> callBack) {
        // The list is shared by both stream callbacks and passed whole to onSuccess, so the caller
        // receives every stream gathered so far.
        final List<RCRTCInputStream> inputStreams = new ArrayList<>();
        // The room type's media type is mapped onto LiveType. onUiSuccess is left empty, so
        // success reaches the caller only when streams arrive.
        RongRTCEngine.getInstance().subscribeLiveAVStream(liveUrl, RongRTCRoomConfig.LiveType.valueOf(liveType.getMediaType()), new JoinLiveUICallBack() {
            // Audio-only live reports on the first stream; otherwise wait until both audio and video arrived.
            boolean avReady = false;
            @Override
            public void onUiSuccess() { }

            @Override
            public void onUiFailed(RTCErrorCode code) {
                callBack.onFailed(code);
            }

            @Override
            public void onUiVideoStreamReceived(RongRTCLiveAVInputStream stream) {
                RCVideoInputStreamImpl inputStream = new RCVideoInputStreamImpl(stream);
                inputStreams.add(inputStream);
                // Trace for a video live: audio arrives first, sets avReady and reports nothing;
                // video then finds avReady true and reports both streams. Any later stream reports
                // again, with the grown list.
                if (liveType == RCRTCRoomType.LIVE_AUDIO || avReady) {
                    callBack.onSuccess(inputStreams);
                } else {
                    avReady = true;
                }

            }

            @Override
            public void onUiAudioStreamReceived(RongRTCLiveAVInputStream stream) {
                RCRTCAudioInputStreamImpl inputStream = new RCRTCAudioInputStreamImpl(stream);
                inputStreams.add(inputStream);
                // Same rule as the video path, so the order of arrival does not matter. For
                // LIVE_AUDIO, each audio stream reports at once.
                if (liveType == RCRTCRoomType.LIVE_AUDIO || avReady) {
                    callBack.onSuccess(inputStreams);
                } else {
                    avReady = true;
                }
            }
        });
    }


    @Override
    public void unsubscribeLiveStream(String liveUrl, final IRCRTCResultCallback callBack) {
        // Both outcomes are relayed through the posting adapter. callBack must be non-null,
        // because both paths call it directly.
        RongRTCEngine.getInstance().unsubscribeLiveAVStream(liveUrl, new RongRTCResultUICallBack() {
            @Override
            public void onUiSuccess() {
                callBack.onSuccess();
            }

            @Override
            public void onUiFailed(RTCErrorCode errorCode) {
                callBack.onFailed(errorCode);
            }
        });
    }

    @Override
    public void joinRoom(String roomId, final IRCRTCResultDataCallback<RCRTCRoom> callBack) {
        RongRTCEngine.getInstance().joinRoom(roomId, new JoinRoomUICallBack() {
            @Override
            protected void onUiSuccess(RongRTCRoom room) {
                // The room is stored before the caller is told, so getRoom and leaveRoom already
                // see it inside onSuccess. JoinRoomUICallBack calls onUiSuccess directly, so this
                // runs on the thread that reported the join.
                RCEngineImpl.this.room = new RCRoomImpl(room);
                callBack.onSuccess(RCEngineImpl.this.room);
            }

            @Override
            protected void onUiFailed(RTCErrorCode errorCode) {
                callBack.onFailed(errorCode);
            }
        });
    }

    @Override
    public void joinRoom(String roomId, RCRTCRoomType type, final IRCRTCResultDataCallback<RCRTCRoom> callBack) {
        // The single RCRTCRoomType supplies both the room type and the live media type for the
        // room config.
        RongRTCRoomConfig config = new RongRTCRoomConfig.Builder()
                .setRoomType(RongRTCRoomConfig.RoomType.valueOf(type.roomTypeValue()))
                .setLiveType(RongRTCRoomConfig.LiveType.valueOf(type.getMediaType()))
                .build();

        RongRTCEngine.getInstance().joinRoom(roomId, config, new JoinRoomUICallBack() {
            @Override
            protected void onUiSuccess(RongRTCRoom room) {
                // Same as the plain join: the room is stored first, then reported.
                RCEngineImpl.this.room = new RCRoomImpl(room);
                callBack.onSuccess(RCEngineImpl.this.room);
            }

            @Override
            protected void onUiFailed(RTCErrorCode errorCode) {
                callBack.onFailed(errorCode);
            }
        });
    }

    @Override
    public void leaveRoom(final IRCRTCResultCallback callBack) {
        // With no joined room there is nothing to quit, so success is reported at once.
        if (room == null) {
            if (callBack != null) {
                callBack.onSuccess();
            }
            return;
        }

        RongRTCEngine.getInstance().quitRoom(room.getRoomId(), new RongRTCResultUICallBack() {
            @Override
            public void onUiSuccess() {
                // The local room is cleared on success and on failure alike. After a failed quit,
                // getRoom returns null, and a second leaveRoom reports success immediately.
                if (room != null) {
                    room.clearRoom();
                    room = null;
                }
                if (callBack != null) {
                    callBack.onSuccess();
                }
            }

            @Override
            public void onUiFailed(RTCErrorCode errorCode) {
                if (room != null) {
                    room.clearRoom();
                    room = null;
                }
                if (callBack != null) {
                    callBack.onFailed(errorCode);
                }
            }
        });
    }

    @Override
    public void enableSpeaker(boolean enalbe) {
        // Applies to the shared capture singleton, not to any particular room.
        RongRTCCapture.getInstance().setEnableSpeakerphone(enalbe);
    }

    @Override
    public void unInit() {
        RLog.d(TAG, "unInit: ");
        // All local streams are disposed before CenterManager is torn down, so a later getDefault*
        // call builds fresh streams.
        deleteOutputStream();
        CenterManager.getInstance().unInit();
    }

    @Override
    public RCRTCRoom getRoom() {
        // Null before a join succeeds and after leaveRoom.
        return this.room;
    }

    @Override
    public String getClientId() {
        return CenterManager.getInstance().getClientId();
    }

    @Override
    public void registerStatusReportListener(final IRCRTCStatusReportListener statusReportListener) {
        // Adapts the listener to the RongRTCStatusReportListener interface. Each callback checks
        // for null, so a null listener is accepted and its reports are dropped.
        CenterManager.getInstance().registerStatusReportListener(new RongRTCStatusReportListener() {
            @Override
            public void onAudioReceivedLevel(HashMap<String, String> receivedLevelMap) {
                if (statusReportListener != null) {
                    statusReportListener.onAudioReceivedLevel(receivedLevelMap);
                }
            }

            @Override
            public void onAudioInputLevel(String inputLevel) {
                if (statusReportListener != null) {
                    statusReportListener.onAudioInputLevel(inputLevel);
                }
            }

            @Override
            public void onConnectionStats(StatusReport statusReport) {
                if (statusReportListener != null) {
                    statusReportListener.onConnectionStats(statusReport);
                }
            }
        });
    }

    @Override
    public void unregisterStatusReportListener() {
        CenterManager.getInstance().unRegisterStatusReportListener(null);
    }

    private void deleteOutputStream() {
        // Locks the same monitor as the synchronized methods such as getDefaultAudioStream and
        // createVideoStream, so those cannot interleave with this cleanup.
        synchronized (this) {
            if (defaultAudioStream != null) {
                defaultAudioStream.dispose();
                // Nulling the fields makes the next getDefault* call create new streams instead of
                // returning disposed ones.
                defaultAudioStream = null;
            }

            if (cameraOutputStream != null) {
                cameraOutputStream.dispose();
                cameraOutputStream = null;
            }

            // Covers both custom and file video streams, since both kinds are added to this list.
            for (RCVideoOutStreamImpl outputStream : videoOutStreams) {
                outputStream.dispose();
            }
            videoOutStreams.clear();
        }
    }

    /**
     * The way outside code gets an RCEngineImpl, since the constructor is private.
     */
    public static class RCRTCEngineCreator extends RongRTCEngineCreator {
        @Override
        protected RCRTCEngine create() {
            return new RCEngineImpl();
        }
    }
}
