/*
 * Holds the scanning screen's selected tab and mode and decides whether the special scan mode is
 * offered, based on Firebase Remote Config values for its localized name and its server URL.
 */
package voiceapp.toonify.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import voiceapp.toonify.config.LocalConfig
import voiceapp.toonify.utils.getLangToUseByLocale

class ScanningViewModel : ViewModel() {
    companion object {
        const val MODE_PENCIL = "PENCIL"
        const val MODE_TOON = "TOON"
        const val MODE_TOON2 = "TOON2"
        const val MODE_SPECIAL = "SPECIAL"
    }

    var tabPosition = 0
    var mode = MODE_TOON
    /**
     * Starts with the English name. checkSpecialScanModeAvailable replaces it with the Russian
     * name when the locale language is "ru".
     */
    var specialScanModeName: String = FirebaseRemoteConfig.getInstance().getString(LocalConfig.FIREBASE_REMOTE_CONFIG_KEY_SPECIAL_SCAN_MODE_NAME_EN)
    val isSpecialScanModeAvailable = MutableLiveData(false)
    val updateScanCounter = MutableLiveData(false)

    fun checkSpecialScanModeAvailable() {
        val lang = getLangToUseByLocale()
        specialScanModeName = if (lang == "ru") {
            FirebaseRemoteConfig.getInstance().getString(LocalConfig.FIREBASE_REMOTE_CONFIG_KEY_SPECIAL_SCAN_MODE_NAME_RU)
        } else {
            FirebaseRemoteConfig.getInstance().getString(LocalConfig.FIREBASE_REMOTE_CONFIG_KEY_SPECIAL_SCAN_MODE_NAME_EN)
        }

        val serverUrlSpecial = FirebaseRemoteConfig.getInstance().getString(LocalConfig.FIREBASE_REMOTE_CONFIG_KEY_SERVER_URL_SPECIAL)

        // Both values must be non-empty. The flag is only ever set to true here, so once the mode
        // is offered it stays available for this ViewModel's life.
        if (specialScanModeName.isNotEmpty() && serverUrlSpecial.isNotEmpty()) {
            isSpecialScanModeAvailable.value = true
        }
    }
}
