package com.velvivel.mdm.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's media scanner and media store: a scanned file gets an audio row (its path, and its name without the
 * extension as title) under content://media/external/audio/media/&lt;n&gt;, which is handed to the scan's callback;
 * the row's columns can be read and updated through the content resolver. Robolectric's own scanner only keeps the
 * paths and never calls back.
 */
@Implements(MediaScannerConnection.class)
public class DeviceMediaScanner {
    /** The rows, row n at index n - 1. */
    public static final List<ContentValues> rows = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        Robolectric.setupContentProvider(Store.class, MediaStore.AUTHORITY);
        for (String path : paths) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.MediaColumns.DATA, path);
            row.put(MediaStore.MediaColumns.TITLE, new File(path).getName().replaceFirst("\\.[^.]*$", ""));
            rows.add(row);
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, rows.size());
            if (callback != null) callback.onScanCompleted(path, uri);
        }
    }

    @Resetter
    public static void reset() {
        rows.clear();
    }

    public static class Store extends ContentProvider {
        private static ContentValues row(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                Object value = row(uri).get(projection[i]);
                values[i] = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value; // as SQLite keeps it
            }
            cursor.addRow(values);
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            row(uri).putAll(values);
            return 1;
        }

        @Override
        public boolean onCreate() {
            return true;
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
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }
}
