package privirel.ng.data;

/**
 * One search hit. The subclasses add what each result type carries.
 */
public abstract class SearchResult {

    /**
     * The sections of a search response; the names are sent as the search targets.
     */
    public enum SearchResultType {
        epg, recording, tvod, evv, svod, cmore, paytv, links, play, events, hbo
    }

    protected long id;
    protected String title;
    protected String description;
    /**
     * In seconds.
     */
    protected long duration;
    protected String imageUrl;
    protected boolean protectedItem;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
