/*
 * Drives the TV player activity end to end under Robolectric against the stub servers, checking
 * what the screen shows for live, recording, catch-up, trailer, geo-blocked and downloaded
 * content. Each test logs in, asks a PlayerHelper entry point to start the player from a bare host
 * activity, and builds the player from the intent that was started. It then steps the main looper
 * until the overlay or an error message shows the expected state. The helpers work as a set: open
 * builds the player, key sends a down/up pair, and position reads the overlay clock. until and run
 * advance the looper clock 100 ms per step, and close ends the player at the end of each test.
 */
package com.welvofen.privirel.ng.ui.tv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.room.RoomDatabase;

import com.welvofen.privirel.TestApp;
import com.welvofen.privirel.ng.model.PrivirelDownloadManager;
import com.welvofen.privirel.ng.model.Settings;
import com.welvofen.privirel.ng.ui.play.PlayPager;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Notification;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.observers.TestObserver;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import privirel.ng.data.Channel;
import privirel.ng.data.LiveStream;
import privirel.ng.data.play.PlayProgram;
import privirel.ng.data.rapi.Recording;
import privirel.ng.mediamorph.data.PlayPosition;
import privirel.ng.mediamorph.data.Watchable;
import stubhost.HostMedia;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class TvPlayerActivityTest {
    /**
     * Path of the watchable API under the stub server's base address. Wherever it is used,
     * StubServers.start() is called again and its return value serves as that base.
     */
    private static final String WATCHABLES = "watchable-api-prod.cloud.telco.example/V5/";
    private PrivirelApplication app;
    /**
     * A plain activity that each PlayerHelper call starts the player from. open reads the started
     * intent back from its shadow, so it is rebuilt before every test.
     */
    private Activity from;

    @BeforeClass
    public static void startServer() {
        StubServers.start();
    }

    /**
     * Runs before every test, so each one starts logged in as the same user and online, with host
     * media stubs installed.
     */
    @Before
    public void login() {
        HostMedia.install();
        TestApp.online();
        TestApp.login("user1", "pass1");
        app = PrivirelApplication.getInstance();
        from = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void aLiveChannelPlaysTheServersStreamOnlyPastTheIntegrityGate() {
        Channel channel = get(app.getEpgImpl().getChannels(true)).get(0);
        // The helper only fires an intent from the host activity; open turns that intent into the
        // real player activity.
        ActivityController<TvPlayerActivity> player = open(context -> PlayerHelper.openLiveStreamPlayer(context, channel));

        // Playback for this channel ends in a message. The stream must already have been resolved
        // from the stub server, so the URL check that follows shows the player got that far.
        until(() -> shown(player, R.id.message));
        LiveStream stream = (LiveStream) app.getPlayContent().getCurrentPlayable();
        // The expected URL is the stub base followed by the live manifest path. For a channel id
        // of 5 it would end in manifest/live/5.mpd.
        assertEquals(StubServers.start() + "content.tv.example/manifest/live/" + channel.getChannelId() + ".mpd", stream.getContentUrl());
        assertEquals(app.getString(R.string.error_popup_drm_unsupported_device), text(player, R.id.message));
        close(player);
    }

    @Test
    public void aStoppedRecordingKeepsItsPlacePlayingOnTheServerAndResumesThere() {
        Recording recording = get(app.getRestAPI().getRecording(880003));
        ActivityController<TvPlayerActivity> stopped = open(context -> PlayerHelper.openRecordingPlayer(context, recording));
        // The recording plays to 2:00, then fast-forward pushes it to at least 2:30. This gives a
        // server-side position clearly different from the start.
        until(() -> position(stopped) >= 120);
        key(stopped, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        until(() -> position(stopped) >= 150);

        // Pausing and stopping the activity is what reports the position. The server is then
        // polled until it holds at least 150 000 ms, before the player is destroyed.
        stopped.pause().stop();
        TestApp.until(() -> position(recording) >= 150_000);
        int saved = position(recording);
        close(stopped);

        ActivityController<TvPlayerActivity> reopened = open(context -> PlayerHelper.openRecordingPlayer(context, recording));
        // The server keeps milliseconds and the overlay shows whole seconds. For example, a saved
        // 152 300 ms gives 152, so the reopened player must reach 152 s and still be under 162 s.
        until(() -> position(reopened) >= saved / 1000);
        assertTrue(position(reopened) < saved / 1000 + 10);
        close(reopened);
    }

    @Test
    public void theOverlayShowsTheProgrammeAndKeepsTheChosenSubtitles() {
        // Both programmes come with their bookmarks. They are sorted by start time, so the first
        // one played is episode 1 and next_episode leads to episode 2.
        List<PlayProgram> episodes = get(app.getEpgImpl().getPlayPrograms(List.of(7101L, 7102L)).compose(PlayPager::getBookmarks));
        episodes.sort(Comparator.comparing(PlayProgram::getStartTime));
        ActivityController<TvPlayerActivity> player = open(context -> PlayerHelper.openCatchupPlayer(context, episodes));
        until(() -> position(player) >= 120);
        assertEquals("Jakso 1: Myrsky.", text(player, R.id.description));

        // Focusing the settings control brings up the settings row, where the episode, restart and
        // language controls must be visible.
        player.get().findViewById(R.id.settings).requestFocus();
        assertTrue(shown(player, R.id.next_episode) && shown(player, R.id.restart) && shown(player, R.id.current_language));
        assertEquals(app.getString(R.string.subtitle_fin), text(player, R.id.current_subtitle));
        player.get().findViewById(R.id.current_subtitle).requestFocus();
        // DPAD_RIGHT on the focused subtitle control moves to the next subtitle. The wait below
        // ends when the label shows the Swedish entry.
        key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        until(() -> app.getString(R.string.subtitle_swe).equals(text(player, R.id.current_subtitle)));
        // The subtitle choice is written through to the user's settings as the language code, not
        // kept only in the player.
        Settings settings = app.getSettingsManager().getSettings();
        assertEquals("sv", settings.getPreferredSubtitleLanguage());

        player.get().findViewById(R.id.next_episode).performClick();
        until(() -> "Jakso 2: Hylky.".equals(text(player, R.id.description)));
        close(player);
    }

    @Test
    public void theMediaKeysOfATrailerPauseAndJump() {
        ActivityController<TvPlayerActivity> player = playFilmTrailer();

        // The first play/pause press pauses the trailer. Three seconds of looper time must then
        // leave the shown position unchanged.
        key(player, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        int paused = position(player);
        run(3000);
        assertEquals(paused, position(player));
        key(player, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        // With paused at 4, fast-forward must reach at least 34. Rewind must then bring it under
        // 29 but not below 24.
        until(() -> position(player) >= paused + 30);
        key(player, KeyEvent.KEYCODE_MEDIA_REWIND);
        until(() -> position(player) < paused + 25);
        assertTrue(position(player) >= paused + 20);
        close(player);
    }

    @Test
    public void aGeoBlockedEventShowsTheGeoBlockError() {
        // The event's stub entry is geo-blocked, so the player must end on the geo-block message
        // rather than play.
        Watchable event = get(app.getWatchableApi().getWatchable(StubServers.start() + WATCHABLES + "events/e3/android_tv"));
        ActivityController<TvPlayerActivity> player = open(context -> PlayerHelper.openWatchablePlayer(context, event, null, "test"));

        until(() -> shown(player, R.id.message));
        assertEquals(app.getString(R.string.error_popup_playback_forbidden_geoblock), text(player, R.id.message));
        close(player);
    }

    /** A film kept as downloaded, without its stream's request: the player shows its error and waits no longer. */
    @Test
    public void aDownloadWithoutItsRequestShowsTheOpenError() throws Exception {
        Watchable film = get(app.getWatchableApi().getWatchable(StubServers.start() + WATCHABLES + "titles/f1/android_tv"));
        // The download manager keeps its Room database in a private field, so reflection reaches
        // it. A DownloadData row is then inserted with only the film's content id and zeros for
        // every other column.
        Field database = PrivirelDownloadManager.class.getDeclaredField("database");
        database.setAccessible(true);
        ((RoomDatabase) database.get(app.getPrivirelDownloadManager())).getOpenHelper().getWritableDatabase().execSQL(
                "INSERT INTO DownloadData (id, playPositionMs, playPositionUpdateTime, originalPlayableType, durationMs,"
                        + " bitrate, season, episode) VALUES (?, 0, 0, 0, 0, 0, 0, 0)", new Object[]{film.getContentId()});
        ActivityController<TvPlayerActivity> player = open(context -> PlayerHelper.openWatchablePlayer(context, film, null, "test"));

        until(() -> shown(player, R.id.message));
        assertEquals(app.getString(R.string.error_popup_video_open_failed), text(player, R.id.message));
        close(player);
    }

    /**
     * Runs the opener against the host activity and takes the intent it started. setup() then
     * takes the player through create, start, resume and visible.
     */
    private ActivityController<TvPlayerActivity> open(Consumer<Activity> opener) {
        opener.accept(from);
        ActivityController<TvPlayerActivity> player = Robolectric.buildActivity(TvPlayerActivity.class,
                shadowOf(from).getNextStartedActivity()).setup();
        // Marks the player's window as focused, as a shown screen would be. The tests move focus
        // and send keys to it afterwards.
        player.get().getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        return player;
    }

    /**
     * Pause, stop and destroy in order, so the player releases its resources before the next test
     * builds another.
     */
    private static void close(ActivityController<TvPlayerActivity> player) {
        player.pause().stop().destroy();
    }

    /** The playing position in whole seconds, as the overlay shows it (a key shows the overlay when it is hidden). */
    private static int position(ActivityController<TvPlayerActivity> player) {
        if (!shown(player, R.id.position)) key(player, KeyEvent.KEYCODE_DPAD_UP);
        String[] hms = text(player, R.id.position).split(":");
        return hms.length < 3 ? -1 : Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]);
    }

    /** The play position that the server holds for the recording, in ms. */
    private int position(Recording recording) {
        // onErrorReturnItem(-1) makes a missing or failing lookup read as -1 instead of failing
        // get. Callers poll for a value of at least some threshold, so -1 keeps them waiting.
        return get(app.getUserPrefsApi().getPlayPositionById(recording.getContentId(), recording.getSourceType())
                .map(PlayPosition::getPositionMs).onErrorReturnItem(-1));
    }

    private static void key(ActivityController<TvPlayerActivity> player, int code) {
        // One step first lets pending work and 100 ms of clock pass before the key. Idling
        // afterwards runs the handlers the key posted, before the caller reads any view.
        step();
        player.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        player.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A missing view counts as not shown. isShown also needs every ancestor to be visible, not
     * only the view itself.
     */
    private static boolean shown(ActivityController<TvPlayerActivity> player, int id) {
        View view = player.get().findViewById(id);
        return view != null && view.isShown();
    }

    private static String text(ActivityController<TvPlayerActivity> player, int id) {
        // String.valueOf turns a null text into "null" rather than throwing, so comparisons fail
        // as assertions instead.
        return String.valueOf(((TextView) player.get().findViewById(id)).getText());
    }

    private static <T> T get(Single<T> single) {
        // materialize turns an error into an emitted value, so the wait ends on success or failure
        // alike. An error is rethrown as an AssertionError carrying it, and only the first
        // notification is used.
        TestObserver<Notification<T>> result = single.materialize().test();
        TestApp.until(() -> !result.values().isEmpty());
        if (result.values().get(0).isOnError()) throw new AssertionError(result.values().get(0).getError());
        return result.values().get(0).getValue();
    }

    /** Lets the player's time pass: the main looper runs while the clock advances. */
    private static void run(long ms) {
        // Each step is 100 ms of looper time, so run(3000) takes 30 steps.
        for (long t = 0; t < ms; t += 100) step();
    }

    private static void until(BooleanSupplier condition) {
        // At most 300 steps, about 30 s of looper time. The condition is checked once more for the
        // assertion, so it passes if it turned true on the last step.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) step();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Opens the film's trailer as its details do, and lets it play. */
    private ActivityController<TvPlayerActivity> playFilmTrailer() {
        // The trailer belongs to film f1, the same title the download test uses. It is opened with
        // the "main-details" source, and the method returns once one second has played.
        Watchable film = get(app.getWatchableApi().getWatchable(StubServers.start() + WATCHABLES + "titles/f1/android_tv"));
        ActivityController<TvPlayerActivity> player = open(context ->
                PlayerHelper.openPlayablePlayer(film.getPreferredTrailer(), null, "main-details", context));
        until(() -> position(player) >= 1);
        return player;
    }

    private static void step() {
        // idleFor advances the main looper's clock by 100 ms and runs the tasks that come due. The
        // short real sleep gives background threads, such as stub server calls, time to answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // An interrupt is surfaced as a test failure rather than swallowed.
            throw new AssertionError(e);
        }
    }

    /** Back from the home screen, the player that the stop closed is there again and plays on. */
    @Test
    public void aTrailerLeftForTheHomeScreenPlaysOnOnReturn() {
        ActivityController<TvPlayerActivity> player = playFilmTrailer();

        // Simulates leaving for the home screen and coming back: the same controller is stopped,
        // then restarted and resumed.
        player.pause().stop().restart().resume();
        // It comes back paused; play is pressed until the new player takes it.
        until(() -> {
            // The key is sent inside the condition, so play is pressed again on every step until
            // the position reaches 3 s or the wait gives up.
            key(player, KeyEvent.KEYCODE_MEDIA_PLAY);
            return position(player) >= 3;
        });
        close(player);
    }
}
