package com.welvofen.privirel.ng.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import privirel.model.GsonUtil;
import privirel.model.Utility;
import privirel.ng.data.PopularProgram;
import privirel.ng.data.Program;
import privirel.ng.mediamorph.data.WatchableEvent;

/**
 * Class for managing timer reminders
 */
public class ReminderManager {

    /**
     * Log tag for every message this class writes.
     */
    private final static String TAG = "ReminderManager";

    private final Context context;

    // keep track of upcoming reminders
    private final ArrayList<Remindable> upcomingReminders = new ArrayList<>();
    // keep track of triggered reminders until they are completed
    private final ArrayList<Remindable> triggeredReminders = new ArrayList<>();
    // stores current alarm intent. Needed to cancel the pending notification
    private PendingIntent alarmIntent = null;
    // stores listeners for all reminder events
    private final CopyOnWriteArrayList<ReminderListener> listeners = new CopyOnWriteArrayList<>();
    private boolean notificationVisible = false;

    public interface ReminderListener {

        /**
         * Triggered when one or more remindables are triggered/started
         * @param remindables currently triggered/started remindables
         */
        void remindersTriggered(List<Remindable> remindables);

        /**
         * Triggered after the listener has been given the triggered reminders
         */
        void remindersFinished();

    }

    /**
     * Reads and schedules nothing; initializeReminders must be called to load stored reminders and
     * set the alarm.
     */
    public ReminderManager(Context context) {
        this.context = context;
    }

    /**
     * Reads reminders from preferences, fills list of upcoming and triggered reminders
     */
    public void initializeReminders() {
        // fill upcomingReminders and triggeredReminders from preferences
        readReminders();
        // schedule the next alarm
        scheduleReminder();
    }

    /**
     * Sorts stored reminders by the current time. The offset setting is in seconds. A reminder
     * stays upcoming until 10 s after its alarm time: with a 300 s offset and a 20:00 start, that
     * is until 19:55:10. After that it counts as ongoing until its end time, and once ended it is
     * dropped.
     */
    private void readReminders() {
        upcomingReminders.clear();
        SharedPreferences pref = context.getSharedPreferences("remindersPreferences", Context.MODE_PRIVATE);
        List<Program> programReminders = readProgramReminders(pref);
        List<PopularProgram> popularReminders = readPopularProgramReminders(pref);
        List<WatchableEvent> watchableEventReminders = readWatchableEventReminders(pref);
        List<Remindable> loadedReminders = new ArrayList<>();
        if (!Utility.isEmpty(programReminders)) {
            loadedReminders.addAll(programReminders);
        }
        if (!Utility.isEmpty(popularReminders)) {
            loadedReminders.addAll(popularReminders);
        }
        if (!Utility.isEmpty(watchableEventReminders)) {
            loadedReminders.addAll(watchableEventReminders);
        }

        long now = System.currentTimeMillis();
        // Seconds to milliseconds, in int arithmetic.
        final int reminderOffset = PrivirelApplication.getInstance().getSettingsManager().getSettings().getReminderAlarmOffset() * 1000;
        for (Remindable reminder : loadedReminders) {
            if (reminder.getStartTime().getTime() - reminderOffset + 10 * 1000 > now) {
                // reminder is upcoming
                Utility.Log.v(TAG, "readReminders: remindable is upcoming: %s", reminder.getName());
                upcomingReminders.add(reminder);
            } else if (reminder.getEndTime().getTime() > now) {
                // reminder is ongoing
                Utility.Log.v(TAG, "readReminders: remindable is ongoing: %s", reminder.getName());
                triggeredReminders.add(reminder);
            } else {
                Utility.Log.v(TAG, "readReminders: remindable is in past: %s", reminder.getName());
                // ignore: reminder is already in the past
            }
        }

        // Only upcoming reminders are written back, so ongoing and past ones leave storage here.
        storeReminders();
    }

    private List<Program> readProgramReminders(SharedPreferences pref) {
        List<Program> programReminders = new ArrayList<>();
        // Each reminder is one JSON string in a string set. A missing key gives null and so an
        // empty list.
        Set<String> reminders = pref.getStringSet("reminders", null);
        if (reminders != null) {
            for (String remString : reminders) {
                Utility.Log.v(TAG, "readReminders: %s", remString);
                JsonObject dataObj = GsonUtil.parseJsonObject(remString);
                Program program = Program.readProgram(dataObj);
                programReminders.add(program);
            }
        }
        return programReminders;
    }

