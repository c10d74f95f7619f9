/*
 * State of the stand-in server (stubs/server): the seed data of stubs/server/data read at start, with every
 * time laid out relative to the start (a programme guide from a day back to two days ahead), and what clients
 * change while it runs: tokens, recordings, wildcard rules, play positions, favourites, carts and purchases.
 */
package stubserver;

import static stubserver.StubServer.J;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Store {
    static final ZoneId HELSINKI = ZoneId.of("Europe/Helsinki");
    static final long MIN = 60_000L, HOUR = 60 * MIN, DAY = 24 * HOUR;

    final String base;
    final long started = System.currentTimeMillis();
    final JsonObject catchup, watchables, pages, bulletins, products;
    final List<JsonObject> channels = new ArrayList<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Session> tokens = new HashMap<>();
    final Map<String, User> refreshTokens = new HashMap<>();
    /** The programme guide, all channels, in start order; programmes holds also older recorded ones. */
    final List<Prog> schedule = new ArrayList<>();
    final Map<Long, Prog> programmes = new LinkedHashMap<>();
    private long serial = 500_000;

    static final class Session {
        final User user;
        final long expires;

        Session(User user, long expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    /** A seed account and what its user changed. */
    static final class User {
        final JsonObject seed;
        final String name;
        final List<JsonObject> folders = new ArrayList<>();
        final Map<Long, Rec> recs = new LinkedHashMap<>();
        final Map<Long, Rule> rules = new LinkedHashMap<>();
        /** Key: type + "-" + id. */
        final Map<String, JsonObject> positions = new LinkedHashMap<>();
        /** Key: type + "/" + id. */
        final Set<String> favorites = new LinkedHashSet<>();
        final List<JsonObject> coupons = new ArrayList<>();
        final Map<Long, JsonObject> carts = new LinkedHashMap<>();
        final List<JsonObject> purchases = new ArrayList<>();

        User(JsonObject seed) {
            this.seed = seed;
            this.name = J.s(seed, "username");
        }

        boolean netpvr() {
            return seed.has("netpvr");
        }
    }

    static boolean hasService(User u, String type) {
        if (u == null) return false;
        for (JsonElement s : u.seed.getAsJsonArray("services")) if (J.s(s.getAsJsonObject(), "type").equals(type)) return true;
        return false;
    }

    /** A programme of the guide (or an older one that a seed recording holds). */
    static final class Prog {
        long id, start, end;
        int channel;
        String name, description, type, color, ageLimit;
        JsonObject genre, series;
        boolean popular;
    }

    /** A recording of one programme (by the user or by one of the user's wildcard rules). */
    static final class Rec {
        Prog p;
        long id, folderId;
        boolean watched, locked;
        Long ruleId;
    }

    static final class Rule {
        long id, folderId;
        int channelId;
        String wildcard, days;
        boolean active = true;
        long created;
    }

    Store(Path dir, String base) throws IOException {
        this.base = base;
        catchup = read(dir, "catchup.json");
        repeatCatchup(catchup.getAsJsonArray("programs"));
        watchables = read(dir, "watchables.json");
        pages = read(dir, "pages.json");
        bulletins = read(dir, "bulletins.json");
        products = read(dir, "products.json");
        JsonObject ch = read(dir, "channels.json");
        long from = hourFloor(started) - DAY, to = hourFloor(started) + 2 * DAY;
        for (JsonElement e : ch.getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject();
            channels.add(c);
            int cid = c.get("id").getAsInt();
            JsonArray templates = c.getAsJsonArray("programs");
            int episode = 1;
            long t = from;
            for (int i = 0; t < to; i++) {
                JsonObject tp = templates.get(i % templates.size()).getAsJsonObject();
                Prog p = prog(cid * 100_000L + i, cid, tp, t, episode);
                if (tp.has("series")) episode++;
                schedule.add(p);
                t = p.end;
            }
        }
        schedule.sort(Comparator.comparingLong(p -> p.start));
        for (Prog p : schedule) programmes.put(p.id, p);
        JsonObject recs = read(dir, "recordings.json");
        for (JsonElement e : read(dir, "accounts.json").getAsJsonArray("accounts")) {
            User u = new User(e.getAsJsonObject());
            users.put(u.name, u);
            for (JsonElement c : u.seed.getAsJsonArray("coupons")) u.coupons.add(coupon(c.getAsJsonObject()));
            JsonObject r = recs.getAsJsonObject(u.name);
            if (r != null) seedRecordings(u, r);
        }
    }

    private static JsonObject read(Path dir, String name) throws IOException {
        return JsonParser.parseString(Files.readString(dir.resolve(name), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** A catch-up programme seeded with "repeat" n stands for n airings, "hoursStep" apart, numbered in the description. */
    private static void repeatCatchup(JsonArray programs) {
        for (JsonElement e : programs.deepCopy()) {
            JsonObject p = e.getAsJsonObject();
            for (int k = 1; k < J.l(p, "repeat", 1); k++) {
                JsonObject copy = p.deepCopy();
                copy.addProperty("id", p.get("id").getAsLong() + k);
                copy.addProperty("hoursAgo", p.get("hoursAgo").getAsLong() + k * p.get("hoursStep").getAsLong());
                copy.addProperty("description", J.s(p, "description") + " " + (k + 1));
                programs.add(copy);
            }
        }
    }

    static long hourFloor(long t) {
        return t - t % HOUR;
    }

    private Prog prog(long id, int channel, JsonObject tp, long start, int episode) {
        Prog p = new Prog();
        p.id = id;
        p.channel = channel;
        p.start = start;
        p.end = start + tp.get("minutes").getAsLong() * MIN;
        p.name = J.s(tp, "name");
        p.description = J.s(tp, "description");
        p.type = tp.has("type") ? J.s(tp, "type") : "other";
        p.color = J.s(tp, "color");
        p.ageLimit = J.s(tp, "ageLimit");
        p.popular = tp.has("popular") && tp.get("popular").getAsBoolean();
        p.genre = tp.getAsJsonObject("genre");
        if (tp.has("series")) {
            p.series = tp.getAsJsonObject("series").deepCopy();
            p.series.addProperty("season", 1);
            p.series.addProperty("episode", episode);
            p.series.addProperty("name", p.name);
        }
        return p;
    }

    private void seedRecordings(User u, JsonObject r) {
        for (JsonElement f : r.getAsJsonArray("folders")) u.folders.add(f.getAsJsonObject());
        long day0 = started - started % DAY;
        for (JsonElement e : r.getAsJsonArray("recordings")) {
            JsonObject o = e.getAsJsonObject();
            long start = day0 - o.get("daysAgo").getAsLong() * DAY + o.get("hour").getAsLong() * HOUR;
            Prog p = prog(o.get("programId").getAsLong(), o.get("channelId").getAsInt(), o, start, o.has("episode") ? o.get("episode").getAsInt() : 1);
            programmes.put(p.id, p);
            Rec rec = record(u, p, J.l(o, "folderId", 0));
            rec.watched = o.has("watched") && o.get("watched").getAsBoolean();
            rec.locked = o.has("locked") && o.get("locked").getAsBoolean();
            if (o.has("positionMinutes")) position(u, "privirel-program", String.valueOf(p.id),
                    o.get("positionMinutes").getAsInt() * (int) MIN, (int) (p.end - p.start));
        }
        for (JsonElement e : r.getAsJsonArray("timers")) {
            JsonObject o = e.getAsJsonObject();
            schedule.stream().filter(p -> p.channel == o.get("channelId").getAsInt() && p.start > started
                    && p.name.equals(J.s(o, "name"))).findFirst().ifPresent(p -> record(u, p, J.l(o, "folderId", 0)));
        }
        for (JsonElement e : r.getAsJsonArray("rules")) {
            JsonObject o = e.getAsJsonObject();
            Rule rule = new Rule();
            rule.id = id();
            rule.wildcard = J.s(o, "wildcard");
            rule.channelId = o.get("channelId").getAsInt();
            rule.folderId = J.l(o, "folderId", 0);
            rule.days = J.s(o, "days");
            rule.created = started - 7 * DAY;
            u.rules.put(rule.id, rule);
            applyRule(u, rule);
        }
    }

    long id() {
        return ++serial;
    }

    User user(StubServer.Call c) {
        User u = userOrNull(c);
        if (u == null) throw new StubServer.Fail(StubServer.Reply.text(401, "text/plain", "UNAUTHORIZED", "no valid token"));
        return u;
    }

    User userOrNull(StubServer.Call c) {
        Session s = c.bearer() == null ? null : tokens.get(c.bearer());
        return s != null && s.expires > System.currentTimeMillis() ? s.user : null;
    }

    /** A new token pair for the user, as the token endpoints answer it. */
    JsonObject authentication(User u) {
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        tokens.put(access, new Session(u, System.currentTimeMillis() + 3600_000L));
        refreshTokens.put(refresh, u);
        return J.o("access_token", access, "refresh_token", refresh, "expires_in", 3600, "token_type", "bearer");
    }

    // region recordings

    Rec record(User u, Prog p, long folderId) {
        Rec r = new Rec();
        r.p = p;
        r.id = id();
        r.folderId = folderId;
        u.recs.put(p.id, r);
        return r;
    }

    static String state(Rec r, long now) {
        return r.p.start > now ? "scheduled" : r.p.end > now ? "ongoing" : "finished";
    }

    /** Glob match of a wildcard rule ("*" any text; text without "*" matches within the name), any case. */
    static boolean matches(String wildcard, String name) {
        String w = wildcard.toLowerCase(Locale.ROOT), n = name.toLowerCase(Locale.ROOT);
        if (!w.contains("*")) return n.contains(w);
        return n.matches(("\\Q" + w + "\\E").replace("*", "\\E.*\\Q"));
    }

    boolean ruleMatches(Rule rule, Prog p) {
        if (p.channel != rule.channelId || !matches(rule.wildcard, p.name)) return false;
        String day = ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(p.start), HELSINKI).getDayOfWeek()
                .getDisplayName(java.time.format.TextStyle.SHORT, Locale.ENGLISH).toLowerCase(Locale.ROOT);
        return rule.days == null || rule.days.isEmpty() || rule.days.contains(day);
    }

    /** Records the programmes the rule matches from now on (active rules only) and drops its other timers. */
    void applyRule(User u, Rule rule) {
        long now = System.currentTimeMillis();
        u.recs.values().removeIf(r -> rule.id == (r.ruleId == null ? -1 : r.ruleId) && r.p.start > now);
        if (!rule.active) return;
        for (Prog p : schedule) {
            if (p.end > now && ruleMatches(rule, p) && !u.recs.containsKey(p.id)) {
                record(u, p, rule.folderId).ruleId = rule.id;
            }
        }
    }

    // endregion

    /** Stores a play position; it counts as completed within the last 5 % (at most 5 minutes). */
    JsonObject position(User u, String type, String id, int positionMs, int totalMs) {
        int threshold = Math.min(totalMs / 20, 300_000);
        JsonObject pos = J.o("id", id, "type", type, "positionMs", positionMs, "totalMs", totalMs,
                "completed", totalMs > 0 && positionMs >= totalMs - threshold, "completionThresholdMs", threshold,
                "updated", iso(System.currentTimeMillis()));
        u.positions.remove(type + "-" + id);
        u.positions.put(type + "-" + id, pos);
        return pos;
    }

    JsonObject coupon(JsonObject seed) {
        JsonObject c = seed.deepCopy();
        c.addProperty("validFrom", (started - DAY) / 1000);
        c.addProperty("validTo", (started + c.get("validDays").getAsLong() * DAY) / 1000);
        c.remove("validDays");
        return c;
    }

    // region time

    static String iso(long t) {
        return DateTimeFormatter.ISO_INSTANT.format(java.time.Instant.ofEpochMilli(t - t % 1000));
    }

    /** Reads the app's Helsinki wall-clock times ("yyyy-MM-dd'T'HH:mm:ss") or a "yyyy-MM-dd" day. */
    static Long helsinki(String s) {
        if (s == null || s.isEmpty()) return null;
        LocalDateTime t = s.length() == 10 ? java.time.LocalDate.parse(s).atStartOfDay() : LocalDateTime.parse(s);
        return t.atZone(HELSINKI).toInstant().toEpochMilli();
    }

    // endregion

    /** An image placeholder URL of the content host: a solid PNG of the colour, sized by w and h. */
    String image(String color) {
        return base + "content.tv.example/image/" + (color == null ? "808080" : color) + ".png";
    }

    JsonObject channel(int id) {
        for (JsonObject c : channels) if (c.get("id").getAsInt() == id) return c;
        return null;
    }
}
