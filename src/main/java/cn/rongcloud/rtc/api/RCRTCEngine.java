package cn.rongcloud.rtc.api;

import android.content.Context;

import cn.rongcloud.rtc.api.callback.IRCRTCEngineEventListener;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCFileVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.engine.RTCEngineImpl;

/**
 * RTC 引擎 Android 接口定义
 */
public abstract class RCRTCEngine {

    /**
     * Always returns the RTCEngineImpl singleton. This is the same object that the IM extension
     * module and the message router drive.
     */
    public static RCRTCEngine getInstance() {
        return RTCEngineImpl.getInstance();
    }

    /**
     * A constant string, not read from build metadata. It must be changed by hand whenever the SDK
     * version changes.
     */
    public static String getVersion() {
        return "5.1.1";
    }

    /**
     * 初始化 RTC 引擎
     * <p>
     * <pre>
     * 注意：此处 Context，只能用Activity\Application
     * 且必须与 IM 用同一个Context
     * </pre>
     *
     * @param context 应用上下文，必须与 IM 用同一个 context
     * @param config  引擎设置
     */
    public abstract void init(Context context, RCRTCConfig config);

    /**
     * 注销
     */
    public abstract void unInit();

    /**
     * Entry point for preloaded audio effects. Effects are addressed by integer ID, and results
     * come back as int codes.
     */
    public abstract IAudioEffectManager getAudioEffectManager();

    public abstract void setMediaServerUrl(String url);

    /**
     * 加入房间
     *
     * @param roomId   房间 ID
     * @param callback 结果回调，返回 房间 实例
     */
    public abstract void joinRoom(String roomId, IRCRTCResultDataCallback<RCRTCRoom> callback);

    /**
     * 加入房间
     *
     * @param roomId   房间 ID
     * @param config   房间配置
     * @param callback 结果回调，返回 房间 实例
     */
    public abstract void joinRoom(String roomId, RCRTCRoomConfig config, IRCRTCResultDataCallback<RCRTCRoom> callback);

    /**
     * 加入房间
     *
     * @param roomId   房间 ID
     * @param roomType 房间类型
     * @param callback 结果回调，返回 房间 实例
     * @deprecated use {@link #joinRoom(String, RCRTCRoomConfig, IRCRTCResultDataCallback)} instead.
     */
    @Deprecated
    public abstract void joinRoom(String roomId, RCRTCRoomType roomType, IRCRTCResultDataCallback<RCRTCRoom> callback);

    /**
     * 当前房间内远端用户邀请本地用户加入另一个房间
     * @param roomId 房间 ID
     * @param callback 结果回调，返回 房间 实例
     */
    public  abstract void joinOtherRoom(String roomId, IRCRTCResultDataCallback<RCRTCOtherRoom> callback);

    /**
     * 退出当前参与的其他房间
     * @param roomId  房间 ID
     * @param end 退出连麦是否结束另一个房间
     * @param callback  结果回调
     */
    public abstract void leaveOtherRoom(String roomId, boolean end, IRCRTCResultCallback callback);


    /**
     * 退出当前房间
     *
     * @param callback 结果回调
     */
    public abstract void leaveRoom(IRCRTCResultCallback callback);

    /**
     * 获取默认麦克风输出流
     */
    public abstract RCRTCMicOutputStream getDefaultAudioStream();

    /**
     * 获取默认摄像头输出流
     */
    public abstract RCRTCCameraOutputStream getDefaultVideoStream();


    /**
     * 设置扬声器
     * @param enable true 启用扬声器输出 ，false 禁用扬声器输出
     */
    public  abstract void enableSpeaker(boolean enable);

    /**
     * 创建视频输出流
     * @param tag 流 ID
     * @param options 视频配置
     * @return 视频输出流
     */
    public abstract RCRTCVideoOutputStream createVideoStream(String tag, RCRTCVideoStreamConfig options);

    /**
     * 根据视频文件创建视频输出流. 支持独立设置是否需要视频或音频
     * @param filePath 视频文件路径
     * @param useAudio 是否需要音频
     * @param useVideo 是否需要视频
     * @param tag  输出流 tag
     * @param videoStreamConfig 视频输出流配置
     * @return 视频输出流
     */
    public abstract  RCRTCFileVideoOutputStream createFileVideoOutputStream(String filePath, boolean useAudio, boolean useVideo, String tag, RCRTCVideoStreamConfig videoStreamConfig);


    /**
     * 创建直播旁路
     *
     * @param liveUrl  直播地址
     * @param callback 结果回调
     */
    @Deprecated
    public abstract void subscribeLiveStream(String liveUrl, RCRTCAVStreamType avStreamType, RCRTCLiveCallback callback);

    /**
     * 移除直播旁路
     *
     * @param liveUrl  直播地址
     * @param callback 结果回调
     */
    @Deprecated
    public abstract void unsubscribeLiveStream(String liveUrl, IRCRTCResultCallback callback);

    /**
     * 获取 EGL上下文
     */
    public abstract EglBase.Context getEglBaseContext();

    /**
     * 统计状态
     *
     * @param listener 统计监听器
     */
    public abstract void registerStatusReportListener(IRCRTCStatusReportListener listener);

    /**
     * Takes no argument, so there is no way to remove one specific status report listener.
     */
    public abstract void unregisterStatusReportListener();

    /**
     * 引擎状态与事件回调
     *
     * @param rcStateEventListener 事件监听器
     */
    public abstract void registerEventListener(IRCRTCEngineEventListener rcStateEventListener);

    /**
     * 注销事件监听器
     */
    public abstract void unregisterEventListener();

    /**
     * 获取当前房间对象实例
     */
    public abstract RCRTCRoom getRoom();
}
