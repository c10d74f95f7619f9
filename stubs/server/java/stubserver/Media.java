/*
 * Stand-in for the app's view, watchable and user-prefs APIs (stubs/server; MediaMorphApi through ViewAPI,
 * WatchableAPI and UserPrefsAPI): pages with their blocks, news bulletins, content collections, titles
 * (films, a series with seasons and episodes, events), their metadata, offers and play URLs, and each user's
 * play positions and favourites. Answers are HAL: links point back at this server.
 */
package stubserver;

import static stubserver.StubServer.J;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import stubserver.StubServer.Call;
import stubserver.StubServer.Reply;
import stubserver.Store.User;

final class Media implements StubServer.Api {
    static final String WATCHABLE_HOST = "watchable-api-prod.cloud.telco.example/V5/";
    static final String ACCOUNT_HOST = "user-account-api-prod.cloud.telco.example/";
    private final Store store;

    Media(Store store) {
        this.store = store;
    }

    @Override
    public Reply handle(Call c) {
        User u = store.userOrNull(c);
        String prefix = c.prefix.substring(store.base.length());
        if (c.group.equals("prefs")) return prefs(c);
        if (c.is("GET", "views", "*", "*") || c.is("GET", "views", "*")) return page(c, c.seg(1));
        if (c.is("GET", "news", "*")) return news(null, c.seg(1));
        if (c.is("GET", "news", "*", "*")) return news(c.seg(1), c.seg(2));
        if (c.is("GET", "collections", "*")) return collection(c, u, prefix, c.seg(1));
        if (c.is("GET", "titles", "*", "*") || c.is("GET", "events", "*", "*")) {
            JsonObject w = titles(store).get(c.seg(1));
            if (w == null || c.seg(0).equals("events") != "EVENT".equals(J.s(w, "type"))) return Reply.error(404, "no title " + c.seg(1));
            if (!c.seg(2).matches("episodes|seasons|metadata|purchasables")) {
                return Reply.json(watchable(store, prefix, w, u), J.s(w, "type") + " " + c.seg(1) + " \"" + J.s(w, "name") + "\"");
            }
            return children(c, u, prefix, w);
        }
        if (c.is("POST", "titles", "*", "play-options")) return playTitle(c, u);
        if (c.is("POST", "titles", "*", "trailer", "play-options")) {
            JsonObject w = titles(store).get(c.seg(1));
            return w == null ? Reply.error(404, "no title " + c.seg(1)) : playUrl(c, u, "trailer", c.seg(1), J.s(w, "sourceType"), false);
        }
        if (c.is("POST", "catchup", "play-options", "*", "*")) {
            JsonObject p = Epg.playPrograms(store, System.currentTimeMillis()).stream()
                    .filter(x -> J.s(x, "id").equals(c.seg(2))).findFirst().orElse(null);
            if (p == null) return Reply.error(404, "no catch-up programme " + c.seg(2));
            return playUrl(c, u, "catchup", c.seg(2), "privirel-program", false);
        }
        if (c.is("POST", "recordings", "play-options", "*", "*")) {
            Store.Rec r = store.user(c).recs.get(Long.parseLong(c.seg(2)));
            if (r == null || Store.state(r, System.currentTimeMillis()).equals("scheduled")) return Reply.error(404, "no recording " + c.seg(2));
            return playUrl(c, u, "recording", c.seg(2), "privirel-program", false);
        }
        return null;
    }

    // region titles

