/*
 * Runs EyeColorTask on a synthetic face: a grey 200 by 100 picture with one six-point eye outline
 * on the left and the same outline 100 px to the right. The test fills an EyeColor, runs the task
 * through AsyncTask, waits for it, and samples pixels inside and just outside each outline for the
 * lens colour. It then reruns with a smaller radius and another lens list, and once with no left
 * pupil. The reruns show that each run starts again from the saved copy of the picture. A second
 * test covers the pixel blend, bounds clamping, and the null and empty cases of the path builders.
 */
package com.elvalia.dlibeyecolorlib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * EyeColorTask run as the README shows it (L3), and the path and pixel helpers (L4).
 */
@RunWith(RobolectricTestRunner.class)
public class EyeColorHelperTest {
    /**
     * GREEN and RED are the pixel values the checks expect for lens 3 of list 1 and lens 1 of list
     * 0; GREY is the untouched background.
     */
    private static final int GREY = 0xFF808080, GREEN = 0xFF3FDA0B, RED = 0xFFDA0B0B;

    static List<Landmark> marks(int... xy) {
        // Each x, y pair becomes one landmark in order, which the position and bounds checks in
        // these tests rely on.
        return new Face(xy, null).getLandmarks();
    }

    /** Checks x, y, colour triples in the left eye and 100 px to the right, in the right eye. */
    private static void check(Bitmap b, int... xyc) {
        // Two passes, dx = 0 and dx = 100, so every triple is checked in both eyes.
        for (int dx = 0; dx <= 100; dx += 100)
            for (int i = 0; i < xyc.length; i += 3)
                assertEquals(xyc[i + 2], b.getPixel(xyc[i] + dx, xyc[i + 1]));
    }

    @Test
    public void taskDrawsLensesInsideTheEyesAndRedrawsFromTheSavedPicture() throws Exception {
        // xy holds 23 points, all (0, 0) except the copied eye. The eye runs left tip (20, 50),
        // top (35, 40) and (65, 40), right tip (80, 50), bottom (65, 60) and (35, 60).
        int[] eye = {20, 50, 35, 40, 65, 40, 80, 50, 65, 60, 35, 60}, xy = new int[46];
        for (int i = 0; i < 12; i++) {
            xy[22 + i] = eye[i];
            // The second copy starts at point 17 and adds 100 to each even index, which is an x,
            // so the right eye spans x 120 to 180.
            xy[34 + i] = eye[i] + (i % 2 == 0 ? 100 : 0);
        }
        // The face box covers the whole picture.
        Face face = new Face(xy, new int[]{0, 0, 200, 100});
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(GREY);
        View view = new ImageView(RuntimeEnvironment.getApplication());

        // picture: mutable, ARGB_8888, shown in view; face: a Face found in it
        List<Landmark> points = face.getLandmarks();
        EyeColorHelper.EyeColor eyeColor = new EyeColorHelper.EyeColor();
        eyeColor.context = view.getContext();
        eyeColor.leftEyeLandmarks = points.subList(Landmark.LEFT_EYE_LEFT_TIP, Landmark.LEFT_EYE_LEFT_BOTTOM + 1);
        eyeColor.rightEyeLandmarks = points.subList(Landmark.RIGHT_EYE_LEFT_TIP, Landmark.RIGHT_EYE_LEFT_BOTTOM + 1);
        Rect left = EyeColorHelper.computeBounds(EyeColorHelper.drawPath(eyeColor.leftEyeLandmarks), picture);
        Rect right = EyeColorHelper.computeBounds(EyeColorHelper.drawPath(eyeColor.rightEyeLandmarks), picture);
        eyeColor.leftMaskRect = left;
        eyeColor.rightMaskRect = right;
        eyeColor.pupilLeft = new Point(left.centerX(), left.centerY());
        eyeColor.pupilRight = new Point(right.centerX(), right.centerY());
        eyeColor.eyeRadius = left.width(); // lens size in px; the lids clip it
        eyeColor.eyeColorBitmapLeft = Bitmap.createBitmap(left.width(), left.height(), Bitmap.Config.ARGB_8888);
        eyeColor.eyeColorBitmapRight = Bitmap.createBitmap(right.width(), right.height(), Bitmap.Config.ARGB_8888);
        // An immutable copy of the untouched picture. After the radius shrinks, the pixel at (35,
        // 50) turns grey again, so each run must redraw from this copy rather than paint over the
        // last result.
        eyeColor.savedSessionBitmap = picture.copy(Bitmap.Config.ARGB_8888, false);
        // The task draws through this canvas straight into picture, which is the bitmap the checks
        // read.
        eyeColor.sessionCanvas = new Canvas(picture);
        eyeColor.eyeContact = BitmapFactory.decodeResource(view.getResources(), EyeColorHelper.eyeColorThumb[1]); // replaced by the chosen lens
        // 51 * 5 = 255 gives an opaque lens, which is why exact colour values can be asserted.
        eyeColor.progress = 51; // lens alpha = progress * 5
        // execute() uses AsyncTask's serial executor.
        new EyeColorHelper.EyeColorTask(view, eyeColor, 1, 3).execute(); // list 1, lens 3

        // A no-op task queued behind the lens task on the same serial executor. Once get returns,
        // the lens task's background work is done; the 10 second cap fails the test instead of
        // hanging.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get(10, TimeUnit.SECONDS);
        // Idling the main looper delivers the task's result step, which must invalidate the view.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(view).wasInvalidated());
        // The centre, a point below the top lid and one near the left tip take the lens. (25, 42)
        // lies above the lid line from (20, 50) to (35, 40), and (50, 37) lies above the top at y
        // = 40, so both stay grey: the lids clip the lens.
        check(picture, 50, 50, GREEN, 50, 42, GREEN, 24, 50, GREEN, 25, 42, GREY, 50, 37, GREY);
        eyeColor.eyeRadius = 20;
        // A same-thread executor runs the background part inline, so the picture is already
        // redrawn when the next line reads it, with no waiting or looper idling.
        new EyeColorHelper.EyeColorTask(view, eyeColor, 0, 1).executeOnExecutor(Runnable::run);
        check(picture, 50, 50, RED, 35, 50, GREY, 25, 42, GREY);
        eyeColor.pupilLeft = null; // the right lens goes in without the left one
        new EyeColorHelper.EyeColorTask(view, eyeColor, 0, 1).executeOnExecutor(Runnable::run);
        // The left centre is grey again, so the picture was restored from the saved copy before
        // only the right lens went in.
        assertEquals(GREY, picture.getPixel(50, 50));
        assertEquals(RED, picture.getPixel(150, 50));
    }

