package com.welvofen.privirel.ng.ui.tv.model;

import android.app.SearchManager;
import android.database.AbstractCursor;
import android.database.Cursor;

import com.welvofen.privirel.ng.ui.tv.provider.SearchResultProvider;

import java.util.List;

/**
 * Presents a list of search results as a read-only Cursor with the search-suggestion columns that
 * SearchManager defines. A column index selects both a name in COLUMNS and a type in COLUMN_TYPES,
 * so the two arrays must stay in the same order and length. Each value is looked up on the current
 * result by its column name. AbstractCursor tracks the row position.
 */
public class SearchResultCursor extends AbstractCursor {

    private final static String[] COLUMNS = new String[] {
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR,
            SearchManager.SUGGEST_COLUMN_DURATION,
            SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
            SearchManager.SUGGEST_COLUMN_RENTAL_PRICE
    };

    /**
     * Indexes 1 and 2 (production year and duration) are integers; all other columns are strings.
     */
    private final static int[] COLUMN_TYPES = new int[] {
            Cursor.FIELD_TYPE_STRING,
            Cursor.FIELD_TYPE_INTEGER,
            Cursor.FIELD_TYPE_INTEGER,
            Cursor.FIELD_TYPE_STRING,
            Cursor.FIELD_TYPE_STRING,
            Cursor.FIELD_TYPE_STRING,
            Cursor.FIELD_TYPE_STRING
    };

    private List<SearchResultProvider.SearchResultConverter> results;

    public SearchResultCursor(List<SearchResultProvider.SearchResultConverter> results) {
        this.results = results;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public String[] getColumnNames() {
        return COLUMNS;
    }

    @Override
    public int getType(int column) {
        return COLUMN_TYPES[column];
    }

    /**
     * Returns null before the first row, after the last row, or when the list is empty, so getters
     * give null or 0 instead of throwing.
     */
    private SearchResultProvider.SearchResultConverter getCurrent() {
        int position = getPosition();
        if (results.isEmpty() || position < 0 || position >= results.size()) {
            return null;
        }

        return results.get(position);
    }

    @Override
    public String getString(int column) {
        SearchResultProvider.SearchResultConverter current = getCurrent();
        if (current == null) {
            return null;
        }

        return current.getString(COLUMNS[column]);
    }

    @Override
    public int getInt(int column) {
        // Narrows the long value; for example, getInt(2) reads SUGGEST_COLUMN_DURATION through
        // getLong and casts it to int.
        return (int)getLong(column);
    }

    @Override
    public long getLong(int column) {
        SearchResultProvider.SearchResultConverter current = getCurrent();
        if (current == null) {
            return 0;
        }

        return current.getLong(COLUMNS[column]);
    }

    @Override
    public double getDouble(int column) {
        // The floating-point and short getters always return 0 and do not read the results.
        return 0.0;
    }

    @Override
    public float getFloat(int column) {
        return 0;
    }

    @Override
    public short getShort(int column) {
        return 0;
    }

    @Override
    public boolean isNull(int column) {
        // Reports no column as null, so a missing string shows up only as a null from getString.
        return false;
    }
}
