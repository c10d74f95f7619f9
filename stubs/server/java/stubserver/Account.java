/*
 * Stand-in for the app's user-account API (stubs/server; MediaMorphApi through UserAccountAPI): contract,
 * subscription products, carts with coupons, coupons and campaign codes, payments and the device-code (smart TV)
 * login. Payments always answer unpaid (402): only a test can switch them to paid, through the AtomicBoolean
 * that the server puts in the system properties under "stubserver.paid". A cart that costs nothing has only the
 * free method, which completes. A cart of a geo-blocked title's offer is refused (403 GEO_BLOCKED). A device code stays pending (428)
 * until a user confirms its activation code at POST <server>/activate (the stand-in of the activation web page).
 */
package stubserver;

import static stubserver.StubServer.J;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.StubServer.Call;
import stubserver.StubServer.Reply;
import stubserver.Store.User;

final class Account implements StubServer.Api {
    static final String PAID_SWITCH = "stubserver.paid";
    private static final String FREE_GATEWAY = "free-gw";
    private static final long CODE_LIFETIME = 10 * Store.MIN;
    private final Store store;
    private final SecureRandom random = new SecureRandom();
    /** Device code to {activationCode, created, user (once confirmed)}. */
    private final Map<String, JsonObject> deviceCodes = new HashMap<>();
    private final Map<String, User> confirmed = new HashMap<>();

    Account(Store store) {
        this.store = store;
        if (!(System.getProperties().get(PAID_SWITCH) instanceof AtomicBoolean)) System.getProperties().put(PAID_SWITCH, new AtomicBoolean(false));
    }

    private static boolean paid() {
        Object o = System.getProperties().get(PAID_SWITCH);
        return o instanceof AtomicBoolean && ((AtomicBoolean) o).get();
    }

    @Override
    public Reply handle(Call c) {
        if (c.host.equals("activate")) return activate(c);
        if (c.is("POST", "v1", "deviceauth")) return createCode(c);
        if (c.is("POST", "v1", "deviceauth", "token")) return deviceToken(c);
        // The product list is public: a caller without a token gets the products with no subscriptions.
        if (c.is("GET", "V2", "account", "products")) return products(store.userOrNull(c));
        User u = store.user(c);
        if (c.is("GET", "V2", "account", "details", "contract")) {
            JsonObject contract = u.seed.getAsJsonObject("contract");
            return Reply.json(J.o("username", u.name, "privirelContract", contract.get("privirelContract"),
                    "privirelApplication", contract.get("privirelApplication")), "contract of " + u.name);
        }
        if (c.is("GET", "v1", "coupons")) return Reply.json(J.o("coupons", u.coupons), u.coupons.size() + " coupons of " + u.name);
        if (c.is("POST", "V2", "account", "redeem-campaign")) return redeem(c, u);
        if (c.is("POST", "V2", "carts")) return createCart(c, u);
        if (c.is("PUT", "V2", "carts", "*", "coupons", "*") || c.is("DELETE", "V2", "carts", "*", "coupons", "*")) return coupon(c, u);
        if (c.path.size() == 4 && c.method.equals("POST") && c.seg(0).equals("payments")) return pay(c, u);
        return null;
    }

    // region products and contract

    private JsonObject product(JsonObject p) {
        JsonObject o = p.deepCopy();
        for (JsonElement e : o.getAsJsonArray("paymentOptions")) {
            e.getAsJsonObject().addProperty("createCartLink", store.base + Media.ACCOUNT_HOST + "V2/carts");
        }
        o.addProperty("iconUrl", store.image(J.s(p, "color")) + "?w=128&h=128");
        return o;
    }

