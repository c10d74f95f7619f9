package privirel.ng.data.authentication;

import java.util.List;

/**
 * The entertainment accounts that an external login gives access to.
 */
public class PrivirelCredentials {
    private List<PrivirelCredential> credentials;

    public List<PrivirelCredential> getCredentials() {
        return credentials;
    }
}
