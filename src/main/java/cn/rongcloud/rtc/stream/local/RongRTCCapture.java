/*
 * Wraps the local camera and microphone as one video output stream, held in a lazily built
 * singleton, and hands capture, muting, volume and speaker work to RongRTCLocalSourceManager while
 * logging each action through ReportUtil. init must supply a Context before the speakerphone and
 * audio scenario calls can reach the system AudioManager. Starting or switching the camera stores
 * the camera id, and the asynchronous results update isFrontCamera and the attached view's
 * mirroring. Mute changes made inside a room are sent to the server by rebuilding the local user's
 * resource list and sending it with the single changed entry. Touch focus and exposure convert
 * view coordinates into normalized frame coordinates before passing them on.
 */
package cn.rongcloud.rtc.stream.local;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.text.TextUtils;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCAudioDataListener;
import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RCRTCSyncCallBack;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.callback.RongRTCResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCStartCameraCallback;
import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.events.ILocalVideoFrameListener;
import cn.rongcloud.rtc.media.RongMediaSignalClient;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.utils.AudioUtil;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地音视频输入流
 * @deprecated
 */

@Deprecated
public class RongRTCCapture extends RongRTCAVOutputStream {

    private static final String TAG = "RongRTCCapture";

    /**
     * Set by init. getAudioManager returns null while this is unset, so the speakerphone and audio
     * scenario calls depend on init having run first.
     */
    private Context mContext;
    /**
     * Last camera facing reported by a start or switch callback. It defaults to front, so a view
     * attached before capture starts is mirrored when preview mirroring is on.
     */
    private boolean isFrontCamera = true;
    /**
     * Video mute requested through muteLocalVideo. Audio mute is not kept here but read from the
     * source manager. This flag is cleared when capture starts and on release.
     */
    private boolean isMuteVideo;

    /**
     * This listener and the two below are only stored and handed out through getters in this
     * class.
     */
    private IRCRTCAudioDataListener mLocalAudioPCMBufferListener = null;
    private IRCRTCAudioDataListener mRemoteAudioPCMBufferListener = null;
    private ILocalVideoFrameListener mLocalVideoFrameListener = null;
    /**
     * Last requested recording volume, clamped to 0..100. It starts at 100.
     */
    private int recordingVolume = 100;

    @Deprecated
    public void setRTCConfig(RongRTCConfig config) {

    }

    /**
     * The holder class defers construction until the first call, and JVM class initialization runs
     * that construction once.
     */
    public static RongRTCCapture getInstance() {
        return SingletonHolder.rongRTCCapture;
    }

    private static class SingletonHolder {
        static RongRTCCapture rongRTCCapture = new RongRTCCapture();
    }

    /**
     * Private, so getInstance is the only way to get the object. The stream is typed as VIDEO.
     */
    private RongRTCCapture() {
        super(RCRTCMediaType.VIDEO, "RongCloudRTC");
    }

    /**
     * Stores the context and resets stream state through the superclass. Call it before any method
     * that needs the AudioManager.
     */
    public void init(Context context) {
        mContext = context;
        reset();
    }

