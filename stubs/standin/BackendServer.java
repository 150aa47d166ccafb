// Stand-in for the channel's back end (the REST API that DefaultVApi calls): answers its paths on localhost from /standin/backend.json and keeps what the app posts.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Answers the paths DefaultVApi calls (form POSTs whose "method" parameter is get, post or put),
 * with or without a leading slash, with the JSON the model classes read. (HttpClient sends base URL
 * + "/users/push" as "/users/push"; the JDK server itself refuses a path starting with "//".)
 * Answers are computed from backend.json and from what the app posted since start; an unknown id
 * or path gets {"error":{"code":..,"msg":..}} with the code as HTTP status.
 * <p>
 * In the data a string starting with "/" is a path on this server, "J-1 20:00:00" a time of day
 * on a day counted from today and "T-90" a time in seconds from now; answers carry full URLs,
 * "yyyy-MM-dd HH:mm:ss" dates and, under "microtime", epoch seconds. Paths under /images/ give one
 * placeholder PNG, /media/ a few video bytes, /ads/ a VAST tag and /pages/ a plain page.
 */
public class BackendServer {
    /** Code of a refused Facebook post; the app's config_errorcode_facebook_cannot_post holds it. */
    public static final int FACEBOOK_CANNOT_POST = 403;
    public static final int DEFAULT_PORT = 8181;
    /** System property holding the base URL of the server running in this JVM. */
    public static final String BASE_URL_PROPERTY = "standin.backend.url";

    private static final Pattern RELATIVE_TIME = Pattern.compile("J([+-]\\d+) (\\d\\d):(\\d\\d):(\\d\\d)|T([+-]\\d+)");
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    /** A bare MP4 "ftyp" box: any bytes do for the renditions and ads. */
    private static final byte[] MEDIA = {0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm'};

    private static volatile BackendServer running;
    private static byte[] placeholderPng;

    private final HttpServer server;
    private final JsonObject data;
    private final List<JsonObject> liveComments = new ArrayList<>();
    private final Map<String, JsonObject> commentsByUid = new HashMap<>();
    private final Map<String, List<String>> pushRegistrations = new LinkedHashMap<>();
    private final Map<String, List<String>> favorites = new LinkedHashMap<>();
    private final Map<String, JsonObject> socialUsers = new LinkedHashMap<>();
    private final Map<String, Integer> reports = new LinkedHashMap<>();
    private final JsonArray shares = new JsonArray();
    private boolean refuseFacebookPosts;
    private boolean refuseFacebookTokens;

    private BackendServer(HttpServer server, JsonObject data) {
        this.server = server;
        this.data = data;
        for (JsonElement comment : data.getAsJsonArray("comments")) {
            liveComments.add(comment.getAsJsonObject());
            commentsByUid.put(comment.getAsJsonObject().get("uid").getAsString(), comment.getAsJsonObject());
        }
        for (JsonElement video : data.getAsJsonArray("videos")) {
            if (video.getAsJsonObject().has("comments")) {
                for (JsonElement comment : video.getAsJsonObject().getAsJsonArray("comments")) {
                    commentsByUid.put(comment.getAsJsonObject().get("uid").getAsString(), comment.getAsJsonObject());
                }
            }
        }
        server.createContext("/", this::handle);
    }

    /**
     * Starts a server on localhost with a fresh copy of the data; port 0 takes any free port.
     */
    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(HttpServer.create(new InetSocketAddress("localhost", port), 0), loadData());
        backend.server.start();
        running = backend;
        System.setProperty(BASE_URL_PROPERTY, backend.getBaseUrl());
        return backend;
    }

