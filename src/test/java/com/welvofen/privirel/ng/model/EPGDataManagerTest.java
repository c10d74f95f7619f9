/*
 * Tests the guide data against the stub servers. Schedules come per channel and time range through
 * EPGDataManager listeners, and the channel list and the programme on air come through
 * ChannelManager and LiveEPGDataManager. Answers arrive on the main looper, so every check waits
 * with TestApp.until. One test moves the default time zone to Helsinki to check a range that
 * starts after local midnight but before midnight GMT; it restores the zone afterwards.
 */
package com.welvofen.privirel.ng.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welvofen.privirel.TestApp;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import privirel.ng.data.Channel;
import privirel.ng.data.Program;
import privirel.ng.data.TimeRange;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class EPGDataManagerTest {
    /**
     * One hour in milliseconds, 3,600,000.
     */
    private static final long HOUR = 3600_000L;

    @BeforeClass
    public static void startServer() {
        StubServers.start();
    }

    @Test
    public void scheduleOfAChannelForATimeRangeCarriesTheTimers() {
        TestApp.login("user1", "pass1");
        PrivirelApplication app = (PrivirelApplication) RuntimeEnvironment.getApplication();
        EPGDataManager epg = app.getEPGDataManager();
        Map<Integer, Program[]> data = new HashMap<>();
        // The map keeps only the latest programme array for each channel id: a later delivery,
        // such as one that adds recordings, replaces the earlier one.
        epg.addListener(data::put);
        long now = System.currentTimeMillis();
        // A six-hour window from now, e.g. 12:00 to 18:00.
        TimeRange range = new TimeRange(new Date(now), new Date(now + 6 * HOUR));

        epg.setActiveChannelTimeRange(new int[]{1}, range);
        // The schedule may come before the recordings; the listener hears again when they join it.
        // The account's timer of the next news is then on its programme in the guide.
        TestApp.until(() -> data.containsKey(1) && Arrays.stream(data.get(1)).anyMatch(p -> p.getName().equals("Iltauutiset")
                && range.overlaps(p.getStartTime(), p.getEndTime()) && p.getRecording() != null));

        // Every programme delivered for channel 1 belongs to channel 1.
        assertTrue(Arrays.stream(data.get(1)).allMatch(p -> p.getChannelId() == 1));
    }

    @Test
    public void channelsAndTheProgrammeOnAirNow() {
        PrivirelApplication app = (PrivirelApplication) RuntimeEnvironment.getApplication();
        AtomicBoolean loaded = new AtomicBoolean();
        app.getChannelManager().getChannels(new ChannelManager.ChannelListListener() {
            @Override
            public void onChannelListAvailable() {
                loaded.set(true);
            }

            @Override
            public void onChannelListError() {
            }
        }, 6);
        TestApp.until(loaded::get);
        List<Channel> channels = app.getChannelManager().getChannels(null, 6);
        assertEquals("TV Yksi", channels.get(0).getName());

        LiveEPGDataManager live = LiveEPGDataManager.getInstance();
        AtomicBoolean changed = new AtomicBoolean();
        // Any change report sets the flag; refreshChannels below is what causes one.
        live.registerListener((liveChannels, tr, lists) -> changed.set(true));
        live.refreshChannels();
        TestApp.until(changed::get);
        Date now = new Date();
        Program onAir = live.getProgramAt(1, now);
        assertNotNull(onAir);
        // On air means the interval holds now: start at or before now, and end after now.
        assertTrue(!onAir.getStartTime().after(now) && onAir.getEndTime().after(now));
    }

    @Test
    public void aRangeFromJustAfterLocalMidnightAheadOfGmtGetsItsFirstProgrammes() {
        TimeZone zone = TimeZone.getDefault();
        // The host zone is saved first and restored in finally, so later tests in the process keep
        // it.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Helsinki"));
        try {
            TestApp.login("user1", "pass1");
            EPGDataManager epg = ((PrivirelApplication) RuntimeEnvironment.getApplication()).getEPGDataManager();
            Map<Integer, Program[]> data = new HashMap<>();
            epg.addListener(data::put);
            // 01:00 local is 22:00 or 23:00 GMT of the day before.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 1);
            calendar.set(Calendar.MINUTE, 0);
            // Only the hour and minute are set, so begin is today at 01:00 with the current
            // seconds and milliseconds, and the range covers one hour from there.
            Date begin = calendar.getTime();

            epg.setActiveChannelTimeRange(new int[]{1}, new TimeRange(begin, new Date(begin.getTime() + HOUR)));

            // A programme that covers begin itself must be delivered: it starts at or before 01:00
            // and ends after it.
            TestApp.until(() -> data.containsKey(1) && Arrays.stream(data.get(1))
                    .anyMatch(p -> !p.getStartTime().after(begin) && p.getEndTime().after(begin)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
