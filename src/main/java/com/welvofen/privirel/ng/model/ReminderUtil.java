package com.welvofen.privirel.ng.model;

import android.content.Context;

import java.util.List;

/**
 * Package-private helpers for the reminder notification, called by ReminderManager.
 */
class ReminderUtil {

    static void createReminderNotification(List<Remindable> reminders, boolean changeNotification, Context context) {
    }

    static void cancelReminderNotification(Context context) {}
}
