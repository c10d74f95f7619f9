/*
 * Holds the identity sent with feedback and usage records. The two package-private constructors
 * differ in whether they set the client version or the device id, and each leaves the other null.
 */
package privirel.ng.data.usagestats;

public class User {
    final String credentialsType;
    final String credentialsValue;
    final String clientVersion;
    final String deviceId;
    final String clientType;

    User(Long credentialsValue, String credentialsType, String clientType, String clientVersion) {
        this.credentialsType = credentialsType;
        // The Long id becomes its decimal text, so this constructor requires a non-null id.
        this.credentialsValue = credentialsValue.toString();
        this.clientVersion = clientVersion;
        this.deviceId = null;
        this.clientType = clientType;
    }

    /**
     * The parameter order matches the constructor above, but the fourth argument is a device id,
     * not a version. The type of the first argument, Long or String, selects the constructor.
     */
    User(String credentialsValue, String credentialsType, String clientType, String deviceId) {
        this.credentialsType = credentialsType;
        this.credentialsValue = credentialsValue;
        this.clientType = clientType;
        this.deviceId = deviceId;
        this.clientVersion = null;
    }

    public String getCredentialsValue() {
        return credentialsValue;
    }

    public String getCredentialsType() {
        return credentialsType;
    }

    public String getClientType() {
        return clientType;
    }
}