    /** Every title by id: the seed's films, series and events, and the seasons and episodes of each series. */
    static Map<String, JsonObject> titles(Store store) {
        Map<String, JsonObject> all = new LinkedHashMap<>();
        for (JsonElement e : store.watchables.getAsJsonArray("titles")) {
            JsonObject t = e.getAsJsonObject();
            all.put(J.s(t, "id"), t);
            if (!t.has("seasons")) continue;
            JsonArray seasons = t.getAsJsonArray("seasons");
            int total = 0;
            for (JsonElement s : seasons) total += s.getAsJsonObject().getAsJsonArray("episodes").size();
            JsonObject previous = null;
            for (JsonElement s : seasons) {
                int n = s.getAsJsonObject().get("number").getAsInt(), ep = 0;
                JsonArray episodes = s.getAsJsonObject().getAsJsonArray("episodes");
                JsonObject data = J.o("seriesId", t.get("id"), "seriesName", t.get("name"), "seasonNumber", n,
                        "totalSeasonCount", seasons.size(), "totalEpisodeCount", total, "episodeNumber", 0);
                JsonObject season = J.o("id", J.s(t, "id") + "-s" + n, "type", "season", "sourceType", t.get("sourceType"),
                        "name", J.s(t, "name") + ", kausi " + n, "description", t.get("description"), "year", t.get("year"),
                        "genres", t.get("genres"), "color", t.get("color"), "service", t.get("service"), "seriesData", data, "parent", t.get("id"));
                all.put(J.s(season, "id"), season);
                for (JsonElement x : episodes) {
                    JsonObject e1 = x.getAsJsonObject().deepCopy(), d = data.deepCopy();
                    d.addProperty("episodeNumber", ++ep);
                    e1.addProperty("id", J.s(season, "id") + "e" + ep);
                    e1.addProperty("type", "episode");
                    e1.add("sourceType", t.get("sourceType"));
                    e1.add("color", t.get("color"));
                    e1.add("service", t.get("service"));
                    e1.add("seriesData", d);
                    e1.add("parent", season.get("id"));
                    all.put(J.s(e1, "id"), e1);
                    if (previous != null) previous.add("next", e1.get("id"));
                    previous = e1;
                }
            }
        }
        return all;
    }

    /** Does the title belong to the search target (tvod, svod, hbo, evv, cmore, events)? */
    static boolean inTarget(JsonObject w, String target) {
        String type = J.s(w, "type"), source = J.s(w, "sourceType");
        if (type.equals("season") || type.equals("episode")) return false;
        if (target.equals("events")) return type.equals("EVENT");
        if (type.equals("EVENT")) return false;
        return target.equals(source) || target.equals("svod") && (source.equals("hbo") || source.equals("cmore"));
    }

    private static JsonObject image(Store store, String color, int w, int h, String type) {
        return J.o("origWidthPx", w, "origHeightPx", h, "templatedScalerImageHref", store.image(color) + "{?w,h}", "type", type);
    }

    /** The title as the app reads a Watchable, with the user's play position and purchases. */
    static JsonObject watchable(Store store, String prefix, JsonObject w, User u) {
        String id = J.s(w, "id"), type = J.s(w, "type"), source = J.s(w, "sourceType");
        String self = store.base + prefix + ("EVENT".equals(type) ? "events/" : "titles/") + id + "/android_tv";
        JsonObject o = J.o("id", id, "type", type, "sourceType", source, "name", w.get("name"), "description", w.get("description"),
                "releaseYear", w.get("year"), "genres", w.has("genres") ? w.get("genres") : new JsonArray(),
                "defaultCoverImage", image(store, J.s(w, "color"), 600, 900, "cover"),
                "defaultBackgroundImage", image(store, J.s(w, "color"), 1920, 1080, "background"));
        JsonObject links = J.o("self", J.link(self));
        String base = store.base + prefix + "titles/" + id + "/";
        boolean entitled = entitled(w, u);
        if (w.has("minutes") && entitled) {
            o.add("video", J.o("title", w.get("name"), "playLinks", List.of(J.o("resolution", "HD",
                    "_links", J.o("videoPlayDetails", J.link(base + "play-options"))))));
        }
        if (type.equals("film")) {
            o.add("trailers", J.el(List.of(J.o("playLinks", List.of(J.o("resolution", "HD",
                    "_links", J.o("videoPlayDetails", J.link(base + "trailer/play-options"))))))));
        }
        if (w.has("seriesData")) o.add("seriesData", w.get("seriesData"));
        if (type.equals("series") || type.equals("season")) links.add("episodes", J.link(base + "episodes"));
        if (type.equals("series")) links.add("seasons", J.link(base + "seasons"));
        // The details view (a page of its information block, see page()): a film's own, an event's own (its link
        // `event`), the series' for a series, its seasons and episodes.
        String viewOf = w.has("seriesData") ? w.getAsJsonObject("seriesData").get("seriesId").getAsString() : id;
        links.add(type.equals("film") ? "filmView" : type.equals("EVENT") ? "event" : "seriesView",
                J.link(store.base + prefix + "views/title-" + viewOf + "/android_tv"));
        if (w.has("next")) links.add("nextEpisode", J.link(store.base + prefix + "titles/" + J.s(w, "next") + "/android_tv"));
        if ((w.has("offers") || w.has("service")) && !entitled) links.add("purchasables", J.link(self.replace("android_tv", "purchasables")));
        if (!"EVENT".equals(type)) links.add("metadata", J.link(base + "metadata"));
        if ("EVENT".equals(type)) {
            long start = Store.hourFloor(store.started) + w.get("startMinutes").getAsLong() * Store.MIN;
            long end = start + w.get("minutes").getAsLong() * Store.MIN, now = System.currentTimeMillis();
            List<JsonObject> teams = new ArrayList<>();
            for (JsonElement t : w.getAsJsonArray("teams")) {
                String name = t.getAsString();
                teams.add(J.o("id", Math.abs(name.hashCode()), "name", name, "shortName", name, "abbr", name.substring(0, 3).toUpperCase(),
                        "type", teams.isEmpty() ? "HOME_TEAM" : "AWAY_TEAM", "teamColor", "#" + J.s(w, "color")));
            }
            o.add("status", J.el(now < start ? "UPCOMING" : now < end ? "LIVE" : "PAST"));
            o.add("subType", w.get("subType"));
            o.addProperty("startTime", Store.iso(start));
            o.addProperty("endTime", Store.iso(end));
            o.addProperty("kickoffTime", Store.iso(start + 5 * Store.MIN));
            o.add("metadata", J.o("name", J.o("languageCode", "fi", "string", w.get("name")), "teams", teams));
            o.add("tags", w.get("tags"));
        }
        if (u != null) {
            JsonObject pos = u.positions.get(source + "-" + id);
            if (pos != null) o.add("playPosition", pos);
            o.add("relatedPurchases", J.a(u.purchases.stream().filter(p -> J.s(p, "watchableId").equals(id)).collect(Collectors.toList())));
        }
        o.add("_links", links);
        return o;
    }

