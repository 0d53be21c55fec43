/*
 * Stand-in for the streaming site's HTTP server, which is not available here.
 * It is started by the tests (ensureStarted()) and by the README's start command (main),
 * listens on 127.0.0.1 only, and does the real work of the site's API and root files
 * (login sessions, channel list, recordings, playlists, update files) from site-data.json.
 */
package com.velvilor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StreamSiteServer {
    private static final String DEFAULT_ROOT = "http://127.0.0.1:18080/";
    private static StreamSiteServer running;

    private final String root;
    private final JSONObject data;
    private final Set<String> apkNames = new HashSet<>();
    private final Map<String, String> bidUrls = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    private final Map<Integer, String> latestSession = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();
    private final Map<String, Map.Entry<Integer, String>> answers = new ConcurrentHashMap<>();

    private StreamSiteServer(String root, JSONObject data) throws Exception {
        this.root = root;
        this.data = data;
        JSONObject latest = data.getJSONObject("latest");
        for (Iterator<String> it = latest.keys(); it.hasNext(); ) {
            JSONObject app = latest.getJSONObject(it.next());
            apkNames.add(app.optString("name"));
            JSONObject targeted = app.optJSONObject("targeted");
            if (targeted == null) continue;
            for (Iterator<String> t = targeted.keys(); t.hasNext(); ) {
                apkNames.add(targeted.getJSONObject(t.next()).optString("name"));
            }
        }
        // make recording urls absolute in place and remember each one by bid for tv/bid
        JSONObject recordings = data.getJSONObject("recordings");
        for (Iterator<String> c = recordings.keys(); c.hasNext(); ) {
            JSONObject days = recordings.getJSONObject(c.next());
            for (Iterator<String> d = days.keys(); d.hasNext(); ) {
                JSONArray list = days.getJSONArray(d.next());
                for (int i = 0; i < list.length(); i++) {
                    JSONObject r = list.getJSONObject(i);
                    String bid = String.valueOf(r.getInt("bid"));
                    if (!r.isNull("url")) r.put("url", root + r.getString("url"));
                    bidUrls.put(bid, r.isNull("url") ? root + "streams/rec-" + bid + ".m3u8" : r.getString("url"));
                }
            }
        }
    }

    public static synchronized StreamSiteServer ensureStarted() {
        if (running != null) return running;
        String root = System.getProperty("velvilor.root");
        if (root == null) {
            root = DEFAULT_ROOT;
            System.setProperty("velvilor.root", root);
        }
        if (!root.endsWith("/")) root += "/";
        Path file = Path.of(System.getProperty("velvilor.stubs", "stubs"), "site-data.json");
        try {
            StreamSiteServer server = new StreamSiteServer(root, new JSONObject(Files.readString(file)));
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(root).getPort()), 0);
            http.createContext("/", server::handle);
            http.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stream-site-stub");
                t.setDaemon(true);
                return t;
            }));
            http.start();
            running = server;
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("cannot start from " + file, e);
        }
    }

    public String root() {
        return root;
    }

    public List<Map<String, String>> received(String apiPath) {
        List<Map<String, String>> list = received.get(apiPath);
        List<Map<String, String>> copy = new ArrayList<>();
        if (list == null) return copy;
        synchronized (list) {
            for (Map<String, String> m : list) copy.add(new LinkedHashMap<>(m));
        }
        return copy;
    }

    public void reset() {
        sessions.clear();
        latestSession.clear();
        received.clear();
        answers.clear();
    }

    /** For tests: the root file at path answers with this status and body until reset(). */
    public void answer(String path, int status, String body) {
        answers.put(path, Map.entry(status, body));
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println(ensureStarted().root());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            if (path.equals("php/api.php")) api(ex);
            else {
                record(path, new LinkedHashMap<>());
                rootFile(ex, path);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex) throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        String apiPath = params.remove("path");
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (type == null || type.contains("urlencoded")) parseForm(body, params);
        String sid = sessionId(ex);
        if (sid != null) params.put("PHPSESSID", sid);
        if (apiPath == null) {
            send(ex, 404, "text/plain", "no path");
            return;
        }
        record(apiPath, params);

        switch (apiPath) {
            case "user/login_box": login(ex, params.get("code")); break;
            case "user/logout":
                if (sid != null) {
                    Integer uid = sessions.remove(sid);
                    if (uid != null) latestSession.remove(uid, sid);
                }
                send(ex, 200, "text/plain", "ok");
                break;
            case "app/dup": {
                Integer uid = sid == null ? null : sessions.get(sid);
                String latest = uid == null ? null : latestSession.get(uid);
                send(ex, 200, "text/plain", String.valueOf(latest != null && !latest.equals(sid)));
                break;
            }
            case "app/acc": case "user/stats": case "ping_update_app":
                send(ex, 200, "text/plain", "ok");
                break;
            case "pinglist.json": json(ex, data.getJSONArray("pinglist")); break;
            case "tv/on": json(ex, channels()); break;
            case "tv/rec": {
                String cid = String.valueOf(params.get("cid"));
                JSONObject days = data.getJSONObject("recordings").optJSONObject(cid);
                json(ex, new JSONObject().put(cid, days == null ? new JSONObject() : days));
                break;
            }
            case "tv/bid": {
                String url = bidUrls.get(params.get("bid"));
                if (url == null) send(ex, 404, "text/plain", "unknown bid");
                else json(ex, new JSONObject().put("url", url));
                break;
            }
            default: send(ex, 404, "text/plain", "unknown path");
        }
    }

    private void record(String path, Map<String, String> params) {
        received.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<>())).add(params);
    }

    private void login(HttpExchange ex, String code) throws Exception {
        JSONArray accounts = data.getJSONArray("accounts");
        int found = indexOf(accounts, "code", code);
        if (found < 0) {
            send(ex, 401, "text/plain", "wrong code");
            return;
        }
        JSONObject acc = accounts.getJSONObject(found);
        int status = acc.optInt("status", 200);
        if (status == 403) {
            send(ex, 403, "text/plain", "no coverage");
            return;
        }
        int uid = acc.getInt("uid");
        String sid = new BigInteger(130, random).toString(32);
        sessions.put(sid, uid);
        latestSession.put(uid, sid);
        ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; Path=/");
        if (status == 302) {
            ex.getResponseHeaders().set("Location", uid + " " + acc.optString("email"));
            send(ex, 302, null, new byte[0]);
            return;
        }
        String till = acc.optString("sub_till");
        JSONObject out = new JSONObject()
                .put("user", acc.optString("user"))
                .put("uid", uid)
                .put("email", acc.optString("email"))
                .put("sub_till", till)
                .put("paying", !LocalDate.parse(till).isBefore(LocalDate.now()));
        json(ex, out);
    }

    private JSONArray channels() throws Exception {
        JSONArray in = data.getJSONArray("channels");
        JSONArray out = new JSONArray();
        for (int i = 0; i < in.length(); i++) {
            JSONObject c = in.getJSONObject(i);
            out.put(new JSONObject()
                    .put("cid", c.getInt("cid"))
                    .put("name", c.optString("name"))
                    .put("logo", c.optString("logo"))
                    .put("url", root + c.optString("stream"))
                    .put("rec", c.optBoolean("recordings")));
        }
        return out;
    }

    private void rootFile(HttpExchange ex, String path) throws Exception {
        JSONArray channels = data.getJSONArray("channels");
        Map.Entry<Integer, String> given = answers.get(path);
        if (given != null) {
            send(ex, given.getKey(), "application/json", given.getValue());
        } else if (path.equals("latestapk-version-2.json")) {
            json(ex, data.getJSONObject("latest"));
        } else if (path.equals("box_debug.json")) {
            json(ex, data.getJSONObject("debug"));
        } else if (apkNames.contains(path)) {
            send(ex, 200, "application/vnd.android.package-archive", "placeholder apk " + path + "\n");
        } else if (path.startsWith("logos/") && path.endsWith(".png")) {
            int i = indexOf(channels, "logo", path);
            if (i < 0) send(ex, 404, "text/plain", "no logo");
            else send(ex, 200, "image/png", logo(i));
        } else if (path.startsWith("streams/") && path.endsWith(".m3u8")) {
            boolean live = indexOf(channels, "stream", path) >= 0;
            StringBuilder m3u = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < 4; i++) m3u.append("#EXTINF:2.0,\nseg").append(i).append(".ts\n");
            if (!live) m3u.append("#EXT-X-ENDLIST\n");
            send(ex, 200, "application/vnd.apple.mpegurl", m3u.toString());
        } else if (path.startsWith("streams/") && path.endsWith(".ts")) {
            byte[] packet = new byte[188];
            packet[0] = 0x47;
            send(ex, 200, "video/mp2t", packet);
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    private static int indexOf(JSONArray array, String key, String value) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optString(key).equals(value)) return i;
        }
        return -1;
    }

    private static byte[] logo(int index) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((index * 0.29f) % 1f, 0.7f, 0.9f);
        for (int i = 0; i < 256; i++) img.setRGB(i % 16, i / 16, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String sessionId(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("(?:^|;)\\s*PHPSESSID=([^;\\s]+)").matcher(cookie == null ? "" : cookie);
        return m.find() ? m.group(1) : null;
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void json(HttpExchange ex, Object value) throws IOException {
        send(ex, 200, "application/json", value.toString());
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
