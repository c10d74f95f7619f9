/*
 * Extends SearchResult with a string id, a scrambled flag and a watchable event, exposed through
 * getters only.
 */
package privirel.ng.data;

import privirel.ng.mediamorph.data.WatchableEvent;

public class EventSearchResult extends SearchResult {
    private String idAsString;
    private boolean scrambled;

    private WatchableEvent watchableEvent;

    public WatchableEvent getWatchableEvent() { return watchableEvent; }
    public boolean isScrambled() { return scrambled; }
    public String getIdAsString() { return idAsString; }
}
