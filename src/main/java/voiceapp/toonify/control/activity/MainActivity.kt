/*
 * Hosts the navigation graph and connects billing, subscription, scanning and ad view models to
 * it. On creation it starts a remote config fetch and offers the start subscription when
 * subscription details arrive. It sets up interstitial and rewarded ads only if the pro flag is
 * already known, then inflates the layout and binds the toolbar to navigation. Other screens call
 * tryToShowInterstitial and tryToShowRewarded here, and purchases are requested again on every
 * resume.
 */
package voiceapp.toonify.control.activity

import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import voiceapp.toonify.R
import voiceapp.toonify.ad.AdMixin
import voiceapp.toonify.ad.AdRewarded
import voiceapp.toonify.config.LocalConfig
import voiceapp.toonify.config.RemoteConfig
import voiceapp.toonify.utils.getLangToUseByLocale
import voiceapp.toonify.utils.isInternetConnected
import voiceapp.toonify.utils.showDialogWithOneBtn
import voiceapp.toonify.viewmodel.AdsViewModel
import voiceapp.toonify.viewmodel.BillingViewModel
import voiceapp.toonify.viewmodel.ScanningViewModel
import voiceapp.toonify.viewmodel.SubsViewModel

class MainActivity : AppCompatActivity() {
    private val scanningViewModel: ScanningViewModel by viewModels()
    private val billingViewModel: BillingViewModel by viewModels()
    private val subsViewModel: SubsViewModel by viewModels()
    private val adsViewModel: AdsViewModel by viewModels()

    private var rewarded: AdRewarded? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The lambda passed to fetch rechecks special scan mode and sets updateScanCounter to true
        // so its observers refresh the counter.
        RemoteConfig.fetch {
            scanningViewModel.checkSpecialScanModeAvailable()
            scanningViewModel.updateScanCounter.value = true
        }

        // onShowStartSubs is called on each emission with non-null details while the user is not
        // pro and the locale language is not "ru".
        billingViewModel.subsSkuDetails.observe(this) { details ->
            if (
                details != null &&
                billingViewModel.proVersion.value != true &&
                getLangToUseByLocale() != "ru"
            ) {
                subsViewModel.onShowStartSubs()
            }
        }

        val adId = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID"
        val unityPlacement = LocalConfig.UNITY_INTERSTITIAL_ID
        val yandexId = "YOUR_YANDEX_INTERSTITIAL_UNIT_ID"

        // The pro flag is read once, so a null value skips interstitial setup and
        // tryToShowInterstitial then returns false.
        val proVersion = billingViewModel.proVersion.value
        if (proVersion != null) {
            AdMixin.initInterstitial(this, adId, unityPlacement, yandexId, proVersion)
        }

        // A null pro flag leaves rewarded null, which makes tryToShowRewarded do nothing.
        rewarded = billingViewModel.proVersion.value?.let { proVersion ->
            AdMixin.initAdMobRewardedAd(
                this,
                "YOUR_ADMOB_REWARDED_UNIT_ID",
                proVersion
            )
        }

        // The layout must be set before findFragmentById, or the nav host fragment is absent and
        // the cast throws.
        setContentView(R.layout.activity_main)
        val navController = supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment)
            .let { it as NavHostFragment }
            .navController

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        // No openable drawer layout is given, and the fallback listener returns false.
        val appBarConfig = AppBarConfiguration.Builder(navController.graph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()

        toolbar.setupWithNavController(navController, appBarConfig)

        // The toolbar is hidden on the preview and subscription screens and shown again on every
        // other destination.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            when (destination.id) {
                R.id.fragment_preview -> toolbar.visibility = View.GONE
                R.id.fragment_subscription -> toolbar.visibility = View.GONE
                else -> toolbar.visibility = View.VISIBLE
            }
        }

        checkInternetConnection()
    }

    override fun onResume() {
        super.onResume()
        // This also runs on the first resume right after onCreate.
        billingViewModel.requestPurchases()
    }

    fun tryToShowInterstitial(): Boolean {
        val proVersion = billingViewModel.proVersion.value
        return if (proVersion != null) {
            AdMixin.tryToShowInterstitial(proVersion)
        } else {
            false
        }
    }

    fun tryToShowRewarded(userPictureUri: Uri) {
        this.rewarded?.show {
            adsViewModel.onUserEarnReward(userPictureUri)
        }
    }

    /**
     * Retry dismisses the dialog and runs the check again, so the dialog keeps returning until a
     * connection is found.
     */
    private fun checkInternetConnection() {
        if (!isInternetConnected()) {
            showDialogWithOneBtn(
                getString(R.string.alert_no_internet),
                getString(R.string.basic_retry)
            ) { dialog, _ ->
                dialog.dismiss()
                checkInternetConnection()
            }
        }
    }
}
