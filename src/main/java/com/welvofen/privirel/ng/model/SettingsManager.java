/*
 * Loads and saves Settings and ApplicationSettings as Gson JSON strings. Both live in the private
 * "SETTINGS" preferences file, under the keys "SETTINGS" and "APPLICATION_SETTINGS". The
 * constructor reads both once. After that, getSettings serves the cached object, and saveSettings
 * replaces the cache and the stored copy together.
 */
package com.welvofen.privirel.ng.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import privirel.model.Utility;

public class SettingsManager {
    public final static String TAG = "SettingsManager";

    private Context context;
    private ApplicationSettings applicationSettings;
    private Settings settings;

    public SettingsManager(Context context) {
        this.context = context;
        this.settings = loadSettings();
        this.applicationSettings = loadApplicationSettings();
    }

    /**
     * Falls back to a fresh default Settings when loading returned null, which happens when the
     * key is absent, its value is null or parsing failed. Callers therefore never receive null.
     * The default is not written to storage until saveSettings is called.
     */
    public Settings getSettings() {
        if (settings == null) {
            settings = new Settings();
        }
        return settings;
    }

    /**
     * Any parse exception is logged and swallowed, so corrupt JSON behaves exactly like missing
     * settings.
     */
    private Settings loadSettings() {
        Settings settings = null;
        SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        if (preferences.contains("SETTINGS")) {
            String settingsString = preferences.getString("SETTINGS", null);
            if (settingsString != null) {
                try {
                    Gson gson = new GsonBuilder().create();
                    settings = gson.fromJson(settingsString, Settings.class);
                } catch (Exception e) {
                    Utility.Log.e(TAG, "SettingsManager: error loading settings", e);
                }
            }
        }
        return settings;
    }

    private ApplicationSettings loadApplicationSettings() {
        ApplicationSettings settings = null;
        SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        if (preferences.contains("APPLICATION_SETTINGS")) {
            String settingsString = preferences.getString("APPLICATION_SETTINGS", null);
            if (settingsString != null) {
                try {
                    Gson gson = new GsonBuilder().create();
                    settings = gson.fromJson(settingsString, ApplicationSettings.class);
                } catch (Exception e) {
                    Utility.Log.e(TAG, "SettingsManager: error loading application settings", e);
                }
            }
        }
        return settings;
    }

    /**
     * Passing null removes the stored key and clears the cache, so the next getSettings returns
     * new defaults. commit writes synchronously, unlike the apply used elsewhere, so the data is
     * on disk when this method returns.
     */
    public void saveSettings(Settings settings) {
        this.settings = settings;
        SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        if (settings != null) {
            Gson gson = new GsonBuilder().create();
            edit.putString("SETTINGS", gson.toJson(settings));
        } else {
            edit.remove("SETTINGS");
        }
        edit.commit();
    }

    public void clearSettings() {
        saveSettings(null);
    }
}
