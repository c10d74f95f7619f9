package privirel.ng.data.authentication;

/**
 * Reply of the single sign-on login: whether it succeeded, and its token.
 */
public class ElisaId {
    private boolean success;
    private String token;

    public boolean getSuccess() {
        return success;
    }

    public String getToken() {
        return token;
    }
}
