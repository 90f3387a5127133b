/*
 * Exposes exactly one file, the update APK returned by ReleaseUpdater.verifiedFile, to a holder of
 * a grant on its URI. getType and openFile accept only the path /update.apk, and openFile accepts
 * only mode "r". The query, insert, delete and update methods return null or 0 and touch no data.
 */
package com.fentetor.tv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

/**
 * Hands the system installer the verified update as content://<package>.updates/update.apk, read
 * only; ReleaseUpdater.install grants the installer read access to that one URI.
 */
public final class UpdateProvider extends ContentProvider {
    /**
     * Nothing needs preparing here, because the file is looked up again on each openFile call.
     */
    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        return "/update.apk".equals(uri.getPath()) ? "application/vnd.android.package-archive" : null;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", for example "rw", fails the same way as an unknown
        // path.
        if (!"/update.apk".equals(uri.getPath()) || !"r".equals(mode)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(ReleaseUpdater.verifiedFile(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
