/*
 * Stand-in for the app's backend servers: the middleware (channel metadata, nonce, account
 * registration/login, preview codes, channel store), the wall/social service (/ug/), the update
 * server (/v/current), the tracking lookup and tracking server (/trax/), and plain stand-ins for
 * the Facebook Graph /me call and the Street View availability check. It listens on 127.0.0.1 on a
 * free port, all at the root of one address (the client's DefaultOptions.SERVER_BASE_OVERRIDE),
 * and answers from the data in stubs/server/data/ and the state it keeps (see Backend and
 * PROTOCOL.md). For tests, the start command, and by hand:
 * java -cp target/test-classes stubserver.StubServer [port]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public final class StubServer {

    private final Backend backend;
    private HttpServer http;
    private ExecutorService pool;

    /** Loads the data from {@link #defaultDataDir()}. */
    public StubServer() throws IOException {
        this(defaultDataDir());
    }

    public StubServer(File dataDir) throws IOException {
        backend = new Backend(dataDir);
    }

    /** System property stubserver.data, else stubs/server/data under the working or a parent folder. */
    public static File defaultDataDir() {
        String prop = System.getProperty("stubserver.data");
        if (prop != null) return new File(prop);
        File local = new File("stubs/server/data");
        if (local.isDirectory()) return local;
        try {
            File d = new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; d != null; d = d.getParentFile()) {
                if (new File(d, "stubs/server/data").isDirectory()) return new File(d, "stubs/server/data");
            }
        } catch (Exception e) {
            // fall through to the relative folder
        }
        return local;
    }

    /** Starts on a free loopback port. */
    public StubServer start() throws IOException {
        return start(0);
    }

    public synchronized StubServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
        backend.base = baseUrl();
        return this;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            http = null;
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:&lt;port&gt;", the value for DefaultOptions.SERVER_BASE_OVERRIDE. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /**
     * Adds an event (a JSON object shaped like an entry of data/events.json: id, channel, lat, lon,
     * headline, ...), or, for a known id, replaces just the given fields. Either way the event gets
     * a new stamp and reaches the client on its next tracking exchange.
     */
    public void putEvent(String json) {
        backend.putEvent(Json.parseObject(json));
    }

    public boolean removeEvent(String id) {
        return backend.removeEvent(id);
    }

    /** Channel ids the account bound to this trax user name subscribes to (empty if unknown). */
    public long[] subscribedChannels(String traxUsername) {
        return backend.subscribedChannels(traxUsername);
    }

    /** {lat, lon, accuracy} last reported by this trax user name, or null. */
    public double[] lastPosition(String traxUsername) {
        return backend.lastPosition(traxUsername);
    }

    /** {lat, lon} of the test location the data's events are placed around. */
    public double[] testLocation() {
        return backend.testLocation();
    }

    private void serve(HttpExchange ex) throws IOException {
        Backend.Reply r;
        try {
            String path = ex.getRequestURI().getRawPath();
            Backend.Params q = Backend.Params.parse(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!path.equals("/trax/track") && !body.isEmpty()) q.m.putAll(Backend.Params.parse(body.trim()).m);
            r = path.startsWith("/img/") ? image(path) : backend.handle(path, q, body);
        } catch (RuntimeException e) {
            r = new Backend.Reply(500, "text/plain", String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }

    /** /img/rrggbb.png: a plain square of that colour, the placeholder for icons and pictures. */
    private static Backend.Reply image(String path) throws IOException {
        String hex = path.substring(5).replace(".png", "");
        if (!hex.matches("[0-9a-fA-F]{6}")) return new Backend.Reply(404, "text/plain", "not found");
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(Integer.parseInt(hex, 16)).getRGB();
        for (int y = 0; y < 48; y++) for (int x = 0; x < 48; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Backend.Reply(200, "image/png", out.toByteArray());
    }

    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }
}
