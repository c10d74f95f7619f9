package com.welvofen.privirel.ng.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import privirel.model.Utility;

/**
 * Opens other apps and their pages in the app store.
 */
public class StoreUtil {
    private static final String TAG = StoreUtil.class.getSimpleName();

    /**
     * The store page of this app.
     */
    public static void openStore(Context context) {
        openStorePage(context, context.getPackageName());
    }

    /**
     * Starts the app of the package, or opens its store page when it is not installed.
     */
    public static void openAppOrStore(Context context, String packageName) {
        Intent launch = context.getPackageManager().getLeanbackLaunchIntentForPackage(packageName);
        if (launch == null) {
            launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        }
        if (launch == null || !start(context, launch)) {
            openStorePage(context, packageName);
        }
    }

    /**
     * Opens the address in the app of the package, or that app's store page when it can't.
     */
    public static void openCustomUrl(String url, String packageName, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(packageName);
        if (!start(context, intent)) {
            openStorePage(context, packageName);
        }
    }

    private static void openStorePage(Context context, String packageName) {
        if (!start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))) {
            Utility.Log.e(TAG, "No store to open " + packageName + " in");
        }
    }

    private static boolean start(Context context, Intent intent) {
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