    /** Offers of a title: rentals and purchases from the seed, or the subscription of its service. */
    private List<JsonObject> purchasables(JsonObject w) {
        List<JsonObject> out = new ArrayList<>();
        String cart = store.base + ACCOUNT_HOST + "V2/carts";
        if (w.has("offers")) for (JsonElement e : w.getAsJsonArray("offers")) {
            JsonObject f = e.getAsJsonObject();
            double price = f.get("price").getAsDouble();
            out.add(J.o("offerId", f.get("offerId"), "type", f.get("type"), "quality", f.get("quality"),
                    "rentalTimeHours", f.has("rentalTimeHours") ? f.get("rentalTimeHours") : J.el(0), "entertainmentService", null,
                    "priceEurWithVat", price, "priceString", priceString(price),
                    "actionTitle", "TVOD".equals(J.s(f, "type")) ? "Vuokraa" : "Osta", "actionSubTitle", priceString(price),
                    "watchableId", w.get("id"), "_links", J.o("createCartEndpoint", J.link(cart))));
        }
        if (w.has("service")) {
            for (JsonElement e : store.products.getAsJsonArray("products")) {
                JsonObject p = e.getAsJsonObject();
                if (!J.s(p, "service").equals(J.s(w, "service"))) continue;
                out.add(J.o("offerId", "crm-" + J.s(p, "productId"), "type", "SVOD", "quality", "HD", "entertainmentService", p.get("service"),
                        "priceEurWithVat", p.getAsJsonArray("paymentOptions").get(0).getAsJsonObject().get("price").getAsDouble() / 100,
                        "crmName", p.get("name"), "crmDescription", p.get("description"), "crmProductId", p.get("productId"),
                        "crmCampaignId", p.getAsJsonArray("paymentOptions").get(0).getAsJsonObject().get("campaignId"),
                        "actionTitle", "Tilaa", "watchableId", w.get("id"),
                        "_links", J.o("createCartEndpoint", J.link(cart), "subscriptionDetails", J.link(store.base + ACCOUNT_HOST + "V2/account/products"))));
            }
        }
        return out;
    }

    static String priceString(double price) {
        return String.format(java.util.Locale.ROOT, "%.2f €", price).replace('.', ',');
    }

