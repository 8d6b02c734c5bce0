/*
 * Application startup that initializes Firebase, then sets up remote configuration and its default
 * values, then initializes the ad providers.
 */
package voiceapp.toonify.control.application

import androidx.multidex.MultiDexApplication

import com.google.firebase.FirebaseApp

import voiceapp.toonify.ad.AdMixin
import voiceapp.toonify.config.RemoteConfig

class ToonifyApp : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)

        RemoteConfig.setup()
        RemoteConfig.setDefaultValues()

        AdMixin.initAdsProviders(this)
    }
}
