package voiceapp.toonify.utils

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceLandmark
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import voiceapp.toonify.config.LocalConfig

/**
 * Returns a [List] of [FaceLandmark]s detected by the ML Kit for a given picture.
 *
 * @param picture A [Bitmap] object from which [FaceLandmark]s should be detected.
 * @return A [List] of [FaceLandmark] objects in the list.
 */
suspend fun getFaceLandmarks(picture: Bitmap): List<FaceLandmark> {
    val faceDetector: FaceDetector = FaceDetectorSingleton.instance

    val facialLandmarks: ArrayList<FaceLandmark> = ArrayList()

    return withContext(Dispatchers.IO) {
        // Rotation 0 means the bitmap must already be upright.
        val inputImage = InputImage.fromBitmap(picture, 0)

        // The listener runs on this thread, so the list is filled before await() returns it.
        faceDetector.process(inputImage).addOnSuccessListener(Executor(Runnable::run)) {
            // Only the first detected face is used; with no face the list stays empty.
            if (it.isNotEmpty()) {
                val face = it.first()

                // Landmarks follow LANDMARK_MAP key order, and types the face lacks are skipped.
                LocalConfig.LANDMARK_MAP.keys.forEach { landmarkId ->
                    face.getLandmark(landmarkId)?.let { landmark ->
                        facialLandmarks.add(landmark)
                    }
                }
            }
        }.await()

        facialLandmarks
    }
}