    /**
     * Asks the manager to create captures and then sets the track right away instead of waiting
     * for onDone, so the track is whatever the manager holds once createCaptures returns. On
     * success the caller's mirror flag goes to the view and is passed back to the callback in
     * place of the camera facing.
     */
    public void startCameraCapture(final int cameraId, final boolean mirror, final RongRTCStartCameraCallback cameraCallback) {
        ReportUtil.appTask(ReportUtil.TAG.STARTCAPTURE
                , "cameraId", cameraId);
        // Kept in a shared static field. The overloads without an id leave it untouched.
        RongRTCUtils.cameraId = cameraId;
        RongRTCLocalSourceManager.getInstance().createCaptures(new RongRTCLocalSourceManager.CameraSelection() {
            @Override
            public void onDone(boolean isFrontCamera) {
                // A new capture starts unmuted, so an earlier muteLocalVideo state is dropped here
                // without telling the room.
                isMuteVideo = false;
                ReportUtil.appRes(ReportUtil.TAG.STARTCAPTURE
                        , "isFront", isFrontCamera);
                RongRTCCapture.this.isFrontCamera = isFrontCamera;
                // If no view is attached yet, setRongRTCVideoView later mirrors by camera facing
                // and the preview setting, not by this mirror flag.
                if (rongRTCVideoView != null) {
                    FinLog.i(TAG, "rtc startCameraCapture onDone mirror :" + mirror);
                    rongRTCVideoView.setMirror(mirror);
                }
                if (cameraCallback != null) {
                    cameraCallback.onDone(mirror);
                }
            }

            @Override
            public void onError(int errorCode) {
                ReportUtil.appError(ReportUtil.TAG.STARTCAPTURE
                        , errorCode
                        , "startCameraCapture onError");
                if (cameraCallback != null) {
                   cameraCallback.onError(errorCode);
                }
            }
        });
        setTrack(RongRTCLocalSourceManager.getInstance().getVideoTrack());
    }

    /**
     * Only the overloads without a mirror argument and setRongRTCVideoView read this. The
     * overloads that take an explicit mirror flag ignore it.
     */
    private boolean mPreviewMirror = true;

    /**
     * 设置本端视图是否翻转（镜像），默认翻转
     * @param mirror 设置视图翻转
     */
    public void setPreviewMirror(boolean mirror) {
        mPreviewMirror = mirror;
    }

    /**
     * 本地视图是否翻转（镜像）
     * @return
     * true ： 本地视图翻转
     * false: 本地视图未翻转
     */
    public boolean isPreviewMirror() {
        return mPreviewMirror;
    }

