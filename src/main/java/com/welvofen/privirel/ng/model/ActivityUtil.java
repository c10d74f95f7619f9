/*
 * Static helpers that open screens and show the update prompt for TV activities. Login opens
 * either alone or on top of a rebuilt back stack with the main TV screen beneath it.
 * doVersionCheck reads the application's update state and passes any non-current state to
 * displayVersionDialog. That dialog limits the optional prompt with a stored timestamp and a
 * remote interval, while the other states show it on every call.
 */
package com.welvofen.privirel.ng.model;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Pair;

import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.FragmentActivity;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.ui.ConfirmationDialog;
import com.welvofen.privirel.ng.ui.WebViewActivity;
import com.welvofen.privirel.ng.ui.purchase.PurchaseActivity;
import com.welvofen.privirel.ng.ui.tv.TvAccountRegisterActivity;
import com.welvofen.privirel.ng.ui.tv.TvMainActivity;
import com.welvofen.privirel.ng.ui.tv.fragment.TvConfirmationFragment;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

public class ActivityUtil {
    public static void openUrlToWebView(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        try {
            // ActivityNotFoundException is caught and ignored, so if the web view activity cannot
            // be started the caller simply stays where it is.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    public static boolean isLoginActivity(Activity activity) {
        return activity instanceof TvAccountRegisterActivity;
    }

    public static boolean isPlayerActivity(Activity activity) {
        return false;
    }

    public static boolean isOfflineFragmentVisible(Activity activity) {
        return false;
    }

    public static boolean isPartnerLogin(Activity activity) {
        return false;
    }

    public static void startLoginActivity() {
        startLoginActivity(null, true);
    }

    public static void startLoginActivity(Context context, boolean rebuildStack) {
        startLoginActivity(context, rebuildStack, null);
    }

    public static void startLoginActivity(Context context, boolean rebuildStack, Intent returnIntent) {
        // With no context given, the application instance is used, which the no-argument overload
        // depends on.
        if(context == null) {
            context = PrivirelApplication.getInstance();
        }
        Intent intent = new Intent(context, TvAccountRegisterActivity.class);
        if(returnIntent != null) {
            // The return intent travels as the "return_intent" extra for the login screen to read.
            intent.putExtra("return_intent", returnIntent);
        }
        // Rebuilding the stack puts the main TV screen under login, so going back from login lands
        // on the main screen.
        if (rebuildStack) {
            Intent mainIntent = new Intent(context, TvMainActivity.class);
            TaskStackBuilder.create(context)
                    .addNextIntent(mainIntent)
                    .addNextIntent(intent)
                    .startActivities();
        } else {
            context.startActivity(intent);
        }
    }

    public static void displayVersionDialog(Activity activity, PrivirelApplication.UpdateState state) {
        final SharedPreferences prefs = activity.getSharedPreferences("version", Context.MODE_PRIVATE);
        // This is -1 when the prompt was never shown, which makes the elapsed time far larger than
        // any interval and lets the first optional prompt through.
        final long lastShownTime = prefs.getLong("last_shown", -1);

        final long promptIntervalSetting = RemoteConfig.getInstance().getLong("version_prompt_interval");
        // The remote value is in days, at least 1, converted to milliseconds: a setting of 3 gives
        // 3 * 86,400,000 = 259,200,000 ms.
        long promptInterval = Math.max(1, promptIntervalSetting) * 1000 * 60 * 60 * 24;

        // Any state other than AVAILABLE shows the dialog on every call, while AVAILABLE shows it
        // only after the interval has passed; activities that are not FragmentActivity get no
        // dialog.
        if (activity instanceof FragmentActivity
                && (state != PrivirelApplication.UpdateState.AVAILABLE
                || System.currentTimeMillis() - lastShownTime >= promptInterval )) {

            // Only the AVAILABLE state gets a "later" button; for other states the negative text
            // is null.
            TvConfirmationFragment dialog = TvConfirmationFragment.newInstance(
                    R.string.version_check_title,
                    state == PrivirelApplication.UpdateState.AVAILABLE ? R.string.version_check_available : R.string.version_check_forced,
                    state == PrivirelApplication.UpdateState.AVAILABLE ? R.string.version_check_later : null,
                    R.string.version_check_update);
            dialog.setCancelable(false);
            dialog.show((FragmentActivity) activity, new ConfirmationDialog.ConfirmationDialogListener() {
                @Override
                public void onUserConfirmed(Object referenceObj) {
                    // Confirming and canceling both store the current time, which restarts the
                    // interval for the next optional prompt.
                    prefs.edit().putLong("last_shown", System.currentTimeMillis()).apply();
                    StoreUtil.openStore(activity);
                    Analytics.event("Update", "store").send();
                }

                @Override
                public void onUserCanceled() {
                    prefs.edit().putLong("last_shown", System.currentTimeMillis()).apply();
                    Analytics.event("Update", "postpone").send();
                }
            });
            Analytics.event("Update", "view").send();
        }
    }

    public static void showNetworkError(){

    }

    public static boolean isPurchaseActivity(Activity activity) {
        return activity instanceof PurchaseActivity;
    }
    public static void doVersionCheck(Activity activity) {
        PrivirelApplication app = PrivirelApplication.getInstance();

        // Only CURRENT skips the dialog; every other update state is passed on.
        if (app.getUpdateState() != PrivirelApplication.UpdateState.CURRENT) {
            displayVersionDialog(activity, app.getUpdateState());
        }
    }

    public static void displayQuotaWarning(Activity activity, Pair<String, String> messageOverride) {

    }
}
