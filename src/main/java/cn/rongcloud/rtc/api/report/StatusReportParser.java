/*
 * Turns one round of WebRTC StatsReport entries into a StatusReport holding per-stream send and
 * receive figures, connection totals, network details and audio levels. parseStatusReport walks
 * every report. It groups ssrc entries into StatusBean maps keyed by stream id, split by audio or
 * video and send or receive, and reads candidate-pair, local-candidate and bandwidth entries into
 * connection fields. Rates come from diffing cumulative counters against preStatusReport, the
 * result of the previous parse, so each call moves that baseline forward. parseAndCallback then
 * logs streams with heavy loss or stalled receive bitrate, tracking stalled ids in a static list
 * shared by all instances, and passes the report and audio levels to the listener.
 */
package cn.rongcloud.rtc.api.report;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.engine.report.StatusAudio;
import cn.rongcloud.rtc.engine.report.StatusRecvAudio;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.webrtc.RTCTrackIdDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StatusReportParser {
    /**
     * Names matched against StatsReport.type and Value.name, except the two bracketed constants,
     * which are searched for in report.toString() and so depend on that string's format.
     */
    private static final String ssrc = "ssrc";// type
    private static final String bytesReceived = "bytesReceived";// value
    private static final String packetsReceived = "packetsReceived";
    private static final String packetsLost = "packetsLost";
    private static final String mediaType = "mediaType";
    private static final String bytesSent = "bytesSent";
    private static final String googRtt = "googRtt";
    private static final String VideoBwe = "VideoBwe";
    private static final String googAvailableReceiveBandwidth = "googAvailableReceiveBandwidth";
    private static final String googAvailableSendBandwidth = "googAvailableSendBandwidth";
    private static final String googCodecName = "googCodecName";
    private static final String googCandidatePair = "googCandidatePair";
    private static final String googLocalAddress = "googLocalAddress";
    private static final String googLocalCandidateType = "googLocalCandidateType";
    private static final String packetsDiscardedOnSend = "packetsDiscardedOnSend";
    private static final String localcandidate = "localcandidate";
    private static final String networkType = "networkType";
    private static final String googJitterReceived = "googJitterReceived";
    private static final String googFirsReceived = "googFirsReceived";
    private static final String audioInputLevelStr = "audioInputLevel";
    private static final String audioOutputLevel = "audioOutputLevel";
    private static final String googRenderDelayMs = "googRenderDelayMs";
    private static final String mediaType_audio = "[mediaType: audio]";
    private static final String googTrackId = "googTrackId";
    private static final String googActiveConnection = "[googActiveConnection: true]";
    private static final String packetsSentStr = "packetsSent";
    private static final String ipAddress = "ipAddress";
    private static final String codecImplementationName = "codecImplementationName";
    private static final String googNacksReceived = "googNacksReceived";
    private static final String googPlisReceived = "googPlisReceived";
    private static final String googFrameHeightReceived = "googFrameHeightReceived";
    private static final String googFrameWidthReceived = "googFrameWidthReceived";
    private static final String googFrameRateReceived = "googFrameRateReceived";
    private static final String googFrameHeightSent = "googFrameHeightSent";
    private static final String googFrameWidthSent = "googFrameWidthSent";
    private static final String googFrameRateSent = "googFrameRateSent";

    /**
     * Static, so it is shared by every parser instance; it holds receive stream ids already logged
     * as stalled, added when bitRate first drops to zero or below and removed when it turns
     * positive again.
     */
    private static List<String> reportedIds = new ArrayList<>();

    /**
     * Level of the last audio send report read, as a string taken from currentLevel; a parse
     * without such a report leaves the earlier value in place.
     */
    private String audioInputLevel;

    /**
     * Receive audio levels keyed by remote user id; cleared at the start of every parse and handed
     * to the listener by parseAndCallback.
     */
    private HashMap<String, String> audioReceivedLevel = new HashMap<>();

    /**
     * Reset at the start of each parse; packetRcvLossRate is then recomputed from the summed
     * receive counters.
     */
    private int packetSendLossRate = 0;
    private int packetRcvLossRate = 0;

    /**
     * packetsRcv and packetsRcvLost are sums over all receive ssrc reports of one parse. The
     * _lastTime fields keep the previous parse's sums so the loss rate covers only the interval
     * between parses, while the send counters hold the last send report's values.
     */
    int packetsSent = 0;
    int packetsSendLost = 0;
    int packetsSent_lastTime = 0;
    int packetsSendLost_lastTime = 0;
    int packetsRcv = 0;
    int packetsRcvLost = 0;
    int packetsRcv_lastTime = 0;
    int packetsRcvLost_lastTime = 0;

    /**
     * A raw level divided by 1000 indexes this table, so the index must stay in 0..32. For
     * example, a raw 5500 gives index 5 and entry 4. A raw value of 33000 or more, below -999, or
     * not a number throws, and the outer catch drops the rest of that report.
     */
    int[] currentLevel = {0, 1, 2, 3, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8,
            9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9};


    /**
     * Previous parse result and the baseline for every per-stream and connection-wide difference;
     * the first parse diffs against this freshly created report.
     */
    private StatusReport preStatusReport = new StatusReport();




    /**
     * Parsing and logging run even without a listener, so the baseline still advances. The
     * listener receives the connection stats, then the receive level map, then the local input
     * level. The map passed is the parser's own object and is cleared by the next parse.
     */
    public void parseAndCallback(StatsReport[] reports, HashMap<String, ReportUserInfo> reportUserInfoHashMap, IRCRTCStatusReportListener statsReportListener) {
        StatusReport result = parseStatusReport(reports, reportUserInfoHashMap);
        reportLog(result);

        if (statsReportListener == null) {
            return;
        }
        statsReportListener.onConnectionStats(result);
        statsReportListener.onAudioReceivedLevel(audioReceivedLevel);
        statsReportListener.onAudioInputLevel(audioInputLevel);


    }

    /**
     * Runs the same loss and stall checks over all four stream maps of the report.
     */
    private static void reportLog(StatusReport report) {
        reportPacketLostRate(report.statusVideoSends);
        reportPacketLostRate(report.statusAudioSends);
        reportPacketLostRate(report.statusAudioRcvs);
        reportPacketLostRate(report.statusVideoRcvs);


    }

    /**
     * Logs each stream whose loss rate is above 25 percent, in either direction. For a receive
     * stream it logs a stall once: the first reading with bitRate zero or below adds the id to
     * reportedIds, and later zero readings are skipped. When bitRate turns positive again it logs
     * the recovery and removes the id, so a later stall is reported again.
     */
    private static void reportPacketLostRate(HashMap<String, StatusBean> statusVideoSends) {
        if (statusVideoSends == null || statusVideoSends.isEmpty()) {
            return;
        }
        for (StatusBean item : statusVideoSends.values()) {
            if (item.packetLostRate > 25L) {
                ReportUtil.libStatus(ReportUtil.TAG.MONITORLOSSSTAT, "trackId|packetLostRate|isSend", getTrackId(item), item.packetLostRate, item.isSend);
            }
            if (!item.isSend) {
                if (item.bitRate <= 0 && !contains(item.id)) {
                    ReportUtil.libStatus(ReportUtil.TAG.MONITORRECEIVESTAT, "trackId|bitRate", getTrackId(item), item.bitRate);
                    reportedIds.add(item.id);
                } else if (item.bitRate > 0 && contains(item.id)) {
                    ReportUtil.libStatus(ReportUtil.TAG.MONITORRECEIVESTAT, "trackId|bitRate", getTrackId(item), item.bitRate);
                    // The removal is followed at once by break, so the for-each iterator is never
                    // advanced after the list has changed.
                    for (String id : reportedIds) {
                        if (TextUtils.equals(id, item.id)) {
                            reportedIds.remove(id);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Log key for a stream: the id alone when mediaType is null or empty, otherwise id and media
     * type joined, for example "s1" and "video" give "s1_video".
     */
    private static String getTrackId(StatusBean item) {
        return TextUtils.isEmpty(item.mediaType) ? item.id : item.id + "_" + item.mediaType;
    }

    /**
     * Linear scan of the shared reportedIds list, compared with equals.
     */
    private static boolean contains(String id) {
        for (String reportedId : reportedIds) {
            if (id.equals(reportedId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses without logging or notifying, yet still replaces preStatusReport. Calls mixed with
     * parseAndCallback therefore shorten the interval the next rates cover.
     */
    public StatusReport getParseResult(StatsReport[] reports, HashMap<String, ReportUserInfo> reportUserInfoHashMap) {
        StatusReport result = parseStatusReport(reports, reportUserInfoHashMap);
        return result;
    }

    /**
     * Parses the statistics reported by the underlying library; rates are
     * computed against the previous parse result.
     */
    private StatusReport parseStatusReport(StatsReport[] reports, HashMap<String, ReportUserInfo> reportUserInfoHashMap) {
        // Per-parse accumulators start again at zero; the _lastTime fields are left as they are so
        // the loss rate can be taken as a difference.
        packetSendLossRate = 0;
        packetRcvLossRate = 0;
        packetsRcv = 0;
        packetsRcvLost = 0;

        StatusReport result = new StatusReport();
        audioReceivedLevel.clear();
        // Stay 0 unless an active candidate pair is found, so a parse without one reports no
        // traffic.
        result.bitRateRcv = 0;
        result.bitRateSend = 0;
        for (StatsReport report : reports) {
            // Each report is handled in its own try, so a malformed value or a failing lookup only
            // drops the rest of that report and the loop moves on to the next.
            try {
                // An ssrc report becomes a receive bean when its text mentions packetsReceived and
                // a send bean when it mentions packetsSent; one report can produce both.
                if (report.type.equals(ssrc)) {// statistics
                    String rcTrackId = "";

                    if (report.toString().contains(packetsReceived)) {
                        StatusBean statusBeanRcv = new StatusBean();
                        statusBeanRcv.isSend = false;
                        for (StatsReport.Value value : report.values) {
                            String name = value.name;
                            switch (name) {
                                case mediaType:
                                    statusBeanRcv.mediaType = value.value;
                                    break;
                                case googCodecName:
                                    statusBeanRcv.codecName = value.value;
                                    break;
                                case googTrackId:
                                    // The native track id is mapped to the SDK's own id through
                                    // RTCTrackIdDB; that id is the key into reportUserInfoHashMap
                                    // below.
                                    rcTrackId = RTCTrackIdDB.getInstance().getRCTrackId(value.value);
                                    break;
                                case googRtt:
                                    statusBeanRcv.rtt = toInt(value.value);
                                    break;
                                case bytesReceived:
                                    // Cumulative bytes turned into kilobits, for example 128000
                                    // bytes give 1000; an unparseable value gives -1, which the
                                    // integer division turns into 0.
                                    statusBeanRcv.totalBitRate = toLong(value.value) * 8 / 1024;
                                    break;
                                case googFrameRateReceived:
                                    statusBeanRcv.frameRate = toInt(value.value);
                                    break;
                                case googFrameWidthReceived:
                                    statusBeanRcv.frameWidth = toInt(value.value);
                                    break;
                                case googFrameHeightReceived:
                                    statusBeanRcv.frameHeight = toInt(value.value);
                                    break;
                                case packetsLost:
                                    String lost = value.value;
                                    statusBeanRcv.packetsLost = toLong(lost);
                                    // Summed across all receive reports of this parse for the
                                    // connection-wide loss rate; an unparseable count adds -1.
                                    packetsRcvLost += toInt(value.value);
                                    break;
                                case packetsReceived:
                                    statusBeanRcv.packets = toLong(value.value);
                                    packetsRcv += toInt(value.value);
                                    break;
                                case googJitterReceived:
                                    statusBeanRcv.jitterReceived = toInt(value.value);
                                    break;
                                case googFirsReceived:
                                    statusBeanRcv.firstReceived = toInt(value.value);
                                    break;
                                case audioOutputLevel:
                                    int audioLevel = Integer.valueOf(value.value) / 1000;
                                    statusBeanRcv.audioLevel = currentLevel[audioLevel];
                                    break;
                                case googRenderDelayMs:
                                    statusBeanRcv.renderDelayMs = toInt(value.value);
                                    break;
                                case codecImplementationName:
                                    statusBeanRcv.codecImplementationName = value.value;
                                    break;
                                case googNacksReceived:
                                    statusBeanRcv.nacksReceived = value.value;
                                    break;
                                case googPlisReceived:
                                    statusBeanRcv.plisReceived = value.value;
                                    break;
                            }
                        }
                        // Only a null mapping stops here, and the throw is caught below, dropping
                        // this report.
                        if (rcTrackId == null) {
                            throw new IllegalArgumentException("TrackId is empty.");
                        }
                        statusBeanRcv.id = rcTrackId;
                        // For a known track the bean takes the owner's user id and is keyed by
                        // media stream id, so several tracks of one stream can share a key.
                        ReportUserInfo reportId = reportUserInfoHashMap.get(rcTrackId);
                        if (reportId != null) {
                            statusBeanRcv.uid = reportId.getUserId();
                            statusBeanRcv.id = reportId.getMediaStreamId();
                        }
                        // Receive reports that share a key are merged: cumulative kilobits and
                        // lost packets are summed, while every other field, packets included,
                        // comes from the later report.
                        if (report.toString().contains(mediaType_audio)) {
                            if (result.statusAudioRcvs.get(statusBeanRcv.id) == null) {
                                result.statusAudioRcvs.put(statusBeanRcv.id, statusBeanRcv);
                            } else {
                                StatusBean statusBeanHis = result.statusAudioRcvs.get(statusBeanRcv.id);
                                statusBeanRcv.totalBitRate += statusBeanHis.totalBitRate;
                                statusBeanRcv.packetsLost += statusBeanHis.packetsLost;
                                result.statusAudioRcvs.put(statusBeanRcv.id, statusBeanRcv);
                            }
                        } else {
                            if (result.statusVideoRcvs.get(statusBeanRcv.id) == null) {
                                result.statusVideoRcvs.put(statusBeanRcv.id, statusBeanRcv);
                            } else {
                                StatusBean statusBeanHis = result.statusVideoRcvs.get(statusBeanRcv.id);
                                statusBeanRcv.totalBitRate += statusBeanHis.totalBitRate;
                                statusBeanRcv.packetsLost += statusBeanHis.packetsLost;
                                result.statusVideoRcvs.put(statusBeanRcv.id, statusBeanRcv);
                            }
                        }
                    }

                    // rcTrackId still holds any value set by the receive pass above unless this
                    // report's googTrackId replaces it.
                    if (report.toString().contains(packetsSentStr)) {
                        StatusBean statusBeanSend = new StatusBean();
                        statusBeanSend.isSend = true;
                        for (StatsReport.Value value : report.values) {
                            String name = value.name;
                            switch (name) {
                                case mediaType:
                                    statusBeanSend.mediaType = value.value;
                                    break;
                                case googCodecName:
                                    statusBeanSend.codecName = value.value;
                                    break;
                                case googTrackId:
                                    rcTrackId = RTCTrackIdDB.getInstance().getRCTrackId(value.value);
                                    break;
                                case googRtt:
                                    statusBeanSend.rtt = toInt(value.value);
                                    break;
                                case bytesSent:
                                    statusBeanSend.totalBitRate = toLong(value.value) * 8 / 1024;
                                    break;
                                case packetsLost:
                                    statusBeanSend.packetsLost = toLong(value.value);
                                    // Overwritten rather than summed, so after the loop these hold
                                    // the counts of the last send report read.
                                    packetsSendLost = toInt(value.value);
                                    break;
                                case packetsSentStr:
                                    statusBeanSend.packets = toLong(value.value);
                                    packetsSent = toInt(value.value);
                                    break;
                                case googJitterReceived:
                                    statusBeanSend.jitterReceived = toInt(value.value);
                                    break;
                                case googFirsReceived:
                                    statusBeanSend.firstReceived = toInt(value.value);
                                    break;
                                case googFrameRateSent:
                                    statusBeanSend.frameRate = toInt(value.value);
                                    break;
                                case googFrameWidthSent:
                                    statusBeanSend.frameWidth = toInt(value.value);
                                    break;
                                case googFrameHeightSent:
                                    statusBeanSend.frameHeight = toInt(value.value);
                                    break;
                                case codecImplementationName:
                                    statusBeanSend.codecImplementationName = value.value;
                                    break;
                                case googNacksReceived:
                                    statusBeanSend.nacksReceived = value.value;
                                    break;
                                case googPlisReceived:
                                    statusBeanSend.plisReceived = value.value;
                                    break;
                                case audioInputLevelStr:
                                    int audioLevel = Integer.valueOf(value.value) / 1000;
                                    statusBeanSend.audioLevel = currentLevel[audioLevel];
                                    break;

                            }
                        }
                        // Known tracks are keyed by media stream id and others by the mapped track
                        // id; uid ends up as the local user id either way. Send beans with the
                        // same key replace each other, unlike receive beans, which are merged.
                        ReportUserInfo reportId = reportUserInfoHashMap.get(rcTrackId);
                        if (reportId != null) {
                            statusBeanSend.id = reportId.getMediaStreamId();
                        } else {
                            statusBeanSend.id = rcTrackId;
                            statusBeanSend.uid = RTCEngineImpl.getInstance().getUserId();
                        }
                        statusBeanSend.uid = RTCEngineImpl.getInstance().getUserId();
                        if (report.toString().contains(mediaType_audio)) {
                            result.statusAudioSends.put(statusBeanSend.id, statusBeanSend);
                        } else {
                            result.statusVideoSends.put(statusBeanSend.id, statusBeanSend);
                        }

                    }
                }

                // Only the active candidate pair feeds the connection totals. bitRateRcv and
                // bitRateSend are the kilobits moved since the previous parse, for example totals
                // of 5000 now and 4200 before give 800.
                if (report.type.equals(googCandidatePair) && report.toString().contains(googActiveConnection)) {
                    for (StatsReport.Value value : report.values) {
                        if (value.name.equals(bytesReceived)) {
                            result.bitRateTotalRcv = toLong(value.value) * 8 / 1024;
                            result.bitRateRcv = (result.bitRateTotalRcv - preStatusReport.bitRateTotalRcv);
                        }
                        if (value.name.equals(bytesSent)) {
                            result.bitRateTotalSend = toLong(value.value) * 8 / 1024;
                            result.bitRateSend = (result.bitRateTotalSend - preStatusReport.bitRateTotalSend);
                        }
                        if (value.name.equals(googRtt)) {
                            result.rtt = toInt(value.value);
                        }
                    }
                }
                // audio
                if (report.type.equals(ssrc) && report.toString().contains(mediaType_audio)) {// statistics
                    if (report.toString().contains(packetsReceived)) {
                        StatusRecvAudio audioStatusRcv = new StatusRecvAudio();
                        for (StatsReport.Value value : report.values) {
                            switch (value.name) {
                                case googTrackId:
                                    audioStatusRcv.googTrackId = RTCTrackIdDB.getInstance().getRCTrackId(value.value);
                                    break;
                                case audioOutputLevel:
                                    int audioLevel = Integer.valueOf(value.value) / 1000;
                                    audioStatusRcv.audioOutputLevel = String.valueOf(currentLevel[audioLevel]);
                                    break;
                            }
                        }
                        // The level map is keyed by user id, so two tracks of one user overwrite
                        // each other; without a ReportUserInfo the entry uses whatever userID the
                        // StatusRecvAudio already holds.
                        ReportUserInfo rcTrackId1 = reportUserInfoHashMap.get(audioStatusRcv.googTrackId);
                        if (rcTrackId1 != null) {
                            audioStatusRcv.userID = rcTrackId1.getUserId();

                        }
                        audioReceivedLevel.put(audioStatusRcv.userID, audioStatusRcv.audioOutputLevel);
                    }
                    if (report.toString().contains(packetsSentStr)) {
                        StatusAudio audioStatusSend = new StatusAudio();
                        for (StatsReport.Value value : report.values) {
                            if (value.name.equals(audioInputLevelStr)) {
                                int audioLevel = Integer.valueOf(value.value) / 1000;
                                audioStatusSend.audioInputLevel = String.valueOf(currentLevel[audioLevel]);

                            }
                        }
                        // Only an audio send report updates this field; otherwise the value from
                        // an earlier parse stays.
                        this.audioInputLevel = audioStatusSend.audioInputLevel;

                    }

                }

                // Any candidate pair, active or not, may set these fields, and a later pair
                // overwrites an earlier one.
                if (report.type.equals(googCandidatePair)) {
                    for (StatsReport.Value value : report.values) {
                        switch (value.name) {
                            case googLocalAddress:
                                // check [googLocalCandidateType: prflx] exists
                                for (StatsReport.Value value1 : report.values) {
                                    // The address is taken only when the same pair also reports a
                                    // local candidate type of prflx.
                                    if (TextUtils.equals(googLocalCandidateType, value1.name)
                                            && TextUtils.equals("prflx", value1.value)) {
                                        result.ipAddress = value.value;
                                    }
                                }
                                break;
                            case packetsDiscardedOnSend:
                                result.packetsDiscardedOnSend = value.value;
                                break;

                        }

                    }

                }
                if (report.type.equals(localcandidate)) {
                    for (StatsReport.Value value : report.values) {
                        switch (value.name) {
                            case networkType:
                                // Loopback candidates are ignored; among the others, the last one
                                // read wins.
                                if (!TextUtils.equals("loopback", value.value)) {
                                    result.networkType = value.value;
                                }
                                break;

                        }
                    }
                }

                if (report.type.equals(VideoBwe)) {
                    for (StatsReport.Value value : report.values) {
                        switch (value.name) {
                            case googAvailableReceiveBandwidth:
                                result.googAvailableReceiveBandwidth = value.value;
                                break;
                            case googAvailableSendBandwidth:
                                result.googAvailableSendBandwidth = value.value;
                                break;
                        }

                    }

                }

            } catch (Exception e) {
                FinLog.e("StatusReportParser", e.getMessage());
            }


        }

        // receive packet loss rate since the previous parse
        if (packetsRcv - packetsRcv_lastTime >= 0 && packetsRcvLost - packetsRcvLost_lastTime >= 0) {
            // Both deltas must be non-negative, so counters that fell since the last parse leave
            // packetRcvLossRate at 0. No new packets counts as 100 percent. Otherwise the rate is
            // lost*100/(received+lost): for example, received going from 900 to 1000 and lost from
            // 20 to 30 give 10*100/110 = 9.
            if (packetsRcv - packetsRcv_lastTime == 0) {
                packetRcvLossRate = 100;
            } else {
                packetRcvLossRate = (packetsRcvLost - packetsRcvLost_lastTime) * 100 / ((packetsRcv - packetsRcv_lastTime) + (packetsRcvLost - packetsRcvLost_lastTime));
            }
        }
        // Stored even when the rate was skipped, so the next parse diffs against these sums.
        packetsRcv_lastTime = packetsRcv;
        packetsRcvLost_lastTime = packetsRcvLost;
        // Receive beans get their rates from the bean with the same key in the previous report.
        // When the connection had sent data before but nothing since the last parse, their bitRate
        // and loss are set to 0 instead.
        for (Map.Entry<String, StatusBean> entry : result.statusVideoRcvs.entrySet()) {
            StatusBean value = entry.getValue();
            StatusBean preStatusBean = preStatusReport.statusVideoRcvs.get(entry.getKey());
            if (result.bitRateSend == 0 && result.bitRateTotalSend > 0) {
                value.bitRate = 0;
                value.packetLostRate = 0;
            } else {
                value.bitRate = calculateBitRate(value, preStatusBean);
                value.packetLostRate = calculateLossRate(value, preStatusBean);
            }
        }
        for (Map.Entry<String, StatusBean> entry : result.statusAudioRcvs.entrySet()) {
            StatusBean value = entry.getValue();

            StatusBean preStatusBean = preStatusReport.statusAudioRcvs.get(entry.getKey());
            if (result.bitRateSend == 0 && result.bitRateTotalSend > 0) {
                value.bitRate = 0;
                value.packetLostRate = 0;
            } else {
                value.bitRate = calculateBitRate(value, preStatusBean);
                value.packetLostRate = calculateLossRate(value, preStatusBean);
            }
        }
        // Send beans handle the same stalled-send case with bitRate 0 and loss 100; either branch
        // replaces the rates computed just before it.
        for (Map.Entry<String, StatusBean> entry : result.statusVideoSends.entrySet()) {
            StatusBean value = entry.getValue();
            StatusBean preStatusBean = preStatusReport.statusVideoSends.get(entry.getKey());
            value.bitRate = calculateBitRate(value, preStatusBean);
            value.packetLostRate = calculateLossRate(value, preStatusBean);
            if (result.bitRateSend == 0 && result.bitRateTotalSend > 0) {
                value.bitRate = 0;
                // nothing sent since the previous parse: treat as full loss
                value.packetLostRate = 100;
            } else {
                value.bitRate = calculateBitRate(value, preStatusBean);
                value.packetLostRate = calculateLossRate(value, preStatusBean);
            }
        }
        // Audio send beans follow the same rule as video send beans.
        for (Map.Entry<String, StatusBean> entry : result.statusAudioSends.entrySet()) {
            StatusBean value = entry.getValue();
            StatusBean preStatusBean = preStatusReport.statusAudioSends.get(entry.getKey());
            value.bitRate = calculateBitRate(value, preStatusBean);
            value.packetLostRate = calculateLossRate(value, preStatusBean);
            if (result.bitRateSend == 0 && result.bitRateTotalSend > 0) {
                value.bitRate = 0;
                value.packetLostRate = 100;
            } else {
                value.bitRate = calculateBitRate(value, preStatusBean);
                value.packetLostRate = calculateLossRate(value, preStatusBean);
            }
        }

        // Becomes the baseline for the next call; it must stay after the rate loops, which read
        // the previous report.
        preStatusReport = result;
        return result;
    }

    /**
     * Parses an int and returns -1 when the value is null or not a number, so no
     * NumberFormatException leaves this method.
     */
    private int toInt(String value) {
        int rtt = -1;
        try {
            rtt = Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
        }
        return rtt;
    }

    /**
     * The long counterpart of toInt, with the same -1 result on failure.
     */
    private long toLong(String value) {
        long l = -1;
        try {
            l = Long.parseLong(value);
        } catch (NumberFormatException ignored) {
        }
        return l;
    }

    /**
     * Calculate loss rate
     */
    private long calculateLossRate(StatusBean cur, StatusBean pre) {
        // Returns 0 for a stream without a previous bean or with no new packets. Otherwise it
        // returns lost over received-plus-lost since the previous parse, as a percent: packets
        // going from 400 to 500 and lost from 5 to 15 give 100*10/110 = 9. abs counts a counter
        // that fell as a positive change.
        if (cur == null || pre == null) {
            return 0;
        }
        long curSend = Math.abs(cur.packets - pre.packets);
        long preSend = Math.abs(cur.packetsLost - pre.packetsLost);
        if (curSend == 0) {
            return 0;
        }
        return 100 * preSend / (curSend + preSend);
    }

    /**
     * Calculate bandwidth
     */
    private long calculateBitRate(StatusBean cur, StatusBean pre) {
        // Kilobits since the previous parse, never negative: totals of 2000 and 1500 give 500, a
        // total that fell gives 0, and a stream with no previous bean gives its whole cumulative
        // total.
        long bitRate = 0;
        if (pre != null) {
            if (cur.totalBitRate - pre.totalBitRate > 0) {
                bitRate = cur.totalBitRate - pre.totalBitRate;
            }
        } else {
            if (cur.totalBitRate > 0) {
                bitRate = cur.totalBitRate;
            }
        }

        return bitRate;
    }

    /**
     * Last local input level set by a parse; null before any parse has read an audio send report.
     */
    public String getAudioInputLevel() {
        return audioInputLevel;
    }

    /**
     * Whether the remote user has a stream of the given media type; true when not in a room.
     */
    private boolean needNotifyStatus(String user, RCRTCMediaType type) {
        // Outside a room every type counts as present. Inside one, the result is true only when
        // the named remote user has at least one stream whose media type equals the given type.
        boolean result = true;
        RCRTCRoom room = RCRTCEngine.getInstance().getRoom();
        if (room != null) {
            result = false;
            RCRTCRemoteUser remoteUser = room.getRemoteUser(user);
            if (remoteUser != null) {
                List<RCRTCInputStream> inputStreams = remoteUser.getStreams();
                if (inputStreams != null) {
                    for (RCRTCInputStream stream : inputStreams) {
                        if (type.equals(stream.getMediaType())) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

}
