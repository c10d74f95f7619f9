/*
 * Sets up the process-wide state when the app starts and hands it out through getInstance().
 * onCreate builds one HTTP client and the managers, then setupStoredEnvironment builds a Comms
 * from the stored credentials and server environment. Every API getter reads that current Comms,
 * so it must run before any of them. Logout and a language change build a new Comms the same way,
 * drop the two managers made lazily over the old clients and refresh analytics. Activity lifecycle
 * callbacks count started activities to publish foreground and background changes.
 */
package com.welvofen.privirel.ui;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.analytics.CustomDimension;
import com.welvofen.privirel.ng.model.ActivityUtil;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.BulletinManager;
import com.welvofen.privirel.ng.model.ChannelManager;
import com.welvofen.privirel.ng.model.EPGDataManager;
import com.welvofen.privirel.ng.model.ExpiringRecordingsManager;
import com.welvofen.privirel.ng.model.FeedbackManager;
import com.welvofen.privirel.ng.model.FlatRecordingsManager;
import com.welvofen.privirel.ng.model.LatelyWatchedManager;
import com.welvofen.privirel.ng.model.LiveEPGDataManager;
import com.welvofen.privirel.ng.model.NewestRecordingsManager;
import com.welvofen.privirel.ng.model.PartnerActivationUtil;
import com.welvofen.privirel.ng.model.PrivirelDownloadManager;
import com.welvofen.privirel.ng.model.ProgramLibraryAccessManager;
import com.welvofen.privirel.ng.model.RecordingsManager;
import com.welvofen.privirel.ng.model.RecordingsOfTypeManager;
import com.welvofen.privirel.ng.model.ReminderManager;
import com.welvofen.privirel.ng.model.RemoteConfig;
import com.welvofen.privirel.ng.model.Settings;
import com.welvofen.privirel.ng.model.SettingsManager;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ng.model.mediamorph.ViewDefinitionManager;
import com.welvofen.privirel.ng.model.program.TimerManager;
import com.welvofen.privirel.player.CurrentPlayContent;
import com.welvofen.privirel.player.drm.IntegrityChecker;
import com.welvofen.privirel.tv.R;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.Locale;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.data.AccountInformation;
import privirel.ng.data.Credentials;
import privirel.ng.data.ShowType;
import privirel.ng.data.playIntegrity.AndroidIntegrityApi;
import privirel.ng.data.rapi.Recording;
import privirel.ng.mediamorph.CartManager;
import privirel.ng.mediamorph.CouponProvider;
import privirel.ng.mediamorph.UserAccountAPI;
import privirel.ng.mediamorph.UserPrefsAPI;
import privirel.ng.mediamorph.ViewAPI;
import privirel.ng.mediamorph.WatchableAPI;
import privirel.ng.restapi.EpgApiImpl;
import privirel.ng.restapi.PrivirelAuthenticator;
import privirel.ng.restapi.PrivirelEnvironment;
import privirel.ng.restapi.RestAPI;

/**
 * The application: the manifest names it. It holds the service clients (one Comms per
 * environment and login) and the managers that the rest of the app reaches through getInstance().
 * At start it restores the stored login and environment.
 */
public class PrivirelApplication extends Application {
    private static final String TAG = "PrivirelApplication";

    /**
     * Set first in onCreate and null until then, so getInstance() may only be used after the
     * application has been created.
     */
    private static PrivirelApplication instance;

    /**
     * Whether a newer version of the app is out: none, one the user may install later, or one the
     * user must install before going on.
     */
    public enum UpdateState {
        CURRENT,
        AVAILABLE,
        REQUIRED
    }

    /**
     * The content family of a program library, for analytics.
     */
    public enum ContentCategory {
        Play,
        Sport,
        Hbo,
        CMore
    }

    /**
     * Only logged by handleLogOut, which formats it into its log line.
     */
    public enum LogoutReason {
        User
    }

