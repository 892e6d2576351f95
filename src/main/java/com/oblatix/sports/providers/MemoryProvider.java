/*
 * Serves one integer through the ContentResolver. query always returns a one-row cursor with the
 * current value, and update replaces it from the "status" entry of the values. uri, projection and
 * selection are ignored. The value lives only in this provider instance, so it is -1 again
 * whenever the process starts.
 */
package com.oblatix.sports.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Holds the camera link status in memory for the whole process: one row, column "status"
 * (0 connected, -1 unknown).
 */
public class MemoryProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.oblatix.sports.international.memory");

    /**
     * volatile because provider calls can arrive on different binder threads.
     */
    private volatile int status = -1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "status" });
        cursor.addRow(new Object[] { status });
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Integer value = values.getAsInteger("status");
        // Values with no status entry, or one that cannot be read as an integer, change nothing
        // and report 0 rows.
        if (value == null) {
            return 0;
        }
        status = value;
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
