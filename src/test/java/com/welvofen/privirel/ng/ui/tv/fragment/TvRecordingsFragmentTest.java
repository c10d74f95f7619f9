/*
 * Robolectric tests of the TV recordings page. open() logs in, waits until the front page has
 * loaded its continue-watching stripe, and then switches to the recordings page the way the menu
 * does. The helpers read the folder list and the recording grid through their adapters, creating
 * and binding holders directly, so rows count even when they are not laid out on screen. The tests
 * cover the folder names, the contents of each predefined folder, a user folder, deleting a
 * recording from its details, and the marketing page that a basic account sees. tearDown logs out
 * through the application and waits for the callback.
 */
package com.welvofen.privirel.ng.ui.tv.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.TestApp;
import com.welvofen.privirel.ng.model.WatchedPlayable;
import com.welvofen.privirel.ng.model.program.ProgramManager;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.tv.TvMainActivity;
import com.welvofen.privirel.ng.ui.tv.adapters.TvPresenterAdapter;
import com.welvofen.privirel.ng.ui.tv.adapters.TvStripeSection;
import com.welvofen.privirel.ng.ui.tv.player.TvPlayerActivity;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.observers.TestObserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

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

import privirel.ng.data.PopularProgram;
import privirel.ng.data.rapi.Recording;

