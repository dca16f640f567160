/*
 * Exposes deprecated room and live-stream operations through a single lazily created engine. Each
 * operation except createVideoView first reports the call and its key arguments through
 * ReportUtil, then hands the work to the CenterManager singleton. Results reach the caller only
 * through the callback passed in. The current user id in room reports is read from RongIMClient at
 * call time.
 */
package cn.rongcloud.rtc;

import android.content.Context;

import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.callback.JoinLiveUICallBack;
import cn.rongcloud.rtc.callback.JoinRoomUICallBack;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.room.RongRTCRoomConfig;
import cn.rongcloud.rtc.utils.ReportUtil;

import io.rong.imlib.RongIMClient;

/**
 * 融云RTC Engine，管理RTC房间操作
 */
@Deprecated
public class RongRTCEngine implements EngineInterface {
    /**
     * get instance
     *
     * @return RongRTCEngine
     */
    public static RongRTCEngine getInstance() {
        // The first call triggers SingleHolder's class initialization. The instance is created
        // then, and every later call returns that same object.
        return SingleHolder.instance;
    }

    /**
     * JVM class initialization runs once, which is why the holder needs no explicit locking to
     * create exactly one engine.
     */
    private static class SingleHolder {
        static RongRTCEngine instance = new RongRTCEngine();
    }

    /**
     * 加入房间
     *
     * @param roomId 加入房间的ID，不可为空
     * @param config Room配置信息，不可为空
     * @param back   加入房间的回调，不可为空
     */
    public void joinRoom(String roomId, RongRTCRoomConfig config, JoinRoomUICallBack back) {
        // The config is read for the report before delegation, so a null config fails here with a
        // NullPointerException and never reaches CenterManager.
        ReportUtil.appTask(ReportUtil.TAG.JOINROOM, "roomId|uid|roomType|liveType",
                roomId, RongIMClient.getInstance().getCurrentUserId(), config.getRoomType().value(), config.getLiveType().value());
        CenterManager.getInstance().joinRoom(roomId, config, back);
    }

    /**
     * 加入默认房间配置
     *
     * @param roomId 加入房间的ID，不可为空
     * @param back   callback
     */
    @Override
    public void joinRoom(String roomId, JoinRoomUICallBack back) {
        // With no config supplied, 0 is reported for both room type and live type.
        ReportUtil.appTask(ReportUtil.TAG.JOINROOM, "roomId|uid|roomType|liveType",
                roomId, RongIMClient.getInstance().getCurrentUserId(), 0, 0);
        CenterManager.getInstance().joinRoom(roomId, back);
    }

    /**
     * 退出房间
     *
     * @param roomId 加入房间的ID，不可为空
     * @param back   退出房间的callback，不可为空
     */
    @Override
    public void quitRoom(String roomId, RongRTCResultUICallBack back) {
        // The quit is reported before delegation, so it is logged even if the CenterManager call
        // fails.
        ReportUtil.appTask(ReportUtil.TAG.LEAVEROOM, "roomId|uid", roomId, RongIMClient.getInstance().getCurrentUserId());
        CenterManager.getInstance().quitRoom(roomId, back);
    }

    /**
     * 订阅直播地址的流
     *
     * @param url  流地址，不可为空
     * @param type 直播类型
     * @param back callback，不可为空
     */
    @Override
    public void subscribeLiveAVStream(String url, RongRTCRoomConfig.LiveType type, JoinLiveUICallBack back) {
        ReportUtil.appTask(ReportUtil.TAG.SUBSCRIBELIVESTREAM, "liveUrl|liveType", url, type.value());
        CenterManager.getInstance().subscribeLiveAVStream(url, type, back);
    }

    /**
     * 取消订阅订阅直播地址的流
     *
     * @param url  流地址，不可为空
     * @param back callback，不可为空
     */
    @Override
    public void unsubscribeLiveAVStream(String url, RongRTCResultUICallBack back) {
        // The client id is fetched from CenterManager for the report, which means each unsubscribe
        // queries it twice: once here and once inside the delegated call path.
        ReportUtil.appTask(ReportUtil.TAG.UNSUBSCRIBELIVESTREAM, "liveUrl|clientId", url, getClientId());
        CenterManager.getInstance().unsubscribeLiveAVStream(url, back);
    }

    /**
     * 设置备用媒体服务器
     *
     * @param url 服务器地址，不可为空，地址为ip或者域名
     */
    @Override
    public void setMediaServerUrl(String url) {
        ReportUtil.appOperate(ReportUtil.TAG.setMediaServerUrl, "mediaUrl", url);
        CenterManager.getInstance().setMediaServerUrl(url);
    }

    /**
     * 创建视频显示对象
     *
     * @param context context
     * @return RCRTCVideoView
     */
    @Override
    public RCRTCVideoView createVideoView(Context context) {
        // Unlike the other operations, creating a view is not reported and goes straight to
        // CenterManager.
        return CenterManager.getInstance().createVideoView(context);
    }

    public String getClientId() {
        return CenterManager.getInstance().getClientId();
    }

}
