/*
 * Plain stand-in for the app's sign-in services (stubs/server): the OAuth token service (AuthAPI, base URL
 * getAuthUrl) and the ID sign-in (ElisaIdAPI, base URL getElisaIdAuthUrl). It issues tokens for the seed
 * accounts when username and password match and refuses otherwise ({"error":"access_denied"}).
 * Token service calls are told apart by their last path segment: .../authorize (access code), .../token
 * (grant_type authorization_code, password, refresh_token or token), .../credentials and .../revoke.
 */
package stubserver;

import static stubserver.StubServer.J;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import stubserver.StubServer.Call;
import stubserver.StubServer.Reply;
import stubserver.Store.User;

final class Auth implements StubServer.Api {
    private final Store store;
    private final Set<String> accessCodes = new HashSet<>();
    /** ID sign-in tokens to the account whose e-mail signed in. */
    private final Map<String, User> idTokens = new HashMap<>();

    Auth(Store store) {
        this.store = store;
    }

    @Override
    public Reply handle(Call c) {
        if (c.group.equals("id")) return c.is("POST", "sso", "login") ? idLogin(c) : null;
        if (!c.method.equals("POST") || c.path.isEmpty()) return null;
        switch (c.seg(c.path.size() - 1)) {
            case "authorize": {
                String code = UUID.randomUUID().toString();
                accessCodes.add(code);
                return Reply.json(J.o("code", code), "access code for client " + c.p("clientId", "client_id") + " scopes " + c.all("scopes"));
            }
            case "token": return token(c);
            case "credentials": {
                User u = idTokens.get(c.p("token"));
                if (u == null) return Reply.error(401, "access_denied");
                List<JsonObject> creds = new ArrayList<>();
                for (User x : store.users.values()) {
                    if (J.s(x.seed, "email").equals(J.s(u.seed, "email"))) creds.add(J.o("id", J.s(x.seed, "entertainmentCredentialsId"),
                            "username", x.name, "name", x.seed.get("name")));
                }
                return Reply.json(J.o("credentials", creds), creds.size() + " credentials for " + J.s(u.seed, "email"));
            }
            case "revoke": {
                boolean known = store.tokens.remove(c.p("token", "access_token")) != null;
                return known ? Reply.done("token revoked") : Reply.error(400, "invalid_token");
            }
            default: return null;
        }
    }

    private Reply token(Call c) {
        String grant = c.p("grant_type", "grantType");
        User u = null;
        if ("authorization_code".equals(grant) || "password".equals(grant)) {
            User x = store.users.get(c.p("username"));
            boolean code = "password".equals(grant) || accessCodes.remove(c.p("code"));
            if (x != null && code && J.s(x.seed, "password").equals(c.p("password"))) u = x;
        } else if ("refresh_token".equals(grant)) {
            u = store.refreshTokens.remove(c.p("refresh_token", "refreshToken"));
        } else if ("token".equals(grant)) {
            User x = idTokens.get(c.p("token"));
            String id = c.p("entertainment_credentials_id", "entertainmentCredentialsId", "credentials_id", "username");
            for (User y : store.users.values()) {
                if (x != null && J.s(y.seed, "email").equals(J.s(x.seed, "email")) && J.s(y.seed, "entertainmentCredentialsId").equals(id)) u = y;
            }
        }
        if (u == null) return Reply.error(400, "access_denied");
        return Reply.json(store.authentication(u), grant + " grant: token for " + u.name);
    }

    private Reply idLogin(Call c) {
        String login = c.p("username", "email");
        for (User u : store.users.values()) {
            if ((J.s(u.seed, "email").equalsIgnoreCase(String.valueOf(login)) || u.name.equals(login))
                    && J.s(u.seed, "password").equals(c.p("password"))) {
                String token = UUID.randomUUID().toString();
                idTokens.put(token, u);
                return Reply.json(J.o("success", true, "token", token), "ID sign-in of " + J.s(u.seed, "email"));
            }
        }
        return Reply.json(J.o("success", false, "token", null), "ID sign-in refused for " + login);
    }
}
