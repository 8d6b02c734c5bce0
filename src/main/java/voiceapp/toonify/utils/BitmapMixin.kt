/*
 * Bitmap helpers that encode to JPEG bytes or a file, crop to a centered square, and downscale in
 * steps to a width set in Firebase Remote Config. They also compose watermarked and side-by-side
 * before/after images. transformToToon chains getScaledHeightByWidth into resizeBySteps, so the
 * aspect ratio is kept. Each create function draws onto a new ARGB_8888 bitmap through a Canvas
 * and returns it, leaving its inputs unchanged. Text and image positions are fixed pixel offsets
 * and are not scaled to the picture.
 */
package voiceapp.toonify.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

import voiceapp.toonify.config.LocalConfig

/**
 * Uses JPEG quality 95 of 100, while save writes at quality 100.
 */
fun Bitmap.toByteArray() : ByteArray {
    val byteArrayOutputStream = ByteArrayOutputStream()
    this.compress(Bitmap.CompressFormat.JPEG, 95, byteArrayOutputStream)
    return byteArrayOutputStream.toByteArray()
}

fun Bitmap.save(fileToSave: File) {
    try {
        // use closes the stream even if compress throws. Only FileNotFoundException is caught and
        // logged; any other exception propagates.
        FileOutputStream(fileToSave).use { out ->
            this.compress(Bitmap.CompressFormat.JPEG, 100, out)
        }
    } catch (e: FileNotFoundException) {
        if (e.message != null) {
            Log.d("_saving_file", e.message!!)
        }
    }
}

fun Bitmap.centerCropBySmallestSide(): Bitmap {
    val croppedBitmap: Bitmap
    val side: Int
    if (this.width <= this.height) {
        side = this.width
    } else {
        side = this.height
    }
    // The offsets center the square. For example, a 400x600 bitmap gives side 400, xPos 0 and yPos
    // 100.
    val xPos = (this.width / 2) - (side / 2)
    val yPos = (this.height / 2) - (side / 2)
    croppedBitmap = Bitmap.createBitmap(this, xPos, yPos, side, side)
    return croppedBitmap
}

/**
 * Halves both dimensions while both halves stay above the target, then does one final scale to the
 * exact size. For example, 2000x1600 to 250x200 steps to 1000x800, then 500x400, and stops because
 * 250 is not above 250; the final step gives 250x200. If the source is already small, the loop is
 * skipped and the final step enlarges it.
 */
fun Bitmap.resizeBySteps(wantedWidth: Int, wantedHeight: Int): Bitmap {
    var resizedBitmap = this
    var w: Int = this.width / 2
    var h: Int = this.height / 2

    while (w > wantedWidth && h > wantedHeight) {
        resizedBitmap = Bitmap.createScaledBitmap(
            resizedBitmap,
            w,
            h, true
        )
        w /= 2
        h /= 2
    }

    resizedBitmap = Bitmap.createScaledBitmap(
        resizedBitmap,
        wantedWidth,
        wantedHeight, true
    )
    return resizedBitmap
}

fun Bitmap.getScaledHeightByWidth(newWidth: Int): Int {
    // Keeps the aspect ratio. A 600x800 bitmap at newWidth 300 gives (800/600)*300 = 400; the Int
    // cast truncates.
    return ((this.height.toFloat() / this.width.toFloat()) * newWidth).toInt()
}

fun Bitmap.transformToToon(): Bitmap {
    // The width comes from Remote Config and must be positive, because createScaledBitmap rejects
    // zero or negative sizes.
    val w: Int = FirebaseRemoteConfig.getInstance().getLong(LocalConfig.FIREBASE_REMOTE_CONFIG_KEY_PICTURE_TO_TOON_WIDTH).toInt()
    val h:Int = this.getScaledHeightByWidth(w)
    return this.resizeBySteps(w, h)
}

