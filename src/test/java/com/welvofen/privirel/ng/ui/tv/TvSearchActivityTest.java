/*
 * Robolectric tests drive the TV search screen end to end against the stub server. Before each
 * test, host providers are installed, the app goes online and logs in, and TvSearchActivity is
 * built and idled; after each test it is torn down. Helpers type and submit a query through the
 * leanback search editor, read the category rows with their counts, click a category by its label,
 * and read the results grid's adapter. Search and paging finish only as the main looper runs, so
 * checks wait through TestApp.until or the frame-advancing shown helper.
 */
package com.welvofen.privirel.ng.ui.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.TestApp;
import com.welvofen.privirel.ng.ui.tv.adapters.TvPresenterAdapter;
import com.welvofen.privirel.ng.ui.tv.fragment.TvPlayDetailsFragment;
import com.welvofen.privirel.ng.ui.tv.fragment.TvProgramDetailsFragment;
import com.welvofen.privirel.ng.ui.tv.fragment.TvSearchFragment;
import com.welvofen.privirel.tv.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import privirel.ng.data.Program;
import privirel.ng.mediamorph.data.Watchable;

import stubhost.HostProviders;
import stubserver.StubServers;

/**
 * The qualifiers give a fixed 960 by 540 dp landscape television screen at mdpi, so the TV layouts
 * and grids lay out at a known size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class TvSearchActivityTest {
    private ActivityController<TvSearchActivity> controller;
    private TvSearchActivity activity;

    @BeforeClass
    public static void startServer() {
        // Started once for the whole class rather than once per test.
        StubServers.start();
    }

    @Before
    public void open() throws Exception {
        HostProviders.install();
        TestApp.online();
        TestApp.login("user1", "pass1");
        // setup() takes the activity through create, start and resume; the idle that follows runs
        // its posted work before a test touches its views.
        controller = Robolectric.buildActivity(TvSearchActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void close() {
        // Runs the activity down through pause, stop and destroy, so no activity from this test
        // stays alive into the next.
        controller.pause().stop().destroy();
    }

    /** Types the query into the search bar and submits it as the keyboard's search key does. */
    private void search(String query) {
        EditText editor = activity.findViewById(androidx.leanback.R.id.lb_search_text_editor);
        editor.setText(query);
        // Idled before submitting, so the text change is handled before the search action.
        ShadowLooper.idleMainLooper();
        // The search action goes through the editor's action handling, the same path the
        // keyboard's search key takes.
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Advances a second of looper time, so work the submit posts with a delay can run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The categories on screen, each with its count. */
    private Map<String, String> categories() {
        VerticalGridView folders = activity.findViewById(R.id.folders);
        // LinkedHashMap keeps screen order, which the empty-query test relies on to read the first
        // category.
        Map<String, String> shown = new LinkedHashMap<>();
        // Only rows laid out as children are read, so a category scrolled off screen is absent
        // from the map.
        for (int i = 0; i < folders.getChildCount(); i++) {
            View row = folders.getChildAt(i);
            shown.put(((TextView) row.findViewById(R.id.header_label)).getText().toString(),
                    ((TextView) row.findViewById(R.id.header_item_count)).getText().toString());
        }
        return shown;
    }

    /**
     * Clicks the laid-out category row whose label matches the string resource and idles; throws
     * AssertionError if no row matches.
     */
    private void choose(int category) {
        VerticalGridView folders = activity.findViewById(R.id.folders);
        for (int i = 0; i < folders.getChildCount(); i++) {
            View row = folders.getChildAt(i);
            if (((TextView) row.findViewById(R.id.header_label)).getText().equals(activity.getString(category))) {
                row.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no category " + activity.getString(category));
    }

    /** Waits until the condition holds, letting the screen's frames (and so its layout) pass. */
    private static void shown(BooleanSupplier condition) {
        TestApp.until(() -> {
            // Each poll moves the looper clock 20 ms, letting frames run so the grid can add its
            // children.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /**
     * The item count of this adapter counts loaded results, not laid-out children.
     */
    private RecyclerView.Adapter<?> results() {
        return ((VerticalGridView) activity.findViewById(R.id.recordings_grid)).getAdapter();
    }

    @Test
    public void aQueryMatchingTwoKindsCountsEachCategoryAndListsItsResults() {
        search("pohjo");
        // A VOD count of 1 is awaited as the sign that the counts for this query have arrived.
        TestApp.until(() -> "1".equals(categories().get(activity.getString(R.string.tab_vods))));

        // Each checked category is removed from the map, so the entries left are the other
        // categories, all of which must be 0.
        Map<String, String> shown = categories();
        assertEquals("0", shown.remove(activity.getString(R.string.tab_guide)));
        assertEquals("0", shown.remove(activity.getString(R.string.tab_recordings)));
        assertEquals("1", shown.remove(activity.getString(R.string.tab_vods)));
        assertEquals("1", shown.remove(activity.getString(R.string.tab_evv)));
        assertEquals("0", shown.remove(activity.getString(R.string.program_library_sport)));
        assertEquals("0", shown.remove(activity.getString(R.string.tab_hbo)));
        shown.values().forEach(count -> assertEquals("0", count));

        choose(R.string.tab_evv);
        // The adapter count is awaited first, then the grid's children, since loaded items are
        // laid out only in later frames.
        TestApp.until(() -> results().getItemCount() == 1);
        VerticalGridView grid = activity.findViewById(R.id.recordings_grid);
        shown(() -> grid.getChildCount() == 1);
        assertEquals("Pohjolan poliisit", ((TextView) grid.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aCategoryPagesPastItsFirstPageToTheServersCount() {
        search("a");
        TestApp.until(() -> !"0".equals(categories().get(activity.getString(R.string.tab_guide))));
        int count = Integer.parseInt(categories().get(activity.getString(R.string.tab_guide)));
        // A count above 50 means the guide category spans more than its first page of 50 results.
        assertTrue("more than a page: " + count, count > 50);

        VerticalGridView grid = activity.findViewById(R.id.recordings_grid);
        TestApp.until(() -> results().getItemCount() == 50);
        // Selecting the last loaded position makes the grid fetch the next page, and each pass
        // waits for growth; with pages of 50 and a count of 120, the adapter goes 50, 100, 120 and
        // the loop ends.
        while (results().getItemCount() < count) {
            // Copied into a local so the lambda captures a fixed value.
            int size = results().getItemCount();
            grid.setSelectedPosition(size - 1);
            TestApp.until(() -> results().getItemCount() > size);
        }
        assertEquals(count, results().getItemCount());
        TvPresenterAdapter.Provider provider = ((TvPresenterAdapter) results()).getProvider();
        // Distinct program ids show that paging neither repeated nor overlapped results.
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < count; i++) {
            ids.add(((Program) provider.get(i)).getProgramId());
        }
        assertEquals(count, ids.size());
    }

    @Test
    public void aWatchableOpensOnItsOwnScreenAndProgrammesRecordingsAndPlayItemsInPlace() {
        search("pohjoinen");
        choose(R.string.tab_vods);
        VerticalGridView grid = activity.findViewById(R.id.recordings_grid);
        shown(() -> grid.getChildCount() == 1);
        // A VOD result starts TvBlockActivity with the Watchable in its extras; the activity
        // shadow records the intent instead of launching it.
        grid.getChildAt(0).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(TvBlockActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Pohjoinen tuuli", ((Watchable) details.getSerializableExtra("watchable_key")).getName());

        // Guide, recordings and catch-up results instead open inside this activity, checked one
        // category at a time.
        opensInPlace("kesäyön", R.string.tab_guide, TvProgramDetailsFragment.class, "Kesäyön tarina");
        opensInPlace("tähtien", R.string.tab_recordings, TvProgramDetailsFragment.class, "Tähtien sota-aika");
        opensInPlace("hääkellot", R.string.program_library_play, TvPlayDetailsFragment.class, "Hääkellot");
    }

    /** The category's first result opens its details in place of the search, and BACK returns to the search. */
    private void opensInPlace(String query, int category, Class<? extends Fragment> details, String title) {
        search(query);
        choose(category);
        VerticalGridView grid = activity.findViewById(R.id.recordings_grid);
        shown(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Both the fragment class and the title in its view are awaited, since the title may
        // appear only after the details load.
        shown(() -> details.isInstance(fragments.findFragmentById(R.id.content))
                && texts(fragments.findFragmentById(R.id.content).getView()).contains(title));

        // Back must bring TvSearchFragment back into R.id.content, so the next query runs on the
        // search screen.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shown(() -> fragments.findFragmentById(R.id.content) instanceof TvSearchFragment);
    }

    /**
     * Depth-first collection of the text of every TextView under the view; other leaf views and a
     * null view add nothing.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    @Test
    public void anEmptyQueryIsNotSearchedAndAChosenCategoryListsNothing() throws InterruptedException {
        search("");
        // With no search run, the guide is still the first category row.
        assertEquals(activity.getString(R.string.tab_guide), categories().keySet().iterator().next());
        categories().values().forEach(count -> assertEquals("0", count));

        choose(R.string.tab_vods);
        // An absence can't be awaited, so the test idles and sleeps about half a second in all, 50
        // rounds of 10 ms, before asserting that nothing was loaded.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(0, results().getItemCount());
        categories().values().forEach(count -> assertEquals("0", count));
    }
}
