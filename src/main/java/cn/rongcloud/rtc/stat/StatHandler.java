/*
 * Collects WebRTC statistics for one room on a looper thread and reports them through the IM
 * client as tab-separated state strings. A repeating timer asks the connection holder for stats,
 * and the StatsObserver callback posts the reports back to this handler. handleMessage parses them
 * into a StatusReport and updates the cached forms. It then builds one upstream string and one
 * downstream string and sends each only while the IM connection is CONNECTED. Forms are added and
 * removed through messages 1 to 4, and message 5 releases every cache, so all of this state is
 * changed only from this handler's looper.
 */
package cn.rongcloud.rtc.stat;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.report.ReportUserInfo;
import cn.rongcloud.rtc.api.report.StatusBean;
import cn.rongcloud.rtc.api.report.StatusReport;
import cn.rongcloud.rtc.api.report.StatusReportParser;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.center.RCLocalUserImpl;
import cn.rongcloud.rtc.center.stream.RCTinyVideoOutStream;
import cn.rongcloud.rtc.core.StatsObserver;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.NetUtils;
import cn.rongcloud.rtc.utils.PerformanceMonitoring;
import cn.rongcloud.rtc.webrtc.RTCConnectionHolder;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.IRongCoreListener;
import io.rong.imlib.RongCoreClient;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 信令及通道数据采集
 */
public class StatHandler extends Handler implements StatsObserver {
    public static final String TAG = "StatHandler";
    /**
     * 获取 Stat 时间间隔（秒）
     */
    public static final int INTERVAL_TIME = 2;
    /**
     * Message code for a stats snapshot; codes 1 to 5 in handleMessage are used as plain numbers.
     */
    public static final int WHAT_GET_STATUS = 100;
    /**
     * 当前房间号
     */
    private String mRoomId;
    /**
     * 当前角色
     */
    private RCRTCLiveRole mRole;
    /**
     * 发布的信息
     * realTrackId -> 统计表单
     */
    private Map<String, RongRtcStatForm> mPublishs = new HashMap<>();
    /**
     * 订阅的信息
     */
    private Map<String, RongRtcStatForm> mReceives = new HashMap<>();

    /**
     * Keyed by realTrackId, like the form maps, and handed to the parser so it can match report
     * entries to a media id and trackId.
     */
    private HashMap<String, ReportUserInfo> mUserIdTrackIdMap = new HashMap<>();

    /**
     * Source of stats requests; while it is null, the timer ticks but asks for nothing.
     */
    private RTCConnectionHolder mConnectionHolder;

    /**
     * Samples CPU usage for each snapshot; it is released and set to null when message 5 arrives.
     */
    private PerformanceMonitoring mMonitoring;

    /**
     * 定时获取 Stat 回调
     */
    private Runnable mSendStatRun = new Runnable() {
        @Override
        public void run() {
            onGetStatus();
            // Reschedules itself, so polling runs every 2 seconds for the life of the looper;
            // after release, isEmpty turns each tick into a no-op.
            postDelayed(this, 1000 * INTERVAL_TIME);
        }
    };
    /**
     * Turns raw StatsReport arrays into per-track StatusBeans; it is set to null on release.
     */
    private StatusReportParser mParser = new StatusReportParser();

