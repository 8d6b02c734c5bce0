/*
 * Holds one shared ML Kit face detector, built once when the companion object initializes. It is
 * set to fast performance mode with all landmarks, so callers reuse this single client.
 */
package voiceapp.toonify.utils

import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions

class FaceDetectorSingleton {
    companion object {
        private val FACE_DETECTION_OPTIONS: FaceDetectorOptions = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
            .build()

        val instance: FaceDetector = FaceDetection.getClient(FACE_DETECTION_OPTIONS)
    }
}
