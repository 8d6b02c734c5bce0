/*
 * Three outcomes of postScanMode: image Uri, error, or no face.
 */
package voiceapp.toonify.http

import android.net.Uri

sealed class HttpResult{
    data class ImgSuccess(val uri: Uri): HttpResult()
    object Error: HttpResult()
    object FaceNotFound: HttpResult()
}