    private Reply children(Call c, User u, String prefix, JsonObject w) {
        String id = J.s(w, "id"), what = c.seg(2);
        Map<String, JsonObject> all = titles(store);
        if (what.equals("purchasables")) {
            List<JsonObject> offers = purchasables(w);
            return Reply.json(J.a(offers), offers.size() + " offers of " + id);
        }
        if (what.equals("metadata")) {
            List<JsonObject> cast = new ArrayList<>(), directors = new ArrayList<>();
            JsonObject root = w.has("parent") ? all.get(J.s(w, "parent")) : w;
            root = root.has("parent") ? all.get(J.s(root, "parent")) : root;
            for (JsonElement p : root.has("cast") ? root.getAsJsonArray("cast") : new JsonArray()) {
                cast.add(J.o("id", "p" + Math.abs(p.getAsString().hashCode()), "name", p, "role", "actor"));
            }
            if (root.has("director")) directors.add(J.o("id", "p" + Math.abs(J.s(root, "director").hashCode()), "name", root.get("director"),
                    "role", "director", "isDirector", true));
            return Reply.json(J.o("seriesData", w.get("seriesData"), "aspectRatio", "16:9", "subtitleLanguages", List.of("fi", "sv"),
                    "coverImages", List.of(image(store, J.s(w, "color"), 600, 900, "cover")),
                    "backgroundImages", List.of(image(store, J.s(w, "color"), 1920, 1080, "background")),
                    "keywords", w.get("genres"), "_embedded", J.o("cast", cast, "directors", directors, "producers", List.of())),
                    "metadata of " + id + ": " + cast.size() + " cast, " + directors.size() + " directors");
        }
        List<JsonObject> items = all.values().stream().filter(x -> what.equals("seasons")
                ? id.equals(J.s(x, "parent")) && "season".equals(J.s(x, "type"))
                : "episode".equals(J.s(x, "type")) && (id.equals(J.s(x, "parent")) || id.equals(J.s(all.get(J.s(x, "parent")), "parent"))))
                .collect(Collectors.toList());
        return content(c, u, prefix, store.base + prefix + "titles/" + id + "/" + what, items, what + " of " + id);
    }

    // endregion

    // region pages, collections, news

    private Reply page(Call c, String name) {
        JsonObject pages = store.pages.getAsJsonObject("pages");
        String id = store.pages.getAsJsonObject("aliases").has(name) ? J.s(store.pages.getAsJsonObject("aliases"), name) : name;
        if (name.startsWith("title-")) return detailsPage(c, name.substring(6));
        if (!pages.has(id)) return Reply.error(404, "no page " + name);
        String json = pages.get(id).toString().replace("{base}", c.prefix).replace("{root}", store.base)
                .replace("{image}", store.base + "content.tv.example/image/");
        JsonObject page = JsonParser.parseString(json).getAsJsonObject();
        page.addProperty("id", id);
        page.add("_links", J.o("self", J.link(c.prefix + "views/" + name + "/android_tv")));
        return Reply.json(page, "page " + id + " with " + page.getAsJsonObject("_embedded").getAsJsonArray("blocks").size() + " blocks");
    }

    /** A title's details view: the information block of its type on the title, as the app's fallback view has it. */
    private Reply detailsPage(Call c, String titleId) {
        JsonObject w = titles(store).get(titleId);
        if (w == null) return Reply.error(404, "no title " + titleId);
        String type = J.s(w, "type");
        boolean event = "EVENT".equals(type);
        String block = event ? "watchableEventInformationBlock" : type.equals("series") ? "seriesInformationBlock" : "filmInformationBlock";
        JsonObject info = J.o("type", block, "id", "details-" + titleId,
                "_links", J.o("content", J.link(c.prefix + (event ? "events/" : "titles/") + titleId + "/android_tv")));
        JsonObject page = J.o("id", "title-" + titleId, "description", w.get("name"), "_embedded", J.o("blocks", List.of(info)),
                "_links", J.o("self", J.link(c.prefix + "views/title-" + titleId + "/android_tv")));
        return Reply.json(page, "details page of " + type + " " + titleId);
    }