    private Reply products(User u) {
        List<JsonObject> products = new ArrayList<>(), subscribed = new ArrayList<>();
        for (JsonElement e : store.products.getAsJsonArray("products")) {
            JsonObject p = product(e.getAsJsonObject());
            products.add(p);
            for (JsonElement s : u == null ? new JsonArray() : u.seed.getAsJsonArray("services")) {
                JsonObject service = s.getAsJsonObject();
                if (!J.s(service, "type").equals(J.s(p, "service"))) continue;
                JsonObject sub = p.deepCopy();
                sub.add("contractId", service.get("contractId"));
                sub.add("price", p.getAsJsonArray("paymentOptions").get(0).getAsJsonObject().get("price"));
                sub.addProperty("validityPeriod", "1 kk");
                subscribed.add(sub);
            }
        }
        List<JsonObject> devices = new ArrayList<>();
        for (JsonElement d : u == null ? new JsonArray() : u.seed.getAsJsonArray("devices")) {
            JsonObject dev = d.getAsJsonObject();
            devices.add(J.o("id", dev.get("id"), "name", "Laite " + J.s(dev, "id"), "model", dev.get("model"), "mac", dev.get("mac")));
        }
        return Reply.json(J.o("products", products, "devices", devices, "subscriptions", subscribed),
                products.size() + " products, " + subscribed.size() + " subscribed by " + (u == null ? "no user" : u.name));
    }

    // endregion

    // region coupons and carts

    private Reply redeem(Call c, User u) {
        String code = c.p("campaignCode");
        JsonObject campaign = code == null ? null : store.products.getAsJsonObject("campaigns").getAsJsonObject(code.toUpperCase());
        if (campaign == null) return Reply.error(404, "invalid_campaign_code");
        long id = campaign.get("id").getAsLong();
        if (u.coupons.stream().anyMatch(x -> x.get("id").getAsLong() == id)) return Reply.error(409, "campaign_already_redeemed");
        u.coupons.add(store.coupon(campaign));
        return Reply.done("campaign " + code + " redeemed: coupon " + id + " for " + u.name);
    }

    /** The offer or product a cart item names, as {id, name, price (euros), type}. */
    private JsonObject item(JsonObject item) {
        String id = J.s(item, "itemId");
        if ("crm_product".equals(J.s(item, "itemType"))) {
            for (JsonElement e : store.products.getAsJsonArray("products")) {
                JsonObject p = e.getAsJsonObject();
                if (J.s(p, "productId").equals(id)) return J.o("offerId", id, "name", p.get("name"), "type", "SVOD", "service", p.get("service"),
                        "price", p.getAsJsonArray("paymentOptions").get(0).getAsJsonObject().get("price").getAsDouble() / 100);
            }
            return null;
        }
        for (JsonObject w : Media.titles(store).values()) {
            if (!w.has("offers")) continue;
            for (JsonElement e : w.getAsJsonArray("offers")) {
                JsonObject f = e.getAsJsonObject();
                if (J.s(f, "offerId").equals(id)) return J.o("offerId", id, "name", w.get("name"), "type", f.get("type"),
                        "price", f.get("price"), "watchableId", w.get("id"), "rentalTimeHours", f.get("rentalTimeHours"), "geoBlocked", w.has("geoBlocked"));
            }
        }
        return null;
    }

