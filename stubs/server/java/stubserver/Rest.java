/*
 * Stand-in for the app's REST API (stubs/server; PrivirelAPI, base URL getBaseUrl): account information,
 * network recorder folders, recordings and timers, wildcard (series) rules, popular programmes and search.
 * Recordings and rules are kept per account and change for real; lists are filtered, sorted and paged
 * as asked. Times are epoch milliseconds, search times epoch seconds.
 */
package stubserver;

import static stubserver.StubServer.J;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import stubserver.StubServer.Call;
import stubserver.StubServer.Fail;
import stubserver.StubServer.Reply;
import stubserver.Store.Prog;
import stubserver.Store.Rec;
import stubserver.Store.Rule;
import stubserver.Store.User;

final class Rest implements StubServer.Api {
    private final Store store;

    Rest(Store store) {
        this.store = store;
    }

    @Override
    public Reply handle(Call c) {
        List<String> p = c.path;
        if (p.size() < 2 || !p.get(0).equals("rest")) return null;
        if (c.is("GET", "rest", "myaccount", "*")) return account(c);
        if (c.is("GET", "rest", "search", "*")) return search(c, c.seg(2).equals("count"));
        if (c.is("GET", "rest", "npvr", "recordings", "top")) return popular(c);
        User u = store.user(c);
        if (c.is("GET", "rest", "npvr", "folders")) return Reply.json(folder(u, null), "folders of " + u.name);
        if (p.size() < 3 || !p.get(1).equals("npvr") || !p.get(2).equals("recordings")) return null;
        long now = System.currentTimeMillis();
        if (c.is("GET", "rest", "npvr", "recordings", "folder", "*")) {
            long folder = Long.parseLong(c.seg(4));
            return list(c, u, r -> !Store.state(r, now).equals("scheduled") && r.folderId == folder, "folder " + folder);
        }
        if (c.is("GET", "rest", "npvr", "recordings")) return list(c, u, r -> !Store.state(r, now).equals("scheduled"), "recordings");
        if (c.is("GET", "rest", "npvr", "recordings", "ongoing")) return list(c, u, r -> Store.state(r, now).equals("ongoing"), "ongoing");
        if (c.is("GET", "rest", "npvr", "recordings", "scheduled")) return list(c, u, r -> Store.state(r, now).equals("scheduled"), "scheduled");
        if (c.is("GET", "rest", "npvr", "recordings", "expiring")) {
            return list(c, u, r -> Store.state(r, now).equals("finished") && validTo(r) < now + 7 * Store.DAY, "expiring");
        }
        if (c.is("GET", "rest", "npvr", "recordings", "types", "*")) {
            String type = c.seg(4).toLowerCase(Locale.ROOT);
            return list(c, u, r -> Store.state(r, now).equals("finished") && r.p.type.equals(type), "type " + type);
        }
        if (c.is("GET", "rest", "npvr", "recordings", "continue_watching")) return continueWatching(c, u);
        if (c.is("GET", "rest", "npvr", "recordings", "series", "*", "episodes")) return episodes(c, u);
        if (c.is("GET", "rest", "npvr", "recordings", "info", "*")) {
            Rec r = u.recs.get(Long.parseLong(c.seg(4)));
            if (r == null) return Reply.error(404, "no recording of programme " + c.seg(4));
            return Reply.json(json(u, r), "recording " + r.p.id + " " + Store.state(r, now));
        }
        if (c.is("PUT", "rest", "npvr", "recordings")) return add(c, u);
        if (c.is("DELETE", "rest", "npvr", "recordings", "*")) {
            Rec r = u.recs.remove(Long.parseLong(c.seg(3)));
            if (r == null) return Reply.error(404, "no recording of programme " + c.seg(3));
            return Reply.done("deleted recording of " + r.p.id + ", " + u.recs.size() + " left");
        }
        if (c.is("GET", "rest", "npvr", "recordings", "wildcard")) return rules(c, u);
        if (c.is("PUT", "rest", "npvr", "recordings", "wildcard")) return addRule(c, u);
        if (c.is("POST", "rest", "npvr", "recordings", "wildcard", "*")) return modifyRule(c, u, Long.parseLong(c.seg(4)));
        if (c.is("DELETE", "rest", "npvr", "recordings", "id", "*")) {
            Rule rule = u.rules.remove(Long.parseLong(c.seg(4)));
            if (rule == null) return Reply.error(404, "no rule " + c.seg(4));
            rule.active = false;
            store.applyRule(u, rule);
            return Reply.done("removed rule " + rule.id + " and its timers");
        }
        return null;
    }

