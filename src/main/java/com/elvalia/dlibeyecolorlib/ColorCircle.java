/*
 * Draws a round colour swatch as up to three concentric circles. Each is centred at half the
 * view's width on both axes, so the view is assumed to be square. A cyan ring is drawn only when
 * isSelected is set, then a white ring, then a filled disc in the colour held by paint.
 */
package com.elvalia.dlibeyecolorlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ColorCircle extends View {
    /**
     * Carries the swatch colour; the constructors give it no colour, so it keeps the Paint default
     * until a caller sets one.
     */
    public Paint paint;
    public Paint paint2;
    public Paint paint3;
    public boolean isSelected;

    public ColorCircle(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2.setColor(Color.WHITE);
        paint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint3.setColor(Color.CYAN);
    }

    public ColorCircle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2.setColor(Color.WHITE);
        paint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint3.setColor(Color.CYAN);
    }

    public ColorCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2.setColor(Color.WHITE);
        paint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint3.setColor(Color.CYAN);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isSelected) {
            // The radii step down from 0.34 to 0.32 to 0.3 of the width, so each later circle
            // covers all but a thin band of the one before. With a width of 100 this gives radii
            // of 34, 32 and 30, leaving 2-pixel cyan and white rings, so the draw order must stay
            // largest first.
            canvas.drawCircle(getWidth() / 2, getWidth() / 2, getWidth() * 0.34F, paint3);
        }

        canvas.drawCircle(getWidth() / 2, getWidth() / 2, getWidth() * 0.32F, paint2);
        canvas.drawCircle(getWidth() / 2, getWidth() / 2, getWidth() * 0.3F, paint);
    }
}
