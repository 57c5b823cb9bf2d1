package bannerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the xPig banner server, which can't be had here; not part of the plug-ins. It
 * listens on 127.0.0.1 and is reached through the JDK's proxy settings (http.proxyHost and
 * https.proxyHost 127.0.0.1, http.proxyPort and https.proxyPort PORT), so the app keeps its
 * SERVER_URL. The API answers over TLS only (a CONNECT tunnel), with a certificate for
 * banners.example that keytool makes at start; clients trust it through getSslContext().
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
    private final HttpsServer api;
    private final ServerSocket proxy;
    private final SSLContext sslContext;
    private final File catalogue;

    public BannerServer(int port, File catalogue) throws Exception {
        this.catalogue = catalogue;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/banners/", exchange -> image(exchange));
        server.start();
        sslContext = sslContext();
        api = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        api.createContext("/api/banners/", exchange -> banners(exchange));
        api.createContext("/api/event/", exchange -> event(exchange));
        api.start();
        proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(this::accept).start();
    }

    public int getPort() {
        return proxy.getLocalPort();
    }

    /** Trusts the server's own certificate. */
    public SSLContext getSslContext() {
        return sslContext;
    }

    public void stop() throws IOException {
        proxy.close();
        api.stop(0);
        server.stop(0);
    }

    private static SSLContext sslContext() throws Exception {
        File store = File.createTempFile("bannerserver", ".p12");
        store.delete();
        char[] password = "bannerserver".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storepass", new String(password), "-alias", "banners",
                "-keyalg", "RSA", "-validity", "2", "-dname", "CN=banners.example", "-ext", "SAN=dns:banners.example")
                .inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    /** The proxy: CONNECT tunnels to the API, plain requests go to the image server. */
    private void accept() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                new Thread(() -> relay(client)).start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void relay(Socket client) {
        try (Socket target = new Socket()) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int b; !head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n") && (b = in.read()) >= 0; ) {
                head.write(b);
            }
            boolean connect = head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ");
            target.connect(connect ? api.getAddress() : server.getAddress());
            if (connect) {
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else {
                target.getOutputStream().write(head.toByteArray());
            }
            Thread back = new Thread(() -> pipe(target, client));
            back.start();
            pipe(client, target);
            back.join();
        } catch (Exception e) {
            // the client went away
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // one side closed
        }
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

    public static void main(String[] args) throws Exception {
        File catalogue = new File(args.length > 1 ? args[1] : "stubs/bannerserver/banners/catalogue.json");
        BannerServer server = new BannerServer(Integer.parseInt(args[0]), catalogue);
        System.out.println("BannerServer listening on 127.0.0.1:" + server.getPort() + ", catalogue " + catalogue);
    }
}
