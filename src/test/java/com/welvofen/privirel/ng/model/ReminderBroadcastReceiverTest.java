package com.welvofen.privirel.ng.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.gson.JsonObject;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ReminderBroadcastReceiverTest {
    private static final long MINUTE = 60_000L;

    @BeforeClass
    public static void startServer() {
        StubServers.start();
    }

    @Test
    public void aStoredReminderWhoseAlarmFiresPostsItsNotification() {
        Context context = RuntimeEnvironment.getApplication();
        ReminderManager reminders = PrivirelApplication.getInstance().getReminderManager();
        long start = System.currentTimeMillis() + 5 * MINUTE;
        JsonObject program = new JsonObject();
        program.addProperty("id", 4711);
        program.addProperty("name", "Visailuilta");
        program.addProperty("startTimeUTC", start);
        program.addProperty("endTimeUTC", start + 60 * MINUTE);
        context.getSharedPreferences("remindersPreferences", Context.MODE_PRIVATE).edit()
                .putStringSet("reminders", Collections.singleton(program.toString())).commit();
        reminders.initializeReminders();

        // The alarm is set at the programme's start less the settings' offset.
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        int offset = PrivirelApplication.getInstance().getSettingsManager().getSettings().getReminderAlarmOffset();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(start - offset * 1000L, alarm.getTriggerAtMs());

        // The alarm fires; a reminder that starts within the manager's 10-minute grouping window
        // counts as triggered (the host's wall clock can't be moved here).
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();

        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Visailuilta", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("reminders", notification.getChannelId());
        // The triggered reminder stays until its programme ends: the next alarm is set for then.
        assertEquals(start + 60 * MINUTE, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // Once no reminder is left, the notification goes.
        reminders.removeReminders();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
