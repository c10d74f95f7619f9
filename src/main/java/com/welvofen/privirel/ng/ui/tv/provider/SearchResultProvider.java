/*
 * Answers system search-suggestion queries with live results from the REST search API, as a
 * ContentProvider that supports reads only. query checks the URI, reads an optional limit and the
 * search text, and runs a search over the configured result types. It then wraps recording and VOD
 * results in converters, drops duplicates, and builds a SearchResultCursor, blocking the calling
 * thread until the request finishes. The converters map suggestion column names to the image,
 * title, description, deep link, duration and year. Insert, delete and update change nothing.
 */
package com.welvofen.privirel.ng.ui.tv.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.welvofen.privirel.ng.ui.tv.model.SearchResultCursor;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import privirel.model.Utility;
import privirel.ng.data.RecordingSearchResult;
import privirel.ng.data.SearchResult;
import privirel.ng.data.TVodSearchResult;
import privirel.ng.data.VodSearchResult;
import privirel.ng.hal.Link;
import privirel.ng.mediamorph.data.RunningTime;
import privirel.ng.mediamorph.data.Watchable;

public class SearchResultProvider extends ContentProvider {
    /**
     * Built once when the class loads. Both the bare suggestion path and the path with one extra
     * segment map to code 0, and anything else is NO_MATCH.
     */
    private static UriMatcher uriMatcher = buildUriMatcher();
    private List<SearchResult.SearchResultType> types;

    @Override
    public boolean onCreate() {
        // The order of these types is the order their results appear in the cursor, because query
        // walks this list when it flattens the results.
        types = new ArrayList<>();
        Collections.addAll(types, SearchResult.SearchResultType.tvod, SearchResult.SearchResultType.recording,
                SearchResult.SearchResultType.hbo);
        return true;
    }

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI("com.welvofen.privirel.tv", "search/" + SearchManager.SUGGEST_URI_PATH_QUERY, 0);
        matcher.addURI("com.welvofen.privirel.tv", "search/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/*", 0);

        return matcher;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (SearchResultProvider.uriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new UnsupportedOperationException("Unknown uri");
        }

        // A missing or non-numeric limit leaves the default of 20. For example, ?limit=5 caps both
        // the request and the number of rows at 5.
        String limitParam = uri.getQueryParameter("limit");
        int limit = 20;
        if (limitParam != null) {
            try {
                limit = Integer.parseInt(limitParam);
            } catch (NumberFormatException e) {
                // Ignore, default limit is used
            }
        }

        String query = parseQuery(selectionArgs);

