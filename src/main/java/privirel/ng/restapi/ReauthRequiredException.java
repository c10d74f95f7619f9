/*
 * IOException signalling that authentication must be repeated, optionally carrying a cause and a
 * separate message.
 */
package privirel.ng.restapi;

import java.io.IOException;

public class ReauthRequiredException extends IOException {
    private final String errorMessage;

    public ReauthRequiredException() {
        this.errorMessage = null;
    }

    /**
     * The message is stored in its own field; the exception's own message comes from the cause.
     */
    public ReauthRequiredException(Throwable cause, String message) {
        super(cause);
        this.errorMessage = message;
    }

    public String getErrorMessage() { return errorMessage; }
}