    /**
     * Built once in onCreate and passed to every Comms builder, so all service clients share its
     * interceptors and connection pool.
     */
    private OkHttpClient client;
    /**
     * Replaced whole by setupEnvironment; the API getters always read the latest one.
     */
    private Comms comms;
    private SettingsManager settingsManager;
    private FeedbackManager feedbackManager;
    private ReminderManager reminderManager;
    private ChannelManager channelManager;
    /**
     * Made on first use by their getters and set back to null by dropClientBoundManagers, so each
     * login or environment gets fresh instances.
     */
    private EPGDataManager epgDataManager;
    private RecordingsManager recordingsManager;
    private NewestRecordingsManager newestRecordingsManager;
    private FlatRecordingsManager timersManager;
    private RecordingsOfTypeManager movieTypeRecordingsManager;
    private RecordingsOfTypeManager seriesTypeRecordingsManager;
    private ExpiringRecordingsManager expiringRecordingsManager;
    private ProgramLibraryAccessManager programLibraryAccessManager;
    private ViewDefinitionManager viewDefinitionManager;
    private BulletinManager bulletinManager;
    private CouponProvider couponProvider;
    private CartManager cartManager;
    private PrivirelDownloadManager privirelDownloadManager;
    private IntegrityChecker integrityChecker;
    /**
     * Set by setPlayContent and cleared to null by clearApplicationState.
     */
    private CurrentPlayContent playContent;
    private FirebaseAnalytics firebaseAnalytics;
    private Tracker tracker;
    private Tracker eCommerceTracker;
    private String screenName;

