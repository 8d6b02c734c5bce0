/*
 * Builds content URIs for temporary files and new gallery entries, decodes pictures from URIs and
 * writes bitmaps as JPEG. savePictureToGallery chains these steps: getBitmapFromUri decodes the
 * source, getUriInMediaStore inserts a gallery row, and saveBitmapToUri fills that row.
 * getUriInTempDir pairs createTempFile with getUriForFile to give a temporary location other apps
 * can reach.
 */
package voiceapp.toonify.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import voiceapp.toonify.R
import voiceapp.toonify.config.LocalConfig

fun Context.getUriInTempDir(): Uri {
    val file = createTempFile()

    return getUriForFile(file)
}

fun Context.getUriForFile(file: File): Uri {
    // On Lollipop and newer, the file is exposed through the app's FileProvider authority; older
    // releases get a plain file URI.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        FileProvider.getUriForFile(this, LocalConfig.FILE_PROVIDER_AUTHORITY, file)
    } else {
        Uri.fromFile(file)
    }
}

fun Context.getUriInMediaStore(): Uri? {
    // VOLUME_EXTERNAL_PRIMARY is only available from Q, so older releases use the legacy external
    // collection.
    val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    } else {
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    }

    val values = ContentValues().apply {
        val timeStamp = getTimeStamp()
        val name = String.format(LocalConfig.PATTERN_IMAGE_NAME, timeStamp)

        put(MediaStore.Images.Media.DISPLAY_NAME, name)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/${getString(R.string.app_name)}")
        }
    }

    // insert returns null when the row can't be created, and savePictureToGallery treats that as
    // failure.
    return contentResolver.insert(collection, values)
}

fun Context.savePictureToGallery(pictureUri: Uri): Boolean {
    // A missing output URI or stream gives false, but decoding errors propagate. The picture is
    // decoded before the gallery row is made, and a row that can't be written is removed.
    val picture = getBitmapFromUri(pictureUri)

    return getUriInMediaStore()?.let { outputUri ->
        saveBitmapToUri(outputUri, picture).also { if (!it) contentResolver.delete(outputUri, null, null) }
    } ?: false
}

fun Context.saveBitmapToUri(uri: Uri, picture: Bitmap): Boolean {
    // The result only tells whether a stream was opened; quality 100 is the highest JPEG quality.
    return contentResolver.openOutputStream(uri)?.let { outputStream ->
        picture.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)

        outputStream.close()

        true
    } ?: false
}

fun Context.getBitmapFromUri(uri: Uri): Bitmap {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val source = ImageDecoder.createSource(contentResolver, uri)

        ImageDecoder.decodeBitmap(source)
    } else {
        @Suppress("DEPRECATION")
        MediaStore.Images.Media.getBitmap(contentResolver, uri)
    }
}

/**
 * With no directory argument, File.createTempFile puts the file in the system temp directory.
 */
fun createTempFile(): File = File.createTempFile(LocalConfig.TEMP_FILE_PREFIX, LocalConfig.TEMP_FILE_SUFFIX)
