/*
 * Checks two helpers of Utility on small fixed inputs: URI query parameter removal and name prefix
 * stripping.
 */
package privirel.model;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void removingPagingParametersKeepsTheHostPortAndTheOtherParameters() {
        // page and size are removed wherever they sit in the query, while scheme, host, port, path
        // and sort stay in place.
        Uri uri = Uri.parse("http://127.0.0.1:8080/view/V5/collections/rentals?size=20&sort=name&page=2");

        assertEquals("http://127.0.0.1:8080/view/V5/collections/rentals?sort=name",
                Utility.removeUriQueryParameters(uri, "page", "size").toString());
    }

    @Test
    public void aNameThatIsOnlyThePrefixStripsToAnEmptyName() {
        // A name that is nothing but the prefix, colon included, strips to an empty string.
        assertEquals("", Utility.stripNamePrefix("Elokuva:"));
    }
}
