/*
 * Exercises the main screen of MainActivity and what its toolbar reaches: the mode tabs and
 * per-mode scan counters, the face-effects and special tabs, settings with its share, feedback and
 * about entries, and the menu's subscription item. The mode is read back from the activity-scoped
 * ScanningViewModel, so a tab change is checked both on screen and in that state. Day counts are
 * seeded with setLastScanDayAndScanCount before launch. Started intents are taken from the shadow
 * activity in the order the clicks made them, and pro state is switched by setting
 * billing(activity).proVersion.
 */
package voiceapp.toonify

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import voiceapp.toonify.control.activity.MainActivity
import voiceapp.toonify.utils.setLastScanDayAndScanCount
import voiceapp.toonify.viewmodel.ScanningViewModel

/** Modes, face effects, the special mode, settings and the toolbar menu. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest : ToonifyTest() {

    /**
     * Scoped to the activity, so the tests read the same mode the screen sets.
     */
    private fun scanning(activity: MainActivity) = ViewModelProvider(activity)[ScanningViewModel::class.java]

    private fun tabs(activity: MainActivity) = activity.findViewById<TabLayout>(R.id.tablayout)

    /**
     * Selects the tab as a tap would, then idles so the mode and counter updates finish before the
     * asserts.
     */
    private fun select(activity: MainActivity, position: Int) {
        tabs(activity).getTabAt(position)!!.select()
        idle()
    }

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun toolbar(activity: MainActivity) = activity.findViewById<Toolbar>(R.id.toolbar)

    @Test
    fun theTabsSetTheModeAndTheScansLeftOfItsDay() {
        // ANIME has 1 scan used today, PENCIL 7 (over the 3 free) and TOON 2 on an old day. The
        // expected counters follow: TOON 3 left because the old day doesn't count, ANIME 3 − 1 =
        // 2, PENCIL 0.
        app.setLastScanDayAndScanCount(today(), 1, "ANIME")
        app.setLastScanDayAndScanCount(today(), 7, "PENCIL")
        app.setLastScanDayAndScanCount("01.01.2020", 2, "TOON")
        val activity = launchToMain()
        assertEquals("3 scans left today", text(activity, R.id.text_scan_left))
        assertEquals("Free: 3 scans a day in each mode", text(activity, R.id.text_scan_limit))

        select(activity, 1)
        assertEquals("ANIME", scanning(activity).mode)
        assertEquals("2 scans left today", text(activity, R.id.text_scan_left))
        select(activity, 2)
        assertEquals("PENCIL", scanning(activity).mode)
        // Seven used against three free is shown as 0, not as a negative number.
        assertEquals("0 scans left today", text(activity, R.id.text_scan_left))
        select(activity, 0)
        assertEquals("TOON", scanning(activity).mode)
    }

    @Test
    fun getMoreOpensTheSubscriptionScreenAndAProUserSeesNoCounters() {
        val activity = launchToMain()
        activity.findViewById<View>(R.id.btn_get_more).performClick()
        idle()
        assertEquals(R.id.fragment_subscription, nav(activity).currentDestination?.id)
        // The same subscription screen is told apart by its SOURCE argument, get_more_btn here.
        assertEquals("get_more_btn", shownFragment(activity).arguments?.getString("SOURCE"))

        // navigateUp first, so the pro change is checked on the main screen, where all three
        // counter views go GONE.
        nav(activity).navigateUp()
        billing(activity).proVersion.value = true
        idle()
        listOf(R.id.text_scan_left, R.id.text_scan_limit, R.id.btn_get_more).forEach {
            assertEquals(View.GONE, activity.findViewById<View>(it).visibility)
        }
    }

    @Test
    fun theTabAndThePhotoUriSurviveARecreatedView() {
        // Both permissions are granted up front, so the photo button starts the chooser without
        // asking for them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // Setup ends on the subscription screen, and navigateUp leads to main.
        nav(controller.get()).navigateUp()
        idle()
        select(controller.get(), 2)
        controller.get().findViewById<View>(R.id.btn_photo).performClick()
        val request = shadowOf(controller.get()).nextStartedActivityForResult
        // The camera's output Uri sits inside the chooser's EXTRA_INTENT. It is kept here to
        // compare with what the preview gets after the recreate.
        val output = request.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>("output")

        // Recreating builds a new activity and views. The selected tab, the mode and the pending
        // photo Uri must come back for the asserts below.
        controller.recreate()
        idle()
        val activity = controller.get()
        assertEquals(2, tabs(activity).selectedTabPosition)
        assertEquals("PENCIL", scanning(activity).mode)
        // The result reaches the new activity with null data, so the preview can only get the Uri
        // that was kept across the recreate.
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null)
        idle()
        assertEquals(output, shownFragment(activity).arguments?.getParcelable<Uri>("USER_PICTURE_URI"))
    }

    @Test
    fun faceEffectsOpensWithoutChangingTheModeAndInstallOpensTheStore() {
        val activity = launchToMain()
        select(activity, 1)
        // Tab 3 opens face effects as its own screen and leaves the mode set by tab 1, ANIME.
        select(activity, 3)
        assertEquals(R.id.fragment_face_effects, nav(activity).currentDestination?.id)
        assertEquals("ANIME", scanning(activity).mode)

        activity.findViewById<View>(R.id.install_btn).performClick()
        // Install logs exactly one analytics event, then starts the store intent checked below.
        assertEquals(listOf("Logging event: Face_Effects_Install_Tap {}"), ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg })
        assertEquals(
            "https://play.google.com/store/apps/details?id=voiceapp.faceclip&referrer=utm_source%3Dtoonifyapp%26utm_medium%3Dtoonifyapp",
            shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun theSpecialModeAddsOneTabThatLoadsItsLogo() {
        val activity = launchToMain()
        // The special tab is already the fifth at launch. Checking availability again adds no
        // second one, so the count stays 5.
        assertEquals(5, tabs(activity).tabCount)
        assertEquals("Special", tabs(activity).getTabAt(4)!!.text)
        scanning(activity).checkSpecialScanModeAvailable()
        idle()
        assertEquals(5, tabs(activity).tabCount)

        select(activity, 4)
        assertEquals("SPECIAL", scanning(activity).mode)
        // The wait is bounded by 1000 for the logo to load into img_example.
        idle(1000)
        assertNotNull(activity.findViewById<ImageView>(R.id.img_example).drawable)
    }

    @Test
    @Config(qualifiers = "ru")
    fun theSpecialModeTakesTheRuNameInRu() {
        val activity = launchToMain()
        // With the ru qualifier the tab title comes from the ru resources.
        assertEquals("Особый", tabs(activity).getTabAt(4)!!.text)
    }

    @Test
    fun noSpecialTabWithoutItsServer() {
        // With SERVER_URL_SPECIAL set to "" the special tab is not added, leaving 4 tabs.
        setRemoteConfig("SERVER_URL_SPECIAL" to "")
        assertEquals(4, tabs(launchToMain()).tabCount)
    }

    @Test
    fun settingsShowTheBannersShareFeedbackAndAbout() {
        val activity = launchToMain()
        menu(activity, R.id.fragment_settings)
        assertEquals(R.id.fragment_settings, nav(activity).currentDestination?.id)
        // For a non-pro user the pro banner is shown and the pro-active one is GONE.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.block_banner_pro).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.block_banner_pro_active).visibility)

        activity.findViewById<View>(R.id.text_share).performClick()
        // Share goes through a chooser, so its text is read from the wrapped EXTRA_INTENT.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(app.getString(R.string.text_share), share.getStringExtra(Intent.EXTRA_TEXT))
        activity.findViewById<View>(R.id.text_feedback).performClick()
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // Feedback starts an ACTION_SENDTO intent whose mailto data holds the address and the
        // subject; the whole string is compared.
        assertEquals("mailto:support@toonify.app?subject=Toonify feedback", mail.dataString)

        activity.findViewById<View>(R.id.block_banner_pro).performClick()
        idle()
        // Tapping the pro banner opens the subscription screen with SOURCE settings_banner.
        assertEquals("settings_banner", shownFragment(activity).arguments?.getString("SOURCE"))
        nav(activity).navigateUp()
        idle()
        activity.findViewById<View>(R.id.text_about).performClick()
        idle()
        assertEquals(R.id.fragment_about, nav(activity).currentDestination?.id)
    }

    @Test
    fun settingsShowTheProActiveBannerForAProUser() {
        val activity = launchToMain()
        billing(activity).proVersion.value = true
        // proVersion is set before settings opens, so that screen swaps the pro banner for the
        // active one.
        menu(activity, R.id.fragment_settings)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.block_banner_pro).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.block_banner_pro_active).visibility)
    }

    @Test
    fun theToolbarMenuHidesSubscriptionForProAndTheToolbarFollowsTheScreens() {
        val activity = launchToMain()
        val menu = toolbar(activity).menu
        // Item 0 is settings and item 1 the subscription entry, which hides once proVersion is
        // true.
        assertEquals(R.id.fragment_settings, menu.getItem(0).itemId)
        assertTrue(menu.getItem(1).isVisible)
        billing(activity).proVersion.value = true
        idle()
        assertFalse(toolbar(activity).menu.getItem(1).isVisible)

        nav(activity).navigate(R.id.action_fragment_main_to_fragment_preview, bundleOf("USER_PICTURE_URI" to picture()))
        idle()
        // The preview hides the toolbar, and settings shows it again.
        assertEquals(View.GONE, toolbar(activity).visibility)
        nav(activity).navigateUp()
        idle()
        menu(activity, R.id.fragment_settings)
        assertEquals(R.id.fragment_settings, nav(activity).currentDestination?.id)
        assertEquals(View.VISIBLE, toolbar(activity).visibility)
        (0 until toolbar(activity).childCount).map { toolbar(activity).getChildAt(it) }.first { it is ImageButton }.performClick()
        idle()
        assertEquals(R.id.fragment_main, nav(activity).currentDestination?.id)
    }

    @Test
    fun theMenuStillOpensSettingsAfterAResult() {
        val activity = launchToMain()
        openResult(activity)
        // After a result and New photo, the menu still has to reach settings.
        activity.findViewById<View>(R.id.btn_new_photo).performClick()
        idle()
        menu(activity, R.id.fragment_settings)
        assertEquals(R.id.fragment_settings, nav(activity).currentDestination?.id)
    }
}
