/*
 * Logs the user in and reports each outcome to registered listeners through three flows. An empty
 * username is an anonymous login: the environment is set up and LoginOk goes out at once. A named
 * login runs through the authenticator, and an email-like name may first list credentials through
 * the ElisaId service and wait for a picker choice. Smart login emits an activation code on a
 * subject and polls for a token. Every authenticated path ends in authenticationCompleted, which
 * stores the account and credentials before notifying. login() requires at least one registered
 * listener.
 */
package com.welvofen.privirel.ng.model;

import android.text.TextUtils;

import androidx.core.util.Pair;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.model.LoginManager.LoginListener.LoginResult;
import com.welvofen.privirel.ui.Comms;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import retrofit2.HttpException;

import privirel.RetrofitUtil;
import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.data.Credentials;
import privirel.ng.data.authentication.ListPicker;
import privirel.ng.data.authentication.ListPickerCallback;
import privirel.ng.data.authentication.PrivirelCredential;
import privirel.ng.data.rapi.Authentication;
import privirel.ng.restapi.RestAPI;
import privirel.ng.restapi.PrivirelAuthenticator;
import privirel.ng.restapi.PrivirelEnvironment;

public class LoginManager {

    private static final String TAG = "LoginManager";

    /**
     * Created lazily on the first getInstance() call and reused after that.
     */
    private static LoginManager instance = null;

    /**
     * A HashSet, so registering the same listener twice still notifies it only once, in no fixed
     * order.
     */
    private Set<LoginListener> loginListeners = new HashSet<LoginListener>();
    private ListPickerCallback privirelCredentialPickerCallback;
    private ListPicker<PrivirelCredential> privirelCredentialPicker;
    /**
     * Holds only the smart login subscriptions, so stopSmartLogin() cancels a pending code request
     * or poll without touching the regular login calls.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * A PublishSubject does not replay, so a code emitted before someone subscribes is lost to
     * that subscriber. It never completes or errors, because failures go to the listeners instead.
     */
    private Subject<String> smartLoginCodeSubject = PublishSubject.create();
    /**
     * Counts the activation codes received in this smart login. It caps how often a 403 may
     * trigger a fresh code.
     */
    private int smartLoginCodeCycles;
    /**
     * Raised once per token poll attempt, retries included, and reset by startSmartLogin().
     */
    private int smartLoginPollCount;

    private LoginManager() {}

    /**
     * Resets both counters and fires the first code request before returning the subject. Codes
     * then arrive asynchronously until the login succeeds, fails or stopSmartLogin() is called.
     */
    public Observable<String> startSmartLogin() {
        smartLoginCodeCycles = 0;
        smartLoginPollCount = 0;
        getSmartLoginCode();
        return smartLoginCodeSubject;
    }

    private void getSmartLoginCode() {
        PrivirelApplication application = PrivirelApplication.getInstance();
        // The value is the 1-based number of this request. The first call sends 1, and a
        // re-request after two received codes sends 3.
        Analytics.event("account", "get-activation-code").value(smartLoginCodeCycles + 1).send();
        // On success it emits the activation code for the user, counts the cycle and starts
        // polling with the separate device code. Any error ends the flow with SmartLoginFailure.
        disposables.add(application.getUserAccountApi().createSmartLoginCode(CredentialManager.getInstance(application).getDeviceId())
                .subscribe(smartLoginCode -> {
                    smartLoginCodeSubject.onNext(smartLoginCode.getActivationCode());
                    smartLoginCodeCycles++;
                    smartLoginPoll(smartLoginCode.getDeviceCode());
                }, throwable -> {
                    smartLoginFailure();
                }));
    }

    private void smartLoginPoll(String deviceCode) {
        disposables.add(PrivirelApplication.getInstance().getUserAccountApi().getSmartLoginToken(deviceCode)
                .doOnEvent((authentication, throwable) -> smartLoginPollCount++)
                .retryWhen(errors -> errors.flatMap(
                    throwable -> {
                        // A 428 means the token is not ready yet. The timer resubscribes to the
                        // request after 5 seconds. Three 428s followed by success give four polls
                        // and about 15 seconds of waiting.
                        if (throwable instanceof HttpException && ((HttpException)throwable).code() == 428) {
                            return Flowable.timer(5, TimeUnit.SECONDS);
                        }
                        // Any other error stops the retrying and reaches the error consumer below.
                        return Flowable.error(throwable);
                    }
                ))
                .subscribe(authentication -> {
                    Utility.Log.d(TAG, "success");
                    finalizeSmartLogin(authentication);
                }, throwable -> {
                    // A 403 with fewer than five codes received starts a new cycle with a fresh
                    // code. Once the fifth code has been counted, smartLoginCodeCycles is 5, so
                    // the next 403 reports failure instead. That allows at most five codes per
                    // start.
                    if (throwable instanceof HttpException && ((HttpException)throwable).code() == 403 && smartLoginCodeCycles < 5) {
                        getSmartLoginCode();
                    } else {
                        smartLoginFailure();
                    }
                }));
    }

