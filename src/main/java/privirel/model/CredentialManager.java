/*
 * Keeps the signed-in account's state in memory and mirrors each part into its own private
 * shared-preferences file: credentials, auth tokens, account information as JSON, a per-install
 * UUID and a session counter. One lazily created instance, bound to the application context, loads
 * every file in its constructor. Each setter updates its field and rewrites its file at once, and
 * null clears that file. Derived checks read only the cached account information;
 * isStronglyAuthenticated, hasViaplay and useNetPvr also return false when no credentials are
 * stored.
 */
package privirel.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.welvofen.privirel.ng.analytics.FirebaseAnalyticsHelper;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import privirel.ng.data.AccountInformation;
import privirel.ng.data.Credentials;
import privirel.ng.data.rapi.Authentication;
import privirel.ng.restapi.RestAPI;

/**
 * Stores and retrieves the user's credentials, authentication tokens, account information,
 * application instance UUID and user session count in shared preferences.
 */
public class CredentialManager {

    private static final String TAG = "CredentialManager";

    /**
     * Holds the first instance created; contexts passed to later getInstance calls are ignored.
     */
    @SuppressLint("StaticFieldLeak") //This holds application context so no leaks here
    private static CredentialManager mInstance;

    /**
     * Set once in the constructor, either loaded or newly generated and saved; clearAccountData
     * leaves it alone, so it lasts until the app's data is wiped.
     */
    private final String mApplicationInstanceUUID;

    private Credentials mCredentials;
    private Authentication mAuthentication;

    private AccountInformation accountV2Information;
    private Context mContext;
    /**
     * Reset to zero by setCredentials and clearAccountData, raised by increaseUserSessionCount,
     * and saved after each change.
     */
    private int userSessionCount;

