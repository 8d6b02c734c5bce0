// Stand-in for ML Kit face detection (com.google.mlkit:face-detection), which is not served here.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds one face in any picture with some detail and none in a flat one-colour picture. The face's
 * landmarks sit at fixed fractions of the picture: the subject's eyes and mouth corners, left ones
 * on the picture's right as in a photo of someone facing the camera.
 */
public class FaceDetector {
    private final FaceDetectorOptions options;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        List<Face> faces = new ArrayList<>();
        if (hasDetail(bitmap)) {
            float w = bitmap.getWidth();
            float h = bitmap.getHeight();
            List<FaceLandmark> landmarks = new ArrayList<>();
            if (options.getLandmarkMode() == FaceDetectorOptions.LANDMARK_MODE_ALL) {
                landmarks = Arrays.asList(
                        new FaceLandmark(FaceLandmark.LEFT_EYE, new PointF(w * 0.65f, h * 0.4f)),
                        new FaceLandmark(FaceLandmark.RIGHT_EYE, new PointF(w * 0.35f, h * 0.4f)),
                        new FaceLandmark(FaceLandmark.MOUTH_LEFT, new PointF(w * 0.6f, h * 0.7f)),
                        new FaceLandmark(FaceLandmark.MOUTH_RIGHT, new PointF(w * 0.4f, h * 0.7f)));
            }
            faces.add(new Face(landmarks));
        }
        return Tasks.forResult(faces);
    }

    private static boolean hasDetail(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int pixel : pixels) {
            if (pixel != pixels[0]) return true;
        }
        return false;
    }
}
