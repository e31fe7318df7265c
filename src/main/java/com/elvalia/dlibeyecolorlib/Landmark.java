/*
 * Pairs a PointF with an integer type and turns point lists into denser closed outlines.
 * generateExtendedLandmarks treats a list as a ring and asks extend, edge by edge, for the start
 * point plus evenly spaced points toward the next one, each moved in y by a share of the edge's
 * height. generateExtendedLandmarksForDarkPath first builds a new ring from offset copies of an
 * input outline, then sends it the same way with the y shift always toward larger y.
 */
package com.elvalia.dlibeyecolorlib;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public final class Landmark {
    /**
     * Kept as given, not copied; setPosition(float, float) writes into this same PointF, so any
     * other holder of it sees the change.
     */
    private PointF point;
    private final int id;

    public static final int LEFT_UPPER_EAR = 0;
    public static final int LEFT_LOWER_EAR = 1;
    public static final int LEFT_CHEEK = 2;
    public static final int RIGHT_CHEEK = 3;
    public static final int RIGHT_LOWER_EAR = 4;
    public static final int RIGHT_UPPER_EAR = 5;
    public static final int NOSE_TOP = 6;
    public static final int NOSE_TIP = 7;
    public static final int NOSE_BASE_LEFT = 8;
    public static final int NOSE_BASE_RIGHT = 10;
    public static final int LEFT_EYE_LEFT_TIP = 11;

    public static final int LEFT_EYE_LEFT_BOTTOM = 16;
    public static final int RIGHT_EYE_LEFT_TIP = 17;

    public static final int RIGHT_EYE_LEFT_BOTTOM = 22;
    public static final int RIGHT_EYE_RIGHT_BOTTOM = 21;

    public static final int LEFT_MOUTH_LEFT_END_TIP = 23;
    public static final int UP_MOUTH_TOP_MOST_LEFT = 24;
    public static final int UP_MOUTH_TOP_MIDDLE_LEFT = 25;
    public static final int UP_MOUTH_TOP_MIDDLE = 26;
    public static final int UP_MOUTH_TOP_MIDDLE_RIGHT = 27;
    public static final int UP_MOUTH_TOP_MOST_RIGHT = 28;
    public static final int RIGHT_MOUTH_RIGHT_END_TIP = 29;
    public static final int DOWN_MOUTH_DOWN_MOST_RIGHT = 30;
    public static final int DOWN_MOUTH_DOWN_MIDDLE_RIGHT = 31;
    public static final int DOWN_MOUTH_DOWN_MIDDLE = 32;
    public static final int DOWN_MOUTH_DOWN_MIDDLE_LEFT = 33;
    public static final int DOWN_MOUTH_DOWN_MOST_LEFT = 34;

    public static final int DOWN_MOUTH_UP_MIDDLE_LEFT = 36;
    public static final int DOWN_MOUTH_UP_MIDDLE = 37;
    public static final int DOWN_MOUTH_UP_MIDDLE_RIGHT = 38;

    public static final int LEFT_MOUTH_LEFT_TIP = 35;
    public static final int RIGHT_MOUTH_RIGHT_TIP = 39;

    public static final int UP_MOUTH_DOWN_MIDDLE_RIGHT = 40;
    public static final int UP_MOUTH_DOWN_MIDDLE = 41;
    public static final int UP_MOUTH_DOWN_MIDDLE_LEFT = 42;

    public static final int DUMMY = 43;


    public Landmark(PointF p, int _id) {
        point = p;
        id = _id;
    }

    /**
     * Result size is p.size() * (extend + 1), and the last edge joins back to p.get(0) to close
     * the ring. p must be non-empty, since p.get(p.size() - 1) throws otherwise; the original
     * Landmark objects go into the result, not copies.
     */
    public static List<Landmark> generateExtendedLandmarks(List<Landmark> p, int extend, int rate, boolean isEyeBagSkinPath) {
        List<Landmark> result = new ArrayList<>();
        for (int i = 0; i < p.size() - 1; i++) {
            result.addAll(extend(p.get(i), p.get(i + 1), extend, rate, isEyeBagSkinPath));
        }
        result.addAll(extend(p.get(p.size() - 1), p.get(0), extend, rate, isEyeBagSkinPath));
        return result;
    }


    /**
     * Returns null for a null or empty list; otherwise p needs at least five points for subList(3,
     * 5).
     */
    public static List<Landmark> generateExtendedLandmarksForDarkPath(List<Landmark> p, int extend, int rate) {
        if (p == null || p.size() == 0) {
            return null;
        } else {
            List<Landmark> newList = new ArrayList<>();
            float dist_x = p.get(0).getPosition().x - p.get(p.size() / 2).getPosition().x;
            float dist_y = p.get(0).getPosition().y - p.get(p.size() / 2).getPosition().y;
            PointF pointPrevious = new PointF(p.get(p.size() / 2).getPosition().x + (float) (-0.2 * dist_x), p.get(p.size() / 2).getPosition().y + (float) (-0.2 * dist_y));
            Landmark tmp = new Landmark(pointPrevious, Landmark.DOWN_MOUTH_UP_MIDDLE);
            newList.add(p.get(0));
            // Moves 0.2 of dist_x away from the middle point in x and 1.2 of dist_y toward it in
            // y, landing past it: p[0] = (0, 0) and middle (20, 10) give (-4, 12).
            PointF point1 = new PointF(p.get(0).getPosition().x + (float) (0.2 * dist_x), p.get(0).getPosition().y + (float) (-1.2 * dist_y));
            Landmark temp1 = new Landmark(point1, Landmark.DOWN_MOUTH_UP_MIDDLE);
            newList.add(temp1);
            // Pairs each p[i] in the upper half with its mirror p[size - i] and pushes it away by
            // 1.5 times the gap in x and twice it in y; with six points, i is 5 (mirror p[1]) then
            // 4 (mirror p[2]).
            for (int i = p.size() - 1; i > p.size() / 2; i--) {
                dist_x = p.get(i).getPosition().x - p.get(p.size() - i).getPosition().x;
                dist_y = p.get(i).getPosition().y - p.get(p.size() - i).getPosition().y;
                PointF point = new PointF(p.get(i).getPosition().x + (float) (1.5 * dist_x), p.get(i).getPosition().y + dist_y * 2);
                Landmark temp = new Landmark(point, Landmark.DUMMY);
                newList.add(temp);
            }
            newList.add(tmp);
            // Six input points thus yield a seven-point ring: p[0], the offset point, two pushed
            // points, tmp (0.2 beyond the middle point, away from p[0]), p[3] and p[4].
            newList.addAll(p.subList(3, 5));
            return generateExtendedLandmarks(newList, extend, rate, true);
        }
    }


    /**
     * Returns a followed by extend points splitting a-to-b into extend + 1 equal steps; b is left
     * out because the next edge starts with it. a = (0, 0), b = (30, 10), extend = 2 gives (10,
     * 3.33) and (20, 6.67) before the shift.
     */
    private static List<Landmark> extend(Landmark a, Landmark b, int extend, int rate, boolean isLandmarkEyeBagSkin) {
        List<Landmark> newPoints = new ArrayList<>();
        float disX = a.getPosition().x - b.getPosition().x;
        float disY = a.getPosition().y - b.getPosition().y;
        newPoints.add(a);
        for (int n = 0; n < extend; ++n) {
            PointF p = new PointF();
            p.x = (a.getPosition().x - (disX / ((float) extend + 1)) * ((float) n + 1));
            p.y = (a.getPosition().y - (disY / ((float) extend + 1)) * ((float) n + 1));
            // bend the interpolated points up or down by a percentage of the vertical distance
            if (disX < 0 && !isLandmarkEyeBagSkin) {
                p.y = p.y - (Math.abs(disY) / 100) * rate;
            } else if (disX > 0 || isLandmarkEyeBagSkin) {
                p.y = p.y + (Math.abs(disY) / 100) * rate;
            }
            Landmark l = new Landmark(p, Landmark.DUMMY);
            newPoints.add(l);
        }
        return newPoints;
    }

    public PointF getPosition() {
        return point;
    }

    public void setPosition(PointF _point) {
        this.point = _point;
    }

    public void setPosition(float _x, float _y) {
        this.point.x = _x;
        this.point.y = _y;
    }

    public int getType() {
        return id;
    }
}
