package com.welvofen.privirel.ng.ui.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.VerticalGridView;

import com.welvofen.privirel.TestApp;
import com.welvofen.privirel.ng.model.LatelyWatchedManager;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.TvMenuBlock;
import com.welvofen.privirel.ng.ui.tv.adapters.TvStripeSection;
import com.welvofen.privirel.ng.ui.tv.fragment.TvBlockFragment;
import com.welvofen.privirel.ng.ui.tv.fragment.TvEPGFragment;
import com.welvofen.privirel.ng.ui.tv.fragment.TvMenuFragment;
import com.welvofen.privirel.ng.ui.tv.mediamorph.TvStripeBlock;
import com.welvofen.privirel.tv.R;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import privirel.model.CredentialManager;

import stubhost.HostProviders;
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
        // No account is logged in: earlier tests in this JVM may have left a login, and the continue-watching list
        // that their front page cached in the process-wide LatelyWatchedManager.
        CredentialManager.getInstance(RuntimeEnvironment.getApplication()).clearAccountData();
        LatelyWatchedManager.getInstance().uninit();
        Field instance = LatelyWatchedManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Starts the manifest's TV launcher activity and waits until the front page has its rows. */
    private static TvMainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        assertEquals(1, found.size());
        assertEquals(TvMainActivity.class.getName(), found.get(0).activityInfo.name);
        TvMainActivity activity = Robolectric.buildActivity(TvMainActivity.class,
                intent.setClassName(app, found.get(0).activityInfo.name)).setup().get();
        TestApp.until(() -> rows(activity).getItemCount() == 5);
        return activity;
    }

    private static SectionAdapter rows(TvMainActivity activity) {
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("fragment");
        if (page == null || page.getView() == null) return new SectionAdapter();
        SectionAdapter adapter = (SectionAdapter) ((VerticalGridView) page.getView().findViewById(R.id.recycler_view)).getAdapter();
        return adapter == null ? new SectionAdapter() : adapter;
    }

    private static void press(TvMainActivity activity, int key) {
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
        assertEquals("static://frontpage", page.getArguments().getString("view"));
        // The seed page: a hero, a menu, live now, continue watching and newest recordings (empty
        // without login, so not shown), rentals, favourites and news.
        SectionAdapter rows = rows(activity);
        assertTrue(rows.getSectionAt(0) instanceof TvMenuBlock);
        assertTrue(rows.getSectionAt(1) instanceof TvStripeSection);
        assertEquals("front-rentals", ((TvStripeBlock) rows.getSectionAt(2)).getBlock().getId());
        assertEquals("front-favorites", ((TvStripeBlock) rows.getSectionAt(3)).getBlock().getId());
        assertTrue(rows.getSectionAt(4) instanceof TvStripeSection);
        TvStripeBlock rentals = (TvStripeBlock) rows.getSectionAt(2);
        TestApp.until(() -> rentals.getWatchableAdapter().getItemCount() > 0);
        assertEquals("Jäämeren kutsu", ((TextView) page.getView().findViewById(R.id.title)).getText().toString());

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

        press(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(menu.hasFocus());
        assertTrue(activity.getWindow().getDecorView().findFocus().isSelected());
        assertFalse(activity.isFinishing());

        press(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theGuideEntryOfTheMenuReplacesThePageOnce() {
        TvMainActivity activity = launch();
        TvMenuFragment menu = (TvMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menu);
        press(activity, KeyEvent.KEYCODE_BACK);

        View guide = menu.getView().findViewById(R.id.menu_list).findViewWithTag(R.string.tab_guide);
        guide.requestFocus();
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("fragment");
        assertTrue(page instanceof TvEPGFragment);
        assertTrue(menu.getView().findViewById(R.id.menu_list).findViewWithTag(R.string.tab_guide).isSelected());

        // The page that is showing stays when its entry is chosen again.
        guide.requestFocus();
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertSame(page, activity.getSupportFragmentManager().findFragmentByTag("fragment"));
    }
}
