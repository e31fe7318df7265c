package com.elvalia.photoactivity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.elvalia.collagelib.CollageHelper;
import com.elvalia.common_libs.CommonLibrary;
import com.elvalia.gallerylib.GalleryFragment;
import com.elvalia.imagesavelib.ImageLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Base of the app's main screen: lays out the subclass's layout with its toolbar, cycles the
 * showcase images, shows the ads when the app is not pro, opens the collage gallery, and hands a
 * picture opened with the app (an ACTION_VIEW intent) through imageLoader to startShaderActivity.
 */
public abstract class PhotoActivity extends AppCompatActivity {

    /** Request code of the storage permission asked by openCollage. */
    public static final int REQUEST_PERMISSION_COLLAGE = 114;
    public static final String COLLAGE_GALLERY_TAG = "collageGalleryFragment";
    static final int SHOW_CASE_DELAY = 3000;
    static final int COLLAGE_LIMIT_MAX = 4;

    protected Context context = this;
    protected InterstitialAd interstitial;
    protected ImageLoader imageLoader;

    AdView adView;
    ImageView showCaseImageView;
    int showCaseIndex;
    final Handler showCaseHandler = new Handler(Looper.getMainLooper());
    final Runnable showCaseRunnable = new Runnable() {
        @Override
        public void run() {
            int[] images = getShowCaseImageArray();
            showCaseImageView.setImageResource(images[showCaseIndex % images.length]);
            showCaseIndex++;
            showCaseHandler.postDelayed(this, SHOW_CASE_DELAY);
        }
    };
    boolean[] pendingCollage;

    protected abstract int getLayoutResourceId();

    protected abstract int getToolbarId();

    protected abstract boolean isShowCaseActive();

    protected abstract int getShowCaseImageViewId();

    protected abstract int[] getShowCaseImageArray();

    protected abstract int getAdViewId();

    /** Opens the swap screen for the picture in imageLoader.selectedImagePath. */
    protected abstract void startShaderActivity();

    protected abstract int galleryFragmentContainerId();

    /** The onClick of the layout's buttons. */
    public abstract void myClickHandler(View view);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResourceId());
        setSupportActionBar((Toolbar) findViewById(getToolbarId()));

        imageLoader = new ImageLoader(this);
        imageLoader.setListener(new ImageLoader.ImageLoaded() {
            @Override
            public void callFileSizeAlertDialogBuilder() {
                startShaderActivity();
            }
        });

        if (savedInstanceState == null) {
            imageLoader.getImageFromIntent(getIntent());
        }

        if (isShowCaseActive()) {
            showCaseImageView = findViewById(getShowCaseImageViewId());
            showCaseRunnable.run();
        }

        if (!CommonLibrary.isAppPro(context)) {
            adView = findViewById(getAdViewId());
            adView.loadAd(new AdRequest.Builder().build());
            interstitial = new InterstitialAd(context);
            interstitial.loadAd(new AdRequest.Builder().build());
        }

        // A restored collage gallery stays hidden and needs a listener bound to this instance.
        if (savedInstanceState != null) {
            GalleryFragment gallery = (GalleryFragment) getSupportFragmentManager().findFragmentByTag(COLLAGE_GALLERY_TAG);
            if (gallery != null) {
                getSupportFragmentManager().beginTransaction().hide(gallery).commitAllowingStateLoss();
                gallery.setGalleryListener(CollageHelper.createGalleryListener(this, gallery, interstitial, !CommonLibrary.isAppPro(context)));
            }
        }
    }

    @Override
    protected void onDestroy() {
        showCaseHandler.removeCallbacks(showCaseRunnable);
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * True when external storage may be read and written; otherwise asks for both with
     * requestCode and returns false.
     */
    public boolean checkPermission(int requestCode) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        return false;
    }

    /**
     * Shows the collage gallery in galleryFragmentContainerId(), reusing it by tag. isScrapBook and
     * isShape are the collage kind, handed back through the gallery's listener; singleMode picks
     * one photo instead of up to COLLAGE_LIMIT_MAX. Without storage access it asks for it and opens
     * once it is granted.
     */
    public void openCollage(boolean isScrapBook, boolean isShape, boolean singleMode) {
        if (!checkPermission(REQUEST_PERMISSION_COLLAGE)) {
            pendingCollage = new boolean[]{isScrapBook, isShape, singleMode};
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        GalleryFragment gallery = (GalleryFragment) fm.findFragmentByTag(COLLAGE_GALLERY_TAG);
        if (gallery == null) {
            gallery = new GalleryFragment();
            fm.beginTransaction().add(galleryFragmentContainerId(), gallery, COLLAGE_GALLERY_TAG).commitAllowingStateLoss();
            findViewById(galleryFragmentContainerId()).bringToFront();
        } else {
            fm.beginTransaction().show(gallery).commitAllowingStateLoss();
        }
        gallery.setGalleryListener(CollageHelper.createGalleryListener(this, gallery, interstitial, !CommonLibrary.isAppPro(context)));
        gallery.setCollageKind(isScrapBook, isShape);
        gallery.setCollageSingleMode(singleMode);
        gallery.setLimitMax(COLLAGE_LIMIT_MAX);
        gallery.setLimitMin(0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_COLLAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && pendingCollage != null) {
                openCollage(pendingCollage[0], pendingCollage[1], pendingCollage[2]);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        GalleryFragment gallery = (GalleryFragment) getSupportFragmentManager().findFragmentByTag(COLLAGE_GALLERY_TAG);
        if (gallery != null && gallery.isVisible()) {
            gallery.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