    private static Rect bounds(Bitmap b, float l, float t, float r, float btm) {
        // A plain rectangle path, so the result shows only computeBounds' clamping and rounding.
        Path p = new Path();
        p.addRect(l, t, r, btm, Path.Direction.CW);
        return EyeColorHelper.computeBounds(p, b);
    }

    /** The bounds of a path's points, control points included. */
    private static RectF eyeBounds(int... xy) {
        RectF r = new RectF();
        EyeColorHelper.drawPath4Eye(marks(xy)).computeBounds(r, false);
        return r;
    }

    @Test
    public void helpers() {
        // A zero pixel, a half-alpha colour, and fully transparent white. The expected values keep
        // each pixel's alpha and take the RGB of 0xFF009EFF, except the pixel that is exactly 0,
        // which is left as is.
        int[] buffer = {0, 0x80123456, 0x00FFFFFF};
        EyeColorHelper.eyeColorBlendMultiply(buffer, 0xFF009EFF);
        assertArrayEquals(new int[]{0, 0x80009EFF, 0x00009EFF}, buffer);

        Bitmap b = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        // A path larger than the 100 by 80 bitmap is clamped to its edges.
        assertEquals(new Rect(0, 0, 100, 80), bounds(b, -10, -5, 150, 120));
        // Each fractional edge drops its fraction: 10.6 gives 10, 20.9 gives 20, 99.7 gives 99 and
        // 50.2 gives 50, so nothing is rounded outward.
        assertEquals(new Rect(10, 20, 99, 50), bounds(b, 10.6f, 20.9f, 99.7f, 50.2f));
        // A path wholly off the bitmap yields the empty rect at the origin.
        assertEquals(new Rect(0, 0, 0, 0), bounds(b, -50, -50, -10, -10));

        // Both builders return null for a missing or empty landmark list rather than an empty
        // path.
        assertNull(EyeColorHelper.drawPath(null));
        assertNull(EyeColorHelper.drawPath(new ArrayList<Landmark>()));
        assertNull(EyeColorHelper.drawPath4Eye(new ArrayList<Landmark>()));
        // lid control points 98 and 122 for y1 = 100, y4 = 120; a gap of 19 moves them by 1
        assertEquals(new RectF(0, 98, 40, 122), eyeBounds(0, 110, 10, 100, 30, 100, 40, 110, 30, 120, 10, 120));
        // The lower bound of 120 now comes from the point (10, 120) itself.
        assertEquals(new RectF(0, 99, 40, 120), eyeBounds(0, 110, 10, 100, 30, 100, 40, 110, 30, 119, 10, 120));
    }
}
