/*
 * Robolectric tests of the programme guide inside TvMainActivity. Before each test the activity is
 * built, switched to the guide page and idled until the epg RecyclerView's TvEpgAdapter has items
 * in its first row, then a further second of frames lets the grid lay out and focus a cell. Tests
 * compare the adapter's first row with the schedule the application's EPG implementation returns,
 * measure the laid-out cells against their durations, tick the adapter's refresh timer on an
 * RxJava TestScheduler, and press D-pad center to start the player.
 */
package com.welvofen.privirel.ng.ui.tv.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.TestApp;
import com.welvofen.privirel.ng.ui.tv.TvMainActivity;
import com.welvofen.privirel.ng.ui.tv.adapters.TvEpgAdapter;
import com.welvofen.privirel.ng.ui.tv.player.TvPlayerActivity;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.observers.TestObserver;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import privirel.ng.data.LiveStream;
import privirel.ng.data.Program;
import privirel.ng.data.TimeRange;

import stubhost.HostProviders;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class TvEPGFragmentTest {
    private ActivityController<TvMainActivity> controller;
    private TvMainActivity activity;

    @BeforeClass
    public static void startServer() {
        StubServers.start();
    }

    @After
    public void tearDown() {
        // Runs the activity down, so none stays alive into the next test.
        controller.pause().stop().destroy();
    }

    @Before
    public void openGuide() throws Exception {
        HostProviders.install();
        TestApp.online();
        controller = Robolectric.buildActivity(TvMainActivity.class).setup();
        activity = controller.get();
        activity.changePage(R.string.tab_guide);
        // The adapter is null until the guide's RecyclerView is in the hierarchy, hence the guard;
        // row 0 having items is what every test reads.
        TestApp.until(() -> adapter() != null && adapter().getRowCount() > 0 && adapter().getItemCount(0) > 0);
        // Frames: the grid lays out its cells and focuses the selected one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private TvEpgAdapter adapter() {
        RecyclerView epg = activity.findViewById(R.id.epg);
        // Returns null while R.id.epg is not found, which the setup wait tolerates.
        return epg == null ? null : (TvEpgAdapter) epg.getAdapter();
    }

    @Test
    public void theGuideLaysOutAChannelsProgrammesAtTheirTimes() {
        TvEpgAdapter adapter = adapter();
        int count = adapter.getItemCount(0);
        // The row is gap-free over the guide's range, and its programmes are the server's
        // schedule of the first channel (TV Yksi) for that range, in order.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each cell starts exactly where the previous one ends, so the row leaves no holes in
            // time.
            if (i > 0) assertEquals(adapter.getEndTime(0, i - 1), adapter.getStartTime(0, i));
            TvEpgAdapter.ProgramView cell = adapter.getItem(0, i);
            // Empty cells are skipped and repeated names kept once, giving each programme in
            // first-seen order.
            if (!cell.isEmpty() && !names.contains(cell.getName())) names.add(cell.getName());
        }
        // The range runs from the start of the row's first cell to the end of its last cell.
        TimeRange range = new TimeRange(new Date(adapter.getStartTime(0, 0)), new Date(adapter.getEndTime(0, count - 1)));
        // test() subscribes at once, but the schedule arrives later, hence the wait below.
        TestObserver<List<Program>> schedule = PrivirelApplication.getInstance().getEpgImpl()
                .getScheduleForChannels(new int[]{1}, range, false, null).test();
        TestApp.until(() -> !schedule.values().isEmpty());
        // The returned programmes are filtered to those overlapping the range, sorted by start and
        // de-duplicated the same way as the row's names.
        List<String> expected = schedule.values().get(0).stream()
                .filter(p -> range.overlaps(p.getStartTime(), p.getEndTime()))
                .sorted((a, b) -> a.getStartTime().compareTo(b.getStartTime()))
                .map(Program::getName).distinct().collect(Collectors.toList());
        assertEquals(expected, names);

        // On screen, the cells of a row stand left to right at widths that follow their durations.
        RecyclerView epg = activity.findViewById(R.id.epg);
        List<View> row = new ArrayList<>();
        for (int i = 0; i < epg.getChildCount(); i++) {
            View child = epg.getChildAt(i);
            // Cells carry a Pair tag of row and position; only cells of row 0 are kept.
            if (child.getTag() instanceof Pair && (Integer) ((Pair<?, ?>) child.getTag()).first == 0) row.add(child);
        }
        assertTrue(row.size() > 1);
        row.sort((a, b) -> a.getLeft() - b.getLeft());
        // The space between the first two cells is taken as the spacing that every pair of
        // neighbours must share.
        int gap = row.get(1).getLeft() - row.get(0).getRight();
        View widest = row.stream().max((a, b) -> a.getWidth() - b.getWidth()).get();
        // The scale is set on the widest cell, counting its gap as part of its span; a 30-minute
        // cell 296 px wide with a 4 px gap gives 300 px per 1,800,000 ms.
        double pxPerMs = (widest.getWidth() + gap) / (double) duration(adapter, widest);
        for (int i = 1; i < row.size(); i++) {
            assertEquals(row.get(i - 1).getRight() + gap, row.get(i).getLeft());
            // Each cell's width plus the gap must match its duration times the scale to within 3
            // px of rounding.
            assertEquals(duration(adapter, row.get(i)) * pxPerMs, row.get(i).getWidth() + gap, 3);
        }
    }

    /** With the refresh timer running, the guide's channel list set anew and empty: the next tick finds no row. */
    @Test
    public void theRefreshTimerTicksOverAnEmptiedChannelList() {
        List<Throwable> errors = new ArrayList<>();
        TestScheduler clock = new TestScheduler();
        // Errors RxJava cannot deliver are collected instead of thrown, and the computation
        // scheduler becomes the test clock, so the timer ticks only when the clock advances.
        RxJavaPlugins.setErrorHandler(errors::add);
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            // Stopping and starting after the plugins are set schedules the timer afresh, this
            // time on the test clock.
            adapter().stop();
            adapter().start();
            adapter().setChannelList(new ArrayList<>());
            // Advancing ten seconds runs the timer work due by then; the looper idle then runs
            // what it posted to the main thread.
            clock.advanceTimeBy(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Reset in finally so the replaced handlers don't carry into later tests, even when a
            // step throws.
            RxJavaPlugins.reset();
        }
        // The tick over an empty channel list must raise no error at all.
        assertEquals(List.of(), errors);
    }

    /**
     * Takes the position from the cell's Pair tag and returns that row-0 cell's length in
     * milliseconds.
     */
    private static long duration(TvEpgAdapter adapter, View cell) {
        int position = (Integer) ((Pair<?, ?>) cell.getTag()).second;
        return adapter.getEndTime(0, position) - adapter.getStartTime(0, position);
    }

    @Test
    public void playOnTheLiveProgrammeStartsThePlayerOnItsChannel() {
        // The grid focuses the programme on air on the first channel; CENTER opens its controls.
        Pair<?, ?> focused = (Pair<?, ?>) activity.getWindow().getDecorView().findFocus().getTag();
        // The focused view's tag is its row and position; the programme there must be on air.
        assertTrue(adapter().getItem((Integer) focused.first, (Integer) focused.second).getProgram().isOngoing());
        // Down and up are both dispatched to make a full key press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        View play = activity.findViewById(R.id.play_button);
        TestApp.until(() -> play.isShown());
        play.performClick();

        // The started intent is read from the application's shadow.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TvPlayerActivity.class.getName(), started.getComponent().getClassName());
        Program live = adapter().getItem((Integer) focused.first, (Integer) focused.second).getProgram();
        // The current playable must be a live stream on the focused programme's channel.
        LiveStream stream = (LiveStream) PrivirelApplication.getInstance().getPlayContent().getCurrentPlayable();
        assertEquals(live.getChannelId(), stream.getChannelId());
    }
}