    public StatHandler(Looper looper, String roomId, RCRTCLiveRole role) {
        super(looper);
        this.mRoomId = roomId;
        this.mRole = role;
        this.mMonitoring = new PerformanceMonitoring(Process.myPid());
        // The first poll fires 2 seconds after construction.
        postDelayed(mSendStatRun, 1000 * INTERVAL_TIME);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case WHAT_GET_STATUS:
                // Checked again here because forms may have been removed, or the caches released,
                // while the stats request was pending.
                if (isEmpty()) {
                    return;
                }
                sendRTCUserState(onParseStatusResult((StatsReport[]) msg.obj));
                break;
            // Cases 1 and 3 carry a List of RongRtcStatForm to add; cases 2 and 4 carry a List of
            // track id strings to remove. Odd codes are publish and even codes are receive, with 1
            // and 2 for publish and 3 and 4 for receive.
            case 1:
                onHandleAdd(true, msg.obj);
                break;
            case 2:
                onHandleRemove(true, msg.obj);
                break;
            case 3:
                onHandleAdd(false, msg.obj);
                break;
            case 4:
                onHandleRemove(false, msg.obj);
                break;
            case 5:
                onRelease();
                break;
        }
    }

    /**
     * Builds and sends the publish and receive strings separately; an empty side is skipped, not
     * sent blank.
     */
    private void sendRTCUserState(StatusReport sr) {
        // 发送上行 stat
        onSendData(sr, mPublishs.values(), true);
        // 发送下行 stat
        onSendData(sr, mReceives.values(), false);
    }

    private void onSendData(StatusReport sr, Collection<RongRtcStatForm> it, boolean isPublish) {
        if (it.isEmpty()) {
            return;
        }
        // Record layout is a tag, bitrate, three CPU fields, network name, rtt, IP, receive and
        // send bandwidth and discarded packets, then "\r", one line per form joined by "\n", then
        // "\r" and the role type.
        StringBuilder builder = new StringBuilder();
        // 上行使用 R3，下行使用 R4
        builder.append(isPublish ? "R3" : "R4").append("\t")
                .append(isPublish ? sr.bitRateSend : sr.bitRateRcv).append("\t");
        // 客户端信息，android，8.0以后CPU统计方式不太一样，只取CPU的数据
        if (mMonitoring.isAboveAndroidO()) {
            // From Android O on, only the overall CPU rate is filled in, and the app and process
            // slots hold -1; below O it is the other way round.
            builder.append(-1).append("\t")
                    .append(-1).append("\t")
                    .append(mMonitoring.getCpuRate());
        } else {
            builder.append(mMonitoring.getAppRate()).append("\t")
                    .append(mMonitoring.getProcRate()).append("\t")
                    .append(-1);
        }
        builder.append("\t");
        // The network type is read fresh for each record, and getNetWorkName maps it to a label.
        builder.append(getNetWorkName(NetUtils.getNetworkState(RTCEngineImpl.getInstance().getContext()))).append("\t")
                .append(sr.rtt).append("\t")
                .append(sr.ipAddress).append("\t")
                .append(sr.googAvailableReceiveBandwidth).append("\t")
                .append(sr.googAvailableSendBandwidth).append("\t")
                .append(sr.packetsDiscardedOnSend).append("\r");
        // Null forms are skipped, so they add no line.
        for (RongRtcStatForm form : it) {
            if (form == null) {
                continue;
            }
            builder.append(form.createFormStr());
            builder.append("\n");
        }
        // Drops the "\n" left after the last form line before the role field is added.
        builder.deleteCharAt(builder.length() - 1);
        builder.append("\r").append(mRole.getType());
        setRTCUserState(builder.toString());
    }

    /**
     * 解析状态报告并更新缓存中的表单
     *
     * @param reports 采集的结果信息
     */
    private StatusReport onParseStatusResult(StatsReport[] reports) {
        // The parser uses mUserIdTrackIdMap, so only tracks added through onAdd can be linked to
        // their user info.
        StatusReport sr = mParser.getParseResult(reports, mUserIdTrackIdMap);
        // Advances the CPU sample so the rates read in onSendData cover the latest interval.
        mMonitoring.countCpuData();
        // Report entries whose track id has no cached form give a null form, which updateStatForm
        // ignores.
        for (String trackId : sr.statusAudioSends.keySet()) {
            RongRtcStatForm form = mPublishs.get(trackId);
            StatusBean bean = sr.statusAudioSends.get(trackId);
            updateStatForm(form, bean, false, true);
        }
        for (String trackId : sr.statusVideoSends.keySet()) {
            RongRtcStatForm form = mPublishs.get(trackId);
            StatusBean bean = sr.statusVideoSends.get(trackId);
            updateStatForm(form, bean, true, true);
        }
        for (String trackId : sr.statusVideoRcvs.keySet()) {
            RongRtcStatForm form = mReceives.get(trackId);
            StatusBean bean = sr.statusVideoRcvs.get(trackId);
            updateStatForm(form, bean, true, false);
        }
        for (String trackId : sr.statusAudioRcvs.keySet()) {
            RongRtcStatForm form = mReceives.get(trackId);
            StatusBean bean = sr.statusAudioRcvs.get(trackId);
            updateStatForm(form, bean, false, false);
        }
        return sr;
    }

    /**
     * 更新所有的信息，包括音视频的信息
     */
    private void updateStatForm(RongRtcStatForm form, StatusBean b, boolean isVideo, boolean isPublish) {
        if (form == null || b == null) {
            return;
        }
        // -1 marks a form that has not been filled yet, and it takes the full bitrate. On later
        // updates the value is halved: a bean bitrate of 800 stores 800 the first time and 400
        // after that.
        if (form.bitRabte == -1) {
            form.bitRabte = b.bitRate;
        } else {
            form.bitRabte = b.bitRate / 2;
        }
        // Scales the parsed loss value down by 100, so 5 becomes 0.05.
        form.packetLostRate = b.packetLostRate / 100.0F;
        form.googJitterReceived = b.jitterReceived;
        form.codecName = b.codecName;
        form.googFirsReceived = b.firstReceived;
        form.rtt = b.rtt;
        if (!isPublish) {
            // 只有订阅的才需要设置渲染延迟
            form.blockInterValTime = b.renderDelayMs;
            form.mediaState = -1;   // 下行暂不统计资源状态
        } else {
            RCRTCRoom room = RTCEngineImpl.getInstance().getRoom();
            // With no room, a publish form returns here, so its video or audio fields below keep
            // their previous values.
            if (room == null) {
                return;
            }
            RCLocalUserImpl localUser = (RCLocalUserImpl) room.getLocalUser();
            if (localUser != null) {
                // Full-size publish tracks are matched against the local user's streams;
                // tiny-stream tracks take the state of the default video stream.
                if (!form.trackId.contains(RCTinyVideoOutStream.TINY)) {
                    List<RCRTCOutputStream> streams = null;
                    streams = localUser.getStreamsForInternal();
                    // Starts at 0 so that a track with no matching stream, or a stream not in
                    // NORMAL state, reports 0; only NORMAL gives 1.
                    form.mediaState = 0;    // 设置当前资源状态
                    for (RCRTCOutputStream stream : streams) {
                        // The form's trackId must equal streamId + "_" + the media type
                        // description for the stream to count as this track.
                        if (!TextUtils.equals(form.trackId, stream.getStreamId() + "_" + stream.getMediaType().getDescription())) {
                            continue;
                        }
                        if (stream.getResourceState() == RCRTCResourceState.NORMAL) {
                            form.mediaState = 1;
                        }
                        break;
                    }
                } else {
                    if (localUser.getDefaultVideoStream().getResourceState() == RCRTCResourceState.NORMAL) {
                        form.mediaState = 1;

                    } else {
                        form.mediaState = 0;
                    }
                }
            } else {
                Log.e("StatHandler", "updateStatForm: LocalUser is Null");
            }
        }
        if (isVideo) {
            if (isPublish) {
                // An encoder name reported as "unknown" is replaced with "MediaCodec" on the
                // publish side only.
                form.codecType = TextUtils.equals("unknown", b.codecImplementationName) ? "MediaCodec" : b.codecImplementationName;
                form.googNacksReceived = b.nacksReceived;
                form.googPlisReceived = b.plisReceived;
            } else {
                form.codecType = b.codecImplementationName;
            }
            form.frameRate = b.frameRate;
            form.frameHeight = b.frameHeight;
            form.frameWidth = b.frameWidth;
        } else {
            form.audioLevel = String.valueOf(b.audioLevel);
        }
    }

    /**
     * 获取状态报告成功
     */
    @Override
    public void onComplete(StatsReport[] reports) {
        // May be called off the looper, so the reports are handed over as a message rather than
        // processed here.
        obtainMessage(WHAT_GET_STATUS, reports).sendToTarget();
    }


    public void setRTCConnectionHolder(RTCConnectionHolder connectionHolder) {
        this.mConnectionHolder = connectionHolder;
    }

    /**
     * 发送 Stat
     */
    public void setRTCUserState(String stat) {
        // When the IM connection is not CONNECTED, the record is dropped rather than queued.
        if (RongCoreClient.getInstance().getCurrentConnectionStatus()
                != IRongCoreListener.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            return;
        }
        // Success is ignored, and a failure is only logged with its error value.
        IMLibRTCClient.getInstance().setRTCUserState(mRoomId, stat, new IRongCoreCallback.OperationCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode e) {
                FinLog.e(TAG, "setRTCUserState Failed: " + e.getValue());
            }
        });
    }

    private void onHandleAdd(boolean isPublish, Object obj) {
        if (obj == null) {
            return;
        }
        // The cast is unchecked; the sender must post a List of RongRtcStatForm for codes 1 and 3.
        List<RongRtcStatForm> list = (List<RongRtcStatForm>) obj;
        if (isPublish) {
            onAdd(list, mPublishs);
        } else {
            onAdd(list, mReceives);
        }
    }

    /**
     * 将 {@link RongRtcStatForm} 添加到缓存，以 realTrackId 作为 key
     */
    private void onAdd(List<RongRtcStatForm> list, Map<String, RongRtcStatForm> map) {
        if (list == null || list.isEmpty()) {
            return;
        }
        for (RongRtcStatForm form : list) {
            if (map.containsKey(form)) {
                continue;
            }
            // The form and its ReportUserInfo are stored under the same realTrackId, so a later
            // form with that key replaces both.
            map.put(form.realTrackId, form);
            ReportUserInfo info = new ReportUserInfo(form.mediaId, form.trackId);
            mUserIdTrackIdMap.put(form.realTrackId, info);
        }
    }

    private void onHandleRemove(boolean isPublish, Object obj) {
        if (obj == null) {
            return;
        }
        // Codes 2 and 4 must carry a List of String ids.
        List<String> list = (List<String>) obj;
        if (isPublish) {
            onRemove(list, mPublishs);
        } else {
            onRemove(list, mReceives);
        }
    }

    private void onRemove(List<String> list, Map<String, RongRtcStatForm> map) {
        if (list == null || list.isEmpty()) {
            return;
        }
        for (String trackId : list) {
            // A hit on realTrackId removes the form and its user info together, keeping both maps
            // aligned.
            if (map.containsKey(trackId)) {
                map.remove(trackId);
                mUserIdTrackIdMap.remove(trackId);
            } else {
                // 若以 realTrackId 不能命中，再遍历按 trackId 查找
                for (Iterator<RongRtcStatForm> it = map.values().iterator(); it.hasNext(); ) {
                    RongRtcStatForm nextForm = it.next();
                    if (trackId.equals(nextForm.trackId)) {
                        it.remove();
                        mUserIdTrackIdMap.remove(nextForm.realTrackId);
                        // Only the first form whose trackId matches is removed for each id.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Clears every cache and sets it to null; afterwards isEmpty stays true, so polling and
     * snapshot handling stop doing work.
     */
    private void onRelease() {
        if (mPublishs != null) {
            mPublishs.clear();
        }
        if (mReceives != null) {
            mReceives.clear();
        }
        if (mUserIdTrackIdMap != null) {
            mUserIdTrackIdMap.clear();
        }
        if (this.mMonitoring != null) {
            this.mMonitoring.relase();
        }
        this.mMonitoring = null;
        this.mParser = null;
        this.mPublishs = null;
        this.mReceives = null;
        this.mUserIdTrackIdMap = null;
        this.mConnectionHolder = null;
    }

    private void onGetStatus() {
        if (isEmpty()) {
            return;
        }
        if (mConnectionHolder != null) {
            mConnectionHolder.getStatus(this);
        }

    }

    /**
     * 缓存已释放或均为空时返回 true，此时不进行统计
     */
    private boolean isEmpty() {
        // True once released, or when nothing is published or received.
        return mPublishs == null || mReceives == null || mPublishs.isEmpty() && mReceives.isEmpty();
    }

    private void log(String tag, String msg) {
        FinLog.d(TAG, "[" + tag + "] ==> " + msg);
    }

    private String getNetWorkName(int networkType) {
        String netName = "unknown";
        // Codes 1 to 4 map to wlan, 2G, 3G and 4G; any other value reports "unknown".
        switch (networkType) {
            case 1:
                netName = "wlan";
                break;

            case 4:
                netName = "4G";
                break;

            case 3:
                netName = "3G";
                break;
            case 2:
                netName = "2G";
                break;
            default:
                netName = "unknown";
                break;
        }
        return netName;
    }
}