    private Reply collection(Call c, User u, String prefix, String name) {
        JsonObject def = store.watchables.getAsJsonObject("collections").getAsJsonObject(name);
        if (def == null) return Reply.error(404, "no collection " + name);
        Map<String, JsonObject> all = titles(store);
        List<JsonObject> items = new ArrayList<>();
        if (def.has("user")) {
            if (u != null && J.s(def, "user").equals("favorites")) {
                for (String f : u.favorites) if (all.containsKey(f.substring(f.indexOf('/') + 1))) items.add(all.get(f.substring(f.indexOf('/') + 1)));
            } else if (u != null) {
                List<JsonObject> pos = new ArrayList<>(u.positions.values());
                for (int i = pos.size() - 1; i >= 0; i--) {
                    JsonObject w = all.get(J.s(pos.get(i), "id"));
                    if (w != null && !pos.get(i).get("completed").getAsBoolean()) items.add(w);
                }
            }
        } else {
            for (JsonObject w : all.values()) {
                if (def.has("type") && !J.s(def, "type").equals(J.s(w, "type"))) continue;
                if (def.has("sourceType") && !J.s(def, "sourceType").equals(J.s(w, "sourceType"))) continue;
                if (!def.has("type") && ("season".equals(J.s(w, "type")) || "episode".equals(J.s(w, "type")))) continue;
                items.add(w);
            }
        }
        Long from = Store.helsinki(c.p("startTime")), to = Store.helsinki(c.p("endTime"));
        String sort = c.p("sort");
        if (from != null || to != null || "startTime".equals(sort)) {
            items = items.stream().filter(w -> w.has("startMinutes"))
                    .filter(w -> from == null || eventStart(w) + w.get("minutes").getAsLong() * Store.MIN > from)
                    .filter(w -> to == null || eventStart(w) < to + Store.DAY)
                    .sorted(Comparator.comparingLong(this::eventStart)).collect(Collectors.toList());
        } else if ("name".equals(sort) || "releaseYear".equals(sort)) {
            items.sort("name".equals(sort) ? Comparator.comparing(w -> J.s(w, "name")) : Comparator.comparingLong(w -> J.l(w, "year", 0)));
        }
        if (sort != null && "desc".equals(c.p("dir"))) java.util.Collections.reverse(items);
        return content(c, u, prefix, store.base + prefix + "collections/" + name, items, "collection " + name);
    }

    private long eventStart(JsonObject w) {
        return Store.hourFloor(store.started) + w.get("startMinutes").getAsLong() * Store.MIN;
    }

