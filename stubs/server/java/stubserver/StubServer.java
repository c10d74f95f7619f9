/*
 * Stand-in for the app's servers (stubs/server). One HTTP server on a loopback port answers the calls of every
 * API group of the app, computing each answer from the request and from the seed data in stubs/server/data,
 * and keeps what clients change (recordings, rules, play positions, favourites, carts...) while it runs.
 * With the system property privirel.server set to this server's URL, the app sends https://some.host/path/
 * to <server>/some.host/path/, so the first path segment (the original host) tells the API groups apart.
 * Every request is logged on one line with what was computed for it.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StubServer {
    /** Original host name (pattern) to API group; "news" and "activate" are paths from the server root. */
    private static final String[][] GROUPS = {
            {"android-integrity-api.*", "integrity"}, {"user-account-api.*|activate", "account"},
            {"user-prefs-api.*", "prefs"}, {"watchable-api.*", "watchable"}, {"view-api.*|news", "view"},
            {"epg-api.*", "epg"}, {"(.*-)?rest-api\\d?\\..*|test01\\..*", "rest"}, {"(.*-)?auth\\..*", "auth"},
            {"id(-test)?\\..*", "id"}, {"analytics.*", "usage"}, {"partner.*", "partner"},
            {"(qa)?books\\..*", "audiobook"}, {"content\\..*", "content"}, {"license", "drm"}};

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    final Store store;
    private final String base;
    private final HttpServer http;
    private final PrintStream log;
    private final Map<String, Api> apis = new LinkedHashMap<>();

    interface Api {
        Reply handle(Call c) throws Exception;
    }

    private StubServer(int port, Path data, PrintStream log) throws IOException {
        this.log = log;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        store = new Store(data, base);
        Media media = new Media(store);
        apis.put("rest", new Rest(store));
        apis.put("epg", new Epg(store));
        apis.put("view", media);
        apis.put("watchable", media);
        apis.put("prefs", media);
        apis.put("account", new Account(store));
        Auth auth = new Auth(store);
        apis.put("auth", auth);
        apis.put("id", auth);
        Misc misc = new Misc(store);
        for (String g : new String[]{"usage", "partner", "audiobook", "content", "integrity", "drm"}) apis.put(g, misc);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    /** Starts the server on the port (0: a free one), with the seed data of the folder, logging to log. */
    public static StubServer start(int port, Path data, PrintStream log) throws IOException {
        return new StubServer(port, data, log);
    }

    /** The URL to set as privirel.server, e.g. http://127.0.0.1:8080/ */
    public String url() {
        return base;
    }

    public void stop() {
        http.stop(0);
    }

    /** Runs the server alone: [port] [data folder], logging to stdout. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
        StubServer server = start(port, data, System.out);
        System.out.println("stub server at " + server.url() + " (set -Dprivirel.server=" + server.url() + ")");
    }

    private void serve(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        Reply reply;
        try {
            List<String> segs = new ArrayList<>();
            for (String s : raw.split("/")) if (!s.isEmpty()) segs.add(decode(s));
            String host = segs.isEmpty() ? "" : segs.remove(0);
            String group = null;
            for (String[] g : GROUPS) if (host.matches(g[0])) group = group == null ? g[1] : group;
            String prefix = base + host + "/";
            if (!segs.isEmpty() && (segs.get(0).equals("V5") || segs.get(0).equals("lab"))) prefix += segs.remove(0) + "/";
            if (host.equals("news")) {
                segs.add(0, "news");
                prefix = base;
            }
            Call c = new Call(ex, group, host, prefix, segs, query, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Api api = group == null ? null : apis.get(group);
            synchronized (store) {
                reply = api == null ? Reply.error(404, "unknown host " + host) : api.handle(c);
            }
            if (reply == null) reply = Reply.error(404, "no such " + group + " endpoint");
        } catch (Fail f) {
            reply = f.reply;
        } catch (Exception e) {
            reply = Reply.error(500, e.toString());
        }
        log.println(ex.getRequestMethod() + " " + raw + (query != null ? "?" + query : "") + " -> " + reply.status + " " + reply.note);
        reply.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        if (reply.type != null) ex.getResponseHeaders().add("Content-Type", reply.type);
        boolean empty = reply.body.length == 0 || reply.status == 204;
        ex.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        if (!empty) try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
        ex.close();
    }

    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** One request: its group, host, path segments after the host (and V5/ or lab/), query, body and user. */
    static final class Call {
        final String method, group, host, prefix, body;
        final List<String> path;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        private final HttpExchange ex;

        Call(HttpExchange ex, String group, String host, String prefix, List<String> path, String query, String body) {
            this.ex = ex;
            this.method = ex.getRequestMethod();
            this.group = group;
            this.host = host;
            this.prefix = prefix;
            this.path = path;
            this.body = body;
            addParams(query);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) addParams(body);
            else if (body.startsWith("{")) addJson(JsonParser.parseString(body).getAsJsonObject(), true);
        }

        /** Members of a JSON body become parameters; those of a nested object too (e.g. {"credentials":{...}}). */
        private void addJson(JsonObject o, boolean top) {
            o.entrySet().forEach(e -> {
                JsonElement v = e.getValue();
                if (top && v.isJsonObject()) addJson(v.getAsJsonObject(), false);
                if (!v.isJsonNull()) params.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(v.isJsonPrimitive() ? v.getAsString() : v.toString());
            });
        }

        private void addParams(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                String k = decode(i < 0 ? pair : pair.substring(0, i));
                params.computeIfAbsent(k, x -> new ArrayList<>()).add(i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }

        /** The first value of any of the names (query, form or JSON body), or null. */
        String p(String... names) {
            for (String n : names) {
                List<String> v = params.get(n);
                if (v != null && !v.isEmpty()) return v.get(0);
            }
            return null;
        }

        List<String> all(String name) {
            return params.getOrDefault(name, List.of());
        }

        int pi(String name, int def) {
            String v = p(name);
            return v == null || v.isEmpty() ? def : Integer.parseInt(v);
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        /** True when the method matches and the path has these segments ("*" matches any one). */
        boolean is(String method, String... segs) {
            if (!this.method.equals(method) || path.size() != segs.length) return false;
            for (int i = 0; i < segs.length; i++) if (!segs[i].equals("*") && !segs[i].equals(path.get(i))) return false;
            return true;
        }

        String seg(int i) {
            return path.get(i);
        }

        String bearer() {
            String a = header("Authorization");
            return a != null && a.startsWith("Bearer ") ? a.substring(7) : null;
        }
    }

    /** The answer to one request and a note of what was computed, for the log. */
    static final class Reply {
        final int status;
        final String type, note;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body, String note) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.note = note;
        }

        static Reply json(JsonElement e, String note) {
            return new Reply(200, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8), note);
        }

        static Reply text(int status, String type, String text, String note) {
            return new Reply(status, type, text.getBytes(StandardCharsets.UTF_8), note);
        }

        static Reply error(int status, String error) {
            return text(status, "application/json", GSON.toJson(J.o("error", error)), error);
        }

        static Reply done(String note) {
            return new Reply(204, null, new byte[0], note);
        }

        Reply header(String k, String v) {
            headers.put(k, v);
            return this;
        }
    }

    /** Ends a request with the reply (e.g. 401 for a request without a valid token). */
    static final class Fail extends RuntimeException {
        final Reply reply;

        Fail(Reply reply) {
            super(reply.note, null, false, false);
            this.reply = reply;
        }

        Fail(int status, String error) {
            this(Reply.error(status, error));
        }
    }

    /** Small JSON builders. */
    static final class J {
        static JsonObject o(Object... kv) {
            JsonObject o = new JsonObject();
            for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], el(kv[i + 1]));
            return o;
        }

        static JsonArray a(Iterable<?> items) {
            JsonArray a = new JsonArray();
            for (Object i : items) a.add(el(i));
            return a;
        }

        static JsonElement el(Object v) {
            if (v instanceof JsonElement) return (JsonElement) v;
            if (v instanceof Iterable) return a((Iterable<?>) v);
            if (v instanceof Object[]) return a(Arrays.asList((Object[]) v));
            return GSON.toJsonTree(v);
        }

        static String s(JsonObject o, String k) {
            JsonElement e = o.get(k);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        static long l(JsonObject o, String k, long def) {
            JsonElement e = o.get(k);
            return e == null || e.isJsonNull() ? def : e.getAsLong();
        }

        static JsonObject link(String href) {
            return o("href", href);
        }
    }
}
