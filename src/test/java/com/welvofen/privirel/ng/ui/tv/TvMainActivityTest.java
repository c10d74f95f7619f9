/*
 * Tests the TV main activity as the system starts it: from the leanback launcher intent, from VIEW
 * links such as picked search suggestions, and through D-pad key events on a TV-sized screen.
 * launch resolves the manifest's launcher activity and waits until the front-page fragment, tagged
 * "fragment", has built its rows, which rows and blockIds read through the page's SectionAdapter.
 * Results are checked against the TV provider's channels, the log file the server StubServers
 * starts writes, the fragment manager and the models the screens hold. The feedback test changes
 * remote config and resets it in a finally block so later tests see the default.
 */
package com.welvofen.privirel.ng.ui.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.welvofen.privirel.TestApp;
import com.welvofen.privirel.ng.model.BulletinManager;
import com.welvofen.privirel.ng.model.LatelyWatchedManager;
import com.welvofen.privirel.ng.model.WatchedPlayable;
import com.welvofen.privirel.ng.model.WatchingTrackerInterface;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.TvMenuBlock;
import com.welvofen.privirel.ng.ui.tv.adapters.TvEpgAdapter;
import com.welvofen.privirel.ng.ui.tv.adapters.TvStripeSection;
import com.welvofen.privirel.ng.ui.tv.fragment.BulletinDialogFragment;
import com.welvofen.privirel.ng.ui.tv.fragment.TvBlockFragment;
import com.welvofen.privirel.ng.ui.tv.fragment.TvEPGFragment;
import com.welvofen.privirel.ng.ui.tv.fragment.TvMenuFragment;
import com.welvofen.privirel.ng.ui.tv.fragment.TvProgramDetailsFragment;
import com.welvofen.privirel.ng.ui.tv.mediamorph.TvStripeBlock;
import com.welvofen.privirel.ng.ui.tv.model.BulletinDetailsModel;
import com.welvofen.privirel.ng.ui.tv.model.ProgramDetailsModel;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import privirel.ng.data.Program;
import privirel.ng.mediamorph.data.Watchable;

