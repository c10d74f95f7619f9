/*
 * Holds the current Authentication and gets new ones from two Retrofit services built in the
 * constructor, one on the auth URL and one on the ElisaId auth URL. Calls run on the io scheduler,
 * retry through NetworkObserver and deliver on the Android main thread. Any Authentication that
 * comes back passes through authenticationCall, which stores it in memory and in CredentialManager
 * and clears requireLogin. authorize() is the blocking entry for request signing: it reuses a
 * non-expiring token or waits for a refresh-token or password reauthentication. When no valid
 * token is held and requireLogin is set, it throws without any network call.
 */
package privirel.ng.restapi;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ui.NetworkObserver;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import privirel.RetrofitUtil;
import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.data.Credentials;
import privirel.ng.data.authentication.AccessCodeRequest;
import privirel.ng.data.authentication.CredentialsRequest;
import privirel.ng.data.authentication.ElisaId;
import privirel.ng.data.authentication.ElisaIdLoginRequest;
import privirel.ng.data.authentication.PrivirelCredentials;
import privirel.ng.data.rapi.Authentication;

public class PrivirelAuthenticator {
    private static final String TAG = "PrivirelAuthenticator";

    /**
     * Set when a reauthentication fails with an error that RetrofitUtil says requires login; while
     * true, getAccessToken makes no automatic attempt and throws. Only a successful authentication
     * through authenticationCall clears it.
     */
    private volatile boolean requireLogin = false;

    /**
     * Replaced from network threads, so readers copy it into a local before checking and using it.
     */
    private volatile Authentication authentication;
    /**
     * True only when the latest attempt took the username/password path; the refresh path and
     * authenticate(id, token) reset it to false.
     */
    private boolean credentialAuthenticationAttempted;

    private final PrivirelEnvironment environment;
    private final Credentials credentials;

    private final String clientId;
    private final String clientSecret;

    private final CredentialManager credentialManager;

    private final AuthAPI auth;
    private final ElisaIdAPI elisaId;

    public PrivirelAuthenticator(PrivirelEnvironment environment, Credentials credentials, String clientId, String clientSecret, Authentication authentication, OkHttpClient client, CredentialManager credentialManager) {
        // Only credentials is checked here; the other arguments are dereferenced later, when they
        // are used.
        Objects.requireNonNull(credentials);

        this.credentialManager = credentialManager;
        this.environment = environment;
        this.credentials = credentials;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.authentication = authentication;

        // Dates carry a numeric zone offset, and Authentication is read by its own deserializer
        // rather than by field reflection.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .registerTypeAdapter(Authentication.class, new Authentication.AuthenticationDeserializer())
                .create();
        // The HTTP cache is removed so token responses always come from the server. The builder is
        // shared, and each build() takes whichever baseUrl was set just before it.
        Retrofit.Builder builder = new Retrofit.Builder()
                .client(client.newBuilder().cache(null).build())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(GsonConverterFactory.create(gson));

        auth = builder.baseUrl(environment.getAuthUrl()).build().create(AuthAPI.class);
        elisaId = builder.baseUrl(environment.getElisaIdAuthUrl()).build().create(ElisaIdAPI.class);
    }

    public boolean isAuthenticated() {
        Authentication authentication = this.authentication;
        // A token that is still valid but reported as expiring counts as not authenticated, so
        // refreshing starts before the server rejects it.
        return authentication != null && !authentication.isExpiring();
    }

