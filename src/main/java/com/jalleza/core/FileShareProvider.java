/*
 * Serves downloaded files to other apps through content URIs whose path is the file's absolute
 * path. uriFor builds such a URI and fileOf maps it back to a File. The type, open and query calls
 * all answer from that File. Opening is read-only, and insert, delete and update change nothing.
 */
package com.jalleza.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/** 把下载好的文件以 content:// 只读地交给别的应用打开。 */
public class FileShareProvider extends ContentProvider {

    public static final String AUTHORITY = "com.jalleza.files";

    public static Uri uriFor(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
    }

    private static File fileOf(Uri uri) {
        return new File(uri.getPath());
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        String name = fileOf(uri).getName();
        int dot = name.lastIndexOf('.');
        // The MIME type comes from the lowercased text after the last dot: for example, clip.MP4
        // gives mp4 and then video/mp4. A name without a dot gets null.
        return dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Whatever mode the caller asks for, the file is opened read-only.
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File file = fileOf(uri);
        MatrixCursor cursor = new MatrixCursor(new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        // Returns exactly one row with the name and size, whatever projection, selection or sort
        // is requested. A file that does not exist reports a length of 0.
        cursor.addRow(new Object[]{ file.getName(), file.length() });
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
