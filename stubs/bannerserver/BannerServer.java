package bannerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the xPig banner server, which can't be had here; not part of the plug-ins. It
 * listens on 127.0.0.1 and is reached through the JDK's proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the app keeps its SERVER_URL.
 * POST /api/banners/ answers {"queue":[...]} from the catalogue, one entry a line, leaving out
 * the requesting app_id (400 without app_id, 204 when nothing is left); POST /api/event/ prints
 * the event and answers 200; GET /banners/NAME serves the images beside the catalogue.
 * Run: java stubs/bannerserver/BannerServer.java PORT [CATALOGUE]
 */
public class BannerServer {
    private static final Pattern APP = Pattern.compile("\"app\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern APP_ID = Pattern.compile("\"app_id\"\\s*:\\s*\"([^\"]*)\"");

    /** The bodies of the events received, in order. */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;
    private final File catalogue;

    public BannerServer(int port, File catalogue) throws IOException {
        this.catalogue = catalogue;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/banners/", exchange -> banners(exchange));
        server.createContext("/api/event/", exchange -> event(exchange));
        server.createContext("/banners/", exchange -> image(exchange));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void banners(HttpExchange exchange) throws IOException {
        Matcher appId = APP_ID.matcher(body(exchange));
        if (!appId.find()) {
            send(exchange, 400, null);
            return;
        }
        List<String> queue = new ArrayList<>();
        for (String line : Files.readAllLines(catalogue.toPath())) {
            Matcher app = APP.matcher(line);
            if (app.find() && !app.group(1).equals(appId.group(1))) {
                queue.add(line.trim().replaceAll(",$", ""));
            }
        }
        if (queue.isEmpty()) {
            send(exchange, 204, null);
            return;
        }
        send(exchange, 200, ("{\"queue\":[" + String.join(",", queue) + "]}").getBytes(StandardCharsets.UTF_8));
    }

    private void event(HttpExchange exchange) throws IOException {
        String event = body(exchange);
        System.out.println("BannerServer event: " + event);
        events.add(event);
        send(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        String name = new File(exchange.getRequestURI().getPath()).getName();
        File file = new File(catalogue.getParentFile(), name);
        send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        File catalogue = new File(args.length > 1 ? args[1] : "stubs/bannerserver/banners/catalogue.json");
        BannerServer server = new BannerServer(Integer.parseInt(args[0]), catalogue);
        System.out.println("BannerServer listening on 127.0.0.1:" + server.getPort() + ", catalogue " + catalogue);
    }
}
