package privirel.ng.data;

/**
 * A subscription (SVOD) hit.
 */
public class SVodSearchResult extends VodSearchResult {
}
