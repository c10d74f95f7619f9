/*
 * Tracks which program libraries the signed-in account can use and reports this to analytics.
 * Server account info, fetched at most once every fifteen minutes, fills a map from library
 * category id to access record. checkAccess combines that map with a fixed free-access list, and
 * getSubscribedLibraries filters the supported-library list through checkAccess. The supported
 * list is rebuilt from constants whenever remote config changes, and the enabled flag of one entry
 * follows whether the account has devices. Each server refresh and each config change posts
 * ProgramLibraryAccessChangedEvent on the default EventBus.
 */
package com.welvofen.privirel.ng.model;

import android.os.SystemClock;

import androidx.collection.LongSparseArray;

import com.welvofen.privirel.ng.Constants;
import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.analytics.CustomDimension;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import privirel.model.Utility;
import privirel.ng.data.AccountInformation;
import privirel.ng.restapi.RestAPI;

public class ProgramLibraryAccessManager {
    private static final String TAG = ProgramLibraryAccessManager.class.getSimpleName();

    /**
     * Category ids that checkAccess grants even when the server sent no record for them.
     */
    private static final long[] FREE_ACCESS_LIBRARY_CATEGORY_IDS = {
            9223372036854775806L
    };

    /**
     * Rebuilt with fresh entries by updateProgramLibraryProducts, so the device-based enabled flag
     * set by setPlayAccess must be applied again after every rebuild.
     */
    private List<MetaFactory.MetaProgramLibrary> supportedProgramLibraries;
    /**
     * Keyed by svod category id and emptied before every server refresh, so it holds only the
     * latest response.
     */
    private LongSparseArray<LibraryAccess> accessData = new LongSparseArray<>();
    /**
     * elapsedRealtime when the last request started; 0 means never fetched or cleared, which
     * forces the next call to fetch.
     */
    private long lastAccessUpdate;
    /**
     * Kept so that a remote-config rebuild can restore the enabled flag without a new server call.
     */
    private boolean hasDevices;

    /**
     * The list is built before registering, so onRemoteConfigChanged always has a list for
     * setPlayAccess to walk.
     */
    public ProgramLibraryAccessManager() {
        updateProgramLibraryProducts();

        EventBus.getDefault().register(this);
    }

    /**
     * EventBus delivers subscribers with a higher priority first, so this one runs before
     * default-priority (0) subscribers on the same delivery thread.
     */
    @SuppressWarnings("unused")
    @Subscribe(priority = 50)
    public void onRemoteConfigChanged(final RemoteConfig.RemoteConfigChangedEvent event) {
        updateProgramLibraryProducts();
        setPlayAccess(hasDevices);

        EventBus.getDefault().post(new ProgramLibraryAccessChangedEvent());
    }

    /**
     * Drops the device flag and all access records but keeps the supported list.
     */
    public void clearData() {
        hasDevices = false;
        setPlayAccess(false);

        clearAccessData();
    }

    private void clearAccessData() {
        lastAccessUpdate = 0;
        accessData.clear();
    }

    public boolean usesSomeProgramLibrary() {
        // False before the first fetch, after clearData, or when no service in the last response
        // matched a known library.
        return accessData.size() > 0;
    }

    public void updateAccessInfoFromServer(final Consumer<Boolean> callback) {
        final PrivirelApplication app = PrivirelApplication.getInstance();

        // 15 minutes in milliseconds, that is 900000.
        final long MAX_DELAY_BETWEEN_UPDATES = 15 * 60 * 1000;

        // Fetches only if nothing was fetched yet or the window has passed, and only when
        // authenticated; for example, with the last update at 1000000 ms the next fetch is allowed
        // after 1900000 ms.
        if ((lastAccessUpdate == 0 || SystemClock.elapsedRealtime() > lastAccessUpdate + MAX_DELAY_BETWEEN_UPDATES)
                && app.getAuthenticator() != null && app.getAuthenticator().isAuthenticated()) {
            // The time is stamped before the request, so further calls inside the window skip the
            // fetch even if this request later fails.
            lastAccessUpdate = SystemClock.elapsedRealtime();

            final RestAPI rapi = app.getRestAPI();
            // Services fill the access map and devices decide the play-access flag; other
            // categories are not requested.
            rapi.getAccountV2Information(EnumSet.of(RestAPI.AccountInfoCategory.Services,
                    RestAPI.AccountInfoCategory.Devices)).subscribe(
                (result) -> {
                    updateAccessInfoFromServer(result, callback,
                            (fault) -> {
                                if(callback != null) {
                                    callback.accept(false);
                                }
                            });
                    app.initAnalytics();
                },
                (fault) -> {
                    // On failure the caller gets false, and the stamped time still blocks a retry
                    // until the window ends.
                    if (callback != null) {
                        callback.accept(false);
                    }
                });

        } else {
            // Throttled or unauthenticated calls report true and leave the cached access data as
            // it is; exceptions thrown by the callback are swallowed.
            if (callback != null) {
                try {
                    callback.accept(true);
                } catch (Throwable e) {
                }
            }
        }
    }

