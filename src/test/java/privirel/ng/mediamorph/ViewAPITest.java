/*
 * Feeds canned view JSON through a FakeServer into ViewAPI's MediaMorphApi and checks two things.
 * First, each block type maps to its class, with an unknown type kept as UnknownBlock. Second, a
 * stripe's linked content loads page by page. VIEW holds five blocks, and page builds one page of
 * a listing with three items in pages of two. Each test gets its own server and API, since JUnit
 * makes a new test instance per method. The second test swaps the server's answer for content/7
 * between pages and counts the requests made.
 */
package privirel.ng.mediamorph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import privirel.ng.mediamorph.data.Block;
import privirel.ng.mediamorph.data.CollapsibleTextBlock;
import privirel.ng.mediamorph.data.Content;
import privirel.ng.mediamorph.data.FilmInformationBlock;
import privirel.ng.mediamorph.data.ItemBlockStyle;
import privirel.ng.mediamorph.data.UnknownBlock;
import privirel.ng.mediamorph.data.ViewDefinition;
import privirel.ng.mediamorph.data.ViewMenuBlock;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableEvent;
import privirel.ng.mediamorph.data.WatchableStripeBlock;
import privirel.ng.restapi.FakeServer;
import privirel.ng.restapi.PrivirelEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewAPITest {

    /**
     * The last block has a type no class is mapped to. The stripe's content link is a template
     * with page and size variables.
     */
    private static final String VIEW = "{\"id\":\"front\",\"_embedded\":{\"blocks\":["
            + "{\"type\":\"watchableStripeBlock\",\"id\":\"s\",\"title\":\"New\",\"itemBlockStyle\":\"LANDSCAPE\","
            + "\"_links\":{\"content\":{\"href\":\"content/7{?page,size}\"}}},"
            + "{\"type\":\"viewMenuBlock\",\"groups\":[{}]},"
            + "{\"type\":\"filmInformationBlock\",\"_links\":{\"content\":{\"href\":\"titles/1\"}}},"
            + "{\"type\":\"collapsibleTextBlock\",\"title\":\"Log in\",\"description\":\"**Go**\"},"
            + "{\"type\":\"futureBlock\",\"id\":\"x\"}]}}";

    /**
     * Every page claims size 2, three elements in total and two pages. Only the page number and
     * the embedded watchables change.
     */
    private static String page(int number, String... watchables) {
        return "{\"_links\":{\"self\":{\"href\":\"content/7\"}},\"page\":{\"size\":2,\"totalElements\":3,"
                + "\"totalPages\":2,\"number\":" + number + "},\"_embedded\":{\"watchables\":["
                + String.join(",", watchables) + "]}}";
    }

    private final FakeServer server = new FakeServer().answer("views/front", VIEW);
    private final MediaMorphApi api = new ViewAPI(PrivirelEnvironment.Production, null, server.client()).getApi();

    @Test
    public void viewDefinitionBlocksParseIntoTheirClasses() {
        ViewDefinition view = api.getView("views/front").blockingGet();
        List<Block> blocks = view.getBlocks().blockingGet();

        // All five blocks survive parsing; the unknown one is not dropped.
        assertEquals(5, blocks.size());
        WatchableStripeBlock stripe = (WatchableStripeBlock) blocks.get(0);
        assertEquals("New", stripe.getTitle());
        assertEquals(ItemBlockStyle.LANDSCAPE, stripe.getItemBlockStyle());
        assertEquals("watchableStripeBlock", stripe.getType());
        assertEquals(1, ((ViewMenuBlock) blocks.get(1)).getGroups().size());
        assertEquals("titles/1", ((FilmInformationBlock) blocks.get(2)).getWatchable().getLink().getHref());
        assertEquals("**Go**", ((CollapsibleTextBlock) blocks.get(3)).getDescription());
        assertTrue(blocks.get(4) instanceof UnknownBlock);
        assertEquals("futureBlock", blocks.get(4).getType());
    }

    @Test
    public void linkedContentIsFetchedAndPaged() {
        // Type names are given in mixed case: "EVENT" must still map to WatchableEvent, while
        // "film" is kept as written.
        server.answer("content/7", page(0, "{\"id\":\"a\",\"type\":\"film\"}", "{\"id\":\"b\",\"type\":\"EVENT\"}"));
        WatchableStripeBlock stripe = (WatchableStripeBlock) api.getView("views/front").blockingGet()
                .getBlocks().blockingGet().get(0);

        Content content = stripe.getContent().blockingGet();
        // The first item of the pair holds the accumulated list. The filter waits past any empty
        // emission.
        Pair<List<Watchable>, List<Watchable>> first = content.fetchAndObserveData()
                .filter(p -> !p.getFirst().isEmpty()).timeout(5, TimeUnit.SECONDS).blockingFirst();
        assertEquals("b", first.getSecond().get(1).getId());
        assertTrue(first.getSecond().get(1) instanceof WatchableEvent);
        assertEquals("film", first.getSecond().get(0).getType());

        server.answer("content/7", page(1, "{\"id\":\"c\",\"type\":\"episode\"}"));
        content.loadNextPage();
        Pair<List<Watchable>, List<Watchable>> all = content.fetchAndObserveData()
                .filter(p -> p.getFirst().size() == 3).timeout(5, TimeUnit.SECONDS).blockingFirst();
        assertEquals("c", all.getFirst().get(2).getId());
        // The link template is expanded with the page size of 2 and the next page number, 1.
        assertTrue(server.requests.get(server.requests.size() - 1).contains("content/7?size=2&page=1"));
        // Page 1 is the last of two pages, so this call sends nothing. The count stays at 3: the
        // view, page 0 and page 1.
        content.loadNextPage();
        assertEquals(3, server.requests.size());
    }
}