        // blockingGet makes this call synchronous, so it holds the thread that asked for the
        // cursor until the network request completes or fails.
        return PrivirelApplication.getInstance()
                .getRestAPI()
                .search(query,
                        types.toArray(new SearchResult.SearchResultType[0]),
                        false,
                        0,
                        limit,
                        false,
                        null,
                        null, 8)
                .map(searchQueryResults -> {
                    List<SearchResult> results = new ArrayList<>();
                    for (SearchResult.SearchResultType type : types) {
                        results.addAll(Arrays.asList(searchQueryResults.getSearchResultsOfType(type)));
                    }

                    return results;
                })
                .flatMapObservable(Observable::fromIterable)
                .flatMapMaybe(searchResult -> {
                    // Only recording and VOD results become rows, and results of any other class
                    // are dropped through an empty Maybe. distinct then uses the converters'
                    // equals, and take applies the limit to the unique rows that remain.
                    if (searchResult instanceof RecordingSearchResult)
                        return Maybe.just(new RecordingResultConverter(query, searchResult));

                    if (searchResult instanceof VodSearchResult)
                        return Maybe.just(new VodResultConverter(query, searchResult));

                    return Maybe.empty();
                })
                .distinct()
                .take(limit)
                .toList()
                .map(SearchResultCursor::new)
                .blockingGet();
    }

    /**
     * Only the first selection argument is used. When Utility.isEmpty reports the arguments as
     * empty, the query is the empty string.
     */
    private static String parseQuery(String[] selectionArgs) {
        String query = "";

        if (!Utility.isEmpty(selectionArgs)) {
            query = selectionArgs[0];
        }
        return query;
    }

    @Override
    public String getType(Uri uri) {
        if (SearchResultProvider.uriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new UnsupportedOperationException("Unknown uri");
        }

        return SearchManager.SUGGEST_MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }

    public static abstract class SearchResultConverter {
        protected SearchResult searchResult;
        private String query;

        public SearchResultConverter(String query, SearchResult searchResult) {
            // The query is lower-cased once here so that the title match in getString ignores
            // case.
            this.query = query.toLowerCase();
            this.searchResult = searchResult;
        }

        protected abstract Watchable getWatchableItem();

        protected abstract String generateDeepLinkData();

        public String getString(String key) {
            switch (key) {
                // Prefers the watchable's default background image scaled to width 400. Otherwise
                // it falls back to the result's image URL with link-template placeholders removed
                // by Link.TEMPLATE_PATTERN.
                case SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE:
                    Watchable watchable = getWatchableItem();
                    if (watchable.getDefaultBackgroundImage() != null) {
                        return watchable.getDefaultBackgroundImage().getScalerImageByWidth(400);
                    }
                    String url = searchResult.getImageUrl();
                    return Link.TEMPLATE_PATTERN.matcher(url).replaceAll("");
                case SearchManager.SUGGEST_COLUMN_INTENT_DATA:
                    return generateDeepLinkData();
                case SearchManager.SUGGEST_COLUMN_TEXT_2:
                    return searchResult.getDescription();
                // The original name is used only when it contains the query, ignoring case. For
                // example, the query "star" shows an original title "Star Wars"; in every other
                // case the result's own title is used.
                case SearchManager.SUGGEST_COLUMN_TEXT_1:
                    String originalTitle = getWatchableItem().getOriginalName();
                    if (originalTitle != null && originalTitle.toLowerCase().contains(query)) {
                        return originalTitle;
                    }
                    return searchResult.getTitle();
                // Only TVod results give a price. Other results fall out of the switch and return
                // null, as do keys that no case handles.
                case SearchManager.SUGGEST_COLUMN_RENTAL_PRICE:
                    if (searchResult instanceof TVodSearchResult) {
                        return ((TVodSearchResult) searchResult).getPrice();
                    }
            }
            return null;
        }

        public long getLong(String key) {
            switch (key) {
                case SearchManager.SUGGEST_COLUMN_DURATION:
                    RunningTime duration = getWatchableItem().getRuntime();
                    // Minutes are converted to milliseconds: 90 minutes gives 90 * 60 * 1000 =
                    // 5,400,000, and a missing runtime gives 0.
                    return duration != null ? duration.getMinutes() * 60 * 1000 : 0;
                case SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR:
                    return getWatchableItem().getReleaseYear();
            }
            return 0;
        }

        /**
         * Two converters are equal when their watchables are equal, so the distinct step in query
         * collapses results that point to the same watchable. hashCode hashes that same watchable
         * so that it stays consistent with equals.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof SearchResultConverter)) return false;
            SearchResultConverter converter = (SearchResultConverter) other;

            return getWatchableItem().equals(converter.getWatchableItem());
        }

        @Override
        public int hashCode() {
            return Objects.hash(getWatchableItem());
        }
    }

    private static class RecordingResultConverter extends SearchResultConverter {
        public RecordingResultConverter(String query, SearchResult searchResult) {
            super(query, searchResult);
        }

        @Override
        protected Watchable getWatchableItem() {
            return ((RecordingSearchResult) searchResult).getWatchableItem();
        }

        @Override
        protected String generateDeepLinkData() {
            // Recording links use the search result's own id, whereas VOD links use the
            // watchable's id.
            return "x-elisaviihde://tallenteet/" + searchResult.getId();
        }
    }

    private static class VodResultConverter extends SearchResultConverter {
        public VodResultConverter(String query, SearchResult searchResult) {
            super(query, searchResult);
        }

        @Override
        protected Watchable getWatchableItem() {
            return ((VodSearchResult) searchResult).getWatchableItem();
        }

        @Override
        protected String generateDeepLinkData() {
            Watchable watchable = getWatchableItem();
            return "x-elisaviihde://watchable/" + watchable.getId() + getUiContext(watchable);
        }

        /**
         * Copies only the uiContext query parameter from the watchable's view-definition link. A
         * href ending in ?uiContext=kids gives "?uiContext=kids", and a link without the parameter
         * gives an empty suffix.
         */
        private static String getUiContext(Watchable watchable) {
            String link = watchable.getViewDefinition().getLink().getHref();

            String uiContext = Uri.parse(link).getQueryParameter("uiContext");

            if (uiContext != null) {
                return "?uiContext=" + uiContext;
            }

            return "";
        }
    }
}
