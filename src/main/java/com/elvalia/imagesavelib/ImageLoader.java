/*
 * getImageFromIntent turns an intent's data Uri into a file path in selectedImagePath. A
 * file-scheme Uri is used as is; any other is streamed through the ContentResolver into a new
 * cache-dir file. The listener is called only after a path was set in that same call.
 */
package com.elvalia.imagesavelib;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked picture's Uri into a readable file path in selectedImagePath, then tells the
 * listener. A content Uri is copied into the cache dir first.
 */
public class ImageLoader {

    public interface ImageLoaded {
        void callFileSizeAlertDialogBuilder();
    }

    public String selectedImagePath;
    Activity activity;
    ImageLoaded listener;

    public ImageLoader(Activity activity) {
        this.activity = activity;
    }

    public void setListener(ImageLoaded listener) {
        this.listener = listener;
    }

    public void getImageFromIntent(Intent data) {
        // A null intent or no data returns quietly: no listener call, and selectedImagePath keeps
        // any earlier value.
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            return;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            selectedImagePath = uri.getPath();
        } else {
            // Named by the current millisecond, so each pick gets its own cache file.
            File file = new File(activity.getCacheDir(), "picked_" + System.currentTimeMillis());
            try (InputStream in = activity.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException | NullPointerException e) {
                Log.e("ImageLoader", "cannot read " + uri, e);
                return;
            }
            selectedImagePath = file.getAbsolutePath();
        }
        // The listener is optional; the path is set either way.
        if (listener != null) {
            listener.callFileSizeAlertDialogBuilder();
        }
    }
}
