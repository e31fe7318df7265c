/*
 * Reads parallel arrays of media-store photo ids and orientations from the intent, composes them
 * into the one bitmap held in collage, and shows it. compose decodes each photo at a cap set by
 * the screen and photo count, then scales every photo to the smallest decoded height and tiles
 * them left to right. save writes collage as a JPEG, registers it with the media scanner and
 * starts SaveImageActivity with the path and display settings.
 */
package com.elvalia.collagelib;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.elvalia.common_libs.CommonLibrary;
import com.elvalia.imagesavelib.SaveImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The collage screen: the chosen media-store photos drawn side by side, at one height, into one
 * picture; Save writes it as a JPEG and opens SaveImageActivity.
 */
public class CollageActivity extends AppCompatActivity {

    /**
     * Keys of two parallel arrays: index i of the orientations, in degrees, belongs to index i of
     * the ids.
     */
    public static final String EXTRA_PHOTO_IDS = "photo_id_list";
    public static final String EXTRA_PHOTO_ORIENTATIONS = "photo_orientation_list";

    /**
     * Set once in onCreate. The Save listener is attached only after a non-null result, so save
     * never runs without it.
     */
    Bitmap collage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collage);

        long[] ids = getIntent().getLongArrayExtra(EXTRA_PHOTO_IDS);
        int[] orientations = getIntent().getIntArrayExtra(EXTRA_PHOTO_ORIENTATIONS);
        collage = compose(ids, orientations);
        // compose returns null when no photo decodes; the screen then closes without showing
        // anything.
        if (collage == null) {
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.collage_image)).setImageBitmap(collage);

        findViewById(R.id.collage_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /** Scales every photo that loads to the smallest height among them and lays them out left to right. */
    Bitmap compose(long[] ids, int[] orientations) {
        // The cap shrinks as photos are added: the larger screen side over the count, at most
        // 1024. For example, a 1920 side with 4 photos gives 480.
        int size = Utility.maxSizeForDimension(this, ids.length, 1024f);
        ArrayList<Bitmap> photos = new ArrayList<>();
        // Starts at MAX_VALUE so the first decoded photo's height becomes the running minimum.
        int height = Integer.MAX_VALUE;
        for (int i = 0; i < ids.length; i++) {
            Bitmap photo = Utility.getScaledBitmapFromId(this, ids[i], orientations[i], size, false);
            // Photos that fail to decode are skipped, so the collage may hold fewer photos than
            // ids.
            if (photo != null) {
                photos.add(photo);
                height = Math.min(height, photo.getHeight());
            }
        }
        if (photos.isEmpty()) {
            return null;
        }
        int width = 0;
        for (Bitmap photo : photos) {
            // Scales each width to the shared height in integer math, multiplying before dividing.
            // For example, an 800x600 photo at height 400 gives 800*400/600 = 533.
            width += photo.getWidth() * height / photo.getHeight();
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        int left = 0;
        for (Bitmap photo : photos) {
            // Uses the same formula as the width pass, so the rectangles add up exactly to width
            // and tile with no gap.
            int w = photo.getWidth() * height / photo.getHeight();
            canvas.drawBitmap(photo, null, new Rect(left, 0, left + w, height), null);
            left += w;
            // Freed once drawn, because result holds its own pixels; the list's bitmaps are
            // unusable after this loop.
            photo.recycle();
        }
        return result;
    }

    /** Saves as FaceSwapActivity does: JPEG 90 under external storage + directory, then SaveImageActivity. */
    void save() {
        String resultPath = Environment.getExternalStorageDirectory().toString()
                + getString(R.string.directory) + System.currentTimeMillis() + ".jpg";
        // Creates the folder chain before the stream opens.
        new File(resultPath).getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(resultPath);
            collage.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Makes the new file known to the media store so gallery apps can list it.
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{resultPath}, null, null);

        // These extra keys must match the ones SaveImageActivity reads.
        Intent intent = new Intent(this, SaveImageActivity.class);
        intent.putExtra("imagePath", resultPath);
        intent.putExtra("urlFacebookLike", getString(R.string.facebook_like_url));
        intent.putExtra("proVersionUrl", getString(R.string.pro_package));
        intent.putExtra("folder", getString(R.string.directory));
        intent.putExtra("twitter_message", getString(R.string.hashtag_twitter) + " ");
        intent.putExtra("should_show_ads", !CommonLibrary.isAppPro(this));
        // The interstitial also needs the showInterstitialAds resource flag, on top of the app not
        // being pro.
        intent.putExtra("show_inter_ad", !CommonLibrary.isAppPro(this)
                && getResources().getBoolean(R.bool.showInterstitialAds));
        startActivity(intent);
    }
}
