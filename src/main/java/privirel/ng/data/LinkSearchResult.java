package privirel.ng.data;

/**
 * A link hit.
 */
public class LinkSearchResult extends SearchResult {
}
