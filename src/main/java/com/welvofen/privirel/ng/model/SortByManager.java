/*
 * Returns the sort key and sort order at one fixed index. The index is set in the constructor and
 * never changes. Both arrays are read in parallel, so each needs an entry at selectedSortIndex, or
 * the getters throw ArrayIndexOutOfBoundsException.
 */
package com.welvofen.privirel.ng.model;

import privirel.ng.restapi.RestAPI;

public class SortByManager<TSortByType> {

    private TSortByType[] sortBy;
    private RestAPI.SortOrder[] sortOrder;
    private int selectedSortIndex;

    public SortByManager(TSortByType[] sortBy, RestAPI.SortOrder[] sortOrder, int selectedSortIndex) {
        this.sortBy = sortBy;
        this.sortOrder = sortOrder;
        this.selectedSortIndex = selectedSortIndex;
    }

    public TSortByType getSortBy() {
        return sortBy[selectedSortIndex];
    }

    public RestAPI.SortOrder getSortOrder() {
        return sortOrder[selectedSortIndex];
    }

}
