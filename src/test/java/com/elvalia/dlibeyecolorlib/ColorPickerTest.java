/*
 * Checks the colour list adapter and its circle view under Robolectric. The first test binds the
 * eye colour palette into a 40 by 400 RecyclerView and reads each bound circle's paint and
 * selection flag. It then moves the selection by index and by a row click and checks which
 * listeners heard it. The second test draws one circle into a bitmap and samples pixels along its
 * middle row to find the fill and the rings.
 */
package com.elvalia.dlibeyecolorlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/**
 * The colour picker (L1) and its ColorCircle items (L2).
 */
@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A view that is never attached gets no layout pass. Measuring with EXACTLY specs and laying
     * out at the origin makes it exactly w by h, and for a RecyclerView this binds the rows that
     * fit.
     */
    private static void layOut(View v, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
    }

    private static ColorCircle circle(RecyclerView rv, int i) {
        // Assumes each row's root is a RelativeLayout whose first child is the circle; any other
        // item layout would throw ClassCastException here.
        return (ColorCircle) ((RelativeLayout) rv.getChildAt(i)).getChildAt(0);
    }

    @Test
    public void pickerPaintsItemsAndMovesTheRing() {
        // heard[0] records the click listener and heard[1] the selection-changed listener; -1
        // means not called yet.
        int[] colors = EyeColorHelper.colorPaletteEyeColor, heard = {-1, -1};
        MyRecyclerView adapter = new MyRecyclerView(colors, i -> heard[0] = i, 100, false,
                R.layout.lib_color_item, R.id.lib_color_circle);
        adapter.setSelectedIndexChangedListener(i -> heard[1] = i);
        // Built and dropped at once, so the test only needs this constructor not to throw when
        // given an id from another layout.
        new MyRecyclerView(colors, i -> {}, 100, false, R.layout.lib_color_item, R.id.face_grid_ok); // another list's ids
        RecyclerView rv = new RecyclerView(context);
        rv.setLayoutManager(new LinearLayoutManager(context));
        rv.setAdapter(adapter);
        layOut(rv, 40, 400);
        // The test expects exactly ten rows bound in 400 px of height, so the palette must hold at
        // least ten colours.
        assertEquals(10, rv.getChildCount());
        for (int i = 0; i < 10; i++) {
            assertEquals(colors[i], circle(rv, i).paint.getColor());
            assertEquals(i == 0, circle(rv, i).isSelected);
        }
        // Selecting by index clears the old circle's flag and reports the new index to the
        // selection listener.
        adapter.setSelectedView(1);
        assertFalse(circle(rv, 0).isSelected);
        assertTrue(circle(rv, 1).isSelected);
        assertEquals(1, heard[1]);
        // A click on the row root, not on the circle, selects it and reports index 2 to both
        // listeners.
        rv.getChildAt(2).performClick();
        assertFalse(circle(rv, 1).isSelected);
        assertTrue(circle(rv, 2).isSelected);
        assertArrayEquals(new int[]{2, 2}, heard);
        assertEquals(2, adapter.getSelectedIndex());
    }

    @Test
    public void circleDrawsWhiteRingAndCyanRingWhenSelected() {
        ColorCircle c = new ColorCircle(context);
        c.paint.setColor(Color.RED);
        layOut(c, 100, 100);
        for (boolean selected : new boolean[]{false, true}) {
            c.isSelected = selected;
            // A fresh transparent bitmap each pass, so pixels drawn in the unselected pass cannot
            // show up in the selected one.
            Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            c.draw(new Canvas(b));
            // Along y = 50, the fill reaches at least x = 78, the white ring lies at 80, the cyan
            // ring at 82 appears only when selected, and 85 is outside every ring.
            assertEquals(Color.RED, b.getPixel(50, 50));
            assertEquals(Color.RED, b.getPixel(78, 50));
            assertEquals(Color.WHITE, b.getPixel(80, 50));
            assertEquals(selected ? Color.CYAN : 0, b.getPixel(82, 50));
            assertEquals(0, b.getPixel(85, 50));
        }
    }
}
