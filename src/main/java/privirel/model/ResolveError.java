package privirel.model;

/**
 * Resolving a playback URL failed with an HTTP error status (code 400 or above, with the error
 * body), or with a failed SSL handshake (code 0).
 */
public class ResolveError extends Exception {
    private static final String SSL_HANDSHAKE_ERROR = "ssl_handshake_error";

    private final int code;
    private final String error;

    public ResolveError(int code, String error) {
        super("HTTP " + code + ": " + error);
        this.code = code;
        this.error = error;
    }

    /**
     * A 403 whose body names the geo-block, as the service's GEO_BLOCKED errors do.
     */
    public boolean isGeoblockError() {
        return code == 403 && error != null && error.contains("GEO_BLOCKED");
    }

    public boolean isSSLHandshakeError() {
        return code == 0 && SSL_HANDSHAKE_ERROR.equals(error);
    }
}
