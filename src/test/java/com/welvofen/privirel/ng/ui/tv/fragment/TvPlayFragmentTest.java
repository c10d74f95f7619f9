/*
 * Robolectric tests of the catch-up Play library inside TvMainActivity. Each test logs in through
 * open, which builds the activity and waits for the menu's home entry; teardown destroys the
 * activity and logs out, waiting for the logout callback. Recursive view searches find menu
 * entries, stripes (titled rows inside the page's vertical lists, scrolled into view), their cards
 * tagged with PlayItem objects, and card titles. openPlay clicks the Play entry and waits for
 * PlayManager to publish anew and for a movie stripe to fill, after which tests check stripe
 * contents, paging, details pages, the player's playlist, bookmark progress and PlayManager
 * refreshes.
 */
package com.welvofen.privirel.ng.ui.tv.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.VerticalGridView;

import com.welvofen.privirel.TestApp;
import com.welvofen.privirel.ng.ui.play.PlayManager;
import com.welvofen.privirel.ng.ui.play.PlayPager;
import com.welvofen.privirel.ng.ui.tv.TvMainActivity;
import com.welvofen.privirel.ng.ui.tv.player.TvPlayerActivity;
import com.welvofen.privirel.player.PlayerUtility;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.observers.TestObserver;

import java.util.ArrayList;
import java.util.Collection;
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

import privirel.ng.data.play.PlayItem;
import privirel.ng.data.play.PlayProgram;

import stubhost.HostProviders;
import stubserver.StubServers;

