/*
 * Robolectric tests of the result screen, opened with two 300 by 400 pictures. They cover the
 * watermark button for free and pro users, saving to a fake media store, and the failure alert
 * when that store gives no row. They also cover the share chooser, the rate prompt after a
 * successful save or share with its answers, and the interstitial tries. Tests that save touch
 * gallery before launching, so its provider is registered under the media authority first. The
 * click, press and menu helpers run idle afterwards, so each assertion sees the dialogs and files
 * the app produced.
 */
package voiceapp.toonify

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.ads.MobileAds
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import voiceapp.toonify.ad.AdMixin
import voiceapp.toonify.control.activity.MainActivity
import voiceapp.toonify.control.fragment.ResultFragment
import voiceapp.toonify.utils.isAppRated
import java.io.File

/** The result, saving, sharing, the rate prompt, and the interstitial tries of the result screen. */
@RunWith(RobolectricTestRunner::class)
class ResultTest : ToonifyTest() {

    /** The host's media store: rows are files; a refusing one gives no row. */
    class Gallery : ContentProvider() {
        /**
         * Kept in insertion order, so savedSizes lists the pictures in the order they were saved.
         */
        val rows = mutableMapOf<Uri, File>()
        /**
         * While true, every insert returns null; tests set it before the app saves.
         */
        var refuse = false
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri? {
            if (refuse) return null
            // Row numbers count from 1 over all inserts: the second insert under a base URI gets
            // base/2. Each row is backed by a new empty temp file, which the app then writes
            // through openFile.
            val row = Uri.withAppendedPath(uri, (rows.size + 1).toString())
            rows[row] = File.createTempFile("gallery", ".png")
            return row
        }
        /**
         * getValue throws for a URI that insert never returned.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(rows.getValue(uri), ParcelFileDescriptor.parseMode(mode))
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Lazy, so the provider exists only from a test's first use of gallery, which is why saving
     * tests touch it before launch.
     */
    private val gallery: Gallery by lazy { Robolectric.setupContentProvider(Gallery::class.java, "media") }

    /**
     * Decodes each saved file into its width and height, e.g. 300 to 400 for the result picture
     * that openResult passes in.
     */
    private fun savedSizes() = gallery.rows.values.map { BitmapFactory.decodeFile(it.path).let { b -> b.width to b.height } }

    private fun dialog() = latestDialog() as AlertDialog

    private fun press(button: Int) {
        dialog().getButton(button).performClick()
        idle()
    }

    private fun click(id: Int, activity: MainActivity) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Counts shows from the log: each line under this tag with exactly this message is one shown
     * interstitial.
     */
    private fun adsShown() = ShadowLog.getLogsForTag("_ad_interstitial").count { it.msg == "The ad was shown." }

    @Test
    fun showsTheWatermarkedCartoonAndBeforeAfterAndNewPhotoGoesBack() {
        gallery
        val activity = launchToMain()
        openResult(activity)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_watermark_off).visibility)

        // The first save, on the first tab, stores the 300 by 400 result; the tab change and the
        // OK on the success alert come before the second save.
        click(R.id.btn_save, activity)
        activity.findViewById<TabLayout>(R.id.tablayout).getTabAt(1)!!.select()
        press(DialogInterface.BUTTON_POSITIVE)
        click(R.id.btn_save, activity)
        // The save made after selecting tab 1 stores a 1000 by 1000 picture rather than the 300 by
        // 400 result.
        assertEquals(listOf(300 to 400, 1000 to 1000), savedSizes())

