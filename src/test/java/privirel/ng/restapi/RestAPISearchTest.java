/*
 * A Robolectric test that feeds RestAPI a canned search response through FakeServer and checks
 * that the epg and tvod hits land under their own result types, with their type-specific fields
 * and total counts.
 */
package privirel.ng.restapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import privirel.ng.data.ProgramSearchResult;
import privirel.ng.data.SearchQueryResults;
import privirel.ng.data.SearchResult;
import privirel.ng.data.SearchResult.SearchResultType;
import privirel.ng.data.TVodSearchResult;

@RunWith(RobolectricTestRunner.class)
public class RestAPISearchTest {

    @Test
    public void searchResponseSplitsIntoItsResultTypes() throws Exception {
        FakeServer server = new FakeServer().answer("rest/search/query", "{\"results\":{"
                + "\"epg\":{\"searchHits\":[{\"id\":11,\"title\":\"News\",\"duration\":1800,\"channelId\":3}],\"totalHitCount\":5},"
                + "\"tvod\":{\"searchHits\":[{\"id\":12,\"title\":\"Film\",\"price\":\"4,99 €\"}],\"totalHitCount\":1}}}");
        // The test relies on RestAPI sending its requests through server.client(), so that the
        // interceptor answers them and records their URLs.
        RestAPI api = new RestAPI(RuntimeEnvironment.getApplication(), PrivirelEnvironment.Production, null, server.client());

        SearchQueryResults results = FakeServer.await(api.search("news",
                new SearchResultType[]{SearchResultType.epg, SearchResultType.tvod}, false, 0, 50, false, null, null, null));

        SearchResult[] epg = results.getSearchResultsOfType(SearchResultType.epg);
        assertEquals(3, ((ProgramSearchResult) epg[0]).getChannelId());
        assertEquals("News", epg[0].getTitle());
        // The count comes from totalHitCount (5), not from the one hit in the array.
        assertEquals(5, results.getSearchResultCountOfType(SearchResultType.epg));
        SearchResult[] tvod = results.getSearchResultsOfType(SearchResultType.tvod);
        assertEquals("4,99 €", ((TVodSearchResult) tvod[0]).getPrice());
        assertEquals(12, tvod[0].getId());
        // A type absent from the response gives null hits and a zero count, not an empty array.
        assertNull(results.getSearchResultsOfType(SearchResultType.recording));
        assertEquals(0, results.getSearchResultCountOfType(SearchResultType.recording));
        // The requested types go out comma-joined, URL-encoded as %2C, in the array's order.
        assertTrue(server.requests.get(0).contains("target=epg%2Ctvod"));
    }
}
