/*
 * Sends a face picture, its landmark coordinates and some device details to a remote
 * image-transformation server as a multipart/form-data POST, and turns the reply into an
 * HttpResult. postScanMode first chooses the server URL and filter name for the scan mode, then
 * fetches the installation id and device locale. On the IO dispatcher it writes the body through
 * the private OutputStream helpers in a fixed order: image, landmarks, then text fields. The last
 * text field also writes the closing boundary. A 200 reply is decoded into a Uri; any other status
 * or any thrown error gives Error.
 */
package voiceapp.toonify.http

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.mlkit.vision.face.FaceLandmark
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import voiceapp.toonify.config.LocalConfig
import voiceapp.toonify.utils.decodePictureAndGetUri
import voiceapp.toonify.utils.getStringFromInputStream
import voiceapp.toonify.utils.toByteArray

/**
 * Every part opens with "--*****" and the body ends with "--*****--", so this value must match the
 * boundary declared in the Content-Type header.
 */
private const val BOUNDARY =  "*****"
private const val LINE_END = "\r\n"
private const val TWO_HYPHENS = "--"
/**
 * Both timeouts are in milliseconds: 8 s to connect, 20 s waiting between reads.
 */
private const val TIMEOUT_CONNECT = 8000
private const val TIMEOUT_READ = 20000

suspend fun postScanMode(
    context: Context,
    scanMode: String,
    picture: Bitmap,
    landmarks: List<FaceLandmark>
) : HttpResult{

    //Store the result in a var
    var res : HttpResult = HttpResult.Error

    //Checked which api server url to use depending on scanMode (urls come from remote config)
    val remoteConfig = FirebaseRemoteConfig.getInstance()
    // Each known mode maps to a pair of remote-config URL and filter name; any other mode falls
    // back to the anime pair.
    val (serverUrl, transformationName) = when(scanMode) {
        LocalConfig.MODE_TOON -> remoteConfig.getString(LocalConfig.FIREBASE_REMOTE_CONFIG_KEY_SERVER_URL_TOON_MBX) to LocalConfig.TRANSFORMATION_NAME_TOONIFY_MBX
        LocalConfig.MODE_TOON2 -> remoteConfig.getString(LocalConfig.FIREBASE_REMOTE_CONFIG_KEY_SERVER_URL_TOON_ORIG) to LocalConfig.TRANSFORMATION_NAME_TOONIFY_ORIG
        LocalConfig.MODE_ANIME -> remoteConfig.getString(LocalConfig.FIREBASE_REMOTE_CONFIG_KEY_SERVER_URL_ANIME) to LocalConfig.TRANSFORMATION_NAME_ANIME
        LocalConfig.MODE_PENCIL -> remoteConfig.getString(LocalConfig.FIREBASE_REMOTE_CONFIG_KEY_SERVER_URL_PENCIL) to LocalConfig.TRANSFORMATION_NAME_PENCIL
        LocalConfig.MODE_SPECIAL -> remoteConfig.getString(LocalConfig.FIREBASE_REMOTE_CONFIG_KEY_SERVER_URL_SPECIAL) to LocalConfig.TRANSFORMATION_NAME_SPECIAL
        else -> {remoteConfig.getString(LocalConfig.FIREBASE_REMOTE_CONFIG_KEY_SERVER_URL_ANIME) to LocalConfig.TRANSFORMATION_NAME_ANIME }
    }


    //Firebase get appInstanceId (install Id)
    val appInstanceId = try {
        // await suspends until the installation id task finishes; if it fails, "none" is sent so
        // the request still goes out.
        FirebaseInstallations.getInstance().id.await()
    } catch (ex: Exception){
        "none"
    }


    //Device locale
    val lang = Locale.getDefault().toString()


    //Log
    Log.d("_http", "\n" + "url: " + serverUrl + "\n transformationName: " + transformationName +
            "\n appInstanceId: " + appInstanceId + "\n pictureWidht: " + picture.width +
            "\n pictureHeight: " + picture.height)


    // All network and stream work runs off the caller's thread; res is assigned inside this block
    // and read once it returns.
    withContext(Dispatchers.IO) {


        //Web Request
        lateinit var urlConnection: HttpURLConnection
        try {
            //Initiate http connection
            val url = URL(serverUrl)
            urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.doInput = true
            // doOutput must be enabled before connecting, or writing the request body fails.
            urlConnection.doOutput = true
            urlConnection.requestMethod = "POST"
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=${BOUNDARY}")
            urlConnection.connectTimeout = TIMEOUT_CONNECT
            urlConnection.readTimeout = TIMEOUT_READ



            //Open and write to output stream
            urlConnection.connect()
            // The order of the writes below is the order of parts in the body.
            val outputStream = urlConnection.outputStream

            //Add parts
            outputStream.addImgParam(name = "picture", param = picture)
            outputStream.addLandmarkParams(landMarks = landmarks)
            outputStream.addTextParam(name = "filter_name", param = transformationName)
            outputStream.addTextParam(name = "app_instance_id", param = appInstanceId)
            outputStream.addTextParam(name = "device_lang", param = lang)
            // isLast = true appends the closing boundary, so this part must stay the final write;
            // anything written after it would fall outside the multipart body.
            outputStream.addTextParam(name = "platform", param = "android", isLast = true)
            outputStream.flush()
            outputStream.close()
            // Reading responseCode after the body is closed completes the request and blocks until
            // the status arrives or the read timeout expires.
            Log.d("_http", "statusCode: ${urlConnection.responseCode}")


            //Open and process input stream
            if(urlConnection.responseCode == HttpURLConnection.HTTP_OK){

                //Convert input stream to a Uri
                val uri: Uri? = urlConnection.inputStream.decodePictureAndGetUri(context)
                urlConnection.inputStream.close()
                urlConnection.disconnect()

                //Check result
                if (uri!=null) {
                    // A 200 reply whose body decodes to a Uri counts as success.
                    res = HttpResult.ImgSuccess(uri)
                }else {
                    // A 200 reply that yields no Uri is reported as no face found, not as an
                    // error.
                    res = HttpResult.FaceNotFound
                }


            } else{

                //Check for errors
                urlConnection.errorStream.also {
                    // The server's error body is only logged; the caller just sees Error.
                    Log.d("_http", "error: ${it.getStringFromInputStream()}")
                }

                urlConnection.errorStream.close()
                urlConnection.disconnect()
                res = HttpResult.Error
            }


        }catch (ex: Throwable){
            // Catching Throwable turns every failure here, such as a malformed URL, a timeout or
            // an I/O error, into Error instead of propagating it.
            res = HttpResult.Error
        }

    }

    return res
}



