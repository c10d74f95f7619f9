/*
 * Checks when FeedbackManager.shouldShowFeedbackPrompt opens. Sessions are counted by calling
 * AnalyticsHelpers.getExperienceLevel, and elapsed days are simulated by writing past timestamps
 * into the feedback preferences. Before each test, setUp waits until remote config holds the
 * session limit of 5, so the rule's limits are known.
 */
package com.welvofen.privirel.ng.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvofen.privirel.TestApp;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ui.PrivirelApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedbackManagerTest {
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24 * 3600_000L;

    private PrivirelApplication app;
    private FeedbackManager feedback;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = (PrivirelApplication) RuntimeEnvironment.getApplication();
        feedback = app.getFeedbackManager();
        prefs = app.getSharedPreferences("feedback", Context.MODE_PRIVATE);
        // The rule's limits are the remote config defaults: 5 sessions, 30 days, 90 days.
        TestApp.until(() -> RemoteConfig.getInstance().getLong("min_sessions_between_feedback_prompt") == 5);
    }

    /**
     * Each call is taken as one session; sessions(5) meets the limit of 5.
     */
    private void sessions(int count) {
        for (int i = 0; i < count; i++) {
            AnalyticsHelpers.getExperienceLevel(app);
        }
    }

    private void daysAgo(String key, long days) {
        // Stores now minus the given days; for 30 that is now minus 2,592,000,000 ms. commit
        // writes synchronously, so the next check reads it.
        prefs.edit().putLong(key, System.currentTimeMillis() - days * DAY).commit();
    }

    @Test
    public void promptOpensOnlyAfterItsSessionsAndDays() {
        feedback.setSessionSuccessful(true);
        assertFalse(feedback.shouldShowFeedbackPrompt());

        sessions(5);
        // Five sessions alone don't open the prompt.
        assertFalse(feedback.shouldShowFeedbackPrompt());

        daysAgo("prompt_displayed_timestamp", 30);
        assertTrue(feedback.shouldShowFeedbackPrompt());

        feedback.setSessionSuccessful(false);
        // An unsuccessful session closes the prompt again, even with every limit met.
        assertFalse(feedback.shouldShowFeedbackPrompt());
    }

    @Test
    public void aUserWhoAnsweredWaitsNinetyDays() {
        feedback.setSessionSuccessful(true);
        feedback.reset(true);
        sessions(5);
        daysAgo("prompt_displayed_timestamp", 60);
        daysAgo("user_sent_feedback_timestamp", 60);
        // The display 60 days back clears the 30-day limit, but feedback sent 60 days back is
        // still inside the 90-day wait.
        assertFalse(feedback.shouldShowFeedbackPrompt());

        daysAgo("user_sent_feedback_timestamp", 90);
        assertTrue(feedback.shouldShowFeedbackPrompt());
    }
}