    private Reply createCart(Call c, User u) {
        JsonObject body = JsonParser.parseString(c.body).getAsJsonObject();
        List<JsonObject> offers = new ArrayList<>();
        double price = 0;
        boolean service = false, est = false;
        for (JsonElement e : body.getAsJsonArray("items")) {
            JsonObject offer = item(e.getAsJsonObject());
            if (offer == null) return Reply.error(404, "no offer " + J.s(e.getAsJsonObject(), "itemId"));
            if (offer.has("geoBlocked") && offer.get("geoBlocked").getAsBoolean()) return Reply.text(403, "application/json", StubServer.GSON.toJson(J.o("type", "GEO_BLOCKED",
                    "message", "the rights of offer " + J.s(offer, "offerId") + " do not cover this connection's country")),
                    "geo-blocked: offer " + J.s(offer, "offerId"));
            offers.add(offer);
            price += offer.get("price").getAsDouble();
            service |= "SVOD".equals(J.s(offer, "type"));
            est |= "EST".equals(J.s(offer, "type"));
        }
        List<JsonObject> methods = new ArrayList<>();
        // A cart with nothing to pay has only the free method.
        if (price == 0) methods.add(J.o("paymentGatewayId", FREE_GATEWAY, "paymentType", "free", "paymentVendor", "Maksuton",
                "paymentMethodType", "one-click", "paymentRequirements", List.of(), "paymentCardStorable", false));
        else for (JsonElement m : u.seed.getAsJsonObject("authentication").getAsJsonArray("paymentMethods")) {
            String type = m.getAsString(), gw = type.equals("invoice") ? "invoice-gw" : "card-gw";
            methods.add(J.o("paymentGatewayId", gw, "paymentType", type, "paymentVendor", type.equals("invoice") ? "Lasku" : "Kortti",
                    "paymentMethodType", type.equals("invoice") ? "pin-code" : "redirect", "paymentRequirements", List.of(),
                    "paymentUrl", store.base + Media.ACCOUNT_HOST + "payments/redirect/{cartId}/" + gw, "paymentCardStorable", false));
        }
        long id = store.id();
        JsonObject cart = J.o("cartId", id, "price", price, "normalPrice", price, "coupons", List.of(), "offers", offers,
                "allowedCouponType", service ? "NONE" : "ALL", "cartStatus", "OPEN", "estTerms", est ? "Ostettu elokuva pysyy katseltavana palvelun voimassaoloajan." : null,
                "legalInformation", "Hinnat sisältävät arvonlisäveron.", "omnibusTerms", null, "customerAcceptedLatestEstTerms", !est);
        cart.add("paymentMethods", J.a(methods).deepCopy());
        for (JsonElement m : cart.getAsJsonArray("paymentMethods")) {
            JsonObject mo = m.getAsJsonObject();
            if (mo.has("paymentUrl")) mo.addProperty("paymentUrl", J.s(mo, "paymentUrl").replace("{cartId}", String.valueOf(id)));
        }
        u.carts.put(id, cart);
        return Reply.json(cart, "cart " + id + " of " + u.name + ": " + offers.size() + " items, " + price + " €");
    }

    private JsonObject cart(Call c, User u) {
        JsonObject cart = u.carts.get(Long.parseLong(c.seg(2)));
        if (cart == null) throw new StubServer.Fail(404, "no cart " + c.seg(2));
        return cart;
    }

    private Reply coupon(Call c, User u) {
        JsonObject cart = cart(c, u);
        long couponId = Long.parseLong(c.seg(4));
        double normal = cart.get("normalPrice").getAsDouble();
        if (c.method.equals("DELETE")) {
            cart.add("coupons", new JsonArray());
            cart.addProperty("price", normal);
            return Reply.json(cart, "coupon " + couponId + " off cart " + J.s(cart, "cartId") + ": " + normal + " €");
        }
        JsonObject coupon = u.coupons.stream().filter(x -> x.get("id").getAsLong() == couponId).findFirst().orElse(null);
        if (coupon == null) return Reply.error(404, "no coupon " + couponId);
        if (J.s(cart, "allowedCouponType").equals("NONE")) return Reply.error(400, "coupons not allowed in this cart");
        JsonObject inCart = coupon.deepCopy();
        inCart.addProperty("validFrom", Store.iso(coupon.get("validFrom").getAsLong() * 1000));
        inCart.addProperty("validTo", Store.iso(coupon.get("validTo").getAsLong() * 1000));
        double price = Math.max(0, Math.round((normal - coupon.get("discount").getAsDouble()) * 100) / 100.0);
        inCart.addProperty("price", normal - price);
        cart.add("coupons", J.a(List.of(inCart)));
        cart.addProperty("price", price);
        return Reply.json(cart, "coupon " + couponId + " in cart " + J.s(cart, "cartId") + ": " + normal + " € -> " + price + " €");
    }