    public static CredentialManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CredentialManager(context);
        }
        return mInstance;
    }

    private CredentialManager(Context context) {
        // Only the application context is kept, so the long-lived singleton holds no Activity.
        mContext = context.getApplicationContext();

        SharedPreferences prefs = mContext.getSharedPreferences("CREDENTIALS", Context.MODE_PRIVATE);
        if (prefs.contains("USER")) {
            String user = prefs.getString("USER", null);
            // storeCredentials never keeps a password, so this yields null for any entry it wrote.
            String pass = prefs.getString("PASSWORD", null);
            String server = prefs.getString("SERVER", null);
            // TYPE is the enum ordinal used as an array index: reordering CredentialsType remaps
            // saved accounts, and an out-of-range value throws here.
            Credentials.CredentialsType type = Credentials.CredentialsType.values()[prefs.getInt("TYPE", 0)];
            mCredentials = new Credentials(user, pass, null, type, server);
        }

        prefs = mContext.getSharedPreferences("AUTHENTICATION", Context.MODE_PRIVATE);
        // All three keys must exist before tokens are restored; the refresh token may be missing
        // and is then null.
        if (prefs.contains("ACCESS_TOKEN") && prefs.contains("CREATED") && prefs.contains("EXPIRES_IN")) {
            String accessToken = prefs.getString("ACCESS_TOKEN", null);
            Date created = new Date(prefs.getLong("CREATED", 0));
            int expiresIn = prefs.getInt("EXPIRES_IN", 0);
            String refreshToken = prefs.getString("REFRESH_TOKEN", null);
            mAuthentication = new Authentication(accessToken, created, expiresIn, refreshToken);
        }

        prefs = mContext.getSharedPreferences("ACCOUNT_V2_INFORMATION", Context.MODE_PRIVATE);
        final Gson gson = new GsonBuilder().create();
        if (prefs.contains("ACCOUNT_V2_INFORMATION")) {
            String account_v2 = prefs.getString("ACCOUNT_V2_INFORMATION", null);
            if (account_v2 != null) {
                // A malformed or incompatible JSON entry is logged and leaves account information
                // null instead of failing construction.
                try {
                    accountV2Information = gson.fromJson(account_v2, AccountInformation.class);
                } catch (Exception ex) {
                    Utility.Log.e(TAG, "CredentialManager: accountV2=%s", ex, account_v2);
                }
            }
        }

        prefs = mContext.getSharedPreferences("APPLICATION_INSTANCE_UUID", Context.MODE_PRIVATE);
        String applicationInstanceUUID = null;
        if (prefs.contains("APPLICATION_INSTANCE_UUID")) {
            applicationInstanceUUID = prefs.getString("APPLICATION_INSTANCE_UUID", null);
        }

        if (applicationInstanceUUID != null) {
            mApplicationInstanceUUID = applicationInstanceUUID;
        } else {
            // A UUID is generated only when none is stored, and saved at once so later launches
            // reuse it.
            mApplicationInstanceUUID = UUID.randomUUID().toString();
            storeApplicationInstanceUUID();
        }

        userSessionCount = mContext.getSharedPreferences("USER_SESSION_COUNT", Context.MODE_PRIVATE).getInt("USER_SESSION_COUNT", 0);
    }

    /**
     * The inverse of useNetPvr, so it is also true with no credentials or no account information.
     */
    public boolean isBasicUser() {
        return !useNetPvr();
    }

    /**
     * Check if authentication level is "strong authenticated" using the new backend data
     *
     * @return strongly authenticated
     */
    public boolean isStronglyAuthenticated() {
        // Null-safe walk down the cached account information; without credentials the result is
        // false even when that information is still cached.
        return (hasCredentials() && accountV2Information != null && accountV2Information.getAuthentication() != null && accountV2Information.getAuthentication().stronglyAuthenticated);
    }

    /**
     * Does the account have a Viaplay service?
     *
     * @return true if the account information lists a Viaplay service
     */
    public boolean hasViaplay() {
        // Matches a service whose type equals either of two product service ids as strings;
        // getServices() must not return null, since Arrays.stream would throw.
        return (hasCredentials() && accountV2Information != null && Arrays.stream(accountV2Information.getServices()).anyMatch(service -> service.type.equals(RestAPI.ProductServiceId.Viaplaytm.toString()) || service.type.equals(RestAPI.ProductServiceId.Viaplaygold.toString())));
    }

    /**
     * Returns null when any step of the account-information chain is missing; unlike the other
     * checks it does not look at credentials.
     */
    public Long getEntertainmentCredentialsId()
    {
        return (accountV2Information != null && accountV2Information.getUserInfo() != null && accountV2Information.getUserInfo().entertainmentCredentials != null) ? accountV2Information.getUserInfo().entertainmentCredentials.entertainmentCredentialsId : null;
    }

    /**
     * Saving credentials starts a fresh session count and marks onboarding completed; this also
     * runs for null, as clearAccountData calls it.
     */
    public void setCredentials(Credentials credentials) {
        mCredentials = credentials;
        storeCredentials();

        userSessionCount = 0;
        storeSessionCount();

        SettingsUtil.setOnboardingCompleted(mContext);
    }

    public Credentials getCredentials() {
        return mCredentials;
    }

    public boolean hasCredentials() {
        return (mCredentials != null);
    }

    public void clearAccountData() {
        Utility.Log.v(TAG, "clearAccountData");
        // Each setter clears its own file when given null; the application instance UUID is not
        // touched.
        setCredentials(null);
        setAuthentication(null);
        setAccountV2Information(null);
        userSessionCount = 0;
        storeSessionCount();
    }

    public void setAuthentication(Authentication authentication) {
        mAuthentication = authentication;
        storeAuthentication();
    }

    public Authentication getAuthentication() {
        return mAuthentication;
    }

    public AccountInformation getAccountV2Information() {
        return accountV2Information;
    }

    public void setAccountV2Information(AccountInformation accountV2Information) {
        // The analytics event is logged before the field changes, and is logged for null too.
        FirebaseAnalyticsHelper.logServicesEvent(accountV2Information);
        this.accountV2Information = accountV2Information;
        storeAccountV2Information();
    }

    /**
     * Prefers the platform ANDROID_ID and falls back to the stored application instance UUID when
     * the system returns null; both branches log the value.
     */
    public String getDeviceId() {
        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            androidId = mApplicationInstanceUUID;
            Utility.Log.d(TAG, String.format("AndroidId not found, using app instance UUID: %1$s", mApplicationInstanceUUID));
        } else {
            Utility.Log.d(TAG, String.format("AndroidId: %1$s", androidId));
        }
        return androidId;
    }

    public boolean useNetPvr() {
        // Needs both stored credentials and a netpvr block in the account information.
        if (mCredentials == null) return false;
        return accountV2Information != null && accountV2Information.getNetpvr() != null;
    }

    public void increaseUserSessionCount() {
        userSessionCount++;
        storeSessionCount();
    }

    private void storeSessionCount() {
        SharedPreferences prefs = mContext.getSharedPreferences("USER_SESSION_COUNT", Context.MODE_PRIVATE);
        // apply() saves asynchronously, unlike the commit() the other store methods use.
        prefs.edit()
                .putInt("USER_SESSION_COUNT", userSessionCount)
                .apply();
    }

    private void storeCredentials() {
        SharedPreferences prefs = mContext.getSharedPreferences("CREDENTIALS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored only with a username plus a password, or with a non-Privirel type that needs none.
        // Incomplete credentials wipe the whole file, so the constructor finds no USER.
        if (mCredentials != null && mCredentials.getUsername() != null && (mCredentials.getPassword() != null || mCredentials.getType() != Credentials.CredentialsType.Privirel)) {
            Utility.Log.d(TAG, "storeCredentials() storing");
            editor.putString("USER", mCredentials.getUsername());
            editor.putInt("TYPE", mCredentials.getType().ordinal());
            editor.putString("SERVER", mCredentials.getServer());
            // Putting null removes the key, so no password is written to disk.
            editor.putString("PASSWORD", null);
        } else {
            Utility.Log.d(TAG, "storeCredentials() clearing");
            //Clear all data if the credentials are incomplete
            editor.clear();
        }
        // commit() writes synchronously, so the file is updated before setCredentials returns.
        editor.commit();
    }

    private void storeAuthentication() {
        SharedPreferences prefs = mContext.getSharedPreferences("AUTHENTICATION", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (mAuthentication != null) {
            editor.putString("ACCESS_TOKEN", mAuthentication.getAccessToken());
            // getCreated() must be non-null; the time is kept as epoch milliseconds and rebuilt
            // with new Date(long) on load.
            editor.putLong("CREATED", mAuthentication.getCreated().getTime());
            editor.putInt("EXPIRES_IN", mAuthentication.getExpiresIn());
            editor.putString("REFRESH_TOKEN", mAuthentication.getRefreshToken());
        } else {
            // Clearing removes every key, so the constructor's three-key check fails and
            // authentication starts as null.
            editor.clear();
        }
        editor.commit();
    }

    private void storeAccountV2Information() {
        SharedPreferences prefs = mContext.getSharedPreferences("ACCOUNT_V2_INFORMATION", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (this.accountV2Information != null) {
            Gson gson = new GsonBuilder().create();
            // Written with a default Gson, the same way the constructor reads it, so
            // AccountInformation changes must stay readable by both.
            editor.putString("ACCOUNT_V2_INFORMATION", gson.toJson(accountV2Information));
        } else {
            editor.clear();
        }
        editor.commit();
    }

    private void storeApplicationInstanceUUID() {
        SharedPreferences prefs = mContext.getSharedPreferences("APPLICATION_INSTANCE_UUID", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (mApplicationInstanceUUID != null) {
            editor.putString("APPLICATION_INSTANCE_UUID", mApplicationInstanceUUID);
        } else {
            editor.clear();
        }
        editor.commit();
    }
}
