/*
 * Receives a multi-category search response from Gson. Each top-level JSON key (epg, recording,
 * tvod and so on) fills one Results block that holds a hits array and a total count. The two
 * getters map a SearchResultType to its block and return that block's hits or count. Some
 * categories share an element type: epg and play hold ProgramSearchResult, svod and hbo hold
 * SVodSearchResult, and evv and cmore hold VodSearchResult.
 */
package privirel.ng.data;

import com.google.gson.annotations.SerializedName;

/**
 * Represents deserialized search query results
 *
 */
public class SearchQueryResults {

    /**
     * A key missing from the JSON leaves its field null, which both getters treat as no results
     * for that type.
     */
    @SerializedName("epg")
    private Results<ProgramSearchResult> programSearchResults;

    @SerializedName("recording")
    private Results<RecordingSearchResult> recordingSearchResults;

    @SerializedName("tvod")
    private Results<TVodSearchResult> tVodSearchResults;

    @SerializedName("evv")
    private Results<VodSearchResult> evvSearchResults;

    @SerializedName("svod")
    private Results<SVodSearchResult> sVodSearchResults;

    @SerializedName("hbo")
    private Results<SVodSearchResult> hboSearchResults;

    @SerializedName("cmore")
    private Results<VodSearchResult> cmoreSearchResults;

    @SerializedName("paytv")
    private Results<PayTvSearchResult> payTvSearchResults;

    @SerializedName("links")
    private Results<LinkSearchResult> linkSearchResults;

    @SerializedName("events")
    private Results<EventSearchResult> eventSearchResultResults;

    @SerializedName("play")
    private Results<ProgramSearchResult> playSearchResults;

    public SearchQueryResults() {
    }

    /**
     * Returns requested search results by search result type
     *
     * @param resultType corresponding search result type
     * @return an array of search results according to type
     */

    public SearchResult[] getSearchResultsOfType(SearchResult.SearchResultType resultType) {

        // Each type is checked in turn, and the first match whose block is present returns. A
        // matching type with a null block falls through every later check to the final null. A
        // null resultType matches nothing, because equals on an enum constant returns false for
        // null.
        if (SearchResult.SearchResultType.epg.equals(resultType) && programSearchResults != null) {
            // This returns the array Gson built, so changes the caller makes to it show in later
            // calls. The array can itself be null if the block lacked a hits key.
            return programSearchResults.searchHits;
        }

        if (SearchResult.SearchResultType.recording.equals(resultType) && recordingSearchResults != null) {
            return recordingSearchResults.searchHits;
        }

        if (SearchResult.SearchResultType.tvod.equals(resultType) && tVodSearchResults != null) {
            return tVodSearchResults.searchHits;
        }

        if (SearchResult.SearchResultType.evv.equals(resultType) && evvSearchResults != null) {
            return evvSearchResults.searchHits;
        }

        if (SearchResult.SearchResultType.svod.equals(resultType) && sVodSearchResults != null) {
            return sVodSearchResults.searchHits;
        }

        if (SearchResult.SearchResultType.cmore.equals(resultType) && cmoreSearchResults != null) {
            return cmoreSearchResults.searchHits;
        }

        if (SearchResult.SearchResultType.paytv.equals(resultType) && payTvSearchResults != null) {
            return payTvSearchResults.searchHits;
        }

        if (SearchResult.SearchResultType.links.equals(resultType) && linkSearchResults != null) {
            return linkSearchResults.searchHits;
        }

        if (SearchResult.SearchResultType.play.equals(resultType) && playSearchResults != null) {
            return playSearchResults.searchHits;
        }

        if (SearchResult.SearchResultType.events.equals(resultType) && eventSearchResultResults != null) {
            return eventSearchResultResults.searchHits;
        }

        if (SearchResult.SearchResultType.hbo.equals(resultType) && hboSearchResults != null) {
            return hboSearchResults.searchHits;
        }

        // This is reached for a null argument, for a type with no block in the response, or for a
        // type handled by none of the checks above, so callers must check for null.
        return null;
    }


    /**
     * Returns total hit count requested search results by search result type.
     *
     * @param resultType corresponding search result type
     * @return total hit count of the search results
     */

    public int getSearchResultCountOfType(SearchResult.SearchResultType resultType) {

        // The count is read from its own field in the response, and nothing here ties it to the
        // length of the hits array.
        if (SearchResult.SearchResultType.epg.equals(resultType) && programSearchResults != null) {
            return programSearchResults.totalHitCount;
        }

        if (SearchResult.SearchResultType.recording.equals(resultType) && recordingSearchResults != null) {
            return recordingSearchResults.totalHitCount;
        }

        if (SearchResult.SearchResultType.tvod.equals(resultType) && tVodSearchResults != null) {
            return tVodSearchResults.totalHitCount;
        }

        if (SearchResult.SearchResultType.evv.equals(resultType) && evvSearchResults != null) {
            return evvSearchResults.totalHitCount;
        }

        if (SearchResult.SearchResultType.svod.equals(resultType) && sVodSearchResults != null) {
            return sVodSearchResults.totalHitCount;
        }

        if (SearchResult.SearchResultType.cmore.equals(resultType) && cmoreSearchResults != null) {
            return cmoreSearchResults.totalHitCount;
        }

        if (SearchResult.SearchResultType.paytv.equals(resultType) && payTvSearchResults != null) {
            return payTvSearchResults.totalHitCount;
        }

        if (SearchResult.SearchResultType.links.equals(resultType) && linkSearchResults != null) {
            return linkSearchResults.totalHitCount;
        }

        if (SearchResult.SearchResultType.play.equals(resultType) && playSearchResults != null) {
            return playSearchResults.totalHitCount;
        }

        if (SearchResult.SearchResultType.events.equals(resultType) && eventSearchResultResults != null) {
            return eventSearchResultResults.totalHitCount;
        }

        if (SearchResult.SearchResultType.hbo.equals(resultType) && hboSearchResults != null) {
            return hboSearchResults.totalHitCount;
        }


        // An absent block gives 0, which looks the same as a block that reports zero hits.
        return 0;
    }

    /**
     * Instances of the class used for storing search results with a generic type
     */

    private static class Results<T> {

        /**
         * There is no annotation, so Gson's default naming maps the JSON keys searchHits and
         * totalHitCount to these fields. The element type comes from the generic type of the
         * declaring field.
         */
        private T[] searchHits;
        private int totalHitCount;

    }

}
