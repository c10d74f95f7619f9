package privirel.ng.data.authentication;

/**
 * One entertainment account of the user, to log in with.
 */
public class PrivirelCredential {
    private String id;
    private String username;

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }
}
