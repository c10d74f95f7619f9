/*
 * A search hit for a catalog item that adds category names, protocols, a Watchable and an external
 * id to the SearchResult fields. The fields are protected so subclasses share them.
 */
package privirel.ng.data;

import privirel.ng.mediamorph.data.Watchable;

/**
 * VodSearchResult extends the SearchResult object and adds catalog item info on top of that
 */
public class VodSearchResult extends SearchResult {

    protected String categoryNames;
    protected String protocols;
    protected Watchable watchableItem;
    /**
     * The id is a boxed Long, so it can be null, and the getter then returns null.
     */
    protected Long externalId;

    public String getCategoryNames() {
        return categoryNames;
    }

    public void setCategoryNames(String categoryNames) {
        this.categoryNames = categoryNames;
    }

    public String getProtocols() {
        return protocols;
    }

    public void setProtocols(String protocols) {
        this.protocols = protocols;
    }

    public Watchable getWatchableItem() {
        return watchableItem;
    }

    public void setWatchableItem(Watchable watchableItem) {
        this.watchableItem = watchableItem;
    }

    public Long getExternalId() {
        return externalId;
    }
}
