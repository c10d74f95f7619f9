/*
 * Queries the app's search suggestion provider through the content resolver, as the system search
 * does, and checks the rows it returns for a rental title, a recording and a text with no match.
 * suggestions runs the query on a CompletableFuture thread and waits for it through TestApp.until.
 * Each cursor row is flattened into one string so a single regular expression can check title,
 * intent data and price together.
 */
package com.welvofen.privirel.ng.ui.tv.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import com.welvofen.privirel.TestApp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubhost.HostProviders;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SearchResultProviderTest {

    @BeforeClass
    public static void startServer() {
        StubServers.start();
    }

    /**
     * Runs before each test, so every query is made logged in and online with the host providers
     * installed.
     */
    @Before
    public void setUp() throws Exception {
        HostProviders.install();
        TestApp.online();
        TestApp.login("user1", "pass1");
    }

    /**
     * The system's search asks on a binder thread, as the searchable configuration says: the suggestion path and the
     * typed text as the selection's argument. Each row is read as "title|intent data|rental price".
     */
    private static List<String> suggestions(String query) {
        // The suggest path of the search authority, with the row limit passed as a query
        // parameter.
        Uri uri = Uri.parse("content://com.welvofen.privirel.tv/search/" + SearchManager.SUGGEST_URI_PATH_QUERY + "?limit=10");
        CompletableFuture<List<String>> rows = CompletableFuture.supplyAsync(() -> {
            List<String> out = new ArrayList<>();
            try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                    .query(uri, null, " ?", new String[]{query}, null)) {
                while (cursor.moveToNext()) {
                    out.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + "|"
                            + cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)) + "|"
                            + cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_RENTAL_PRICE)));
                }
            }
            return out;
        });
        // The calling thread waits through TestApp.until rather than join alone, and join only
        // collects the finished result.
        TestApp.until(rows::isDone);
        return rows.join();
    }

    @Test
    public void aQueryGivesARowPerRentalAndRecordingMatchAndNoneWithoutMatches() {
        List<String> rows = suggestions("pohjo");
        assertEquals(1, rows.size());
        // A rental row has a watchable intent URI ending in "f" and digits, and a price with a
        // comma decimal and a euro sign, for example "3,99 €".
        assertTrue(rows.get(0), rows.get(0).matches("Pohjoinen tuuli\\|[a-z-]+://watchable/f\\d+\\|\\d+,\\d\\d €"));

        rows = suggestions("tähtien");
        assertEquals(1, rows.size());
        // A recording has no rental price. getString gives null and the concatenation shows it as
        // "null".
        assertTrue(rows.get(0), rows.get(0).matches("Tähtien sota-aika\\|[a-z-]+://tallenteet/\\d+\\|null"));

        assertEquals(0, suggestions("no such title").size());
    }
}