    /**
     * Follows the same flow as the explicit-mirror startCameraCapture: the caller's mirror flag
     * goes to the view, and onCameraSwitchDone receives that flag rather than the actual facing.
     */
    public void switchCamera(int cameraId, final boolean mirror, final CameraVideoCapturer.CameraSwitchHandler handler) {
        ReportUtil.appTask(ReportUtil.TAG.SWITCHCAMERA,
                "cameraId", cameraId);
        RongRTCUtils.cameraId = cameraId;
        RongRTCLocalSourceManager.getInstance().switchCameraInternal(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                ReportUtil.appRes(ReportUtil.TAG.SWITCHCAMERA,
                        "code|isFront", 0, isFrontCamera);
                // The field is copied into a local so the null check and setMirror use the same
                // reference even if the field changes between them.
                RCRTCVideoView view = RongRTCCapture.this.rongRTCVideoView;
                RongRTCCapture.this.isFrontCamera = isFrontCamera;
                if (view != null) {
                    view.setMirror(mirror);
                }
                if(handler != null) {
                    handler.onCameraSwitchDone(mirror);
                }
            }

            @Override
            public void onCameraSwitchError(String errorDescription) {
                ReportUtil.appError(ReportUtil.TAG.SWITCHCAMERA,
                        "code|desc", -1, errorDescription);
                if (handler != null) {
                   handler.onCameraSwitchError(errorDescription);
                }
            }
        });
    }

    /**
     * Uses whatever camera id is already stored in RongRTCUtils.cameraId. Errors are only
     * reported, because there is no caller callback to notify.
     */
    public void startCameraCapture() {
        ReportUtil.appTask(ReportUtil.TAG.STARTCAPTURE
                , "cameraId", -1);
        RongRTCLocalSourceManager.getInstance().createCaptures(new RongRTCLocalSourceManager.CameraSelection() {
            @Override
            public void onDone(boolean isFrontCamera) {
                isMuteVideo = false;
                ReportUtil.appRes(ReportUtil.TAG.STARTCAPTURE
                        , "isFront", isFrontCamera);
                RongRTCCapture.this.isFrontCamera = isFrontCamera;
                // For example, a front camera with preview mirror on gives setMirror(true), and a
                // back camera gives setMirror(false). With preview mirror off, the view's current
                // mirroring is left as it is.
                if (rongRTCVideoView != null && RongRTCCapture.this.isPreviewMirror()) {
                    rongRTCVideoView.setMirror(isFrontCamera);
                }
            }

            @Override
            public void onError(int errorCode) {
                ReportUtil.appError(ReportUtil.TAG.STARTCAPTURE
                        , errorCode
                        , "startCameraCapture onError");
            }
        });
        setTrack(RongRTCLocalSourceManager.getInstance().getVideoTrack());
    }

    /**
     * Unlike the overload that takes a mirror flag, the handler here receives the real camera
     * facing.
     */
    public void switchCamera(final CameraVideoCapturer.CameraSwitchHandler handler) {
        ReportUtil.appTask(ReportUtil.TAG.SWITCHCAMERA,
                "cameraId", -1);

        RongRTCLocalSourceManager.getInstance().switchCameraInternal(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                ReportUtil.appRes(ReportUtil.TAG.SWITCHCAMERA,
                        "code|isFront", 0, isFrontCamera);
                RCRTCVideoView view = RongRTCCapture.this.rongRTCVideoView;
                RongRTCCapture.this.isFrontCamera = isFrontCamera;
                if (view != null && RongRTCCapture.this.isPreviewMirror()) {
                    view.setMirror(isFrontCamera);
                }
                if(handler != null) {
                 handler.onCameraSwitchDone(isFrontCamera);
                }
            }

            @Override
            public void onCameraSwitchError(String errorDescription) {
                ReportUtil.appError(ReportUtil.TAG.SWITCHCAMERA,
                        "code|desc", -1, errorDescription);
                if (handler != null) {
                    handler.onCameraSwitchError(errorDescription);
                }
            }
        });
    }

    /**
     * Switches with no handler, so the result only reaches the report log.
     */
    public void switchCamera() {
        switchCamera(null);
    }

    /**
     * 禁用本地视频
     *
     * @param isMute true：禁用摄像头 false：取消禁用摄像头
     */
    public void muteLocalVideo(boolean isMute) {
        ReportUtil.appStatus(ReportUtil.TAG.SETCAMERADISABLE,
                "disable", isMute);
        boolean isMuteLocal = isMute;
        // A repeated call with the same value returns here, so no duplicate resource update is
        // sent. The status report above still records every call.
        if (isMuteLocal == isMuteVideo) {
            return;
        }
        FinLog.i(TAG, "muteLocalVideo  isMute =  " + isMute);

        // Set before the room check, so outside a room only this flag changes and neither the
        // manager nor the server is told.
        isMuteVideo = isMute;

        RongRTCRoom rongRTCRoom = CenterManager.getInstance().getRongRTCRoom();
        if (CenterManager.getInstance().isInRoom() && rongRTCRoom != null) {
            RongRTCLocalSourceManager.getInstance().muteVideo(isMute);
            if (!isMute) {
               // Re-reads the manager's video track on unmute, so the stream holds the track the
               // manager has after muteVideo(false).
               setTrack(RongRTCLocalSourceManager.getInstance().getVideoTrack());
            }
            // Sends this stream's new disabled state to the room, then signals a resolution change
            // for the same room id.
            modifyVideoResource(RCRTCMediaType.VIDEO, isMuteVideo, rongRTCRoom.getRoomId());
            RongMediaSignalClient.getInstance().onResolutionChanged(rongRTCRoom.getRoomId());
        }
    }

    /**
     * mediaType and roomId are ignored: this always updates the VIDEO resource carrying this
     * stream's tag.
     */
    public void modifyVideoResource(RCRTCMediaType mediaType, boolean isDisable, String roomId) {
        updateRemoteUserInfo(RCRTCMediaType.VIDEO, getTag(), isDisable);
    }

    /**
     * 打开/关闭麦克风
     *
     * @param isMute true：关闭 false：打开
     */
    public void muteMicrophone(boolean isMute) {
        ReportUtil.appStatus(ReportUtil.TAG.SETMICROPHONEDISABLE,
                "disable", isMute);
        // Audio mute state lives in the manager, so this comparison and isMuteAudio both read it
        // from there. The device mute applies even outside a room, while the server update below
        // happens only inside one.
        if (isMute == RongRTCLocalSourceManager.getInstance().isAudioMute()) {
            return;
        }
        RongRTCLocalSourceManager.getInstance().muteAudio(isMute);
        if (CenterManager.getInstance().isInRoom()) {
            updateRemoteUserInfo(RCRTCMediaType.AUDIO, getTag(), isMute);
        }
    }

    public void adjustRecordingVolume(int volume) {
        // For example, 150 is stored as 100 and -5 is stored as 0.
        recordingVolume = Math.max(0, Math.min(volume, 100));
        RongRTCLocalSourceManager.getInstance().adjustRecordingVolume(AudioUtil.linearToLog(volume));
    }

    public int getRecordingVolume() {
        return recordingVolume;
    }


    /**
     * 禁用/开启所有远端音频流 false：取消禁用 true：禁用音频
     *
     * @param mute  result.
     */
    public void muteAllRemoteAudio(boolean mute) {
        ReportUtil.appStatus(ReportUtil.TAG.MUTEALLREMOTEAUDIO,
                "mute", mute);
        // Changes only the manager's speaker mute. No resource update is sent to the room.
        RongRTCLocalSourceManager.getInstance().setSpeakerMute(mute);
    }

    /**
     * 根据媒体资源类型禁用/打开流  true：禁用 false：取消禁用
     *
     * @param type  MEDIA_TYPE audio/video
     */
    private void updateRemoteUserInfo(RCRTCMediaType type, String tag, boolean isDisable) {
        // Builds the full list of the local user's streams that have a media URL, marks the state
        // of the matching stream, and sends both the full list and a one-item change list. Nothing
        // is sent if no stream of this type carries the given tag.
        ReportUtil.appTask(ReportUtil.TAG.MODIFYRESOURCE, "media|isOpen", type.getValue(), !isDisable);
        RongRTCLocalUser localParticipant = CenterManager.getInstance().getLocalUser();
        if (localParticipant == null) {
            ReportUtil.appError(ReportUtil.TAG.MODIFYRESOURCE, "code|desc", -1, "LocalUser is Null");
            return;
        }
        List<RongRTCAVOutputStream> streamList = localParticipant.getLocalAVStreams();
        if (streamList == null) {
            ReportUtil.appError(ReportUtil.TAG.MODIFYRESOURCE, "code|desc", -1, "OutputStream List is Null");
            return;
        }
        boolean needModify = false;
        MediaResourceInfo modifyResourceInfo = null;
        List<MediaResourceInfo> allResourceInfos = new ArrayList<>();
        for (RongRTCAVOutputStream item : streamList) {
            // 媒体资源Url不为空
            if (TextUtils.isEmpty(item.getMediaUrl())) {
                continue;
            }
            if (item.getRCRTCMediaType().equals(type)) { // 存在满足条件的媒体流
                if (item.getTag().equals(tag)) { // 存在指定流
                    needModify = true;
                    // The state changes locally before the server call and is not restored if
                    // onFailed runs.
                    item.setRCRTCResourceState(isDisable ? RCRTCResourceState.DISABLED : RCRTCResourceState.NORMAL);
                    // If several streams match, every one is marked and added to the full list,
                    // but only the last becomes the single changed entry.
                    modifyResourceInfo = new MediaResourceInfo(item);
                    allResourceInfos.add(modifyResourceInfo);
                } else {
                    allResourceInfos.add(new MediaResourceInfo(item));
                }
            } else {
                allResourceInfos.add(new MediaResourceInfo(item));
            }
        }
        if (needModify && modifyResourceInfo != null) {
            List<MediaResourceInfo> changeResourceInfos = new ArrayList<>();
            changeResourceInfos.add(modifyResourceInfo);
            RongRTCPubSubClient.getInstance().modifyResource(allResourceInfos, changeResourceInfos, new RongRTCResultCallBack() {
                @Override
                public void onSuccess() {
                    ReportUtil.appRes(ReportUtil.TAG.MODIFYRESOURCE, "code", 0);
                    if (CenterManager.getInstance().getLocalUser() != null) {
                        // On success, CenterManager records the current streams as the old set.
                        // The list is read again here rather than reusing the one captured above.
                        CenterManager.getInstance().changeOldLocalAvStreams(CenterManager.getInstance().getLocalUser().getLocalAVStreams());
                    }
                }

                @Override
                public void onFailed(RTCErrorCode errorCode) {
                    ReportUtil.appError(ReportUtil.TAG.MODIFYRESOURCE, "code|desc", errorCode.getValue(), errorCode.getReason());
                }
            });
        }
    }


    /**
     * 打开/关闭扬声器 true：扬声器 false：听筒模式
     * @param enable 开启/关闭扬声器
     */
    public void setEnableSpeakerphone(boolean enable) {
        // Switches between loudspeaker and earpiece through the system AudioManager. Without init,
        // only an error report is made.
        ReportUtil.appStatus(ReportUtil.TAG.USESPEAKER, "useSpeaker ", enable);
        AudioManager audioManager = getAudioManager();
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(enable);
        } else {
            ReportUtil.appError(ReportUtil.TAG.USESPEAKER, "code|desc", -1, "AudioManager is Null");
        }
    }

    /**
     * 获取 AudioManager
     */
    private AudioManager getAudioManager() {
        if (mContext == null) {
            return null;
        }
        return (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void setRongRTCVideoView(RCRTCVideoView videoView) {
        // A null view is ignored, so the previously attached view stays in place.
        if(videoView == null) {
            return;
        }
        super.setRongRTCVideoView(videoView);
        // Mirrors only a front camera with preview mirroring on. A back camera gives false
        // whatever the setting.
        rongRTCVideoView.setMirror(isFrontCamera && this.isPreviewMirror() );
    }

    /**
     * 停止采集
     */
    public void stopCameraCapture() {
        ReportUtil.appStatus(ReportUtil.TAG.STOPCAPTURE,
                "cameraId", -1);
        // Stops capture in the manager without clearing the track or either mute flag.
        RongRTCLocalSourceManager.getInstance().stopCapture();
    }

    /**
     * 返回相机是否支持触摸聚焦,功能类似于单反,必须 startCameraCapture 之后才可以调用
     * @return  result.
     */
    public boolean isCameraFocusSupported() {
        return RongRTCLocalSourceManager.getInstance().isCameraFocusSupported();
    }
    /**
     * 返回相机是否支持触摸测光,功能类似于单反,必须 startCameraCapture 之后才可以调用
     * @return  result.
     */
    public boolean isCameraExposurePositionSupported() {
        return RongRTCLocalSourceManager.getInstance().isCameraExposurePositionSupported();
    }
    /**
     * 设置触摸聚焦的位置
     *
     * @param x x value in preview coordinates
     * @param y y value in preview coordinates
     * @return Whether the focus position was set successfully
     */
    public boolean setCameraFocusPositionInPreview(float x, float y) {
        // An attached view is required because the touch point is given in view coordinates.
        if (rongRTCVideoView == null) {
            return false;
        }

        float[] point = {x, y};
        // previewToFrame rewrites point in place into normalized frame coordinates. The manager is
        // called only when the point lies inside the drawn picture.
        return previewToFrame(point) && RongRTCLocalSourceManager.getInstance().setCameraFocusPositionInPreview(point[0], point[1]);
    }

    /**
     * 设置触摸测光的位置
     *
     * @param x x value in preview coordinates
     * @param y y value in preview coordinates
     * @return Whether the Exposure position was set successfully
     */
    public boolean setCameraExposurePositionInPreview(float x, float y) {
        if (rongRTCVideoView == null) {
            return false;
        }

        float[] point = {x, y};
        return previewToFrame(point) && RongRTCLocalSourceManager.getInstance().setCameraExposurePositionInPreview(point[0], point[1]);
    }

    /**
     * 将预览视图坐标映射为帧内 0~1 的归一化坐标，点不在画面区域内时返回 false
     */
    private boolean previewToFrame(float[] point) {
        // The field is copied into a local so the whole calculation uses one view.
        RCRTCVideoView videoView = rongRTCVideoView;
        Rect frameSize = RongRTCLocalSourceManager.getInstance().getAdaptedFrameSize();

        if (videoView == null || frameSize == null) {
            return false;
        }

        int viewWidth = videoView.getWidth();
        int viewHeight = videoView.getHeight();
        int frameWidth = frameSize.width();
        int frameHeight = frameSize.height();

        // The target space is the unit square, so the mapped point becomes a fraction of the
        // frame's width and height.
        RectF srcRect = new RectF(0, 0, 1, 1);
        RectF dstRect = new RectF();

        // When the frame ratio is at least the view ratio, fit mode leaves bars above and below
        // the picture, and fill mode crops its left and right sides.
        float frameRatio = frameWidth / (float) frameHeight;
        float viewRatio = viewWidth / (float) viewHeight;

        switch (videoView.getScalingType()) {
            case SCALE_ASPECT_FIT:
                if (frameRatio >= viewRatio) {
                    dstRect.left = 0;
                    // Example: a 1280x720 frame (ratio 1.78) in a 720x720 view gives top = (720 -
                    // 405) / 2 = 157.5. The picture then spans y 157.5..562.5, and a tap at y 100
                    // is rejected.
                    dstRect.top = (viewHeight - viewWidth / frameRatio) / 2;
                    dstRect.right = viewWidth;
                    dstRect.bottom = viewHeight - dstRect.top;
                } else {
                    dstRect.left = (viewWidth - viewHeight * frameRatio) / 2;
                    dstRect.top = 0;
                    dstRect.right = viewWidth - dstRect.left;
                    dstRect.bottom = viewHeight;
                }
                break;
            case SCALE_ASPECT_FILL:
                if (frameRatio >= viewRatio) {
                    // Example: the same 1280x720 frame filling a 720x720 view gives left = -(1280
                    // - 720) / 2 = -280. The picture then spans x -280..1000, and a tap at x 360
                    // maps to (360 + 280) / 1280 = 0.5.
                    dstRect.left = -(viewHeight * frameRatio - viewWidth) / 2;
                    dstRect.top = 0;
                    dstRect.right = viewWidth - dstRect.left;
                    dstRect.bottom = viewHeight;
                } else {
                    dstRect.left = 0;
                    dstRect.top = -(viewWidth / frameRatio - viewHeight) / 2;
                    dstRect.right = viewWidth;
                    dstRect.bottom = viewHeight - dstRect.top;
                }
                break;
            // Other scaling types leave dstRect all zero. An empty rect contains no point, so the
            // method returns false.
            default:
                break;
        }

        // contains includes the left and top edges but excludes the right and bottom, so a tap
        // exactly on the far edge is rejected.
        if (dstRect.contains(point[0], point[1])) {
            Matrix mappingMatrix = new Matrix();
            // FILL maps the drawn rectangle exactly onto the unit square, scaling each axis on its
            // own.
            mappingMatrix.setRectToRect(dstRect, srcRect, Matrix.ScaleToFit.FILL);
            mappingMatrix.mapPoints(point);
            return true;
        }

        return false;
    }

    /**
     * 是否禁用视频流
     *
     * @return  result.
     */
    public boolean isMuteVideo() {
        return isMuteVideo;
    }

    /**
     * 是否禁用音频流
     *
     * @return result.
     */
    public boolean isMuteAudio() {
        return RongRTCLocalSourceManager.getInstance().isAudioMute();
    }

    /**
     * 返回当前是否使用的是前置摄像头
     *
     * @return result.
     */
    public boolean isFrontCamera() {
        return isFrontCamera;
    }

    @Override
    public void release() {
        FinLog.i(TAG, "release()");
        super.release();

        // Video mute only clears the local flag here, while audio is explicitly unmuted in the
        // manager.
        isMuteVideo = false;
        RongRTCLocalSourceManager.getInstance().muteAudio(false);
    }

    /**
     * 设置本地音频数据输入
     *
     * @param listener IRCRTCAudioDataListener
     */
    public void setLocalAudioPCMBufferListener(IRCRTCAudioDataListener listener) {
        // Passing the same instance changes nothing, and passing null clears the listener.
        if (mLocalAudioPCMBufferListener != listener) {
            mLocalAudioPCMBufferListener = listener;
        }
    }

    public IRCRTCAudioDataListener getLocalAudioPCMBufferListener() {
        return mLocalAudioPCMBufferListener;
    }

    /**
     * 设置远程音频数据输
     *
     * @param listener IRCRTCAudioDataListener
     */
    public void setRemoteAudioPCMBufferListener(IRCRTCAudioDataListener listener) {
        FinLog.i(TAG, "setRemoteAudioPCMBufferListener listener = " + listener);
        if (mRemoteAudioPCMBufferListener != listener) {
            mRemoteAudioPCMBufferListener = listener;
        }
    }

    public IRCRTCAudioDataListener getRemoteAudioPCMBufferListener() {
        return mRemoteAudioPCMBufferListener;
    }

    /**
     * 设置本地视频数据输出
     *
     * @param enableTexture         数据格式 false 代表 I420 , true 代表 OES/2D
     * @param localVideoFrameListener 本地视频数据接收器
     */
    public void setLocalVideoFrameListener(boolean enableTexture, ILocalVideoFrameListener localVideoFrameListener) {
        FinLog.i(TAG, "setLocalVideoFrameListener isTexture :" + enableTexture);
        // If reaching the local config throws, the exception is printed and the listener below is
        // still stored.
        try {
            CenterManager.getInstance().getCenterConfig().getLocalConfig().enableVideoTextureEnable(enableTexture);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mLocalVideoFrameListener != localVideoFrameListener) {
            mLocalVideoFrameListener = localVideoFrameListener;
        }
    }

    public ILocalVideoFrameListener getLocalVideoFrameListener() {
        return mLocalVideoFrameListener;
    }

    /**
     * 设置 AudioScenario
     */
    public void changeAudioScenario(RongRTCConfig.AudioScenario scenario) {
        ReportUtil.appStatus(ReportUtil.TAG.CHANGEAUDIOSCENARIO,
                "mode", scenario.getValue());
        // Passes no callback. The manager receives the AudioManager, which is null if init was
        // never called.
        RongRTCLocalSourceManager.getInstance().switchSpeechMusicMode(getAudioManager(), scenario, null);
    }

    public void changeAudioScenario(RongRTCConfig.AudioScenario scenario, RCRTCSyncCallBack callBack) {
        ReportUtil.appStatus(ReportUtil.TAG.CHANGEAUDIOSCENARIO,
                "mode", scenario.getValue());
        RongRTCLocalSourceManager.getInstance().switchSpeechMusicMode(getAudioManager(), scenario, callBack);
    }

}
