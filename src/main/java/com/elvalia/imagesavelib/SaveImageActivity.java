/*
 * Shows the picture whose path the saving screen put in the extras, decoded at up to 1024 pixels,
 * along with its folder. It loads a banner and an interstitial when the matching flags are set.
 * myClickHandler is the layout's onClick and dispatches on view id: it shares the file through
 * FileProvider, or opens the like page URL or the pro version's store page. Every value comes from
 * the starting intent's extras.
 */
package com.elvalia.imagesavelib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

/**
 * The saved screen: shows the saved picture and its folder, shares it, and links to the like page
 * and the pro version. Everything comes from the extras the saving screen puts.
 */
public class SaveImageActivity extends AppCompatActivity {

    String imagePath;
    Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_image);
        // Assumes the starting intent carries extras; every read below uses this bundle.
        extras = getIntent().getExtras();
        imagePath = extras.getString("imagePath");

        ((ImageView) findViewById(R.id.save_image_view)).setImageBitmap(ImageUtility.decodeBitmapFromFile(imagePath, 1024));
        ((TextView) findViewById(R.id.save_image_folder)).setText(getString(R.string.saved_in_folder, extras.getString("folder")));

        // The banner loads only when the saving screen asked for ads.
        if (extras.getBoolean("should_show_ads")) {
            ((AdView) findViewById(R.id.save_image_ad_id)).loadAd(new AdRequest.Builder().build());
        }
        if (extras.getBoolean("show_inter_ad")) {
            InterstitialAd interstitial = new InterstitialAd(this);
            interstitial.loadAd(new AdRequest.Builder().build());
            // The splash waits SPLASH_TIME_OUT_DEFAULT, 1500 ms, and the interstitial shows only
            // if it has loaded by then.
            ImageUtility.displayInterStitialWithSplashScreen(interstitial, this, ImageUtility.SPLASH_TIME_OUT_DEFAULT, "SAVE_IMAGE");
        }
    }

    public void myClickHandler(View view) {
        int id = view.getId();
        if (id == R.id.save_image_share) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            // The authority, the package name plus ".fileprovider", must match a provider declared
            // in the manifest. The read grant lets the receiving app open the content Uri.
            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(imagePath)));
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.putExtra(Intent.EXTRA_TEXT, extras.getString("twitter_message"));
            startActivity(Intent.createChooser(share, getString(R.string.share)));
        } else if (id == R.id.save_image_like) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(extras.getString("urlFacebookLike"))));
        } else if (id == R.id.save_image_pro) {
            // proVersionUrl holds a package name, appended to a market details Uri.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + extras.getString("proVersionUrl"))));
        }
    }
}
