/*
 * Provides static getters and setters for single preferences. It uses the private "settings"
 * preferences file, which is a different file from SettingsManager's "SETTINGS" because file names
 * are case-sensitive. Each value is read directly from storage on every call, and setters persist
 * with apply, which writes asynchronously. Missing keys fall back to defaults: true for booleans,
 * null for strings and the caller's value for ints.
 */
package com.welvofen.privirel.ng.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ui.PrivirelApplication;

public class SettingsUtil {

    /**
     * Returns true when the user has never chosen, because getBoolean defaults to true.
     */
    public static boolean isAnalyticsAllowed(Context context) {
        return getBoolean(context, "analytics");
    }

    public static String getLocaleName(Context context) {
        String localeName = getString(context, "locale_name");
        // When the stored value is null or absent, "fi" is returned.
        return localeName != null ? localeName : "fi";
    }

    public static int getTheme(Context context, int defaultThemeId) {
        return getInt(context, "theme", defaultThemeId);
    }

    /**
     * Stores the choice and also pushes it to three analytics libraries. Analytics.optOut takes
     * the inverted flag, so passing enabled=false opts out.
     */
    public static void setAnalyticsAllowed(Context context, boolean enabled) {
        setBoolean(context, "analytics", enabled);
        Analytics.optOut(!enabled);
        PrivirelApplication.getInstance().getFirebaseAnalytics().setAnalyticsCollectionEnabled(enabled);
        com.microsoft.appcenter.analytics.Analytics.setEnabled(enabled);
    }

    public static void setLocaleName(Context context, String localeName) {
        setString(context, "locale_name", localeName);
    }

    /**
     * Sets that current version of onboarding question sequence has been completed
     */
    public static void setOnboardingCompleted(Context context) {
        // Only ever writes true; nothing in this class resets the flag or reads it.
        setBoolean(context, "onboarding_completed", true);
    }

    private static void setBoolean(Context context, String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, true);
    }

    private static boolean getBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defaultValue);
    }

    private static void setString(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private static String getString(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return preferences.getString(key, null);
    }

    private static int getInt(Context context, String key, int defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return preferences.getInt(key, defaultValue);
    }
}
