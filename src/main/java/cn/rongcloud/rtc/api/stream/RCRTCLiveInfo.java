package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.api.RCRTCMixConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;

/**
 * 直播信息
 */
public interface RCRTCLiveInfo {

    /**
     * 获取当前用户ID
     * @return userId
     */
    public String getUserId();

    /**
     * 获取当前房间ID
     * @return roomId
     */
    public String getRoomId();

    /**
     * 添加推流地址
     * @param url 推流地址.
     * @param callback 回执.
     */
    public void addPublishStreamUrl(String url, IRCRTCResultDataCallback<String[]> callback);

    /**
     * 移除推流地址
     * @param url 推流地址.
     * @param callback 回执.
     */
    public void removePublishStreamUrl(String url, IRCRTCResultDataCallback<String[]> callback);

    /**
     * 设置混流配置
     */
    public void setMixConfig(RCRTCMixConfig config, IRCRTCResultCallback callback);

    /**
     * 获取直播地址
     * @deprecated
     */
    @Deprecated
    public String getLiveUrl();
}
