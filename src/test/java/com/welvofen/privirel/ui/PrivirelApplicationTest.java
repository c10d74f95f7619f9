/*
 * Checks application-level behaviour of PrivirelApplication under Robolectric. The tests cover
 * what startup sets up, what logout clears and starts, and how a language change updates the
 * locale and the API client. Each test takes the Robolectric application instance, which is the
 * PrivirelApplication itself.
 */
package com.welvofen.privirel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.welvofen.privirel.TestApp;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.model.ActivityUtil;
import com.welvofen.privirel.ng.ui.tv.TvAccountRegisterActivity;
import com.welvofen.privirel.ng.ui.tv.TvMainActivity;
import com.welvofen.privirel.tv.R;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import privirel.model.CredentialManager;
import privirel.ng.mediamorph.ViewAPI;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PrivirelApplicationTest {

    @BeforeClass
    public static void startServer() {
        StubServers.start();
    }

    @Test
    public void startSetsUpChannelsFeedbackAndTheLaunchCount() {
        // The Robolectric application is already started, so the assertions below read what its
        // startup did.
        PrivirelApplication app = (PrivirelApplication) RuntimeEnvironment.getApplication();

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(app.getString(R.string.notification_channel_id_reminders)));
        assertTrue(app.getSharedPreferences("feedback", Context.MODE_PRIVATE).contains("session_count"));
        // A count of 1 shows that startup counted this run, the first in a fresh test app.
        assertEquals(1, AnalyticsHelpers.getLaunchCount(app));
        assertEquals(PrivirelApplication.UpdateState.CURRENT, app.getUpdateState());
    }

    @Test
    public void logOutForgetsTheAccountAndGoesOnWithoutLogin() {
        PrivirelApplication app = (PrivirelApplication) RuntimeEnvironment.getApplication();
        TestApp.online();
        TestApp.login("user1", "pass1");
        // The logout callback may run off the test thread. The flag is atomic so TestApp.until
        // sees it set.
        AtomicBoolean loggedOut = new AtomicBoolean();

        // As Settings' logout does: the login screen opens over a new main screen.
        app.handleLogOut(PrivirelApplication.LogoutReason.User, () -> {
            loggedOut.set(true);
            ActivityUtil.startLoginActivity();
        });
        TestApp.until(loggedOut::get);

        // Logout must clear the stored credentials, the authentication and the authenticator
        // alike.
        assertFalse(CredentialManager.getInstance(app).hasCredentials());
        assertNull(CredentialManager.getInstance(app).getAuthentication());
        assertNull(app.getAuthenticator());
        // The started activities, newest first.
        assertEquals(TvAccountRegisterActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(TvMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changedLanguageGoesToTheLocaleAndNewClients() {
        PrivirelApplication app = (PrivirelApplication) RuntimeEnvironment.getApplication();
        // The client from before the change is kept to show the change builds a new ViewAPI
        // instead of reusing it.
        ViewAPI before = app.getViewApi();

        app.changeLanguage("en");

        // The code "en" resolves to the locale en_US.
        assertEquals(new Locale("en", "US"), PrivirelApplication.getLocale());
        assertNotSame(before, app.getViewApi());
    }
}