    // region account

    private Reply account(Call c) {
        User u = store.user(c);
        JsonObject s = u.seed, out = new JsonObject();
        for (String cat : c.seg(2).split(",")) {
            switch (cat) {
                case "devices": out.add("devices", s.get("devices")); break;
                case "services": out.add("services", s.get("services")); break;
                case "netpvr": if (u.netpvr()) out.add("netpvr", s.get("netpvr")); break;
                case "authentication": out.add("authentication", s.get("authentication")); break;
                case "userInfo": out.add("userInfo", J.o("entertainmentCredentials", J.o(
                        "entertainmentCredentialsId", s.get("entertainmentCredentialsId"), "username", u.name))); break;
                default: return Reply.error(400, "unknown category " + cat);
            }
        }
        return Reply.json(out, "account " + u.name + " " + out.keySet());
    }

    // endregion

    // region recordings

    static long validTo(Rec r) {
        return r.p.end + 28 * Store.DAY;
    }

    private Integer position(User u, Rec r) {
        JsonObject pos = u.positions.get("privirel-program-" + r.p.id);
        return pos == null ? null : pos.get("positionMs").getAsInt();
    }

    private boolean watched(User u, Rec r) {
        JsonObject pos = u.positions.get("privirel-program-" + r.p.id);
        return r.watched || pos != null && pos.get("completed").getAsBoolean();
    }

    JsonObject json(User u, Rec r) {
        Prog p = r.p;
        JsonObject ch = store.channel(p.channel);
        Rule rule = r.ruleId == null ? null : u.rules.get(r.ruleId);
        return J.o("programId", p.id, "name", p.name, "description", p.description, "channelId", p.channel,
                "channelName", ch == null ? null : J.s(ch, "name"), "startTimeUTC", p.start, "endTimeUTC", p.end,
                "duration", (p.end - p.start) / 1000, "validToUTC", validTo(r), "removalDateUTC", validTo(r),
                "thumbnail", store.image(p.color), "isWatched", watched(u, r), "recordingId", r.ruleId,
                "recordingWildcard", rule == null ? null : rule.wildcard,
                "recordingState", Store.state(r, System.currentTimeMillis()),
                "recordingType", r.ruleId == null ? "individual" : "wildcard", "folderId", r.folderId,
                "playPosition", position(u, r), "protectedItem", r.locked, "series", p.series,
                "showType", p.type, "lastUpdated", r.id);
    }

    private static final Comparator<Rec> BY_START = Comparator.comparingLong(r -> r.p.start);

    private Comparator<Rec> order(String sortBy, User u) {
        if (sortBy == null) return BY_START;
        switch (sortBy) {
            case "id": return Comparator.comparingLong(r -> r.p.id);
            case "name": return Comparator.comparing(r -> r.p.name.toLowerCase(Locale.ROOT));
            case "endTime": return Comparator.comparingLong(r -> r.p.end);
            case "channelName": return Comparator.comparing(r -> J.s(store.channel(r.p.channel), "name"));
            case "duration": return Comparator.comparingLong(r -> r.p.end - r.p.start);
            case "viewCount": return Comparator.comparingInt(r -> position(u, r) == null ? 0 : 1);
            case "description": return Comparator.comparing(r -> String.valueOf(r.p.description));
            case "removalDate": return Comparator.comparingLong(Rest::validTo);
            default: return BY_START;
        }
    }

