/*
 * Wraps two calls of the integrity service behind RxJava Singles: getNonce returns the raw nonce
 * text, and validateToken posts a package name and token and then reduces the JSON reply to its
 * valid flag. Both pass through ApiUtils.request with a label naming the call.
 */
package privirel.ng.data.playIntegrity;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

import privirel.ng.restapi.ApiUtils;
import privirel.ng.restapi.AuthorizationInterceptor;
import privirel.ng.restapi.PrivirelAuthenticator;
import privirel.ng.restapi.PrivirelEnvironment;

/**
 * Client of the device integrity service: a nonce to request an integrity token with, and the
 * server's verdict on that token.
 */
public class AndroidIntegrityApi {
    private final Api api;

    public AndroidIntegrityApi(PrivirelEnvironment environment, PrivirelAuthenticator authenticator, OkHttpClient client) {
        // newBuilder leaves the given client unchanged, so the interceptor added here affects only
        // this API's requests.
        OkHttpClient.Builder builder = client.newBuilder();
        if (authenticator != null) {
            builder.addInterceptor(new AuthorizationInterceptor(authenticator));
        }
        // Scalars is registered before Gson because Retrofit uses the first converter that accepts
        // a type, so the String nonce arrives as plain text while the request and result classes
        // go through JSON; the call adapter runs each request on the io scheduler.
        api = new Retrofit.Builder()
                .client(builder.build())
                .baseUrl(environment.getAndroidIntegrityApiUrl())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Api.class);
    }

    public Single<String> getNonce() {
        return api.getNonce().compose(ApiUtils.request("get integrity nonce"));
    }

    /**
     * True when the server accepts the token as coming from the genuine app on a genuine device.
     */
    public Single<Boolean> validateToken(String packageName, String token) {
        // A reply without a valid field leaves the boolean at its default, false.
        return api.validateToken(new ValidationRequest(packageName, token))
                .map(result -> result.valid)
                .compose(ApiUtils.request("validate integrity token"));
    }

    interface Api {
        @GET("nonce")
        Single<String> getNonce();

        @POST("validate")
        Single<ValidationResult> validateToken(@Body ValidationRequest request);
    }

    /**
     * Gson serializes the two fields under their own names, packageName and token.
     */
    static class ValidationRequest {
        final String packageName;
        final String token;

        ValidationRequest(String packageName, String token) {
            this.packageName = packageName;
            this.token = token;
        }
    }

    static class ValidationResult {
        boolean valid;
    }
}
