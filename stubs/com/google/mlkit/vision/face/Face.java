// Stand-in for ML Kit face detection (com.google.mlkit:face-detection), which is not served here.
package com.google.mlkit.vision.face;

import android.util.SparseArray;

import androidx.annotation.Nullable;

public class Face {
    private final SparseArray<FaceLandmark> landmarks = new SparseArray<>();

    Face(Iterable<FaceLandmark> landmarks) {
        for (FaceLandmark landmark : landmarks) {
            this.landmarks.put(landmark.getLandmarkType(), landmark);
        }
    }

    @Nullable
    public FaceLandmark getLandmark(int landmarkType) {
        return landmarks.get(landmarkType);
    }
}
