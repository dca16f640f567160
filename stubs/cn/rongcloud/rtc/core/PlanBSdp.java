/*
 * Stand-in for the media engine (WebRTC-style, native in the product): the SDP reader/writer of the
 * stand-in PeerConnection (Plan-B shape: one m-section per kind with mid "audio"/"video", one ssrc
 * block per track carrying msid/mslabel/label). Real: plain text parsing and writing.
 */
package cn.rongcloud.rtc.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class PlanBSdp {

    static final String CRLF = "\r\n";

    /** Codec names (lower case) the stand-in accepts in a remote offer. */
    private static final Set<String> SUPPORTED_CODECS = new HashSet<>(Arrays.asList(
            "opus", "pcmu", "pcma", "g722", "isac", "ilbc", "cn", "telephone-event",
            "h264", "vp8", "vp9", "rtx", "red", "ulpfec", "flexfec-03"));
    /** Static audio payload types that need no rtpmap line. */
    private static final Set<String> STATIC_PAYLOADS = new HashSet<>(Arrays.asList("0", "8", "9", "13"));

    /** Codec block of a local audio section: opus on 111 (lower-case name), PCMU 0, PCMA 8. */
    static final String[] AUDIO_PAYLOADS = {"111", "0", "8"};
    static final String[] AUDIO_CODEC_LINES = {
        "a=rtpmap:111 opus/48000/2",
        "a=rtcp-fb:111 transport-cc",
        "a=fmtp:111 minptime=10;useinbandfec=1",
        "a=rtpmap:0 PCMU/8000",
        "a=rtpmap:8 PCMA/8000",
    };
    static final String[] AUDIO_EXTMAPS = {
        "a=extmap:1 urn:ietf:params:rtp-hdrext:ssrc-audio-level",
    };
    /** Codec block of a local video section: H264 on 96 (rtx 97), VP8 on 98 (rtx 99). */
    static final String[] VIDEO_PAYLOADS = {"96", "97", "98", "99"};
    static final String[] VIDEO_CODEC_LINES = {
        "a=rtpmap:96 H264/90000",
        "a=rtcp-fb:96 goog-remb",
        "a=rtcp-fb:96 transport-cc",
        "a=rtcp-fb:96 ccm fir",
        "a=rtcp-fb:96 nack",
        "a=rtcp-fb:96 nack pli",
        "a=fmtp:96 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f",
        "a=rtpmap:97 rtx/90000",
        "a=fmtp:97 apt=96",
        "a=rtpmap:98 VP8/90000",
        "a=rtcp-fb:98 goog-remb",
        "a=rtcp-fb:98 transport-cc",
        "a=rtcp-fb:98 ccm fir",
        "a=rtcp-fb:98 nack",
        "a=rtcp-fb:98 nack pli",
        "a=rtpmap:99 rtx/90000",
        "a=fmtp:99 apt=98",
    };
    static final String[] VIDEO_EXTMAPS = {
        "a=extmap:2 urn:ietf:params:rtp-hdrext:toffset",
        "a=extmap:3 http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time",
    };

    private PlanBSdp() {
    }

    /** One track announced in an m-section (from ssrc msid/mslabel/label or a=msid lines). */
    static final class TrackEntry {
        final String streamId;
        final String trackId;
        final String kind;
        final long ssrc;

        TrackEntry(String streamId, String trackId, String kind, long ssrc) {
            this.streamId = streamId;
            this.trackId = trackId;
            this.kind = kind;
            this.ssrc = ssrc;
        }
    }

    /** One parsed m-section. */
    static final class Section {
        String kind;
        int port;
        String proto;
        final List<String> payloads = new ArrayList<>();
        String mid;
        String direction;
        boolean hasFingerprint;
        int bandwidthKbps = -1;
        final List<String> codecLines = new ArrayList<>();
        final List<String> extmapLines = new ArrayList<>();
        final Map<String, String> rtpmap = new LinkedHashMap<>();
        final List<TrackEntry> tracks = new ArrayList<>();

        boolean remoteSends() {
            return port != 0 && !"recvonly".equals(direction) && !"inactive".equals(direction);
        }

        /** Lower-case codec name of a payload type ("pcmu" for static 0 without rtpmap). */
        String codecName(String payload) {
            String map = rtpmap.get(payload);
            if (map != null) {
                int slash = map.indexOf('/');
                return (slash > 0 ? map.substring(0, slash) : map).toLowerCase(Locale.ROOT);
            }
            switch (payload) {
                case "0":
                    return "pcmu";
                case "8":
                    return "pcma";
                case "9":
                    return "g722";
                case "13":
                    return "cn";
                default:
                    return null;
            }
        }

        /** Name of the first payload of the m-line (the preferred codec), as written in the SDP. */
        String preferredCodec() {
            for (String payload : payloads) {
                String map = rtpmap.get(payload);
                if (map != null) {
                    int slash = map.indexOf('/');
                    return slash > 0 ? map.substring(0, slash) : map;
                }
                String name = codecName(payload);
                if (name != null) {
                    return name.toUpperCase(Locale.ROOT);
                }
            }
            return "";
        }
    }

    /** Parsed session: the m-sections in order plus whether a BUNDLE group was present. */
    static final class Parsed {
        final List<Section> sections = new ArrayList<>();
        boolean bundle;
    }

    /**
     * Parses SDP text. Unknown lines and repeated a=fmtp lines are ignored.
     *
     * @throws IllegalArgumentException when the text has no "v=0" line or no m-section
     */
    static Parsed parse(String sdp) {
        if (sdp == null) {
            throw new IllegalArgumentException("SDP is null");
        }
        // Only a v=0 line and at least one m-line are required here, and the o=, s= and t= lines,
        // ICE ufrag, password and candidates are never checked or read. WebRTC's native SDP parser
        // reads the ICE credentials and candidates from the same text.
        String[] lines = sdp.split("\r\n|\n");
        Parsed parsed = new Parsed();
        boolean version = false;
        Section section = null;
        // Per section: ssrc -> {msid stream, msid track, mslabel, label}
        Map<Long, String[]> ssrcInfo = new LinkedHashMap<>();
        List<String[]> mediaMsids = new ArrayList<>();
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("v=0")) {
                version = true;
                continue;
            }
            if (line.startsWith("m=")) {
                if (section != null) {
                    finishSection(section, ssrcInfo, mediaMsids);
                }
                section = new Section();
                ssrcInfo = new LinkedHashMap<>();
                mediaMsids = new ArrayList<>();
                String[] parts = line.substring(2).split(" ");
                if (parts.length < 3) {
                    throw new IllegalArgumentException("Bad m-line: " + line);
                }
                section.kind = parts[0];
                try {
                    String port = parts[1];
                    int slash = port.indexOf('/');
                    section.port = Integer.parseInt(slash > 0 ? port.substring(0, slash) : port);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Bad m-line port: " + line);
                }
                section.proto = parts[2];
                for (int i = 3; i < parts.length; i++) {
                    if (!parts[i].isEmpty()) {
                        section.payloads.add(parts[i]);
                    }
                }
                parsed.sections.add(section);
                continue;
            }
            if (section == null) {
                if (line.startsWith("a=group:BUNDLE")) {
                    parsed.bundle = true;
                }
                continue;
            }
            if (line.startsWith("a=mid:")) {
                section.mid = line.substring(6).trim();
            } else if (line.equals("a=sendrecv") || line.equals("a=sendonly")
                    || line.equals("a=recvonly") || line.equals("a=inactive")) {
                section.direction = line.substring(2);
            } else if (line.startsWith("a=fingerprint:")) {
                section.hasFingerprint = true;
            } else if (line.startsWith("b=AS:")) {
                try {
                    section.bandwidthKbps = Integer.parseInt(line.substring(5).trim());
                } catch (NumberFormatException ignored) {
                    // not a number: ignored
                }
            } else if (line.startsWith("a=rtpmap:")) {
                section.codecLines.add(line);
                String rest = line.substring(9);
                int space = rest.indexOf(' ');
                if (space > 0) {
                    section.rtpmap.put(rest.substring(0, space), rest.substring(space + 1).trim());
                }
            } else if (line.startsWith("a=fmtp:") || line.startsWith("a=rtcp-fb:")) {
                section.codecLines.add(line);
            } else if (line.startsWith("a=extmap:")) {
                section.extmapLines.add(line);
            } else if (line.startsWith("a=ssrc:")) {
                String rest = line.substring(7);
                int space = rest.indexOf(' ');
                if (space <= 0) {
                    continue;
                }
                long ssrc;
                try {
                    ssrc = Long.parseLong(rest.substring(0, space));
                } catch (NumberFormatException e) {
                    // An ssrc that is not a number only drops this line here, while WebRTC's
                    // native parser rejects the whole description.
                    continue;
                }
                String attribute = rest.substring(space + 1).trim();
                String[] info = ssrcInfo.get(ssrc);
                if (info == null) {
                    info = new String[4];
                    ssrcInfo.put(ssrc, info);
                }
                if (attribute.startsWith("msid:")) {
                    String[] ids = attribute.substring(5).trim().split(" ");
                    info[0] = ids[0];
                    if (ids.length > 1) {
                        info[1] = ids[1];
                    }
                } else if (attribute.startsWith("mslabel:")) {
                    info[2] = attribute.substring(8).trim();
                } else if (attribute.startsWith("label:")) {
                    info[3] = attribute.substring(6).trim();
                }
            } else if (line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).trim().split(" ");
                if (ids.length > 1) {
                    mediaMsids.add(ids);
                }
            }
        }
        if (section != null) {
            finishSection(section, ssrcInfo, mediaMsids);
        }
        if (!version) {
            throw new IllegalArgumentException("SDP has no v=0 line");
        }
        if (parsed.sections.isEmpty()) {
            throw new IllegalArgumentException("SDP has no m-section");
        }
        return parsed;
    }

    private static void finishSection(Section section, Map<Long, String[]> ssrcInfo,
                                      List<String[]> mediaMsids) {
        Set<String> seen = new HashSet<>();
        for (Map.Entry<Long, String[]> entry : ssrcInfo.entrySet()) {
            String[] info = entry.getValue();
            String streamId = info[0] != null ? info[0] : info[2];
            String trackId = info[1] != null ? info[1] : info[3];
            if (streamId == null || trackId == null || streamId.isEmpty() || trackId.isEmpty()) {
                continue;
            }
            if (seen.add(streamId + "\n" + trackId)) {
                section.tracks.add(new TrackEntry(streamId, trackId, section.kind, entry.getKey()));
            }
        }
        for (String[] ids : mediaMsids) {
            if (ids[0].equals("-") || ids[0].isEmpty() || ids[1].isEmpty()) {
                continue;
            }
            if (seen.add(ids[0] + "\n" + ids[1])) {
                section.tracks.add(new TrackEntry(ids[0], ids[1], section.kind, 0));
            }
        }
    }

    /** True when a remote offer's payload can be kept in an answer. */
    static boolean isSupported(Section offered, String payload) {
        String name = offered.codecName(payload);
        if (name == null) {
            return false;
        }
        if (offered.rtpmap.get(payload) == null) {
            return STATIC_PAYLOADS.contains(payload);
        }
        return SUPPORTED_CODECS.contains(name);
    }

    /** The a=rtpmap/a=fmtp/a=rtcp-fb lines of the offer that belong to the given payload. */
    static List<String> codecLinesFor(Section offered, String payload) {
        List<String> result = new ArrayList<>();
        for (String line : offered.codecLines) {
            int colon = line.indexOf(':');
            int space = line.indexOf(' ');
            if (colon > 0 && space > colon && line.substring(colon + 1, space).equals(payload)) {
                result.add(line);
            }
        }
        return result;
    }

    /** Session part (v/o/s/t, BUNDLE group, msid-semantic). */
    static void writeSession(StringBuilder sdp, long sessionId, long version, List<String> bundleMids,
                             List<String> streamIds) {
        sdp.append("v=0").append(CRLF);
        sdp.append("o=- ").append(sessionId).append(' ').append(version).append(" IN IP4 127.0.0.1").append(CRLF);
        sdp.append("s=-").append(CRLF);
        sdp.append("t=0 0").append(CRLF);
        if (bundleMids != null && !bundleMids.isEmpty()) {
            sdp.append("a=group:BUNDLE");
            for (String mid : bundleMids) {
                sdp.append(' ').append(mid);
            }
            sdp.append(CRLF);
        }
        sdp.append("a=msid-semantic: WMS");
        for (String id : streamIds) {
            sdp.append(' ').append(id);
        }
        sdp.append(CRLF);
    }

    /** Transport lines shared by every accepted m-section. */
    static void writeTransport(StringBuilder sdp, String ufrag, String pwd, String fingerprint, String setup) {
        sdp.append("c=IN IP4 0.0.0.0").append(CRLF);
        sdp.append("a=rtcp:9 IN IP4 0.0.0.0").append(CRLF);
        sdp.append("a=ice-ufrag:").append(ufrag).append(CRLF);
        sdp.append("a=ice-pwd:").append(pwd).append(CRLF);
        sdp.append("a=ice-options:trickle").append(CRLF);
        if (fingerprint != null) {
            sdp.append("a=fingerprint:sha-256 ").append(fingerprint).append(CRLF);
            sdp.append("a=setup:").append(setup).append(CRLF);
        }
    }

    /** The ssrc block of one local track (Plan-B: cname, msid, mslabel, label). */
    static void writeSsrc(StringBuilder sdp, long ssrc, String cname, String streamId, String trackId) {
        sdp.append("a=ssrc:").append(ssrc).append(" cname:").append(cname).append(CRLF);
        sdp.append("a=ssrc:").append(ssrc).append(" msid:").append(streamId).append(' ').append(trackId).append(CRLF);
        sdp.append("a=ssrc:").append(ssrc).append(" mslabel:").append(streamId).append(CRLF);
        sdp.append("a=ssrc:").append(ssrc).append(" label:").append(trackId).append(CRLF);
    }
}
