package privirel.ng.data.kirja;

import okhttp3.OkHttpClient;

import privirel.ng.restapi.AuthorizationInterceptor;
import privirel.ng.restapi.PrivirelAuthenticator;
import privirel.ng.restapi.PrivirelEnvironment;

/**
 * Client of the audiobook service, at the environment's audiobook API address. Requests carry the
 * user's token when an authenticator is given.
 */
public class AudioBookAPI {
    private final String baseUrl;
    private final OkHttpClient client;

    public AudioBookAPI(PrivirelEnvironment environment, PrivirelAuthenticator authenticator, OkHttpClient client) {
        this.baseUrl = environment.getAudioBookApiUrl();
        OkHttpClient.Builder builder = client.newBuilder();
        if (authenticator != null) {
            builder.addInterceptor(new AuthorizationInterceptor(authenticator));
        }
        this.client = builder.build();
    }
}
