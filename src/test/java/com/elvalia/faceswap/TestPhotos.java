package com.elvalia.faceswap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.elvalia.mediastore.MediaStoreProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Photos made for a run: skin-coloured ovals ("faces") with dark eyes on a plain blue ground. */
public final class TestPhotos {
    public static final int GROUND = Color.rgb(40, 60, 160);
    public static final int[] SKINS = {Color.rgb(224, 172, 140), Color.rgb(190, 120, 90)};

    /** Registers the media-store stand-in over dir (null: an empty store), as the host would. */
    public static void serve(File dir) {
        MediaStoreProvider.folder = dir;
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** A w x h picture with one face in each rect {left, top, right, bottom}, face i in SKINS[i % 2]. */
    public static Bitmap picture(int w, int h, int[]... faces) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(GROUND);
        Paint p = new Paint();
        for (int i = 0; i < faces.length; i++) {
            int[] f = faces[i];
            p.setColor(SKINS[i % 2]);
            c.drawOval(new RectF(f[0], f[1], f[2], f[3]), p);
            p.setColor(Color.rgb(30, 20, 20));
            float r = (f[2] - f[0]) / 12f, y = f[1] + (f[3] - f[1]) * 0.4f;
            c.drawCircle(f[0] + (f[2] - f[0]) * 0.33f, y, r, p);
            c.drawCircle(f[0] + (f[2] - f[0]) * 0.67f, y, r, p);
        }
        return b;
    }

    /** Writes picture(w, h, faces) as a PNG named name into dir and returns the file. */
    public static File write(File dir, String name, int w, int h, int[]... faces) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            picture(w, h, faces).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }
}
