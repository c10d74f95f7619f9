/*
 * Stand-in for the app's EPG and catch-up API (stubs/server; EpgApi.kt, base URL getEpgApiUrl): channels,
 * live stream URLs with their DRM entitlement, the schedule by channels and time range, programme details,
 * and the catch-up ("Play") library: categories with counts, programmes and series filtered, sorted and paged.
 */
package stubserver;

import static stubserver.StubServer.J;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import stubserver.StubServer.Call;
import stubserver.StubServer.Reply;
import stubserver.Store.Prog;
import stubserver.Store.User;

final class Epg implements StubServer.Api {
    private final Store store;

    Epg(Store store) {
        this.store = store;
    }

    @Override
    public Reply handle(Call c) {
        if (c.path.isEmpty() || !c.seg(0).equals("epg")) return null;
        boolean catchup = "catchup".equals(c.p("service"));
        User u = store.userOrNull(c);
        if (c.is("GET", "epg", "channels")) return channels(u, store.channels, "all channels");
        if (c.is("GET", "epg", "channels", "live")) {
            return channels(u, store.channels.stream().filter(ch -> access(u, ch)).collect(Collectors.toList()), "live channels");
        }
        if (c.is("GET", "epg", "channels", "*")) {
            List<JsonObject> chs = new ArrayList<>();
            for (String id : c.seg(2).split(",")) if (store.channel(Integer.parseInt(id)) != null) chs.add(store.channel(Integer.parseInt(id)));
            return channels(u, chs, "channels " + c.seg(2));
        }
        if (c.is("GET", "epg", "channels", "*", "url")) return liveUrl(c, u, Integer.parseInt(c.seg(2)));
        if (c.is("GET", "epg", "schedule")) return schedule(c);
        if (c.is("GET", "epg", "program")) return Reply.json(J.o("programs", new JsonArray()), "no programme ids asked");
        if (c.is("GET", "epg", "program", "*") && !catchup) {
            JsonArray out = new JsonArray();
            for (String id : c.seg(2).split(",")) {
                Prog p = store.programmes.get(Long.parseLong(id));
                if (p != null) out.add(program(p, true));
            }
            if (out.size() == 0) return Reply.error(404, "no programme " + c.seg(2));
            return Reply.json(J.o("programs", out), out.size() + " programme details for " + c.seg(2));
        }
        long now = System.currentTimeMillis();
        if (c.is("GET", "epg", "program", "*")) {
            List<String> ids = Arrays.asList(c.seg(2).split(","));
            List<JsonObject> out = playPrograms(store, now).stream().filter(p -> ids.contains(J.s(p, "id"))).collect(Collectors.toList());
            return Reply.json(J.o("programs", out), out.size() + " catch-up programmes by id");
        }
        if (c.is("GET", "epg", "programs") && catchup) return programs(c, now);
        if (c.is("GET", "epg", "series") && catchup) return series(c, now);
        if (c.is("GET", "epg", "categories") && catchup) return categories(now);
        if (c.is("GET", "epg", "banner")) {
            JsonArray banners = new JsonArray();
            for (JsonElement e : store.catchup.getAsJsonArray("banners")) {
                JsonObject b = e.getAsJsonObject();
                banners.add(J.o("description", b.get("description"), "images", List.of(
                        J.o("url", store.image(J.s(b, "color")) + "?w=1920&h=600", "width", 1920, "height", 600),
                        J.o("url", store.image(J.s(b, "color")) + "?w=960&h=300", "width", 960, "height", 300))));
            }
            return Reply.json(banners, banners.size() + " play banners");
        }
        return null;
    }

    // region channels

    /** Free channels are open to all; a scrambled channel to accounts with its service. */
    static boolean access(User u, JsonObject ch) {
        return !ch.get("scrambled").getAsBoolean() || Store.hasService(u, J.s(ch, "service"));
    }

