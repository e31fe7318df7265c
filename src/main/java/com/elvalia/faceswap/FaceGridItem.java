/*
 * Holds one grid thumbnail and its tag, plus a selection flag that starts false and
 * FaceGridAdapter toggles.
 */
package com.elvalia.faceswap;

import android.graphics.Bitmap;

public class FaceGridItem {
    Bitmap btmGrid;
    public  String tag;
    boolean isSelected = false;

    public FaceGridItem(Bitmap btm, String tag) {
        this.btmGrid = btm;
        this.tag = tag;
    }

}