    private List<PopularProgram> readPopularProgramReminders(SharedPreferences pref) {
        List<PopularProgram> popularProgramReminders = new ArrayList<>();
        Set<String> reminders = pref.getStringSet("popular_reminders", null);
        Gson gson = new Gson();
        if (reminders != null) {
            for (String reminder : reminders) {
                Utility.Log.v(TAG, "readReminders: %s", reminder);
                // Gson maps the JSON straight onto PopularProgram fields, so renaming a field
                // drops its stored value.
                PopularProgram program = gson.fromJson(reminder, PopularProgram.class);
                popularProgramReminders.add(program);
            }
        }
        return popularProgramReminders;
    }

    private List<WatchableEvent> readWatchableEventReminders(SharedPreferences pref) {
        List<WatchableEvent> watchableEventReminders = new ArrayList<>();
        Set<String> reminders = pref.getStringSet("watchable_event_reminders", null);
        if (reminders != null) {
            for (String remString : reminders) {
                Utility.Log.v(TAG, "readReminders: %s", remString);
                WatchableEvent watchableEvent = readWatchableEvent(remString);
                watchableEventReminders.add(watchableEvent);
            }
        }
        return watchableEventReminders;
    }

    /**
     * Keys must match those written by writeWatchableEvent.
     */
    private WatchableEvent readWatchableEvent(String reminder) {
        WatchableEvent watchableEvent = new WatchableEvent();

        JsonObject dataObj = GsonUtil.parseJsonObject(reminder);

        watchableEvent.setId(GsonUtil.readString(dataObj, "id", null));
        watchableEvent.setName(GsonUtil.readString(dataObj, "name", null));
        watchableEvent.setStartTime(GsonUtil.readMillisSinceDate(dataObj, "startTime"));
        watchableEvent.setEndTime(GsonUtil.readMillisSinceDate(dataObj, "endTime"));
        watchableEvent.setType(GsonUtil.readString(dataObj, "type", null));

        return watchableEvent;
    }

    /**
     * Times are stored as epoch milliseconds, and a null time is written as 0.
     */
    private String writeWatchableEvent(WatchableEvent watchable) {
        JsonObject obj = new JsonObject();

        obj.addProperty("id", watchable.getId());
        obj.addProperty("name", watchable.getName());
        obj.addProperty("startTime", watchable.getStartTime() != null ? watchable.getStartTime().getTime() : 0);
        obj.addProperty("endTime", watchable.getEndTime() != null ? watchable.getEndTime().getTime() : 0);
        obj.addProperty("type", watchable.getType());

        return obj.toString();
    }

