/*
 * Reads Widevine security and HDCP properties from a short-lived MediaDrm instance and tracks
 * whether L1 playback has failed. The failure flag lives in a static field for the running process
 * and in shared preferences. shouldAttemptWidevineL1Playback checks only the in-memory flag, while
 * shouldDownloadWidevineL1 also needs the stored flag to be false. Both return false when the
 * device is not L1 or its properties cannot be read.
 */
package com.welvofen.privirel.player.drm;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;

import privirel.model.Utility;

public class WidevineUtil {
    private static final String TAG = WidevineUtil.class.getSimpleName();
    private static final String WIDEVINE_SECURITY_LEVEL_PROPERTY = "securityLevel";
    private static final String WIDEVINE_HDCP_LEVEL_PROPERTY = "hdcpLevel";
    private static final String WIDEVINE_MAX_HDCP_LEVEL_PROPERTY = "maxHdcpLevel";

    private static final String WIDEVINE_ENTRY = "WIDEVINE";
    private static final String WIDEVINE_L1_FAILED = "L1_FAILED";
    /**
     * Process-wide and starts false on each launch; it is not loaded from preferences.
     */
    private static boolean widevineL1PlaybackFailed;

    /**
     * Opens a new DRM instance on each call and releases it in finally even on failure; any
     * exception is logged and yields null.
     */
    public static WidevineInfo getWidevineInfo() {
        FrameworkMediaDrm mediaDrm = null;
        try {
            mediaDrm = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
            // Read security level
            String securityLevel = mediaDrm.getPropertyString(WIDEVINE_SECURITY_LEVEL_PROPERTY);

            // Read HDCP levels
            String hdcpLevel = mediaDrm.getPropertyString(WIDEVINE_HDCP_LEVEL_PROPERTY);
            String maxHdcpLevel = mediaDrm.getPropertyString(WIDEVINE_MAX_HDCP_LEVEL_PROPERTY);

            return new WidevineInfo(securityLevel, hdcpLevel, maxHdcpLevel);
        } catch (Exception e) {
            Utility.Log.e(TAG, "getWidevineInfo() failed", e);
            return null;
        } finally {
            // Release
            if (mediaDrm != null) {
                mediaDrm.release();
            }
        }
    }

    /**
     * Updates memory and storage together; calling writeWidevineL1PlaybackFailed alone changes
     * only storage.
     */
    public static void setWidevineL1PlaybackFailed(boolean failed) {
        widevineL1PlaybackFailed = failed;
        writeWidevineL1PlaybackFailed(widevineL1PlaybackFailed);
    }

    public static void writeWidevineL1PlaybackFailed(boolean failed) {
        Utility.Log.d(TAG, "writeWidevineL1PlaybackFailed() " + failed);
        SharedPreferences prefs = PrivirelApplication.getInstance().getApplicationContext().getSharedPreferences(WIDEVINE_ENTRY, Context.MODE_PRIVATE);
        // apply() commits the edit in the background without waiting.
        prefs.edit().putBoolean(WIDEVINE_L1_FAILED, failed).apply();
    }

    public static boolean shouldAttemptWidevineL1Playback() {
        Utility.Log.d(TAG, "shouldAttemptWidevineL1Playback() " + !widevineL1PlaybackFailed);
        WidevineInfo winfo = WidevineUtil.getWidevineInfo();
        // The level is compared case-insensitively, so a reported "L1" matches; a null info or
        // level gives false.
        return (winfo != null && "l1".equalsIgnoreCase(winfo.getWidevineLevel()) && !widevineL1PlaybackFailed);
    }

    public static boolean shouldDownloadWidevineL1() {
        return shouldAttemptWidevineL1Playback() && !readWidevineL1PlaybackFailed();
    }

    private static boolean readWidevineL1PlaybackFailed() {
        Utility.Log.d(TAG, "readWidevineL1PlaybackFailed()");
        SharedPreferences prefs = PrivirelApplication.getInstance().getApplicationContext().getSharedPreferences(WIDEVINE_ENTRY, Context.MODE_PRIVATE);
        return prefs.getBoolean(WIDEVINE_L1_FAILED, false);
    }
}
