package privirel.ng.data.authentication;

/**
 * Body of the request for the entertainment accounts that a sign-on token gives.
 */
public class CredentialsRequest {
    private final String clientId;
    private final String clientSecret;
    private final String token;

    public CredentialsRequest(String clientId, String clientSecret, String token) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.token = token;
    }
}
