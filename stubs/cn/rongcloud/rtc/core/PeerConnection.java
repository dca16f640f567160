/*
 * Stand-in for the media engine (WebRTC-style, native in the product): the peer connection.
 * There is no transport (ICE/DTLS/RTP) and no codec here. Real behaviour kept in plain Java:
 * - offers/answers written from the streams and tracks added to it, in Plan-B shape
 *   (a=mid:audio / a=mid:video, opus on payload 111, H264 on 96, one ssrc block per track with
 *   msid/mslabel/label = stream id and track id);
 * - remote stream and track ids read back from a remote SDP (ssrc msid/mslabel/label or a=msid),
 *   with onAddTrack/onAddStream for new ones and onRemoveStream for vanished streams;
 * - the signalling state machine (wrong-state calls fail like the real engine);
 * - getStats answered with legacy reports built from its tracks (frame and sample counters);
 * - ICE/connection events once a negotiation completes (always CONNECTED, loopback host candidate).
 * Every observer call is made on the factory's signalling thread, never on the main looper.
 */
package cn.rongcloud.rtc.core;

import cn.rongcloud.rtc.utils.FinLog;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PeerConnection {

    private static final String TAG = "PeerConnection";

    public enum SignalingState {
        STABLE,
        HAVE_LOCAL_OFFER,
        HAVE_LOCAL_PRANSWER,
        HAVE_REMOTE_OFFER,
        HAVE_REMOTE_PRANSWER,
        CLOSED
    }

    public enum IceConnectionState {
        NEW,
        CHECKING,
        CONNECTED,
        COMPLETED,
        FAILED,
        DISCONNECTED,
        CLOSED
    }

    public enum IceGatheringState {
        NEW,
        GATHERING,
        COMPLETE
    }

    public enum PeerConnectionState {
        NEW,
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        FAILED,
        CLOSED
    }

    public enum TcpCandidatePolicy {
        ENABLED,
        DISABLED
    }

    public enum BundlePolicy {
        BALANCED,
        MAXBUNDLE,
        MAXCOMPAT
    }

    public enum RtcpMuxPolicy {
        NEGOTIATE,
        REQUIRE
    }

    public enum ContinualGatheringPolicy {
        GATHER_ONCE,
        GATHER_CONTINUALLY
    }

    public enum KeyType {
        RSA,
        ECDSA
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        void onTrack(RtpTransceiver transceiver);

        void onConnectionChange(PeerConnectionState newState);
    }

    /** An ICE server; the project always passes an empty list. */
    public static class IceServer {
    }

    /**
     * Only enableDtlsSrtp is read from this configuration. The ICE servers and the TCP, bundle,
     * rtcp-mux, gathering and key-type policies are stored but never consulted. In the WebRTC
     * engine these drive STUN/TURN gathering and transport setup.
     */
    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public KeyType keyType = KeyType.ECDSA;
        public Boolean enableDtlsSrtp;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ICE_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final RTCConfiguration config;
    private final boolean encrypted;
    private final Object lock = new Object();

    // Everything below is guarded by lock.
    private volatile boolean closed;
    private SignalingState signalingState = SignalingState.STABLE;
    private final LinkedHashMap<String, MediaStream> localStreams = new LinkedHashMap<>();
    private final LinkedHashMap<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    /** Remote receivers keyed by stream id + "\n" + track id. */
    private final LinkedHashMap<String, RtpReceiver> receivers = new LinkedHashMap<>();
    private final Map<String, Long> remoteSsrcs = new HashMap<>();
    private final Map<String, Long> localSsrcs = new HashMap<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private PlanBSdp.Parsed localParsed;
    private PlanBSdp.Parsed remoteParsed;
    private final long sessionId;
    private long sdpVersion = 1;
    private String iceUfrag;
    private String icePwd;
    private final String fingerprint;
    private final String cname;
    private final int localPort;
    private boolean gathered;
    private boolean connected;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, MediaConstraints constraints,
                   Observer observer, boolean encryptionAllowed) {
        this.factory = factory;
        this.observer = observer;
        this.config = config == null ? new RTCConfiguration(new ArrayList<IceServer>()) : config;
        boolean dtls = this.config.enableDtlsSrtp == null || this.config.enableDtlsSrtp;
        if (constraints != null && "false".equals(constraints.find("DtlsSrtpKeyAgreement"))) {
            dtls = false;
        }
        this.encrypted = encryptionAllowed && dtls;
        this.sessionId = Math.abs(RANDOM.nextLong() % 10000000000000000L) + 1;
        this.iceUfrag = randomString(4);
        this.icePwd = randomString(24);
        // The fingerprint is 32 random bytes written as colon-separated hex, and no certificate
        // stands behind it. In WebRTC, a=fingerprint is the hash of the connection's DTLS
        // certificate and is checked in the DTLS handshake. No handshake takes place here.
        this.fingerprint = encrypted ? randomFingerprint() : null;
        this.cname = randomString(16);
        // The port is random in 40000..59999 and only appears in the host candidate and the stats
        // reports. No socket is bound to it, unlike the WebRTC engine, which gathers on real bound
        // ports.
        this.localPort = 40000 + RANDOM.nextInt(20000);
    }

    // ------------------------------------------------------------------ streams

    public boolean addStream(MediaStream stream) {
        if (stream == null) {
            return false;
        }
        synchronized (lock) {
            if (closed || localStreams.containsKey(stream.getId())) {
                return false;
            }
            localStreams.put(stream.getId(), stream);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (!closed) {
                    observer.onRenegotiationNeeded();
                }
            }
        });
        return true;
    }

    public void removeStream(MediaStream stream) {
        if (stream == null) {
            return;
        }
        boolean removed;
        synchronized (lock) {
            removed = localStreams.get(stream.getId()) == stream;
            if (removed) {
                localStreams.remove(stream.getId());
            }
        }
        if (removed) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (!closed) {
                        observer.onRenegotiationNeeded();
                    }
                }
            });
        }
    }

    public boolean containStream(MediaStream stream) {
        if (stream == null) {
            return false;
        }
        synchronized (lock) {
            return localStreams.get(stream.getId()) == stream;
        }
    }

    /** The local stream with this id, or null. */
    public MediaStream getStream(String streamId) {
        synchronized (lock) {
            return localStreams.get(streamId);
        }
    }

    /** Number of local streams added to this connection. */
    public int getStreamSize() {
        synchronized (lock) {
            return localStreams.size();
        }
    }

    public boolean isClose() {
        return closed;
    }

    /** A fresh sender wrapper per local track (disposing a wrapper leaves the track alone). */
    public List<RtpSender> getCurrentSenders() {
        List<RtpSender> senders = new ArrayList<>();
        synchronized (lock) {
            if (closed) {
                return senders;
            }
            for (MediaStream stream : localStreams.values()) {
                for (MediaStreamTrack track : stream.audioTracks) {
                    senders.add(new RtpSender(track.id(), track));
                }
                for (MediaStreamTrack track : stream.videoTracks) {
                    senders.add(new RtpSender(track.id(), track));
                }
            }
        }
        return senders;
    }

    // ------------------------------------------------------------------ negotiation

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                SessionDescription offer;
                String error = null;
                synchronized (lock) {
                    if (closed) {
                        error = "CreateOffer failed: the PeerConnection is closed.";
                        offer = null;
                    } else if (signalingState != SignalingState.STABLE
                            && signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                        error = "CreateOffer called in wrong state: " + signalingState;
                        offer = null;
                    } else {
                        if (constraints != null && "true".equals(constraints.find("IceRestart"))) {
                            iceUfrag = randomString(4);
                            icePwd = randomString(24);
                        }
                        offer = new SessionDescription(SessionDescription.Type.OFFER, writeOffer(constraints));
                    }
                }
                if (error != null) {
                    sdpObserver.onCreateFailure(error);
                } else {
                    sdpObserver.onCreateSuccess(offer);
                }
            }
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                SessionDescription answer = null;
                String error = null;
                synchronized (lock) {
                    if (closed) {
                        error = "CreateAnswer failed: the PeerConnection is closed.";
                    } else if (signalingState != SignalingState.HAVE_REMOTE_OFFER
                            && signalingState != SignalingState.HAVE_LOCAL_PRANSWER) {
                        error = "CreateAnswer called when PeerConnection is in a wrong state: " + signalingState;
                    } else {
                        answer = new SessionDescription(SessionDescription.Type.ANSWER, writeAnswer());
                    }
                }
                if (error != null) {
                    sdpObserver.onCreateFailure(error);
                } else {
                    sdpObserver.onCreateSuccess(answer);
                }
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                String error = null;
                SignalingState changedTo = null;
                synchronized (lock) {
                    if (closed) {
                        error = "SetLocalDescription failed: the PeerConnection is closed.";
                    } else if (sdp == null || sdp.type == null) {
                        error = "SetLocalDescription failed: no session description.";
                    } else {
                        SignalingState next = nextState(true, sdp.type);
                        if (next == null) {
                            error = "Failed to set local " + sdp.type.canonicalForm()
                                    + " sdp: Called in wrong state: " + signalingState;
                        } else {
                            try {
                                localParsed = PlanBSdp.parse(sdp.description);
                                localDescription = sdp;
                                if (next != signalingState) {
                                    signalingState = next;
                                    changedTo = next;
                                }
                            } catch (IllegalArgumentException e) {
                                error = "Failed to set local " + sdp.type.canonicalForm()
                                        + " sdp: " + e.getMessage();
                            }
                        }
                    }
                }
                if (error != null) {
                    FinLog.e(TAG, error);
                    sdpObserver.onSetFailure(error);
                    return;
                }
                if (changedTo != null && !closed) {
                    observer.onSignalingChange(changedTo);
                }
                sdpObserver.onSetSuccess();
                factory.updateAudioDevices();
                gatherOnce();
                connectIfNegotiated();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                String error = null;
                SignalingState changedTo = null;
                RemoteChanges changes = null;
                synchronized (lock) {
                    if (closed) {
                        error = "SetRemoteDescription failed: the PeerConnection is closed.";
                    } else if (sdp == null || sdp.type == null) {
                        error = "SetRemoteDescription failed: no session description.";
                    } else {
                        SignalingState next = nextState(false, sdp.type);
                        if (next == null) {
                            error = "Failed to set remote " + sdp.type.canonicalForm()
                                    + " sdp: Called in wrong state: " + signalingState;
                        } else {
                            try {
                                PlanBSdp.Parsed parsed = PlanBSdp.parse(sdp.description);
                                remoteParsed = parsed;
                                remoteDescription = sdp;
                                if (next != signalingState) {
                                    signalingState = next;
                                    changedTo = next;
                                }
                                changes = updateRemoteStreams(parsed);
                            } catch (IllegalArgumentException e) {
                                error = "Failed to set remote " + sdp.type.canonicalForm()
                                        + " sdp: " + e.getMessage();
                            }
                        }
                    }
                }
                if (error != null) {
                    FinLog.e(TAG, error);
                    sdpObserver.onSetFailure(error);
                    return;
                }
                if (changedTo != null && !closed) {
                    observer.onSignalingChange(changedTo);
                }
                fireRemoteChanges(changes);
                sdpObserver.onSetSuccess();
                factory.updateAudioDevices();
                connectIfNegotiated();
            }
        });
    }

    /** Next signalling state for a set-description call, or null when the call is not allowed. */
    private SignalingState nextState(boolean local, SessionDescription.Type type) {
        SignalingState state = signalingState;
        if (local) {
            switch (type) {
                case OFFER:
                    return state == SignalingState.STABLE || state == SignalingState.HAVE_LOCAL_OFFER
                            ? SignalingState.HAVE_LOCAL_OFFER : null;
                case PRANSWER:
                    return state == SignalingState.HAVE_REMOTE_OFFER || state == SignalingState.HAVE_LOCAL_PRANSWER
                            ? SignalingState.HAVE_LOCAL_PRANSWER : null;
                default:
                    return state == SignalingState.HAVE_REMOTE_OFFER || state == SignalingState.HAVE_LOCAL_PRANSWER
                            ? SignalingState.STABLE : null;
            }
        }
        switch (type) {
            case OFFER:
                return state == SignalingState.STABLE || state == SignalingState.HAVE_REMOTE_OFFER
                        ? SignalingState.HAVE_REMOTE_OFFER : null;
            case PRANSWER:
                return state == SignalingState.HAVE_LOCAL_OFFER || state == SignalingState.HAVE_REMOTE_PRANSWER
                        ? SignalingState.HAVE_REMOTE_PRANSWER : null;
            default:
                return state == SignalingState.HAVE_LOCAL_OFFER || state == SignalingState.HAVE_REMOTE_PRANSWER
                        ? SignalingState.STABLE : null;
        }
    }

    /** First local description: gathering starts and yields one loopback host candidate. */
    private void gatherOnce() {
        String mid;
        synchronized (lock) {
            if (closed || gathered || localParsed == null) {
                return;
            }
            // gathered is never reset. An IceRestart offer does get a new ufrag and pwd, but it
            // produces no new gathering events or candidates. WebRTC gathers again after an ICE
            // restart.
            gathered = true;
            PlanBSdp.Section first = localParsed.sections.get(0);
            mid = first.mid == null ? first.kind : first.mid;
        }
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        // Exactly one loopback host candidate is reported per connection, tagged with the first
        // m-section and index 0. There are no per-interface, server-reflexive or relay candidates,
        // as there would be in WebRTC.
        observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:1 1 udp 2122260223 127.0.0.1 "
                + localPort + " typ host generation 0 ufrag " + iceUfrag + " network-id 1"));
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /** Once both descriptions are in place and the state is stable, the transport "connects". */
    private void connectIfNegotiated() {
        // No connectivity checks or DTLS run. As soon as the state is STABLE with both
        // descriptions set, CHECKING and CONNECTED are reported back to back. FAILED, DISCONNECTED
        // and COMPLETED are never reported. connected is never cleared, so a renegotiation or ICE
        // restart does not repeat these events. In WebRTC these states follow real ICE checks.
        synchronized (lock) {
            if (closed || connected || signalingState != SignalingState.STABLE
                    || localDescription == null || remoteDescription == null) {
                return;
            }
            connected = true;
        }
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onIceConnectionReceivingChange(true);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    // ------------------------------------------------------------------ SDP writing

    private String writeOffer(MediaConstraints constraints) {
        List<LocalTrack> audio = new ArrayList<>();
        List<LocalTrack> video = new ArrayList<>();
        List<String> streamIds = collectLocalTracks(audio, video);
        boolean receiveAudio = constraints == null || !"false".equals(constraints.find("OfferToReceiveAudio"));
        boolean receiveVideo = constraints == null || !"false".equals(constraints.find("OfferToReceiveVideo"));
        boolean wasAudio = hasSection(localParsed, "audio") || hasSection(remoteParsed, "audio");
        boolean wasVideo = hasSection(localParsed, "video") || hasSection(remoteParsed, "video");
        boolean withAudio = !audio.isEmpty() || receiveAudio || wasAudio;
        boolean withVideo = !video.isEmpty() || receiveVideo || wasVideo;

        List<String> mids = new ArrayList<>();
        if (withAudio) {
            mids.add("audio");
        }
        if (withVideo) {
            mids.add("video");
        }
        StringBuilder sdp = new StringBuilder();
        PlanBSdp.writeSession(sdp, sessionId, sdpVersion++, mids, streamIds);
        if (withAudio) {
            writeLocalSection(sdp, "audio", "audio", PlanBSdp.AUDIO_PAYLOADS, PlanBSdp.AUDIO_EXTMAPS,
                    PlanBSdp.AUDIO_CODEC_LINES, direction(!audio.isEmpty(), receiveAudio), audio, "actpass");
        }
        if (withVideo) {
            writeLocalSection(sdp, "video", "video", PlanBSdp.VIDEO_PAYLOADS, PlanBSdp.VIDEO_EXTMAPS,
                    PlanBSdp.VIDEO_CODEC_LINES, direction(!video.isEmpty(), receiveVideo), video, "actpass");
        }
        return sdp.toString();
    }

    private static String direction(boolean send, boolean receive) {
        if (send) {
            return receive ? "sendrecv" : "sendonly";
        }
        return receive ? "recvonly" : "inactive";
    }

    private static boolean hasSection(PlanBSdp.Parsed parsed, String kind) {
        if (parsed == null) {
            return false;
        }
        for (PlanBSdp.Section section : parsed.sections) {
            if (kind.equals(section.kind)) {
                return true;
            }
        }
        return false;
    }

    private void writeLocalSection(StringBuilder sdp, String kind, String mid, String[] payloads,
                                   String[] extmaps, String[] codecLines, String direction,
                                   List<LocalTrack> tracks, String setup) {
        sdp.append("m=").append(kind).append(" 9 ").append(encrypted ? "UDP/TLS/RTP/SAVPF" : "RTP/AVPF");
        for (String payload : payloads) {
            sdp.append(' ').append(payload);
        }
        sdp.append(PlanBSdp.CRLF);
        PlanBSdp.writeTransport(sdp, iceUfrag, icePwd, fingerprint, setup);
        sdp.append("a=mid:").append(mid).append(PlanBSdp.CRLF);
        for (String extmap : extmaps) {
            sdp.append(extmap).append(PlanBSdp.CRLF);
        }
        sdp.append("a=").append(direction).append(PlanBSdp.CRLF);
        sdp.append("a=rtcp-mux").append(PlanBSdp.CRLF);
        if ("video".equals(kind)) {
            sdp.append("a=rtcp-rsize").append(PlanBSdp.CRLF);
        }
        for (String line : codecLines) {
            sdp.append(line).append(PlanBSdp.CRLF);
        }
        if (direction.startsWith("send")) {
            for (LocalTrack entry : tracks) {
                PlanBSdp.writeSsrc(sdp, localSsrc(entry.track.id()), cname, entry.streamId, entry.track.id());
            }
        }
    }

    private String writeAnswer() {
        PlanBSdp.Parsed offer = remoteParsed;
        List<LocalTrack> audio = new ArrayList<>();
        List<LocalTrack> video = new ArrayList<>();
        collectLocalTracks(audio, video);

        List<String> mids = new ArrayList<>();
        Set<String> sendingStreams = new HashSet<>();
        StringBuilder body = new StringBuilder();
        for (PlanBSdp.Section offered : offer.sections) {
            String mid = offered.mid == null ? offered.kind : offered.mid;
            List<String> kept = new ArrayList<>();
            if (offered.port != 0 && ("audio".equals(offered.kind) || "video".equals(offered.kind))) {
                for (String payload : offered.payloads) {
                    if (PlanBSdp.isSupported(offered, payload)) {
                        kept.add(payload);
                    }
                }
            }
            if (kept.isEmpty()) {
                // Rejected section: port 0, payload list copied.
                body.append("m=").append(offered.kind).append(" 0 ").append(offered.proto);
                for (String payload : offered.payloads) {
                    body.append(' ').append(payload);
                }
                body.append(PlanBSdp.CRLF);
                body.append("c=IN IP4 0.0.0.0").append(PlanBSdp.CRLF);
                body.append("a=mid:").append(mid).append(PlanBSdp.CRLF);
                body.append("a=inactive").append(PlanBSdp.CRLF);
                continue;
            }
            List<LocalTrack> tracks = "audio".equals(offered.kind) ? audio : video;
            String offeredDirection = offered.direction == null ? "sendrecv" : offered.direction;
            boolean remoteSends = offeredDirection.equals("sendrecv") || offeredDirection.equals("sendonly");
            boolean remoteReceives = offeredDirection.equals("sendrecv") || offeredDirection.equals("recvonly");
            String direction = direction(remoteReceives && !tracks.isEmpty(), remoteSends);
            mids.add(mid);
            body.append("m=").append(offered.kind).append(" 9 ").append(offered.proto);
            for (String payload : kept) {
                body.append(' ').append(payload);
            }
            body.append(PlanBSdp.CRLF);
            PlanBSdp.writeTransport(body, iceUfrag, icePwd,
                    encrypted && offered.hasFingerprint ? fingerprint : null, "active");
            body.append("a=mid:").append(mid).append(PlanBSdp.CRLF);
            for (String extmap : offered.extmapLines) {
                body.append(extmap).append(PlanBSdp.CRLF);
            }
            body.append("a=").append(direction).append(PlanBSdp.CRLF);
            body.append("a=rtcp-mux").append(PlanBSdp.CRLF);
            if ("video".equals(offered.kind)) {
                body.append("a=rtcp-rsize").append(PlanBSdp.CRLF);
            }
            for (String payload : kept) {
                for (String line : PlanBSdp.codecLinesFor(offered, payload)) {
                    body.append(line).append(PlanBSdp.CRLF);
                }
            }
            if (direction.startsWith("send")) {
                for (LocalTrack entry : tracks) {
                    sendingStreams.add(entry.streamId);
                    PlanBSdp.writeSsrc(body, localSsrc(entry.track.id()), cname, entry.streamId, entry.track.id());
                }
            }
        }
        List<String> streamIds = new ArrayList<>();
        for (String id : localStreams.keySet()) {
            if (sendingStreams.contains(id)) {
                streamIds.add(id);
            }
        }
        StringBuilder sdp = new StringBuilder();
        PlanBSdp.writeSession(sdp, sessionId, sdpVersion++, offer.bundle ? mids : null, streamIds);
        sdp.append(body);
        return sdp.toString();
    }

    /** A local track with the id of the stream it was added to. */
    private static final class LocalTrack {
        final String streamId;
        final MediaStreamTrack track;

        LocalTrack(String streamId, MediaStreamTrack track) {
            this.streamId = streamId;
            this.track = track;
        }
    }

    /**
     * Fills the local tracks per kind from the local streams (enabled or not) and returns the ids
     * of the streams that have at least one track.
     */
    private List<String> collectLocalTracks(List<LocalTrack> audio, List<LocalTrack> video) {
        List<String> ids = new ArrayList<>();
        for (MediaStream stream : localStreams.values()) {
            for (MediaStreamTrack track : stream.audioTracks) {
                audio.add(new LocalTrack(stream.getId(), track));
            }
            for (MediaStreamTrack track : stream.videoTracks) {
                video.add(new LocalTrack(stream.getId(), track));
            }
            if (stream.getAllTrackSize() > 0) {
                ids.add(stream.getId());
            }
        }
        return ids;
    }

    private long localSsrc(String trackId) {
        Long ssrc = localSsrcs.get(trackId);
        if (ssrc == null) {
            do {
                ssrc = 1L + RANDOM.nextInt(Integer.MAX_VALUE - 1);
            } while (localSsrcs.containsValue(ssrc));
            localSsrcs.put(trackId, ssrc);
        }
        return ssrc;
    }

    // ------------------------------------------------------------------ remote streams

    /** What a remote description changed; the observer calls are made outside the lock. */
    private static final class RemoteChanges {
        final List<MediaStream> removedStreams = new ArrayList<>();
        final List<RtpReceiver> droppedReceivers = new ArrayList<>();
        final List<RtpReceiver> addedReceivers = new ArrayList<>();
        final List<MediaStream> addedReceiverStreams = new ArrayList<>();
        final List<MediaStream> addedStreams = new ArrayList<>();
    }

    private static String key(String streamId, String trackId) {
        return streamId + "\n" + trackId;
    }

    private RemoteChanges updateRemoteStreams(PlanBSdp.Parsed parsed) {
        // Wanted remote tracks, per stream id, in SDP order. The connection's own streams and
        // tracks are skipped in case a remote SDP echoes them.
        Set<String> localTrackIds = new HashSet<>();
        for (MediaStream stream : localStreams.values()) {
            for (MediaStreamTrack track : stream.audioTracks) {
                localTrackIds.add(track.id());
            }
            for (MediaStreamTrack track : stream.videoTracks) {
                localTrackIds.add(track.id());
            }
        }
        LinkedHashMap<String, LinkedHashMap<String, PlanBSdp.TrackEntry>> wanted = new LinkedHashMap<>();
        for (PlanBSdp.Section section : parsed.sections) {
            if (!section.remoteSends()
                    || !("audio".equals(section.kind) || "video".equals(section.kind))) {
                continue;
            }
            for (PlanBSdp.TrackEntry entry : section.tracks) {
                if (localStreams.containsKey(entry.streamId) || localTrackIds.contains(entry.trackId)) {
                    continue;
                }
                LinkedHashMap<String, PlanBSdp.TrackEntry> tracks = wanted.get(entry.streamId);
                if (tracks == null) {
                    tracks = new LinkedHashMap<>();
                    wanted.put(entry.streamId, tracks);
                }
                if (!tracks.containsKey(entry.trackId)) {
                    tracks.put(entry.trackId, entry);
                }
            }
        }

        RemoteChanges changes = new RemoteChanges();
        // Streams that vanished keep their track lists (observers read them).
        List<String> goneStreams = new ArrayList<>();
        for (MediaStream stream : remoteStreams.values()) {
            LinkedHashMap<String, PlanBSdp.TrackEntry> tracks = wanted.get(stream.getId());
            if (tracks == null) {
                goneStreams.add(stream.getId());
                changes.removedStreams.add(stream);
                for (MediaStreamTrack track : allTracks(stream)) {
                    RtpReceiver receiver = receivers.remove(key(stream.getId(), track.id()));
                    remoteSsrcs.remove(key(stream.getId(), track.id()));
                    if (receiver != null) {
                        changes.droppedReceivers.add(receiver);
                    }
                }
                continue;
            }
            for (MediaStreamTrack track : allTracks(stream)) {
                PlanBSdp.TrackEntry entry = tracks.get(track.id());
                if (entry == null || !entry.kind.equals(track.kind())) {
                    stream.removeTrack(track);
                    RtpReceiver receiver = receivers.remove(key(stream.getId(), track.id()));
                    remoteSsrcs.remove(key(stream.getId(), track.id()));
                    if (receiver != null) {
                        changes.droppedReceivers.add(receiver);
                    }
                }
            }
        }
        for (String id : goneStreams) {
            remoteStreams.remove(id);
        }
        for (Map.Entry<String, LinkedHashMap<String, PlanBSdp.TrackEntry>> wantedStream : wanted.entrySet()) {
            String streamId = wantedStream.getKey();
            MediaStream stream = remoteStreams.get(streamId);
            boolean newStream = stream == null;
            if (newStream) {
                stream = new MediaStream(streamId);
                remoteStreams.put(streamId, stream);
            }
            for (PlanBSdp.TrackEntry entry : wantedStream.getValue().values()) {
                String trackKey = key(streamId, entry.trackId);
                remoteSsrcs.put(trackKey, entry.ssrc);
                if (receivers.containsKey(trackKey)) {
                    continue;
                }
                MediaStreamTrack track = "audio".equals(entry.kind)
                        ? new AudioTrack(entry.trackId, null)
                        : new VideoTrack(entry.trackId, null);
                stream.addTrack(track);
                RtpReceiver receiver = new RtpReceiver(entry.trackId, track);
                receivers.put(trackKey, receiver);
                changes.addedReceivers.add(receiver);
                changes.addedReceiverStreams.add(stream);
            }
            if (newStream) {
                changes.addedStreams.add(stream);
            }
        }
        return changes;
    }

    private static List<MediaStreamTrack> allTracks(MediaStream stream) {
        List<MediaStreamTrack> tracks = new ArrayList<MediaStreamTrack>(stream.audioTracks);
        tracks.addAll(stream.videoTracks);
        return tracks;
    }

    private void fireRemoteChanges(RemoteChanges changes) {
        if (changes == null) {
            return;
        }
        for (MediaStream stream : changes.removedStreams) {
            FinLog.d(TAG, "remote stream removed: " + stream.getId());
            if (!closed) {
                observer.onRemoveStream(stream);
            }
        }
        for (RtpReceiver receiver : changes.droppedReceivers) {
            receiver.dispose();
        }
        for (int i = 0; i < changes.addedReceivers.size(); i++) {
            RtpReceiver receiver = changes.addedReceivers.get(i);
            MediaStream stream = changes.addedReceiverStreams.get(i);
            FinLog.d(TAG, "remote track added: " + stream.getId() + " / " + receiver.id());
            if (!closed) {
                observer.onAddTrack(receiver, new MediaStream[] {stream});
            }
        }
        for (MediaStream stream : changes.addedStreams) {
            if (!closed) {
                observer.onAddStream(stream);
            }
        }
    }

    // ------------------------------------------------------------------ audio device and stats

    /** True when the applied local description sends the audio of a local track. */
    boolean isSendingAudio() {
        synchronized (lock) {
            if (closed || localParsed == null) {
                return false;
            }
            for (PlanBSdp.Section section : localParsed.sections) {
                if ("audio".equals(section.kind) && section.port != 0 && !section.tracks.isEmpty()
                        && ("sendrecv".equals(section.direction) || "sendonly".equals(section.direction))) {
                    return true;
                }
            }
            return false;
        }
    }

    /** True when a remote audio track is being received. */
    boolean isReceivingAudio() {
        synchronized (lock) {
            if (closed) {
                return false;
            }
            for (MediaStream stream : remoteStreams.values()) {
                if (!stream.audioTracks.isEmpty()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Answers with legacy reports built from the tracks: one "ssrc" report per local track (send)
     * and per remote track (receive), the active candidate pair, the local candidate and the video
     * bandwidth estimate. With a track given, only that track's report is delivered. Returns false
     * when the connection is closed.
     */
    public boolean getStats(final StatsObserver statsObserver, final MediaStreamTrack track) {
        if (closed || statsObserver == null) {
            return false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                StatsReport[] reports = buildStats(track);
                statsObserver.onComplete(reports);
            }
        });
        return true;
    }

    private StatsReport[] buildStats(MediaStreamTrack only) {
        double now = System.currentTimeMillis();
        List<StatsReport> reports = new ArrayList<>();
        // The send side takes its numbers from the factory's recorded-audio counters and from each
        // VideoTrack's frame counters. packetsLost and the jitter, FIR, NACK and PLI values are
        // fixed at 0. googRtt is fixed at 1 once connected. In WebRTC all of these come from
        // RTP/RTCP feedback.
        long[] audioCounters = factory.recordedAudio();
        long totalSent = 0;
        synchronized (lock) {
            String audioCodec = negotiatedCodec("audio");
            String videoCodec = negotiatedCodec("video");
            for (MediaStream stream : localStreams.values()) {
                for (MediaStreamTrack track : allTracks(stream)) {
                    // Calling localSsrc here can assign a new ssrc to a track that has not yet
                    // appeared in any offer or answer. That ssrc is reused if the track is written
                    // into a later description.
                    long ssrc = localSsrc(track.id());
                    List<StatsReport.Value> values = new ArrayList<>();
                    long bytes;
                    if (track instanceof AudioTrack) {
                        bytes = audioCounters[1];
                        values.add(value("audioInputLevel", audioCounters[2]));
                        values.add(value("bytesSent", bytes));
                        values.add(new StatsReport.Value("mediaType", "audio"));
                        values.add(value("packetsSent", audioCounters[0]));
                        values.add(value("ssrc", ssrc));
                        values.add(new StatsReport.Value("googCodecName", audioCodec));
                        values.add(new StatsReport.Value("googTrackId", track.id()));
                        values.add(value("packetsLost", 0));
                        values.add(value("googJitterReceived", 0));
                        values.add(value("googRtt", connected ? 1 : 0));
                    } else {
                        long[] counters = ((VideoTrack) track).counters();
                        bytes = counters[1];
                        values.add(value("bytesSent", bytes));
                        // codecImplementationName is always "none" here because nothing is
                        // encoded. WebRTC reports the encoder in use.
                        values.add(new StatsReport.Value("codecImplementationName", "none"));
                        values.add(value("googFrameHeightSent", counters[3]));
                        values.add(value("googFrameRateSent", counters[4]));
                        values.add(value("googFrameWidthSent", counters[2]));
                        values.add(new StatsReport.Value("mediaType", "video"));
                        values.add(value("packetsSent", counters[0]));
                        values.add(value("ssrc", ssrc));
                        values.add(new StatsReport.Value("googCodecName", videoCodec));
                        values.add(new StatsReport.Value("googTrackId", track.id()));
                        values.add(value("packetsLost", 0));
                        values.add(value("googFirsReceived", 0));
                        values.add(value("googNacksReceived", 0));
                        values.add(value("googPlisReceived", 0));
                        values.add(value("googRtt", connected ? 1 : 0));
                    }
                    totalSent += bytes;
                    if (only == null || only == track) {
                        reports.add(new StatsReport("ssrc_" + ssrc + "_send", "ssrc", now,
                                values.toArray(new StatsReport.Value[0])));
                    }
                }
            }
            for (MediaStream stream : remoteStreams.values()) {
                for (MediaStreamTrack track : allTracks(stream)) {
                    if (only != null && only != track) {
                        continue;
                    }
                    Long known = remoteSsrcs.get(key(stream.getId(), track.id()));
                    long ssrc = known == null ? 0 : known;
                    List<StatsReport.Value> values = new ArrayList<>();
                    if (track instanceof AudioTrack) {
                        // Every receive counter is 0 because no media ever arrives. WebRTC fills
                        // these reports from the RTP it actually receives.
                        values.add(value("audioOutputLevel", 0));
                        values.add(value("bytesReceived", 0));
                        values.add(new StatsReport.Value("mediaType", "audio"));
                        values.add(value("packetsReceived", 0));
                        values.add(value("ssrc", ssrc));
                        values.add(new StatsReport.Value("googCodecName", audioCodec));
                        values.add(new StatsReport.Value("googTrackId", track.id()));
                        values.add(value("packetsLost", 0));
                        values.add(value("googJitterReceived", 0));
                    } else {
                        values.add(value("bytesReceived", 0));
                        values.add(new StatsReport.Value("codecImplementationName", "none"));
                        values.add(value("googFrameHeightReceived", 0));
                        values.add(value("googFrameRateReceived", 0));
                        values.add(value("googFrameWidthReceived", 0));
                        values.add(new StatsReport.Value("mediaType", "video"));
                        values.add(value("packetsReceived", 0));
                        values.add(value("ssrc", ssrc));
                        values.add(new StatsReport.Value("googCodecName", videoCodec));
                        values.add(new StatsReport.Value("googTrackId", track.id()));
                        values.add(value("packetsLost", 0));
                        values.add(value("googFirsReceived", 0));
                        values.add(value("googNacksReceived", 0));
                        values.add(value("googPlisReceived", 0));
                        values.add(value("googRenderDelayMs", 0));
                    }
                    reports.add(new StatsReport("ssrc_" + ssrc + "_recv", "ssrc", now,
                            values.toArray(new StatsReport.Value[0])));
                }
            }
            if (only == null) {
                // The candidate pair is always the single loopback pair. bytesSent sums the send
                // counters of all local tracks, and googRtt is fixed at 1 once connected. WebRTC
                // reports the pair ICE selected, with measured values.
                reports.add(new StatsReport("Conn-audio-1-0", "googCandidatePair", now, new StatsReport.Value[] {
                    new StatsReport.Value("googActiveConnection", String.valueOf(connected)),
                    value("bytesReceived", 0),
                    value("bytesSent", totalSent),
                    new StatsReport.Value("googLocalAddress", "127.0.0.1:" + localPort),
                    new StatsReport.Value("googLocalCandidateType", "host"),
                    value("googRtt", connected ? 1 : 0),
                    value("packetsDiscardedOnSend", 0),
                }));
                reports.add(new StatsReport("Cand-local-1", "localcandidate", now, new StatsReport.Value[] {
                    new StatsReport.Value("ipAddress", "127.0.0.1"),
                    new StatsReport.Value("networkType", "loopback"),
                    value("portNumber", localPort),
                    new StatsReport.Value("candidateType", "host"),
                }));
                // These bandwidths are the sums of the SDP's b=AS limits on its video sections,
                // not an estimate from congestion control as WebRTC reports. With no b=AS line,
                // both are 0.
                reports.add(new StatsReport("bweforvideo", "VideoBwe", now, new StatsReport.Value[] {
                    value("googAvailableReceiveBandwidth", bandwidthBps(remoteParsed)),
                    value("googAvailableSendBandwidth", bandwidthBps(localParsed)),
                }));
            }
        }
        return reports.toArray(new StatsReport[0]);
    }

    /** The codec the remote side preferred for this kind (first payload of its m-line). */
    private String negotiatedCodec(String kind) {
        PlanBSdp.Parsed parsed = remoteParsed != null ? remoteParsed : localParsed;
        if (parsed != null) {
            for (PlanBSdp.Section section : parsed.sections) {
                if (kind.equals(section.kind)) {
                    return section.preferredCodec();
                }
            }
        }
        return "";
    }

    /** Sum of the b=AS limits of the video sections, in bits per second (0 when none). */
    private static long bandwidthBps(PlanBSdp.Parsed parsed) {
        long total = 0;
        if (parsed != null) {
            for (PlanBSdp.Section section : parsed.sections) {
                if ("video".equals(section.kind) && section.bandwidthKbps > 0) {
                    total += section.bandwidthKbps * 1000L;
                }
            }
        }
        return total;
    }

    private static StatsReport.Value value(String name, long value) {
        return new StatsReport.Value(name, String.valueOf(value));
    }

    // ------------------------------------------------------------------ life cycle

    /**
     * Closes the connection: no observer callback follows, later SDP calls fail, remote receivers
     * are dropped. Local streams and their tracks belong to the caller and are left alone.
     */
    public void dispose() {
        List<RtpReceiver> dropped;
        synchronized (lock) {
            if (closed) {
                return;
            }
            closed = true;
            signalingState = SignalingState.CLOSED;
            // The local streams are only forgotten, not disposed. org.webrtc's
            // PeerConnection.dispose() also disposes each local stream it still holds.
            localStreams.clear();
            remoteStreams.clear();
            dropped = new ArrayList<>(receivers.values());
            receivers.clear();
            remoteSsrcs.clear();
        }
        for (RtpReceiver receiver : dropped) {
            receiver.dispose();
        }
        factory.onPeerConnectionDisposed(this);
    }

    private void post(Runnable task) {
        factory.postSignaling(task);
    }

    private static String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(ICE_CHARS.charAt(RANDOM.nextInt(ICE_CHARS.length())));
        }
        return builder.toString();
    }

    private static String randomFingerprint() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            if (builder.length() > 0) {
                builder.append(':');
            }
            builder.append(String.format("%02X", b & 0xff));
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return "PeerConnection[" + signalingState + (connected ? ", connected" : "") + ", local="
                + localStreams.keySet() + ", remote=" + remoteStreams.keySet() + "]";
    }
}
