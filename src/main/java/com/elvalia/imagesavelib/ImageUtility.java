package com.elvalia.imagesavelib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elvalia.collagelib.Utility;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Image decoding and the interstitial-with-splash shown between screens.
 */
public class ImageUtility {

    public static final int SPLASH_TIME_OUT_DEFAULT = 1500;

    /** The picture at path, sampled down to about size on its larger side; null when it can't be decoded. */
    public static Bitmap decodeBitmapFromFile(String path, int size) {
        return Utility.decodeFile(path, size, false);
    }

    /**
     * Shows a short splash for timeout milliseconds, then the interstitial if it has loaded by
     * then. tag only names the occasion in the log.
     */
    public static void displayInterStitialWithSplashScreen(final InterstitialAd interstitial, final Activity activity, int timeout, final String tag) {
        final ProgressDialog splash = new ProgressDialog(activity);
        splash.setMessage(activity.getString(R.string.collage_lib_loading_message));
        splash.setCancelable(false);
        splash.show();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                splash.dismiss();
                Log.d("ImageUtility", "interstitial " + tag + " loaded=" + interstitial.isLoaded());
                if (interstitial.isLoaded()) {
                    interstitial.show();
                }
            }
        }, timeout);
    }
}
