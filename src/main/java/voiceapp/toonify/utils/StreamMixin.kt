/*
 * Converts input streams into either a string with one char per byte or a shareable picture.
 * decodePictureAndGetUri decodes a bitmap, scales it to PICTURE_TO_SHARE_CARTOON_SIZE on both
 * sides, saves it into a new temp file and returns that file's Uri.
 */
package voiceapp.toonify.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import java.io.InputStream

import voiceapp.toonify.config.LocalConfig

// Reads byte by byte, each byte taken as one char; the stream is left open
fun InputStream.getStringFromInputStream(): String {
    val stringBuilder = StringBuilder()
    var byte = read()
    while (byte != -1) {
        stringBuilder.append(byte.toChar())
        byte = read()
    }
    return stringBuilder.toString()
}

fun InputStream.decodePictureAndGetUri(context: Context): Uri? {
    val options = BitmapFactory.Options().apply {
        inMutable = true
    }
    val originalBitmap: Bitmap? = BitmapFactory.decodeStream(this, null, options)
    // A stream that BitmapFactory cannot decode gives null here, so the function returns null
    // without creating a file.
    if (originalBitmap != null) {
        val newWidth = LocalConfig.PICTURE_TO_SHARE_CARTOON_SIZE
        val newHeight = LocalConfig.PICTURE_TO_SHARE_CARTOON_SIZE
        val resizedBitmap = originalBitmap.resizeBySteps(newWidth, newHeight)
        val file = createTempFile()
        val uri = context.getUriForFile(file)
        context.saveBitmapToUri(uri, resizedBitmap)
        return uri
    }
    return null
}
