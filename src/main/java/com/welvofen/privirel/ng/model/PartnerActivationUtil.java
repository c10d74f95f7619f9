package com.welvofen.privirel.ng.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * Utility functions for handling partner activation info in preferences.
 */

public class PartnerActivationUtil {

    /**
     * Clear the information that has been stored about which partner services have been
     * activated.
     *
     * @param context the context to use for preferences access.
     */
    public static void clearDismissData(Context context) {
        final String PREF_FILE_NAME = "activated";
        // deleteSharedPreferences exists only from API 24. Older versions can only empty the file,
        // which stays on disk.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.deleteSharedPreferences(PREF_FILE_NAME);
        } else {
            SharedPreferences sp = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
            sp.edit().clear().apply();
        }
    }

}
