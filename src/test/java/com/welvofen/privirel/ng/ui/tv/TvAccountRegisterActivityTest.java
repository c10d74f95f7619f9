/*
 * Tests the TV login screen, opened each time the way ActivityUtil.startLoginActivity starts it
 * from a plain activity. The tests drive the username and password form, the choice between
 * accounts sharing one login, and the code-based smart login against the server StubServers
 * starts. Clicks are followed by idling the main looper so posted UI work runs, and results that
 * arrive later are awaited with TestApp.until. Outcomes are read from the intent the application's
 * shadow records and from CredentialManager, which setUp clears so every test starts logged out.
 */
package com.welvofen.privirel.ng.ui.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.VerticalGridView;

import com.welvofen.privirel.TestApp;
import com.welvofen.privirel.ng.model.ActivityUtil;
import com.welvofen.privirel.ng.model.LoginManager.LoginListener.LoginResult;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import privirel.model.CredentialManager;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class TvAccountRegisterActivityTest {
    private PrivirelApplication app;
    private ActivityController<TvAccountRegisterActivity> controller;
    private TvAccountRegisterActivity activity;

    @BeforeClass
    public static void startServer() {
        StubServers.start();
    }

    @Before
    public void setUp() {
        // The test application is a PrivirelApplication, so its credential state and shadow can be
        // used directly.
        app = (PrivirelApplication) RuntimeEnvironment.getApplication();
        TestApp.online();
        CredentialManager.getInstance(app).clearAccountData();
    }

    @After
    public void tearDown() {
        // Only runs the rest of the lifecycle when open built the login screen.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** The login screen as the menu's login entry opens it (or with the return intent a purchase gives). */
    private void open(Intent returnIntent) {
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        // The started intent is recorded on main's shadow and then used to build the login screen,
        // so any return intent travels in its extras.
        ActivityUtil.startLoginActivity(main, false, returnIntent);
        controller = Robolectric.buildActivity(TvAccountRegisterActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        activity = controller.get();
        // Lets the screen's posted work, such as its first fragment, run before the test touches
        // views.
        ShadowLooper.idleMainLooper();
    }

    private void click(int id) {
        // performClick returns true only when a click listener ran, so a button without a listener
        // fails here.
        assertTrue(activity.findViewById(id).performClick());
        ShadowLooper.idleMainLooper();
    }

    private void login(String username, String password) {
        // The login entry opens the username and password form, whose fields are filled next.
        click(R.id.login);
        ((EditText) activity.findViewById(R.id.regs_login_username)).setText(username);
        ((EditText) activity.findViewById(R.id.regs_login_pw)).setText(password);
        click(R.id.regs_login_button);
    }

    private Intent started() {
        // Starts are read from the application's shadow; peek waits without consuming, then get
        // consumes, so a later call sees only newer starts.
        TestApp.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void loginWithUsernameAndPasswordGoesToANewMainScreen() {
        open(null);

        login("user1", "pass1");

        Intent main = started();
        assertEquals(TvMainActivity.class.getName(), main.getComponent().getClassName());
        // CLEAR_TASK means the main screen replaces the whole task rather than stacking on the
        // login screen.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
        assertEquals("user1", CredentialManager.getInstance(app).getCredentials().getUsername());
        assertNotNull(CredentialManager.getInstance(app).getAuthentication());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStaysOnTheLoginScreen() {
        open(null);

        login("user1", "wrong");

        TestApp.until(() -> text(R.id.regs_login_error_message).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.login_popup_error_login_username_or_pwd),
                text(R.id.regs_login_error_message).getText().toString());
        // The button is enabled again after the failure, so the user can retry.
        assertTrue(activity.findViewById(R.id.regs_login_button).isEnabled());
        assertFalse(activity.isFinishing());
        // A null next intent means the failed login started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(CredentialManager.getInstance(app).hasCredentials());
    }

    @Test
    public void severalAccountsOfOneIdAreOfferedAndTheChosenOneGoesToTheReturnIntent() {
        // A return intent like the one a purchase hands over; CLEAR_TOP is set so the comparison
        // covers a flagged intent.
        Intent purchase = new Intent(app, TvSearchActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open(purchase);

        login("basic1@example.test", "pass2");

        TestApp.until(() -> activity.findViewById(R.id.selection_view) != null);
        VerticalGridView accounts = activity.findViewById(R.id.selection_view);
        // The login id belongs to two accounts, so the screen lists both before finishing.
        TestApp.until(() -> accounts.getChildCount() == 2);
        assertEquals("basic1", ((TextView) accounts.getChildAt(0)).getText().toString());
        assertEquals("basic2", ((TextView) accounts.getChildAt(1)).getText().toString());
        assertTrue(accounts.getChildAt(1).performClick());

        // filterEquals compares action, data, type, component and categories but not extras, so
        // the started intent matches the return intent on those.
        assertTrue(purchase.filterEquals(started()));
        assertTrue(activity.isFinishing());
        // The chosen second account's id is stored as the entertainment credentials id.
        assertEquals(Long.valueOf(1003), CredentialManager.getInstance(app).getEntertainmentCredentialsId());
    }

    @Test
    public void smartLoginShowsItsCodeAndCompletesWhenTheCodeIsConfirmed() throws Exception {
        open(null);
        click(R.id.smart);

        // The code view may not exist yet, hence the null check; six characters marks the code as
        // received.
        TestApp.until(() -> text(R.id.auth_code) != null && text(R.id.auth_code).length() == 6);
        assertNotNull(((ImageView) activity.findViewById(R.id.qr_code)).getDrawable());
        // Posts the shown code as the activation page would; the login screen completes once the
        // server confirms it.
        confirm(text(R.id.auth_code).getText().toString(), "user1", "pass1");

        assertEquals(TvMainActivity.class.getName(), started().getComponent().getClassName());
        assertEquals("user1", CredentialManager.getInstance(app).getCredentials().getUsername());
        assertTrue(CredentialManager.getInstance(app).getAuthentication() != null);
    }

    @Test
    public void failedSmartLoginGoesBackToTheChoiceWithItsMessage() {
        open(null);
        click(R.id.smart);

        // The failure is fed in directly through loginComplete instead of waiting for a server
        // timeout.
        activity.loginComplete(LoginResult.SmartLoginFailure, null);
        ShadowLooper.idleMainLooper();

        // No code view left means the smart login step was removed, and the empty back stack below
        // shows the screen returned to its start.
        assertNull(activity.findViewById(R.id.auth_code));
        assertEquals(View.VISIBLE, text(R.id.login_error_message).getVisibility());
        assertEquals(app.getString(R.string.tv_smart_login_failure), text(R.id.login_error_message).getText().toString());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(activity.isFinishing());
    }

    /** What a user does on the activation web page with the code the TV shows. */
    private static void confirm(String code, String username, String password) throws Exception {
        // The base URL comes from the privirel.server system property and activate is appended
        // directly, so the property is taken to end with a slash.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("privirel.server") + "activate").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            // The code goes in as it is while username and password are URL-encoded for the form
            // body.
            out.write(("activationCode=" + code + "&username=" + URLEncoder.encode(username, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // Integer division accepts any 2xx status, for example 204 / 100 gives 2.
        assertEquals(2, c.getResponseCode() / 100);
    }
}
