/*
 * Holds user preferences as a plain object that SettingsManager turns into JSON and back with
 * Gson. Field initializers and the no-argument constructor supply the defaults. Gson uses that
 * constructor, so a stored JSON string without a field keeps that field's default.
 */
package com.welvofen.privirel.ng.model;

import android.content.pm.ActivityInfo;

import privirel.ng.restapi.PrivirelEnvironment;

public class Settings {
    private boolean shouldShowWatchWhileRecordingDialog = true;
    private PrivirelEnvironment serverEnvironment = PrivirelEnvironment.Production;
    private boolean showAllLiveChannels = true;
    /**
     * Has a getter but no setter here, so it changes only through stored JSON. The reminder code
     * multiplies it by 1000, so it is a count of seconds.
     */
    private int reminderAlarmOffset = 0;
    private long[] openedProgramLibraries = new long[0];
    private int lockedOrientation;

    private String preferredSubtitleLanguage;
    private String preferredAudioTrackLanguage;
    private boolean preferredMultichannelAudio;

    /**
     * Leaves both language preferences null and sets lockedOrientation to the platform's
     * SCREEN_ORIENTATION_USER constant.
     */
    public Settings() {
        this.shouldShowWatchWhileRecordingDialog = true;
        this.lockedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
        this.preferredMultichannelAudio = false;
    }

    public PrivirelEnvironment getServerEnvironment() { return serverEnvironment; }
    public void setServerEnvironment(PrivirelEnvironment serverEnvironment) { this.serverEnvironment = serverEnvironment; }
    public int getReminderAlarmOffset() { return this.reminderAlarmOffset; }

    public String getPreferredSubtitleLanguage() { return preferredSubtitleLanguage; }
    public void setPreferredSubtitleLanguage(String preferredSubtitleLanguage) { this.preferredSubtitleLanguage = preferredSubtitleLanguage; }

    public String getPreferredAudioTrackLanguage() { return preferredAudioTrackLanguage; }
    public void setPreferredAudioTrackLanguage(String preferredAudioTrackLanguage) { this.preferredAudioTrackLanguage = preferredAudioTrackLanguage; }

    public boolean isPreferredMultichannelAudio() { return preferredMultichannelAudio; }
    public void setPreferredMultichannelAudio(boolean preferredMultichannelAudio) { this.preferredMultichannelAudio = preferredMultichannelAudio; }
}
