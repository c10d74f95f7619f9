package com.welvofen.privirel.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.ChannelManager;
import com.welvofen.privirel.ng.model.EPGDataManager;
import com.welvofen.privirel.ng.model.FeedbackManager;
import com.welvofen.privirel.ng.model.NewestRecordingsManager;
import com.welvofen.privirel.ng.model.PrivirelDownloadManager;
import com.welvofen.privirel.ng.model.ReminderManager;
import com.welvofen.privirel.ng.model.SettingsManager;
import com.welvofen.privirel.ng.model.mediamorph.ViewDefinitionManager;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.Locale;

import privirel.ng.mediamorph.UserAccountAPI;
import privirel.ng.mediamorph.UserPrefsAPI;
import privirel.ng.mediamorph.ViewAPI;
import privirel.ng.restapi.EpgApiImpl;
import privirel.ng.restapi.RestAPI;

/**
 * The application: the manifest names it. It holds the service clients and the managers that the
 * rest of the app reaches through getInstance().
 */
public class PrivirelApplication extends Application {
    private static PrivirelApplication instance;

    private RestAPI restAPI;
    private EpgApiImpl epgImpl;
    private ViewAPI viewApi;
    private UserPrefsAPI userPrefsApi;
    private UserAccountAPI userAccountApi;
    private ChannelManager channelManager;
    private EPGDataManager epgDataManager;
    private NewestRecordingsManager newestRecordingsManager;
    private ReminderManager reminderManager;
    private SettingsManager settingsManager;
    private FeedbackManager feedbackManager;
    private ViewDefinitionManager viewDefinitionManager;
    private PrivirelDownloadManager privirelDownloadManager;
    private FirebaseAnalytics firebaseAnalytics;
    private Tracker tracker;
    private Tracker eCommerceTracker;
    private String screenName;

    private final BehaviorSubject<ApplicationVisibility> visibility =
            BehaviorSubject.createDefault(ApplicationVisibility.BACKGROUND);
    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                if (startedActivities++ == 0) {
                    visibility.onNext(ApplicationVisibility.FOREGROUND);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--startedActivities == 0) {
                    visibility.onNext(ApplicationVisibility.BACKGROUND);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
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

    public RestAPI getRestAPI() {
        return restAPI;
    }

    public EpgApiImpl getEpgImpl() {
        return epgImpl;
    }

    public ViewAPI getViewApi() {
        return viewApi;
    }

    public UserPrefsAPI getUserPrefsApi() {
        return userPrefsApi;
    }

    public UserAccountAPI getUserAccountApi() {
        return userAccountApi;
    }

    public ChannelManager getChannelManager() {
        return channelManager;
    }

    public EPGDataManager getEPGDataManager() {
        return epgDataManager;
    }

    public NewestRecordingsManager getNewestRecordingsManager() {
        return newestRecordingsManager;
    }

    public ReminderManager getReminderManager() {
        return reminderManager;
    }

    public SettingsManager getSettingsManager() {
        return settingsManager;
    }

    public FeedbackManager getFeedbackManager() {
        return feedbackManager;
    }

    public ViewDefinitionManager getViewDefinitionManager() {
        return viewDefinitionManager;
    }

    public PrivirelDownloadManager getPrivirelDownloadManager() {
        return privirelDownloadManager;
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

    /**
     * Whether an activity of the app is started; the current state comes first.
     */
    public Observable<ApplicationVisibility> foregroundObserver() {
        return visibility;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }
}
