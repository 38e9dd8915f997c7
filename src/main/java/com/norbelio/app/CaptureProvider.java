/*
 * Hands out content URIs for new empty JPEG files in a captures folder under the cache directory,
 * and serves those files back by name. create makes the folder when needed, adds a uniquely named
 * temp file and builds a URI of this authority whose only path segment is the file name. openFile
 * and query turn that segment back into a file through file, which refuses anything else. Insert,
 * update and delete change nothing.
 */
package com.norbelio.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/** Serves the camera's capture files, each a new empty file under the app's cache. */
public final class CaptureProvider extends ContentProvider {
    static final String AUTHORITY = "com.norbelio.app.capture";

    private static File folder(Context context) {
        return new File(context.getCacheDir(), "captures");
    }

    /** Makes a new empty capture file and returns its content URI. */
    static Uri create(Context context) throws IOException {
        File folder = folder(context);
        // mkdirs can fail, so a folder that still is not a directory stops here with an
        // IOException before createTempFile is reached.
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("No capture folder");
        File file = File.createTempFile("capture", ".jpg", folder);
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(file.getName()).build();
    }

    /** Only a file directly in the capture folder is served. */
    private File file(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        File file = segments.size() == 1 ? new File(folder(getContext()), segments.get(0)) : null;
        if (file == null || !file.isFile()) throw new FileNotFoundException(uri.toString());
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The caller's mode string, for example "r" or "w", is parsed into the descriptor's open
        // flags, so a camera app given the URI can write the file.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        // A URI that names no capture file gives a null cursor instead of an exception.
        try { file = file(uri); } catch (FileNotFoundException e) { return null; }
        // With no projection, the name and size columns are returned. A requested column that is
        // neither of these stays null in the row.
        String[] columns = projection == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
        }
        // The cursor holds exactly one row, which describes the one file.
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