    private Reply channels(User u, List<JsonObject> chs, String what) {
        JsonArray out = new JsonArray();
        for (JsonObject ch : chs) {
            String logo = store.image(J.s(ch, "color"));
            out.add(J.o("id", ch.get("id"), "name", ch.get("name"), "recordable", ch.get("recordable"),
                    "recordableForAuthorized", ch.get("recordable"), "scrambled", ch.get("scrambled"), "mediaType", ch.get("mediaType"),
                    "logos", List.of(J.o("url", logo + "?w=200&h=100", "width", 200, "height", 100),
                            J.o("url", logo + "?w=80&h=40", "width", 80, "height", 40)),
                    "liveTvAccess", access(u, ch)));
        }
        return Reply.json(J.o("channels", out), what + ": " + out.size() + (u == null ? "" : " for " + u.name));
    }

    private Reply liveUrl(Call c, User u, int id) {
        JsonObject ch = store.channel(id);
        if (ch == null) return Reply.error(404, "no channel " + id);
        if (!access(u, ch)) return Reply.error(403, "no_access");
        String session = Long.toHexString(store.id());
        String user = u == null ? "anonymous" : u.name;
        String custom = Base64.getEncoder().encodeToString(StubServer.GSON.toJson(J.o("userId", user, "sessionId", session,
                "merchant", "privirel")).getBytes());
        String protocol = c.p("protocol") == null ? "dash" : c.p("protocol");
        return Reply.json(J.o("requestRouterUrl", store.base + "content.tv.example/router/live/" + id + "." + protocol,
                "entitlement", J.o("titleId", "live-" + id, "offerId", "live", "status", "ACTIVE", "drmTodayEntitlement", J.o(
                        "assetId", "live-" + id + "-" + c.p("resolution"), "userId", user, "merchant", "privirel", "sessionId", session,
                        "upFrontAuthToken", session, "dtCustomData", custom,
                        "widevineLicenseServerURL", store.base + "license/widevine",
                        "playReadyLicenseServerURL", store.base + "license/playready"))),
                "live url of channel " + id + " (" + c.p("drm") + ", " + c.p("resolution") + ") for " + user);
    }

    // endregion

    // region schedule

    private Reply schedule(Call c) {
        String range = c.p("timeRange");
        long now = System.currentTimeMillis();
        long from = range == null ? now : Store.helsinki(range.split(",")[0]);
        long to = range == null ? now + 6 * Store.HOUR : Store.helsinki(range.split(",")[1]);
        JsonArray out = new JsonArray();
        int count = 0;
        for (String id : c.p("channelId").split(",")) {
            int cid = Integer.parseInt(id);
            JsonArray progs = new JsonArray();
            for (Prog p : store.schedule) if (p.channel == cid && p.end > from && p.start < to) progs.add(program(p, false));
            count += progs.size();
            out.add(J.o("channel", J.o("id", cid), "programs", progs));
        }
        return Reply.json(J.o("schedule", out), count + " programmes on channels " + c.p("channelId") + " from "
                + Store.iso(from) + " to " + Store.iso(to));
    }

    JsonObject program(Prog p, boolean details) {
        long now = System.currentTimeMillis();
        JsonObject ch = store.channel(p.channel);
        String img = store.image(p.color);
        JsonObject o = J.o("id", p.id, "name", p.name, "startTimeUTC", p.start, "endTimeUTC", p.end,
                "lengthMinutes", (p.end - p.start) / Store.MIN, "shortDescription", p.description, "type", p.type,
                "status", p.end <= now ? "past" : p.start > now ? "upcoming" : "live", "isPopular", p.popular,
                "genres", p.genre == null ? List.of() : List.of(p.genre), "series", p.series, "ageLimit", p.ageLimit,
                "thumbnailUrl", img, "thumbnails", List.of(J.o("url", img + "?w=320&h=180", "width", 320, "height", 180)),
                "images", J.o("poster", J.o("widescreen", J.o("small", img + "?w=140&h=79", "medium", img + "?w=320&h=180",
                        "large", img + "?w=480&h=270", "xLarge", img + "?w=600&h=338"))));
        o.add("channel", details ? J.o("id", p.channel, "name", ch.get("name"), "recordable", ch.get("recordable")) : J.o("id", p.channel));
        return o;
    }

