package com.welvofen.privirel;

/**
 * Build settings of the app.
 */
public final class BuildConfig {
    /**
     * The Google Cloud project number that Play Integrity tokens are requested for; null when the
     * build names none, and the request then goes without it.
     */
    public static final String GOOGLE_CLOUD_PROJECT_NUMBER = null;
}