        click(R.id.btn_new_photo, activity)
        assertEquals(R.id.fragment_main, nav(activity).currentDestination?.id)
    }

    @Test
    fun aProUserGetsTheCleanPicturesAndNoWatermarkButton() {
        gallery
        val activity = launchToMain()
        billing(activity).proVersion.value = true
        openResult(activity)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_watermark_off).visibility)
        // Nothing is saved to the gallery unasked.
        assertEquals(emptyList<Pair<Int, Int>>(), savedSizes())
    }

    @Test
    fun saveWritesThePictureToTheGalleryFromTheButtonAndTheMenu() {
        gallery
        val activity = launchToMain()
        openResult(activity)

        click(R.id.btn_save, activity)
        assertEquals(app.getString(R.string.alert_saving_to_gallery_success), alertMessage())
        press(DialogInterface.BUTTON_POSITIVE)
        // The menu item saves again, and a second 300 by 400 row shows that both paths write the
        // same picture.
        menu(activity, R.id.item_save)
        assertEquals(listOf(300 to 400, 300 to 400), savedSizes())
    }

    @Test
    fun aGalleryThatGivesNoRowShowsTheFailure() {
        // Setting refuse also registers the provider, so no separate touch of gallery is needed.
        gallery.refuse = true
        val activity = launchToMain()
        openResult(activity)
        click(R.id.btn_save, activity)
        assertEquals(app.getString(R.string.alert_saving_to_gallery_fail), alertMessage())
    }

    @Test
    fun shareStartsAChooserWithThePictureAndASuccessLeadsToTheRatePrompt() {
        // No gallery here: the shared picture goes through the app's file provider, not the media
        // store.
        val activity = launchToMain()
        openResult(activity)

        menu(activity, R.id.item_share)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(app.getString(R.string.text_share), send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("voiceapp.toonify.fileprovider", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.authority)
        // Before the chooser returns, no alert of any kind has been created.
        assertNull(latestDialog())

        // A RESULT_OK from the chooser is what brings up the rate prompt asserted below.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        idle()
        assertEquals(app.getString(R.string.alert_rate_app), alertMessage())
    }

    /** Saves and answers the success alert, after which the rate prompt may show. */
    private fun saveAndOk(activity: MainActivity) {
        click(R.id.btn_save, activity)
        press(DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun rateOpensTheStoreAndMarksTheAppRated() {
        gallery
        val activity = launchToMain()
        openResult(activity)
        saveAndOk(activity)

        assertEquals(app.getString(R.string.alert_rate_app), alertMessage())
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("market://details?id=voiceapp.toonify", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(app.isAppRated())
    }

    @Test
    fun laterOnlyClosesForThisProcessAndNoThanksMarksTheAppRated() {
        gallery
        val activity = launchToMain()
        openResult(activity)
        saveAndOk(activity)
        press(DialogInterface.BUTTON_NEUTRAL)
        assertFalse(app.isAppRated())
        saveAndOk(activity)
        // The latest dialog is still the dismissed success alert, so no new rate prompt was made
        // within this process.
        assertFalse(dialog().isShowing)

        // A new process asks again.
        ResultFragment.wasRateDialogShown = false
        // With the flag cleared, OK on that success alert again opens the rate prompt that the
        // negative press answers.
        press(DialogInterface.BUTTON_POSITIVE)
        press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(app.isAppRated())
    }

    @Test
    fun noRatePromptWhenRemoteConfigTurnsItOff() {
        // Applied before launch, on top of the defaults that startHost loaded.
        setRemoteConfig("DROID_ALERT_RATE_SHOW" to false)
        gallery
        val activity = launchToMain()
        openResult(activity)
        saveAndOk(activity)
        assertFalse(dialog().isShowing)
    }

    @Test
    fun saveShareAndLeavingTryTheInterstitialUntilOneShows() {
        // Both interstitial probabilities are at 100, so a miss below comes from the failed load.
        setRemoteConfig("DROID_INTERSTITIAL_PROBABILITY_FIRST_OPEN" to 100, "DROID_INTERSTITIAL_PROBABILITY_DEFAULT" to 100)
        // Every ad load fails until this is switched back; stopHost also resets it after each
        // test.
        MobileAds.setLoadsFail(true)
        val activity = launchToMain()
        openResult(activity)
        click(R.id.btn_share, activity)
        assertEquals(0, adsShown())

        MobileAds.setLoadsFail(false)
        // Loads again now that loads succeed; idle gives the load time to finish.
        AdMixin.initInterstitial(activity, "admob", "unity", "yandex", false)
        idle()
        click(R.id.btn_share, activity)
        assertEquals(1, adsShown())
        click(R.id.btn_new_photo, activity)
        // Leaving after one ad has shown adds none, so the count stays at 1.
        assertEquals(1, adsShown())
    }
}
