package com.welvofen.privirel.ng.model;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import privirel.model.Utility;

/**
 * Opens apps and their pages in the app store.
 */
public class StoreUtil {
    private static final String TAG = "StoreUtil";

    /**
     * Opens this app's page in the store, where an update can be installed.
     */
    public static void openStore(Activity activity) {
        openStorePage(activity, activity.getPackageName());
    }

    /**
     * Starts the app of the package, or opens its store page when it is not installed.
     */
    public static void openAppOrStore(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLeanbackLaunchIntentForPackage(packageName);
        if (intent == null) {
            intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        }
        if (intent == null || !start(context, intent)) {
            openStorePage(context, packageName);
        }
    }

    /**
     * Opens the url in the app of the package, or that app's store page when it can't.
     */
    public static void openCustomUrl(String url, String packageName, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(packageName);
        if (!start(context, intent)) {
            openStorePage(context, packageName);
        }
    }

    private static void openStorePage(Context context, String packageName) {
        if (!start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))) {
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private static boolean start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Utility.Log.w(TAG, "No activity for %s", intent);
            return false;
        }
    }
}
