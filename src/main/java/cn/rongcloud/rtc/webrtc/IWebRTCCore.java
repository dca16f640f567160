package cn.rongcloud.rtc.webrtc;

import android.util.Pair;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.proxy.message.messagebeans.ExchangeSDPDataResult;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import java.util.List;

/**
 * Contract for the WebRTC connection layer. Every operation returns void and reports its outcome
 * through the MediaCommonParams or callback argument. Publish and unpublish calls take audio,
 * video and tiny video resources as separate lists. Subscribe takes the normal and tiny lists
 * separately, while unsubscribe also takes a flag for whether to cancel the tiny stream.
 * reconnectConnection is told which of the two connections to rebuild.
 */
public interface IWebRTCCore {

    /**
     * 初始化连接实例
     * @param sessionId 会话ID
     * @param role 用户角色：发布用户/订阅用户
     * @param event 回调内部事件
     */
    void initPeerConnection(String sessionId, int role, RTCConnectionEvents event);

    /**
     * 关闭所有连接
     */
    void closePeerConnection();

    /**
     * 释放webrtc资源
     */
    void release();

    /**
     * 内部sdp交换
     * @param isPublish 是否是发布连接
     * @param local 本地资源
     * @param remote 远端资源
     * @param callback 交换结果
     */
    void exchangeRemoteSDP(boolean isPublish, List<? extends IStreamResource> local,
                           List<? extends IStreamResource> remote, MediaCommonParams<ExchangeSDPDataResult> callback);

    /**
     * 订阅流
     */
    void subscribeStreams(List<? extends IStreamResource> streamResources, List<? extends IStreamResource> tinyStreamResources, MediaCommonParams params);

    /**
     * 取消订阅流
     * @param audio 音频资源
     * @param video 视频资源
     * @param tinyVideo 小流资源
     * @param tiny 是否取消小流
     * @param params
     */
    void unsubscribeStreams (List<? extends IStreamResource> audio, List<? extends IStreamResource> video, List<? extends IStreamResource> tinyVideo, boolean tiny, MediaCommonParams params);

    /**
     * 发布流
     * @param audio 音频资源
     * @param video 视频资源
     * @param tinyVideo 小流资源
     * @param callback 回调广播发布成功资源
     */
    void publishStream(List<? extends IStreamResource> audio, List<? extends IStreamResource> video, List<? extends IStreamResource> tinyVideo, MediaCommonParams<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>> callback);

    /**
     * 取消发布流
     * @param audio 音频资源
     * @param video 视频资源
     * @param tinyVideo 小流资源
     * @param callback 回调广播取消发布成功资源
     */
    void unpublishedStreams(List<? extends IStreamResource> audio, List<? extends IStreamResource> video, List<? extends IStreamResource> tinyVideo, MediaCommonParams<List<MediaResourceInfo>> callback);

    /**
     * 修改分辨率
     * @param videoSourceResources 资源
     * @param tinyVideoSourceResources 资源
     * @param params
     */
    void exchangeVideoSize(final List<? extends IStreamResource> videoSourceResources, List<IStreamResource> tinyVideoSourceResources, MediaCommonParams params);

    /**
     * 重连
     * @param isTiny 小流连接/大流连接
     * @param streamResources 流资源
     * @param tinyVideoResources 小流资源
     * @param callback 回调成功的资源
     */
    void reconnectConnection(boolean isTiny, List<? extends IStreamResource> streamResources, List<IStreamResource> tinyVideoResources, MediaCommonParams<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>> callback);

    /**
     * 绑定track
     * @param videoSourceResource 资源
     */
    void bindingTrack(IStreamResource videoSourceResource);

    /**
     * 订阅cdn资源
     * @param mediaType 类型
     * @param liveUrl 资源地址
     * @param result 结果监听
     */
    void subscribeLiveStream(List<? extends IStreamResource> localStreams,String liveUrl, RCRTCAVStreamType mediaType, IRCRTCResultCallback result);

    /**
     * 订阅cdn资源
     * @param liveUrl 资源地址
     * @param mediaType 类型
     * @param result 结果监听
     */
    @Deprecated
    void subscribeLiveStream(String liveUrl, RCRTCAVStreamType mediaType, IRCRTCResultCallback result);


    /**
     * 设置报告接口
     * @param listener 接口
     */
    void setRTCStatusReportListener(IRCRTCStatusReportListener listener);

    /**
     * 音频参数发生修改后创建一个新的出来更新
     * @param webRTCAudioConstraints 音频参数
     */
    void updateAudioConstraints(MediaConstraints webRTCAudioConstraints);
}
