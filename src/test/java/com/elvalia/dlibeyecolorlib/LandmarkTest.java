/*
 * Checks the static landmark generators on small outlines. Each test compares the generated
 * positions, flattened to x, y arrays, with a 1e-4 tolerance.
 */
package com.elvalia.dlibeyecolorlib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.elvalia.dlibeyecolorlib.EyeColorHelperTest.marks;
import static org.junit.Assert.*;

/**
 * The landmark generators (L5).
 */
@RunWith(RobolectricTestRunner.class)
public class LandmarkTest {
    private static float[] xy(List<Landmark> l) {
        // Flattens to x0, y0, x1, y1 and so on, in list order.
        float[] f = new float[l.size() * 2];
        for (int i = 0; i < l.size(); i++) {
            f[2 * i] = l.get(i).getPosition().x;
            f[2 * i + 1] = l.get(i).getPosition().y;
        }
        return f;
    }

    @Test
    public void extendedLandmarksSubdivideTheClosedOutline() {
        // A four-point diamond: (0, 0), (9, 30), (0, 60) and (-9, 30).
        List<Landmark> p = marks(0, 0, 9, 30, 0, 60, -9, 30);
        List<Landmark> r = Landmark.generateExtendedLandmarks(p, 2, 10, false);
        // Input points are kept as the same objects, not copies, at every third index. Two points
        // are inserted in each of the four closed segments, 12 in all.
        assertSame(p.get(1), r.get(3));
        assertArrayEquals(new float[]{0, 0, 3, 7, 6, 17, 9, 30, 6, 43, 3, 53, 0, 60, -3, 53, -6, 43,
                -9, 30, -6, 17, -3, 7}, xy(r), 1e-4f);
        // the eye-bag path bends every segment down
        assertEquals(13, Landmark.generateExtendedLandmarks(p, 2, 10, true).get(1).getPosition().y, 1e-4f);
    }

    @Test
    public void darkPathBuildsAndSubdividesItsOutline() {
        // Null and empty outlines both give null.
        assertNull(Landmark.generateExtendedLandmarksForDarkPath(null, 2, 10));
        assertNull(Landmark.generateExtendedLandmarksForDarkPath(new ArrayList<Landmark>(), 2, 10));
        List<Landmark> eye = marks(10, 50, 15, 45, 25, 45, 30, 40, 25, 55, 14, 55);
        // With no subdivision, seven points come back: the first input point, four new ones, then
        // input points (30, 40) and (25, 55).
        assertArrayEquals(new float[]{10, 50, 6, 38, 12.5f, 75, 25, 75, 34, 38, 30, 40, 25, 55},
                xy(Landmark.generateExtendedLandmarksForDarkPath(eye, 0, 0)), 1e-4f);
        // 21 = 7 * 3, two points added per segment of the closed seven-point outline, as with the
        // diamond.
        assertEquals(21, Landmark.generateExtendedLandmarksForDarkPath(eye, 2, 10).size());
    }
}
