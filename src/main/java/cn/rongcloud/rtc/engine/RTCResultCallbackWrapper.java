/*
 * Wraps a result callback so each success or failure is first reported through ReportUtil under
 * the given tag, then forwarded to the inner callback when it is non-null. The constructor used
 * decides what gets reported: non-empty keys with their values, else the roomId, else a default.
 * The boolean constructor can switch reporting off while still forwarding, and it leaves tag null.
 */
package cn.rongcloud.rtc.engine;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.utils.ReportUtil;

class RTCResultCallbackWrapper extends IRCRTCResultCallback {

    String roomId = null;
    String keys = null;
    Object[] values = null;

    ReportUtil.TAG tag;

    IRCRTCResultCallback callback;

    /**
     * Defaults to true; only the boolean constructor changes it.
     */
    private boolean enable = true;

    public RTCResultCallbackWrapper(IRCRTCResultCallback callback, ReportUtil.TAG tag) {
        this.callback = callback;
        this.tag = tag;
    }

    public RTCResultCallbackWrapper(IRCRTCResultCallback callback, ReportUtil.TAG tag, String roomId) {
        this.callback = callback;
        this.tag = tag;
        this.roomId = roomId;
    }

    public RTCResultCallbackWrapper(IRCRTCResultCallback callback, ReportUtil.TAG tag, String keys, Object... values) {
        this.callback = callback;
        this.tag = tag;
        this.keys = keys;
        this.values = values;
    }


    public RTCResultCallbackWrapper(IRCRTCResultCallback callback, boolean enable) {
        this.callback = callback;
        this.enable = enable;
    }

    @Override
    public void onSuccess() {
        // Reporting happens before forwarding, so the report is made even if the inner callback
        // throws.
        onExSuccess();
        if (callback != null) {
            callback.onSuccess();
        }
    }

    protected void onExSuccess() {
        if (!enable) {
            return;
        }
        // Keys win over roomId, and roomId wins over the default; e.g. with no keys and roomId
        // null a success is reported as "code" 0.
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
        onExFailed(errorCode);
        if (callback != null) {
            callback.onFailed(errorCode);
        }

    }

    protected void onExFailed(RTCErrorCode errorCode) {
        if (!enable) {
            return;
        }
        if (!TextUtils.isEmpty(keys)) {
            ReportUtil.appError(tag, errorCode, keys, values);
        } else {
            if (roomId != null) {
                // On failure roomId goes out under the key "roomId", while on success it is passed
                // alone.
                ReportUtil.appError(tag, errorCode, "roomId", roomId);
            } else {
                ReportUtil.appError(tag, errorCode);
            }
        }
    }
}