    /**
     * Unpaid (402) unless a test switched payments to paid, or the cart costs nothing and goes through the free
     * gateway; then the cart's offers become purchases.
     */
    private Reply pay(Call c, User u) {
        JsonObject cart = cart(c, u);
        boolean free = c.seg(3).equals(FREE_GATEWAY) && cart.get("price").getAsDouble() == 0;
        if (!free && !paid()) return Reply.error(402, "payment_not_completed");
        long now = System.currentTimeMillis();
        for (JsonElement e : cart.getAsJsonArray("offers")) {
            JsonObject o = e.getAsJsonObject();
            if (!o.has("watchableId")) continue;
            long hours = o.get("rentalTimeHours").isJsonNull() ? 0 : o.get("rentalTimeHours").getAsLong();
            u.purchases.add(J.o("id", "p" + store.id(), "offerId", o.get("offerId"), "watchableId", o.get("watchableId"),
                    "purchaseDate", Store.iso(now), "validFromDate", Store.iso(now),
                    "validToDate", Store.iso(now + (hours > 0 ? hours * Store.HOUR : 3650 * Store.DAY))));
        }
        for (JsonElement e : cart.getAsJsonArray("coupons")) {
            long id = e.getAsJsonObject().get("id").getAsLong();
            u.coupons.removeIf(x -> x.get("id").getAsLong() == id);
        }
        cart.addProperty("cartStatus", "PAID");
        String note = "cart " + J.s(cart, "cartId") + (free ? " free, nothing to pay" : " paid by " + c.seg(1) + " (test switch)");
        if (c.seg(1).equals("redirect")) return Reply.json(J.o("redirectUrl", c.p("successUrl", "returnUrl")), note);
        return Reply.done(note);
    }

    // endregion

    // region device-code login

    private Reply createCode(Call c) {
        String code;
        do {
            code = Integer.toString(100_000 + random.nextInt(900_000), 10);
        } while (findCode(code) != null);
        String device = UUID.randomUUID().toString();
        deviceCodes.put(device, J.o("activationCode", code, "created", System.currentTimeMillis(), "deviceUid", c.p("deviceUid")));
        return Reply.json(J.o("activationCode", code, "deviceCode", device, "expiresIn", CODE_LIFETIME / 1000, "interval", 5,
                "verificationUri", store.base + "activate"), "activation code " + code + " for device " + c.p("deviceUid"));
    }

    private String findCode(String activationCode) {
        for (Map.Entry<String, JsonObject> e : deviceCodes.entrySet()) {
            if (J.s(e.getValue(), "activationCode").equals(activationCode)) return e.getKey();
        }
        return null;
    }

    private Reply deviceToken(Call c) {
        String device = c.p("deviceCode");
        JsonObject code = device == null ? null : deviceCodes.get(device);
        if (code == null || code.get("created").getAsLong() + CODE_LIFETIME < System.currentTimeMillis()) {
            if (code != null) deviceCodes.remove(device);
            return Reply.error(403, "expired_token");
        }
        User u = confirmed.remove(device);
        if (u == null) return Reply.error(428, "authorization_pending");
        deviceCodes.remove(device);
        return Reply.json(store.authentication(u), "device code confirmed: token for " + u.name);
    }

    /** The activation page: POST activationCode, username and password to confirm a device's code. */
    private Reply activate(Call c) {
        if (c.method.equals("GET")) {
            return Reply.text(200, "text/plain; charset=utf-8", "POST activationCode, username and password here to confirm a TV's code.\n", "activation page");
        }
        User u = store.users.get(c.p("username"));
        if (u == null || !J.s(u.seed, "password").equals(c.p("password"))) return Reply.error(401, "access_denied");
        String device = c.p("activationCode") == null ? null : findCode(c.p("activationCode"));
        if (device == null) return Reply.error(400, "invalid_activation_code");
        confirmed.put(device, u);
        return Reply.done("activation code " + c.p("activationCode") + " confirmed by " + u.name);
    }

    // endregion
}