//create watermarked cartoon picture
fun createWatermarkedCartoonPicture(picture: Bitmap, hashTag: String, instagramText: String) : Bitmap {
    val watermarkedCartoonPicture = Bitmap.createBitmap(picture.width, picture.height, Bitmap.Config.ARGB_8888)
    //create paints
    val picturePaint = Paint()
    picturePaint.isAntiAlias = true
    val whiteTextPaint = Paint()
    whiteTextPaint.isAntiAlias = true
    whiteTextPaint.color = Color.WHITE
    whiteTextPaint.textSize = 32f
    // Each text is drawn twice at the same spot: first with this 2 px black stroke, then with
    // white fill. The result is white text with a dark outline.
    val blackStrokePaint = Paint()
    blackStrokePaint.isAntiAlias = true
    blackStrokePaint.style = Paint.Style.STROKE
    blackStrokePaint.textSize = 32f
    blackStrokePaint.color = Color.BLACK
    blackStrokePaint.strokeWidth = 2f
    //create canvas to draw picture and watermarks on it.
    val canvas = Canvas(watermarkedCartoonPicture)
    val watermarkBitmap = picture.copy(Bitmap.Config.ARGB_8888, true)
    //draw picture
    canvas.drawBitmap(watermarkBitmap, 0f, 0f, picturePaint)
    //draw watermarks
    //draw hashtag
    canvas.drawText(hashTag, (canvas.width - 147).toFloat(), (canvas.height - 68).toFloat(), blackStrokePaint)
    canvas.drawText(hashTag, (canvas.width - 147).toFloat(), (canvas.height - 68).toFloat(), whiteTextPaint)
    //draw instagram text
    canvas.drawText(instagramText, (canvas.width - 202).toFloat(), (canvas.height - 23).toFloat(), blackStrokePaint)
    // drawText's y is the baseline. The instagram line sits 23 px above the bottom edge, below the
    // hashtag at 68 px, and both are at fixed pixel offsets from the right edge.
    canvas.drawText(instagramText, (canvas.width - 202).toFloat(), (canvas.height - 23).toFloat(), whiteTextPaint)
    //return watermarked cartoon picture
    return watermarkedCartoonPicture
}

fun createBeforeAfterPicture(beforePicture: Bitmap, afterPicture : Bitmap) : Bitmap {
    // This is a fixed 1000x1000 white canvas with both images placed at y 200. The after image
    // starts at x 508, so a before image wider than 493 px runs under it, and anything past 1000
    // px is clipped.
    val beforeAndAfterPicture = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)
    //create paints
    val picturePaint = Paint()
    picturePaint.isAntiAlias = true
    //create mixed picture
    val canvas = Canvas(beforeAndAfterPicture)
    canvas.drawColor(Color.WHITE)
    canvas.drawBitmap(beforePicture.copy(Bitmap.Config.ARGB_8888, true), 15f, 200f, picturePaint)
    canvas.drawBitmap(afterPicture.copy(Bitmap.Config.ARGB_8888, true), 508f, 200f, picturePaint)
    return beforeAndAfterPicture
}

fun createWatermarkedBeforeAfterPicture(picture: Bitmap, hashTag: String, instagramText: String) : Bitmap {
    val watermarkedBeforeAfterPicture = Bitmap.createBitmap(picture.width, picture.height, Bitmap.Config.ARGB_8888)
    //create paints
    val picturePaint = Paint()
    picturePaint.isAntiAlias = true
    val textPaint = Paint()
    textPaint.isAntiAlias = true
    textPaint.color = Color.BLACK
    // Uses 80 px black text at fixed points (340,800) and (250,900), matching the 1000x1000
    // before/after layout.
    textPaint.textSize = 80f
    //create canvas to draw picture and watermarks on it
    val canvas = Canvas(watermarkedBeforeAfterPicture)
    //draw picture
    canvas.drawBitmap(picture, 0f, 0f, picturePaint)
    //draw watermarks
    //draw hashtag
    canvas.drawText(hashTag, 340f, 800f, textPaint)
    //draw instagram text
    canvas.drawText(instagramText, 250f, 900f, textPaint)
    //return watermarked before and after picture
    return watermarkedBeforeAfterPicture
}