import stubhost.HostProviders;
import stubhost.RemoteConfigCloud;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class TvMainActivityTest {

    @BeforeClass
    public static void startServer() {
        StubServers.start();
    }

    @Before
    public void host() throws Exception {
        HostProviders.install();
        TestApp.online();
    }

    /** Starts the manifest's TV launcher activity and waits until the front page has its rows. */
    private static TvMainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        // Exactly one activity of this package answers the leanback launcher intent, and it must
        // be TvMainActivity.
        assertEquals(1, found.size());
        assertEquals(TvMainActivity.class.getName(), found.get(0).activityInfo.name);
        TvMainActivity activity = Robolectric.buildActivity(TvMainActivity.class,
                intent.setClassName(app, found.get(0).activityInfo.name)).setup().get();
        // The page counts as built when it has exactly two stripe blocks and its last section is a
        // TvStripeSection.
        TestApp.until(() -> blockIds(rows(activity)).size() == 2
                && rows(activity).getSectionAt(rows(activity).getItemCount() - 1) instanceof TvStripeSection);
        return activity;
    }

    /** The ids of the page's watchable stripes, in their order. */
    private static List<String> blockIds(SectionAdapter rows) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < rows.getItemCount(); i++) {
            // Only TvStripeBlock sections give ids; menus, heroes and TvStripeSection rows are
            // skipped.
            if (rows.getSectionAt(i) instanceof TvStripeBlock) ids.add(((TvStripeBlock) rows.getSectionAt(i)).getBlock().getId());
        }
        return ids;
    }

    private static SectionAdapter rows(TvMainActivity activity) {
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("fragment");
        // Before the fragment or its view exists an empty adapter is returned, so counts read 0
        // while waiting.
        if (page == null || page.getView() == null) return new SectionAdapter();
        SectionAdapter adapter = (SectionAdapter) ((VerticalGridView) page.getView().findViewById(R.id.recycler_view)).getAdapter();
        return adapter == null ? new SectionAdapter() : adapter;
    }

    private static void press(TvMainActivity activity, int key) {
        // Down and up are sent as separate events, with the looper idled after each, as a remote
        // key press arrives.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        ShadowLooper.idleMainLooper();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void launcherShowsTheFrontPageOfTheServerAndInstallsTheHomeScreenChannel() {
        TvMainActivity activity = launch();

        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("fragment");
        assertTrue(page instanceof TvBlockFragment);
        // The front-page fragment is given the front page's view key in its "view" argument.
        assertEquals("static://frontpage", page.getArguments().getString("view"));
        // The seed page: a hero, a menu, live now, continue watching and newest recordings (shown when they
        // have items), rentals, favourites and news.
        SectionAdapter rows = rows(activity);
        assertTrue(rows.getSectionAt(0) instanceof TvMenuBlock);
        assertTrue(rows.getSectionAt(1) instanceof TvStripeSection);
        // The stripe blocks, in page order, are exactly the rentals and then the favourites.
        assertEquals(Arrays.asList("front-rentals", "front-favorites"), blockIds(rows));
        assertTrue(rows.getSectionAt(rows.getItemCount() - 1) instanceof TvStripeSection);
        // The first stripe: the rentals (a newest-recordings row may stand between it and the favourites).
        int first = 0;
        while (!(rows.getSectionAt(first) instanceof TvStripeBlock)) first++;
        TvStripeBlock rentals = (TvStripeBlock) rows.getSectionAt(first);
        TestApp.until(() -> rentals.getWatchableAdapter().getItemCount() > 0);
        assertEquals("Jäämeren kutsu", ((TextView) page.getView().findViewById(R.id.title)).getText().toString());

        // The home-screen channel is read back from the TV provider: one preview channel whose app
        // link names this activity.
        try (Cursor channels = activity.getContentResolver().query(TvContract.Channels.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, channels.getCount());
            channels.moveToFirst();
            assertEquals(TvContract.Channels.TYPE_PREVIEW,
                    channels.getString(channels.getColumnIndexOrThrow(TvContract.Channels.COLUMN_TYPE)));
            assertTrue(channels.getString(channels.getColumnIndexOrThrow(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI))
                    .contains(TvMainActivity.class.getName()));
        }
    }

    @Test
    public void backAtTheRootGoesToTheMenuAndBackThereLeaves() {
        TvMainActivity activity = launch();
        TvMenuFragment menu = (TvMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menu);

        // The first BACK at the root moves focus to the menu, onto a selected entry, without
        // finishing.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(menu.hasFocus());
        assertTrue(activity.getWindow().getDecorView().findFocus().isSelected());
        assertFalse(activity.isFinishing());

        // BACK again, from the menu, finishes the activity.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    /** A link opened as the system opens a picked search suggestion: a VIEW intent, to the activity its filter names. */
    private static TvMainActivity view(String link) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // resolveActivity picks the activity through the manifest's intent filters, as the system
        // would for the link.
        ResolveInfo found = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(TvMainActivity.class.getName(), found.activityInfo.name);
        return Robolectric.buildActivity(TvMainActivity.class, intent.setClassName(app, found.activityInfo.name)).setup().get();
    }

    @Test
    public void aSuggestionsLinkOpensTheTitlesOrTheRecordingsDetails() {
        TestApp.login("user1", "pass1");
        TvMainActivity film = view(TestApp.linkScheme() + "://watchable/f1");
        TestApp.until(() -> shadowOf(film).peekNextStartedActivity() != null);
        Intent details = shadowOf(film).getNextStartedActivity();
        assertEquals(TvBlockActivity.class.getName(), details.getComponent().getClassName());
        // The details screen gets the title as a serializable extra, fetched by the main activity
        // from the link's id.
        assertEquals("Pohjoinen tuuli", ((Watchable) details.getSerializableExtra("watchable_key")).getName());

        TvMainActivity recording = view(TestApp.linkScheme() + "://tallenteet/880002");
        TestApp.until(() -> recording.getSupportFragmentManager().findFragmentById(R.id.content) instanceof TvProgramDetailsFragment);
        // The programme details model travels as the fragment's parcelable "content" argument.
        ProgramDetailsModel model = recording.getSupportFragmentManager().findFragmentById(R.id.content).getArguments().getParcelable("content");
        // The details fetch the programme itself after they open.
        TestApp.until(() -> "Tähtien sota-aika".equals(model.getName()));
        // The fetched programme is expected to be a recording the user may delete.
        assertTrue(model.isDeletable());
    }

    @Test
    public void theGuideEntryOfTheMenuReplacesThePageOnce() {
        TvMainActivity activity = launch();
        TvMenuFragment menu = (TvMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menu);
        press(activity, KeyEvent.KEYCODE_BACK);

        // Menu entries are tagged with their title's string resource id, which findViewWithTag
        // looks up.
        View guide = menu.getView().findViewById(R.id.menu_list).findViewWithTag(R.string.tab_guide);
        guide.requestFocus();
        // DPAD_CENTER on the focused entry chooses it, as the remote's select button does.
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("fragment");
        assertTrue(page instanceof TvEPGFragment);
        assertTrue(menu.getView().findViewById(R.id.menu_list).findViewWithTag(R.string.tab_guide).isSelected());

        // The page that is showing stays when its entry is chosen again.
        guide.requestFocus();
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // assertSame shows no new fragment was created when the showing entry was chosen again.
        assertSame(page, activity.getSupportFragmentManager().findFragmentByTag("fragment"));
    }

    @Test
    public void afterASuccessfulSessionTheFrontPageAsksForFeedbackAndSendsTheScore() throws Exception {
        // All three gates on the feedback prompt are set to zero, so it may appear at this first
        // launch.
        RemoteConfigCloud.set("min_sessions_between_feedback_prompt=0,min_days_between_feedback_prompt=0,"
                + "min_days_between_feedback_prompt_for_user_who_responded=0");
        try {
            // As a recording set from the guide does.
            PrivirelApplication.getInstance().getFeedbackManager().setSessionSuccessful(true);
            // The log's length before the launch marks where this test's requests begin.
            long logged = new File("target/stub-server.log").length();
            TvMainActivity activity = launch();
            TestApp.until(() -> activity.findViewById(R.id.nps_value_8) != null);

            activity.findViewById(R.id.nps_value_8).performClick();
            View send = activity.findViewById(R.id.tv_nps_send);
            assertTrue(send.isShown());
            send.performClick();
            // Waits for the log to record the score request with the value 8 that was clicked.
            TestApp.until(() -> serverLog(logged).contains("usagestats/nps, 8)"));

            // The thanks text has the focus. Once the list has settled, UP (what the view root does with it) moves the
            // focus on as the list scrolls, and the row goes.
            View thanks = activity.findViewById(R.id.nps_question);
            assertTrue(thanks.isFocused());
            // Three seconds of clock let the list's scrolling and layout settle before focus is
            // moved.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // Moving focus up from the thanks text scrolls the list, after which the feedback row
            // is expected to be removed.
            thanks.focusSearch(View.FOCUS_UP).requestFocus(View.FOCUS_UP);
            TestApp.until(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                return activity.findViewById(R.id.nps_question) == null;
            });
        } finally {
            // Resets remote config even when an assertion failed, so later tests see no feedback
            // overrides.
            RemoteConfigCloud.set("");
        }
    }

    /** What the stand-in server logged after the given length of its log. */
    private static String serverLog(long from) {
        try (RandomAccessFile log = new RandomAccessFile("target/stub-server.log", "r")) {
            // Only the bytes appended after from are read; the int cast takes the growth to fit in
            // an int.
            byte[] added = new byte[(int) (log.length() - from)];
            log.seek(from);
            log.readFully(added);
            return new String(added, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Rethrown unchecked because the helper runs inside a BooleanSupplier, which cannot
            // throw checked exceptions.
            throw new UncheckedIOException(e);
        }
    }

    /** The programme of the guide's cell in focus, if a programme's cell has the focus. */
    private static Program programmeInFocus(TvMainActivity activity) {
        View focused = activity.getWindow().getDecorView().findFocus();
        RecyclerView epg = activity.findViewById(R.id.epg);
        // Returns null when no guide is showing, nothing has focus, or the focused view is not a
        // programme cell tagged with a Pair.
        if (epg == null || focused == null || !(focused.getTag() instanceof Pair)) return null;
        Pair<?, ?> cell = (Pair<?, ?>) focused.getTag();
        // The Pair's two integers are the adapter indexes that getItem takes to find the cell's
        // item.
        return ((TvEpgAdapter) epg.getAdapter()).getItem((Integer) cell.first, (Integer) cell.second).getProgram();
    }

    /**
     * On a TV screen (no touch mode; text measured as on a device, so the guide's info panel and how far the grid
     * may scroll are the screen's), the bulletin's action opens the guide on its channel.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theBulletinsGuideActionOpensTheGuideOnItsChannelsProgrammeOnAir() {
        // Touch mode off makes focus behave as with a remote, which the guide's focus checks rely
        // on.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        TvMainActivity activity = launch();
        BulletinManager bulletins = PrivirelApplication.getInstance().getBulletinManager();
        // The bulletins of the news1 collection load in the background; null means not yet loaded.
        TestApp.until(() -> bulletins.getBulletinsByCollectionId("news1", false) != null);
        BulletinManager.BulletinItem sportChannel = bulletins.getBulletinsByCollectionId("news1", false).stream()
                .filter(b -> b.id.equals("b1")).findFirst().get();
        BulletinDialogFragment dialog = BulletinDialogFragment.newInstance(new BulletinDetailsModel(sportChannel));
        dialog.show(activity.getSupportFragmentManager(), null);
        ShadowLooper.idleMainLooper();
        ((ViewGroup) dialog.requireView().findViewById(R.id.actions)).getChildAt(0).performClick();

        // The seed's five channels all fit on the screen: the grid stays whole while it moves to channel 3.
        TestApp.until(() -> {
            // Each poll advances the clock 50 ms so the guide can lay out and scroll toward the
            // channel.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return programmeInFocus(activity) != null && programmeInFocus(activity).getChannelId() == 3;
        });
        // Another second of clock, then the focus is checked again, so it must stay on channel 3
        // once the grid settles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, programmeInFocus(activity).getChannelId());
        // The focused programme is the one on air on that channel.
        assertTrue(programmeInFocus(activity).isOngoing());
    }

    @Test
    public void aRecordingsLinkWithoutItsIdLeavesTheFrontPage() {
        // A recordings link without an id keeps the activity open on the front page.
        TvMainActivity activity = view(TestApp.linkScheme() + "://tallenteet/");
        assertFalse(activity.isFinishing());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("fragment") instanceof TvBlockFragment);
    }

    /** Logged out, the front page's continue-watching row is empty: its list is loaded once, then it rests. */
    @Test
    public void anEmptyContinueWatchingRowIsLoadedOnce() throws InterruptedException {
        launch();
        List<List<WatchedPlayable>> loads = new ArrayList<>();
        // Each finished load of the lately-watched list is recorded, to count how often the row
        // reloads.
        WatchingTrackerInterface.UpdateFinishedListener counter = loads::add;
        LatelyWatchedManager.getInstance().addListener(counter, null);
        // Three hundred rounds of idling and 10 ms sleeps give background loads about three
        // seconds of real time to show up.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The listener is removed so it does not outlive this test.
        LatelyWatchedManager.getInstance().removeListener(counter);
        // One load at most: the empty row was loaded once and then not reloaded.
        assertTrue(loads.size() <= 1);
    }

    /** A bulletin dialog made without a bulletin opens empty, with no actions. */
    @Test
    public void aBulletinDialogWithoutItsBulletinOpensEmpty() {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        // Made with the plain constructor, so the dialog has no bulletin arguments.
        BulletinDialogFragment dialog = new BulletinDialogFragment();
        dialog.show(host.get().getSupportFragmentManager(), null);
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.getDialog().isShowing());
        // With no bulletin the actions container is gone rather than shown empty.
        assertEquals(View.GONE, dialog.requireView().findViewById(R.id.actions).getVisibility());
        // The host is taken through the rest of its lifecycle, since no teardown method covers it.
        host.pause().stop().destroy();
    }
}
