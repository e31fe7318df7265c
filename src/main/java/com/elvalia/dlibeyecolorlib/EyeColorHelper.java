/*
 * Recolours eyes in a photo by drawing a lens bitmap over the area outlined by each eye's
 * landmarks. EyeColor holds the state a caller fills in and EyeColorTask reads and writes: the
 * saved image and the canvas of the session image, per-eye mask rectangles, landmark lists, pupil
 * points and scratch bitmaps. The task first repaints the saved image, then decodes and scales the
 * chosen lens. For each eye it copies the mask region into the scratch bitmap and clears
 * everything outside the landmark path. It draws the lens so it lands only on the remaining eye
 * pixels, blends the result back at an opacity taken from progress, and finally invalidates the
 * view. The static helpers build landmark paths, clamp path bounds to a bitmap and recolour pixel
 * buffers.
 */
package com.elvalia.dlibeyecolorlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.View;

import java.util.List;

/**
 * Helpers for drawing coloured eye lenses over detected eye landmarks
 */

public class EyeColorHelper {

    /**
     * Ten ARGB colours, each with a full alpha byte of FF.
     */
    public static int[] colorPaletteEyeColor = new int[]{
            0xFF009EFF, 0xFF00C6FF, 0xFF79A816,
            0xFFBDA315, 0xFFEB8A01, 0xFF591AC1, 0xFFC5C5C5, 0xFF1A1A1A,
            0xFF7D3918, 0xFF333309};

    /**
     * Each thumbnail is the fifth lens of eyeColor1, eyeColor2 and eyeColor3 in turn.
     */
    public static int[] eyeColorThumb = {R.drawable.lens_type1_5, R.drawable.lens_type_5, R.drawable.lens_dollar_5};
    /**
     * The task picks one of these three arrays by its parent value 0, 1 or 2 and then reads entry
     * index, so valid indexes are 0 to 8 and index 0 decodes the back_arrow drawable.
     */
    public static int[] eyeColor1 = {R.drawable.back_arrow, R.drawable.lens_type1_1, R.drawable.lens_type1_2, R.drawable.lens_type1_3,
            R.drawable.lens_type1_4, R.drawable.lens_type1_5, R.drawable.lens_type1_6, R.drawable.lens_type1_7, R.drawable.lens_type1_8};
    public static int[] eyeColor2 = {R.drawable.back_arrow, R.drawable.lens_type_1, R.drawable.lens_type_2, R.drawable.lens_type_3,
            R.drawable.lens_type_4, R.drawable.lens_type_5, R.drawable.lens_type_6, R.drawable.lens_type_7, R.drawable.lens_type_8};
    public static int[] eyeColor3 = {R.drawable.back_arrow, R.drawable.lens_dollar_1, R.drawable.lens_dollar_2, R.drawable.lens_dollar_3,
            R.drawable.lens_dollar_4, R.drawable.lens_dollar_5, R.drawable.lens_dollar_6, R.drawable.lens_dollar_7, R.drawable.lens_dollar_8};

