package privirel.ng.data.authentication;

import privirel.ng.data.Credentials;

/**
 * Body of the single sign-on login: the user's name and password.
 */
public class ElisaIdLoginRequest {
    private final String username;
    private final String password;

    public ElisaIdLoginRequest(Credentials credentials) {
        this.username = credentials.getUsername();
        this.password = credentials.getPassword();
    }
}
