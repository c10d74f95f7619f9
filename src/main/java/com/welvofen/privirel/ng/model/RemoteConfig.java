package com.welvofen.privirel.ng.model;

import com.welvofen.privirel.tv.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import org.greenrobot.eventbus.EventBus;

import privirel.model.Utility;

public class RemoteConfig {

    private static final String TAG = "RemoteConfig";

    private static RemoteConfig instance;

    private FirebaseRemoteConfig firebaseRemoteConfig;

    /**
     * Created lazily on first call.
     */
    public static RemoteConfig getInstance() {
        if (instance == null) {
            instance = new RemoteConfig();
        }
        return instance;
    }

    private RemoteConfig() {
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Values from this XML are returned until a fetched config has been activated.
        firebaseRemoteConfig.setDefaultsAsync(R.xml.firebase_remote_config_defaults);

        FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        firebaseRemoteConfig.setConfigSettingsAsync(remoteConfigSettings);
    }

    public void loadRemoteConfig() {
        loadRemoteConfig(false);
    }

    // Fetches the config and activates it on success.
    // Do not call this in a loop, or you risk getting throttled by the backend!
    public void loadRemoteConfig(boolean forceImmediately) {
        long cacheExpiration;

        if (forceImmediately) {
            // Firebase takes this in seconds: cached values older than 1 s are fetched again.
            cacheExpiration = 1;
        } else {
            // Fetch config from network every 12 hours
            cacheExpiration = 60 * 60 * 12;
        }

        firebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Utility.Log.d(TAG, "Remote config fetch succeeded, activating new config");
                firebaseRemoteConfig.activate().addOnCompleteListener(activateTask -> {
                    // Notify listeners that the config has been changed, so they can act if the new config values
                    EventBus.getDefault().post(new RemoteConfigChangedEvent());
                });
            } else {
                Utility.Log.d(TAG, "Remote config fetch failed");
            }
        });
    }

    public static class RemoteConfigChangedEvent {

    }

    /**
     * Return the active values, or the XML defaults for keys never fetched.
     */
    public boolean getBoolean(String key) { return firebaseRemoteConfig.getBoolean(key); }
    public long getLong(String key) { return firebaseRemoteConfig.getLong(key); }
    public String getString(String key) { return firebaseRemoteConfig.getString(key); }
}