    public void updateAccessInfoFromServer(final AccountInformation info, final Consumer<Boolean> callback, final Consumer<Throwable> faultCallback) {

        // Cleared before the null check, so a null result leaves no access records.
        clearAccessData();

        // A null info sends a bare Throwable to faultCallback, and the method then still goes on
        // to call callback with true and post the event.
        if (info == null && faultCallback != null) {
            try {
                faultCallback.accept(new Throwable());
            } catch (Throwable e) {
            }
        }

        if (info != null && info.getServices() != null) {
            // Devices count when Utility.isEmpty reports the device list as non-empty.
            hasDevices = !Utility.isEmpty(info.getDevices());
            setPlayAccess(hasDevices);

            for (AccountInformation.RestService service : info.getServices()) {
                // Services whose type MetaFactory cannot map are skipped.
                final MetaFactory.MetaProgramLibrary programLibraryMetaData = MetaFactory.serviceIdToProgramLibraryMetaData(service.type);
                if (programLibraryMetaData != null) {
                    // LongSparseArray.append falls back to put when keys arrive out of order, so
                    // if two services map to one category the later level wins.
                    accessData.append(programLibraryMetaData.svodCategoryId, new LibraryAccess(true, service.level));
                }
            }
        }

        try {
            callback.accept(true);
        } catch (Throwable e) {
        }

        // Posted even when info was null.
        EventBus.getDefault().post(new ProgramLibraryAccessChangedEvent());
    }

    /**
     * Sets the enabled flag of the first supported library with that product id; nothing changes
     * if there is none.
     */
    private void setPlayAccess(boolean hasDevices) {
        for (MetaFactory.MetaProgramLibrary metaData : supportedProgramLibraries) {
            if (metaData.svodProductId == 9223372036854775804L) {
                metaData.enabled = hasDevices;
                break;
            }
        }
    }

    /**
     * Ids that MetaFactory cannot map are dropped, and the list keeps the order of the constant.
     */
    private void updateProgramLibraryProducts() {
        supportedProgramLibraries = new ArrayList<>();

        for(long categoryId : Constants.SUBS_LIB_SUPPORTED_SUBTREE_IDS) {
            final MetaFactory.MetaProgramLibrary library = MetaFactory.categoryIdToProgramLibraryMetaData(categoryId);
            if(library != null) {
                supportedProgramLibraries.add(library);
            }
        }

        updateLibraryAnalytics();
    }

    /**
     * The free list is checked first, then the access map; unknown ids give false.
     */
    public boolean checkAccess(final long programLibraryCategoryId) {
        boolean hasAccess = false;

        for (long freeCategoryId : FREE_ACCESS_LIBRARY_CATEGORY_IDS) {
            if (freeCategoryId == programLibraryCategoryId) {
                hasAccess = true;
                break;
            }
        }

        if (!hasAccess) {
            final LibraryAccess libraryAccess = accessData.get(programLibraryCategoryId);
            if (libraryAccess != null && libraryAccess.hasAccess) {
                hasAccess = true;
            }
        }

        return hasAccess;
    }

    /**
     * In this class it runs only from updateProgramLibraryProducts, so it reflects access at
     * construction or at the last config change, not the latest server refresh.
     */
    public void updateLibraryAnalytics() {
        boolean svodLibrary = usesSomeProgramLibrary();
        boolean aitioSubscribed = checkAccess(108L);
        boolean hboSubscribed = checkAccess(426L);
        boolean cmoreSubscribed = checkAccess(9223372036854775805L);

        Utility.Log.v(TAG, "updateLibraryAnalytics: svod_library: %b, aitio_subscribed: %b, hbo_subscribed: %b, cmore_subscribed: %b",
                svodLibrary, aitioSubscribed, hboSubscribed, cmoreSubscribed);

        Analytics.queueCustomDimension(CustomDimension.SVOD_LIBRARY, Boolean.toString(svodLibrary));
        Analytics.queueCustomDimension(CustomDimension.AITIO_SUBSCRIBED, Boolean.toString(aitioSubscribed));
        Analytics.queueCustomDimension(CustomDimension.HBO_SUBSCRIBED, Boolean.toString(hboSubscribed));
        Analytics.queueCustomDimension(CustomDimension.CMORE_SUBSCRIBED, Boolean.toString(cmoreSubscribed));
        PrivirelApplication.getInstance().getFirebaseAnalytics().setUserProperty("subscribed_services", getSubscribedLibrariesString());
    }

    private String getSubscribedLibrariesString() {
        final List<MetaFactory.MetaProgramLibrary> subscribed = getSubscribedLibraries();
        StringBuilder sb = new StringBuilder();
        for (MetaFactory.MetaProgramLibrary lib : subscribed) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(lib.svodServiceId);
        }
        // The property value is capped at 36 characters; a 40-character join loses its last 4,
        // which may cut an id in half.
        if (sb.length() > 36) {
            return sb.substring(0, 36);
        }
        return sb.toString();
    }

    /**
     * Returns a new list in supported-list order, and libraries on the free list are included.
     */
    public List<MetaFactory.MetaProgramLibrary> getSubscribedLibraries() {
        List<MetaFactory.MetaProgramLibrary> subscribed = new ArrayList<>();
        for (MetaFactory.MetaProgramLibrary lib : supportedProgramLibraries) {
            if (checkAccess(lib.svodCategoryId)) {
                subscribed.add(lib);
            }
        }
        return subscribed;
    }

    /**
     * Carries no data, so subscribers query the manager again.
     */
    public class ProgramLibraryAccessChangedEvent {
        ProgramLibraryAccessChangedEvent() {
        }
    }

    /**
     * In this class every entry is created with hasAccess true; serviceLevel is the service level
     * sent by the server.
     */
    public class LibraryAccess {
        public boolean hasAccess;
        public String serviceLevel;

        public LibraryAccess(boolean hasAccess, String level) {
            this.hasAccess = hasAccess;
            this.serviceLevel = level;
        }
    }
}