    /**
     * A BehaviorSubject replays its latest value, so a new subscriber learns the current state at
     * once. It starts as BACKGROUND because no activity has been started yet.
     */
    private final BehaviorSubject<ApplicationVisibility> visibility =
            BehaviorSubject.createDefault(ApplicationVisibility.BACKGROUND);
    /**
     * Activities started minus activities stopped, changed only in the lifecycle callbacks below.
     */
    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // The old value is compared, so only the step from 0 to 1 emits FOREGROUND. Going
                // from one activity to another starts the new one before stopping the old, so the
                // count goes 1, 2, 1 and no change is sent.
                if (startedActivities++ == 0) {
                    visibility.onNext(ApplicationVisibility.FOREGROUND);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The new value is compared, so only the step from 1 to 0 emits BACKGROUND.
                if (--startedActivities == 0) {
                    visibility.onNext(ApplicationVisibility.BACKGROUND);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // The update prompt, except over the login screens and the offline page.
                if (!ActivityUtil.isLoginActivity(activity) && !ActivityUtil.isPartnerLogin(activity)
                        && !ActivityUtil.isOfflineFragmentVisible(activity)) {
                    // Runs on every resume of any other screen, so the check repeats each time the
                    // user comes back to one.
                    ActivityUtil.doVersionCheck(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        // The Firebase options come from the app's resources (google_app_id and the rest).
        FirebaseApp.initializeApp(this);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
        // Two separate trackers, each with its own tracking id from the string resources;
        // getTracker and getECommerceTracker hand them out.
        tracker = googleAnalytics.newTracker(getString(R.string.ga_tracking_id));
        eCommerceTracker = googleAnalytics.newTracker(getString(R.string.ga_ecommerce_tracking_id));
        AppUtility.startAppCenter(this, false);
        // The analytics libraries don't keep the user's choice between launches.
        SettingsUtil.setAnalyticsAllowed(this, SettingsUtil.isAnalyticsAllowed(this));
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder().addInterceptor(new NetworkActivityMonitor());
        // System.getProperty gives null when the property is not set, and then no rewriting
        // interceptor is added.
        String server = System.getProperty("privirel.server");
        if (server != null) {
            // With the stand-in server set, links from elsewhere than the environment (remote
            // config's privacy_link) go to it too, as PrivirelEnvironment's URLs do.
            clientBuilder.addInterceptor(chain -> {
                String url = chain.request().url().toString();
                // A request whose URL already starts with the server goes on unchanged; any other
                // has its URL passed through PrivirelEnvironment.url and is sent with the result.
                return chain.proceed(url.startsWith(server) ? chain.request()
                        : chain.request().newBuilder().url(PrivirelEnvironment.url(url)).build());
            });
        }
        client = clientBuilder.build();
        // Every manager must exist before setupStoredEnvironment below, which reads
        // settingsManager for the environment.
        settingsManager = new SettingsManager(this);
        feedbackManager = new FeedbackManager(this);
        reminderManager = new ReminderManager(this);
        channelManager = new ChannelManager();
        newestRecordingsManager = new NewestRecordingsManager();
        timersManager = new FlatRecordingsManager(Recording.RecordingState.scheduled);
        movieTypeRecordingsManager = new RecordingsOfTypeManager(ShowType.movie);
        seriesTypeRecordingsManager = new RecordingsOfTypeManager(ShowType.series);
        expiringRecordingsManager = new ExpiringRecordingsManager();
        programLibraryAccessManager = new ProgramLibraryAccessManager();
        viewDefinitionManager = new ViewDefinitionManager();
        bulletinManager = new BulletinManager();
        couponProvider = new CouponProvider();
        cartManager = new CartManager();
        privirelDownloadManager = new PrivirelDownloadManager(this);
        integrityChecker = new IntegrityChecker(this);

        // From here comms is set, so the API getters work for the calls at the end of onCreate and
        // for the rest of the app.
        setupStoredEnvironment();

        // The experience level is queued as a custom dimension only here, once per process start,
        // while initAnalytics runs again on every logout and language change.
        Analytics.queueCustomDimension(CustomDimension.EXPERIENCE_LEVEL, AnalyticsHelpers.getExperienceLevel(this));
        initAnalytics();

        // Runs after comms and the managers exist, since feedback, reminders, remote config and
        // library access are started here.
        AppUtility.setupNotificationChannels();
        feedbackManager.init();
        reminderManager.initializeReminders();
        RemoteConfig.getInstance().loadRemoteConfig();
        programLibraryAccessManager.updateAccessInfoFromServer(null);
    }

    public static PrivirelApplication getInstance() {
        return instance;
    }

    /**
     * The locale of the user interface language.
     */
    public static Locale getLocale() {
        return AppUtility.getCurrentLocale();
    }

    // region environment and login

    /**
     * A builder of the service clients for these credentials (null: not logged in), over the
     * app's HTTP client.
     */
    public Comms.Builder createCommsBuilder(Credentials credentials) {
        // Callers may add environment and authentication on the returned builder before passing it
        // to setupEnvironment, as setupStoredEnvironment does.
        return new Comms.Builder(this, credentials, client);
    }

    /**
     * Puts the builder's clients in use. Managers that keep a client are made anew on next use,
     * and the live guide starts over on the new EPG client.
     */
    public void setupEnvironment(Comms.Builder builder) {
        comms = builder.build();
        // Old managers are dropped after the new comms is set, so a getter called afterwards makes
        // them over the new clients.
        dropClientBoundManagers();
        LiveEPGDataManager.init(comms.epgApiImpl());
    }

    /**
     * Forgets what was loaded for the previous login: channels, guide, recordings, timers, pages,
     * bulletins, library access, coupons and the play queue.
     */
    public void clearApplicationState() {
        // Also drops the lazily made managers. Unlike setupEnvironment it builds no new Comms, so
        // the current clients stay in use until the caller sets up another.
        dropClientBoundManagers();
        channelManager.clear();
        newestRecordingsManager.clear();
        timersManager.clear();
        movieTypeRecordingsManager.clear();
        seriesTypeRecordingsManager.clear();
        expiringRecordingsManager.clear();
        viewDefinitionManager.clear();
        bulletinManager.clear();
        programLibraryAccessManager.clearData();
        couponProvider.reset();
        TimerManager.reset();
        // LatelyWatchedManager is a separate singleton and is uninitialised here rather than
        // dropped.
        LatelyWatchedManager.getInstance().uninit();
        playContent = null;
    }

    /**
     * Revokes the access token, forgets the account and its data, and goes on without a login;
     * then runs onLoggedOut on the main thread.
     */
    public void handleLogOut(LogoutReason reason, Runnable onLoggedOut) {
        Utility.Log.i(TAG, "Logging out: %s", reason);
        final CredentialManager credentialManager = CredentialManager.getInstance(this);
        PrivirelAuthenticator authenticator = getAuthenticator();
        // The token is revoked only when there is a client and a stored authentication; otherwise
        // an already complete Completable lets the clean-up run at once.
        Completable revoke = authenticator != null && credentialManager.getAuthentication() != null
                ? authenticator.invalidateAccessToken().onErrorComplete()
                : Completable.complete();
        // onErrorComplete turns a failed revoke into completion, so the user is logged out locally
        // even when the server can't be reached; subscribing with only a completion action relies
        // on that.
        revoke.subscribe(() -> {
            clearApplicationState();
            credentialManager.clearAccountData();
            PartnerActivationUtil.clearDismissData(this);
            // Runs after the app state and account data are cleared, so the new clients are built
            // from the credentials that remain stored, and initAnalytics then reports the account
            // as it is now.
            setupStoredEnvironment();
            initAnalytics();
            onLoggedOut.run();
        });
    }

    /**
     * Stores the user interface language ("fi", "en", "sv") and remakes the service clients,
     * which send it; pages and bulletins are fetched again in it.
     */
    public void changeLanguage(String languageName) {
        // The language is stored first because initAnalytics reads it back through
        // SettingsUtil.getLocaleName.
        SettingsUtil.setLocaleName(this, languageName);
        // Only pages and bulletins are cleared; other loaded data stays.
        viewDefinitionManager.clear();
        bulletinManager.clear();
        setupStoredEnvironment();
        initAnalytics();
    }

    private void setupStoredEnvironment() {
        CredentialManager credentialManager = CredentialManager.getInstance(this);
        Credentials credentials = credentialManager.getCredentials();
        Settings settings = settingsManager.getSettings();
        Comms.Builder builder = createCommsBuilder(credentials).environment(settings.getServerEnvironment());
        // Authentication is added only when there are stored credentials; with none, the clients
        // are built without a login.
        if (credentials != null) {
            builder.authentication(credentialManager.getAuthentication());
        }
        setupEnvironment(builder);
    }

    private void dropClientBoundManagers() {
        if (epgDataManager != null) {
            // Stopped before the reference is dropped; the next getEPGDataManager call makes a new
            // one.
            epgDataManager.stop();
            epgDataManager = null;
        }
        if (recordingsManager != null) {
            // Unregistered from the default EventBus so the dropped instance no longer receives
            // events.
            EventBus.getDefault().unregister(recordingsManager);
            recordingsManager = null;
        }
    }

    // endregion

    // region service clients

    public PrivirelAuthenticator getAuthenticator() {
        // Each of these getters reads comms at call time, so a client that a caller keeps stays on
        // the environment and login it was taken from after setupEnvironment replaces comms.
        return comms.getAuthenticator();
    }

    public RestAPI getRestAPI() {
        return comms.getRestApi();
    }

    public EpgApiImpl getEpgImpl() {
        return comms.epgApiImpl();
    }

    public ViewAPI getViewApi() {
        return comms.getViewApi();
    }

    public UserPrefsAPI getUserPrefsApi() {
        return comms.getUserPrefsApi();
    }

    public UserAccountAPI getUserAccountApi() {
        return comms.getUserAccountApi();
    }

    public WatchableAPI getWatchableApi() {
        return comms.getWatchableApi();
    }

    public AndroidIntegrityApi getAndroidIntegrityApi() {
        return comms.getAndroidIntegrityApi();
    }

    // endregion

    // region managers

    public SettingsManager getSettingsManager() {
        return settingsManager;
    }

    public FeedbackManager getFeedbackManager() {
        return feedbackManager;
    }

    public ReminderManager getReminderManager() {
        return reminderManager;
    }

    public ChannelManager getChannelManager() {
        return channelManager;
    }

    public EPGDataManager getEPGDataManager() {
        // Made on the first call, and again on the first call after dropClientBoundManagers has
        // cleared it.
        if (epgDataManager == null) {
            epgDataManager = new EPGDataManager();
        }
        return epgDataManager;
    }

    public RecordingsManager getRecordingsManager() {
        if (recordingsManager == null) {
            // Made with this application as argument on the first call and after each drop;
            // dropClientBoundManagers handles its EventBus registration.
            recordingsManager = new RecordingsManager(this);
        }
        return recordingsManager;
    }

    public NewestRecordingsManager getNewestRecordingsManager() {
        return newestRecordingsManager;
    }

    /**
     * The scheduled recordings.
     */
    public FlatRecordingsManager getTimersManager() {
        return timersManager;
    }

    public RecordingsOfTypeManager getMovieTypeRecordingsManager() {
        return movieTypeRecordingsManager;
    }

    public RecordingsOfTypeManager getSeriesTypeRecordingsManager() {
        return seriesTypeRecordingsManager;
    }

    public ExpiringRecordingsManager getExpiringRecordingsManager() {
        return expiringRecordingsManager;
    }

    public ProgramLibraryAccessManager getProgramLibraryAccessManager() {
        return programLibraryAccessManager;
    }

    public ViewDefinitionManager getViewDefinitionManager() {
        return viewDefinitionManager;
    }

    public BulletinManager getBulletinManager() {
        return bulletinManager;
    }

    public CouponProvider getCouponProvider() {
        return couponProvider;
    }

    public CartManager getCartManager() {
        return cartManager;
    }

    public PrivirelDownloadManager getPrivirelDownloadManager() {
        return privirelDownloadManager;
    }

    public IntegrityChecker getIntegrityChecker() {
        return integrityChecker;
    }

    /**
     * What the player plays: PlayerHelper sets it before it starts the player.
     */
    public CurrentPlayContent getPlayContent() {
        return playContent;
    }

    /**
     * Replaces what the player plays; clearApplicationState resets it to null.
     */
    public void setPlayContent(CurrentPlayContent playContent) {
        this.playContent = playContent;
    }

    // endregion

    // region analytics

    /**
     * Sets the analytics dimensions and user properties of the account (or of no login).
     */
    public void initAnalytics() {
        CredentialManager credentialManager = CredentialManager.getInstance(this);
        AccountInformation account = credentialManager.getAccountV2Information();
        // The first flag is true only when account information exists and lists at least one
        // device. The theme goes in as its style's resource entry name, with
        // R.style.Theme_Privirel passed as the default.
        AnalyticsHelpers.initAnalytics(account != null && !Utility.isEmpty(account.getDevices()),
                credentialManager.useNetPvr(),
                credentialManager.isStronglyAuthenticated(),
                credentialManager.getEntertainmentCredentialsId(),
                getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK),
                SettingsUtil.getLocaleName(this),
                getResources().getResourceEntryName(SettingsUtil.getTheme(this, R.style.Theme_Privirel)));
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    public Tracker getTracker() {
        return tracker;
    }

    public Tracker getECommerceTracker() {
        return eCommerceTracker;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    // endregion

    /**
     * Whether an activity of the app is started; the current state comes first.
     */
    public Observable<ApplicationVisibility> foregroundObserver() {
        // Exposed as the Observable type, so callers can only subscribe; the subject replays the
        // latest state to each new subscriber.
        return visibility;
    }

    /**
     * Compares the app's version code with the remote config's latest and minimum version codes.
     */
    public UpdateState getUpdateState() {
        long versionCode;
        try {
            // The int versionCode of PackageInfo is widened to long for the comparisons below.
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return UpdateState.CURRENT;
        }
        RemoteConfig remoteConfig = RemoteConfig.getInstance();
        // The minimum is checked first, so REQUIRED wins: with minimum 60 and latest 70, version
        // 50 gives REQUIRED, 65 gives AVAILABLE and 70 gives CURRENT.
        if (versionCode < remoteConfig.getLong("minimum_version_code")) {
            return UpdateState.REQUIRED;
        } else if (versionCode < remoteConfig.getLong("latest_version_code")) {
            return UpdateState.AVAILABLE;
        }
        return UpdateState.CURRENT;
    }
}