    // endregion

    // region catch-up

    private static JsonObject genre(Store store, long id) {
        for (JsonElement cat : store.catchup.getAsJsonArray("categories")) {
            for (JsonElement g : cat.getAsJsonObject().getAsJsonArray("genres")) {
                if (g.getAsJsonObject().get("id").getAsLong() == id) return g.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject seriesSeed(Store store, long id) {
        for (JsonElement s : store.catchup.getAsJsonArray("series")) if (s.getAsJsonObject().get("id").getAsLong() == id) return s.getAsJsonObject();
        return null;
    }

    private static JsonObject rovi(Store store, String color, int w, int h) {
        String url = store.image(color);
        return J.o("photos", List.of(J.o("url", url + "?w=" + w + "&h=" + h, "width", w, "height", h),
                J.o("url", url + "?w=" + w / 2 + "&h=" + h / 2, "width", w / 2, "height", h / 2)));
    }

    /** The catch-up programmes that can be watched now, newest first. */
    static List<JsonObject> playPrograms(Store store, long now) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : store.catchup.getAsJsonArray("programs")) {
            JsonObject s = e.getAsJsonObject();
            long start = Store.hourFloor(store.started) - s.get("hoursAgo").getAsLong() * Store.HOUR;
            long end = start + s.get("minutes").getAsLong() * Store.MIN;
            long validTo = end + s.get("daysValid").getAsLong() * Store.DAY;
            if (end > now || validTo < now) continue;
            JsonObject series = s.has("seriesId") ? seriesSeed(store, s.get("seriesId").getAsLong()) : null;
            long genre = (series != null ? series : s).get("genre").getAsLong();
            JsonObject ch = store.channel(s.get("channelId").getAsInt());
            String title = J.s(s, "title");
            out.add(J.o("id", s.get("id"), "name", title, "title", title, "type", J.s(s, "type"), "status", "past",
                    "startTimeUTC", start, "endTimeUTC", end, "lengthMinutes", s.get("minutes"),
                    "shortDescription", s.get("description"), "channelId", ch.get("id"), "channel", J.o("id", ch.get("id"), "name", ch.get("name")),
                    "genres", List.of(genre(store, genre)), "ageLimit", s.get("ageLimit"),
                    "series", series == null ? null : J.o("seriesId", series.get("id"), "title", series.get("title"),
                            "name", title, "season", s.get("season"), "episode", s.get("episode")),
                    "catchup", J.o("validFromUTC", end, "validToUTC", validTo, "programId", s.get("id")),
                    "coverImage", rovi(store, J.s(s, "color"), 600, 900), "backgroundImage", rovi(store, J.s(s, "color"), 1280, 720),
                    "contentUrl", store.base + "content.tv.example/router/catchup/" + s.get("id") + ".mpd", "color", J.s(s, "color")));
        }
        out.sort(Comparator.comparingLong((JsonObject p) -> -p.get("startTimeUTC").getAsLong()));
        return out;
    }

    private static <T> List<T> page(Call c, List<T> all) {
        int size = c.pi("pageSize", 50), from = Math.min(c.pi("page", 0) * size, all.size());
        return all.subList(from, Math.min(all.size(), from + size));
    }

    private static Comparator<JsonObject> order(String sortBy, String dir) {
        Comparator<JsonObject> cmp = "name".equals(sortBy) || "title".equals(sortBy)
                ? Comparator.comparing(o -> J.s(o, "title").toLowerCase(Locale.ROOT))
                : "episode".equals(sortBy)
                ? Comparator.comparingLong(o -> o.get("series").isJsonNull() ? 0 : J.l(o.getAsJsonObject("series"), "season", 0) * 1000
                        + J.l(o.getAsJsonObject("series"), "episode", 0))
                : Comparator.comparingLong(o -> J.l(o, "startTimeUTC", J.l(o, "latestProgram", 0)));
        return "desc".equals(dir) ? cmp.reversed() : cmp;
    }

    private Reply programs(Call c, long now) {
        String type = c.p("type"), genre = c.p("genreId"), series = c.p("seriesId");
        List<JsonObject> all = playPrograms(store, now).stream()
                .filter(p -> type == null || type.equals("all") || type.equals(J.s(p, "type")))
                .filter(p -> genre == null || J.s(p.getAsJsonArray("genres").get(0).getAsJsonObject(), "id").equals(genre))
                .filter(p -> series == null || !p.get("series").isJsonNull() && J.s(p.getAsJsonObject("series"), "seriesId").equals(series))
                .sorted(order(c.p("sortBy"), c.p("sortOrder"))).collect(Collectors.toList());
        List<JsonObject> page = page(c, all);
        return Reply.json(J.o("programs", page), "catch-up programmes type=" + type + " genre=" + genre + " series=" + series
                + ": " + page.size() + " of " + all.size());
    }

    private Reply series(Call c, long now) {
        String genre = c.p("genreId");
        List<JsonObject> progs = playPrograms(store, now), all = new ArrayList<>();
        for (JsonElement e : store.catchup.getAsJsonArray("series")) {
            JsonObject s = e.getAsJsonObject();
            if (genre != null && !J.s(s, "genre").equals(genre)) continue;
            List<JsonObject> eps = progs.stream().filter(p -> !p.get("series").isJsonNull()
                    && p.getAsJsonObject("series").get("seriesId").getAsLong() == s.get("id").getAsLong()).collect(Collectors.toList());
            if (eps.isEmpty()) continue;
            all.add(J.o("id", s.get("id"), "title", s.get("title"), "description", s.get("description"), "programCount", eps.size(),
                    "latestProgram", eps.get(0).get("startTimeUTC"), "startYear", s.get("startYear"), "seasonCount", s.get("seasonCount"),
                    "genres", List.of(genre(store, s.get("genre").getAsLong())), "coverImage", rovi(store, J.s(s, "color"), 600, 900),
                    "backgroundImage", rovi(store, J.s(s, "color"), 1280, 720)));
        }
        all.sort(order(c.p("sortBy"), c.p("sortOrder")));
        List<JsonObject> page = page(c, all);
        return Reply.json(J.o("series", page), "catch-up series genre=" + genre + ": " + page.size() + " of " + all.size());
    }

    private Reply categories(long now) {
        List<JsonObject> progs = playPrograms(store, now);
        JsonArray out = new JsonArray();
        for (JsonElement e : store.catchup.getAsJsonArray("categories")) {
            JsonObject cat = e.getAsJsonObject();
            String type = J.s(cat, "type");
            JsonArray genres = new JsonArray();
            int catPrograms = 0, catSeries = 0;
            for (JsonElement g : cat.getAsJsonArray("genres")) {
                long gid = g.getAsJsonObject().get("id").getAsLong();
                int programs = (int) progs.stream().filter(p -> type.equals(J.s(p, "type"))
                        && p.getAsJsonArray("genres").get(0).getAsJsonObject().get("id").getAsLong() == gid).count();
                int series = (int) progs.stream().filter(p -> !p.get("series").isJsonNull()
                        && p.getAsJsonArray("genres").get(0).getAsJsonObject().get("id").getAsLong() == gid)
                        .map(p -> J.s(p.getAsJsonObject("series"), "seriesId")).distinct().count();
                catPrograms += programs;
                catSeries += series;
                genres.add(J.o("id", gid, "name", g.getAsJsonObject().get("name"), "type", type, "programCount", programs, "seriesCount", series));
            }
            out.add(J.o("id", cat.get("id"), "type", type, "genres", genres, "programCount", catPrograms, "seriesCount", catSeries));
        }
        return Reply.json(J.o("categories", out), out.size() + " catch-up categories, " + progs.size() + " programmes available");
    }

    // endregion
}
