/*
 * Answers inserts, title-matched updates and full queries over an in-memory list of ContentValues
 * rows. Selection strings, projections and sort orders are never read, and delete removes nothing.
 */
package com.almefen.changer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/** The phone's media store, for the start and the tests: audio rows kept in memory, matched by title. */
public class MediaStoreProvider extends ContentProvider {

    /**
     * Rows are kept in insertion order; since none are removed, each row's _ID is its index plus
     * one.
     */
    final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The values are copied, so later changes to the caller's object don't reach the stored
        // row. The third insert, for example, gets _ID 3 and returns the given uri with "/3"
        // appended.
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.Audio.Media._ID, rows.size() + 1);
        rows.add(row);
        return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        for (ContentValues row : rows) {
            // Only the first selection argument is used, and it is compared exactly to each row's
            // TITLE; every matching row is updated and counted.
            if (row.getAsString(MediaStore.MediaColumns.TITLE).equals(selectionArgs[0])) {
                row.putAll(values);
                count++;
            }
        }
        return count;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID, MediaStore.MediaColumns.TITLE});
        for (ContentValues row : rows) {
            cursor.addRow(new Object[]{row.get(MediaStore.Audio.Media._ID), row.get(MediaStore.MediaColumns.TITLE)});
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "audio/*";
    }
}