/**
 * Writes one file part: boundary line, disposition and type headers, a blank line, the bitmap
 * bytes, then CRLF.
 */
private fun OutputStream.addImgParam(
    name: String,
    param: Bitmap,
    isLast: Boolean = false
){
    //Write picture data according to the http multi-part post standard
    this.write("$TWO_HYPHENS$BOUNDARY$LINE_END".toByteArray())
    this.write("Content-Disposition: form-data; name=\"$name\"; filename=\"file.jpg\"$LINE_END".toByteArray())
    this.write("Content-Type: image/jpg$LINE_END".toByteArray())
    this.write(LINE_END.toByteArray())
    this.write(param.toByteArray())
    this.write(LINE_END.toByteArray())

    //Add last bit
    if (isLast) {
        this.write("$TWO_HYPHENS$BOUNDARY$TWO_HYPHENS$LINE_END".toByteArray())
    }
}



/**
 * Builds a part the same way as addImgParam; the value is encoded with Kotlin's default UTF-8,
 * which matches the charset declared in the header.
 */
private fun OutputStream.addTextParam(
    name: String,
    param: String,
    isLast: Boolean = false
){
    //Write text according to the http multi-part post standard
    this.write("$TWO_HYPHENS$BOUNDARY$LINE_END".toByteArray())
    this.write("Content-Disposition: form-data; name=\"$name\"$LINE_END".toByteArray())
    this.write("Content-Type: text/plain; charset=utf-8$LINE_END".toByteArray())
    this.write(LINE_END.toByteArray())
    this.write(param.toByteArray())
    this.write(LINE_END.toByteArray())

    //Add the end to the last parameter
    if (isLast) {
        this.write("$TWO_HYPHENS$BOUNDARY$TWO_HYPHENS$LINE_END".toByteArray())
    }
}


/**
 * Landmark types with no entry in LANDMARK_MAP are skipped. Each mapped landmark becomes two text
 * parts; for example, key k at position (120.5, 88.0) sends "k_x"="120.5" and "k_y"="88.0".
 */
private fun OutputStream.addLandmarkParams(landMarks: List<FaceLandmark>){
    //For each landmark in the given landmarks,
    //convert the id to a key, and send with x and y coordinates via the addTextParam func

    landMarks.forEach {
        LocalConfig.LANDMARK_MAP[it.landmarkType]?.let { k ->
            addTextParam(name = "${k}_x", param = "${it.position.x}")
            addTextParam(name = "${k}_y", param = "${it.position.y}")
        }
    }
}
