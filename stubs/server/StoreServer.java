// Stand-in for the store's servers (store.example, auth.example, store-mirror.example), for running and testing the app here; not the real service.
import com.sun.net.httpserver.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.zip.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

/**
 * One HTTPS server on 127.0.0.1:443 (or the port given as first argument) that answers by Host
 * header. Seed data is in stubs/server/data; on start each seed file is copied to
 * target/stub-state unless already there. Every request reads the state files again, so tests
 * may edit them between requests, and counters are written back there. APKs (built with aapt)
 * and plugin zips are made in target/stub-apk.
 */
public class StoreServer {
    static final Path SEED = Paths.get("stubs/server/data"), STATE = Paths.get("target/stub-state"),
            FILES = Paths.get("target/stub-apk"), BUILTIN = Paths.get("src/main/assets/catalog.json"),
            KEY = Paths.get("target/tls/server.p12");
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final Set<String> BUILT = new HashSet<>(); // file names made in FILES by this run
    static final SecureRandom RANDOM = new SecureRandom();

    record Reply(int code, String type, byte[] body, Map<String, String> headers) {}

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        if (!Files.exists(KEY)) {
            System.err.println("missing " + KEY + ": run `mvn -q generate-test-resources` first");
            System.exit(1);
        }
        Files.createDirectories(STATE); Files.createDirectories(FILES);
        try (DirectoryStream<Path> seeds = Files.newDirectoryStream(SEED, "*.json")) {
            for (Path p : seeds) if (!Files.exists(STATE.resolve(p.getFileName()))) Files.copy(p, STATE.resolve(p.getFileName()));
        }
        ensureFiles(); // builds every APK / zip afresh: BUILT starts empty
        System.out.println("made " + BUILT.size() + " files in " + FILES);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", StoreServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("StoreServer ready"); System.out.flush();
    }

    static SSLContext tls() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEY)) { keys.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ctx = SSLContext.getInstance("TLS"); ctx.init(kmf.getKeyManagers(), null, null); return ctx;
    }

    // ---- HTTP plumbing

    static void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            Map<String, String> body = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String range = ex.getRequestHeaders().getFirst("Range");
            synchronized (StoreServer.class) {
                r = switch (host) {
                    case "store.example" -> store(method, path, query, body, range);
                    case "auth.example" -> auth(path, query);
                    case "store-mirror.example" -> mirror(method, path, query, body);
                    default -> notFound();
                };
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = json(500, Map.of("ok", false));
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        r.headers().forEach(ex.getResponseHeaders()::set);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(r.body().length));
            ex.sendResponseHeaders(r.code(), -1);
        } else {
            ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
            try (OutputStream out = ex.getResponseBody()) { out.write(r.body()); }
        }
        ex.close();
    }

    /** Parses a=1&b=2 (query string or form body); the `_` cache buster is dropped. */
    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (!k.equals("_")) m.put(k, v);
        }
        return m;
    }

    static Reply json(int code, Object value) {
        return new Reply(code, "application/json; charset=UTF-8", write(value).getBytes(StandardCharsets.UTF_8), Map.of());
    }
    static Reply json(Object value) { return json(200, value); }
    static Reply notFound() { return json(404, Map.of("ok", false, "error", "not found")); }
    static Reply bad() { return json(400, Map.of("ok", false)); }

    // ---- store.example

    static Reply store(String method, String path, Map<String, String> q, Map<String, String> form, String range) throws Exception {
        switch (path) {
            case "/update/catalog.json": return json(read("catalog.json"));
            case "/update/featured.json": return json(read("featured.json"));
            case "/update/names.json": return json(read("names.json"));
            case "/update/apps.json": return json(apps());
            case "/feed.php": return json(feed());
            case "/dl.php": return dl(q);
            case "/rate.php": return rate(q);
            case "/upload.php": return method.equals("POST") ? upload(form) : bad();
            default: break;
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/update/apk/") || path.startsWith("/plugins/")) {
            ensureFiles();
            return BUILT.contains(name) ? file(name, range) : notFound();
        }
        if (path.startsWith("/update/icons/") && name.endsWith(".png")) {
            Map<String, Object> info = info(name.substring(0, name.length() - 4));
            return info == null ? notFound() : png(color(info.get("color")), 96, 96, false);
        }
        if (path.startsWith("/update/shots/")) {
            for (Map.Entry<String, Object> e : obj(read("apps.json")).entrySet())
                for (Object shot : list(obj(e.getValue()).get("shots")))
                    if (URI.create(str(shot)).getPath().equals(path)) {
                        Map<String, Object> info = info(e.getKey());
                        return png(color(info == null ? null : info.get("color")), 360, 640, true);
                    }
        }
        return notFound();
    }

    /** apps.json with sha256 and size of the APK actually served for each entry. */
    static Object apps() throws Exception {
        ensureFiles();
        Map<String, Object> apps = obj(read("apps.json"));
        for (Object o : apps.values()) {
            Map<String, Object> a = obj(o);
            String file = fileOf(a);
            if (!BUILT.contains(file)) continue;
            byte[] bytes = Files.readAllBytes(FILES.resolve(file));
            a.put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)));
            a.put("size", (long) bytes.length);
        }
        return apps;
    }

    /** feed.json with the size of each served APK / zip filled in. */
    static Object feed() throws Exception {
        ensureFiles();
        Map<String, Object> feed = obj(read("feed.json"));
        for (String part : List.of("plugins", "apps"))
            for (Object item : list(feed.get(part)))
                if (BUILT.contains(fileOf(obj(item)))) obj(item).put("size", Files.size(FILES.resolve(fileOf(obj(item)))));
        return feed;
    }

    static Reply dl(Map<String, String> q) throws Exception {
        String k = q.getOrDefault("k", "");
        if (!k.isEmpty()) return json(map("ok", true, "n", bump("counters.json", k)));
        return "1".equals(q.get("all")) ? json(map("n", read("counters.json"))) : bad();
    }

    static Reply rate(Map<String, String> q) throws Exception {
        if ("1".equals(q.get("all"))) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : obj(read("votes.json")).entrySet()) {
                long[] d = new long[5];
                long n = 0, sum = 0;
                for (Object v : list(e.getValue())) {
                    int stars = (int) num(v);
                    if (stars < 1 || stars > 5) continue;
                    d[stars - 1]++; n++; sum += stars;
                }
                List<Object> dist = new ArrayList<>();
                for (long c : d) dist.add(c);
                out.put(e.getKey(), map("a", n == 0 ? 0.0 : Math.round(sum * 10.0 / n) / 10.0, "n", n, "d", dist));
            }
            return json(out);
        }
        String k = q.getOrDefault("dl", "");
        if (k.isEmpty()) return bad();
        bump("rate-dl.json", k);
        return json(map("ok", true));
    }

    static Reply upload(Map<String, String> form) throws Exception {
        Map<String, Object> admin = obj(read("admin.json"));
        String token = form.getOrDefault("token", "");
        if (token.isEmpty() || !token.equals(str(admin.get("token")))) return json(403, map("ok", false));
        switch (form.getOrDefault("a", "")) {
            case "rev_list":
                return json(map("items", list(admin.get("reviews")).stream().filter(r -> Boolean.TRUE.equals(obj(r).get("pending"))).toList()));
            case "stats":
                return json(map("unread", list(admin.get("messages")).stream().filter(m -> Boolean.FALSE.equals(obj(m).get("read"))).count()));
            default: return bad();
        }
    }

    /** Serves a made file; `Range: bytes=N-` (or N-M) gives 206 with only that part. */
    static Reply file(String name, String range) throws Exception {
        Path p = FILES.resolve(name);
        byte[] all = Files.readAllBytes(p);
        Map<String, String> h = new LinkedHashMap<>();
        h.put("Accept-Ranges", "bytes");
        h.put("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                ZonedDateTime.ofInstant(Files.getLastModifiedTime(p).toInstant(), ZoneOffset.UTC)));
        String type = name.endsWith(".zip") ? "application/zip" : "application/vnd.android.package-archive";
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        if (m == null || !m.matches()) return new Reply(200, type, all, h);
        long start = Long.parseLong(m.group(1));
        long end = m.group(2).isEmpty() ? all.length - 1 : Math.min(Long.parseLong(m.group(2)), all.length - 1);
        if (start >= all.length || start > end) {
            h.put("Content-Range", "bytes */" + all.length);
            return new Reply(416, type, new byte[0], h);
        }
        h.put("Content-Range", "bytes " + start + "-" + end + "/" + all.length);
        return new Reply(206, type, Arrays.copyOfRange(all, (int) start, (int) end + 1), h);
    }

    static Reply png(Color color, int w, int h, boolean screen) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color); g.fillRect(0, 0, w, h);
        // a screenshot gets a lighter title bar, so it looks like one
        if (screen) { g.setColor(color.brighter().brighter()); g.fillRect(0, 0, w, h / 10); }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray(), Map.of());
    }

    /** Package, display name and color of a key / package / feed id / plugin id, or null if unknown. */
    static Map<String, Object> info(String ref) throws Exception {
        List<Object> catalogs = new ArrayList<>(list(read("catalog.json")));
        catalogs.addAll(list(parse(Files.readString(BUILTIN))));
        for (Object o : catalogs) {
            Map<String, Object> a = obj(o);
            if (ref.equals(a.get("key")) || ref.equals(a.get("package")))
                return map("package", a.getOrDefault("package", a.get("key")), "name", a.getOrDefault("name", a.get("key")), "color", a.get("color"));
        }
        Map<String, Object> feed = obj(read("feed.json"));
        for (String part : List.of("apps", "plugins"))
            for (Object o : list(feed.get(part))) {
                Map<String, Object> a = obj(o);
                if (ref.equals(a.get("id")) || ref.equals(a.get("package")))
                    return map("package", a.getOrDefault("package", a.get("id")), "name", label(a), "color", a.get("color"));
            }
        return null;
    }

    static String label(Map<String, Object> feedItem) {
        String name = str(obj(obj(feedItem.get("i18n")).get("en")).get("name"));
        name = name == null ? "" : name.replaceFirst("^[^\\p{L}\\p{N}]+", "").trim();
        return name.isEmpty() ? str(feedItem.get("id")) : name;
    }

    static Color color(Object hex) {
        String s = hex == null ? "" : str(hex).replace("#", "");
        return s.length() < 6 ? Color.GRAY : new Color(Integer.parseInt(s.substring(s.length() - 6), 16));
    }

    // ---- files served: APKs from aapt, plugin zips

    /** Makes every APK / zip named in apps.json and feed.json that this run has not made yet. */
    static void ensureFiles() throws Exception {
        for (Map.Entry<String, Object> e : obj(read("apps.json")).entrySet()) {
            Map<String, Object> a = obj(e.getValue()), info = info(e.getKey());
            String pkg = info != null ? str(info.get("package")) : "com.fenvalix." + e.getKey();
            apk(fileOf(a), pkg, info != null ? str(info.get("name")) : e.getKey(), str(a.get("version")));
        }
        Map<String, Object> feed = obj(read("feed.json"));
        for (Object o : list(feed.get("apps"))) apk(fileOf(obj(o)), str(obj(o).get("package")), label(obj(o)), str(obj(o).get("version")));
        for (Object o : list(feed.get("plugins"))) zip(fileOf(obj(o)), obj(o));
    }

    /** The served file name of an entry's url ("Ultimate Pack.zip"), or null. */
    static String fileOf(Map<String, Object> item) {
        String url = str(item.get("url"));
        if (url == null || url.isEmpty()) return null;
        String path = URI.create(url).getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.isEmpty() || name.startsWith(".") ? null : name;
    }

    static void apk(String file, String pkg, String label, String version) throws Exception {
        if (file == null || BUILT.contains(file) || pkg == null || version == null) return;
        Path dir = Files.createTempDirectory("stub-apk"), manifest = dir.resolve("AndroidManifest.xml");
        Files.writeString(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + xml(pkg) + "\" android:versionCode=\"" + versionCode(version) + "\""
                + " android:versionName=\"" + xml(version) + "\"><application android:label=\"" + xml(label) + "\"/></manifest>\n");
        try {
            Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.toString(), "-I", FRAMEWORK,
                    "-F", FILES.resolve(file).toString()).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("aapt failed for " + file + ": " + out);
        } finally {
            Files.deleteIfExists(manifest);
            Files.deleteIfExists(dir);
        }
        BUILT.add(file);
    }

    /** "2.1" -> 20100, "1.10.3" -> 11003. */
    static long versionCode(String version) {
        String[] parts = (version + ".0.0").split("\\.");
        long code = 0;
        for (int i = 0; i < 3; i++) code = code * 100 + num(parts[i].replaceAll("\\D", ""));
        return Math.max(1, code);
    }

    static String xml(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); }

    static void zip(String file, Map<String, Object> plugin) throws Exception {
        if (file == null || BUILT.contains(file)) return;
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(FILES.resolve(file)))) {
            Map<String, Object> entries = map("plugin.json", write(map("id", plugin.get("id"), "version", plugin.get("version"))),
                    "README.txt", label(plugin) + " " + plugin.get("version") + "\n");
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(str(e.getValue()).getBytes(StandardCharsets.UTF_8));
            }
        }
        BUILT.add(file);
    }

    // ---- store-mirror.example

    static Reply mirror(String method, String path, Map<String, String> q, Map<String, String> form) throws Exception {
        if (!path.equals("/")) return notFound();
        String id = form.getOrDefault("dl", "");
        if (method.equals("POST") && !id.isEmpty()) return json(map("ok", true, "n", bump("mirror.json", id)));
        return "1".equals(q.get("all")) ? json(map("n", read("mirror.json"))) : bad();
    }

    // ---- auth.example

    static Reply auth(String path, Map<String, String> q) throws Exception {
        if (!path.equals("/oauth.php")) return notFound();
        Map<String, Object> auth = obj(read("auth.json"));
        Map<String, Object> codes = obj(auth.get("codes"));
        auth.put("codes", codes);
        String nonce = q.getOrDefault("nonce", "");
        switch (q.getOrDefault("a", "")) {
            case "status":
                return json(map("required", Boolean.TRUE.equals(auth.get("required"))));
            case "start": {
                if (nonce.isEmpty()) return bad();
                byte[] b = new byte[16];
                RANDOM.nextBytes(b);
                String code = HexFormat.of().formatHex(b); // fresh, random, one use
                codes.put(code, map("nonce", nonce, "used", false));
                save("auth.json", auth);
                return new Reply(302, "text/plain; charset=UTF-8", new byte[0], Map.of("Location", "kodestore://auth?s=" + code));
            }
            case "claim": {
                Map<String, Object> c = obj(codes.get(q.getOrDefault("s", "")));
                if (c.isEmpty() || Boolean.TRUE.equals(c.get("used")) || nonce.isEmpty() || !nonce.equals(c.get("nonce")))
                    return json(map("ok", false));
                c.put("used", true);
                save("auth.json", auth);
                Map<String, Object> out = map("ok", true);
                Map<String, Object> account = obj(auth.get("account"));
                for (String k : List.of("name", "email", "pic", "tok")) out.put(k, account.getOrDefault(k, ""));
                return json(out);
            }
            default: return bad();
        }
    }

    // ---- state files and a small JSON reader / writer

    static Object read(String name) throws Exception { return parse(Files.readString(STATE.resolve(name))); }
    static void save(String name, Object value) throws Exception { Files.writeString(STATE.resolve(name), write(value) + "\n"); }
    /** Raises counter `key` in state file `name` by one; returns the new count. */
    static long bump(String name, String key) throws Exception {
        Map<String, Object> counters = obj(read(name));
        long n = num(counters.get(key)) + 1;
        counters.put(key, n);
        save(name, counters);
        return n;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }
    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }
    static String str(Object o) { return o == null ? null : String.valueOf(o); }
    static long num(Object o) {
        if (o instanceof Number n) return n.longValue();
        try { return o == null ? 0 : Long.parseLong(o.toString()); } catch (NumberFormatException e) { return 0; }
    }

    static Object parse(String s) {
        int[] at = {0};
        Object v = value(s, at);
        skip(s, at);
        if (at[0] != s.length()) throw new IllegalArgumentException("JSON: extra text at " + at[0]);
        return v;
    }
    static void skip(String s, int[] at) { while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) at[0]++; }
    static boolean eat(String s, int[] at, char c) {
        skip(s, at);
        boolean found = at[0] < s.length() && s.charAt(at[0]) == c;
        if (found) at[0]++;
        return found;
    }
    static void expect(String s, int[] at, char c) {
        if (!eat(s, at, c)) throw new IllegalArgumentException("JSON: expected '" + c + "' at " + at[0]);
    }
    static Object value(String s, int[] at) {
        if (eat(s, at, '{')) {
            Map<String, Object> m = new LinkedHashMap<>();
            if (eat(s, at, '}')) return m;
            do { String k = (String) value(s, at); expect(s, at, ':'); m.put(k, value(s, at)); } while (eat(s, at, ','));
            expect(s, at, '}');
            return m;
        }
        if (eat(s, at, '[')) {
            List<Object> l = new ArrayList<>();
            if (eat(s, at, ']')) return l;
            do l.add(value(s, at)); while (eat(s, at, ','));
            expect(s, at, ']');
            return l;
        }
        if (eat(s, at, '"')) {
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(at[0]++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                c = s.charAt(at[0]++);
                if (c == 'u') { b.append((char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16)); at[0] += 4; }
                else b.append("bfnrt".indexOf(c) < 0 ? c : "\b\f\n\r\t".charAt("bfnrt".indexOf(c)));
            }
            return b.toString();
        }
        for (String word : List.of("true", "false", "null"))
            if (s.startsWith(word, at[0])) { at[0] += word.length(); return word.equals("null") ? null : word.equals("true"); }
        Matcher m = Pattern.compile("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?").matcher(s).region(at[0], s.length());
        if (!m.lookingAt()) throw new IllegalArgumentException("JSON: unexpected text at " + at[0]);
        at[0] = m.end();
        return m.group(1) == null && m.group(2) == null ? (Object) Long.parseLong(m.group()) : (Object) Double.parseDouble(m.group());
    }

    static String write(Object v) {
        if (v instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(", ", "{", "}"); // same spacing as the seed files
            m.forEach((k, x) -> j.add(write(String.valueOf(k)) + ": " + write(x)));
            return j.toString();
        }
        if (v instanceof List<?> l) {
            StringJoiner j = new StringJoiner(", ", "[", "]");
            l.forEach(x -> j.add(write(x)));
            return j.toString();
        }
        if (!(v instanceof String s)) return String.valueOf(v); // numbers, booleans, null
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }
}
