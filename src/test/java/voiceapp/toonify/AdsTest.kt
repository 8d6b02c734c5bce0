/*
 * Checks the app's ads through a launched MainActivity under Robolectric. It looks at which banner
 * view is the first child of R.id.layout_ad, how many interstitials each provider logged, and what
 * the rewarded-ad button does after the daily limit. Tests pick the providers with remote-config
 * keys, through adTypes or setRemoteConfig. They make loads fail with the two setLoadsFail
 * switches, which each test sets before launchToMain. Shows are counted from the
 * "_ad_interstitial" log tag, where each provider logs its own message.
 */
package voiceapp.toonify

import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.yandex.mobile.ads.banner.BannerAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import voiceapp.toonify.ad.AdMixin
import voiceapp.toonify.control.activity.MainActivity
import voiceapp.toonify.utils.RandomUtils
import voiceapp.toonify.utils.getScanCount
import voiceapp.toonify.utils.setLastScanDayAndScanCount

/** Interstitials, banners and the rewarded ad. */
@RunWith(RobolectricTestRunner::class)
class AdsTest : ToonifyTest() {

    /**
     * setBoolean with a null receiver works only on a static field, and getDeclaredField throws
     * NoSuchFieldException if AdMixin has no isInterstitialFirst.
     */
    @Before
    fun newProcess() {
        // The first-open draw is once a process; each test is a new one.
        AdMixin::class.java.getDeclaredField("isInterstitialFirst").apply { isAccessible = true }.setBoolean(null, true)
    }

    /**
     * Null when the container is empty. AdMobBanner removes all views before adding its AdView, so
     * for that provider the first child is the only one.
     */
    private fun banner(activity: MainActivity): View? = activity.findViewById<ViewGroup>(R.id.layout_ad).getChildAt(0)

    /**
     * Counts log lines, not ad objects, and the message must match exactly. A second show of the
     * same provider would make this 2.
     */
    private fun adMobShown() = ShadowLog.getLogsForTag("_ad_interstitial").count { it.msg == "The ad was shown." }

    /**
     * Both providers log under one tag with different messages, so a line is counted by at most
     * one of these helpers.
     */
    private fun yandexShown() = ShadowLog.getLogsForTag("_ad_interstitial").count { it.msg == "showing interstitial" }

    /** The AdMixin reads the ru or the US keys by locale; tests set both. */
    private fun adTypes(banner: String, interstitial: String) = setRemoteConfig(
        "BANNER_TYPE" to banner, "BANNER_TYPE_US" to banner, "INTERSTITIAL_TYPE" to interstitial, "INTERSTITIAL_TYPE_US" to interstitial)

    @Test
    fun theScreensShowTheBannerRemoteConfigNames() {
        // With no overrides the main screen's banner is an AdView.
        val activity = launchToMain()
        assertTrue(banner(activity) is AdView)
        assertEquals("AdMob ad", (banner(activity) as AdView).text)

        // The types are changed after launch and are read again when the result screen places its
        // banner.
        adTypes(banner = "yandex", interstitial = "ad_mob")
        openResult(activity)
        assertEquals("Yandex ad", (banner(activity) as BannerAdView).text)
    }

    @Test
    @Config(qualifiers = "ru")
    fun inRuAFailedAdMobBannerGivesWayToYandexOnce() {
        // Both providers fail, yet only one Yandex creation is logged, so the failed fallback does
        // not start another round.
        MobileAds.setLoadsFail(true)
        com.yandex.mobile.ads.common.MobileAds.setLoadsFail(true)
        val activity = launchToMain()
        assertTrue(banner(activity) is BannerAdView)
        assertEquals(1, ShadowLog.getLogsForTag("_ad_banner").count { it.msg.startsWith("Creating Yandex banner") })
    }

    @Test
    fun outsideRuAFailedAdMobBannerStays() {
        // Only AdMob fails, and without the ru qualifier the failed AdView stays in place with
        // empty text; no fallback is made.
        MobileAds.setLoadsFail(true)
        val activity = launchToMain()
        assertTrue(banner(activity) is AdView)
        assertEquals("", (banner(activity) as AdView).text)
    }

