/*
 * Holds sign-in data: a username and password, an optional type-specific username, a credentials
 * type and an optional server string. The server is joined to the username only on request, by
 * plain concatenation.
 */
package privirel.ng.data;

import android.text.TextUtils;

public class Credentials {
    private String username;
    private String password;
    private String typeSpecificUsername;
    private CredentialsType type;
    private String server;

    public enum CredentialsType
    {
        Privirel,
        ElisaId,
        MobileId,
        Smart,
    }

    /**
     * Defaults to the Privirel type with no type-specific username and no server.
     */
    public Credentials(String username, String password)
    {
        this(username, password, null, CredentialsType.Privirel, null);
    }
    /**
     * Stores every argument as given, with no checks, so any of them may be null.
     */
    public Credentials(String username, String password, String typeSpecificUsername, CredentialsType type, String server)
    {
        this.username = username;
        this.password = password;
        this.typeSpecificUsername = typeSpecificUsername;
        this.type = type;
        this.server = server;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * When both are non-empty, appends the server directly after the username with no separator;
     * for example, "abc" and ".s1" give "abc.s1". Otherwise it returns the username unchanged,
     * which may be null or empty.
     */
    public String getUsernameWithServerInfo()
    {
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(server))
            return username + server;
        else
            return username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public CredentialsType getType() { return type; }

    public void setType(CredentialsType type) {
        this.type = type;
    }

    public String getTypeSpecificUsername() { return typeSpecificUsername; }

    public void setTypeSpecificUsername(String username) { this.typeSpecificUsername = username; }

    public String getServer() { return server; }

    public void setServer(String server) { this.server = server; }
}
