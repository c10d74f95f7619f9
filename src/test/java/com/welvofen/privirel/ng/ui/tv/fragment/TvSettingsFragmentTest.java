/*
 * Robolectric tests of the TV settings page, opened through the menu action without a login. Rows
 * are found by their title text and then by climbing up to the row view that sits directly in a
 * RecyclerView, so clicks reach the row's listener. The tests check the analytics switch, by
 * counting log entries under the GAv4 tag, as well as the privacy-policy dialog, a confirmed
 * language change that restarts the activity, and a block page opened after the settings. Every
 * controller goes into `opened` and is destroyed after each test.
 */
package com.welvofen.privirel.ng.ui.tv.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.welvofen.privirel.TestApp;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ng.ui.tv.TvMainActivity;
import com.welvofen.privirel.tv.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubhost.HostProviders;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class TvSettingsFragmentTest {

    @BeforeClass
    public static void startServer() {
        StubServers.start();
    }

    /**
     * Static because openSettings is static; close() empties the list after every test.
     */
    private static final List<ActivityController<TvMainActivity>> opened = new ArrayList<>();

    /** The screens opened here close, so that nothing of theirs runs on in later tests. */
    @After
    public void close() {
        // Also covers the restarted activity that the language test adds.
        for (ActivityController<TvMainActivity> controller : opened) controller.pause().stop().destroy();
        opened.clear();
    }

    @Test
    public void settingsRowsSwitchAnalyticsAndShowThePrivacyPolicy() throws Exception {
        TvMainActivity main = openSettings().get();
        assertTrue(texts(main.findViewById(R.id.content)).containsAll(List.of("Send usage statistics", "Language",
                "Privacy policy", "Log out", "V. 1.31.3.100")));
        assertTrue(SettingsUtil.isAnalyticsAllowed(main));

        // Clears the log so that gaHits counts only the hits sent from here on.
        ShadowLog.clear();
        row(main, "Send usage statistics").performClick();
        assertFalse(SettingsUtil.isAnalyticsAllowed(main));
        // The opt-out itself is the last hit sent; after it nothing is.
        assertEquals(1, gaHits());
        com.welvofen.privirel.ng.analytics.Analytics.event("test", "after").send();
        assertEquals(1, gaHits());

        row(main, "Send usage statistics").performClick();
        assertTrue(SettingsUtil.isAnalyticsAllowed(main));
        // Turning analytics back on sends one more hit, which makes two.
        assertEquals(2, gaHits());

        row(main, "Privacy policy").performClick();
        // dialogTexts searches child fragment managers as well, so the dialog is found wherever it
        // is attached.
        TestApp.until(() -> dialogTexts(main.getSupportFragmentManager()).stream().anyMatch(t -> t.startsWith("Tietosuoja")));
    }

    @Test
    public void confirmedLanguageIsStoredAndTheMainScreenRestartsInIt() throws Exception {
        ActivityController<TvMainActivity> controller = openSettings();
        TvMainActivity main = controller.get();
        assertEquals("fi", main.getResources().getConfiguration().getLocales().get(0).getLanguage());

        row(main, "Language").performClick();
        TestApp.until(() -> row(main, "English") != null);
        row(main, "English").performClick();
        TestApp.until(() -> main.getSupportFragmentManager().findFragmentByTag("ERROR_CONFIRMATION_TAG") != null);
        Fragment confirmation = main.getSupportFragmentManager().findFragmentByTag("ERROR_CONFIRMATION_TAG");
        // button2 of the confirmation dialog accepts the language change.
        confirmation.requireView().findViewById(R.id.button2).performClick();

        assertEquals("en", SettingsUtil.getLocaleName(main));
        assertTrue(main.isFinishing());
        // The old activity is finishing and has started a new TvMainActivity. That intent is built
        // here, because Robolectric does not launch it.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TvMainActivity.class.getName(), restart.getComponent().getClassName());
        ActivityController<TvMainActivity> restarted = Robolectric.buildActivity(TvMainActivity.class, restart).setup();
        // Added so that close() destroys the restarted activity too.
        opened.add(restarted);
        TvMainActivity next = restarted.get();
        assertEquals("en", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void aBlockPageOpensAfterTheSettings() throws Exception {
        TvMainActivity main = openSettings().get();
        main.onMenuActionChangePage(R.string.tab_hbo);
        TestApp.until(() -> main.getSupportFragmentManager().findFragmentByTag("fragment") instanceof TvBlockFragment
                && main.getSupportFragmentManager().findFragmentByTag("fragment").getView() != null);
    }

    private static ActivityController<TvMainActivity> openSettings() throws Exception {
        HostProviders.install();
        TestApp.online();
        ActivityController<TvMainActivity> controller = Robolectric.buildActivity(TvMainActivity.class).setup();
        opened.add(controller);
        // What the menu's settings entry does.
        controller.get().onMenuActionChangePage(R.string.title_settings);
        // The Language row appears only once the settings list has been rendered.
        TestApp.until(() -> row(controller.get(), "Language") != null);
        return controller;
    }

    private static long gaHits() {
        // Counts every entry logged under GAv4 since the last ShadowLog.clear().
        return ShadowLog.getLogsForTag("GAv4").size();
    }

    /** The row of the shown preference list (or list choice) whose title is this text. */
    private static View row(TvMainActivity main, String title) {
        List<View> found = new ArrayList<>();
        // contentEquals compares the text as a CharSequence, so styled text matches as well. The
        // first match in traversal order wins.
        collect(main.findViewById(R.id.content), v -> v instanceof TextView && title.contentEquals(((TextView) v).getText()), found);
        if (found.isEmpty()) return null;
        View v = found.get(0);
        while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) v = (View) v.getParent();
        return v;
    }

    private static List<String> dialogTexts(FragmentManager manager) {
        List<String> texts = new ArrayList<>();
        for (Fragment f : manager.getFragments()) {
            if (f instanceof DescriptionDialogFragment && f.getView() != null) {
                // Assumes that every shown DescriptionDialogFragment has an R.id.description
                // TextView.
                texts.add(((TextView) f.getView().findViewById(R.id.description)).getText().toString());
            }
            texts.addAll(dialogTexts(f.getChildFragmentManager()));
        }
        return texts;
    }

    private static List<String> texts(View root) {
        List<View> views = new ArrayList<>();
        // Only TextViews that are shown count, so text from hidden rows is left out.
        collect(root, v -> v instanceof TextView && v.isShown(), views);
        List<String> texts = new ArrayList<>();
        for (View v : views) texts.add(((TextView) v).getText().toString());
        return texts;
    }

    private static void collect(View view, Predicate<View> match, List<View> found) {
        // Pre-order traversal: the root itself is tested first, then each child in index order.
        if (match.test(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), match, found);
        }
    }
}
