package stubhost;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the TV provider of the host (a TV device has it; Robolectric doesn't): the channel and
 * preview-programme tables of TvContract (content://android.media.tv/channel and /preview_program, a row
 * by appending its id), kept in memory. Inserts give each row its _id; query, update and delete act on a
 * table or on one row. Selections are not supported: the app's calls pass none.
 */
public class TvProvider extends ContentProvider {
    private final Map<String, Map<Long, ContentValues>> tables = new LinkedHashMap<>();
    /**
     * One counter serves both tables, so ids run across them (a channel gets 1, then a preview
     * programme gets 2), unlike the device's provider, where each table numbers its own rows.
     */
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        tables.put(TvContract.Channels.CONTENT_URI.getLastPathSegment(), new LinkedHashMap<>());
        tables.put(TvContract.PreviewPrograms.CONTENT_URI.getLastPathSegment(), new LinkedHashMap<>());
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        ContentValues row = new ContentValues(values);
        row.put(TvContract.BaseTvColumns._ID, id);
        table(uri).put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        // Any selection throws here, whereas the device's provider filters by it, and sortOrder is
        // ignored as well.
        noSelection(selection);
        List<ContentValues> rows = rows(uri);
        String[] columns = projection;
        if (columns == null) {
            Set<String> all = new LinkedHashSet<>();
            for (ContentValues row : rows) all.addAll(row.keySet());
            columns = all.toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        noSelection(selection);
        List<ContentValues> rows = rows(uri);
        for (ContentValues row : rows) {
            Long id = row.getAsLong(TvContract.BaseTvColumns._ID);
            row.putAll(values);
            row.put(TvContract.BaseTvColumns._ID, id);
        }
        return rows.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        noSelection(selection);
        List<ContentValues> rows = rows(uri);
        for (ContentValues row : rows) table(uri).remove(row.getAsLong(TvContract.BaseTvColumns._ID));
        return rows.size();
    }

    @Override
    public String getType(Uri uri) {
        // Gives null, unlike the device's provider, which answers with the tables' MIME types.
        return null;
    }

    private Map<Long, ContentValues> table(Uri uri) {
        Map<Long, ContentValues> table = tables.get(uri.getPathSegments().get(0));
        if (table == null) throw new IllegalArgumentException("no such table: " + uri);
        return table;
    }

    /** The rows a table's or a row's address names. */
    private List<ContentValues> rows(Uri uri) {
        Map<Long, ContentValues> table = table(uri);
        if (uri.getPathSegments().size() == 1) return new ArrayList<>(table.values());
        List<ContentValues> rows = new ArrayList<>();
        ContentValues row = table.get(ContentUris.parseId(uri));
        if (row != null) rows.add(row);
        return rows;
    }

    private static void noSelection(String selection) {
        if (selection != null) throw new UnsupportedOperationException("selections are not supported: " + selection);
    }
}