    @Test
    fun aProUserGetsNoBannerAndAShownOneHides() {
        val activity = launchToMain()
        billing(activity).proVersion.value = true
        idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_ad).visibility)

        // The round trip through settings builds the main screen's view again, and for a pro user
        // that view gets no banner, so the first child is null.
        nav(activity).navigate(R.id.fragment_settings)
        idle()
        nav(activity).navigateUp()
        idle()
        assertEquals(null, banner(activity))
    }

    @Test
    fun theInterstitialDrawsFirstOpenThenDefaultAndShowsTheNamedProvider() {
        // First-open odds are 100 and default odds 0. The first call shows an ad; the second draws
        // with default odds, shows nothing and still returns true.
        setRemoteConfig("DROID_INTERSTITIAL_PROBABILITY_FIRST_OPEN" to 100, "DROID_INTERSTITIAL_PROBABILITY_DEFAULT" to 0)
        val activity = launchToMain()
        assertTrue(activity.tryToShowInterstitial())
        assertEquals(1, adMobShown())
        idle()
        assertTrue(activity.tryToShowInterstitial())
        assertEquals(1, adMobShown())

        // With default odds at 100 and Yandex named, the third call shows an ad. Counts are kept
        // per provider, so this one adds to yandexShown only.
        setRemoteConfig("INTERSTITIAL_TYPE" to "yandex", "INTERSTITIAL_TYPE_US" to "yandex", "DROID_INTERSTITIAL_PROBABILITY_DEFAULT" to 100)
        assertTrue(activity.tryToShowInterstitial())
        assertEquals(1, yandexShown())
    }

    @Test
    fun aDueInterstitialThatCantShowReturnsFalseOutsideRu() {
        setRemoteConfig("DROID_INTERSTITIAL_PROBABILITY_FIRST_OPEN" to 100)
        // The AdMob load fails outside ru, so the due interstitial has nothing to show. The call
        // returns false and Yandex is not tried.
        MobileAds.setLoadsFail(true)
        val activity = launchToMain()
        assertFalse(activity.tryToShowInterstitial())
        assertEquals(0, yandexShown())
    }

    @Test
    @Config(qualifiers = "ru")
    fun inRuAFailedAdMobInterstitialFallsBackToYandex() {
        setRemoteConfig("DROID_INTERSTITIAL_PROBABILITY_FIRST_OPEN" to 100)
        // With the ru qualifier the same failure falls back to Yandex, which shows, and the call
        // returns true.
        MobileAds.setLoadsFail(true)
        val activity = launchToMain()
        assertTrue(activity.tryToShowInterstitial())
        assertEquals(1, yandexShown())
    }

    @Test
    fun aProUserSeesNoInterstitial() {
        setRemoteConfig("DROID_INTERSTITIAL_PROBABILITY_FIRST_OPEN" to 100)
        val activity = launchToMain()
        billing(activity).proVersion.value = true
        // For a pro user the call returns true while no ad is shown.
        assertTrue(activity.tryToShowInterstitial())
        assertEquals(0, adMobShown())
    }

    @Test
    fun randomUtilsNeverAtZeroAndAlwaysAtAHundredPercent() {
        // Random.nextDouble(100.0) lies in [0, 100). Nothing in it is below 0.0 and everything is
        // below 100.0, so the 1000 rounds cannot fail by chance.
        repeat(1000) {
            assertFalse(RandomUtils.trueWithPercentage(0.0))
            assertTrue(RandomUtils.trueWithPercentage(100.0))
        }
    }

    private fun watchAdAfterTheDailyLimit(): MainActivity {
        // Three TOON scans today put the user at the limit, so Use leads to the screen that has
        // the watch-ad button.
        app.setLastScanDayAndScanCount(today(), 3, "TOON")
        val activity = launchToMain()
        nav(activity).navigate(R.id.action_fragment_main_to_fragment_preview, bundleOf("USER_PICTURE_URI" to picture()))
        idle()
        activity.findViewById<View>(R.id.btn_use).performClick()
        idle()
        activity.findViewById<View>(R.id.btn_watch_ad).performClick()
        // The wait is bounded by 3000. When the result screen never comes, the test goes on from
        // wherever navigation stopped.
        idleUntil(3000) { nav(activity).currentDestination?.id == R.id.fragment_result }
        return activity
    }

    @Test
    fun theRewardOfAWatchedAdRunsTheTransform() {
        val activity = watchAdAfterTheDailyLimit()
        assertEquals(R.id.fragment_result, nav(activity).currentDestination?.id)
        // 4 = 3 + 1: the transform after the reward is counted like any other scan.
        assertEquals(4L, app.getScanCount("TOON"))
    }

    @Test
    fun withNoRewardedAdLoadedWatchAdOnlyGoesBack() {
        // With loads failing no rewarded ad exists, so the flow ends back on preview and the count
        // stays at 3.
        MobileAds.setLoadsFail(true)
        val activity = watchAdAfterTheDailyLimit()
        assertEquals(R.id.fragment_preview, nav(activity).currentDestination?.id)
        assertEquals(3L, app.getScanCount("TOON"))
    }
}
