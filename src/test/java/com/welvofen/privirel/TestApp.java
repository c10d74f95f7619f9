package com.welvofen.privirel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.welvofen.privirel.ng.model.LoginManager;
import com.welvofen.privirel.ng.model.LoginManager.LoginListener;
import com.welvofen.privirel.ng.ui.tv.TvMainActivity;
import com.welvofen.privirel.ui.NetworkObserver;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import privirel.ng.data.Credentials;

/**
 * Test helpers: play the device's part of being online; run the main looper, where the app's
 * answers arrive, until a condition holds; log in through LoginManager.
 */
public final class TestApp {
    private TestApp() {
    }

    /**
     * An activity of the app is in the foreground, and the platform reports the active network to
     * the app's network callback, as a device does on registration. The app's NetworkObserver is
     * a process singleton: it is made anew for this test's application.
     */
    public static void online() {
        try {
            java.lang.reflect.Field instance = NetworkObserver.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Robolectric.buildActivity(Activity.class).setup();
        NetworkObserver.getInstance();
        ConnectivityManager manager = PrivirelApplication.getInstance().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(manager.getActiveNetwork());
        }
    }

    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static LoginListener.LoginResult login(String username, String password) {
        AtomicReference<LoginListener.LoginResult> result = new AtomicReference<>();
        LoginListener listener = (loginResult, credentials) -> result.set(loginResult);
        LoginManager.getInstance().addLoginListener(listener);
        try {
            LoginManager.getInstance().login(new Credentials(username, password, null,
                    Credentials.CredentialsType.Privirel, null), true);
            until(() -> result.get() != null);
        } finally {
            LoginManager.getInstance().removeLoginListener(listener);
        }
        return result.get();
    }

    /** The scheme of the app's own links, as the manifest's VIEW filter on TvMainActivity takes them. */
    public static String linkScheme() {
        PrivirelApplication app = PrivirelApplication.getInstance();
        for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForActivity(new ComponentName(app, TvMainActivity.class))) {
            if (filter.hasAction(Intent.ACTION_VIEW) && filter.countDataSchemes() > 0) return filter.getDataScheme(0);
        }
        throw new AssertionError("no VIEW filter with a scheme");
    }
}
