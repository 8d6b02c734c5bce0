package voiceapp.toonify.config

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import voiceapp.toonify.R

/**
 * The app's remote config: settings and the defaults it ships, then a fetch that activates what the
 * server gives. Until a fetch succeeds, every value read comes from R.xml.remote_config_defaults.
 */
object RemoteConfig {
    fun setup() {
        val settings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(
                LocalConfig.FIREBASE_REMOTE_CONFIG_CACHE_EXPIRATION.toLong()
            )
            .build()
        FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(settings)
    }

    fun setDefaultValues() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults)
    }

    /**
     * onComplete runs once the fetch has ended, whether it succeeded or not.
     */
    fun fetch(onComplete: () -> Unit) {
        FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener {
            onComplete()
        }
    }
}
