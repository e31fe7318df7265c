package com.elvalia.promodialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Stand-in for the maker's cross-promotion service: it always promotes one fixed app, shows its
 * name and a placeholder icon, and opens its store page on a click. No network.
 */
public class PromoButtonHelper {

    static final String PROMO_NAME = "Photo Collage";
    static final String PROMO_PACKAGE = "com.example.photocollage";

    /** Puts the promoted app's name and icon on the views; appFolder and buttonIndex are not used. */
    public static ButtonPromoEntity initPromoButton(Context context, String appFolder, TextView textView, ImageView imageView, int buttonIndex) {
        ButtonPromoEntity entity = new ButtonPromoEntity(PROMO_NAME, PROMO_PACKAGE);
        textView.setText(entity.name);
        imageView.setImageResource(R.drawable.promo_icon);
        return entity;
    }

    public static void clickHandlerForPromoButton(ButtonPromoEntity entity, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + entity.packageName));
        activity.startActivity(intent);
    }
}