    /**
     * The result is handed to the caller and is not stored in this object.
     */
    public Single<ElisaId> getElisaId() {
        return elisaId.login(environment.getElisaIdClientId(), new ElisaIdLoginRequest(credentials))
                .retryWhen(NetworkObserver.getInstance()::retry)
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Single<PrivirelCredentials> getPrivirelCredentials(String token) {
        return auth.getCredentials(new CredentialsRequest(
                clientId,
                clientSecret,
                token))
                .retryWhen(NetworkObserver.getInstance()::retry)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Exchanges an entertainment credentials id and token using the "token" grant; success is
     * saved through authenticationCall like every other grant.
     */
    public Single<Authentication> authenticate(String entertainmentCredentialsId, String token) {
        credentialAuthenticationAttempted = false;
        return auth.getAccessToken(
                clientId,
                clientSecret,
                entertainmentCredentialsId,
                token,
                "token")
                .retryWhen(NetworkObserver.getInstance()::retry)
                .compose(this::authenticationCall)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Calls token endpoint with either refresh_token or authorization_code grant type.
     * Enables automation by saving the Authentication object to CredentialManager.
     */
    public Single<Authentication> authenticate(final boolean userInitiated) {
        // prepareAuth picks the grant; authenticationCall saves the result before the main-thread
        // observer sees it.
        return prepareAuth(userInitiated)
                .compose(this::authenticationCall)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Use invalidateAccessToken in case the current access token is invalid and needs to be revoked.
     */
    public Completable invalidateAccessToken() {
        // Revokes whatever token is currently held, including one kept after a refresh failure.
        return auth.invalidateAccessToken(clientId, authentication.getAccessToken())
                .retryWhen(NetworkObserver.getInstance()::retry)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Wraps a network callback so that a new auth is saved. Saving of this auth will enable
     * subsequent network calls to use the current auth parameters, without having to pass
     * the returned data back to the caller, and the caller can chain all call-specific
     * operations, such as error handling, directly the auth call.
     */
    private Single<Authentication> authenticationCall(Single<Authentication> authenticationSingle) {
        return authenticationSingle
                .doOnSuccess(authentication -> {
                    if (authentication.getCreated() == null) {
                        authentication.setCreated(new Date()); // created may be missing from the response
                    }
                    this.authentication = authentication;
                    credentialManager.setAuthentication(authentication);
                    // Reopens automatic reauthentication in getAccessToken after a login-required
                    // failure.
                    requireLogin = false;
                });
    }

    /**
     * Tries a refresh token first, then the stored password; with neither, it fails with
     * ReauthRequiredException and makes no network call.
     */
    private Single<Authentication> prepareAuth(final boolean userInitiatedLogin) {
        Authentication authentication = this.authentication;
        // If a refresh token exists, prepare for an automated "refresh" sign in
        if (authentication != null && authentication.getRefreshToken() != null) {
            Utility.Log.d(TAG, "authenticate: refresh token exists");
            credentialAuthenticationAttempted = false;
            return auth.getAccessToken(
                            clientId,
                            clientSecret,
                            this.authentication.getRefreshToken(),
                            "refresh_token")
                    .retryWhen(NetworkObserver.getInstance()::retry)
                    .doOnEvent((refreshedAuthentication, throwable) -> Analytics.event("Session", "reauth_refresh_token")
                            .label(throwable == null ? "success" : "failure")
                            .send())
                    .onErrorResumeNext(e -> {
                        // The message extracted from the error decides whether it counts as
                        // requiring login, and it travels inside the wrapped exception.
                        String message = RetrofitUtil.getErrorMessage(e);
                        // A refresh failure that requires login sets requireLogin, so the dead
                        // refresh token is not tried again. The authentication stays for
                        // invalidateAccessToken at logout.
                        if (RetrofitUtil.errorRequiresLogin(e, message)) {
                            this.requireLogin = true;
                            return Single.error(new ReauthRequiredException(e, message));
                        }
                        return Single.error(e);
                    });
            // Else prepare for an automated password sign in if a password is already known
        } else if (credentials.getPassword() != null) {
            Utility.Log.d(TAG, "authenticate: refresh token doesn't exist");
            // Password path: used only when no refresh token is held.
            return prepareAuthWithCode(userInitiatedLogin);
        }
        Utility.Log.d(TAG, "authenticate: can't authenticate automatically with Elisa ID, user login required");
        return Single.error(new ReauthRequiredException());
    }

    private Single<Authentication> prepareAuthWithCode(final boolean userInitiatedLogin) {
        // Set when the Single is built, not when it is subscribed, so it reads true even before
        // any request is sent.
        credentialAuthenticationAttempted = true;
        // Two steps: get an access code for the "vod" and "payment" scopes, then trade the
        // username, password and that code for tokens with the authorization_code grant.
        return auth.getAccessCode(new AccessCodeRequest(
                        clientId,
                        clientSecret,
                        Arrays.asList("vod", "payment")))
                .retryWhen(NetworkObserver.getInstance()::retry)
                .flatMap(accessCode -> auth.getAccessToken(
                        clientId,
                        clientSecret,
                        credentials.getUsername(),
                        credentials.getPassword(),
                        accessCode.getCode(),
                        "authorization_code"))
                .doOnEvent((authentication, e) -> {
                    // Only automatic reauthentication is reported; a login the user started sends
                    // no event.
                    if (!userInitiatedLogin) {
                        Analytics.event("Session", "reauth_password")
                                .label(e == null ? "success" : "failure")
                                .send();
                    }
                })
                .onErrorResumeNext(e -> {
                    String message = RetrofitUtil.getErrorMessage(e);
                    if (RetrofitUtil.errorRequiresLogin(e, message)) {
                        // Unlike the refresh path, this drops the held authentication, since the
                        // stored password itself was rejected.
                        this.authentication = null;
                        this.requireLogin = true;
                    }
                    // For example, a plain network IOException that does not require login passes
                    // through unchanged unless requireLogin was already set.
                    return Single.error(requireLogin ? new ReauthRequiredException(e, message) : e);
                });
    }

    public boolean isCredentialAuthenticationAttempted() {
        return credentialAuthenticationAttempted;
    }

    String authorize() throws IOException {
        // For example, the token "abc" becomes "Bearer abc".
        return "Bearer " + getAccessToken();
    }

    private String getAccessToken() throws IOException {
        Authentication current = this.authentication;
        // Fast path without locking while the held token is not expiring.
        if (current != null && !current.isExpiring()) {
            return current.getAccessToken();
        }
        // isAuthenticated is not thread-safe, so if 2 threads check if authentication
        // is valid at the same time and they both find it's no longer valid, they will
        // both try to authenticate... This should fix that.
        synchronized (auth) {
            // Checked again inside the lock: a thread that waited here finds the token another
            // thread just obtained and skips a second request.
            if (!requireLogin && !isAuthenticated()) {
                try {
                    // Blocks the calling thread until the chain succeeds; success updates
                    // authentication through authenticationCall.
                    authenticate(false).blockingGet();
                } catch (RuntimeException e) {
                    // blockingGet wraps a checked error such as ReauthRequiredException; that one
                    // is thrown as it is.
                    throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e);
                }
            }
        }
        // Covers both a flag set by an earlier failure and one set by the attempt that just
        // failed.
        if (requireLogin) {
            throw new IOException("Canceled");
        }
        // Reads the field again, since authenticationCall replaced it during the blocking call.
        return authentication.getAccessToken();
    }

    public void forceRefresh() {
        Authentication authentication = this.authentication;
        if (authentication != null) {
            // Only the held Authentication object is touched; the next getAccessToken
            // reauthenticates once isExpiring reports true for it.
            authentication.expire();
        }
    }
}
