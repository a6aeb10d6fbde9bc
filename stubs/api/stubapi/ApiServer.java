// Stand-in for the app's API server (JDK only): answers the app's calls from templates.txt, stores uploads as results.
// It renders no effect: a result is the first uploaded photo (or the template's preview) as sent. `--encrypt [seed]` writes the app's config asset.
package stubapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class ApiServer {
    static final int PAGE = 10;
    static final String[] COLORS = {"#E91E63", "#3F51B5", "#009688", "#FF9800"};
    static final List<String> LOG = new CopyOnWriteArrayList<>();
    static final Map<String, Integer> SEARCHED = new ConcurrentHashMap<>();
    static final List<Tpl> TEMPLATES = new ArrayList<>();
    static final List<Filter> FILTERS = new ArrayList<>();
    static final Path base = Paths.get("stubs/api");
    static final Path results = Paths.get("target/api-results");
    static int port = 8089;
    static int stored;
    static boolean started;

    record Opt(String id, String label, String image) {}
    record Group(String id, String label, String def, List<Opt> options) {}
    record Slot(String title, String desc, int width, int height) {}
    record Text(String key, String def, String max) {}
    record Tpl(String id, String name, String type, String image, List<Slot> slots, List<Group> groups, List<Text> texts) {}
    record Filter(String id, String name, String image) {}

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("--encrypt")) {
            encrypt(args.length > 1 ? args[1] : null);
            return;
        }
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stand-in API on http://localhost:" + port + "/api/");
    }

    /** Starts the server on 8089 once in this JVM; a port already taken means a server is up. */
    public static synchronized void startOnce() throws IOException {
        if (started) {
            return;
        }
        started = true;
        try {
            start(8089);
        } catch (BindException e) {
            // another server already answers on 8089
        }
    }

    public static List<String> requests() {
        return new ArrayList<>(LOG);
    }

    public static void clearRequests() {
        LOG.clear();
    }

    public static Path resultsDir() {
        return results;
    }

    static void start(int p) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), p), 0);
        port = p;
        Files.createDirectories(results);
        load(Files.readAllLines(base.resolve("templates.txt"), StandardCharsets.UTF_8));
        server.createContext("/", ApiServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-api");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    static void load(List<String> lines) {
        TEMPLATES.clear();
        FILTERS.clear();
        Tpl t = null;
        Group g = null;
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.trim().split("\\|", -1);
            switch (f[0]) {
                case "T" -> TEMPLATES.add(t = new Tpl(f[1], f[2], f[3], f[4], new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
                case "P" -> t.slots().add(new Slot(f[1], f[2], Integer.parseInt(f[3]), Integer.parseInt(f[4])));
                case "E" -> t.groups().add(g = new Group(f[1], f[2], f[3], new ArrayList<>()));
                case "O" -> g.options().add(new Opt(f[1], f[2], f[3]));
                case "X" -> t.texts().add(new Text(f[1], f[2], f[3]));
                case "F" -> FILTERS.add(new Filter(f[1], f[2], f[3]));
                default -> throw new IllegalArgumentException("bad line in templates.txt: " + line);
            }
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            LOG.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/img/")) {
                file(ex, base.resolve("img"), path.substring(5));
            } else if (path.startsWith("/results/")) {
                file(ex, results, path.substring(9));
            } else {
                String[] seg = path.split("/");
                String action = seg.length == 4 && seg[1].equals("api") ? seg[3] : "";
                api(ex, ex.getRequestMethod() + " " + action, query(ex.getRequestURI().getRawQuery()), body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, map("error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    static void api(HttpExchange ex, String call, Map<String, String> q, byte[] body) throws Exception {
        int page = Math.max(1, q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1);
        if (call.equals("GET templates") && q.containsKey("search")) {
            String text = q.get("search").trim().toLowerCase(Locale.ROOT);
            if (page == 1) {
                SEARCHED.merge(text, 1, Integer::sum);
            }
            send(ex, 200, map("items", page(search(text), page)));
        } else if (call.equals("GET templates") && "top".equals(q.get("type"))) {
            send(ex, 200, map("items", page(TEMPLATES, page)));
        } else if (call.equals("GET get") && "1".equals(q.get("topSearches"))) {
            send(ex, 200, map("items", cloud()));
        } else if (call.equals("GET template")) {
            Tpl t = template(q.get("template"));
            if (t == null) {
                send(ex, 404, map("error", "unknown template"));
            } else {
                send(ex, 200, map("items", List.of(full(t))));
            }
        } else if (call.equals("GET filters") && "templates".equals(q.get("do"))) {
            List<Object> list = new ArrayList<>();
            for (Filter f : FILTERS) {
                list.add(map("id", f.id(), "name", f.name(), "image", img(f.image())));
            }
            send(ex, 200, map("list_filters", list));
        } else if (call.equals("POST filters") && "submit".equals(q.get("do"))) {
            byte[] image = multipart(body, ex.getRequestHeaders().getFirst("Content-Type")).get("image");
            if (FILTERS.stream().noneMatch(f -> f.id().equals(q.get("filter")))) {
                send(ex, 404, map("error", "unknown filter"));
            } else if (image == null) {
                send(ex, 400, map("error", "no image"));
            } else {
                send(ex, 200, map("result_url", store(image, "jpg")));
            }
        } else if (call.equals("POST submit")) {
            Tpl t = template(q.get("template"));
            if (t == null) {
                send(ex, 404, map("error", "unknown template"));
                return;
            }
            Map<String, byte[]> parts = multipart(body, ex.getRequestHeaders().getFirst("Content-Type"));
            byte[] image = null;
            String ext = "jpg";
            for (Slot s : t.slots()) {
                image = image != null ? image : parts.get("photo_" + s.title());
            }
            if (t.slots().isEmpty()) {
                image = Files.readAllBytes(base.resolve("img").resolve(t.image()));
                ext = t.image().substring(t.image().lastIndexOf('.') + 1);
            }
            if (image == null) {
                send(ex, 400, map("error", "no photo"));
            } else {
                send(ex, 200, map("result_url", store(image, ext)));
            }
        } else {
            send(ex, 404, map("error", "unknown action"));
        }
    }

    static Tpl template(String id) {
        return TEMPLATES.stream().filter(t -> t.id().equals(id)).findFirst().orElse(null);
    }

    static List<Tpl> search(String text) {
        return TEMPLATES.stream().filter(t -> t.name().toLowerCase(Locale.ROOT).contains(text)).toList();
    }

    static List<Object> page(List<Tpl> list, int page) {
        List<Object> items = new ArrayList<>();
        for (int i = (page - 1) * PAGE; i < Math.min(list.size(), page * PAGE); i++) {
            Tpl t = list.get(i);
            items.add(map("id", t.id(), "name", t.name(), "image", img(t.image()),
                    "text_custom", t.texts().isEmpty() ? "no" : "yes", "photo_count", "" + t.slots().size()));
        }
        return items;
    }

    static Map<String, Object> full(Tpl t) {
        List<Object> photos = new ArrayList<>();
        List<Object> effects = new ArrayList<>();
        List<Object> texts = new ArrayList<>();
        for (Slot s : t.slots()) {
            photos.add(map("title", s.title(), "description", s.desc(), "width", s.width(), "height", s.height()));
        }
        for (Group g : t.groups()) {
            List<Object> options = new ArrayList<>();
            for (Opt o : g.options()) {
                options.add(map("label", o.label(), "id", o.id(), "image", o.image().isEmpty() ? "" : img(o.image())));
            }
            effects.add(map("label", g.label(), "default", g.def(), "id", g.id(), "options", options));
        }
        for (Text x : t.texts()) {
            texts.add(map("text_default", x.def(), "max_length", x.max(), "key", x.key()));
        }
        return map("name", t.name(), "id", t.id(), "type", t.type(), "image", img(t.image()), "photos", photos,
                "photo_count", "" + t.slots().size(), "effects", effects, "texts", texts);
    }

    /** The tag cloud: words of the names (3+ letters), ranked by how many templates a search for each finds. */
    static List<Object> cloud() throws Exception {
        Map<String, Integer> counts = new TreeMap<>();
        for (Tpl t : TEMPLATES) {
            for (String w : t.name().toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
                if (w.length() >= 3) {
                    counts.put(w, search(w).size());
                }
            }
        }
        List<String> words = new ArrayList<>(counts.keySet());
        words.sort((a, b) -> counts.get(b) - counts.get(a));
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < Math.min(10, words.size()); i++) {
            String w = words.get(i);
            int n = counts.get(w);
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(w.getBytes(StandardCharsets.UTF_8)));
            items.add(map("expression", w, "nb_results", "" + n, "counter", "" + SEARCHED.getOrDefault(w, 0),
                    "rank", "" + (i + 1), "hash", hash, "font_size", "" + (12 + 4 * Math.min(n, 6)),
                    "font_color", COLORS[i % COLORS.length]));
        }
        return items;
    }

    static String img(String file) {
        return "http://localhost:" + port + "/img/" + file;
    }

    static synchronized String store(byte[] data, String ext) throws IOException {
        String name;
        do {
            name = "r" + (++stored) + "." + ext;
        } while (Files.exists(results.resolve(name)));
        Files.write(results.resolve(name), data);
        return "http://localhost:" + port + "/results/" + name;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** multipart/form-data parts by field name, values as raw bytes. */
    static Map<String, byte[]> multipart(byte[] body, String type) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!b.find()) {
            return parts;
        }
        byte[] delim = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        Pattern name = Pattern.compile("(?i)\\bname=\"([^\"]*)\"");
        int pos = indexOf(data, delim, 0);
        while (pos >= 0 && pos + delim.length + 2 <= data.length && data[pos + delim.length] != '-') {
            int start = pos + delim.length + 2;
            int next = indexOf(data, delim, start);
            int head = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || head < 0 || head > next) {
                break;
            }
            Matcher m = name.matcher(new String(data, start, head - start, StandardCharsets.ISO_8859_1));
            if (m.find()) {
                String field = new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                parts.put(field, Arrays.copyOfRange(data, head + 4, next));
            }
            pos = next;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static void file(HttpExchange ex, Path dir, String name) throws IOException {
        Path p = dir.resolve(name);
        if (!name.matches("[\\w.-]+") || name.startsWith(".") || !Files.isRegularFile(p)) {
            send(ex, 404, map("error", "not found"));
            return;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = switch (ext) {
            case "png" -> "image/png";
            case "gif" -> "image/gif";
            case "jpg", "jpeg" -> "image/jpeg";
            default -> "application/octet-stream";
        };
        send(ex, 200, type, Files.readAllBytes(p));
    }

    static void send(HttpExchange ex, int code, Map<String, Object> answer) throws IOException {
        send(ex, code, "application/json; charset=utf-8", json(answer).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        ex.getResponseBody().write(data);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static String json(Object o) {
        if (o instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, v) -> j.add(json(k) + ":" + json(v)));
            return j.toString();
        }
        if (o instanceof List<?> l) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            l.forEach(v -> j.add(json(v)));
            return j.toString();
        }
        if (o instanceof Number) {
            return o.toString();
        }
        StringBuilder s = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) {
            if (c == '"' || c == '\\') {
                s.append('\\').append(c);
            } else if (c < 0x20) {
                s.append(String.format("\\u%04x", (int) c));
            } else {
                s.append(c);
            }
        }
        return s.append('"').toString();
    }

    /** Writes src/main/assets/files/mxpro: hex of config.txt AES-encrypted with the key the app derives from the seed. */
    static void encrypt(String seed) throws Exception {
        if (seed == null) {
            String xml = Files.readString(Paths.get("src/main/res/values/strings.xml"));
            Matcher m = Pattern.compile("name=\"google_interstitial\"[^>]*>([^<]*)<").matcher(xml);
            if (!m.find()) {
                throw new IllegalStateException("no google_interstitial in strings.xml: give the seed as argument");
            }
            seed = m.group(1).trim();
        }
        String text = Files.readString(base.resolve("config.txt")).replaceAll("\n+$", "");
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        sr.setSeed(seed.getBytes(StandardCharsets.UTF_8));
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        kg.init(128, sr);
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kg.generateKey().getEncoded(), "AES"));
        byte[] enc = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        Path out = Paths.get("src/main/assets/files/mxpro");
        Files.createDirectories(out.getParent());
        Files.writeString(out, HexFormat.of().formatHex(enc));
        System.out.println("wrote " + out + " (" + text.split("\n").length + " values)");
    }
}
