package com.elvalia.collagelib;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap loading and device helpers shared by the collage and swap screens.
 */
public class Utility {

    static final String TAG = "Utility";

    /** Opens the picture's bytes; called twice per decode (bounds, then pixels). */
    interface StreamSource {
        InputStream open() throws IOException;
    }

    /** The screen's larger side divided by divider, capped by upper. */
    public static int maxSizeForDimension(Context context, int divider, float upper) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float size = Math.max(metrics.widthPixels, metrics.heightPixels) / (float) divider;
        return (int) Math.min(size, upper);
    }

    /**
     * The picture at path, sampled down by a power of two until its larger side is at most size;
     * mutable asks for a mutable bitmap. Null when it can't be decoded.
     */
    public static Bitmap decodeFile(final String path, int size, boolean mutable) {
        return decode(new StreamSource() {
            @Override
            public InputStream open() throws IOException {
                return new FileInputStream(path);
            }
        }, size, mutable);
    }

    /**
     * The media-store photo with that id, sampled down as decodeFile does and turned by its
     * orientation in degrees. Null when it can't be decoded.
     */
    public static Bitmap getScaledBitmapFromId(final Context context, long id, int orientation, int size, boolean mutable) {
        final Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        Bitmap bitmap = decode(new StreamSource() {
            @Override
            public InputStream open() throws IOException {
                return context.getContentResolver().openInputStream(uri);
            }
        }, size, mutable);
        if (bitmap == null || orientation % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (turned != bitmap) {
            bitmap.recycle();
        }
        return turned;
    }

    /** The one decoder behind decodeFile, getScaledBitmapFromId and ImageUtility.decodeBitmapFromFile. */
    static Bitmap decode(StreamSource source, int size, boolean mutable) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = source.open();
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            int sample = 1;
            while (size > 0 && Math.max(options.outWidth, options.outHeight) / sample > size) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            options.inMutable = mutable;
            in = source.open();
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (IOException e) {
            Log.e(TAG, "decode failed", e);
            return null;
        }
    }

    public static void logFreeMemory(Context context) {
        Runtime runtime = Runtime.getRuntime();
        long free = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
        Log.d(TAG, "free memory " + free / 1024 + " KB");
    }

    /** True when Amazon's store installed the app. */
    public static boolean getAmazonMarket(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return "com.amazon.venezia".equals(installer);
    }
}