    public void stop() {
        server.stop(0);
        if (running == this) {
            running = null;
            System.clearProperty(BASE_URL_PROPERTY);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The URL to give R.string.v_api_url, ending with "/".
     */
    public String getBaseUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    /**
     * The last server started in this JVM and not stopped, or null.
     */
    public static BackendServer getRunning() {
        return running;
    }

    /**
     * The data the server answers from, as it is now; change it only while holding this server.
     */
    public synchronized JsonObject getData() {
        return data;
    }

    private synchronized boolean isPlayWithUsActive() {
        return data.getAsJsonObject("playWithUs").get("active").getAsBoolean();
    }

    public synchronized void setPlayWithUsActive(boolean active) {
        data.getAsJsonObject("playWithUs").addProperty("active", active);
    }

    /**
     * While set, a comment or share posted to Facebook gets the error FACEBOOK_CANNOT_POST.
     */
    public synchronized void setRefuseFacebookPosts(boolean refuse) {
        refuseFacebookPosts = refuse;
    }

    /**
     * While set, registering a Facebook user's token (users, post) gets the error FACEBOOK_CANNOT_POST.
     */
    public synchronized void setRefuseFacebookTokens(boolean refuse) {
        refuseFacebookTokens = refuse;
    }

    /**
     * A copy of what the app posted: "pushRegistrations" (push types by push token), "favorites"
     * (show ids by push token or Facebook id), "users" (by "fb:id" or "tw:id"), "comments" (the
     * live comments, newest first, with likes), "reports" (count by comment uid) and "shares".
     */
    public synchronized JsonObject getState() {
        JsonObject state = new JsonObject();
        state.add("pushRegistrations", toJson(pushRegistrations));
        state.add("favorites", toJson(favorites));
        JsonObject users = new JsonObject();
        socialUsers.forEach(users::add);
        state.add("users", users.deepCopy());
        JsonArray comments = new JsonArray();
        liveComments.forEach(comments::add);
        state.add("comments", resolve(null, comments));
        JsonObject reported = new JsonObject();
        reports.forEach(reported::addProperty);
        state.add("reports", reported);
        state.add("shares", shares.deepCopy());
        return state;
    }

    /**
     * Reads /standin/backend.json from the classpath.
     */
    public static JsonObject loadData() {
        try (InputStream in = BackendServer.class.getResourceAsStream("/standin/backend.json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Resolves a path of the data ("/media/..") against the running server's base URL
     * (BASE_URL_PROPERTY), or the default port's when none runs; other URLs stay as they are.
     */
    public static String resolveUrl(String url) {
        String base = System.getProperty(BASE_URL_PROPERTY, "http://localhost:" + DEFAULT_PORT + "/");
        return url.startsWith("/") ? base + url.substring(1) : url;
    }

    /**
     * One solid-colour PNG, made once.
     */
    public static synchronized byte[] placeholderPng() {
        if (placeholderPng == null) {
            int width = 320;
            int height = 180;
            int[] pixels = new int[width * height];
            Arrays.fill(pixels, 0x2E6DA4);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, width, height, pixels, 0, width);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            placeholderPng = out.toByteArray();
        }
        return placeholderPng;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/images/")) {
            send(exchange, 200, "image/png", placeholderPng());
        } else if (path.startsWith("/media/")) {
            send(exchange, 200, "video/mp4", MEDIA);
        } else if (path.startsWith("/ads/")) {
            send(exchange, 200, "application/xml; charset=utf-8", vast(path.substring("/ads/".length()).replaceAll("\\.xml$|[^A-Za-z0-9_-]", "")).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/pages/")) {
            String page = "<html><head><meta charset=\"utf-8\"><title>Jouez avec nous</title></head><body><h1>Jouez avec nous</h1></body></html>";
            send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } else {
            Map<String, String> params = readParams(exchange);
            int status = 200;
            JsonElement answer;
            try {
                synchronized (this) {
                    answer = answer(path.replaceAll("^/+|/+$", ""), params);
                }
            } catch (RuntimeException e) {
                status = e instanceof ApiException ? ((ApiException) e).code : 500;
                JsonObject error = new JsonObject();
                error.addProperty("code", status);
                error.addProperty("msg", e instanceof ApiException ? e.getMessage() : e.toString());
                answer = new JsonObject();
                answer.getAsJsonObject().add("error", error);
            }
            send(exchange, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonElement answer(String path, Map<String, String> params) {
        String method = params.getOrDefault("method", "get");
        String[] p = path.split("/");
        if (matches(p, "config")) {
            return wrap(data.get("config"));
        } else if (matches(p, "spotlight")) {
            return wrap(withBanner(data.getAsJsonArray("spotlight")));
        } else if (matches(p, "videos")) {
            return wrap(videos(null, null));
        } else if (matches(p, "videos", "*")) {
            return wrap(videoDetail(find("videos", p[1], "Vidéo inconnue")));
        } else if (matches(p, "videos", "*", "share")) {
            need(method, "post");
            return wrap(share(find("videos", p[1], "Vidéo inconnue"), params));
        } else if (matches(p, "shows")) {
            JsonArray shows = new JsonArray();
            data.getAsJsonArray("shows").forEach(show -> shows.add(show(show.getAsJsonObject())));
            return wrap(withBanner(shows));
        } else if (matches(p, "shows", "vedette")) {
            return wrap(show(find("shows", data.get("featuredShow").getAsString(), "Émission inconnue")));
        } else if (matches(p, "shows", "live")) {
            return wrap(liveShow());
        } else if (matches(p, "shows", "*")) {
            return wrap(show(find("shows", p[1], "Émission inconnue")));
        } else if (matches(p, "shows", "*", "videos")) {
            return wrap(videos(find("shows", p[1], "Émission inconnue"), null));
        } else if (matches(p, "shows", "*", "saisons")) {
            return wrap(find("shows", p[1], "Émission inconnue").get("seasons"));
        } else if (matches(p, "shows", "*", "videos", "saisons", "*")) {
            JsonObject show = find("shows", p[1], "Émission inconnue");
            return wrap(videos(show, byUid(show.getAsJsonArray("seasons"), p[4], "Saison inconnue")));
        } else if (matches(p, "schedule")) {
            return wrap(schedule());
        } else if (matches(p, "comments")) {
            if (method.equals("post")) {
                return wrap(postComment(params));
            }
            need(method, "get");
            return wrap(liveCommentList());
        } else if (matches(p, "comments", "*", "report")) {
            need(method, "post");
            JsonObject comment = comment(p[1]);
            reports.merge(p[1], 1, Integer::sum);
            return resolve(null, comment);
        } else if (matches(p, "comments", "*", "like")) {
            need(method, "put");
            return wrap(like(comment(p[1]), required(params, "action")));
        } else if (matches(p, "users", "push")) {
            return wrap(push(method, params));
        } else if (matches(p, "users", "favorite")) {
            return wrap(favorite(method, params));
        } else if (matches(p, "users")) {
            return wrap(user(method, params));
        } else if (matches(p, "jouezavecnous")) {
            return wrap(isPlayWithUsActive() ? playWithUs() : JsonNull.INSTANCE);
        }
        throw new ApiException(404, "Chemin inconnu : " + path);
    }

    /**
     * True when the path has the pattern's parts, "*" standing for any id.
     */
    private static boolean matches(String[] path, String... pattern) {
        if (path.length != pattern.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(path[i])) {
                return false;
            }
        }
        return true;
    }

    private static void need(String method, String expected) {
        if (!method.equals(expected)) {
            throw new ApiException(405, "Méthode non permise : " + method);
        }
    }

    private static String required(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new ApiException(400, "Paramètre manquant : " + name);
        }
        return value;
    }

    private JsonObject find(String list, String uid, String unknown) {
        return byUid(data.getAsJsonArray(list), uid, unknown);
    }

    private static JsonObject byUid(JsonArray list, String uid, String unknown) {
        for (JsonElement element : list) {
            if (element.getAsJsonObject().get("uid").getAsString().equals(uid)) {
                return element.getAsJsonObject();
            }
        }
        throw new ApiException(404, unknown + " : " + uid);
    }

    private JsonObject comment(String uid) {
        JsonObject comment = commentsByUid.get(uid);
        if (comment == null) {
            throw new ApiException(404, "Commentaire inconnu : " + uid);
        }
        return comment;
    }

    /**
     * Items keyed "0", "1", ... and the "ads" banner, as ShowList and Spotlight read them.
     */
    private JsonObject withBanner(JsonArray items) {
        JsonObject map = new JsonObject();
        for (int i = 0; i < items.size(); i++) {
            map.add(String.valueOf(i), items.get(i));
        }
        map.add("ads", banner());
        return map;
    }

    private JsonObject banner() {
        JsonObject url = new JsonObject();
        url.add("url", data.get("banner"));
        JsonObject ads = new JsonObject();
        ads.add("banner", url);
        return ads;
    }

    private JsonObject show(JsonObject show) {
        JsonObject answer = show.deepCopy();
        answer.remove("seasons");
        if (isPlayWithUsActive() && data.getAsJsonObject("playWithUs").get("uid").equals(show.get("uid"))) {
            answer.add("jouezAvecNous", playWithUs());
        }
        return answer;
    }

    private JsonObject playWithUs() {
        JsonObject playWithUs = data.getAsJsonObject("playWithUs").deepCopy();
        playWithUs.remove("active");
        return playWithUs;
    }

    private JsonObject liveShow() {
        JsonObject live = data.getAsJsonObject("liveShow");
        JsonObject answer = live.deepCopy();
        answer.remove("showId");
        answer.add("uid", live.get("showId"));
        answer.add("nom", find("shows", live.get("showId").getAsString(), "Émission inconnue").get("nom"));
        answer.addProperty("timestamp", System.currentTimeMillis() / 1000);
        if (isPlayWithUsActive() && data.getAsJsonObject("playWithUs").get("uid").equals(live.get("showId"))) {
            answer.add("jouezAvecNous", playWithUs());
        }
        return answer;
    }

    /**
     * The videos of a show (of one season when given), or of all shows, newest first, without
     * their playlist, comments and ads.
     */
    private JsonArray videos(JsonObject show, JsonObject season) {
        List<JsonObject> videos = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("videos")) {
            JsonObject video = element.getAsJsonObject();
            if ((show == null || video.get("showId").equals(show.get("uid"))) && (season == null || video.get("seasonId").equals(season.get("uid")))) {
                videos.add(video);
            }
        }
        videos.sort(Comparator.comparing((JsonObject video) -> time(video.get("dateandtime").getAsString())).reversed());
        JsonArray answer = new JsonArray();
        for (JsonObject video : videos) {
            JsonObject summary = video.deepCopy();
            summary.remove("playlist");
            summary.remove("comments");
            summary.remove("ads");
            answer.add(summary);
        }
        return answer;
    }

    private JsonObject videoDetail(JsonObject video) {
        JsonObject answer = video.deepCopy();
        for (JsonElement segment : answer.getAsJsonArray("playlist")) {
            segment.getAsJsonObject().remove("renditions");
        }
        return answer;
    }

    /**
     * Days "yyyy-MM-dd" from fromDay to toDay around today, each with the slots at that day's time,
     * and the "ads" banner.
     */
    private JsonObject schedule() {
        JsonObject schedule = data.getAsJsonObject("schedule");
        JsonObject days = new JsonObject();
        for (int day = schedule.get("fromDay").getAsInt(); day <= schedule.get("toDay").getAsInt(); day++) {
            Calendar date = Calendar.getInstance();
            date.add(Calendar.DATE, day);
            JsonArray shows = new JsonArray();
            for (JsonElement slot : schedule.getAsJsonArray("slots")) {
                JsonObject show = slot.getAsJsonObject().deepCopy();
                show.addProperty("dateandtime", String.format("J%+d %s", day, show.remove("time").getAsString()));
                shows.add(show);
            }
            days.add(new SimpleDateFormat("yyyy-MM-dd").format(date.getTime()), shows);
        }
        days.add("ads", banner());
        return days;
    }

    private JsonObject liveCommentList() {
        JsonArray comments = new JsonArray();
        int last = 0;
        for (JsonObject comment : liveComments) {
            comments.add(comment);
            last = Math.max(last, comment.get("uid").getAsInt());
        }
        JsonObject list = new JsonObject();
        list.addProperty("last", last);
        list.add("comments", comments);
        return list;
    }

    /**
     * Adds a live comment from the networks the app posted to (postOnFb, postOnTw).
     */
    private JsonObject postComment(Map<String, String> params) {
        String text = required(params, "text");
        boolean facebook = "1".equals(params.get("postOnFb"));
        boolean twitter = "1".equals(params.get("postOnTw"));
        if (!facebook && !twitter) {
            throw new ApiException(400, "Aucun réseau social choisi");
        }
        if (facebook && refuseFacebookPosts) {
            throw new ApiException(FACEBOOK_CANNOT_POST, "Publication refusée par Facebook");
        }
        int uid = 1;
        for (String known : commentsByUid.keySet()) {
            uid = Math.max(uid, Integer.parseInt(known) + 1);
        }
        JsonObject comment = new JsonObject();
        comment.addProperty("uid", uid);
        comment.addProperty("microtime", System.currentTimeMillis() / 1000);
        comment.addProperty("screen_name", params.get("name"));
        comment.addProperty("profile_image_url", params.get("image"));
        comment.addProperty("text", text);
        comment.addProperty("like", 0);
        JsonArray networks = new JsonArray();
        if (facebook) {
            comment.addProperty("fbUserId", params.get("fbId"));
            networks.add("facebook");
        }
        if (twitter) {
            comment.addProperty("twUserId", params.get("twId"));
            networks.add("twitter");
        }
        comment.addProperty("type", twitter ? "twitter" : "facebook");
        comment.add("networks", networks);
        comment.addProperty("twHashtag", params.get("twHashtag"));
        liveComments.add(0, comment);
        commentsByUid.put(String.valueOf(uid), comment);
        return comment;
    }

    private JsonObject like(JsonObject comment, String action) {
        int like = comment.get("like").getAsInt();
        if (action.equals("add")) {
            comment.addProperty("like", like + 1);
        } else if (action.equals("delete")) {
            comment.addProperty("like", Math.max(like - 1, 0));
        } else {
            throw new ApiException(400, "Action inconnue : " + action);
        }
        return comment;
    }

    private JsonObject share(JsonObject video, Map<String, String> params) {
        JsonObject share = new JsonObject();
        share.add("videoId", video.get("uid"));
        if (params.containsKey("fbId")) {
            if (refuseFacebookPosts) {
                throw new ApiException(FACEBOOK_CANNOT_POST, "Publication refusée par Facebook");
            }
            share.addProperty("network", "facebook");
            share.addProperty("userId", params.get("fbId"));
        } else if (params.containsKey("twId")) {
            share.addProperty("network", "twitter");
            share.addProperty("userId", params.get("twId"));
        } else {
            throw new ApiException(400, "Aucun compte Facebook ou Twitter");
        }
        shares.add(share);
        return share;
    }

    /**
     * Reads (get), adds (post) or moves to newPushToken (put) a push registration and its types.
     */
    private JsonElement push(String method, Map<String, String> params) {
        String pushToken = params.getOrDefault("pushToken", "");
        if (method.equals("get")) {
            return pushRegistrations.containsKey(pushToken) ? registration(pushToken) : JsonNull.INSTANCE;
        }
        List<String> types = split(params.getOrDefault("pushTypes", ""));
        if (method.equals("post")) {
            pushRegistrations.put(required(params, "pushToken"), types);
            return registration(pushToken);
        }
        need(method, "put");
        String newPushToken = required(params, "newPushToken");
        pushRegistrations.remove(pushToken);
        pushRegistrations.put(newPushToken, types);
        if (favorites.containsKey(pushToken)) {
            favorites.put(newPushToken, favorites.remove(pushToken));
        }
        return registration(newPushToken);
    }

    private JsonObject registration(String pushToken) {
        JsonObject registration = new JsonObject();
        registration.addProperty("pushToken", pushToken);
        registration.add("pushTypes", toJson(pushRegistrations.get(pushToken)));
        return registration;
    }

    /**
     * Favorites are kept under each of the user's keys (pushToken, fbId); a read prefers the
     * Facebook id's list.
     */
    private JsonObject favorite(String method, Map<String, String> params) {
        List<String> keys = new ArrayList<>();
        for (String name : new String[] {"fbId", "pushToken"}) {
            if (!params.getOrDefault(name, "").isEmpty()) {
                keys.add(params.get(name));
            }
        }
        if (keys.isEmpty()) {
            throw new ApiException(400, "Paramètre manquant : pushToken ou fbId");
        }
        if (!method.equals("get")) {
            need(method, "put");
            String action = required(params, "action");
            List<String> shows = split(params.getOrDefault("favoriteShows", ""));
            if (!action.equals("delete")) {
                shows.forEach(uid -> find("shows", uid, "Émission inconnue"));
            }
            for (String key : keys) {
                List<String> list = favorites.computeIfAbsent(key, k -> new ArrayList<>());
                if (action.equals("add")) {
                    shows.stream().filter(uid -> !list.contains(uid)).forEach(list::add);
                } else if (action.equals("delete")) {
                    list.removeAll(shows);
                } else if (action.equals("replace")) {
                    list.clear();
                    list.addAll(shows);
                } else {
                    throw new ApiException(400, "Action inconnue : " + action);
                }
            }
        }
        List<String> list = new ArrayList<>();
        for (String key : keys) {
            if (favorites.containsKey(key)) {
                list = favorites.get(key);
                break;
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("favoriteShows", toJson(list));
        return answer;
    }

    /**
     * Reads (get) or registers (post) a social user by fbId (with fbToken) or twId (with twToken).
     */
    private JsonElement user(String method, Map<String, String> params) {
        String network = params.containsKey("fbId") ? "fb" : params.containsKey("twId") ? "tw" : null;
        if (network == null) {
            throw new ApiException(400, "Paramètre manquant : fbId ou twId");
        }
        String id = required(params, network + "Id");
        if (method.equals("get")) {
            return socialUsers.containsKey(network + ":" + id) ? socialUsers.get(network + ":" + id) : JsonNull.INSTANCE;
        }
        need(method, "post");
        if (network.equals("fb") && refuseFacebookTokens) {
            throw new ApiException(FACEBOOK_CANNOT_POST, "Jeton Facebook refusé");
        }
        JsonObject user = new JsonObject();
        user.addProperty(network + "Id", id);
        user.addProperty(network + "Token", required(params, network + "Token"));
        socialUsers.put(network + ":" + id, user);
        return user;
    }

    private String vast(String name) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"2.0\"><Ad id=\"" + name + "\"><InLine><AdSystem>standin</AdSystem>"
            + "<AdTitle>" + name + "</AdTitle><Impression/><Creatives><Creative><Linear><Duration>00:00:05</Duration><MediaFiles>"
            + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">" + getBaseUrl() + "media/" + name + ".mp4</MediaFile>"
            + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>\n";
    }

    private JsonObject wrap(JsonElement answer) {
        JsonObject wrapped = new JsonObject();
        wrapped.add("data", resolve(null, answer));
        return wrapped;
    }

    /**
     * A copy with the data's paths made URLs of this server and relative times made dates.
     */
    private JsonElement resolve(String key, JsonElement element) {
        if (element.isJsonObject()) {
            JsonObject copy = new JsonObject();
            element.getAsJsonObject().entrySet().forEach(entry -> copy.add(entry.getKey(), resolve(entry.getKey(), entry.getValue())));
            return copy;
        } else if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            element.getAsJsonArray().forEach(item -> copy.add(resolve(key, item)));
            return copy;
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String text = element.getAsString();
            Date date = relativeTime(text);
            if (text.startsWith("/")) {
                return new JsonPrimitive(getBaseUrl() + text.substring(1));
            } else if (date != null) {
                return "microtime".equals(key) ? new JsonPrimitive(date.getTime() / 1000) : new JsonPrimitive(new SimpleDateFormat(DATE_TIME).format(date));
            }
        }
        return element;
    }

    /**
     * The date of "J-1 20:00:00" or "T-90", else null.
     */
    private static Date relativeTime(String text) {
        Matcher matcher = RELATIVE_TIME.matcher(text);
        if (!matcher.matches()) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        if (matcher.group(5) != null) {
            calendar.add(Calendar.SECOND, Integer.parseInt(matcher.group(5)));
        } else {
            calendar.add(Calendar.DATE, Integer.parseInt(matcher.group(1)));
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(2)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(matcher.group(3)));
            calendar.set(Calendar.SECOND, Integer.parseInt(matcher.group(4)));
            calendar.set(Calendar.MILLISECOND, 0);
        }
        return calendar.getTime();
    }

    private static Date time(String text) {
        Date date = relativeTime(text);
        try {
            return date != null ? date : new SimpleDateFormat(DATE_TIME).parse(text);
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    private static List<String> split(String joined) {
        List<String> parts = new ArrayList<>();
        for (String part : joined.split(",")) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        return parts;
    }

    private static JsonElement toJson(Object value) {
        return new Gson().toJsonTree(value);
    }

    /**
     * The form body's and the query's parameters; a name without "=" gets "".
     */
    private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String form : new String[] {exchange.getRequestURI().getRawQuery(), body}) {
            if (form != null && !form.isEmpty()) {
                for (String pair : form.split("&")) {
                    int equals = pair.indexOf('=');
                    String name = equals < 0 ? pair : pair.substring(0, equals);
                    String value = equals < 0 ? "" : pair.substring(equals + 1);
                    params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static class ApiException extends RuntimeException {
        final int code;

        ApiException(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }
}
