/*
 * Posts, updates and removes the app's single reminder notification. Both methods address it by
 * the same tag and id pair, so each new post replaces the previous one rather than adding another,
 * and cancelling removes whatever is shown.
 */
package com.welvofen.privirel.ng.model;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.welvofen.privirel.tv.R;

import java.util.ArrayList;
import java.util.List;

class ReminderUtil {

    private static final String TAG = "reminders";
    /**
     * Paired with TAG in both notify and cancel; changing either value in only one place would
     * leave a notification that can no longer be cancelled.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Posts (or updates) the one notification that names the triggered reminders. It alerts again
     * only when new reminders have triggered; a tap opens the app.
     */
    static void createReminderNotification(List<Remindable> reminders, boolean changeNotification, Context context) {
        // An empty list still posts a notification, with an empty string as its text, because
        // TextUtils.join of no names yields "".
        List<String> names = new ArrayList<>();
        for (Remindable reminder : reminders) {
            names.add(reminder.getName());
        }
        // FLAG_IMMUTABLE exists only from API 23 (M), so older devices get no extra flag.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        // Returns null when the package has no leanback launcher activity; the null check below
        // then posts the notification without a tap action.
        Intent open = context.getPackageManager().getLeanbackLaunchIntentForPackage(context.getPackageName());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_id_reminders))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.reminder_notification_title))
                .setContentText(TextUtils.join(", ", names))
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setOnlyAlertOnce(!changeNotification)
                .setAutoCancel(true);
        if (open != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, open, flags));
        }
        // Posting with the same tag and id replaces the earlier notification, so repeated calls
        // show only the latest list of names.
        context.getSystemService(NotificationManager.class).notify(TAG, NOTIFICATION_ID, builder.build());
    }

    static void cancelReminderNotification(Context context) {
        context.getSystemService(NotificationManager.class).cancel(TAG, NOTIFICATION_ID);
    }
}
