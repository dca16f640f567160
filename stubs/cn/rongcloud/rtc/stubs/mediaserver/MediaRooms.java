/*
 * Stand-in for the media server (part of MediaServerStandIn): the server's state. Rooms with their
 * type, members, the streams each member publishes (one URI per published media track, kept while
 * the stream stays published), the mixed (MCU) streams and live URL of live rooms, the MCU config
 * posted per room, and one connection per client (ICE credentials, last m-line layout and
 * subscriptions). Every method runs under the lock of MediaServerStandIn.
 */
package cn.rongcloud.rtc.stubs.mediaserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class MediaRooms {

    static final String DEFAULT_TAG = "RongCloudRTC";
    static final String TINY_SUFFIX = "_tiny";
    static final int AUDIO = 0;
    static final int VIDEO = 1;
    /** Room type 0 is a meeting; every other type is a live room. */
    static final int MEETING = 0;

    /** One published media track, known by its URI. */
    static final class Resource {
        final String uri;
        final String roomId;
        final String userId;
        final String msid;
        final String tag;
        final int mediaType;
        final boolean mcu;
        String trackId;
        long ssrc;
        /** ssrc of the small simulcast layer, 0 when the stream has none. */
        long tinySsrc;

        Resource(String uri, String roomId, String userId, String msid, String tag, int mediaType, boolean mcu) {
            this.uri = uri;
            this.roomId = roomId;
            this.userId = userId;
            this.msid = msid;
            this.tag = tag;
            this.mediaType = mediaType;
            this.mcu = mcu;
        }

        String kind() {
            return kindOf(mediaType);
        }

        /** The JSON form of a resource info: tag, msid, mediaType, uri, features, and state if asked. */
        JsonObject toJson(boolean withState) {
            JsonObject json = new JsonObject();
            json.addProperty("tag", tag);
            json.addProperty("msid", msid);
            json.addProperty("mediaType", mediaType);
            json.addProperty("uri", uri);
            if (tinySsrc != 0L) {
                json.addProperty("features", "simulcast");
            }
            if (withState) {
                json.addProperty("state", 1);
            }
            return json;
        }
    }

    /** One client connection (a room member's, or a live audience member's). */
    static final class Session {
        final String clientSessionId;
        final SdpText.LocalSide local = new SdpText.LocalSide();
        List<SdpText.Section> layout;
        boolean dtls = true;
        String remoteUfrag;
        /** Subscribed URIs with their simulcast layer, as last requested. */
        final Map<String, Integer> subscriptions = new LinkedHashMap<>();
        /** Live URL and media type subscribed by URL (audience only). */
        String liveUrl;
        int liveMediaType;

        Session(String clientSessionId) {
            this.clientSessionId = clientSessionId == null ? "" : clientSessionId;
        }
    }

    static final class Member {
        final String userId;
        /** Published through the peer API rather than by a client of its own. */
        boolean peer;
        Session session;
        /** Published resources by msid|mediaType. */
        final Map<String, Resource> published = new LinkedHashMap<>();
        JsonObject resolutionInfo = new JsonObject();
        JsonObject extend = new JsonObject();

        Member(String userId) {
            this.userId = userId;
        }
    }

    static final class Room {
        final String roomId;
        int roomType;
        final Map<String, Member> members = new LinkedHashMap<>();
        /** MCU resources by media type (audio, video); live rooms only. */
        final Resource[] mcu = new Resource[2];
        String liveUrl;
        JsonObject mcuConfig;
        JsonArray pushOtherRooms;

        Room(String roomId, int roomType) {
            this.roomId = roomId;
            this.roomType = roomType;
        }

        boolean isLive() {
            return roomType != MEETING;
        }

        List<Resource> mcuResources() {
            List<Resource> list = new ArrayList<>();
            for (Resource resource : mcu) {
                if (resource != null) {
                    list.add(resource);
                }
            }
            return list;
        }
    }

    final Map<String, Room> rooms = new LinkedHashMap<>();
    final Map<String, Resource> byUri = new HashMap<>();
    /** Live audience connections by user id. */
    final Map<String, Session> audience = new HashMap<>();
    private final Map<String, String> roomByLiveUrl = new HashMap<>();
    private final Set<Long> usedSsrcs = new HashSet<>();
    private final Random random = new Random();
    private final String fingerprint;
    private int uriCount;
    /** host:port of the server, set at start. */
    String hostPort = "127.0.0.1";
    int mediaPort = 9;

    MediaRooms() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02X", random.nextInt(256)));
        }
        fingerprint = sb.toString();
    }

    /** Forgets all rooms, streams and connections. */
    void clear() {
        rooms.clear();
        byUri.clear();
        audience.clear();
        roomByLiveUrl.clear();
        usedSsrcs.clear();
    }

    static String kindOf(int mediaType) {
        return mediaType == AUDIO ? "audio" : "video";
    }

    /** Tag of a stream id: the text after "userId_", else after the last '_', else the default. */
    static String tagOf(String userId, String msid) {
        String prefix = userId + "_";
        if (msid.startsWith(prefix) && msid.length() > prefix.length()) {
            return msid.substring(prefix.length());
        }
        int index = msid.lastIndexOf('_');
        if (index >= 0 && index < msid.length() - 1) {
            return msid.substring(index + 1);
        }
        return DEFAULT_TAG;
    }

    // ------------------------------------------------------------------ rooms and members

    Room room(String roomId) {
        return rooms.get(roomId);
    }

    Room openRoom(String roomId, int roomType) {
        Room room = rooms.get(roomId);
        if (room == null) {
            room = new Room(roomId, roomType);
            rooms.put(roomId, room);
        } else {
            room.roomType = roomType;
        }
        return room;
    }

    Member member(Room room, String userId) {
        Member member = room.members.get(userId);
        if (member == null) {
            member = new Member(userId);
            room.members.put(userId, member);
        }
        return member;
    }

    /** Removes a member with its streams; an empty room is dropped. */
    void removeMember(Room room, String userId) {
        Member member = room.members.remove(userId);
        if (member != null) {
            for (Resource resource : member.published.values()) {
                forget(resource);
            }
            member.published.clear();
        }
        refreshMcu(room);
        if (room.members.isEmpty()) {
            for (Resource resource : room.mcuResources()) {
                forget(resource);
            }
            if (room.liveUrl != null) {
                roomByLiveUrl.remove(room.liveUrl);
            }
            rooms.remove(room.roomId);
        }
    }

    Room roomOfLiveUrl(String liveUrl) {
        String roomId = roomByLiveUrl.get(liveUrl);
        return roomId == null ? null : rooms.get(roomId);
    }

    // ------------------------------------------------------------------ connections

    /** The member's connection; a new client session id starts a new one. */
    Session session(Member member, String clientSessionId) {
        String id = clientSessionId == null ? "" : clientSessionId;
        if (member.session == null || !member.session.clientSessionId.equals(id)) {
            member.session = newSession(id);
        }
        return member.session;
    }

    Session newSession(String clientSessionId) {
        Session session = new Session(clientSessionId);
        session.local.sessionId = (random.nextLong() & 0x3fffffffffffffffL) + 1;
        session.local.fingerprint = fingerprint;
        session.local.mediaPort = mediaPort;
        newIceCredentials(session);
        return session;
    }

    private void newIceCredentials(Session session) {
        session.local.iceUfrag = randomText(8);
        session.local.icePwd = randomText(24);
    }

    /** Keeps the offer's m-line layout; a changed client ICE ufrag (ICE restart) renews the server's. */
    void noteOffer(Session session, SdpText.Description offer) {
        String ufrag = offer.iceUfrag();
        if (session.remoteUfrag != null && ufrag != null && !session.remoteUfrag.equals(ufrag)) {
            newIceCredentials(session);
        }
        if (ufrag != null) {
            session.remoteUfrag = ufrag;
        }
        List<SdpText.Section> layout = new ArrayList<>();
        for (SdpText.Section section : offer.sections) {
            layout.add(SdpText.copyShape(section));
        }
        session.layout = layout;
        session.dtls = offer.usesDtls();
    }

    List<SdpText.Section> layoutOf(Session session) {
        return session.layout != null ? session.layout : SdpText.defaultLayout();
    }

    /** Replaces a connection's subscriptions from a subscribeList ([{uri, simulcast?}]). */
    static void setSubscriptions(Session session, JsonArray subscribeList) {
        session.subscriptions.clear();
        if (subscribeList == null) {
            return;
        }
        for (int i = 0; i < subscribeList.size(); i++) {
            if (!subscribeList.get(i).isJsonObject()) {
                continue;
            }
            JsonObject item = subscribeList.get(i).getAsJsonObject();
            String uri = MediaServerStandIn.text(item, "uri");
            if (uri == null || uri.isEmpty()) {
                continue;
            }
            int simulcast = 1;
            try {
                if (item.has("simulcast") && !item.get("simulcast").isJsonNull()) {
                    simulcast = item.get("simulcast").getAsInt();
                }
            } catch (RuntimeException e) {
                simulcast = 1;
            }
            session.subscriptions.put(uri, simulcast);
        }
    }

    /** The known resources among a connection's subscriptions; unknown URIs are skipped. */
    List<Resource> subscribedResources(Session session) {
        List<Resource> list = new ArrayList<>();
        for (String uri : session.subscriptions.keySet()) {
            Resource resource = byUri.get(uri);
            if (resource != null && !list.contains(resource)) {
                list.add(resource);
            }
        }
        return list;
    }

    /**
     * The tracks the server sends on a connection, one per resource. The layer asked for (kept in
     * the subscriptions) goes out under the stream's one ssrc, so a tiny/normal switch keeps the
     * subscriber's track.
     */
    static List<SdpText.OutTrack> outTracks(Collection<Resource> resources) {
        List<SdpText.OutTrack> out = new ArrayList<>();
        for (Resource resource : resources) {
            out.add(new SdpText.OutTrack(resource.kind(), resource.msid, resource.trackId, resource.ssrc,
                    "cname-" + resource.msid));
        }
        return out;
    }

    // ------------------------------------------------------------------ publishing

    /**
     * Sets a member's published streams from the tracks its offer sends. A "<stream>_tiny" video
     * track whose main stream is also published becomes the small layer of that stream's video.
     * Streams that stay published keep their URIs; streams no longer sent are dropped.
     */
    void applyOffer(Room room, Member member, SdpText.Description offer) {
        List<SdpText.Track> audioTracks = offer.sentTracks("audio");
        List<SdpText.Track> videoTracks = offer.sentTracks("video");
        Set<String> streamIds = new LinkedHashSet<>();
        for (SdpText.Track track : audioTracks) {
            streamIds.add(track.streamId);
        }
        for (SdpText.Track track : videoTracks) {
            streamIds.add(track.streamId);
        }
        Map<String, Resource> next = new LinkedHashMap<>();
        List<SdpText.Track> tinyTracks = new ArrayList<>();
        for (int type = AUDIO; type <= VIDEO; type++) {
            for (SdpText.Track track : type == AUDIO ? audioTracks : videoTracks) {
                if (type == VIDEO && isTinyOfPublished(track.streamId, streamIds)) {
                    tinyTracks.add(track);
                    continue;
                }
                String key = track.streamId + "|" + type;
                if (next.containsKey(key)) {
                    continue;
                }
                Resource resource = member.published.get(key);
                if (resource == null) {
                    resource = newResource(room.roomId, member.userId, track.streamId,
                            tagOf(member.userId, track.streamId), type, false);
                }
                resource.trackId = track.trackId;
                if (track.ssrc != 0L) {
                    resource.ssrc = track.ssrc;
                }
                resource.tinySsrc = 0L;
                next.put(key, resource);
            }
        }
        for (SdpText.Track track : tinyTracks) {
            String baseId = track.streamId.substring(0, track.streamId.length() - TINY_SUFFIX.length());
            Resource base = next.get(baseId + "|" + VIDEO);
            if (base != null) {
                base.tinySsrc = track.ssrc != 0L ? track.ssrc : nextSsrc();
                continue;
            }
            // the main stream is published without video: the small stream stands on its own
            String key = track.streamId + "|" + VIDEO;
            Resource resource = member.published.get(key);
            if (resource == null) {
                resource = newResource(room.roomId, member.userId, track.streamId,
                        tagOf(member.userId, track.streamId), VIDEO, false);
            }
            resource.trackId = track.trackId;
            if (track.ssrc != 0L) {
                resource.ssrc = track.ssrc;
            }
            resource.tinySsrc = 0L;
            next.put(key, resource);
        }
        for (Map.Entry<String, Resource> entry : member.published.entrySet()) {
            if (next.get(entry.getKey()) != entry.getValue()) {
                forget(entry.getValue());
            }
        }
        member.published.clear();
        member.published.putAll(next);
        refreshMcu(room);
    }

    private static boolean isTinyOfPublished(String streamId, Set<String> streamIds) {
        return streamId.endsWith(TINY_SUFFIX) && streamId.length() > TINY_SUFFIX.length()
                && streamIds.contains(streamId.substring(0, streamId.length() - TINY_SUFFIX.length()));
    }

    /** Publishes one stream (msid "userId_tag") of a member for the given media types. */
    void publish(Room room, Member member, String tag, boolean simulcast, int[] mediaTypes) {
        String msid = member.userId + "_" + tag;
        for (int type : mediaTypes) {
            if (type != AUDIO && type != VIDEO) {
                throw new IllegalArgumentException("media type must be 0 (audio) or 1 (video): " + type);
            }
            String key = msid + "|" + type;
            Resource resource = member.published.get(key);
            if (resource == null) {
                resource = newResource(room.roomId, member.userId, msid, tag, type, false);
                resource.trackId = msid + "_" + kindOf(type);
                member.published.put(key, resource);
            }
            resource.tinySsrc = (type == VIDEO && simulcast)
                    ? (resource.tinySsrc != 0L ? resource.tinySsrc : nextSsrc()) : 0L;
        }
        refreshMcu(room);
    }

    /** Drops one stream (msid "userId_tag") of a member, all media types. */
    void unpublish(Room room, Member member, String tag) {
        String msid = member.userId + "_" + tag;
        Iterator<Map.Entry<String, Resource>> it = member.published.entrySet().iterator();
        while (it.hasNext()) {
            Resource resource = it.next().getValue();
            if (resource.msid.equals(msid)) {
                forget(resource);
                it.remove();
            }
        }
        refreshMcu(room);
    }

    /**
     * Live rooms carry one mixed stream per media type that any member publishes, in MediaStream
     * "<roomId>-mcu_RongCloudRTC"; the live URL is made with the first mixed stream.
     */
    void refreshMcu(Room room) {
        for (int type = AUDIO; type <= VIDEO; type++) {
            boolean present = false;
            if (room.isLive()) {
                for (Member member : room.members.values()) {
                    for (Resource resource : member.published.values()) {
                        if (resource.mediaType == type) {
                            present = true;
                            break;
                        }
                    }
                }
            }
            if (present && room.mcu[type] == null) {
                String msid = room.roomId + "-mcu_" + DEFAULT_TAG;
                Resource resource = newResource(room.roomId, room.roomId + "-mcu", msid, DEFAULT_TAG, type, true);
                resource.trackId = msid + "_" + kindOf(type);
                room.mcu[type] = resource;
            } else if (!present && room.mcu[type] != null) {
                forget(room.mcu[type]);
                room.mcu[type] = null;
            }
        }
        if (room.isLive() && room.liveUrl == null && !room.mcuResources().isEmpty()) {
            room.liveUrl = "rtc-live://" + hostPort + "/" + room.roomId;
            roomByLiveUrl.put(room.liveUrl, room.roomId);
        }
    }

    static JsonArray toJson(Collection<Resource> resources, boolean withState) {
        JsonArray array = new JsonArray();
        for (Resource resource : resources) {
            array.add(resource.toJson(withState));
        }
        return array;
    }

    private Resource newResource(String roomId, String userId, String msid, String tag, int type, boolean mcu) {
        uriCount++;
        String uri = "rtc://" + hostPort + "/" + roomId + "/" + msid + "/" + kindOf(type) + "/" + uriCount;
        Resource resource = new Resource(uri, roomId, userId, msid, tag, type, mcu);
        resource.ssrc = nextSsrc();
        byUri.put(uri, resource);
        return resource;
    }

    private void forget(Resource resource) {
        byUri.remove(resource.uri);
    }

    private long nextSsrc() {
        long ssrc;
        do {
            ssrc = random.nextInt() & 0xffffffffL;
        } while (ssrc == 0L || !usedSsrcs.add(ssrc));
        return ssrc;
    }

    private String randomText(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