    private Reply list(Call c, User u, Predicate<Rec> which, String what) {
        Long before = Store.helsinki(c.p("startsBefore")), after = Store.helsinki(c.p("endsAfter"));
        String filter = c.p("filter"), showType = c.p("showType"), genre = c.p("genreId"), watched = c.p("watchedStatus");
        List<Rec> recs = u.recs.values().stream().filter(which)
                .filter(r -> before == null || r.p.start < before)
                .filter(r -> after == null || r.p.end > after)
                .filter(r -> filter == null || r.p.name.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT)))
                .filter(r -> showType == null || r.p.type.equalsIgnoreCase(showType))
                .filter(r -> genre == null || r.p.genre != null && J.s(r.p.genre, "id").equals(genre))
                .filter(r -> watched == null || watched(u, r) == watched.equals("watched"))
                .sorted("desc".equals(c.p("sortOrder")) ? order(c.p("sortBy"), u).reversed() : order(c.p("sortBy"), u))
                .collect(Collectors.toList());
        return recordings(c, u, recs, what);
    }

    /** Pages by pageOffset (a page number) and pageSize, as {"recordings":[...]}. */
    private Reply recordings(Call c, User u, List<Rec> recs, String what) {
        int size = c.pi("pageSize", Integer.MAX_VALUE);
        long from = Math.min((long) c.pi("pageOffset", 0) * size, recs.size());
        List<Rec> page = recs.subList((int) from, (int) Math.min(from + size, recs.size()));
        JsonArray out = new JsonArray();
        page.forEach(r -> out.add(json(u, r)));
        return Reply.json(J.o("recordings", out), what + ": " + page.size() + " of " + recs.size() + " for " + u.name);
    }

    private Reply continueWatching(Call c, User u) {
        List<Rec> recs = new ArrayList<>();
        List<JsonObject> positions = new ArrayList<>(u.positions.values());
        for (int i = positions.size() - 1; i >= 0; i--) {
            JsonObject pos = positions.get(i);
            Rec r = J.s(pos, "type").equals("privirel-program") ? u.recs.get(Long.parseLong(J.s(pos, "id"))) : null;
            if (r != null && !pos.get("completed").getAsBoolean()) recs.add(r);
        }
        return recordings(c, u, recs, "continue watching");
    }

    private Reply episodes(Call c, User u) {
        // The segment is a series id, or the programme id of one of the series' recordings.
        Rec r = u.recs.get(Long.parseLong(c.seg(4)));
        String series = r == null || r.p.series == null ? c.seg(4) : J.s(r.p.series, "seriesId");
        return list(c, u, x -> x.p.series != null && J.s(x.p.series, "seriesId").equals(series)
                && !Store.state(x, System.currentTimeMillis()).equals("scheduled"), "episodes of series " + series);
    }

    private Reply add(Call c, User u) {
        if (!u.netpvr()) return Reply.error(403, "no network recorder in the account");
        Prog p = store.programmes.get(Long.parseLong(c.p("programId")));
        if (p == null) return Reply.error(404, "no programme " + c.p("programId"));
        if (p.end <= System.currentTimeMillis()) return Reply.error(400, "programme has ended");
        JsonObject ch = store.channel(p.channel);
        if (!ch.get("recordable").getAsBoolean()) return Reply.error(400, "channel not recordable");
        Rec r = u.recs.get(p.id);
        if (r == null) r = store.record(u, p, c.p("folderId") == null ? 0 : Long.parseLong(c.p("folderId")));
        return Reply.json(J.o("recordingId", r.id), "recording " + r.id + " of " + p.id + " \"" + p.name + "\" "
                + Store.state(r, System.currentTimeMillis()));
    }

    private JsonObject folder(User u, JsonObject f) {
        long id = f == null ? 0 : f.get("id").getAsLong(), now = System.currentTimeMillis();
        List<Rec> in = u.recs.values().stream().filter(r -> r.folderId == id && !Store.state(r, now).equals("scheduled"))
                .collect(Collectors.toList());
        JsonArray subs = new JsonArray();
        for (JsonObject sub : u.folders) if (J.l(sub, "parent", 0) == id) subs.add(folder(u, sub));
        return J.o("id", id, "name", f == null ? "" : J.s(f, "name"), "locked", f != null && f.has("locked") && f.get("locked").getAsBoolean(),
                "recordingsCount", in.size(), "ongoingRecordingsCount", in.stream().filter(r -> Store.state(r, now).equals("ongoing")).count(),
                "newRecordingsCount", in.stream().filter(r -> !watched(u, r)).count(), "folders", subs);
    }

    // endregion

    // region wildcard rules

    private Reply rules(Call c, User u) {
        long now = System.currentTimeMillis();
        List<JsonObject> out = new ArrayList<>();
        for (Rule r : u.rules.values()) {
            JsonObject folder = u.folders.stream().filter(f -> f.get("id").getAsLong() == r.folderId).findFirst().orElse(null);
            long matches = store.schedule.stream().filter(p -> p.end > now && store.ruleMatches(r, p)).count();
            out.add(J.o("recordingId", r.id, "channelId", r.channelId, "wildcard", r.wildcard, "folderId", r.folderId,
                    "active", r.active ? 1 : 0, "startTime", Store.iso(r.created), "folderName", folder == null ? null : J.s(folder, "name"),
                    "matches", matches, "days", r.days == null ? "" : r.days));
        }
        String by = c.p("sortBy");
        Comparator<JsonObject> cmp = Comparator.comparing(o -> "name".equals(by) ? J.s(o, "wildcard").toLowerCase(Locale.ROOT)
                : "channel".equals(by) ? String.format("%08d", o.get("channelId").getAsInt())
                : "folder".equals(by) ? String.valueOf(J.s(o, "folderName")) : J.s(o, "startTime"));
        out.sort("desc".equals(c.p("sortOrder")) ? cmp.reversed() : cmp);
        return Reply.json(J.a(out), out.size() + " rules of " + u.name);
    }

    private Reply addRule(Call c, User u) {
        if (!u.netpvr()) return Reply.error(403, "no network recorder in the account");
        Rule r = new Rule();
        r.id = store.id();
        r.wildcard = c.p("wildcardPattern");
        r.channelId = Integer.parseInt(c.p("channelId"));
        r.folderId = c.p("folderId") == null ? 0 : Long.parseLong(c.p("folderId"));
        r.days = c.p("days");
        r.created = System.currentTimeMillis();
        if (r.wildcard == null || r.wildcard.isBlank() || store.channel(r.channelId) == null) return Reply.error(400, "bad rule");
        u.rules.put(r.id, r);
        store.applyRule(u, r);
        return Reply.json(J.o("recordingId", r.id), "rule " + r.id + " \"" + r.wildcard + "\" on " + r.channelId
                + ": " + u.recs.values().stream().filter(x -> x.ruleId != null && x.ruleId == r.id).count() + " timers");
    }

    private Reply modifyRule(Call c, User u, long id) {
        Rule r = u.rules.get(id);
        if (r == null) return Reply.error(404, "no rule " + id);
        if (c.p("wildcardPattern") != null) r.wildcard = c.p("wildcardPattern");
        if (c.p("channelId") != null) r.channelId = Integer.parseInt(c.p("channelId"));
        if (c.p("folderId") != null) r.folderId = Long.parseLong(c.p("folderId"));
        if (c.p("days") != null) r.days = c.p("days");
        if (c.p("active") != null) r.active = Boolean.parseBoolean(c.p("active"));
        store.applyRule(u, r);
        return Reply.done("rule " + id + " now \"" + r.wildcard + "\" active=" + r.active);
    }

    // endregion

    private Reply popular(Call c) {
        String type = c.p("type");
        long now = System.currentTimeMillis();
        int limit = c.pi("limit", 50);
        List<Prog> progs = store.schedule.stream()
                .filter(p -> p.end > now && (type == null || type.equals("all") || p.type.equalsIgnoreCase(type)))
                .filter(p -> p.popular || store.users.values().stream().anyMatch(u -> u.recs.containsKey(p.id)))
                .sorted(Comparator.comparingLong((Prog p) -> -store.users.values().stream().filter(u -> u.recs.containsKey(p.id)).count())
                        .thenComparingLong(p -> p.start))
                .limit(limit).collect(Collectors.toList());
        JsonArray out = new JsonArray();
        for (Prog p : progs) {
            out.add(J.o("id", p.id, "programId", p.id, "name", p.name, "description", p.description, "channelId", p.channel,
                    "serviceName", J.s(store.channel(p.channel), "name"), "startTime", p.start / 1000, "endTime", p.end / 1000,
                    "duration", (p.end - p.start) / 1000, "showType", p.type, "type", p.type, "series", p.series,
                    "genres", p.genre == null ? new JsonArray() : J.a(List.of(p.genre))));
        }
        return Reply.json(J.o("topRecordedPrograms", out), out.size() + " popular " + (type == null ? "" : type) + " programmes");
    }

    // region search

    private Reply search(Call c, boolean count) {
        User u = store.userOrNull(c);
        String q = c.p("q") == null ? "" : c.p("q");
        // A search with no text finds nothing.
        Predicate<String> hit = q.isBlank() ? s -> false : "true".equals(c.p("regex"))
                ? Pattern.compile(q, Pattern.CASE_INSENSITIVE).asPredicate()
                : s -> s != null && s.toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT));
        long now = System.currentTimeMillis();
        JsonObject results = new JsonObject();
        StringBuilder note = new StringBuilder("search \"" + q + "\":");
        for (String target : (c.p("target") == null ? "" : c.p("target")).split(",")) {
            if (target.isEmpty()) continue;
            List<JsonObject> hits = new ArrayList<>();
            switch (target) {
                case "epg":
                    store.schedule.stream().filter(p -> p.end > now && hit.test(p.name)).forEach(p -> hits.add(programHit(p)));
                    break;
                case "recording":
                    if (u != null) u.recs.values().stream().filter(r -> !Store.state(r, now).equals("scheduled") && hit.test(r.p.name))
                            .forEach(r -> hits.add(recordingHit(u, r)));
                    break;
                case "play":
                    for (JsonObject p : Epg.playPrograms(store, now)) {
                        if (hit.test(J.s(p, "title"))) hits.add(J.o("id", p.get("id"), "title", p.get("title"),
                                "description", p.get("shortDescription"), "duration", (p.get("endTimeUTC").getAsLong() - p.get("startTimeUTC").getAsLong()) / 1000,
                                "imageUrl", store.image(J.s(p, "color")), "channelId", p.getAsJsonObject("channel").get("id"),
                                "startTimeUTC", p.get("startTimeUTC").getAsLong() / 1000));
                    }
                    break;
                case "paytv":
                    store.channels.stream().filter(ch -> ch.get("scrambled").getAsBoolean() && hit.test(J.s(ch, "name")))
                            .forEach(ch -> hits.add(J.o("id", ch.get("id"), "title", ch.get("name"), "imageUrl", store.image(J.s(ch, "color")))));
                    break;
                case "links":
                    break;
                default:
                    for (JsonObject w : Media.titles(store).values()) {
                        if (!hit.test(J.s(w, "name")) || !Media.inTarget(w, target)) continue;
                        JsonObject item = Media.watchable(store, Media.WATCHABLE_HOST, w, u);
                        JsonObject h = J.o("id", Math.abs(J.s(w, "id").hashCode()), "idAsString", w.get("id"), "title", w.get("name"),
                                "description", w.get("description"), "imageUrl", store.image(J.s(w, "color")));
                        h.add(target.equals("events") ? "watchableEvent" : "watchableItem", item);
                        // A rental's price: its cheapest offer.
                        if (target.equals("tvod") && w.has("offers")) {
                            double price = Double.MAX_VALUE;
                            for (JsonElement o : w.getAsJsonArray("offers")) price = Math.min(price, o.getAsJsonObject().get("price").getAsDouble());
                            h.addProperty("price", Media.priceString(price));
                        }
                        hits.add(h);
                    }
            }
            results.add(target, page(c, hits, count));
            note.append(' ').append(target).append('=').append(hits.size());
        }
        return Reply.json(J.o("results", results), note.toString());
    }

    /** Search paging: pageOffset counts items here. */
    private static JsonObject page(Call c, List<JsonObject> hits, boolean count) {
        int from = Math.min(c.pi("pageOffset", 0), hits.size()), size = c.pi("pageSize", 50);
        List<JsonObject> page = count ? List.of() : hits.subList(from, Math.min(hits.size(), from + size));
        return J.o("searchHits", page, "totalHitCount", hits.size());
    }

    private JsonObject programHit(Prog p) {
        return J.o("id", p.id, "title", p.name, "description", p.description, "duration", (p.end - p.start) / 1000,
                "imageUrl", store.image(p.color), "channelId", p.channel, "startTimeUTC", p.start / 1000);
    }

    private JsonObject recordingHit(User u, Rec r) {
        JsonObject h = programHit(r.p);
        h.addProperty("isWatched", watched(u, r));
        h.addProperty("folderId", r.folderId);
        h.addProperty("protectedItem", r.locked);
        // The recording as a watchable: a programme of the app's own TV service.
        h.add("watchableItem", J.o("id", String.valueOf(r.p.id), "type", r.p.type, "sourceType", "privirel-program",
                "name", r.p.name, "description", r.p.description));
        return h;
    }

    // endregion
}