    /**
     * Stores upcoming reminders only, each type under its own key. Reminders of any other
     * Remindable type are not stored. Identical JSON strings collapse into one set entry.
     */
    private void storeReminders() {
        Set<String> programReminders = new HashSet<>();
        Set<String> popularProgramReminders = new HashSet<>();
        Set<String> watchableEventReminders = new HashSet<>();

        Gson gson = new Gson();
        for (Remindable reminder : upcomingReminders) {
            if (reminder instanceof Program) {
                programReminders.add(((Program) reminder).toJsonString());
            } else if (reminder instanceof PopularProgram) {
                popularProgramReminders.add(gson.toJson(reminder));
            } else if (reminder instanceof WatchableEvent) {
                watchableEventReminders.add(writeWatchableEvent((WatchableEvent) reminder));
            }
        }

        //Save
        SharedPreferences preferences = context.getSharedPreferences("remindersPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        //store all, even emppty ones to be sure no old saved are in memory
        editor.putStringSet("reminders", programReminders);
        editor.putStringSet("popular_reminders", popularProgramReminders);
        editor.putStringSet("watchable_event_reminders", watchableEventReminders);

        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * Schedules the next reminder and notifies listeners of the currently triggered reminders
     */
    public void scheduleAndNotifyTriggeredReminder() {
        // schedule the next reminder
        scheduleReminder();

        // notify currently triggered remainders
        for (ReminderListener listener : listeners) {
            listener.remindersTriggered(triggeredReminders);
            listener.remindersFinished();
        }
    }

    /**
     * Schedules an alarm for the next upcoming reminder or the end of the earliest ending triggered reminder
     */
    public void scheduleReminder() {

        removeAlarm();

        long nextTimeoutTime = -1;
        long now = System.currentTimeMillis();
        // Offset in milliseconds; e.g. 120 s becomes 120000.
        final int reminderOffset = PrivirelApplication.getInstance().getSettingsManager().getSettings().getReminderAlarmOffset() * 1000;
        final long dozeTime = getDozeGroupingDuration();

        // Check the earliest reminder and set scheduler for that time
        Remindable nextReminder = null;
        if (upcomingReminders.size() > 0) {
            // Uses Remindable's natural ordering; element 0 is treated as the earliest start.
            Collections.sort(upcomingReminders);
            nextReminder = upcomingReminders.get(0);
            nextTimeoutTime = nextReminder.getStartTime().getTime() - reminderOffset;
        }

        // check currently triggered reminders
        if (triggeredReminders.size() > 0) {
            Collections.sort(triggeredReminders, new EndTimeComparator());
            // A triggered reminder wins only if its timeout comes before the next upcoming
            // reminder's alarm time.
            if (nextReminder == null || Math.max(now + dozeTime, triggeredReminders.get(0).getEndTime().getTime()) < nextTimeoutTime) {
                nextReminder = triggeredReminders.get(0);
                // The next timeout time is the end of this show or the next doze maintenance window
                nextTimeoutTime = Math.max(now + dozeTime, nextReminder.getEndTime().getTime());
            }
        }

        // Nothing is scheduled when both lists are empty.
        if (nextReminder != null && nextTimeoutTime != -1) {
            // schedule a notification only if there is a reminder to update
            Intent notificationintent = new Intent(context, ReminderBroadcastReceiver.class);
            notificationintent.setAction("com.welvofen.privirel.ng.model.REMINDER_TRIGGERED");
            // Same component, action, request code 0 and flags as in removeAlarm, so removeAlarm
            // can find and cancel this alarm. FLAG_IMMUTABLE exists only from API 23.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            alarmIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    notificationintent,
                    flags | PendingIntent.FLAG_ONE_SHOT);

            AlarmManager alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // This variant still fires while the device idles in Doze. The system limits how
                // often such alarms fire, which is what the dozeTime spacing allows for.
                alarmmanager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTimeoutTime, alarmIntent);
            } else {
                alarmmanager.setExact(AlarmManager.RTC_WAKEUP, nextTimeoutTime, alarmIntent);
            }
        }
    }

    /**
     * After showing alarm for reminder start, update them to triggered reminders. This will remove them from upcoming reminders
     */
    public void markRemindersTriggered() {
        long now = System.currentTimeMillis();
        // set the next triggered reminders and remove them from upcoming reminders
        // Remindable is triggered also if it starts after the next scheduled scheduleReminder broadcast
        final long reminderOffset = PrivirelApplication.getInstance().getSettingsManager().getSettings().getReminderAlarmOffset() * 1000L;
        final long dozeTime = getDozeGroupingDuration();
        long timeLimit = now + Math.max(reminderOffset, dozeTime);
        Iterator<Remindable> it = upcomingReminders.iterator();
        while (it.hasNext()) {
            Remindable reminder = it.next();
            if (reminder.getStartTime().getTime() <= timeLimit) {
                it.remove();
                triggeredReminders.add(reminder);
            }
        }
    }

    /**
     * Remove expired triggered/ongoing reminders
     */
    public void removePastReminders() {
        long now = System.currentTimeMillis();
        Iterator<Remindable> it = triggeredReminders.iterator();
        while (it.hasNext()) {
            Remindable reminder = it.next();
            // Note: alarmOffset is not taken into account with the triggeredReminders
            if (reminder.getEndTime().getTime() <= now) {
                it.remove();
            }
        }
    }

    /**
     * Get currently triggered reminders
     *
     * @return shallow copy of triggered reminder list
     */
    public List<Remindable> getTriggeredReminders() {
        // The list is shallow-copied, so its reminder objects are the same instances this manager
        // holds.
        return (List<Remindable>) triggeredReminders.clone();
    }

    /**
     * Clear all reminders and cancel alarm
     */
    public void removeReminders() {
        upcomingReminders.clear();
        triggeredReminders.clear();
        ReminderUtil.cancelReminderNotification(context);

        SharedPreferences preferences = context.getSharedPreferences("remindersPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();

        removeAlarm();
    }

    /**
     * Besides the stored intent, rebuilds an identical PendingIntent and cancels it through
     * AlarmManager. This also clears an alarm left by an earlier instance or process, where
     * alarmIntent is null.
     */
    private void removeAlarm() {
        if (alarmIntent != null) {
            alarmIntent.cancel();
            alarmIntent = null;
        }

        AlarmManager alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent notificationintent = new Intent(context, ReminderBroadcastReceiver.class);
        notificationintent.setAction("com.welvofen.privirel.ng.model.REMINDER_TRIGGERED");

        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                notificationintent,
                flags | PendingIntent.FLAG_ONE_SHOT);
        alarmmanager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    public boolean isNotificationVisible() {
        return this.notificationVisible;
    }

    /**
     * Orders by ascending end time, so element 0 ends first.
     */
    private static class EndTimeComparator implements Comparator<Remindable> {

        @Override
        public int compare(Remindable lhs, Remindable rhs) {
            return lhs.getEndTime().compareTo(rhs.getEndTime());
        }
    }

    /**
     * Doze exists only from API 23; older devices need no extra spacing.
     */
    private long getDozeGroupingDuration() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return 10 * 60 * 1000l; // 10 minutes
        } else {
            return 0l;
        }
    }
}
