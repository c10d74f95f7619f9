/*
 * Robolectric tests that open a program's details in the TV main activity, press its record
 * buttons and check the outcome in two places: the local TimerManager and the stub server. Before
 * each test, open() logs in and builds the activity, and tearDown destroys it and clears the
 * account data. Server state is read back through serverRecording, which waits for the REST call's
 * first notification. Each test clicks a button and then waits for the button's label to change
 * before it asserts, because the timer requests finish asynchronously.
 */
package com.welvofen.privirel.ng.ui.tv.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.welvofen.privirel.TestApp;
import privirel.model.CredentialManager;
import com.welvofen.privirel.ng.model.program.TimerManager;
import com.welvofen.privirel.ng.model.program.TimerManagerTest;
import com.welvofen.privirel.ng.model.program.TimerManager.RecordingState;
import com.welvofen.privirel.ng.ui.tv.TvMainActivity;
import com.welvofen.privirel.ng.ui.tv.model.ProgramDetailsModel;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Notification;
import io.reactivex.rxjava3.observers.TestObserver;


import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import privirel.ng.data.Program;
import privirel.ng.data.rapi.Recording;

import stubhost.HostProviders;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class TvProgramDetailsFragmentTest {
    /**
     * Kept so that tearDown can take the same activity through pause, stop and destroy.
     */
    private ActivityController<TvMainActivity> controller;
    private TvMainActivity activity;

    @BeforeClass
    public static void startServer() {
        // Started once for the class, before any @Before login or REST call needs it.
        StubServers.start();
    }

    @After
    public void tearDown() {
        // Runs the lifecycle down in order so that no screen of this test keeps running into the
        // next one.
        controller.pause().stop().destroy();
        // Logged out again: the next test starts without an account.
        CredentialManager.getInstance(activity).clearAccountData();
    }

    @Before
    public void open() throws Exception {
        // Host providers and online state go first, then the login, and only then is the activity
        // built, so it is created with the account already present.
        HostProviders.install();
        TestApp.online();
        TestApp.login("user1", "pass1");
        controller = Robolectric.buildActivity(TvMainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * materialize wraps each value, error or completion in a Notification, so the observer always
     * receives something to wait for. getValue returns null when that first notification is not a
     * value, and the removal checks rely on this when they expect null.
     */
    private Recording serverRecording(long programId) {
        TestObserver<Notification<Recording>> recording = PrivirelApplication.getInstance().getRestAPI().getRecording(programId)
                .materialize().test();
        TestApp.until(() -> !recording.values().isEmpty());
        return recording.values().get(0).getValue();
    }

    @Test
    public void recordFromTheDetailsThenRemoveTheTimer() {
        Program program = TimerManagerTest.nextAiring(2, "Visailuilta");
        activity.showDetails(new ProgramDetailsModel(program));
        // The details load asynchronously, so the test waits until button1 exists and already
        // reads "Record" before it takes references to the buttons.
        TestApp.until(() -> activity.findViewById(R.id.button1) != null
                && ((Button) activity.findViewById(R.id.button1)).getText().toString().equals("Record"));
        Button record = activity.findViewById(R.id.button1);
        Button series = activity.findViewById(R.id.button2);
        assertEquals("Record series", series.getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.title)).getText().toString().contains("Visailuilta"));

        // The first click sets a single timer; the label, the local state and the server state
        // must all agree that it is scheduled.
        record.performClick();
        TestApp.until(() -> record.getText().toString().equals("Remove recording"));
        assertEquals(RecordingState.SCHEDULED, TimerManager.getInstance().determineProgramRecordingState(program.getProgramId()));
        assertEquals(Recording.RecordingState.scheduled, serverRecording(program.getProgramId()).getState());

        // The same button now removes the timer, which leaves the program with no state locally
        // and no recording on the server.
        record.performClick();
        TestApp.until(() -> record.getText().toString().equals("Record"));
        assertEquals(RecordingState.NOT_SET, TimerManager.getInstance().determineProgramRecordingState(program.getProgramId()));
        assertEquals(null, serverRecording(program.getProgramId()));
    }

    @Test
    public void aSeriesRuleFromTheDetailsIsRemovedAsARule() {
        Program program = TimerManagerTest.nextAiring(4, "Sumun saari");
        activity.showDetails(new ProgramDetailsModel(program));
        TestApp.until(() -> activity.findViewById(R.id.button2) != null
                && ((Button) activity.findViewById(R.id.button2)).getText().toString().equals("Record series"));
        Button button1 = activity.findViewById(R.id.button1);

        // The series button sets a rule, and button1 then becomes the button that removes that
        // rule.
        activity.findViewById(R.id.button2).performClick();
        TestApp.until(() -> button1.getText().toString().equals("Remove series recording"));
        // WILDCARD rather than SCHEDULED shows that the timer came from the series rule.
        assertEquals(RecordingState.WILDCARD, TimerManager.getInstance().determineProgramRecordingState(program.getProgramId()));

        // Clicking button1 removes the whole rule, not just this airing, so the local state
        // returns to NOT_SET and the server has nothing.
        button1.performClick();
        TestApp.until(() -> button1.getText().toString().equals("Record"));
        assertEquals(RecordingState.NOT_SET, TimerManager.getInstance().determineProgramRecordingState(program.getProgramId()));
        assertEquals(null, serverRecording(program.getProgramId()));
    }
}