    /**
     * replace the color of every non-transparent pixel in the buffer with a new color, keeping its alpha
     */
    public static void eyeColorBlendMultiply(int[] buffer, int blendColor) {
        // The channels of blendColor are read once; every pixel other than exactly 0 gets them
        // with its own alpha kept, so 0x80112233 blended with 0xFF009EFF becomes 0x80009EFF. A
        // pixel with zero alpha but non-zero colour, such as 0x00FFFFFF, is still rewritten and
        // stays fully transparent.
        int red = Color.red(blendColor);
        int green = Color.green(blendColor);
        int blue = Color.blue(blendColor);
        for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] == 0) //nothing
                continue;
            buffer[i] = Color.argb(Color.alpha(buffer[i]), red, green, blue);
        }
    }

    /**
     * compute bounds of the path, clamped to the displayed bitmap
     */
    public static Rect computeBounds(Path path, Bitmap displayedBitmap) {
        RectF bounds = new RectF();
        // Left and top are raised to 0 if negative; right and bottom are first capped at the
        // bitmap size, then raised to 0. Path bounds of (-5, 10.7, 130, 90) on a 120x80 bitmap
        // become (0, 10, 120, 80), since the int casts truncate.
        path.computeBounds(bounds, false);
        bounds.left = bounds.left >= 0 ? bounds.left : 0;
        bounds.top = bounds.top >= 0 ? bounds.top : 0;
        bounds.right = (bounds.right > displayedBitmap.getWidth()) ? displayedBitmap.getWidth() : bounds.right;
        bounds.right = bounds.right >= 0 ? bounds.right : 0;
        bounds.bottom = (bounds.bottom > displayedBitmap.getHeight()) ? displayedBitmap.getHeight() : bounds.bottom;
        bounds.bottom = bounds.bottom >= 0 ? bounds.bottom : 0;
        return new Rect((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
    }

    /**
     * builds a closed eye mask path through the landmarks
     */
    public static Path drawPath(List<Landmark> landmarks) {
        Path path = null;

        // Returns null for a null or empty list, so callers must check before using the path.
        // Otherwise the landmarks are joined in list order by straight lines and closed back to
        // the first one.
        if (landmarks != null && landmarks.size() != 0) {
            path = new Path();
            path.moveTo(landmarks.get(0).getPosition().x, landmarks.get(0).getPosition().y);
            for (int i = 1; i < landmarks.size(); i++)
                path.lineTo(landmarks.get(i).getPosition().x, landmarks.get(i).getPosition().y);
            //connect with first landmark
            path.lineTo(landmarks.get(0).getPosition().x, landmarks.get(0).getPosition().y);
            path.close();

        }
        return path;
    }

    public static Path drawPath4Eye(List<Landmark> landmarks) {
        Path path = null;

        if (landmarks != null && landmarks.size() != 0) {
            path = new Path();
            path.moveTo(landmarks.get(0).getPosition().x, landmarks.get(0).getPosition().y);
            path.lineTo(landmarks.get(1).getPosition().x, landmarks.get(1).getPosition().y);

            Point pp1 = new Point();

            // control point slightly above the upper lid
            pp1.x = (int) (landmarks.get(1).getPosition().x + landmarks.get(2).getPosition().x) / 2;
            pp1.y = (int) landmarks.get(1).getPosition().y - (int) (landmarks.get(4).getPosition().y
                    - landmarks.get(1).getPosition().y) / 10;


            // Landmark 1 itself serves as the first control point, so only pp1 bends the curve.
            path.cubicTo(landmarks.get(1).getPosition().x, landmarks.get(1).getPosition().y, pp1.x, pp1.y,
                    landmarks.get(2).getPosition().x, landmarks.get(2).getPosition().y);

            path.lineTo(landmarks.get(3).getPosition().x, landmarks.get(3).getPosition().y);
            path.lineTo(landmarks.get(4).getPosition().x, landmarks.get(4).getPosition().y);

            pp1 = new Point();

            // control point slightly below the lower lid
            pp1.x = (int) (landmarks.get(4).getPosition().x + landmarks.get(5).getPosition().x) / 2;
            pp1.y = (int) landmarks.get(4).getPosition().y
                    + ((int) (landmarks.get(4).getPosition().y - landmarks.get(1).getPosition().y) / 10);

            path.cubicTo(landmarks.get(4).getPosition().x, landmarks.get(4).getPosition().y, pp1.x, pp1.y,
                    landmarks.get(5).getPosition().x, landmarks.get(5).getPosition().y);

            //connect with first landmark
            path.lineTo(landmarks.get(0).getPosition().x, landmarks.get(0).getPosition().y);
            path.close();

        }
        return path;
    }

    /**
     * The task overwrites eyeContact with the scaled lens and replaces both eye paths each time it
     * runs. It draws into sessionCanvas and both scratch bitmaps, and reads every other field.
     */
    public static class EyeColor {
        public Bitmap eyeContact;
        public Bitmap savedSessionBitmap;
        public List<Landmark> leftEyeLandmarks;
        public List<Landmark> rightEyeLandmarks;

        public int selectedEyeColorIndex;
        /**
         * Used as the full width and height of the scaled lens; half of it centres the lens on a
         * pupil.
         */
        public int eyeRadius;
        /**
         * Multiplied by 5 to give the blend alpha, so progress 51 gives 255 (opaque) and 20 gives
         * 100.
         */
        public int progress;

        public Canvas sessionCanvas;
        public Rect leftMaskRect;
        public Rect rightMaskRect;
        public Point pupilLeft;
        public Point pupilRight;

        public Path leftEyePath;
        public Path rightEyePath;

        public Bitmap eyeColorBitmapLeft;
        public Bitmap eyeColorBitmapRight;

        public Context context;
    }

    public static class EyeColorTask extends AsyncTask<Void, Void, Void> {

        EyeColor eyeColor;

        View view;
        int index;
        /**
         * Selects which lens array to decode from: 0, 1 or 2 for eyeColor1, eyeColor2 or
         * eyeColor3.
         */
        int parent;

        public EyeColorTask(View view, EyeColor eyeColor, int parent, int index) {

            this.eyeColor = eyeColor;
            this.view = view;
            this.index = index;
            this.parent = parent;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Restores the unmodified image first, so a lens from an earlier run is erased before
            // a new one is blended on top.
            eyeColor.sessionCanvas.drawBitmap(eyeColor.savedSessionBitmap, 0f, 0f, null);

            // Everything below runs only while eyeContact holds a live bitmap; otherwise the run
            // just restores the saved image.
            if (eyeColor.eyeContact != null && !eyeColor.eyeContact.isRecycled()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true;
                Bitmap decodeBitmap = null;
                if (parent == 0)
                    decodeBitmap = BitmapFactory.decodeResource(eyeColor.context.getResources(), eyeColor1[index], options);
                else if (parent == 1)
                    decodeBitmap = BitmapFactory.decodeResource(eyeColor.context.getResources(), eyeColor2[index], options);
                else if (parent == 2)
                    decodeBitmap = BitmapFactory.decodeResource(eyeColor.context.getResources(), eyeColor3[index], options);

                // The scale assumes a 200x200 source: an eyeRadius of 60 gives sx = sy = 0.3. A
                // decoded drawable of another size is scaled by the same factor, not fitted to
                // eyeRadius.
                int width = 200;
                int height = 200;
                // calculate the scale
                float sx = ((float) eyeColor.eyeRadius / width);
                float sy = ((float) eyeColor.eyeRadius / height);
                Matrix matrix = new Matrix();
                matrix.postScale(sx, sy);
                // recreate the new Bitmap
                Bitmap newBitmap = Bitmap.createBitmap(decodeBitmap, 0, 0,
                        decodeBitmap.getWidth(), decodeBitmap.getHeight(), matrix,
                        true);
                eyeColor.eyeContact = newBitmap;

                if (decodeBitmap != null && !decodeBitmap.isRecycled())
                    decodeBitmap.recycle();


                // The paints serve both eyes, so one eye is drawn whether or not the other is.
                Paint clearPaint = new Paint();
                //clear the downbuffer bitmap content, just to keep the inner part
                clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                // SRC_IN keeps lens pixels only where the scratch bitmap still has alpha, that is
                // inside the eye outline, and gives them that alpha.
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                //progress sets the transparency of the lens
                float alpha = eyeColor.progress * 5f;
                // For example, progress 20 gives alpha 100 for the final blend.
                paint.setAlpha((int) (alpha));

                if (eyeColor.eyeColorBitmapLeft != null && !eyeColor.eyeColorBitmapLeft.isRecycled()) {
                    // The mask region of the saved image is copied to the scratch bitmap's
                    // top-left corner at the same size.
                    Canvas tempCanvas = new Canvas(eyeColor.eyeColorBitmapLeft);
                    tempCanvas.drawBitmap(eyeColor.savedSessionBitmap, eyeColor.leftMaskRect,
                            new Rect(0, 0, eyeColor.leftMaskRect.width(), eyeColor.leftMaskRect.height()), null);
                    // The path is rebuilt from the landmarks on every run because offset changes
                    // it in place; reusing the stored path would shift it again each time.
                    if (eyeColor.leftEyeLandmarks != null && eyeColor.leftEyeLandmarks.size() != 0){
                        //eye path in image coordinates
                        eyeColor.leftEyePath = EyeColorHelper.drawPath(eyeColor.leftEyeLandmarks);
                        //change origin to bitmap origin
                        eyeColor.leftEyePath.offset(-eyeColor.leftMaskRect.left, -eyeColor.leftMaskRect.top);
                        //inverse fill so the area outside the eye gets cleared
                        eyeColor.leftEyePath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
                        // The inverse even-odd fill covers everything outside the polygon, and
                        // CLEAR makes those pixels transparent.
                        tempCanvas.drawPath(eyeColor.leftEyePath, clearPaint);

                        // The lens corner is the pupil minus half of eyeRadius, moved into scratch
                        // coordinates. A pupil at (150,120) with eyeRadius 60 and a mask origin of
                        // (120,100) draws at (0, -10).
                        if (eyeColor.eyeContact != null && !eyeColor.eyeContact.isRecycled()
                                && eyeColor.pupilLeft != null) {
                            //draw the lens centered on the pupil, kept inside the eye area

                            tempCanvas.drawBitmap(eyeColor.eyeContact
                                    , eyeColor.pupilLeft.x - (eyeColor.eyeRadius / 2) - eyeColor.leftMaskRect.left
                                    , eyeColor.pupilLeft.y - (eyeColor.eyeRadius / 2) - eyeColor.leftMaskRect.top
                                    , p);

                            if (eyeColor.eyeColorBitmapLeft != null && !eyeColor.eyeColorBitmapLeft.isRecycled())
                            {
                                // Only the lensed eye pixels survive in the scratch bitmap, so
                                // blending it at the mask origin with the progress alpha tints
                                // just the eye over the restored image.
                                eyeColor.sessionCanvas.drawBitmap(eyeColor.eyeColorBitmapLeft, eyeColor.leftMaskRect.left,
                                        eyeColor.leftMaskRect.top, paint);
                            }
                        }
                    }
                }

//******************** right
                if (eyeColor.eyeColorBitmapRight != null && !eyeColor.eyeColorBitmapRight.isRecycled()) {
                    // Repeats the left-eye steps with the right mask rectangle, landmarks, pupil
                    // and scratch bitmap.
                    Canvas tempCanvas = new Canvas(eyeColor.eyeColorBitmapRight);
                    tempCanvas.drawBitmap(eyeColor.savedSessionBitmap, eyeColor.rightMaskRect,
                            new Rect(0, 0, eyeColor.rightMaskRect.width(), eyeColor.rightMaskRect.height()), null);
                    if (eyeColor.rightEyeLandmarks != null && eyeColor.rightEyeLandmarks.size() != 0){
                        //eye path in image coordinates
                        eyeColor.rightEyePath = EyeColorHelper.drawPath(eyeColor.rightEyeLandmarks);
                        //change origin to bitmap origin
                        eyeColor.rightEyePath.offset(-eyeColor.rightMaskRect.left, -eyeColor.rightMaskRect.top);
                        //inverse fill so the area outside the eye gets cleared
                        eyeColor.rightEyePath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
                        tempCanvas.drawPath(eyeColor.rightEyePath, clearPaint);

                        if (eyeColor.eyeContact != null && !eyeColor.eyeContact.isRecycled()
                                && eyeColor.pupilRight != null) {
                            //draw the lens centered on the pupil, kept inside the eye area
                            tempCanvas.drawBitmap(eyeColor.eyeContact
                                    , eyeColor.pupilRight.x - (eyeColor.eyeRadius / 2) - eyeColor.rightMaskRect.left
                                    , eyeColor.pupilRight.y - (eyeColor.eyeRadius / 2) - eyeColor.rightMaskRect.top
                                    , p);

                            if (eyeColor.eyeColorBitmapRight != null && !eyeColor.eyeColorBitmapRight.isRecycled())
                            {
                                eyeColor.sessionCanvas.drawBitmap(eyeColor.eyeColorBitmapRight, eyeColor.rightMaskRect.left,
                                        eyeColor.rightMaskRect.top, paint);
                            }
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the background drawing and asks the constructor's view
            // to redraw.
            view.invalidate();
        }
    }

}
