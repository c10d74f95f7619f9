/*
 * Tests timer changes made through the TimerManager singleton against the stub servers: adding and
 * removing a timer, a wildcard rule, a basic user's refused timer, and removing a timer that was
 * never set. Before each test, TestApp.online reports the network as available. Programmes come
 * from the guide through nextAiring, and await turns each operation's completion listener into a
 * returned result. Each test checks the event in that result and the programme's recording state
 * afterwards.
 */
package com.welvofen.privirel.ng.model.program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welvofen.privirel.TestApp;
import com.welvofen.privirel.ng.model.program.TimerManager.RecordingState;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.observers.TestObserver;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import privirel.ng.data.Folder;
import privirel.ng.data.Program;
import privirel.ng.data.TimeRange;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class TimerManagerTest {
    /**
     * One hour in milliseconds, 3,600,000.
     */
    private static final long HOUR = 3600_000L;

    @BeforeClass
    public static void startServer() {
        StubServers.start();
    }

    @Before
    public void setUp() {
        TestApp.online();
    }

    /** The next airing of the named programme on the channel, from the guide. */
    public static Program nextAiring(int channelId, String name) {
        // The window runs from one hour to 24 hours ahead, so a programme airing within the next
        // hour is skipped; at 12:00 it is 13:00 to 12:00 the next day.
        long now = System.currentTimeMillis();
        TestObserver<List<Program>> schedule = PrivirelApplication.getInstance().getEpgImpl()
                .getScheduleForChannels(new int[]{channelId}, new TimeRange(new Date(now + HOUR), new Date(now + 24 * HOUR)), false, null)
                .test();
        // Waits for the first emitted schedule list.
        TestApp.until(() -> !schedule.values().isEmpty());
        // Takes the first programme with that name in the first list; findFirst().get() throws,
        // failing the test, when none airs in the window.
        return schedule.values().get(0).stream().filter(p -> p.getName().equals(name)).findFirst().get();
    }

    /**
     * Passes result::set as the completion listener, waits until it has been called, and returns
     * the first result.
     */
    private static TimerOperationResult await(java.util.function.Consumer<TimerManager.OnOperationCompletedListener> operation) {
        AtomicReference<TimerOperationResult> result = new AtomicReference<>();
        operation.accept(result::set);
        TestApp.until(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void addingThenRemovingATimerChangesTheProgrammesRecordingState() {
        TestApp.login("user1", "pass1");
        Program program = nextAiring(3, "Jääkiekko: Studio");
        TimerManager timers = TimerManager.getInstance();

        TimerOperationResult added = await(listener -> timers.addTimer(program, 0, listener));
        assertEquals(TimerChangedEvent.Action.ADDED, added.event.action);
        // The recording state is looked up by programme id, and is SCHEDULED once the timer is
        // added.
        assertEquals(RecordingState.SCHEDULED, timers.determineProgramRecordingState(program.getProgramId()));

        TimerOperationResult removed = await(listener -> timers.removeTimer(program.getProgramId(), listener));
        assertEquals(TimerChangedEvent.Action.REMOVED, removed.event.action);
        assertEquals(RecordingState.NOT_SET, timers.determineProgramRecordingState(program.getProgramId()));
    }

    @Test
    public void aWildcardRuleIsCreatedListedAndRecordsTheMatchingProgrammes() {
        TestApp.login("user1", "pass1");
        Program program = nextAiring(3, "Urheiluruutu");
        TimerManager timers = TimerManager.getInstance();

        TimerOperationResult added = await(listener -> timers.addWildcard("Urheiluruutu", 3, new Folder(0), listener));

        assertEquals(TimerChangedEvent.Action.WILDCARD_ADDED, added.event.action);
        assertEquals("Urheiluruutu", added.event.rule.getWildcard());
        assertEquals(3, added.event.rule.getChannelId());
        // The programme whose name matches the rule on channel 3 reports WILDCARD.
        assertEquals(RecordingState.WILDCARD, timers.determineProgramRecordingState(program.getProgramId()));
    }

    @Test
    public void aBasicUsersTimerIsRefused() {
        TestApp.login("basic1", "pass2");
        Program program = nextAiring(1, "Iltauutiset");
        TimerManager timers = TimerManager.getInstance();

        TimerOperationResult result = await(listener -> timers.addTimer(program, 0, listener));

        // The refusal still completes, with a result whose event is null, and the programme's
        // state stays NOT_SET.
        assertNull(result.event);
        assertEquals(RecordingState.NOT_SET, timers.determineProgramRecordingState(program.getProgramId()));
    }

    @Test
    public void removingAProgrammesTimerThatIsNotSetCompletes() {
        TestApp.login("user1", "pass1");
        Program program = nextAiring(3, "Jalkapallo: Liiga");
        TimerManager timers = TimerManager.getInstance();

        TimerOperationResult removed = await(listener -> timers.removeTimer(program.getProgramId(), listener));

        // Removing a timer that isn't set completes with a null event rather than leaving the
        // listener uncalled.
        assertNull(removed.event);
        assertEquals(RecordingState.NOT_SET, timers.determineProgramRecordingState(program.getProgramId()));
    }
}
