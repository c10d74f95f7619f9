package com.welvofen.privirel.ng.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;

import org.greenrobot.eventbus.EventBus;

/**
 * This class is responsible for feedback prompt data stored in shared preferences.
 */

public class FeedbackManager {

    private Context context;
    private boolean sessionSuccessful = false;

    public static class SessionSuccessfulEvent {

        final boolean sessionSuccessful;

        private SessionSuccessfulEvent(boolean sessionSuccessful) {
            this.sessionSuccessful = sessionSuccessful;
        }
    }

    public FeedbackManager(Context context) {
        this.context = context;
    }

    public boolean isSessionSuccessful() {
        return sessionSuccessful;
    }

    public void setSessionSuccessful(boolean sessionSuccessful) {
        // The event is posted only when the value actually changes, so setting the same value
        // again posts nothing.
        if (this.sessionSuccessful != sessionSuccessful) {
            this.sessionSuccessful = sessionSuccessful;
            EventBus.getDefault().post(new SessionSuccessfulEvent(sessionSuccessful));
        }
    }

    /**
     * Checks if shared preferences has session count data or not.
     * If it lacks the data, reset all data as if prompt was just shown for the first time.
     */
    public void init() {
        SharedPreferences pref = context.getSharedPreferences("feedback", Context.MODE_PRIVATE);
        // A missing "session_count" is treated as a first run. reset() then writes a baseline, and
        // that counts as one prompt display.
        if (!pref.contains("session_count")) {
            reset();
        }
    }

    /**
     * Writes fresh feedback data which uses the assumption that the prompt was just shown
     * for the user.
     */
    public void reset() {
        reset(false);
    }

    /**
     * Writes fresh feedback data.
     * @param userSentFeedback if true, it is assumed that ongoing reset was because
     *                         user has just sent feedback.
     */
    public void reset(boolean userSentFeedback) {
        SharedPreferences pref = context.getSharedPreferences("feedback", Context.MODE_PRIVATE);
        // The default of -1 makes the first reset store a display count of 0.
        final int promptDisplayCount = pref.getInt("prompt_display_count", -1);
        SharedPreferences.Editor edit = pref.edit();
        final long currentTimestamp = System.currentTimeMillis();
        edit.putLong("prompt_displayed_timestamp", currentTimestamp);
        // This stores the launch count at the time of the reset. Later session differences are
        // measured from it.
        edit.putInt("session_count", AnalyticsHelpers.getLaunchCount(context));
        edit.putInt("prompt_display_count", promptDisplayCount + 1);

        if (userSentFeedback) {
            edit.putLong("user_sent_feedback_timestamp", currentTimestamp);
        }

        edit.apply();
    }

    /**
     * Checks feedback data and returns true based on conditions, between sessions count,
     * days of absence and whether the session was successful or not.
     * @return information if prompt should be shown or not.
     */
    public boolean shouldShowFeedbackPrompt() {
        SharedPreferences pref = context.getSharedPreferences("feedback", Context.MODE_PRIVATE);
        if (!pref.contains("session_count")) {
            reset();
        }

        final RemoteConfig rc = RemoteConfig.getInstance();
        final long minSessionsBetweenPrompts = rc.getLong("min_sessions_between_feedback_prompt");
        final long minDaysBetweenPrompts = rc.getLong("min_days_between_feedback_prompt");
        final long minDaysBetweenPromptsForUserWhoResponded = rc.getLong("min_days_between_feedback_prompt_for_user_who_responded");

        // All four conditions must hold. Evaluation short-circuits, so the preference reads are
        // skipped when the session was not successful.
        return isSessionSuccessful()
            && getSessionsSinceLastFeedbackPrompt(pref) >= minSessionsBetweenPrompts
            && getDaysSinceLastFeedbackPrompt(pref) >= minDaysBetweenPrompts
            && getDaysSinceUserSentFeedback(pref) >= minDaysBetweenPromptsForUserWhoResponded
        ;
    }

    private long getSessionsSinceLastFeedbackPrompt(SharedPreferences pref) {
        final int sessionCount = AnalyticsHelpers.getLaunchCount(context);
        // A missing key defaults to the current launch count, which gives 0 sessions.
        final int sessionLastTimestamp = pref.getInt("session_count", sessionCount);
        return sessionCount - sessionLastTimestamp;
    }

    private int getDaysSinceLastFeedbackPrompt(SharedPreferences pref) {
        final long promptLastTimestamp = pref.getLong("prompt_displayed_timestamp", System.currentTimeMillis());

        // Integer division gives whole days, so 36 hours since the prompt counts as 1. A missing
        // timestamp defaults to now and gives 0.
        return (int) ((System.currentTimeMillis()-promptLastTimestamp) / (1000 * 60 * 60 * 24));
    }

    private int getDaysSinceUserSentFeedback(SharedPreferences pref) {
        // The default 0 counts from the epoch, so a user who never sent feedback gets a day count
        // in the tens of thousands.
        final long userSentFeedbackLastTimestamp = pref.getLong("user_sent_feedback_timestamp", 0);
        return (int) ((System.currentTimeMillis()-userSentFeedbackLastTimestamp) / (1000 * 60 * 60 * 24));
    }
}
