// Stand-in for ML Kit face detection (com.google.mlkit:face-detection), which is not served here.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

/**
 * Only four landmark types are defined, unlike ML Kit, which also has NOSE_BASE.
 */
public class FaceLandmark {
    public static final int LEFT_EYE = 4;
    public static final int MOUTH_LEFT = 5;
    public static final int RIGHT_EYE = 10;
    public static final int MOUTH_RIGHT = 11;

    private final int landmarkType;
    private final PointF position;

    FaceLandmark(int landmarkType, PointF position) {
        this.landmarkType = landmarkType;
        this.position = position;
    }

    public int getLandmarkType() {
        return landmarkType;
    }

    public PointF getPosition() {
        return position;
    }
}
