package privirel.ng.data;

/**
 * A pay TV hit.
 */
public class PayTvSearchResult extends SearchResult {
}
