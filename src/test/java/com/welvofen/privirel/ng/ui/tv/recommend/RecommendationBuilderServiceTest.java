/*
 * Runs the recommendation job, with id 2479, through the host job stub and checks what it writes
 * into the TV provider. The first run fills one channel with six preview programmes in the
 * collection's order. A second run the same day leaves the rows untouched. After the stored
 * last_run is moved back 25 hours, a run replaces every preview with new rows. column reads one
 * column of a provider table in row order and is the only way the test inspects results.
 */
package com.welvofen.privirel.ng.ui.tv.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;

import com.welvofen.privirel.TestApp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import stubhost.HostJobs;
import stubhost.HostProviders;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class RecommendationBuilderServiceTest {

    @BeforeClass
    public static void startServer() {
        StubServers.start();
    }

    @Test
    public void dailyJobWritesTheRecommendedWatchablesAsPreviewsOncePerDay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostProviders.install();
        // A device has been up a while when the app runs (Robolectric's clock starts at boot).
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        TestApp.online();
        RecommendationUtil.installRecommendationsService(app);

        // run reports whether the job asked to be rescheduled. The first run must finish without
        // asking.
        assertFalse("rescheduled", HostJobs.run(2479));
        // The films collection of view atvrecommend, in its order.
        assertEquals(Arrays.asList("Pohjoinen tuuli", "Kaupungin valot", "Jäämeren kutsu", "Kesäyön valssi", "Tukholman yö", "Pohjolan poliisit"),
                column(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_TITLE));
        // The channel id is kept in the "channel" preferences, and every preview row must point at
        // that id.
        long channelId = app.getSharedPreferences("channel", Context.MODE_PRIVATE).getLong("channel_id", -1);
        assertEquals(Collections.nCopies(6, String.valueOf(channelId)),
                column(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_CHANNEL_ID));
        assertEquals(Collections.singletonList("Suositukset"),
                column(TvContract.Channels.CONTENT_URI, TvContract.Channels.COLUMN_DISPLAY_NAME));
        List<String> firstIds = column(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms._ID);

        // The same day: the job writes nothing (its empty result ends as a failure, so the scheduler retries).
        HostJobs.run(2479);
        // Equal id lists mean no row was deleted or reinserted on the second run.
        assertEquals(firstIds, column(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms._ID));

        // A day later the previews are replaced.
        SharedPreferences prefs = app.getSharedPreferences("channel", Context.MODE_PRIVATE);
        // Backdating last_run by 25 hours puts it more than a day ago, so the next run counts as a
        // new day.
        prefs.edit().putLong("last_run", System.currentTimeMillis() - Duration.ofHours(25).toMillis()).apply();
        assertFalse(HostJobs.run(2479));
        List<String> nextIds = column(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms._ID);
        assertEquals(6, nextIds.size());
        // Disjoint ids show the old previews were deleted and new rows inserted, not updated in
        // place.
        assertTrue(Collections.disjoint(firstIds, nextIds));
    }

    /**
     * getString(0) works because the projection holds only the requested column.
     */
    private static List<String> column(Uri table, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(table, new String[]{column}, null, null, null)) {
            while (cursor.moveToNext()) values.add(cursor.getString(0));
        }
        return values;
    }
}
