// Stand-in for the ad service of the bundled ad SDK (com.ralvatra): answers its session, status, stats, ad and file requests over HTTPS on localhost.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

/**
 * The SDK asks GET /session, /status, /mobile_stats and /impressions/int_nc/as=SPOT.json, then the
 * files and trackers that the ad's JSON names. Every spot gets an image ad ("MobileApp::MImage":
 * files.image, clicks.clickTAG), except the spot chosen with {@link #setHtmlSpot}, which gets an
 * HTML (MRAID) ad ("MobileApp::MHtml5": files.html_file) whose link calls mraid.open. The ad's
 * "env" names this server (the request's Host) for both delivery and assets. The key is the JVM's
 * default one (javax.net.ssl.keyStore, made by keytool in the build).
 */
public class AdServer {
    /** Where the image ad's click leads, and the HTML ad's mraid.open. */
    public static final String LANDING_PATH = "/landing";

    private static volatile AdServer running;

    private final HttpsServer server;
    private volatile String htmlSpot;
    private volatile String adQuery = "";

    private AdServer(HttpsServer server) {
        this.server = server;
    }

    /** Starts on a free port of localhost; the SDK is pointed at {@link #getAddress()}. */
    public static synchronized AdServer start() throws Exception {
        if (running == null) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            AdServer ad = new AdServer(server);
            server.createContext("/", ad::handle);
            server.start();
            running = ad;
        }
        return running;
    }

    /** host:port, the value of the SDK's SERVER_ADRESS setting. */
    public String getAddress() {
        return "localhost:" + server.getAddress().getPort();
    }

    /** The spot id that gets the HTML ad (null: none). */
    public void setHtmlSpot(String spotId) {
        htmlSpot = spotId;
    }

    /** A parameter of the last ad request, read as a server reads a form value (null: absent). */
    public String adParameter(String name) {
        for (String pair : adQuery.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (path.startsWith("/impressions/int_nc/as=") && path.endsWith(".json")) {
            String spot = path.substring("/impressions/int_nc/as=".length(), path.length() - ".json".length());
            adQuery = exchange.getRequestURI().getRawQuery();
            send(exchange, "application/json", adJson(spot, host).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/status")) {
            send(exchange, "application/json", "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/files/ad.png")) {
            send(exchange, "image/png", image());
        } else if (path.equals("/files/ad.html")) {
            send(exchange, "text/html", html(host).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals(LANDING_PATH)) {
            send(exchange, "text/html", "<html><body><h1>Annonceur</h1></body></html>".getBytes(StandardCharsets.UTF_8));
        } else {
            // session, mobile_stats, trackers
            send(exchange, "text/plain", new byte[0]);
        }
    }

    private String adJson(String spot, String host) {
        String env = "\"env\":{\"delivery\":{\"https\":{\"hostname\":\"" + host + "\"},\"http\":{\"hostname\":\"" + host + "\"}},"
                + "\"assets\":{\"https\":{\"hostname\":\"" + host + "\"},\"http\":{\"hostname\":\"" + host + "\"}}}";
        String common = env + ",\"impression_tracker\":\"/track/impression?as=" + spot + "\","
                + "\"clicks\":{\"clickTAG\":\"" + LANDING_PATH + "?as=" + spot + "\"}";
        if (spot.equals(htmlSpot)) {
            return "{\"template\":\"MobileApp::MHtml5\"," + common + ",\"files\":{\"html_file\":\"/files/ad.html\"}}";
        }
        return "{\"template\":\"MobileApp::MImage\"," + common + ",\"files\":{\"image\":\"/files/ad.png\"}}";
    }

    private static String html(String host) {
        return "<html><head><script src=\"mraid.js\"></script></head>"
                + "<body style=\"margin:0;background:#D6246E;color:#fff;font:24px sans-serif\">"
                + "<a id=\"go\" style=\"color:#fff\" href=\"#\" onclick=\"mraid.open('https://" + host + LANDING_PATH
                + "');return false;\">Publicit\u00e9 MRAID</a></body></html>";
    }

    private static byte[] image() throws IOException {
        BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x00A9B5));
        g.fillRect(0, 0, 320, 50);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
        g.drawString("PUBLICIT\u00c9", 96, 34);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
