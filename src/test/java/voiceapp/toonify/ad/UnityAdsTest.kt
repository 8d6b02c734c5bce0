package voiceapp.toonify.ad

import android.widget.FrameLayout
import com.unity3d.services.banners.BannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import voiceapp.toonify.ToonifyTest

/** Unity's classes, which AdMixin doesn't choose, still run against their stand-in. */
@RunWith(RobolectricTestRunner::class)
class UnityAdsTest : ToonifyTest() {
    @Test
    fun theUnityInterstitialShowsOnceLoadedAndTheBannerFillsItsContainer() {
        val activity = launchToMain()
        val interstitial = UnityInterstitial(activity, "Interstitial_Android")
        assertFalse(interstitial.show())
        idle()
        assertTrue(interstitial.show())
        // A second show before the first ad is done finds no loaded ad: it fails, and a new ad loads.
        assertTrue(interstitial.show())
        assertFalse(interstitial.show())
        idle()
        assertTrue(interstitial.show())

        val container = FrameLayout(activity)
        UnityBanner(activity, container, "Banner_Android") { }
        idle()
        assertEquals("Unity ad", (container.getChildAt(0) as BannerView).text)
    }
}
