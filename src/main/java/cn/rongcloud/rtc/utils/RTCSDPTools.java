/*
 * Rewrites WebRTC SDP text and sums bitrates over stream lists. Each SDP method splits the
 * description into lines, edits or adds lines by matching prefixes or an rtpmap regex, and joins
 * them again with CRLF. Text such as "\r\nb=AS:%d" appended to a line therefore comes out as its
 * own SDP line. preferCodec and preferRemoteCodec add bandwidth lines after a=mid lines;
 * preferRemoteCodec also adds video fmtp bitrate bounds and moves the codec's payload type to the
 * front of the m-line. setStartBitrate extends or adds the codec's fmtp line. The list helpers
 * read bitrates from video entries only.
 */
package cn.rongcloud.rtc.utils;

import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.webrtc.ILocalVideoStreamResource;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RTCSDPTools {

    private static final String TAG = "RTCSDPTools";
    private static final String VIDEO_CODEC_PARAM_START_BITRATE = "x-google-start-bitrate";
    private static final String AUDIO_CODEC_PARAM_BITRATE = "maxaveragebitrate";

    /**
     * For the chosen media kind, adds a b=AS line after each matching a=mid line: video uses
     * bitRate, and audio uses config.getAudioBitrate(). For audio it also adds nack feedback after
     * the payload-111 opus rtpmap, and it drops every line that contains "extmap:5". The m-line
     * and payload order are left as they are.
     */
    public static String preferCodec(RCRTCConfigImpl config, String sdpDescription, String codec, boolean isAudio, int bitRate) {
        String[] lines = sdpDescription.split("\r\n");
        // A description without CRLF splits into one element, so it is split again on bare LF and
        // rebuilt with CRLF. For example, "v=0\no=-" gives the lines "v=0" and "o=-".
        if (lines.length == 1) {
            String[] split = sdpDescription.split("\n");
            if (split.length > 0) {
                StringBuilder nsb = new StringBuilder();
                for (String str1 : split) {
                    nsb.append(str1);
                    nsb.append("\r\n");
                }
                lines = nsb.toString().split("\r\n");
            }
        }

        Pattern codexPattern = Pattern.compile("^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$");

        String mLineType = "m=video ";
        if (isAudio) {
            mLineType = "m=audio ";
        }
        String rtpmap = null;
        int mediaDescription = -1;
        for (int i = 0; i < lines.length; i++) {
            // Only the index of the last m-line of this kind is kept, and here it is used only by
            // the warning below.
            if (lines[i].startsWith(mLineType)) {
                mediaDescription = i;
                continue;
            }
            if (!isAudio) {
                if (lines[i].startsWith("a=mid:video")) {
                    lines[i] += RongRTCUtils.StringFormat("\r\nb=AS:%d", bitRate);
                }
            }else {
                if (lines[i].startsWith("a=mid:audio")) {
                    int bit = config.getAudioBitrate();
                    lines[i] += RongRTCUtils.StringFormat("\r\nb=AS:%d", bit);
                }
            }
            if (lines[i].startsWith("a=candidate")) {
                FinLog.d(TAG, lines[i]);
            }
            if(lines[i].startsWith("a=rtpmap:111 opus") && isAudio){
                lines[i] += "\r\n" + "a=rtcp-fb:111 nack";
            }
            // The match is a plain substring test, so "extmap:55" also matches. Blanking the line
            // removes it, because the rebuild skips empty lines.
            if(lines[i].contains("extmap:5")){
                lines[i] = "";
            }
        }
        StringBuilder newSdpDescription = new StringBuilder();
        for (String line : lines) {
            if (!TextUtils.isEmpty(line)) {
                newSdpDescription.append(line).append("\r\n");
            }

        }
        sdpDescription = newSdpDescription.toString();
        if (mediaDescription == -1) {
            FinLog.w(TAG, "No " + mLineType + " line, so can't prefer " + codec);
        } else if (rtpmap == null) {
            FinLog.w(TAG, "No rtpmap for " + codec);
        }
        return sdpDescription;
    }

    /**
     * For video, adds b=AS:bitRate and the rc-tiny max and min bitrate attributes after
     * a=mid:video, and adds an fmtp line after each rtpmap of the codec. For audio, adds a b=AS
     * line after a=mid:audio. When an m-line of this kind and a matching rtpmap both exist, the
     * codec's payload type is moved to the front of that m-line's format list.
     */
    public static String preferRemoteCodec(String sdpDescription, String codec, boolean isAudio, int bitRate, int minBitRate, int minTiny, int maxTiny) {
        String[] lines = sdpDescription.split("\r\n");
        if (lines.length == 1) {
            String[] split = sdpDescription.split("\n");
            if (split.length > 0) {
                StringBuilder nsb = new StringBuilder();
                for (String str1 : split) {
                    nsb.append(str1);
                    nsb.append("\r\n");
                }
                sdpDescription = nsb.toString();
                lines = sdpDescription.split("\r\n");
            }
        }

        Pattern codexPattern = Pattern.compile("^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$");

        String mLineType = "m=video ";
        if (isAudio) {
            mLineType = "m=audio ";
        }
        String rtpmap = null;
        int mediaDescription = -1;
        // The start bitrate is 70% of bitRate, truncated: 1000 gives 700, and 333 gives 233.
        int startBit = (int) (bitRate * 0.7f);
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith(mLineType)) {
                mediaDescription = i;
                continue;
            }

            if (lines[i].startsWith("a=mid:video") && !isAudio) {
                lines[i] += RongRTCUtils.StringFormat("\r\nb=AS:%d", bitRate);
                lines[i] += RongRTCUtils.StringFormat("\r\na=rc-tiny-max-bitrate:%d", maxTiny);
                lines[i] += RongRTCUtils.StringFormat("\r\na=rc-tiny-min-bitrate:%d", minTiny);
            }

            if (lines[i].startsWith("a=mid:audio") && isAudio) {
                // PCMU gets at least 64 kbps
                int bit = bitRate < 64 && TextUtils.equals(codec, RCRTCParamsType.AudioCodecType.PCMU.name()) ? 64 : bitRate;
                // Example: bitRate 32 with codec "PCMU" writes b=AS:64, while any other codec
                // keeps 32.
                lines[i] += RongRTCUtils.StringFormat("\r\nb=AS:%d", bit);
            }
            if (lines[i].startsWith("a=candidate")) {
                FinLog.d(TAG, lines[i]);
            }

            // The whole line must be "a=rtpmap:<pt> <codec>/<clock>", with optional further "/<n>"
            // parts, and group 1 is the payload type. If several lines match, rtpmap keeps the
            // last one, and that is the type moved to the front of the m-line.
            Matcher codecMatcher = codexPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                rtpmap = codecMatcher.group(1);
                // Set the minimum and start bitrate of the video codec
                if (!isAudio) {
                    // For rtpmap 96, minBitRate 200 and bitRate 1000, the added line is "a=fmtp:96
                    // x-google-min-bitrate=200;x-google-start-bitrate=700".
                    lines[i] += new StringBuffer()
                            .append(RongRTCUtils.StringFormat("\r\na=fmtp:%s x-google-min-bitrate=%d;",
                                    rtpmap,
                                    minBitRate))
                            .append(RongRTCUtils.StringFormat("x-google-start-bitrate=%d",
                                    startBit))
                            .toString();
                }
            }

        }
        StringBuilder newSdpDescription = new StringBuilder();
        for (String line : lines) {
            if (!TextUtils.isEmpty(line)) {
                newSdpDescription.append(line).append("\r\n");
            }

        }
        sdpDescription = newSdpDescription.toString();

        if (mediaDescription == -1) {
            FinLog.d(TAG, "No " + mLineType + " line, so can't prefer " + codec);
        } else if (rtpmap == null) {
            FinLog.d(TAG, "No rtpmap for " + codec);
        } else {
            FinLog.d(TAG, "Found " + codec + " rtpmap " + rtpmap + ", prefer at "
                    + lines[mediaDescription]);

            // Example: "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98" with rtpmap 98 becomes "m=video 9
            // UDP/TLS/RTP/SAVPF 98 96 97". The first three fields are copied, then the chosen
            // type, then the remaining types minus any copy of it.
            String[] origMLineParts = lines[mediaDescription].split(" ");
            // Format is: m=<media> <port> <proto> <fmt> ...
            if (origMLineParts.length > 3) {
                StringBuilder newMLine = new StringBuilder();
                int origPartIndex = 0;
                // Format is: m=<media> <port> <proto>
                newMLine.append(origMLineParts[origPartIndex++]).append(" ");
                newMLine.append(origMLineParts[origPartIndex++]).append(" ");
                newMLine.append(origMLineParts[origPartIndex++]).append(" ");
                // Put preferred codec as the first payload type.
                newMLine.append(rtpmap);
                for (; origPartIndex < origMLineParts.length; origPartIndex++) {
                    if (!origMLineParts[origPartIndex].equals(rtpmap)) {
                        newMLine.append(" ").append(origMLineParts[origPartIndex]);
                    }
                }
                lines[mediaDescription] = newMLine.toString();
                FinLog.d(TAG, "Change media description: " + lines[mediaDescription]);
            } else {
                FinLog.d(TAG, "Wrong SDP media description format: " + lines[mediaDescription]);
            }
        }


        // The lines are joined again because the m-line was replaced after the first join; empty
        // lines are skipped as before.
        newSdpDescription = new StringBuilder();
        for (String line : lines) {
            if (!TextUtils.isEmpty(line)) {
                newSdpDescription.append(line).append("\r\n");
            }
        }

        return newSdpDescription.toString();
    }

    /**
     * Finds the first rtpmap line of the codec, then the first fmtp line for that payload type,
     * and appends parameters to it. If there is no such fmtp line, a new one is inserted right
     * after the rtpmap line. If the codec has no rtpmap, the input comes back unchanged. This
     * method splits only on CRLF and does not skip empty lines when it joins them again.
     */
    public static String setStartBitrate(String codec, boolean isVideoCodec, String sdpDescription, int bitrateKbps, boolean isStereo) {
        String[] lines = sdpDescription.split("\r\n");
        int rtpmapLineIndex = -1;
        boolean sdpFormatUpdated = false;
        String codecRtpMap = null;
        // Search for codec rtpmap in format
        // a=rtpmap:<payload type> <encoding name>/<clock rate>
        // [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern codecPattern = Pattern.compile(regex);
        for (int i = 0; i < lines.length; i++) {
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecRtpMap = codecMatcher.group(1);
                rtpmapLineIndex = i;
                break;
            }
        }
        if (codecRtpMap == null) {
            Log.w(TAG, "No rtpmap for " + codec + " codec");
            return sdpDescription;
        }
        Log.d(TAG, "Found " + codec + " rtpmap " + codecRtpMap + " at " + lines[rtpmapLineIndex]);

        // Check if a=fmtp string already exist in remote SDP for this codec and
        // update it with new bitrate parameter.
        regex = "^a=fmtp:" + codecRtpMap + " \\w+=\\d+.*[\r]?$";
        codecPattern = Pattern.compile(regex);
        for (int i = 0; i < lines.length; i++) {
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                Log.d(TAG, "Found " + codec + " " + lines[i]);
                // Video appends the start bitrate as given. For audio, 32 kbps appends ";
                // maxaveragebitrate=32000" (converted to bps); 0 leaves the rate out, so only
                // stereo=1 may be added.
                if (isVideoCodec) {
                    lines[i] += "; " + VIDEO_CODEC_PARAM_START_BITRATE + "=" + bitrateKbps;
                } else {
                    //支持设置音频编码码率, 0则不设置
                    if(bitrateKbps > 0) {
                        FinLog.d(TAG, "audio option : set maxaveragebitrate " + bitrateKbps + "K");
                        lines[i] += "; " + AUDIO_CODEC_PARAM_BITRATE + "=" + (bitrateKbps * 1000);
                    }
                    if(isStereo){
                        FinLog.d(TAG, "audio option : set stereo=1");
                        lines[i] += "; " + "stereo=1";
                    }

                }
                Log.d(TAG, "Update remote SDP line: " + lines[i]);
                sdpFormatUpdated = true;
                break;
            }
        }

        StringBuilder newSdpDescription = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            newSdpDescription.append(lines[i]).append("\r\n");
            // Append new a=fmtp line if no such line exist for a codec.
            if (!sdpFormatUpdated && i == rtpmapLineIndex) {
                // This runs just after the rtpmap line has been written out, so the new fmtp line
                // lands directly below it.
                String bitrateSet;
                if (isVideoCodec) {
                    bitrateSet =
                            "a=fmtp:" + codecRtpMap + " " + VIDEO_CODEC_PARAM_START_BITRATE + "=" + bitrateKbps;
                } else {
                    bitrateSet = "a=fmtp:" + codecRtpMap + " " + AUDIO_CODEC_PARAM_BITRATE
                            + "=" + (bitrateKbps * 1000);
                }
                Log.d(TAG, "Add remote SDP line: " + bitrateSet);
                newSdpDescription.append(bitrateSet).append("\r\n");
            }

        }
        return newSdpDescription.toString();
    }

    /**
     * Sums getMaxBitrate over the video entries, and an empty list gives 0. For example, video
     * entries of 500 and 300 plus an audio entry give 800. Each video entry is cast to
     * ILocalVideoStreamResource, so a video entry of another type throws ClassCastException.
     */
    public static int getTotalMaxBitRate(List<? extends IStreamResource> list) {
        if (RongRTCUtils.isEmpty(list)) {
            return 0;
        }
        int totalBit = 0;
        for (IStreamResource item : list) {
            if (RCRTCMediaType.VIDEO == item.getMediaType()) {
                ILocalVideoStreamResource resource
                        = (ILocalVideoStreamResource) item;
                totalBit += resource.getMaxBitrate();
            }
        }

        return totalBit;
    }

    /**
     * Walks the list the same way as getTotalMaxBitRate but sums getMinBitrate.
     */
    public static int getTotalMinBitRate(List<? extends IStreamResource> list) {
        if (RongRTCUtils.isEmpty(list)) {
            return 0;
        }
        int totalBit = 0;
        for (IStreamResource item : list) {
            if (RCRTCMediaType.VIDEO == item.getMediaType()) {
                ILocalVideoStreamResource resource
                        = (ILocalVideoStreamResource) item;
                totalBit += resource.getMinBitrate();
            }
        }

        return totalBit;
    }

    /**
     * Returns the min bitrate of the first video entry whose stream type is TINY, or -1 if there
     * is none. The list is iterated directly, so it must be non-null; an empty list gives -1.
     */
    public static int getTinyMinBitrate(List<? extends IStreamResource> list) {
        for (IStreamResource item : list) {
            if (RCRTCMediaType.VIDEO == item.getMediaType()) {
                ILocalVideoStreamResource videoStreamResource = (ILocalVideoStreamResource) item;
                if (videoStreamResource.getStreamType() == RCRTCStreamType.TINY) {
                    return videoStreamResource.getMinBitrate();
                }
            }
        }
        return -1;
    }

    /**
     * Same search as getTinyMinBitrate, but returns getMaxBitrate of the first TINY video entry,
     * or -1.
     */
    public static int getTinyMaxBitrate(List<? extends IStreamResource> list) {
        for (IStreamResource item : list) {
            if (RCRTCMediaType.VIDEO == item.getMediaType()) {
                ILocalVideoStreamResource videoStreamResource = (ILocalVideoStreamResource) item;
                if (videoStreamResource.getStreamType() == RCRTCStreamType.TINY) {
                    return videoStreamResource.getMaxBitrate();
                }
            }
        }
        return -1;
    }

}
