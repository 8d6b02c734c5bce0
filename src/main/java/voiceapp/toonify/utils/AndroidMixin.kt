/*
 * Two device queries: whether the active network offers Wi-Fi, cellular or Ethernet transport, and
 * which of two UI languages to use based on the default locale. The network check uses the
 * capabilities API on Android M and later. Below M it falls back to the deprecated NetworkInfo
 * API, which the suppress annotation covers.
 */
package voiceapp.toonify.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import java.util.Locale

@Suppress("DEPRECATION")
fun Context.isInternetConnected(): Boolean {
    val cm =  getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    var result = false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // With no active network the capabilities are null, and the null-safe comparisons then
        // leave result false.
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
        if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ||
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true ||
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true) {
            result = true
        }
    } else {
        cm.run {
            // This path counts a network that is still connecting as connected.
            cm.activeNetworkInfo?.run {
                if (isConnectedOrConnecting) {
                    result = true
                }
            }
        }
    }
    return result
}

fun getLangToUseByLocale(): String {
    var lang = "en"
    val localeLang = Locale.getDefault().language
    // Russian, Ukrainian, Belarusian and Kazakh locales all map to "ru". Any other locale, such as
    // "de", keeps the "en" default.
    when {
        localeLang.startsWith("ru") -> {
            lang = "ru"
        }
        localeLang.startsWith("uk") -> {
            lang = "ru"
        }
        localeLang.startsWith("be") -> {
            lang = "ru"
        }
        localeLang.startsWith("kk") -> {
            lang = "ru"
        }
    }
    return lang
}
