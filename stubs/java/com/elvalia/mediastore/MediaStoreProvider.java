/*
 * Serves a folder's image files, in name order, as ids 1, 2 and so on, with orientation read from
 * EXIF.
 */
package com.elvalia.mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for Android's media store provider (authority "media"), which Robolectric lacks. It
 * serves the image files of one folder, sorted by name, as photos with ids 1, 2, ... and the
 * orientation their EXIF data gives. The start class and the tests register it.
 */
public class MediaStoreProvider extends ContentProvider {

    /** The folder whose pictures are served; null serves an empty store. */
    public static File folder;

    static File[] photos() {
        File[] files = folder == null ? null : folder.listFiles(File::isFile);
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    static int orientation(File file) {
        try {
            switch (new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION});
        File[] files = photos();
        for (int i = 0; i < files.length; i++) {
            cursor.addRow(new Object[]{i + 1L, orientation(files[i])});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File[] files = photos();
        int index = (int) ContentUris.parseId(uri) - 1;
        if (index < 0 || index >= files.length) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(files[index], ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The stub stores nothing, unlike Android's media provider, which adds rows on insert.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
