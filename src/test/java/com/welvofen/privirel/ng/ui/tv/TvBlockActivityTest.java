/*
 * Exercises the TV block screens, the pages behind home-screen links and the details of films,
 * series and episodes, on a TV-sized screen. Titles are fetched through the watchable API and
 * opened as WatchableUtil.openWatchableDetails opens them, by building TvBlockActivity from the
 * intent a throwaway activity recorded. The local until wraps TestApp.until and advances the main
 * looper clock 20 ms per poll, so list layouts and delayed work catch up. Sections are read from
 * the SectionAdapter of the page fragment's grid, and texts collects visible TextView strings from
 * a view tree.
 */
package com.welvofen.privirel.ng.ui.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.TestApp;
import com.welvofen.privirel.ng.model.LoginManager.LoginListener.LoginResult;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.mediamorph.WatchableUtil;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.TvEventVerticalListBlock;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.TvProductMarketingBlock;
import com.welvofen.privirel.ng.ui.tv.mediamorph.TvStripeBlock;
import com.welvofen.privirel.ng.ui.tv.model.WatchableDetailsModel;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Completable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import privirel.model.CredentialManager;
import privirel.ng.mediamorph.UserPrefsAPI;
import privirel.ng.mediamorph.data.Watchable;
import stubhost.HostProviders;
import stubserver.StubServers;

