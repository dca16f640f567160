package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.core.CameraVideoCapturer;

/**
 * 摄像头视频输出流
 */
public interface RCRTCCameraOutputStream extends RCRTCVideoOutputStream {

    /**
     * 获取是否是前置摄像头
     */
    boolean isFrontCamera();

    /**
     * 获取是否开启镜像
     */
    boolean isPreviewMirror();

    /**
     * 设置预览镜像
     */
    void setPreviewMirror(boolean mirror);

    /**
     * 开启关闭小流
     */
    void enableTinyStream(boolean enable);

    /**
     * 开始采集
     */
    void startCamera(int cameraId, boolean enablePreview, IRCRTCResultDataCallback<Boolean> callback);

    /**
     * 开始采集
     */
    void startCamera(IRCRTCResultDataCallback<Boolean> callback);

    /**
     * 停止采集
     */
    void stopCamera();

    /**
     * 获取小流配置
     */
    RCRTCVideoStreamConfig getTinyVideoConfig();

    /**
     * 设置小流配置
     */
    boolean setTinyVideoConfig(RCRTCVideoStreamConfig config);

    /**
     * 设置高/普通视频流配置
     */
    @Override
    void setVideoConfig(RCRTCVideoStreamConfig config);

    /**
     * @return 摄像头是否支持聚焦
     */
    boolean isCameraFocusSupported();

    /**
     * 设置视频帧角度
     *
     * @param orientation 单位:度
     */
    void setFrameOrientation(int orientation);

    /**
     * 设置系统显示角度
     * @param angle 0,90,180,270
     */
    void setCameraDisplayOrientation(int angle);

    /**
     * 摄像头聚焦
     *
     * @param x 水平比例 0.0f-1.0f
     * @param y 垂直比例 0.0f-1.0f
     * @return 是否支持聚焦
     */
    boolean setCameraFocusPositionInPreview(float x, float y);

    /**
     * @return 摄像头是否支持测光
     */
    boolean isCameraExposurePositionSupported();

    /**
     * 摄像头测光
     *
     * @param x 水平比例 0.0f-1.0f
     * @param y 垂直比例 0.0f-1.0f
     * @return 是否支持测光
     */
    boolean setCameraExposurePositionInPreview(float x, float y);

    /**
     * 切换摄像头
     */
    void switchCamera(int cameraId, boolean enablePreview, CameraVideoCapturer.CameraSwitchHandler handler);

    /**
     * 切换摄像头
     */
    void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler);
}
