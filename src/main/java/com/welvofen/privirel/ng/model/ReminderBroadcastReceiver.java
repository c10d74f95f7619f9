/*
 * Handles reminder alarms and boot broadcasts; boot only logs. On a reminder trigger it asks
 * ReminderManager to mark due reminders and compares triggered counts before and after. It then
 * prunes past reminders and cancels, refreshes or leaves the notification before scheduling the
 * next reminder.
 */
package com.welvofen.privirel.ng.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.List;

import privirel.model.Utility;

public class ReminderBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = ReminderBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        Utility.Log.v(TAG, "onReceive: action: %s", intent.getAction());

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Utility.Log.v(TAG, "onReceive: boot completed");

        } else if ("com.welvofen.privirel.ng.model.REMINDER_TRIGGERED".equals(intent.getAction())) {
            Utility.Log.v(TAG, "onReceive: reminder event triggered");

            boolean updatedWithNewTriggeredReminders = false;
            ReminderManager reminderManager = PrivirelApplication.getInstance().getReminderManager();
            // The count taken before marking shows whether this broadcast triggered any new
            // reminders.
            List<Remindable> oldTriggeredReminders = reminderManager.getTriggeredReminders();

            reminderManager.markRemindersTriggered();

            List<Remindable> reminders = reminderManager.getTriggeredReminders();
            // Compared before removePastReminders, so pruning cannot hide newly triggered
            // reminders.
            if (reminders.size() > oldTriggeredReminders.size()) {
                updatedWithNewTriggeredReminders = true;
            }

            reminderManager.removePastReminders();

            // cancel the notification when no triggered reminders remain
            if (reminderManager.getTriggeredReminders().size() == 0) {
                ReminderUtil.cancelReminderNotification(context);
            } else if (updatedWithNewTriggeredReminders || reminderManager.isNotificationVisible()) {
                ReminderUtil.createReminderNotification(reminderManager.getTriggeredReminders(), updatedWithNewTriggeredReminders, context);
            }

            // Runs after the notification update on every reminder trigger.
            reminderManager.scheduleAndNotifyTriggeredReminder();
        }
    }
}