/** The catch-up library as the menu opens it in TvMainActivity, against the stand-in server's catch-up seed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class TvPlayFragmentTest {
    private PrivirelApplication app;
    private ActivityController<TvMainActivity> controller;
    private TvMainActivity activity;

    @BeforeClass
    public static void startServer() {
        StubServers.start();
    }

    @Before
    public void setUp() throws Exception {
        HostProviders.install();
        TestApp.online();
        app = PrivirelApplication.getInstance();
    }

    @After
    public void tearDown() {
        // controller stays null until open runs, so a test that fails earlier leaves no activity
        // to tear down.
        if (controller != null) controller.pause().stop().destroy();
        // Logged out as the settings do (which also forgets the continue-watching list), so no later test starts
        // with this login.
        AtomicBoolean loggedOut = new AtomicBoolean();
        app.handleLogOut(PrivirelApplication.LogoutReason.User, () -> loggedOut.set(true));
        // The logout completes through its callback, so teardown waits for that callback before
        // the next test.
        TestApp.until(loggedOut::get);
    }

    /**
     * Logs in before building the activity, so the menu is built for this account; the home entry
     * appearing marks the menu as ready.
     */
    private void open(String user, String password) {
        TestApp.login(user, password);
        controller = Robolectric.buildActivity(TvMainActivity.class).setup();
        activity = controller.get();
        TestApp.until(() -> menuEntry(app.getString(R.string.tab_home)) != null);
    }

    /** The menu entry showing this title, or null. */
    private View menuEntry(String title) {
        List<View> found = new ArrayList<>();
        collect(activity.findViewById(R.id.menu), v -> v instanceof TextView && title.equals(((TextView) v).getText().toString()), found);
        // The match is the entry's label, so its parent is returned as the entry itself.
        return found.isEmpty() ? null : (View) found.get(0).getParent();
    }

    /**
     * Pre-order depth-first walk: a matching group is added before its descendants, and a null
     * root adds nothing.
     */
    private static void collect(View view, java.util.function.Predicate<View> match, List<View> out) {
        if (view == null) return;
        if (match.test(view)) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), match, out);
        }
    }

    /**
     * The fragment now in R.id.content, which the Play page and its details pages replace in turn.
     */
    private Fragment page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** The stripe with this title, scrolled into view in the page's vertical list, or null. */
    private ViewGroup row(String title) {
        List<View> lists = new ArrayList<>();
        collect(page().getView(), v -> v instanceof VerticalGridView, lists);
        for (View list : lists) {
            VerticalGridView grid = (VerticalGridView) list;
            // The loop runs to the item count inclusive: each pass looks for the title among
            // laid-out children and, if absent, selects the next position to scroll on; the last
            // pass only looks again after the final selection.
            for (int i = 0; i <= grid.getAdapter().getItemCount(); i++) {
                List<View> headers = new ArrayList<>();
                collect(grid, v -> v.getId() == R.id.row_title && title.equals(((TextView) v).getText().toString()), headers);
                // The title view's parent is taken as the stripe.
                if (!headers.isEmpty()) return (ViewGroup) headers.get(0).getParent();
                if (i == grid.getAdapter().getItemCount()) break;
                grid.setSelectedPosition(i);
                ShadowLooper.idleMainLooper();
            }
        }
        // Null once every vertical list has been scrolled through without showing the title.
        return null;
    }

    /** The cards of the stripe with this title that are on screen. */
    private List<View> cards(String title) {
        List<View> cards = new ArrayList<>();
        ViewGroup row = row(title);
        // Cards are found by their PlayItem tag; only laid-out cards count, so a long stripe gives
        // its visible part.
        if (row != null) collect(row, v -> v.getTag() instanceof PlayItem, cards);
        return cards;
    }

    /** The titles of the cards of the stripe with this title that are on screen. */
    private List<String> stripe(String title) {
        List<String> titles = new ArrayList<>();
        for (View card : cards(title)) titles.add(((TextView) card.findViewById(R.id.title_field)).getText().toString());
        return titles;
    }

    /**
     * Throws IndexOutOfBoundsException when fewer than index plus one cards of the stripe are on
     * screen.
     */
    private View card(String stripeTitle, int index) {
        return cards(stripeTitle).get(index);
    }

    /** Opens the page and waits for its own refresh, which replaces the pagers that an earlier page left. */
    private void openPlay() {
        // skip(1) ignores the first value emitted, so the wait passes only on a later publication
        // of pagers.
        TestObserver<Collection<PlayPager>> refreshed = PlayManager.getInstance().pagerObservable().skip(1).test();
        assertTrue(menuEntry(app.getString(R.string.program_library_play)).performClick());
        // A comedy movie stripe having cards shows the page has filled from the newly published
        // pagers.
        TestApp.until(() -> !refreshed.values().isEmpty() && page() instanceof TvPlayFragment
                && !stripe(app.getString(R.string.play_movie_category, "Komedia")).isEmpty());
        // Disposed so the subscription stops collecting once the page is open.
        refreshed.dispose();
    }

    @Test
    public void anAccountWithDevicesGetsThePlayPageFilledFromTheServer() {
        open("user1", "pass1");
        openPlay();

        // Only the first four recent entries are checked; one title appears twice among them.
        assertEquals(List.of("Rannikkovartio", "Rannikkovartio", "Kesäyön tarina", "Itämeren tila"),
                stripe(app.getString(R.string.play_recent_category)).subList(0, 4));
        assertEquals(List.of("Kesäyön tarina"), stripe(app.getString(R.string.play_movie_category, "Draama")));
        assertEquals(List.of("Rakkautta Roomassa", "Hääkellot"), stripe(app.getString(R.string.play_movie_category, "Komedia")));
        assertEquals(List.of("Rannikkovartio"), stripe(app.getString(R.string.play_series_category, "Rikos")));
        assertTrue(((TextView) page().getView().findViewById(R.id.description)).getText().toString()
                .contains("Katso ohjelmat jälkikäteen"));
    }

    @Test
    public void aStripeLoadsTheNextPageWhenScrolledNearItsEnd() {
        open("user1", "pass1");
        openPlay();
        String news = app.getString(R.string.play_series_category, "Uutiset");
        HorizontalGridView row = row(news).findViewById(R.id.row_content);
        // The stripe's first page holds 50 items.
        assertEquals(50, row.getAdapter().getItemCount());

        // Selecting position 40, near the end of the 50 loaded, must load the next page, taking
        // the count to 60.
        row.setSelectedPosition(40);
        TestApp.until(() -> row.getAdapter().getItemCount() == 60);
        // Selecting the last item scrolls it on screen, so the last visible card is item 60.
        row.setSelectedPosition(59);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Kymmenen uutiset"), stripe(news).subList(stripe(news).size() - 1, stripe(news).size()));
        // The last card's description names item 60, which confirms the second page was appended
        // after the first.
        assertEquals("Uutislähetys 60", ((PlayItem) cards(news).get(cards(news).size() - 1).getTag()).getDescription());
    }

    @Test
    public void anAccountWithoutDevicesHasNoPlayEntry() {
        // A login as user1 comes first, then open logs in as basic1, whose menu must still lack
        // the Play entry.
        TestApp.login("user1", "pass1");
        open("basic1", "pass2");

        assertEquals(null, menuEntry(app.getString(R.string.program_library_play)));
    }

    @Test
    public void aMovieOpensItsDetailsWithTheSimilarMovies() {
        open("user1", "pass1");
        openPlay();

        // performClick returns true only when a click listener ran, so this also checks that the
        // card handles clicks.
        assertTrue(card(app.getString(R.string.play_movie_category, "Komedia"), 0).performClick());
        TestApp.until(() -> page() instanceof TvPlayDetailsFragment
                && !stripe(app.getString(R.string.play_details_similar_movies)).isEmpty());

        assertEquals(List.of("Hääkellot"), stripe(app.getString(R.string.play_details_similar_movies)));
        // The details page's first button must read as the play action.
        assertTrue(((TextView) page().getView().findViewById(R.id.button1)).getText().toString()
                .equals(app.getString(R.string.play)));
    }

    @Test
    public void aSeriesListsItsEpisodesInOrderAndAnEpisodePlaysWithTheOnesAfterIt() {
        String episodes = openSeries("Rikos", 3);
        // The episode stripe lists program ids 7101 to 7103 in order.
        assertEquals(List.of(7101L, 7102L, 7103L), ids(episodes));

        // Clicking the second episode starts the player with it and queues the episodes that
        // follow.
        assertTrue(card(episodes, 1).performClick());

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TvPlayerActivity.class.getName(), started.getComponent().getClassName());
        List<Long> playlist = new ArrayList<>();
        playlist.add(((PlayProgram) app.getPlayContent().getCurrentPlayable()).getProgramId());
        // Blocks on each next playlist item until the end; starting at 7102, the playlist must be
        // 7102 then 7103, without the earlier 7101.
        while (!app.getPlayContent().isEndOfPlaylist()) {
            playlist.add(((PlayProgram) app.getPlayContent().nextPlaylistItem().blockingGet().get()).getProgramId());
        }
        assertEquals(List.of(7102L, 7103L), playlist);
    }

    @Test
    public void aSavedPlayPositionShowsOnTheEpisodesCard() {
        String episodes = openSeries("Luonto", 1);
        ProgressBar progress = card(episodes, 0).findViewById(R.id.progress);
        // Before any bookmark, the card's progress is 0.
        assertEquals(0, progress.getProgress());

        // test() subscribes at once; the program with bookmarks arrives later, hence the wait for
        // one value.
        TestObserver<List<PlayProgram>> found = app.getEpgImpl().getPlayPrograms(List.of(7201L))
                .compose(PlayPager::<PlayProgram>getBookmarks).test();
        TestApp.until(() -> found.values().size() == 1);
        PlayProgram episode = found.values().get(0).get(0);
        // A position of 25 minutes in a 50-minute duration is half, so the card's progress should
        // become 50.
        PlayerUtility.setBookmark(episode, 25 * 60 * 1000, 50 * 60 * 1000, app);

        // The card is looked up again on each poll, since the stripe may bind a new view when the
        // bookmark changes.
        TestApp.until(() -> ((ProgressBar) card(episodes, 0).findViewById(R.id.progress)).getProgress() == 50);
    }

    /** Logs in, opens the Play page and the first series of the genre; gives the title of its episode stripe. */
    private String openSeries(String genre, int episodeCount) {
        open("user1", "pass1");
        openPlay();
        assertTrue(card(app.getString(R.string.play_series_category, genre), 0).performClick());
        String episodes = app.getString(R.string.play_details_series_episodes);
        // Waits for exactly episodeCount cards, so a stripe still filling does not pass the wait.
        TestApp.until(() -> page() instanceof TvPlaySeriesDetailsFragment && stripe(episodes).size() == episodeCount);
        return episodes;
    }

    private List<Long> ids(String stripeTitle) {
        List<Long> out = new ArrayList<>();
        // Program ids of the on-screen cards in layout order; a tag that is not a PlayProgram
        // throws ClassCastException.
        for (View card : cards(stripeTitle)) out.add(((PlayProgram) card.getTag()).getProgramId());
        return out;
    }

    @Test
    public void aNewRefreshLeavesThePagersThePageShowsAsTheyWere() {
        open("user1", "pass1");
        openPlay();
        TestObserver<Collection<PlayPager>> published = PlayManager.getInstance().pagerObservable().test();
        TestApp.until(() -> !published.values().isEmpty());
        // The last collection published is taken as the one the page shows.
        Collection<PlayPager> shown = published.values().get(published.values().size() - 1);
        int rows = shown.size();
        assertTrue(rows > 0);

        // refresh() must leave the collection already handed out unchanged in size.
        PlayManager.getInstance().refresh();
        assertEquals(rows, shown.size());
        // The refresh publishes before the next test opens the page.
        int before = published.values().size();
        // Waits for a publication after the refresh.
        TestApp.until(() -> published.values().size() > before);
    }

    @Test
    public void aMoviesSimilarMoviesLoadPastAFirstPageThatHeldTheMovie() {
        open("user1", "pass1");
        openPlay();
        assertTrue(card(app.getString(R.string.play_movie_category, "Toiminta"), 0).performClick());
        String similar = app.getString(R.string.play_details_similar_movies);
        TestApp.until(() -> page() instanceof TvPlayDetailsFragment && !stripe(similar).isEmpty());
        HorizontalGridView row = row(similar).findViewById(R.id.row_content);
        // 49, not 50: the first page held the opened movie, which is left out of its own similar
        // list.
        assertEquals(49, row.getAdapter().getItemCount());

        row.setSelectedPosition(48);
        // Selecting the last item loads past the first page, adding one more movie.
        TestApp.until(() -> row.getAdapter().getItemCount() == 50);
    }
}
