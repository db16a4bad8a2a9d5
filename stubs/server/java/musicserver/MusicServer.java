// Music server stand-in (stubs/server): a small stand-in for the app's music server, used by the
// app's tests (started in-process) and by the README's start command. JDK only (com.sun.net.httpserver).
//
//   musicserver.MusicServer [port]      (port 0 = any free port; default 8080; see the README)
//
// Every API call is a form POST (method_name, page, ...) to any path that is not /media/...; the
// answer is {"ONLINE_MP3": ...} as the app's tasks parse it. GET /media/<file> serves stubs/server/media.
// Settings (system properties): musicserver.port (default 8080), musicserver.host (default
// 127.0.0.1), musicserver.dir (default stubs/server, found from the working directory or the class
// location), musicserver.pageSize (default 5), musicserver.verbose (log each call; main turns it on).
package musicserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MusicServer {
    /** Rows in one page of every paged list. */
    public static final int PAGE_SIZE = Integer.getInteger("musicserver.pageSize", 5);
    /** Rows in the home answer's latest artists, latest albums and trending songs. */
    public static final int HOME_ROWS = 5;
    public static final String DATA_FILE = "data/catalogue.txt";

    private final Path dir;
    private final HttpServer http;
    private final ExecutorService pool;
    private final boolean verbose = Boolean.getBoolean("musicserver.verbose");
    private Catalogue catalogue;
    private Api api;

    private MusicServer(Path dir, int port) throws IOException {
        this.dir = dir;
        load();
        String host = System.getProperty("musicserver.host", "127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "musicserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) with the catalogue from the data folder. */
    public static MusicServer start(int port) {
        try {
            return new MusicServer(findDir(), port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        if (System.getProperty("musicserver.verbose") == null) System.setProperty("musicserver.verbose", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("musicserver.port", 8080);
        MusicServer server = start(port);
        System.out.println("Music server stand-in at " + server.url() + " (data: " + server.dir + ")");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT/" */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public Path dir() {
        return dir;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Sets the app_details record; message is both the update message and msg (the release note). */
    public synchronized void setVersion(String versionCode, boolean updateEnabled, String message) {
        catalogue.versionCode = versionCode;
        catalogue.updateEnabled = updateEnabled;
        catalogue.updateMessage = message;
        catalogue.releaseNote = message;
    }

    /** Makes user_rating answer this user_rate for every song and user. */
    public synchronized void setUserRate(String userRate) {
        catalogue.userRateAnswer = userRate;
    }

    /** Recorded song reports, oldest first, each "songId|userId|report". */
    public synchronized List<String> reports() {
        return new ArrayList<>(catalogue.reports);
    }

    /** Recorded suggestions, oldest first, each "userId|name|email|suggestion". */
    public synchronized List<String> suggestions() {
        return new ArrayList<>(catalogue.suggestions);
    }

    /** The user's current profile: name, email, phone, password (null for an unknown user). */
    public synchronized Map<String, String> profile(String userId) {
        Catalogue.User u = catalogue.users.get(userId);
        if (u == null) return null;
        Map<String, String> p = new LinkedHashMap<>();
        p.put("name", u.name);
        p.put("email", u.email);
        p.put("phone", u.phone);
        p.put("password", u.password);
        return p;
    }

    private void load() {
        try {
            catalogue = Catalogue.load(dir.resolve(DATA_FILE));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        api = new Api(catalogue, PAGE_SIZE, HOME_ROWS);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/media/")) {
                media(ex, path.substring("/media/".length()));
                return;
            }
            Map<String, String> form = new LinkedHashMap<>();
            try (InputStream in = ex.getRequestBody()) {
                parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), form);
            }
            String json;
            synchronized (this) {
                json = Json.write(api.answer(form, base(ex)));
            }
            if (verbose) System.out.println(ex.getRequestMethod() + " " + form + " -> " + abbreviate(json));
            send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            String json = Json.write(Json.obj("ONLINE_MP3", List.of(Json.obj("success", "0", "msg", "Server error: " + e))));
            send(ex, 500, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String raw, Map<String, String> form) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                form.put(key, value);
            }
        }
    }

    /** "http://HOST:PORT/" as the client addressed us, so media URLs work on any port or address. */
    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || !host.matches("[A-Za-z0-9.\\-:\\[\\]]+")) host = "127.0.0.1:" + port();
        return "http://" + host + "/";
    }

    private void media(HttpExchange ex, String name) throws IOException {
        Path file = dir.resolve("media").resolve(name.isEmpty() ? "." : name).normalize();
        if (name.contains("/") || name.contains("\\") || name.startsWith(".") || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain; charset=utf-8", ("No media file " + name + "\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        String type = contentType(name);
        send(ex, 200, type, bytes);
    }

    static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String abbreviate(String s) {
        return s.length() <= 160 ? s : s.substring(0, 160) + "...";
    }

    // ---- data folder ----

    /**
     * The folder holding data/ and media/: system property musicserver.dir, else stubs/server under
     * the working directory (or one of its parents), else found from where this class was loaded.
     */
    static Path findDir() {
        String prop = System.getProperty("musicserver.dir");
        if (prop != null && !prop.trim().isEmpty()) {
            Path p = Paths.get(prop).toAbsolutePath().normalize();
            if (!Files.isRegularFile(p.resolve(DATA_FILE))) {
                throw new IllegalStateException("musicserver.dir=" + p + " has no " + DATA_FILE);
            }
            return p;
        }
        Path found = searchUp(Paths.get("").toAbsolutePath());
        if (found == null) {
            try {
                Path classes = Paths.get(MusicServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                found = searchUp(classes.toAbsolutePath());
            } catch (URISyntaxException | RuntimeException e) {
                // no usable class location; fall through
            }
        }
        if (found == null) {
            throw new IllegalStateException("Cannot find stubs/server/" + DATA_FILE
                    + "; run from the project folder or set -Dmusicserver.dir=PATH/stubs/server");
        }
        return found;
    }

    private static Path searchUp(Path start) {
        for (Path d = start; d != null; d = d.getParent()) {
            if (Files.isRegularFile(d.resolve("stubs/server").resolve(DATA_FILE))) return d.resolve("stubs/server").normalize();
            if (Files.isRegularFile(d.resolve(DATA_FILE)) && Files.isDirectory(d.resolve("media"))) return d.normalize();
        }
        return null;
    }
}