import stubhost.HostProviders;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class TvRecordingsFragmentTest {
    private ActivityController<TvMainActivity> controller;
    private TvMainActivity main;
    /**
     * Set only by openUserPage; aBasicAccountGetsTheMarketingPage leaves both fields null.
     */
    private VerticalGridView folders;
    private VerticalGridView grid;

    @BeforeClass
    public static void startServer() {
        StubServers.start();
    }

    @Before
    public void setUp() throws Exception {
        HostProviders.install();
        TestApp.online();
    }

    @After
    public void tearDown() {
        // The controller is null when a test fails before open() builds the activity.
        if (controller != null) controller.pause().stop().destroy();
        // Logs out as the settings do, so that no later test starts with this login.
        AtomicBoolean loggedOut = new AtomicBoolean();
        // Logging out is asynchronous, so the test waits for the callback to flip the flag before
        // the next test can log in.
        PrivirelApplication.getInstance().handleLogOut(PrivirelApplication.LogoutReason.User, () -> loggedOut.set(true));
        TestApp.until(loggedOut::get);
    }

    /** The recordings page as the menu's entry opens it, after a login. */
    private Fragment open(String user, String password) {
        TestApp.login(user, password);
        controller = Robolectric.buildActivity(TvMainActivity.class).setup();
        main = controller.get();
        // The front page shows first, as for a user: its continue-watching stripe (the page's last section) gives the
        // lately watched list its content.
        TestApp.until(() -> {
            // The page is found by the tag "fragment". It counts as ready only when its view
            // exists, its adapter is a SectionAdapter with items, and the section of its last item
            // is a TvStripeSection.
            View front = main.getSupportFragmentManager().findFragmentByTag("fragment").getView();
            RecyclerView.Adapter<?> rows = front == null ? null : ((RecyclerView) front.findViewById(R.id.recycler_view)).getAdapter();
            return rows instanceof SectionAdapter && rows.getItemCount() > 0
                    && ((SectionAdapter) rows).getSectionAt(rows.getItemCount() - 1) instanceof TvStripeSection;
        });
        main.onMenuActionChangePage(R.string.tab_recordings);
        // Runs the pending fragment transaction, so the lookup below returns the recordings page
        // and not the front page.
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentByTag("fragment");
    }

    /** The row the folder list shows at the position, made and bound by its adapter. */
    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // Unchecked cast. Calling createViewHolder and bindViewHolder bypasses layout, so any
        // position can be read, including rows that are off screen.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    private static List<String> folderNames(VerticalGridView folders) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < folders.getAdapter().getItemCount(); i++) {
            TextView label = row(folders, i).itemView.findViewById(R.id.header_label);
            // Rows without a header label are skipped, so only folder rows give names.
            if (label != null) names.add(label.getText().toString());
        }
        return names;
    }

    private static void openFolder(VerticalGridView folders, String name) {
        for (int i = 0; i < folders.getAdapter().getItemCount(); i++) {
            View view = row(folders, i).itemView;
            TextView label = view.findViewById(R.id.header_label);
            if (label != null && label.getText().toString().equals(name)) {
                // performClick returns true only when a click listener ran, so this also checks
                // that the row is clickable.
                assertTrue(view.performClick());
                return;
            }
        }
        throw new AssertionError("no folder " + name);
    }

    private static List<Object> shown(VerticalGridView grid) {
        // Reads the adapter's provider, that is the data itself, rather than the bound views.
        TvPresenterAdapter.Provider provider = ((TvPresenterAdapter) grid.getAdapter()).getProvider();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < provider.size(); i++) items.add(provider.get(i));
        return items;
    }

    private static List<Recording> recordings(VerticalGridView grid) {
        List<Recording> recordings = new ArrayList<>();
        // The cast fails for items that are not recordings, such as the WatchedPlayable items of
        // the continue-watching folder, so only recording folders use this helper.
        for (Object item : shown(grid)) recordings.add((Recording) item);
        return recordings;
    }

    private static boolean holds(VerticalGridView grid, long programId) {
        return recordings(grid).stream().anyMatch(r -> r.getProgramId() == programId);
    }

    private static boolean shows(VerticalGridView grid, String name) {
        return shown(grid).stream().anyMatch(r -> r instanceof Recording && name.equals(((Recording) r).getName()));
    }

    private static boolean hasText(View view, String text) {
        // Depth-first search. isShown excludes hidden views and views with hidden ancestors.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (hasText(group.getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The page of the full user user1, once its folders from the server are listed. */
    private void openUserPage() {
        Fragment page = open("user1", "pass1");
        assertTrue(page instanceof TvRecordingsFragment);
        folders = page.requireView().findViewById(R.id.folders);
        grid = page.requireView().findViewById(R.id.recordings_grid);
        // More than eight rows means the seven predefined folders plus at least two from the
        // server have arrived.
        TestApp.until(() -> folders.getAdapter().getItemCount() > 8);
    }

    @Test
    public void theFolderListHoldsThePredefinedFoldersAndTheServersFolders() {
        openUserPage();

        assertEquals(Arrays.asList(main.getString(R.string.newest_folder_name), main.getString(R.string.continue_watching),
                main.getString(R.string.expiring_folder_name), main.getString(R.string.future_folder_name),
                main.getString(R.string.movies_folder_name), main.getString(R.string.series_folder_name),
                main.getString(R.string.root_folder_name), "Elokuvat", "Sarjat", "Dokumentit", "Lapset"), folderNames(folders));
        // The grid starts with the newest recordings.
        TestApp.until(() -> shows(grid, "Kesäyön tarina"));
    }

    @Test
    public void eachPredefinedFolderShowsWhatItsManagerLoads() {
        openUserPage();
        // Taken before any folder opens. The expiring check allows validTo up to now plus 7 × 24 ×
        // 3,600,000 = 604,800,000 ms.
        long now = System.currentTimeMillis();

        openFolder(folders, main.getString(R.string.continue_watching));
        // The stop position is compared with 40 × 60 = 2400.
        TestApp.until(() -> shown(grid).stream().anyMatch(o -> o instanceof WatchedPlayable
                && ((WatchedPlayable) o).getPlayable().getContentName().equals("Kesäyön tarina")
                && ((WatchedPlayable) o).getStopPosition() == 40 * 60));

        openFolder(folders, main.getString(R.string.future_folder_name));
        TestApp.until(() -> shows(grid, "Rakkautta Roomassa"));
        // allMatch is true for an empty list, so the wait before it is what guarantees the grid
        // holds at least one recording.
        assertTrue(recordings(grid).stream().allMatch(r -> r.getState() == Recording.RecordingState.scheduled));

        openFolder(folders, main.getString(R.string.expiring_folder_name));
        TestApp.until(() -> shows(grid, "Yöelokuva: Pakkasyö"));
        assertTrue(recordings(grid).stream().allMatch(r -> r.getValidTo().getTime() < now + 7 * 24 * 3600_000L));

        openFolder(folders, main.getString(R.string.movies_folder_name));
        TestApp.until(() -> shows(grid, "Tähtien sota-aika"));
        assertTrue(recordings(grid).stream().allMatch(r -> r.getSeries() == null));

        openFolder(folders, main.getString(R.string.series_folder_name));
        TestApp.until(() -> shows(grid, "Muumit"));
        assertTrue(recordings(grid).stream().allMatch(r -> r.getSeries() != null));
    }

    @Test
    public void openingAUserFolderListsItsRecordings() {
        openUserPage();

        openFolder(folders, "Elokuvat");

        TestApp.until(() -> shows(grid, "Yöelokuva: Pakkasyö"));
        // Every recording listed has folder id 1, and one of the root folder's other recordings is
        // absent.
        assertTrue(recordings(grid).stream().allMatch(r -> r.getFolderId() == 1L));
        assertTrue(shows(grid, "Kesäyön tarina") && shows(grid, "Tähtien sota-aika"));
        assertFalse(shows(grid, "Rannikkovartio"));
    }

    @Test
    public void theDetailsDeleteButtonRemovesTheRecordingFromTheServerAndTheFolder() {
        openUserPage();
        openFolder(folders, main.getString(R.string.root_folder_name));
        // The seed's evening news, a finished recording in the root folder that no other test uses.
        long newsId = 880041;
        TestApp.until(() -> holds(grid, newsId));
        // Finds the card's index in the grid's data; holds() has already confirmed that the
        // recording is there.
        int news = 0;
        while (recordings(grid).get(news).getProgramId() != newsId) news++;

        // The card opens the recording's details, with play and delete.
        assertTrue(row(grid, news).itemView.performClick());
        // Commits the transaction that puts the details fragment into R.id.content.
        ShadowLooper.idleMainLooper();
        Fragment details = main.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(details instanceof TvProgramDetailsFragment);
        Button delete = details.requireView().findViewById(R.id.button2);
        TestApp.until(() -> delete.getVisibility() == View.VISIBLE);
        Button play = details.requireView().findViewById(R.id.button1);
        assertEquals(main.getString(R.string.play), play.getText().toString());
        assertEquals(main.getString(R.string.remove_recording_button_short), delete.getText().toString());

        // Play opens the player on this recording.
        play.performClick();
        // getNextStartedActivity takes the intent that the play button started.
        assertEquals(TvPlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(newsId, ((Recording) PrivirelApplication.getInstance().getPlayContent().getCurrentPlayable()).getProgramId());

        delete.performClick();

        TestApp.until(() -> !holds(grid, newsId));
        // Fetches the recording list from the server again, which confirms that the delete reached
        // the server and did not only change the grid.
        TestObserver<List<Recording>> onServer = PrivirelApplication.getInstance().getRestAPI()
                .getRecordings(0, "", 0, 50, null, null, true).test();
        TestApp.until(() -> !onServer.values().isEmpty());
        assertTrue(onServer.values().get(0).stream().noneMatch(r -> r.getProgramId() == newsId));
        // Back on the page, the folder's grid is without it.
        main.getSupportFragmentManager().popBackStackImmediate();
        assertFalse(holds(grid, newsId));
    }

    @Test
    public void aBasicAccountGetsTheMarketingPage() {
        Fragment page = open("basic1", "pass2");

        // A basic account gets a TvBlockFragment instead of TvRecordingsFragment.
        assertTrue(page instanceof TvBlockFragment);
        assertEquals("static://sovellusmarketing", page.requireArguments().getString("view"));
        TestApp.until(() -> page.getView() != null && hasText(page.getView(), "Tallenteet käyttöön"));
        // Below it, the row of the server's popular programmes of every type.
        TestObserver<List<PopularProgram>> popular = PrivirelApplication.getInstance().getRestAPI().getPopularPrograms("all").test();
        TestApp.until(() -> !popular.values().isEmpty());
        String first = popular.values().get(0).get(0).getName();
        TestApp.until(() -> hasText(page.getView(), "Suosituimmat tallenteet") && hasText(page.getView(), first));

        // Popular programmes of one genre, as another screen asks for them, leave the row as it is.
        TestApp.until(() -> !ProgramManager.getInstance().getPopularRecordings(null, 13L).isEmpty());
        ShadowLooper.idleMainLooper();
        assertTrue(hasText(page.getView(), first));
    }
}