    private void smartLoginFailure() {
        callListeners(LoginResult.SmartLoginFailure, null);
    }

    private void finalizeSmartLogin(Authentication authentication) {
        // Only the type is known here. authenticationCompleted fills in the username from the
        // account information.
        final Credentials credentials = new Credentials(null, null, null, Credentials.CredentialsType.Smart, null);
        Comms.Builder builder = PrivirelApplication.getInstance().createCommsBuilder(credentials).authentication(authentication);
        authenticationCompleted(builder, credentials, authentication);
    }

    public void stopSmartLogin() {
        // clear() rather than dispose() keeps the container usable for a later startSmartLogin().
        disposables.clear();
    }

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }

        return instance;
    }

    public void addLoginListener(LoginListener loginListener) {
        loginListeners.add(loginListener);
    }

    public void removeLoginListener(LoginListener loginListener) {
        loginListeners.remove(loginListener);
    }

    /**
     * While a picker is set, email-like usernames go through the ElisaId credential listing unless
     * login() is told to allow only Privirel login.
     */
    public void setPrivirelCredentialPicker(ListPicker<PrivirelCredential> privirelCredentialPicker) {
        this.privirelCredentialPicker = privirelCredentialPicker;
    }

    public void login(final Credentials credentials, boolean allowOnlyPrivirelLogin) {
        
        // Checked first, so nothing is rewritten or requested when no listener could receive the
        // outcome.
        if ( loginListeners.isEmpty() ) {
            throw new IllegalArgumentException("loginListener not set");
        }

        // This may strip an environment postfix from the username and rewrite the server. It
        // therefore runs before the empty-name and email checks, which read the stripped name.
        PrivirelEnvironment serverEnvironment = determineServerEnvironment(credentials);

        final PrivirelApplication privirelApplication = PrivirelApplication.getInstance();
        // Anonymous path: the builder gets no credentials, no server call is made and listeners
        // hear LoginOk synchronously.
        if (TextUtils.isEmpty(credentials.getUsername())) {
            Utility.Log.d(TAG, "anonymous "+ credentials.getServer());
            Comms.Builder builder = privirelApplication.createCommsBuilder(null).environment(serverEnvironment);
            privirelApplication.setupEnvironment(builder);
            callListeners(LoginResult.LoginOk, credentials);
            return;
        }

        // Only a username with an '@' that has at least one character on each side switches to the
        // ElisaId type.
        if (isEmailValid(credentials.getUsername())) {
            if (!allowOnlyPrivirelLogin && privirelCredentialPicker != null) {
                // pick type of login once we know how many credentials for the account
                credentials.setType(Credentials.CredentialsType.ElisaId);
                credentials.setTypeSpecificUsername(credentials.getUsername());
            }
        }

        final Comms.Builder commsBuilder = privirelApplication
                .createCommsBuilder(credentials)
                .environment(serverEnvironment);

        PrivirelAuthenticator authenticator = commsBuilder.authenticator();

        // Shared by every authenticate call below. A non-null authentication completes the login.
        // Otherwise an error message of "access_denied" maps to IncorrectCredentials, and any
        // other value maps to NetworkError.
        BiConsumer<Authentication, Throwable> authenticationListener = (authentication, throwable) -> {
            if (authentication != null) {
                Utility.Log.d(TAG, "Rest login success");
                authenticationCompleted(commsBuilder, credentials, authentication);
            } else {
                Utility.Log.e(TAG, "Rest login failed");
                String errorCode = RetrofitUtil.getErrorMessage(throwable);
                if ("access_denied".equals(errorCode)) {
                    callListeners(LoginResult.IncorrectCredentials, credentials);
                } else {
                    callListeners(LoginResult.NetworkError, credentials);
                }
            }
        };

        // Rejected only after determineServerEnvironment has already changed the credentials.
        if (credentials.getType() == Credentials.CredentialsType.MobileId) {
            throw new IllegalArgumentException("login() does not support MobileId login, call mobileLogin()");
        } else if (credentials.getType() == Credentials.CredentialsType.ElisaId) {
            // Fetches an ElisaId token, then uses it to list the account's Privirel credentials.
            // Both responses are zipped into a Pair, with the ElisaId response first and the
            // credential list second.
            authenticator.getElisaId()
                    .flatMap(elisaIdResponse -> {
                        // A failed Elisa ID response or a missing token falls through to the error
                        // branch. That branch retries as a plain Privirel login.
                        if (!elisaIdResponse.getSuccess() || TextUtils.isEmpty(elisaIdResponse.getToken())) {
                            return Single.error(new Throwable());
                        }
                        return Single.zip(
                                Single.just(elisaIdResponse),
                                authenticator.getPrivirelCredentials(elisaIdResponse.getToken()),
                                Pair::create);
                    })
                    .subscribe(result -> {
                        // The callback is kept in a field so that
                        // getPrivirelCredentialPickerCallback() can return it to whoever shows the
                        // picker. Each new ElisaId login replaces it.
                        privirelCredentialPickerCallback = new ListPickerCallback() {
                            @Override
                            public void select(PrivirelCredential privirelCredential) {
                                // Authenticates the chosen credential id with the token from the
                                // earlier ElisaId response, and reports through the shared
                                // listener.
                                authenticator.authenticate(privirelCredential.getId(), result.first.getToken()).subscribe(authenticationListener);
                            }

                            @Override
                            public void cancelSelection() {
                                // Cancelling only records analytics. Listeners get no LoginResult.
                                Analytics.event("account", "login-failed").label("elisaid").send();
                            }
                        };
                        // The picker was checked in the earlier email branch but is read again
                        // here, since it can be replaced while the requests run.
                        if (privirelCredentialPicker != null) {
                            privirelCredentialPicker.options(result.second.getCredentials(), privirelCredentialPickerCallback);
                        }
                    }, throwable -> {
                        // The fallback switches the type so that stored credentials record a plain
                        // Privirel login, then authenticates normally.
                        credentials.setType(Credentials.CredentialsType.Privirel);
                        authenticator.authenticate(true).subscribe(authenticationListener);
                    });
        } else {
            authenticator.authenticate(true).subscribe(authenticationListener);
        }
    }

    /**
     * Picks the target environment from a username postfix or a server name, and defaults to
     * Production.
     */
    private static PrivirelEnvironment determineServerEnvironment(Credentials credentials) {
        // development environments are addressed with a postfix on the username

        PrivirelEnvironment defaultEnvironment = PrivirelEnvironment.Production;
        List<Pair<String, PrivirelEnvironment>> postfixes = getDevEnvironments();

        if (credentials.getType() == Credentials.CredentialsType.MobileId) {
            postfixes = getDevEnvironmentsForMobile();
        }

        final String username = credentials.getUsername();
        final String server = credentials.getServer();
        PrivirelEnvironment environmentByServerName = defaultEnvironment;
        // Unlike the username postfix, the server name can point at any PrivirelEnvironment
        // constant.
        if (!TextUtils.isEmpty(server)) {
            // The server string is expected to be one leading character followed by an exact
            // PrivirelEnvironment constant name, as in "@DEV2". Any other name makes Enum.valueOf
            // throw IllegalArgumentException.
            environmentByServerName = Enum.valueOf(PrivirelEnvironment.class, server.substring(1));
        }

        // A postfix match wins and stops the scan. A server-name match is taken but the scan
        // continues, so a later postfix match still overrides it. For "user@DEV2", "@DEV" does not
        // match the end but "@DEV2" does. The result is DEV2 with username "user".
        for (Pair<String, PrivirelEnvironment> postfix : postfixes) {
            if (username.endsWith(postfix.first)){
                defaultEnvironment = postfix.second;

                // replace username with actual
                credentials.setUsername(username.substring(0, username.length() - postfix.first.length()));
                // Stores the server in the same '@' plus uppercase-name form that the server
                // parsing above reads back.
                credentials.setServer("@" + postfix.second.toString().toUpperCase());
                break;
            } else if (environmentByServerName.equals(postfix.second)) {
                defaultEnvironment = postfix.second;
            }
        }

        return defaultEnvironment;
    }

    /**
     * No entry ends with another entry, so for any username at most one postfix can match.
     */
    private static List<Pair<String, PrivirelEnvironment>> getDevEnvironments() {
        return Arrays.asList(
                new Pair<>("@RC", PrivirelEnvironment.RC),
                new Pair<>("@DEV", PrivirelEnvironment.DEV),
                new Pair<>("@DEV2", PrivirelEnvironment.DEV2),
                new Pair<>("@DEV3", PrivirelEnvironment.DEV3),
                new Pair<>("@HIRVI", PrivirelEnvironment.HIRVI));
    }

    /**
     * Mobile numbers use '#' codes. "#338" does not match the end of "...#3382", so DEV and DEV2
     * stay distinct.
     */
    private static List<Pair<String, PrivirelEnvironment>> getDevEnvironmentsForMobile() {
        return Arrays.asList(
                new Pair<>("#72", PrivirelEnvironment.RC),
                new Pair<>("#338", PrivirelEnvironment.DEV),
                new Pair<>("#3382", PrivirelEnvironment.DEV2),
                new Pair<>("#3383", PrivirelEnvironment.DEV3),
                new Pair<>("#44784", PrivirelEnvironment.HIRVI));
    }

    /**
     * Returns the callback from the most recent ElisaId login, or null before any ElisaId login
     * has listed credentials.
     */
    public ListPickerCallback getPrivirelCredentialPickerCallback() {
        return privirelCredentialPickerCallback;
    }

    private static boolean isEmailValid(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        int atSignIndex = email.indexOf('@');
        // Only the first '@' is checked. "@x" gives index 0 and "x@" gives the last index, so both
        // are false, while "x@y" is true.
        return atSignIndex > 0 && atSignIndex < email.length() - 1;
    }

    private void authenticationCompleted(Comms.Builder commsBuilder, final Credentials credentials, final Authentication authentication) {
        authenticationCompleted(commsBuilder, credentials, authentication, null);
    }

    /**
     * The public overload lets one caller get an extra notification besides the registered set.
     * State is cleared and the environment is saved and set up before the account request is made.
     */
    public void authenticationCompleted(Comms.Builder commsBuilder, final Credentials credentials, final Authentication authentication, LoginListener listener) {
        Utility.Log.d(TAG, "loginCompleted");
        final PrivirelApplication privirelApplication = PrivirelApplication.getInstance();
        privirelApplication.clearApplicationState();
        SettingsManager settingsManager = privirelApplication.getSettingsManager();
        Settings settings = settingsManager.getSettings();
        settings.setServerEnvironment(commsBuilder.environment());
        settingsManager.saveSettings(settings);
        privirelApplication.setupEnvironment(commsBuilder);

        privirelApplication.getRestAPI().getAccountV2Information(EnumSet.allOf(RestAPI.AccountInfoCategory.class))
                .subscribe(accountV2Information -> {

                    Utility.Log.d(TAG, "AccountV2InformationListener.onResponse()");

                    // A smart login has no username of its own, so it takes the entertainment
                    // username from the account information.
                    if (credentials.getType() == Credentials.CredentialsType.Smart) {
                        credentials.setUsername(accountV2Information.getUserInfo().entertainmentCredentials.username);
                    }
                    final CredentialManager credentialManager = CredentialManager.getInstance(privirelApplication.getApplicationContext());
                    Utility.Log.d(TAG, "AccountV2InformationListener.onResponse() response ok");
                    // Account information, credentials and authentication are stored before
                    // analytics start and before listeners hear LoginOk.
                    credentialManager.setAccountV2Information(accountV2Information);
                    credentialManager.setCredentials(credentials);
                    credentialManager.setAuthentication(authentication);
                    privirelApplication.initAnalytics();
                    privirelApplication.getProgramLibraryAccessManager().updateAccessInfoFromServer(accountV2Information, null, null);
                    LoginResult result = LoginResult.LoginOk;
                    callListeners(result, credentials);
                    if (listener != null) {
                        listener.loginComplete(result, credentials);
                    }
                }, throwable -> {
                    // On failure the application state has already been cleared and the
                    // environment saved.
                    callListeners(LoginResult.NetworkError, credentials);
                    if (listener != null) {
                        listener.loginComplete(LoginResult.NetworkError, credentials);
                    }
                });
    }

    private void callListeners(LoginResult loginResult, Credentials credentials) {
        // The live set is iterated, so a listener must not add or remove listeners inside
        // loginComplete. The HashSet iterator is fail-fast.
        for ( LoginListener loginListener : loginListeners ) {
            loginListener.loginComplete(loginResult, credentials);
        }
    }

    /**
     * This class itself reports only LoginOk, IncorrectCredentials, NetworkError and
     * SmartLoginFailure.
     */
    public interface LoginListener {
        enum LoginResult {
            LoginOk,
            IncorrectCredentials,
            NetworkError,
            InvalidMobileNumber,
            IncorrectSpamPreventionCode,
            SpamPreventionCodeRequired,
            NoMobileCertificate,
            SmartLoginFailure
        }
        void loginComplete(LoginResult loginResult, Credentials credentials);
    }
}
