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

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welvofen.privirel.TestApp;
import com.welvofen.privirel.ng.ui.tv.TvMainActivity;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubhost.HostProviders;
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
        remoteConfig(R.xml.firebase_remote_config_defaults);
    }

    @Test
    public void availableUpdateIsOfferedOnceInsideItsInterval() throws Exception {
        latestVersions(1, 0);
        ActivityController<TvMainActivity> main = launch();

        DialogFragment prompt = prompt(main);
        assertNotNull("no prompt", prompt);
        View later = prompt.requireView().findViewById(R.id.button1);
        assertEquals(View.VISIBLE, later.getVisibility());
        assertFalse(prompt.isCancelable());
        later.performClick();
        TestApp.until(() -> prompt(main) == null);

        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("shown again inside the interval", prompt(main));

        // The interval (version_prompt_interval, 3 days) has passed.
        main.get().getSharedPreferences("version", Context.MODE_PRIVATE).edit()
                .putLong("last_shown", System.currentTimeMillis() - Duration.ofDays(3).toMillis()).apply();
        main.pause().resume();
        TestApp.until(() -> prompt(main) != null);
    }

    @Test
    public void requiredUpdateIsDemandedEachTimeAndOpensTheStore() throws Exception {
        latestVersions(2, 1);
        ActivityController<TvMainActivity> main = launch();

        DialogFragment prompt = prompt(main);
        assertNotNull("no prompt", prompt);
        assertEquals(View.GONE, prompt.requireView().findViewById(R.id.button1).getVisibility());
        prompt.requireView().findViewById(R.id.button2).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=" + main.get().getPackageName(), store.getDataString());

        TestApp.until(() -> prompt(main) == null);
        main.pause().resume();
        TestApp.until(() -> prompt(main) != null);
    }

    private static ActivityController<TvMainActivity> launch() throws Exception {
        HostProviders.install();
        ActivityController<TvMainActivity> main = Robolectric.buildActivity(TvMainActivity.class).setup();
        TestApp.until(() -> main.get().getSupportFragmentManager().findFragmentByTag("ERROR_CONFIRMATION_TAG") != null
                || PrivirelApplication.getInstance().getUpdateState() == PrivirelApplication.UpdateState.CURRENT);
        return main;
    }

    private static DialogFragment prompt(ActivityController<TvMainActivity> main) {
        main.get().getSupportFragmentManager().executePendingTransactions();
        Fragment f = main.get().getSupportFragmentManager().findFragmentByTag("ERROR_CONFIRMATION_TAG");
        return f != null && f.isAdded() ? (DialogFragment) f : null;
    }

    /** What the remote config would answer: the latest and the minimum version code of the app. */
    private static void latestVersions(long latest, long minimum) {
        Map<String, Object> values = new HashMap<>();
        values.put("version_prompt_interval", 3L);
        values.put("latest_version_code", latest);
        values.put("minimum_version_code", minimum);
        Task<Void> task = FirebaseRemoteConfig.getInstance().setDefaultsAsync(values);
        TestApp.until(task::isComplete);
    }

    private static void remoteConfig(int xml) {
        Task<Void> task = FirebaseRemoteConfig.getInstance().setDefaultsAsync(xml);
        TestApp.until(task::isComplete);
    }
}
