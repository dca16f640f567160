/*
 * Stand-in for the media server: the HTTP server that signal/MediaSignalWrapper talks to
 * (/exchange, /subscribe, /exit, /server/resolution/change, /broadcast/subscribe, /broadcast/exit,
 * /server/mcu/config). It runs on 127.0.0.1 on a free port, built on the JDK's own
 * com.sun.net.httpserver, and answers from its own state: answer SDPs built from the client's
 * offer, URIs for what the offer publishes, the tracks of subscribed streams, mixed (MCU) streams
 * and live URLs for live rooms. No media flows; the SDP names a 127.0.0.1 ICE-lite candidate only.
 */
package cn.rongcloud.rtc.stubs.mediaserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MediaServerStandIn {

    /** Decides whether a token is good for a room and user (see {@link #setTokenValidator}). */
    public interface TokenValidator {
        /**
         * @param token  the Token header
         * @param roomId the RoomId header; for the two broadcast paths this is the user id
         * @param userId the UserId header
         */
        boolean accept(String token, String roomId, String userId);
    }

    public static final int RESULT_OK = 10000;
    /** Unknown room (RTCErrorCode.RongRTCCodeNoMatchedRoom). */
    public static final int NO_MATCHED_ROOM = 40003;
    /** Bad room token (RTCErrorCode.RongRTCCodeTokenInvalid). */
    public static final int TOKEN_INVALID = 41001;
    /** Bad live token on the broadcast paths (RTCErrorCode.RongRTCCodeTokenNotInRoom). */
    public static final int LIVE_TOKEN_NOT_IN_ROOM = 42003;
    /** Missing user id, missing or unreadable SDP or body (RTCErrorCode.RongRTCCodeParameterError). */
    public static final int PARAMETER_ERROR = 50001;

    static final String PATH_EXCHANGE = "/exchange";
    static final String PATH_SUBSCRIBE = "/subscribe";
    static final String PATH_EXIT = "/exit";
    static final String PATH_RESOLUTION = "/server/resolution/change";
    static final String PATH_BROADCAST_SUBSCRIBE = "/broadcast/subscribe";
    static final String PATH_BROADCAST_EXIT = "/broadcast/exit";
    static final String PATH_MCU_CONFIG = "/server/mcu/config";

    private static final Logger LOG = Logger.getLogger("MediaServerStandIn");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static volatile TokenValidator sTokenValidator;
    private static volatile MediaServerStandIn sCurrent;
    private static volatile int sFirstPort;

    private final Object lock = new Object();
    private final MediaRooms state = new MediaRooms();
    private HttpServer server;
    private ExecutorService executor;
    private String url;
    private int port;

    /**
     * Sets the check for the Token header. With none set (or null), any non-empty token passes.
     */
    public static void setTokenValidator(TokenValidator validator) {
        sTokenValidator = validator;
    }

    /** The server started last and not yet stopped, or null. */
    public static MediaServerStandIn current() {
        return sCurrent;
    }

    /** Binds 127.0.0.1 (the first stand-in's port if free, else any free port) and serves. */
    public MediaServerStandIn start() throws IOException {
        synchronized (lock) {
            if (server != null) {
                return this;
            }
            InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
            // The client parses the navigation's server list once per process, so a restarted
            // stand-in takes the port of the first one if it can.
            HttpServer httpServer;
            try {
                httpServer = HttpServer.create(new InetSocketAddress(loopback, sFirstPort), 0);
            } catch (java.net.BindException e) {
                httpServer = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
            }
            final AtomicInteger count = new AtomicInteger();
            executor = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "media-server-stand-in-" + count.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                }
            });
            httpServer.setExecutor(executor);
            httpServer.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            });
            httpServer.start();
            server = httpServer;
            port = httpServer.getAddress().getPort();
            if (sFirstPort == 0) {
                sFirstPort = port;
            }
            url = "http://127.0.0.1:" + port;
            state.hostPort = "127.0.0.1:" + port;
            state.mediaPort = port;
            sCurrent = this;
            LOG.fine("media server stand-in on " + url);
            return this;
        }
    }

    /** Stops serving and forgets all state. */
    public void stop() {
        synchronized (lock) {
            if (server == null) {
                return;
            }
            server.stop(0);
            executor.shutdown();
            try {
                executor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            server = null;
            executor = null;
            state.clear();
            if (sCurrent == this) {
                sCurrent = null;
            }
        }
    }

    /** "http://127.0.0.1:<port>": the value for RCRTCEngine.setMediaServerUrl; null before start. */
    public String getUrl() {
        return url;
    }

    /** "127.0.0.1:<port>": the "mediaServer" of the navigation's VoIP info. */
    public String getHostAndPort() {
        return "127.0.0.1:" + port;
    }

    public int getPort() {
        return port;
    }

    /** Navigation VoIP info naming this server (IMLibRTCClient.getVoIPInfo form). */
    public String getVoipInfo() {
        JsonObject engine = new JsonObject();
        engine.addProperty("engineType", 4);
        engine.addProperty("mediaServer", getHostAndPort());
        engine.addProperty("maxStreamCount", 30);
        engine.addProperty("timeOut", 10);
        JsonArray engines = new JsonArray();
        engines.add(engine);
        JsonObject info = new JsonObject();
        info.add("callEngine", engines);
        return GSON.toJson(info);
    }

    // ------------------------------------------------------------------ peer API

    /**
     * Publishes a stream of a participant that has no client of its own (msid "userId_tag"; video
     * gets a small simulcast layer). Room type 0 is a meeting, 2 a live room.
     *
     * @param mediaTypes 0 audio, 1 video
     * @return the participant's published streams as a JSON array in the "uris" form
     *         ([{tag, msid, mediaType, uri, features?, state}])
     */
    public String publishPeerStreams(String roomId, int roomType, String userId, String tag,
                                     boolean simulcast, int... mediaTypes) {
        synchronized (lock) {
            MediaRooms.Room room = state.room(roomId);
            if (room == null) {
                room = state.openRoom(roomId, roomType);
            }
            MediaRooms.Member member = state.member(room, userId);
            member.peer = true;
            state.publish(room, member, tag, simulcast, mediaTypes);
            return GSON.toJson(MediaRooms.toJson(member.published.values(), true));
        }
    }

    /**
     * As above in a room of the type the server already knows (a meeting if it is new), with a
     * small layer for video.
     */
    public String publishPeerStreams(String roomId, String userId, String tag, int... mediaTypes) {
        synchronized (lock) {
            MediaRooms.Room room = state.room(roomId);
            int roomType = room == null ? MediaRooms.MEETING : room.roomType;
            return publishPeerStreams(roomId, roomType, userId, tag, true, mediaTypes);
        }
    }

    /** Unpublishes a participant's stream "userId_tag"; returns what stays published ("uris" form). */
    public String unpublishPeerStreams(String roomId, String userId, String tag) {
        synchronized (lock) {
            MediaRooms.Room room = state.room(roomId);
            if (room == null || !room.members.containsKey(userId)) {
                return "[]";
            }
            MediaRooms.Member member = room.members.get(userId);
            state.unpublish(room, member, tag);
            return GSON.toJson(MediaRooms.toJson(member.published.values(), true));
        }
    }

    /** A participant's published streams ("uris" form); "[]" if none. */
    public String getUserUris(String roomId, String userId) {
        synchronized (lock) {
            MediaRooms.Room room = state.room(roomId);
            MediaRooms.Member member = room == null ? null : room.members.get(userId);
            if (member == null) {
                return "[]";
            }
            return GSON.toJson(MediaRooms.toJson(member.published.values(), true));
        }
    }

    /** A member's subscriptions: URI to the simulcast layer it asked for (1 normal, 2 small). */
    public Map<String, Integer> getSubscriptions(String roomId, String userId) {
        synchronized (lock) {
            MediaRooms.Room room = state.room(roomId);
            MediaRooms.Member member = room == null ? null : room.members.get(userId);
            if (member == null || member.session == null) {
                return new HashMap<>();
            }
            return new HashMap<>(member.session.subscriptions);
        }
    }

    /** The mixed streams of a live room ("uris" form, as in "mcu_uris"); "[]" if none. */
    public String getMcuUris(String roomId) {
        synchronized (lock) {
            MediaRooms.Room room = state.room(roomId);
            if (room == null) {
                return "[]";
            }
            return GSON.toJson(MediaRooms.toJson(room.mcuResources(), true));
        }
    }

    /** The MCU config a room got through /server/mcu/config, as JSON; null if none. */
    public String getMcuConfig(String roomId) {
        synchronized (lock) {
            MediaRooms.Room room = state.room(roomId);
            return room == null || room.mcuConfig == null ? null : GSON.toJson(room.mcuConfig);
        }
    }

    /** The resolutionInfo a participant last sent (by /exchange or a size change); null if none. */
    public String getResolutionInfo(String roomId, String userId) {
        synchronized (lock) {
            MediaRooms.Room room = state.room(roomId);
            MediaRooms.Member member = room == null ? null : room.members.get(userId);
            return member == null ? null : GSON.toJson(member.resolutionInfo);
        }
    }

    /** The live URL of a live room (set once it has mixed streams); null if none. */
    public String getLiveUrl(String roomId) {
        synchronized (lock) {
            MediaRooms.Room room = state.room(roomId);
            return room == null ? null : room.liveUrl;
        }
    }

    /** Removes a participant and its streams from a room (as its /exit would). */
    public void removeUser(String roomId, String userId) {
        synchronized (lock) {
            MediaRooms.Room room = state.room(roomId);
            if (room != null) {
                state.removeMember(room, userId);
            }
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = normalizePath(exchange.getRequestURI().getRawPath());
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                send(exchange, 405, result(PARAMETER_ERROR));
                return;
            }
            String body = readBody(exchange.getRequestBody());
            Headers headers = exchange.getRequestHeaders();
            JsonObject json;
            try {
                JsonElement element = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body);
                json = element.isJsonObject() ? element.getAsJsonObject() : null;
            } catch (RuntimeException e) {
                json = null;
            }
            JsonObject answer;
            if (json == null) {
                answer = result(PARAMETER_ERROR);
            } else if (path.endsWith(PATH_BROADCAST_SUBSCRIBE)) {
                answer = broadcastSubscribe(headers, json);
            } else if (path.endsWith(PATH_BROADCAST_EXIT)) {
                answer = broadcastExit(headers, json);
            } else if (path.endsWith(PATH_MCU_CONFIG)) {
                answer = mcuConfig(headers, json);
            } else if (path.endsWith(PATH_RESOLUTION)) {
                answer = resolutionChange(headers, json);
            } else if (path.endsWith(PATH_EXCHANGE)) {
                answer = exchange(headers, json);
            } else if (path.endsWith(PATH_SUBSCRIBE)) {
                answer = subscribe(headers, json);
            } else if (path.endsWith(PATH_EXIT)) {
                answer = exit(headers, json);
            } else {
                send(exchange, 404, result(PARAMETER_ERROR));
                return;
            }
            LOG.fine(path + " -> " + answer.get("resultCode"));
            send(exchange, 200, answer);
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "request failed", e);
            send(exchange, 500, result(PARAMETER_ERROR));
        } finally {
            exchange.close();
        }
    }

    /**
     * The two broadcast paths end with a space in the client. Sent raw, the JDK server cuts it off
     * at the request line; sent encoded it arrives as "%20" (or "+"). Both give the plain path.
     */
    static String normalizePath(String rawPath) {
        String path = rawPath == null ? "" : rawPath;
        try {
            path = URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            path = path.replace("%20", " ");
        }
        int end = path.length();
        while (end > 0 && path.charAt(end - 1) <= ' ') {
            end--;
        }
        path = path.substring(0, end);
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static JsonObject result(int code) {
        JsonObject json = new JsonObject();
        json.addProperty("resultCode", code);
        return json;
    }

    static String text(JsonObject json, String key) {
        JsonElement element = json.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    private static String header(Headers headers, String name) {
        String value = headers.getFirst(name);
        return value == null ? "" : value.trim();
    }

    private static boolean tokenAccepted(String token, String roomId, String userId) {
        if (token == null || token.isEmpty() || "null".equals(token)) {
            return false;
        }
        TokenValidator validator = sTokenValidator;
        if (validator == null) {
            return true;
        }
        try {
            return validator.accept(token, roomId, userId);
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "token validator failed", e);
            return false;
        }
    }

    private static int roomTypeOf(Headers headers) {
        try {
            return Integer.parseInt(header(headers, "RoomType"));
        } catch (NumberFormatException e) {
            return MediaRooms.MEETING;
        }
    }

    /** The offer in body.sdp {type, sdp}, or null if it is missing or not readable. */
    private static SdpText.Description offerOf(JsonObject json) {
        JsonElement sdp = json.get("sdp");
        if (sdp == null || !sdp.isJsonObject()) {
            return null;
        }
        String type = text(sdp.getAsJsonObject(), "type");
        String text = text(sdp.getAsJsonObject(), "sdp");
        if (type != null && !type.isEmpty() && !"offer".equalsIgnoreCase(type)) {
            return null;
        }
        try {
            return SdpText.parse(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static JsonObject sdpJson(String type, String sdp) {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        json.addProperty("sdp", sdp);
        return json;
    }

    private static JsonObject objectOrEmpty(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static JsonArray arrayOrNull(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    // ------------------------------------------------------------------ paths

    /** Publish, unpublish, subscribe and renegotiate: the client's offer, answered. */
    private JsonObject exchange(Headers headers, JsonObject json) {
        String roomId = header(headers, "RoomId");
        String userId = header(headers, "UserId");
        if (!tokenAccepted(header(headers, "Token"), roomId, userId)) {
            return result(TOKEN_INVALID);
        }
        if (roomId.isEmpty()) {
            return result(NO_MATCHED_ROOM);
        }
        if (userId.isEmpty()) {
            return result(PARAMETER_ERROR);
        }
        SdpText.Description offer = offerOf(json);
        if (offer == null) {
            return result(PARAMETER_ERROR);
        }
        synchronized (lock) {
            MediaRooms.Room room = state.openRoom(roomId, roomTypeOf(headers));
            MediaRooms.Member member = state.member(room, userId);
            MediaRooms.Session session = state.session(member, header(headers, "Client-Session-Id"));
            state.noteOffer(session, offer);
            state.applyOffer(room, member, offer);
            MediaRooms.setSubscriptions(session, arrayOrNull(json, "subscribeList"));
            member.resolutionInfo = objectOrEmpty(json, "resolutionInfo");
            member.extend = objectOrEmpty(json, "extend");
            JsonArray pushOtherRooms = arrayOrNull(json, "pushOtherRooms");
            if (pushOtherRooms != null) {
                room.pushOtherRooms = pushOtherRooms;
            }
            List<MediaRooms.Resource> subscribed = state.subscribedResources(session);
            String answer = SdpText.writeAnswer(offer, session.local,
                    MediaRooms.outTracks(subscribed));

            JsonObject res = result(RESULT_OK);
            res.add("sdp", sdpJson("answer", answer));
            res.add("publishList", MediaRooms.toJson(member.published.values(), false));
            if (room.isLive()) {
                res.add("mcuPublishList", MediaRooms.toJson(room.mcuResources(), false));
                JsonObject urls = new JsonObject();
                if (room.liveUrl != null) {
                    urls.addProperty("liveUrl", room.liveUrl);
                }
                urls.addProperty("configUrl", url);
                res.add("urls", urls);
            }
            return res;
        }
    }

    /** Later subscribe / unsubscribe / layer switch: a server offer with the subscribed tracks. */
    private JsonObject subscribe(Headers headers, JsonObject json) {
        String roomId = header(headers, "RoomId");
        String userId = header(headers, "UserId");
        if (!tokenAccepted(header(headers, "Token"), roomId, userId)) {
            return result(TOKEN_INVALID);
        }
        if (userId.isEmpty()) {
            return result(PARAMETER_ERROR);
        }
        synchronized (lock) {
            MediaRooms.Room room = state.room(roomId);
            if (room == null) {
                return result(NO_MATCHED_ROOM);
            }
            MediaRooms.Member member = state.member(room, userId);
            MediaRooms.Session session = state.session(member, header(headers, "Client-Session-Id"));
            MediaRooms.setSubscriptions(session, arrayOrNull(json, "subscribeList"));
            if (json.has("resolutionInfo")) {
                member.resolutionInfo = objectOrEmpty(json, "resolutionInfo");
            }
            List<MediaRooms.Resource> subscribed = state.subscribedResources(session);
            String offer = SdpText.writeOffer(state.layoutOf(session), session.local,
                    MediaRooms.outTracks(subscribed), session.dtls);
            JsonObject res = result(RESULT_OK);
            res.add("sdp", sdpJson("offer", offer));
            return res;
        }
    }

    /** Leave: the member and its streams go; an empty room goes. */
    private JsonObject exit(Headers headers, JsonObject json) {
        String roomId = header(headers, "RoomId");
        String userId = header(headers, "UserId");
        if (!tokenAccepted(header(headers, "Token"), roomId, userId)) {
            return result(TOKEN_INVALID);
        }
        synchronized (lock) {
            MediaRooms.Room room = state.room(roomId);
            if (room == null) {
                return result(NO_MATCHED_ROOM);
            }
            state.removeMember(room, userId);
            return result(RESULT_OK);
        }
    }

    /** Camera size change: the member's resolutionInfo is kept. */
    private JsonObject resolutionChange(Headers headers, JsonObject json) {
        String roomId = header(headers, "RoomId");
        String userId = header(headers, "UserId");
        if (!tokenAccepted(header(headers, "Token"), roomId, userId)) {
            return result(TOKEN_INVALID);
        }
        synchronized (lock) {
            MediaRooms.Room room = state.room(roomId);
            if (room == null) {
                return result(NO_MATCHED_ROOM);
            }
            if (userId.isEmpty()) {
                return result(PARAMETER_ERROR);
            }
            state.member(room, userId).resolutionInfo = objectOrEmpty(json, "resolutionInfo");
            return result(RESULT_OK);
        }
    }

    /** Mix layout, CDN push URLs, audio mix bitrate: merged into the room's MCU config. */
    private JsonObject mcuConfig(Headers headers, JsonObject json) {
        String roomId = header(headers, "RoomId");
        String userId = header(headers, "UserId");
        if (!tokenAccepted(header(headers, "Token"), roomId, userId)) {
            return result(TOKEN_INVALID);
        }
        synchronized (lock) {
            MediaRooms.Room room = state.room(roomId);
            if (room == null) {
                return result(NO_MATCHED_ROOM);
            }
            if (room.mcuConfig == null) {
                room.mcuConfig = new JsonObject();
            }
            merge(room.mcuConfig, json);
            return result(RESULT_OK);
        }
    }

    /** Nested objects are merged key by key; any other value replaces the old one. */
    private static void merge(JsonObject target, JsonObject source) {
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            JsonElement old = target.get(entry.getKey());
            JsonElement value = entry.getValue();
            if (old != null && old.isJsonObject() && value.isJsonObject()) {
                merge(old.getAsJsonObject(), value.getAsJsonObject());
            } else {
                target.add(entry.getKey(), value.deepCopy());
            }
        }
    }

    /**
     * Live audience (subscribeList of mixed-stream URIs, newVersionFlag) or watch-by-URL (liveUrl,
     * mediaType 0 audio+video / 1 audio): the client's offer, answered with those tracks. The
     * RoomId header carries the user id here.
     */
    private JsonObject broadcastSubscribe(Headers headers, JsonObject json) {
        String userId = header(headers, "UserId");
        String roomHeader = header(headers, "RoomId");
        if (!tokenAccepted(header(headers, "Token"), roomHeader, userId)) {
            return result(LIVE_TOKEN_NOT_IN_ROOM);
        }
        String audienceId = roomHeader.isEmpty() ? userId : roomHeader;
        if (audienceId.isEmpty()) {
            return result(PARAMETER_ERROR);
        }
        SdpText.Description offer = offerOf(json);
        if (offer == null) {
            return result(PARAMETER_ERROR);
        }
        synchronized (lock) {
            String liveUrl = text(json, "liveUrl");
            List<MediaRooms.Resource> resources = new ArrayList<>();
            MediaRooms.Session session = state.audience.get(audienceId);
            if (session == null) {
                session = state.newSession(header(headers, "Client-Session-Id"));
                state.audience.put(audienceId, session);
            }
            String roomId = null;
            if (liveUrl != null && !liveUrl.isEmpty()) {
                MediaRooms.Room room = state.roomOfLiveUrl(liveUrl);
                if (room == null) {
                    return result(NO_MATCHED_ROOM);
                }
                int mediaType = 0;
                try {
                    if (json.has("mediaType")) {
                        mediaType = json.get("mediaType").getAsInt();
                    }
                } catch (RuntimeException e) {
                    mediaType = 0;
                }
                session.liveUrl = liveUrl;
                session.liveMediaType = mediaType;
                session.subscriptions.clear();
                for (MediaRooms.Resource resource : room.mcuResources()) {
                    if (mediaType != 1 || resource.mediaType == MediaRooms.AUDIO) {
                        resources.add(resource);
                        session.subscriptions.put(resource.uri, 1);
                    }
                }
                roomId = room.roomId;
            } else {
                session.liveUrl = null;
                MediaRooms.setSubscriptions(session, arrayOrNull(json, "subscribeList"));
                resources.addAll(state.subscribedResources(session));
                if (!resources.isEmpty()) {
                    roomId = resources.get(0).roomId;
                }
            }
            state.noteOffer(session, offer);
            String answer = SdpText.writeAnswer(offer, session.local,
                    MediaRooms.outTracks(resources));
            JsonObject res = result(RESULT_OK);
            res.add("sdp", sdpJson("answer", answer));
            res.add("subscribedList", MediaRooms.toJson(resources, false));
            if (roomId != null) {
                res.addProperty("roomId", roomId);
            }
            return res;
        }
    }

    /** Audience leave / stop watching by URL: the audience connection goes. */
    private JsonObject broadcastExit(Headers headers, JsonObject json) {
        String userId = header(headers, "UserId");
        String roomHeader = header(headers, "RoomId");
        if (!tokenAccepted(header(headers, "Token"), roomHeader, userId)) {
            return result(LIVE_TOKEN_NOT_IN_ROOM);
        }
        String audienceId = roomHeader.isEmpty() ? userId : roomHeader;
        synchronized (lock) {
            String liveUrl = text(json, "liveUrl");
            if (liveUrl != null && !liveUrl.isEmpty() && state.roomOfLiveUrl(liveUrl) == null) {
                return result(NO_MATCHED_ROOM);
            }
            state.audience.remove(audienceId);
            return result(RESULT_OK);
        }
    }
}
