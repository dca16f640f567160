/*
 * Stand-in for the media server (part of MediaServerStandIn): reads the Plan-B SDP offers that the
 * client posts and writes the server's answers and offers. An answer keeps the offer's m-lines, mids,
 * order and codecs; an offer for /subscribe keeps the m-lines of the client's last offer. The
 * server's own tracks go in as a=ssrc blocks (cname, msid, mslabel, label) in MediaStreams named
 * <publisherUserId>_<tag>. The server acts as an ICE-lite endpoint on 127.0.0.1.
 */
package cn.rongcloud.rtc.stubs.mediaserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SdpText {

    static final String CRLF = "\r\n";
    static final String SENDRECV = "sendrecv";
    static final String SENDONLY = "sendonly";
    static final String RECVONLY = "recvonly";
    static final String INACTIVE = "inactive";

    private SdpText() {
    }

    /** One track named in an SDP section: MediaStream id, track id and its first ssrc. */
    static final class Track {
        final String streamId;
        final String trackId;
        final long ssrc;

        Track(String streamId, String trackId, long ssrc) {
            this.streamId = streamId;
            this.trackId = trackId;
            this.ssrc = ssrc;
        }
    }

    /** A track the server sends: written as an a=ssrc block. */
    static final class OutTrack {
        final String kind;
        final String streamId;
        final String trackId;
        final long ssrc;
        final String cname;

        OutTrack(String kind, String streamId, String trackId, long ssrc, String cname) {
            this.kind = kind;
            this.streamId = streamId;
            this.trackId = trackId;
            this.ssrc = ssrc;
            this.cname = cname;
        }
    }

    /** One m-section. */
    static final class Section {
        String kind;
        String port = "9";
        String proto = "UDP/TLS/RTP/SAVPF";
        final List<String> payloads = new ArrayList<>();
        String mid;
        String direction = SENDRECV;
        /** a=rtpmap, a=fmtp and a=rtcp-fb lines, as sent. */
        final List<String> codecLines = new ArrayList<>();
        final List<String> extmapLines = new ArrayList<>();
        String iceUfrag;
        String fingerprint;
        String setup;
        final Map<String, Track> tracks = new LinkedHashMap<>();

        boolean isRejected() {
            return "0".equals(port);
        }

        boolean isMedia() {
            return "audio".equals(kind) || "video".equals(kind);
        }

        /** Whether the side that wrote this section sends media in it. */
        boolean writerSends() {
            return !isRejected() && (SENDRECV.equals(direction) || SENDONLY.equals(direction));
        }

        /** Whether the side that wrote this section accepts media in it. */
        boolean writerReceives() {
            return !isRejected() && (SENDRECV.equals(direction) || RECVONLY.equals(direction));
        }
    }

    /** A parsed session description. */
    static final class Description {
        final List<Section> sections = new ArrayList<>();
        String iceUfrag;
        String fingerprint;
        String setup;

        /** ICE user fragment of the first section that has one, or the session-level one. */
        String iceUfrag() {
            for (Section section : sections) {
                if (section.iceUfrag != null) {
                    return section.iceUfrag;
                }
            }
            return iceUfrag;
        }

        boolean usesDtls() {
            if (fingerprint != null) {
                return true;
            }
            for (Section section : sections) {
                if (section.fingerprint != null) {
                    return true;
                }
            }
            return false;
        }

        String setup() {
            for (Section section : sections) {
                if (section.setup != null) {
                    return section.setup;
                }
            }
            return setup;
        }

        /** Tracks the writer sends, in order, for sections of the given kind. */
        List<Track> sentTracks(String kind) {
            List<Track> result = new ArrayList<>();
            for (Section section : sections) {
                if (kind.equals(section.kind) && section.writerSends()) {
                    result.addAll(section.tracks.values());
                }
            }
            return result;
        }
    }

    /** The server's side of one connection: what goes in its own lines. */
    static final class LocalSide {
        long sessionId;
        int version;
        String iceUfrag;
        String icePwd;
        String fingerprint;
        int mediaPort;
    }

    /**
     * Parses SDP text. Unknown lines are ignored.
     *
     * @throws IllegalArgumentException if the text has no "v=0" line or no m-line
     */
    static Description parse(String sdp) {
        if (sdp == null) {
            throw new IllegalArgumentException("no sdp");
        }
        String[] lines = sdp.split("\r\n|\n");
        boolean hasVersion = false;
        Description description = new Description();
        Section current = null;
        Map<Long, String[]> ssrcInfo = new LinkedHashMap<>();
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("v=0")) {
                hasVersion = true;
                continue;
            }
            if (line.startsWith("m=")) {
                if (current != null) {
                    finishSection(current, ssrcInfo);
                }
                String[] parts = line.substring(2).split(" +");
                if (parts.length < 3) {
                    throw new IllegalArgumentException("bad m-line: " + line);
                }
                current = new Section();
                current.kind = parts[0];
                current.port = parts[1];
                current.proto = parts[2];
                for (int i = 3; i < parts.length; i++) {
                    current.payloads.add(parts[i]);
                }
                description.sections.add(current);
                ssrcInfo = new LinkedHashMap<>();
                continue;
            }
            if (!line.startsWith("a=")) {
                continue;
            }
            String attribute = line.substring(2);
            int colon = attribute.indexOf(':');
            String name = colon < 0 ? attribute : attribute.substring(0, colon);
            String value = colon < 0 ? "" : attribute.substring(colon + 1).trim();
            if (current == null) {
                if (name.equals("ice-ufrag")) {
                    description.iceUfrag = value;
                } else if (name.equals("fingerprint")) {
                    description.fingerprint = value;
                } else if (name.equals("setup")) {
                    description.setup = value;
                }
                continue;
            }
            switch (name) {
                case "mid":
                    current.mid = value;
                    break;
                case SENDRECV:
                case SENDONLY:
                case RECVONLY:
                case INACTIVE:
                    current.direction = name;
                    break;
                case "rtpmap":
                case "fmtp":
                case "rtcp-fb":
                    current.codecLines.add(line);
                    break;
                case "extmap":
                    current.extmapLines.add(line);
                    break;
                case "ice-ufrag":
                    current.iceUfrag = value;
                    break;
                case "fingerprint":
                    current.fingerprint = value;
                    break;
                case "setup":
                    current.setup = value;
                    break;
                case "ssrc":
                    readSsrc(value, ssrcInfo);
                    break;
                case "msid": {
                    String[] ids = value.split(" +");
                    if (ids.length >= 2) {
                        addTrack(current, ids[0], ids[1], 0L);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (current != null) {
            finishSection(current, ssrcInfo);
        }
        if (!hasVersion || description.sections.isEmpty()) {
            throw new IllegalArgumentException("not an SDP with media sections");
        }
        return description;
    }

    private static void readSsrc(String value, Map<Long, String[]> ssrcInfo) {
        int space = value.indexOf(' ');
        if (space < 0) {
            return;
        }
        long ssrc;
        try {
            ssrc = Long.parseLong(value.substring(0, space));
        } catch (NumberFormatException e) {
            return;
        }
        String rest = value.substring(space + 1).trim();
        String[] entry = ssrcInfo.get(ssrc);
        if (entry == null) {
            entry = new String[2];
            ssrcInfo.put(ssrc, entry);
        }
        if (rest.startsWith("msid:")) {
            String[] ids = rest.substring(5).trim().split(" +");
            if (ids.length >= 2) {
                entry[0] = ids[0];
                entry[1] = ids[1];
            }
        } else if (rest.startsWith("mslabel:")) {
            entry[0] = rest.substring(8).trim();
        } else if (rest.startsWith("label:")) {
            entry[1] = rest.substring(6).trim();
        }
    }

    private static void finishSection(Section section, Map<Long, String[]> ssrcInfo) {
        for (Map.Entry<Long, String[]> entry : ssrcInfo.entrySet()) {
            String[] ids = entry.getValue();
            if (ids[0] != null && ids[1] != null && !"-".equals(ids[0])) {
                addTrack(section, ids[0], ids[1], entry.getKey());
            }
        }
    }

    private static void addTrack(Section section, String streamId, String trackId, long ssrc) {
        String key = streamId + " " + trackId;
        Track known = section.tracks.get(key);
        if (known == null || (known.ssrc == 0L && ssrc != 0L)) {
            section.tracks.put(key, new Track(streamId, trackId, ssrc));
        }
    }

    /** The m-lines the server offers when it has not yet seen an offer from the client. */
    static List<Section> defaultLayout() {
        List<Section> layout = new ArrayList<>();
        Section audio = new Section();
        audio.kind = "audio";
        audio.mid = "audio";
        audio.payloads.add("111");
        audio.payloads.add("0");
        audio.codecLines.add("a=rtpmap:111 opus/48000/2");
        audio.codecLines.add("a=fmtp:111 minptime=10;useinbandfec=1");
        audio.codecLines.add("a=rtpmap:0 PCMU/8000");
        layout.add(audio);
        Section video = new Section();
        video.kind = "video";
        video.mid = "video";
        video.payloads.add("96");
        video.payloads.add("97");
        video.payloads.add("98");
        video.codecLines.add("a=rtpmap:96 H264/90000");
        video.codecLines.add("a=rtcp-fb:96 nack");
        video.codecLines.add("a=rtcp-fb:96 nack pli");
        video.codecLines.add("a=rtcp-fb:96 goog-remb");
        video.codecLines.add("a=fmtp:96 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f");
        video.codecLines.add("a=rtpmap:97 rtx/90000");
        video.codecLines.add("a=fmtp:97 apt=96");
        video.codecLines.add("a=rtpmap:98 VP8/90000");
        layout.add(video);
        return layout;
    }

    /**
     * Writes the server's answer to a client offer: same m-lines, mids, order and codecs; the
     * server sends {@code out} where the offer accepts media and receives what the offer sends.
     */
    static String writeAnswer(Description offer, LocalSide local, List<OutTrack> out) {
        String offerSetup = offer.setup();
        String setup = "passive".equals(offerSetup) ? "active" : "passive";
        List<String> directions = new ArrayList<>();
        Map<Section, List<OutTrack>> placed = place(offer.sections, out);
        for (Section section : offer.sections) {
            if (!section.writerReceives()) {
                // the client does not take media here, so nothing is sent on this m-line
                placed.get(section).clear();
            }
            boolean send = !placed.get(section).isEmpty();
            boolean receive = section.writerSends();
            directions.add(direction(send, receive));
        }
        return write(offer.sections, directions, placed, local, offer.usesDtls(), setup);
    }

    /**
     * Writes a server offer on the m-lines of {@code layout}: the server sends {@code out} and is
     * always ready to receive.
     */
    static String writeOffer(List<Section> layout, LocalSide local, List<OutTrack> out, boolean dtls) {
        List<String> directions = new ArrayList<>();
        Map<Section, List<OutTrack>> placed = place(layout, out);
        for (Section section : layout) {
            directions.add(direction(!placed.get(section).isEmpty(), true));
        }
        return write(layout, directions, placed, local, dtls, "actpass");
    }

    private static String direction(boolean send, boolean receive) {
        if (send && receive) {
            return SENDRECV;
        } else if (send) {
            return SENDONLY;
        } else if (receive) {
            return RECVONLY;
        }
        return INACTIVE;
    }

    /** Puts each outgoing track in the first usable section of its kind (Plan B). */
    private static Map<Section, List<OutTrack>> place(List<Section> sections, List<OutTrack> out) {
        Map<Section, List<OutTrack>> placed = new LinkedHashMap<>();
        for (Section section : sections) {
            placed.put(section, new ArrayList<OutTrack>());
        }
        for (OutTrack track : out) {
            for (Section section : sections) {
                if (track.kind.equals(section.kind) && !section.isRejected()) {
                    placed.get(section).add(track);
                    break;
                }
            }
        }
        return placed;
    }

    private static String write(List<Section> sections, List<String> directions,
                                Map<Section, List<OutTrack>> placed, LocalSide local,
                                boolean dtls, String setup) {
        local.version++;
        StringBuilder sb = new StringBuilder();
        sb.append("v=0").append(CRLF);
        sb.append("o=- ").append(local.sessionId).append(' ').append(local.version)
                .append(" IN IP4 127.0.0.1").append(CRLF);
        sb.append("s=-").append(CRLF);
        sb.append("t=0 0").append(CRLF);
        sb.append("a=ice-lite").append(CRLF);
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        Set<String> streamIds = new LinkedHashSet<>();
        for (Section section : sections) {
            if (section.isMedia() && !section.isRejected() && section.mid != null) {
                bundle.append(' ').append(section.mid);
            }
            for (OutTrack track : placed.get(section)) {
                streamIds.add(track.streamId);
            }
        }
        sb.append(bundle).append(CRLF);
        sb.append("a=msid-semantic: WMS");
        for (String streamId : streamIds) {
            sb.append(' ').append(streamId);
        }
        sb.append(CRLF);
        for (int i = 0; i < sections.size(); i++) {
            Section section = sections.get(i);
            boolean accepted = section.isMedia() && !section.isRejected();
            sb.append("m=").append(section.kind).append(' ')
                    .append(accepted ? String.valueOf(local.mediaPort) : "0").append(' ')
                    .append(section.proto);
            for (String payload : section.payloads) {
                sb.append(' ').append(payload);
            }
            sb.append(CRLF);
            if (!accepted) {
                sb.append("c=IN IP4 0.0.0.0").append(CRLF);
                if (section.mid != null) {
                    sb.append("a=mid:").append(section.mid).append(CRLF);
                }
                continue;
            }
            sb.append("c=IN IP4 127.0.0.1").append(CRLF);
            sb.append("a=rtcp:").append(local.mediaPort).append(" IN IP4 127.0.0.1").append(CRLF);
            sb.append("a=candidate:1 1 udp 2130706431 127.0.0.1 ").append(local.mediaPort)
                    .append(" typ host generation 0").append(CRLF);
            sb.append("a=end-of-candidates").append(CRLF);
            sb.append("a=ice-ufrag:").append(local.iceUfrag).append(CRLF);
            sb.append("a=ice-pwd:").append(local.icePwd).append(CRLF);
            if (dtls) {
                sb.append("a=fingerprint:sha-256 ").append(local.fingerprint).append(CRLF);
                sb.append("a=setup:").append(setup).append(CRLF);
            }
            if (section.mid != null) {
                sb.append("a=mid:").append(section.mid).append(CRLF);
            }
            for (String line : section.extmapLines) {
                sb.append(line).append(CRLF);
            }
            sb.append("a=").append(directions.get(i)).append(CRLF);
            sb.append("a=rtcp-mux").append(CRLF);
            for (String line : section.codecLines) {
                sb.append(line).append(CRLF);
            }
            for (OutTrack track : placed.get(section)) {
                String prefix = "a=ssrc:" + track.ssrc + " ";
                sb.append(prefix).append("cname:").append(track.cname).append(CRLF);
                sb.append(prefix).append("msid:").append(track.streamId).append(' ')
                        .append(track.trackId).append(CRLF);
                sb.append(prefix).append("mslabel:").append(track.streamId).append(CRLF);
                sb.append(prefix).append("label:").append(track.trackId).append(CRLF);
            }
        }
        return sb.toString();
    }

    /** Copies the m-line shape of a section (kind, port, proto, payloads, mid, codecs, extmaps). */
    static Section copyShape(Section section) {
        Section copy = new Section();
        copy.kind = section.kind;
        copy.port = section.port;
        copy.proto = section.proto;
        copy.payloads.addAll(section.payloads);
        copy.mid = section.mid;
        copy.codecLines.addAll(section.codecLines);
        copy.extmapLines.addAll(section.extmapLines);
        return copy;
    }
}
