/*
 * Gives result-carrying callbacks the same report-then-forward behaviour as
 * RTCResultCallbackWrapper: report under the tag, then hand the unchanged data or error to a
 * non-null inner callback. Here enable is checked in onSuccess and onFailed instead of inside the
 * onEx methods, so a disabled wrapper skips even an overridden onExSuccess or onExFailed.
 */
package cn.rongcloud.rtc.engine;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.utils.ReportUtil;

class RTCResultDataCallbackWrapper<T> extends IRCRTCResultDataCallback<T> {

    String roomId = null;
    String keys = null;
    Object[] values = null;

    ReportUtil.TAG tag;

    /**
     * Held as a raw type, so onSuccess(data) reaches it unchecked, with whatever T the wrapper was
     * created with.
     */
    IRCRTCResultDataCallback callback;

    private boolean enable = true;

    public RTCResultDataCallbackWrapper(IRCRTCResultDataCallback callback, ReportUtil.TAG tag) {
        this.callback = callback;
        this.tag = tag;
    }

    public RTCResultDataCallbackWrapper(IRCRTCResultDataCallback callback, ReportUtil.TAG tag, String roomId) {
        this.callback = callback;
        this.tag = tag;
        this.roomId = roomId;
    }

    public RTCResultDataCallbackWrapper(IRCRTCResultDataCallback callback, ReportUtil.TAG tag, String keys, Object... values) {
        this.callback = callback;
        this.tag = tag;
        this.keys = keys;
        this.values = values;
    }


    public RTCResultDataCallbackWrapper(IRCRTCResultDataCallback callback, boolean enable) {
        this.callback = callback;
        this.enable = enable;
    }

    @Override
    public void onSuccess(T data) {
        if (enable) {
            onExSuccess(data);
        }
        if (callback != null) {
            callback.onSuccess(data);
        }
    }

    /**
     * The data is not part of the report. The choice goes keys first, then roomId, then "code" 0.
     */
    protected void onExSuccess(T data) {
        if (!TextUtils.isEmpty(keys)) {
            ReportUtil.appRes(tag, keys, values);
        } else {
            if (roomId != null) {
                ReportUtil.appRes(tag, roomId);
            } else {
                ReportUtil.appRes(tag, "code", 0);
            }
        }
    }


    @Override
    public void onFailed(RTCErrorCode errorCode) {

        if (enable) {
            onExFailed(errorCode);
        }
        if (callback != null) {
            callback.onFailed(errorCode);
        }

    }

    /**
     * Same precedence as on success, but roomId is reported under the key "roomId".
     */
    protected void onExFailed(RTCErrorCode errorCode) {
        if (!TextUtils.isEmpty(keys)) {
            ReportUtil.appError(tag, errorCode, keys, values);
        } else {
            if (roomId != null) {
                ReportUtil.appError(tag, errorCode, "roomId", roomId);
            } else {
                ReportUtil.appError(tag, errorCode);
            }
        }
    }
}
