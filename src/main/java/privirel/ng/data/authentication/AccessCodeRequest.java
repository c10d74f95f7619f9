package privirel.ng.data.authentication;

import java.util.List;

/**
 * Body of the request for an authorization code with the given scopes.
 */
public class AccessCodeRequest {
    private final String clientId;
    private final String clientSecret;
    private final List<String> scopes;

    public AccessCodeRequest(String clientId, String clientSecret, List<String> scopes) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.scopes = scopes;
    }
}