    /** A HAL page of watchables ({_embedded: {watchables}, page}), paged by size and page. */
    private Reply content(Call c, User u, String prefix, String self, List<JsonObject> items, String what) {
        int size = Math.max(1, c.pi("size", 40)), number = c.pi("page", 0);
        int from = Math.min(number * size, items.size());
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject w : items.subList(from, Math.min(items.size(), from + size))) out.add(watchable(store, prefix, w, u));
        return Reply.json(J.o("_embedded", J.o("watchables", out), "_links", J.o("self", J.link(self)),
                "page", J.o("size", size, "totalElements", items.size(), "totalPages", (items.size() + size - 1) / size, "number", number)),
                what + ": page " + number + ", " + out.size() + " of " + items.size());
    }

    private Reply news(String collection, String platform) {
        List<String> ids = new ArrayList<>();
        if (collection != null) {
            JsonArray col = store.bulletins.getAsJsonObject("collections").getAsJsonArray(collection);
            if (col == null) return Reply.error(404, "no news collection " + collection);
            col.forEach(e -> ids.add(e.getAsString()));
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : store.bulletins.getAsJsonArray("bulletins")) {
            JsonObject b = e.getAsJsonObject();
            if (collection != null && !ids.contains(J.s(b, "id"))) continue;
            if (b.has("platforms") && !b.getAsJsonArray("platforms").toString().contains("\"" + platform + "\"")) continue;
            out.add(J.o("id", b.get("id"), "title", b.get("title"), "description", b.get("description"),
                    "imageUrl", store.image(J.s(b, "color")) + "?w=640&h=360", "published", store.started - b.get("hoursAgo").getAsLong() * Store.HOUR,
                    "actions", b.has("actions") ? b.get("actions") : new JsonArray()));
        }
        out.sort(Comparator.comparingLong((JsonObject b) -> -b.get("published").getAsLong()));
        return Reply.json(J.a(out), out.size() + " bulletins" + (collection == null ? "" : " of " + collection) + " for " + platform);
    }

    // endregion

    // region play URLs

    private Reply playTitle(Call c, User u) {
        JsonObject w = titles(store).get(c.seg(1));
        if (w == null) return Reply.error(404, "no title " + c.seg(1));
        String id = J.s(w, "id");
        if (!entitled(w, u)) return Reply.text(403, "application/json", StubServer.GSON.toJson(J.o("error", "not_entitled",
                "type", "NOT_ENTITLED", "message", "no rental, purchase or subscription for " + id)), "not entitled to " + id);
        return playUrl(c, u, "vod", id, J.s(w, "sourceType"), !"EVENT".equals(J.s(w, "type")));
    }

    /** May the user watch the title: a valid rental or purchase of it, its service, or free of both. */
    static boolean entitled(JsonObject w, User u) {
        String id = J.s(w, "id");
        if (w.has("offers")) {
            return u != null && u.purchases.stream().anyMatch(p -> J.s(p, "watchableId").equals(id)
                    && java.time.Instant.parse(J.s(p, "validToDate")).toEpochMilli() > System.currentTimeMillis());
        }
        return !w.has("service") || Store.hasService(u, J.s(w, "service"));
    }

    private Reply playUrl(Call c, User u, String kind, String id, String viewType, boolean drm) {
        String session = Long.toHexString(store.id()), user = u == null ? "anonymous" : u.name;
        String protocol = c.p("protocol") == null ? "dash" : c.p("protocol");
        JsonObject out = J.o("requestRouterUrl", store.base + "content.tv.example/router/" + kind + "/" + id + "." + protocol,
                "entitlement", drm ? J.o("licenseServerUrls", J.o("widevineLicenseServerURL", store.base + "license/widevine",
                        "playReadyLicenseServerURL", store.base + "license/playready"),
                        "drmConfigList", List.of(J.o("assetId", kind + "-" + id, "userId", user, "sessionId", session, "merchant", "privirel",
                                "customData", session))) : null,
                "usageStats", J.o("viewType", viewType, "viewId", id, "sessionId", session, "user", J.o("credentialsValue",
                        u == null ? null : J.s(u.seed, "entertainmentCredentialsId"), "credentialsType", "ENTERTAINMENTCREDENTIALS", "clientType", "android_tv")),
                "marginStart", kind.equals("vod") || kind.equals("trailer") ? 0 : 120, "marginEnd", kind.equals("vod") || kind.equals("trailer") ? 0 : 300);
        return Reply.json(out, kind + " play url of " + id + " for " + user + (drm ? " (DRM)" : ""));
    }

    // endregion

    // region user prefs

    private Reply prefs(Call c) {
        User u = store.user(c);
        if (c.is("POST", "playpositions")) {
            JsonObject pos = store.position(u, c.p("type"), c.p("id"), c.pi("positionMs", 0), c.pi("totalMs", 0));
            return Reply.json(pos, "play position " + c.p("type") + "/" + c.p("id") + " at " + c.p("positionMs") + " of " + c.p("totalMs")
                    + (pos.get("completed").getAsBoolean() ? " (completed)" : ""));
        }
        if (c.is("GET", "playpositions", "list")) {
            List<JsonObject> found = new ArrayList<>();
            for (String key : c.all("id")) if (u.positions.containsKey(key)) found.add(u.positions.get(key));
            return Reply.json(J.o("_embedded", J.o("playpositions", found)), found.size() + " of " + c.all("id").size() + " play positions for " + u.name);
        }
        if (c.is("GET", "playpositions", "*", "*")) {
            JsonObject pos = u.positions.get(c.seg(1) + "-" + c.seg(2));
            return pos == null ? Reply.error(404, "no play position " + c.seg(1) + "/" + c.seg(2)) : Reply.json(pos, "play position " + c.seg(1) + "/" + c.seg(2));
        }
        if (c.is("GET", "favorites", "*", "*")) {
            boolean fav = u.favorites.contains(c.seg(1) + "/" + c.seg(2));
            return fav ? Reply.done("favourite " + c.seg(1) + "/" + c.seg(2)) : Reply.error(404, "not a favourite " + c.seg(1) + "/" + c.seg(2));
        }
        if (c.is("POST", "favorites")) {
            u.favorites.add(c.p("type") + "/" + c.p("id"));
            return Reply.done("favourite added " + c.p("type") + "/" + c.p("id") + ", " + u.favorites.size() + " in all");
        }
        if (c.is("DELETE", "favorites", "*", "*")) {
            boolean had = u.favorites.remove(c.seg(1) + "/" + c.seg(2));
            return had ? Reply.done("favourite removed " + c.seg(1) + "/" + c.seg(2)) : Reply.error(404, "not a favourite " + c.seg(1) + "/" + c.seg(2));
        }
        return null;
    }

    // endregion
}
