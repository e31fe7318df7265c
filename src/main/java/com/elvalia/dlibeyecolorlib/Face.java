package com.elvalia.dlibeyecolorlib;

import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * One detected face: its landmarks as a flat x, y array and its box as left, top, right, bottom.
 */
public class Face {
    private final int[] landmarks;
    private final int[] rect;

    public Face(int[] landmarks, int[] rect) {
        this.landmarks = landmarks;
        this.rect = rect;
    }

    /**
     * One Landmark a point, its id the point's index.
     */
    public List<Landmark> getLandmarks() {
        List<Landmark> list = new ArrayList<>();
        for (int i = 0; i + 1 < landmarks.length; i += 2) {
            list.add(new Landmark(new PointF(landmarks[i], landmarks[i + 1]), i / 2));
        }
        return list;
    }

    /**
     * A new Rect each call, so the caller may change it.
     */
    public Rect getFaceRect() {
        return new Rect(rect[0], rect[1], rect[2], rect[3]);
    }
}
