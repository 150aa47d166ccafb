// Stand-in for Twitter's sign-in service as twitter4j-core 3.0.3 calls it (OAuth 1.0a request token, sign-in page, access token, 1.1/users/show.json), on localhost.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Signs in one user without checking signatures: a request token, a sign-in page whose links go
 * to the app's callback URL (with oauth_verifier, or with denied), an access token for the
 * verifier given on that page, and that user's profile.
 */
public class TwitterServer {
    public static final long USER_ID = 2400000001L;
    public static final String SCREEN_NAME = "spectateur_qc";
    public static final String NAME = "Spectateur Québécois";

    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final HttpServer server;
    /** Callback URL and verifier by request token. */
    private final Map<String, String[]> requestTokens = new HashMap<>();
    private int issued;

    private TwitterServer(HttpServer server) {
        this.server = server;
        server.createContext("/", this::handle);
    }

    /**
     * Starts a server on localhost; port 0 takes any free port.
     */
    public static TwitterServer start(int port) throws IOException {
        TwitterServer twitter = new TwitterServer(HttpServer.create(new InetSocketAddress("localhost", port), 0));
        twitter.server.start();
        return twitter;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Points twitter4j at this server through its twitter4j.* system properties; call it before
     * twitter4j first reads its configuration in this JVM.
     */
    public void configureTwitter4j() {
        String base = "http://localhost:" + getPort() + "/";
        System.setProperty("twitter4j.restBaseURL", base + "1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
        System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = readParams(exchange);
        if (path.equals("/oauth/request_token")) {
            String token = "rt" + (++issued);
            requestTokens.put(token, new String[] {params.getOrDefault("oauth_callback", "oob"), "v" + issued});
            text(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=rts" + issued + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/authenticate") || path.equals("/oauth/authorize")) {
            String token = params.get("oauth_token");
            String[] request = requestTokens.get(token);
            if (request == null) {
                page(exchange, 401, "<p>Jeton inconnu.</p>");
            } else {
                String callback = request[0] + (request[0].contains("?") ? "&" : "?");
                // This page asks for no password, unlike Twitter's sign-in page, which asks the
                // user to log in when no session is open.
                page(exchange, 200, "<h1>Autoriser l'application à utiliser votre compte ?</h1><p>@" + SCREEN_NAME + "</p>"
                    + "<a id=\"allow\" href=\"" + callback + "oauth_token=" + token + "&amp;oauth_verifier=" + request[1] + "\">Autoriser</a> "
                    + "<a id=\"deny\" href=\"" + callback + "denied=" + token + "\">Annuler</a>");
            }
        } else if (path.equals("/oauth/access_token")) {
            String[] request = requestTokens.get(params.get("oauth_token"));
            // Any consumer key is accepted here, while Twitter answers 401 for an app key it does
            // not know.
            if (request == null || !request[1].equals(params.get("oauth_verifier"))) {
                text(exchange, 401, "Invalid request token.");
            } else {
                requestTokens.remove(params.get("oauth_token"));
                text(exchange, 200, "oauth_token=" + USER_ID + "-at" + issued + "&oauth_token_secret=ats" + issued
                    + "&user_id=" + USER_ID + "&screen_name=" + SCREEN_NAME);
            }
        } else if (path.equals("/1.1/users/show.json") && (SCREEN_NAME.equalsIgnoreCase(params.get("screen_name")) || String.valueOf(USER_ID).equals(params.get("user_id")))) {
            String image = "http://localhost:" + getPort() + "/images/" + SCREEN_NAME + ".png";
            // The user object holds only these few fields, far fewer than Twitter's, and
            // created_at is a fixed value.
            JsonObject user = new JsonObject();
            user.addProperty("id", USER_ID);
            user.addProperty("id_str", String.valueOf(USER_ID));
            user.addProperty("name", NAME);
            user.addProperty("screen_name", SCREEN_NAME);
            user.addProperty("profile_image_url", image);
            user.addProperty("profile_image_url_https", image);
            String background = "http://localhost:" + getPort() + "/images/" + SCREEN_NAME + "-bg.png";
            user.addProperty("profile_background_image_url", background);
            user.addProperty("profile_background_image_url_https", background);
            user.addProperty("created_at", "Mon Jan 06 15:00:00 +0000 2014");
            BackendServer.send(exchange, 200, "application/json; charset=utf-8", user.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/images/")) {
            BackendServer.send(exchange, 200, "image/png", BackendServer.placeholderPng());
        } else {
            String error = "{\"errors\":[{\"message\":\"Sorry, that page does not exist\",\"code\":34}]}";
            BackendServer.send(exchange, 404, "application/json; charset=utf-8", error.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void text(HttpExchange exchange, int status, String body) throws IOException {
        BackendServer.send(exchange, status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void page(HttpExchange exchange, int status, String body) throws IOException {
        String html = "<html><head><meta charset=\"utf-8\"><title>Twitter</title></head><body>" + body + "</body></html>";
        BackendServer.send(exchange, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The query's, the form body's and the OAuth Authorization header's parameters.
     */
    private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String form : new String[] {exchange.getRequestURI().getRawQuery(), body}) {
            if (form != null && !form.isEmpty()) {
                for (String pair : form.split("&")) {
                    int equals = pair.indexOf('=');
                    if (equals > 0) {
                        params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                    }
                }
            }
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null) {
            Matcher matcher = OAUTH_PARAM.matcher(authorization);
            while (matcher.find()) {
                params.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