/**
 * The qualifiers pick a landscape 960x540dp television screen at mdpi, so the TV layouts and
 * dimensions are used.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class TvBlockActivityTest {

    @BeforeClass
    public static void startServer() {
        StubServers.start();
    }

    @Before
    public void host() throws Exception {
        HostProviders.install();
        TestApp.online();
        // Every test starts logged out; the favourite tests log in themselves.
        CredentialManager.getInstance(RuntimeEnvironment.getApplication()).clearAccountData();
    }

    /** The details screen of a title, as a card of a stripe opens it through WatchableUtil. */
    private static TvBlockActivity details(String titleId) {
        return detailsScreen(titleId).get();
    }

    private static ActivityController<TvBlockActivity> detailsScreen(String titleId) {
        AtomicReference<Watchable> title = new AtomicReference<>();
        // A failed fetch is swallowed and leaves the reference null, so the wait below does not
        // end on it.
        PrivirelApplication.getInstance().getWatchableApi().getTitle(titleId).subscribe(title::set, e -> { });
        until(() -> title.get() != null);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The intent the helper starts is recorded on the throwaway activity's shadow and read
        // back just below.
        WatchableUtil.openWatchableDetails(title.get(), null, from, null, null);
        // The controller is returned so callers can drive the screen's lifecycle, as the rebuild
        // test does.
        return Robolectric.buildActivity(TvBlockActivity.class, shadowOf(from).getNextStartedActivity()).setup();
    }

    /** TestApp.until, with the clock running too, so that the lists lay out their changes on the next frames. */
    private static void until(BooleanSupplier condition) {
        TestApp.until(() -> {
            // Advancing the paused clock by 20 ms runs the tasks that fall due in that time, such
            // as frame callbacks of the lists.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** The favourite button of a title's details screen, once the screen has its data. */
    private static View favourite(String titleId) {
        TvBlockActivity film = details(titleId);
        // isShown is false while any ancestor is hidden, so this waits until the button is
        // actually on screen.
        until(() -> film.findViewById(R.id.favorite) != null && film.findViewById(R.id.favorite).isShown());
        return film.findViewById(R.id.favorite);
    }

    private static SectionAdapter sections(TvBlockActivity activity) {
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        RecyclerView.Adapter<?> adapter = ((VerticalGridView) page.getView().findViewById(R.id.recycler_view)).getAdapter();
        // Before the grid has its adapter an empty SectionAdapter stands in, so counts read 0 and
        // waits keep polling instead of failing.
        return adapter == null ? new SectionAdapter() : (SectionAdapter) adapter;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A text view counts only when shown, which fails while any ancestor is hidden; the walk
        // still descends into every group.
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    @Test
    public void theViewOfTheHomeScreenLinkBecomesTheSectionsOfItsBlocks() {
        // A block screen built straight from a view key, as the home-screen link opens it.
        TvBlockActivity evv = Robolectric.buildActivity(TvBlockActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TvBlockActivity.class).putExtra("view_key", "static://evv")).setup().get();
        // At least two sections are needed before the first two can be checked by type.
        until(() -> sections(evv).getItemCount() >= 2);
        assertTrue(sections(evv).getSectionAt(0) instanceof TvProductMarketingBlock);
        TvStripeBlock stripe = (TvStripeBlock) sections(evv).getSectionAt(1);
        assertEquals("evv-stripe", stripe.getBlock().getId());
        // The stripe's cards come from a separate load, so the single expected item is awaited on
        // its own.
        until(() -> stripe.getWatchableAdapter().getItemCount() == 1);

        TvBlockActivity sport = Robolectric.buildActivity(TvBlockActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TvBlockActivity.class).putExtra("view_key", "static://sport")).setup().get();
        // The event of the information block in the pane above, the events by day in the list.
        until(() -> texts(sport.findViewById(R.id.recycler_view)).contains("HJK – FC Inter"));
        // The details pane above the list shows the same event as the list row, once its data
        // arrives.
        until(() -> "HJK – FC Inter".equals(((TextView) sport.findViewById(R.id.details).findViewById(R.id.title)).getText().toString()));
        assertTrue(sections(sport).getSectionAt(0) instanceof TvEventVerticalListBlock);
    }

    /** A row of the Sport page's event list opens the event's details (its view is the event's own link). */
    @Test
    public void anEventOfTheSportPagesListOpensItsDetails() {
        TvBlockActivity sport = Robolectric.buildActivity(TvBlockActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TvBlockActivity.class).putExtra("view_key", "static://sport")).setup().get();
        ViewGroup list = sport.findViewById(R.id.recycler_view);
        until(() -> texts(list).contains("HJK – FC Inter"));
        // Each row whose texts contain the event name is clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("HJK – FC Inter")) list.getChildAt(i).performClick();
        }
        // The click records the details intent on the sport screen's shadow, which builds the
        // event's screen.
        TvBlockActivity event = Robolectric.buildActivity(TvBlockActivity.class, shadowOf(sport).getNextStartedActivity()).setup().get();
        View details = event.findViewById(R.id.fragment_container);
        until(() -> texts(details).containsAll(List.of("HJK – FC Inter", "#Veikkausliiga")));
    }

    @Test
    public void theSecondSeasonOfASeriesLoadsItsEpisodes() {
        TvBlockActivity series = details("s1");
        View list = series.findViewById(R.id.recycler_view);
        until(() -> texts(list).contains("S1 E1 Saapuminen"));

        RecyclerView seasons = series.findViewById(R.id.seasons);
        // The series has two seasons; the second child of the seasons list is clicked next.
        assertEquals(2, seasons.getAdapter().getItemCount());
        seasons.getChildAt(1).performClick();
        until(() -> texts(list).contains("S2 E1 Paluu"));
        assertTrue(texts(list).containsAll(List.of("S2 E1 Paluu", "S2 E2 Hylky")));
        // The first season's episode is gone, so the list is replaced by the second season rather
        // than extended.
        assertFalse(texts(list).contains("S1 E1 Saapuminen"));
    }

    @Test
    public void aFavouriteSetOnAFilmIsStoredOnTheServerAndShownAsSet() {
        assertEquals(LoginResult.LoginOk, TestApp.login("user1", "pass1"));
        View favourite = favourite("f2");
        // The button's content description carries its on or off state, which these checks read.
        assertEquals("favorite_off", favourite.getContentDescription());
        favourite.performClick();
        until(() -> "favorite_on".equals(favourite.getContentDescription()));

        // A new details screen asks the server; the favourite is removed there again.
        View stored = favourite("f2");
        assertEquals("favorite_on", stored.getContentDescription());
        stored.performClick();
        until(() -> "favorite_off".equals(stored.getContentDescription()));
        // A third screen reads the server again and confirms the removal was stored.
        assertEquals("favorite_off", favourite("f2").getContentDescription());
    }

    @Test
    public void aFilmsDetailsRebuiltOnReturnAfterAFavouriteShowAgain() {
        assertEquals(LoginResult.LoginOk, TestApp.login("user1", "pass1"));
        // The controller is kept so the screen can be taken through stop and restart below.
        ActivityController<TvBlockActivity> screen = detailsScreen("f1");
        TvBlockActivity film = screen.get();
        until(() -> film.findViewById(R.id.favorite) != null && film.findViewById(R.id.favorite).isShown());
        film.findViewById(R.id.favorite).performClick();
        until(() -> "favorite_on".equals(film.findViewById(R.id.favorite).getContentDescription()));

        // "Buy or rent" opens the purchase over the details; back from it, they rebuild their page, as the favourite
        // cleared the cached views.
        film.findViewById(R.id.cta_button).requestFocus();
        film.findViewById(R.id.cta_button).performClick();
        // Pausing, stopping, restarting and resuming stands for the purchase screen covering the
        // details and then closing.
        screen.pause().stop().restart().resume();
        // The page counts as rebuilt once the button is shown again and the list holds its cast
        // and crew row.
        until(() -> film.findViewById(R.id.cta_button) != null && film.findViewById(R.id.cta_button).isShown()
                && texts(film.findViewById(R.id.recycler_view)).contains("Cast and crew"));
    }

    /** An episode's details read its favourite from the server and leave it there. */
    @Test
    public void anEpisodesFavouriteStaysOnTheServerWhenItsDetailsLoad() {
        assertEquals(LoginResult.LoginOk, TestApp.login("user1", "pass1"));
        UserPrefsAPI prefs = PrivirelApplication.getInstance().getUserPrefsApi();
        // The favourite is stored on the server before the episode's details are loaded.
        assertTrue(done(prefs.setFavorite("s1-s1e1", "hbo")));
        AtomicReference<Watchable> episode = new AtomicReference<>();
        PrivirelApplication.getInstance().getWatchableApi().getTitle("s1-s1e1").subscribe(episode::set, e -> { });
        until(() -> episode.get() != null);

        WatchableDetailsModel details = new WatchableDetailsModel(episode.get());
        details.update();
        // getHasAllData is polled as a BooleanSupplier until the model has loaded everything it
        // needs.
        until(details::getHasAllData);
        assertTrue(details.isFavorite());
        // The favourite status request still completing shows that loading the details left the
        // favourite on the server.
        assertTrue(done(prefs.getFavoriteStatus("s1-s1e1", "hbo")));
    }

    private static boolean done(Completable request) {
        // Null until the request finishes, then true on completion and false on error, so done
        // waits for either outcome.
        AtomicReference<Boolean> done = new AtomicReference<>();
        request.subscribe(() -> done.set(true), e -> done.set(false));
        until(() -> done.get() != null);
        return done.get();
    }
}
