/*
 * Holds a room's live-session details and manages up to five CDN push URLs and the mix
 * configuration by sending JSON configs to the RTC configuration service through the engine.
 * Adding or removing a push URL first changes the shared URL list, then serializes the whole list
 * into an RCRTCMixConfig and sends it, and a failed request undoes the change. setMixConfig sends
 * a caller-supplied config through the same request path. Each push-URL result hands the caller a
 * snapshot array of the list. The object can be parceled, with its fields written and read in one
 * fixed order.
 */
package cn.rongcloud.rtc.center.stream;

import static cn.rongcloud.rtc.engine.RCEvent.*;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCMixConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.ReportUtil;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class RCRTCLiveInfoImpl implements RCRTCLiveInfo, Parcelable {
    private static final String TAG_2 = "RongRTCLiveInfo";
    /**
     * Maximum number of stored push URLs; an add made at this count fails with
     * RongRTCCodeCDNCountReachToLimit.
     */
    private static final int CDN_PUSHURL_LIMIT = 5;
    private final String roomId;
    private final String liveUrl;
    private final String userId;
    private final String configUrl;
    /**
     * A copy-on-write list, so serializing the URLs and copying them for callbacks each work on a
     * stable snapshot even if the list changes meanwhile.
     */
    private CopyOnWriteArrayList<String> mPubStreamUrls;

    public RCRTCLiveInfoImpl(String roomId, String liveUrl, String userId, String configUrl) {
        this.roomId = roomId;
        this.liveUrl = liveUrl;
        this.userId = userId;
        this.configUrl = configUrl;
        mPubStreamUrls = new CopyOnWriteArrayList<>();
    }

    @Override
    public String getRoomId() {
        return this.roomId;
    }

    @Override
    public String getLiveUrl() {
        return this.liveUrl;
    }

    @Override
    public String getUserId() {
        return this.userId;
    }

    /**
     * 用户 RTC 后台系统 地址
     *
     * @return RTC 系统接口的完整地址
     */
    public String getConfigUrl() {
        if (!TextUtils.isEmpty(configUrl) && !configUrl.startsWith("http")) {
            return "http://" + configUrl;
        }
        return configUrl;
    }

    @Override
    public void addPublishStreamUrl(String url, IRCRTCResultDataCallback<String[]> callBack) {
        onSetPubStreamUrl(url, true, callBack);
    }

    @Override
    public void removePublishStreamUrl(String url, IRCRTCResultDataCallback<String[]> callBack) {
        onSetPubStreamUrl(url, false, callBack);
    }

    private void onSetPubStreamUrl(final String url, final boolean isAdd, final IRCRTCResultDataCallback<String[]> callBack) {
        final ReportUtil.TAG tag = isAdd ? ReportUtil.TAG.ADDPUBLISHSTREAMURL : ReportUtil.TAG.REMOVEPUBLISHSTREAMURL;
        // An empty or null URL fails at once with a parameter error, and the callback gets the
        // current list unchanged.
        if (TextUtils.isEmpty(url)) {
            ReportUtil.appError(tag, 2, "code|desc",
                    new Object[]{RTCErrorCode.RongRTCCodeParameterError.getValue(), "PubStreamUrl is Null"});
            if (null != callBack) {
                callBack.onFailed(copyPublishStreamUrlArray(), RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }
        ReportUtil.appTask(tag, "url", url);
        if (isAdd) {
            // With five URLs already stored, a sixth add is rejected before any request is sent.
            if (mPubStreamUrls.size() >= CDN_PUSHURL_LIMIT) {
                ReportUtil.appError(tag, RTCErrorCode.RongRTCCodeCDNCountReachToLimit);
                if (null != callBack) {
                    callBack.onFailed(copyPublishStreamUrlArray(), RTCErrorCode.RongRTCCodeCDNCountReachToLimit);
                }
                return;
            }
            // The list is changed before the request so the serialized config below already
            // contains the new URL; onFailed removes it again.
            mPubStreamUrls.add(url);
        } else {
            // Removing a URL that is not in the list counts as success, and no request is sent.
            if (!mPubStreamUrls.contains(url)) {
                ReportUtil.appRes(tag, "code|desc", 0, "removePublishStreamUrl Success");
                if (null != callBack) {
                    callBack.onSuccess(copyPublishStreamUrlArray());
                }
                return;
            }
            mPubStreamUrls.remove(url);
        }

        // The full current list, not just the changed URL, goes into the config, so every request
        // carries all push URLs that should stay active.
        ArrayList<RCRTCMixConfig.MediaConfig.CDNPushUrl> cdnPushUrls = new ArrayList<>(mPubStreamUrls.size());
        for (String item : mPubStreamUrls) {
            cdnPushUrls.add(new RCRTCMixConfig.MediaConfig.CDNPushUrl(item));
        }
        RCRTCMixConfig pubUrlConfig = new RCRTCMixConfig(cdnPushUrls);
        String config = new Gson().toJson(pubUrlConfig);
        ReportUtil.appStatus(tag, "cdnConfig", config);


        onRequestMCUConfig(tag, config, new IRCRTCResultDataCallback() {
            @Override
            public void onSuccess(Object object) {
                ReportUtil.appRes(tag, "code|desc", 0, tag.getTag() + " Success");
                if (null != callBack) {
                    callBack.onSuccess(copyPublishStreamUrlArray());
                }
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                // Rollback: a failed add removes the URL, while a failed remove appends it back at
                // the end, so its earlier position in the list is lost.
                if (isAdd) {
                    mPubStreamUrls.remove(url);
                } else {
                    mPubStreamUrls.add(url);
                }
                ReportUtil.appError(tag, errorCode);
                if (null != callBack) {
                    callBack.onFailed(copyPublishStreamUrlArray(), errorCode);
                }
            }
        });
    }

    /**
     * Sizes the array from the list and then fills it, giving callers a separate array rather than
     * the live list.
     */
    public String[] copyPublishStreamUrlArray() {
        String[] pubStreamUrls = new String[mPubStreamUrls.size()];
        return mPubStreamUrls.toArray(pubStreamUrls);
    }

    @Override
    public void setMixConfig(RCRTCMixConfig mcuConfig, final IRCRTCResultCallback callBack) {
        // A null config is rejected with a parameter error and nothing is sent.
        if (mcuConfig == null) {
            ReportUtil.appError(ReportUtil.TAG.SETMIXCONFIG, 2, "code|desc",
                    new Object[]{RTCErrorCode.RongRTCCodeParameterError.getValue(),
                            "mixConfig or rtcRoom or rtcRoom.getSessionId() is Null"});
            if (null != callBack) {
                callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }

        String config = new Gson().toJson(mcuConfig);
        ReportUtil.appTask(ReportUtil.TAG.SETMIXCONFIG, "roomId|configUrl|config", roomId, configUrl, config);


        // The response body is dropped here; only success or the error code reaches callBack.
        onRequestMCUConfig(ReportUtil.TAG.SETMIXCONFIG, config, new IRCRTCResultDataCallback() {
            @Override
            public void onSuccess(Object s) {
                if (callBack != null) {
                    callBack.onSuccess();
                }
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                if (callBack != null) {
                    callBack.onFailed(errorCode);
                }
            }
        });
    }

    /**
     * 请求 内部 RTC 业务服务器 的 API
     *
     * @param tag          上报标签
     * @param configJson   配置项的JSON 格式
     * @param callBack     请求回调
     */
    private void onRequestMCUConfig(
            final ReportUtil.TAG tag,
            String configJson,
            final IRCRTCResultDataCallback callBack
    ) {
        // Sends EVENT_SET_MCU_CONFIG through the engine singleton with the URL normalized by
        // getConfigUrl and the JSON body; on success the response string is passed on to callBack.
        RTCEngineImpl.getInstance().sendMessage(EVENT_SET_MCU_CONFIG, getConfigUrl(), configJson, new IRCRTCResultDataCallback<String>() {
            @Override
            public void onSuccess(String response) {
                ReportUtil.appRes(tag, roomId);
                if (null != callBack) {
                    callBack.onSuccess(response);
                }
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                ReportUtil.appError(ReportUtil.TAG.SETMIXCONFIG, "code|desc",
                        new Object[]{errorCode.getValue(), errorCode.getReason()});
                if (null != callBack) {
                    callBack.onFailed(errorCode);
                }
            }
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here must match the Parcel constructor: four strings, then the URL list.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.roomId);
        dest.writeString(this.liveUrl);
        dest.writeString(this.userId);
        dest.writeString(this.configUrl);
        dest.writeStringList(mPubStreamUrls);
    }

    protected RCRTCLiveInfoImpl(Parcel in) {
        this.roomId = in.readString();
        this.liveUrl = in.readString();
        this.userId = in.readString();
        this.configUrl = in.readString();
        // The list is created first because readStringList fills an existing list.
        mPubStreamUrls = new CopyOnWriteArrayList<>();
        in.readStringList(mPubStreamUrls);
    }

    public static final Parcelable.Creator<RCRTCLiveInfoImpl> CREATOR = new Parcelable.Creator<RCRTCLiveInfoImpl>() {
        @Override
        public RCRTCLiveInfoImpl createFromParcel(Parcel source) {
            return new RCRTCLiveInfoImpl(source);
        }

        @Override
        public RCRTCLiveInfoImpl[] newArray(int size) {
            return new RCRTCLiveInfoImpl[size];
        }
    };
}
