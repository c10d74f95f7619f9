/*
 * Adds an Authorization header from the authenticator to each outgoing request unless the request
 * is flagged with No-Auth set to true. When the server answers 401 with an UNAUTHORIZED body, it
 * forces a token refresh and retries exactly once.
 */
package privirel.ng.restapi;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthorizationInterceptor implements Interceptor {

    public AuthorizationInterceptor(PrivirelAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    private final PrivirelAuthenticator authenticator;

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request originalRequest = chain.request();

        // Only the exact value true skips the token; a missing header or any other value still
        // gets one.
        final boolean shouldAddTokenHeader = !"true".equals(originalRequest.header("No-Auth"));

        // remove special header which is only here to flag whether we should
        // use the authentication token or not
        final Request.Builder toProceed = originalRequest.newBuilder().removeHeader("No-Auth");

        if (shouldAddTokenHeader) {
            toProceed.addHeader("Authorization", authenticator.authorize());
        }

        Response response = chain.proceed(toProceed.build());
        // peekBody reads up to 12 bytes without consuming the body, which is the length of
        // UNAUTHORIZED. Any body that starts with that word therefore matches.
        if (shouldAddTokenHeader && !response.isSuccessful() && response.code() == 401 &&
                "UNAUTHORIZED".equals(response.peekBody(12).string())) {
            // authentication has probably expired. Force refresh.
            authenticator.forceRefresh();
            toProceed.removeHeader("Authorization").addHeader("Authorization", authenticator.authorize());
            // The first response must be closed before proceeding again on the same chain. The
            // retried response is returned as is, even if it fails too.
            response.close();
            response = chain.proceed(toProceed.build());
        }

        return response;
    }

}
