/*
 * Tests the update prompt that TvMainActivity shows when remote config reports a newer app
 * version. Each test puts one remote config value through RemoteConfigCloud and checks the
 * application's UpdateState. It then launches the activity and finds the dialog by its fragment
 * tag. The optional update offers a later button and then stays away for its interval; the
 * required one hides that button, opens the store, and comes back on every resume. The stub
 * servers start once for the class, and each test's remote config is replaced after it runs.
 */
package com.welvofen.privirel.ng.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.welvofen.privirel.TestApp;
import com.welvofen.privirel.ng.ui.tv.TvMainActivity;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.time.Duration;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubhost.HostProviders;
import stubhost.RemoteConfigCloud;
import stubserver.StubServers;

/** The update prompt: ActivityUtil.doVersionCheck, which the application runs as an activity resumes. */
@RunWith(RobolectricTestRunner.class)
public class ActivityUtilTest {

    @BeforeClass
    public static void startServer() {
        StubServers.start();
    }

    @After
    public void restoreRemoteConfig() {
        RemoteConfigCloud.set("");
    }

    @Test
    public void availableUpdateIsOfferedOnceInsideItsInterval() throws Exception {
        // On top of the XML's defaults, whose version_prompt_interval (3 days) stays.
        RemoteConfigCloud.set("latest_version_code=1");
        // The state is read straight after the set, before any activity exists, so the new value
        // must already be in effect without running the looper.
        assertEquals(PrivirelApplication.UpdateState.AVAILABLE, PrivirelApplication.getInstance().getUpdateState());
        ActivityController<TvMainActivity> main = launch();

        DialogFragment prompt = prompt(main);
        assertNotNull("no prompt", prompt);
        // For an available update, button1 is the later choice. The dialog can't be cancelled, so
        // a button is the only way to close it.
        View later = prompt.requireView().findViewById(R.id.button1);
        assertEquals(View.VISIBLE, later.getVisibility());
        assertFalse(prompt.isCancelable());
        later.performClick();
        // Closing goes through fragment transactions, so the test waits until the tagged dialog is
        // gone or no longer added.
        TestApp.until(() -> prompt(main) == null);

        // Pausing and resuming runs the version check again; last_shown was just written, so no
        // prompt is due.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("shown again inside the interval", prompt(main));

        // The interval (version_prompt_interval, 3 days) has passed.
        main.get().getSharedPreferences("version", Context.MODE_PRIVATE).edit()
                .putLong("last_shown", System.currentTimeMillis() - Duration.ofDays(3).toMillis()).apply();
        // With last_shown moved three days back, the next resume is outside the interval and the
        // prompt returns.
        main.pause().resume();
        TestApp.until(() -> prompt(main) != null);
    }

    @Test
    public void requiredUpdateIsDemandedEachTimeAndOpensTheStore() throws Exception {
        RemoteConfigCloud.set("minimum_version_code=1");
        assertEquals(PrivirelApplication.UpdateState.REQUIRED, PrivirelApplication.getInstance().getUpdateState());
        ActivityController<TvMainActivity> main = launch();

        DialogFragment prompt = prompt(main);
        assertNotNull("no prompt", prompt);
        // A required update hides the later choice, leaving button2 as the only action.
        assertEquals(View.GONE, prompt.requireView().findViewById(R.id.button1).getVisibility());
        prompt.requireView().findViewById(R.id.button2).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=" + main.get().getPackageName(), store.getDataString());

        TestApp.until(() -> prompt(main) == null);
        main.pause().resume();
        // A required update has no interval: it is demanded again on the very next resume.
        TestApp.until(() -> prompt(main) != null);
    }

    /**
     * Installs the host providers, builds and sets up TvMainActivity, then waits until the prompt
     * is present or the state is CURRENT. The second case lets the launch return when no prompt is
     * due.
     */
    private static ActivityController<TvMainActivity> launch() throws Exception {
        HostProviders.install();
        ActivityController<TvMainActivity> main = Robolectric.buildActivity(TvMainActivity.class).setup();
        TestApp.until(() -> main.get().getSupportFragmentManager().findFragmentByTag("ERROR_CONFIRMATION_TAG") != null
                || PrivirelApplication.getInstance().getUpdateState() == PrivirelApplication.UpdateState.CURRENT);
        return main;
    }

    private static DialogFragment prompt(ActivityController<TvMainActivity> main) {
        // Runs pending transactions first, so a dialog that was just committed or dismissed shows
        // its real state. A fragment that is found but not added counts as no prompt.
        main.get().getSupportFragmentManager().executePendingTransactions();
        Fragment f = main.get().getSupportFragmentManager().findFragmentByTag("ERROR_CONFIRMATION_TAG");
        return f != null && f.isAdded() ? (DialogFragment) f : null;
    }
}
