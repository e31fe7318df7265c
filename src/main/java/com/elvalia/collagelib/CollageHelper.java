/*
 * Returns a GalleryFragment.GalleryListener that captures the activity, fragment, interstitial and
 * flag. Both OK callbacks it handles start CollageActivity with the chosen ids and orientations.
 * Cancel hides the gallery and may show an interstitial behind a splash.
 */
package com.elvalia.collagelib;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.elvalia.gallerylib.GalleryFragment;
import com.elvalia.imagesavelib.ImageUtility;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Builds the gallery listener of the collage: OK opens CollageActivity with the chosen photos,
 * cancel hides the gallery.
 */
public class CollageHelper {

    /** Bound to one activity and fragment; rebuild it when the activity is recreated. */
    public static GalleryFragment.GalleryListener createGalleryListener(final FragmentActivity activity, final GalleryFragment galleryFragment, final InterstitialAd interstitial, final boolean showInter) {
        return new GalleryFragment.GalleryListener() {

            @Override
            public void onGalleryOkSingleImage(long imageId, int orientation, boolean isScrapBook, boolean isShape) {
                // Wraps the one photo in one-element arrays, so CollageActivity reads the same
                // extras for one photo or many.
                openCollage(new long[]{imageId}, new int[]{orientation});
            }

            @Override
            public void onGalleryOkImageArrayRemoveFragment(long[] imageIdList, int[] orientationList, boolean isScrapBook, boolean allowToAddMoreImage) {
            }

            @Override
            public void onGalleryOkImageArray(long[] imageIdList, int[] orientationList, boolean isScrapBook, boolean allowToAddMoreImage) {
                openCollage(imageIdList, orientationList);
            }

            @Override
            public void onGalleryCancel() {
                // commitAllowingStateLoss lets the hide go through even after the activity has
                // saved its state.
                activity.getSupportFragmentManager().beginTransaction().hide(galleryFragment).commitAllowingStateLoss();
                // PhotoActivity passes a null interstitial when the app is pro, so both checks are
                // needed.
                if (showInter && interstitial != null) {
                    ImageUtility.displayInterStitialWithSplashScreen(interstitial, activity, ImageUtility.SPLASH_TIME_OUT_DEFAULT, "COLLAGE_GALLERY_CLOSED");
                }
            }

            // isScrapBook and isShape are not forwarded; the collage screen receives only the
            // photos.
            void openCollage(long[] imageIdList, int[] orientationList) {
                Intent intent = new Intent(activity, CollageActivity.class);
                intent.putExtra(CollageActivity.EXTRA_PHOTO_IDS, imageIdList);
                intent.putExtra(CollageActivity.EXTRA_PHOTO_ORIENTATIONS, orientationList);
                activity.startActivity(intent);
            }
        };
    }
}
