/*
 * Walks a picture through MainActivity's camera and gallery buttons, the preview, the transform
 * and the daily limit under Robolectric. Pictures come from picture() or from a temp file deleted
 * before use. A camera result is faked by writing into the EXTRA_OUTPUT Uri and delivering
 * RESULT_OK for the chooser intent. use() clicks Use and waits until the preview is left or a
 * dialog of this activity shows. Scan counts per mode are seeded and read through the app's
 * scan-day helpers, and each failure case is checked to count nothing.
 */
package voiceapp.toonify

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import voiceapp.toonify.control.activity.MainActivity
import voiceapp.toonify.utils.getBitmapFromUri
import voiceapp.toonify.utils.getLastScanDay
import voiceapp.toonify.utils.getScanCount
import voiceapp.toonify.utils.getUriForFile
import voiceapp.toonify.utils.setLastScanDayAndScanCount

/** Camera, gallery, the preview and its transform, and the daily limit. */
@RunWith(RobolectricTestRunner::class)
class PhotoTest : ToonifyTest() {

    /**
     * Answers every permission of the last request at once, with 0 for granted or −1 for denied,
     * the values of PERMISSION_GRANTED and PERMISSION_DENIED.
     */
    private fun answerPermissions(activity: MainActivity, granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        // Drains the pending started activity, so a later read of nextStartedActivityForResult
        // sees only what the answer starts.
        shadowOf(activity).nextStartedActivityForResult
        val result = if (granted) 0 else -1
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        idle()
    }

    private fun openPreview(activity: MainActivity, uri: Uri) {
        nav(activity).navigate(R.id.action_fragment_main_to_fragment_preview, bundleOf("USER_PICTURE_URI" to uri))
        idle()
    }

    private fun use(activity: MainActivity) {
        activity.findViewById<View>(R.id.btn_use).performClick()
        // Waits until navigation leaves the preview or a showing dialog belongs to this activity.
        // The ownerActivity check skips dialogs of other activities.
        idleUntil { nav(activity).currentDestination?.id != R.id.fragment_preview || latestDialog()?.let { it.isShowing && it.ownerActivity == activity } == true }
        idle()
    }

    @Test
    fun cameraWithoutPermissionsShowsTheAlertAndStartsNothing() {
        val activity = launchToMain()
        activity.findViewById<View>(R.id.btn_photo).performClick()
        answerPermissions(activity, granted = false)

        assertEquals(app.getString(R.string.alert_no_permissions), alertMessage())
        // After a denial nothing is started, as the drained queue shows.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun cameraPictureOpensThePreviewAndACancelReenablesTheButtons() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = launchToMain()
        val photo = activity.findViewById<View>(R.id.btn_photo)

        photo.performClick()
        val cancelled = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(cancelled, Activity.RESULT_CANCELED, null)
        idle()
        // A cancelled capture must hand the photo button back enabled.
        assertTrue(photo.isEnabled)

        photo.performClick()
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        // The capture intent is wrapped in the chooser, and its output is a FileProvider Uri under
        // the app's authority.
        val capture = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("voiceapp.toonify.fileprovider", output.authority)
        // The camera writes the picture where EXTRA_OUTPUT points.
        app.contentResolver.openOutputStream(output)!!.use { out -> app.contentResolver.openInputStream(picture())!!.use { it.copyTo(out) } }
        // Like a camera, the result carries null data, so the preview can only take the Uri the
        // app sent out.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        idle()

        assertEquals(R.id.fragment_preview, nav(activity).currentDestination?.id)
        assertEquals(output, shownFragment(activity).arguments?.getParcelable<Uri>("USER_PICTURE_URI"))
    }

    @Test
    fun galleryPictureOpensThePreviewAndAResultWithoutDataDoesNot() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = launchToMain()
        val gallery = activity.findViewById<View>(R.id.btn_gallery)

        gallery.performClick()
        val empty = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, empty.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.action)
        // An OK result with null data acts like a cancel: the app stays on main and the button is
        // enabled again.
        shadowOf(activity).receiveResult(empty, Activity.RESULT_OK, null)
        idle()
        assertTrue(gallery.isEnabled)
        assertEquals(R.id.fragment_main, nav(activity).currentDestination?.id)

        gallery.performClick()
        val uri = picture()
        // The gallery result carries the picked Uri as its data, which the preview receives
        // unchanged.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
        assertEquals(R.id.fragment_preview, nav(activity).currentDestination?.id)
        assertEquals(uri, shownFragment(activity).arguments?.getParcelable<Uri>("USER_PICTURE_URI"))
    }

    @Test
    fun useTransformsThePictureCountsTheScanAndOpensTheResult() {
        app.setLastScanDayAndScanCount("01.01.2020", 3, "TOON")
        val activity = launchToMain()
        openPreview(activity, picture())
        val cancel = activity.findViewById<View>(R.id.text_cancel)
        val progress = activity.findViewById<ProgressBar>(R.id.percentage_progressbar)

        activity.findViewById<View>(R.id.btn_use).performClick()
        // While it runs the buttons are off and back does nothing.
        assertFalse(cancel.isEnabled)
        activity.onBackPressedDispatcher.onBackPressed()
        // Back during the run leaves the preview in place.
        assertEquals(R.id.fragment_preview, nav(activity).currentDestination?.id)
        idleUntil { nav(activity).currentDestination?.id != R.id.fragment_preview }
        // The bar stands at 100 once the transform has finished.
        assertEquals(100, progress.progress)

        assertEquals(R.id.fragment_result, nav(activity).currentDestination?.id)
        val arguments = shownFragment(activity).arguments!!
        val result = app.getBitmapFromUri(arguments.getParcelable("RESULT_PICTURE_URI")!!)
        // The picture at RESULT_PICTURE_URI must decode to a bitmap 512 pixels wide.
        assertEquals(512, result.width)
        assertNotNull(arguments.getParcelable<Uri>("ORIGINAL_PICTURE_URI"))
        // A count from an earlier day, even at the limit, neither blocks nor counts: it starts again at 1.
        assertEquals(1L, app.getScanCount("TOON"))
        assertEquals(today(), app.getLastScanDay("TOON"))
    }

    @Test
    fun cancelGoesBack() {
        val activity = launchToMain()
        openPreview(activity, picture())
        activity.findViewById<View>(R.id.text_cancel).performClick()
        idle()
        // Cancel returns to main without a transform.
        assertEquals(R.id.fragment_main, nav(activity).currentDestination?.id)
    }

    @Test
    fun aPictureThatCantBeLoadedGivesTheControlsBack() {
        val activity = launchToMain()
        // A picture deleted after it was picked.
        val file = File.createTempFile("IMG_", ".jpg").apply { delete() }
        openPreview(activity, app.getUriForFile(file))
        val use = activity.findViewById<View>(R.id.btn_use)

        use.performClick()
        // After the load fails, Use is enabled again; the wait ends on that.
        idleUntil { use.isEnabled }
        assertTrue(use.isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_group).visibility)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // Once the load has failed, back navigation works again and leads to main.
        assertEquals(R.id.fragment_main, nav(activity).currentDestination?.id)
    }

    @Test
    fun aFlatPictureHasNoFaceAndCountsNothing() {
        val activity = launchToMain()
        // picture(withFace = false) gives a picture without a face.
        openPreview(activity, picture(withFace = false))
        use(activity)

        assertEquals(app.getString(R.string.alert_face_not_found), alertMessage())
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // OK on the face alert goes back to main, and the count stays 0.
        assertEquals(R.id.fragment_main, nav(activity).currentDestination?.id)
        assertEquals(0L, app.getScanCount("TOON"))
    }

    @Test
    fun aServerThatIsDownGivesTheServerErrorAndCountsNothing() {
        val activity = launchToMain()
        openPreview(activity, picture())
        // Stopping the test server after the preview opens makes the transform request fail.
        server.stop()
        use(activity)

        assertEquals(app.getString(R.string.alert_server_error), alertMessage())
        assertEquals(0L, app.getScanCount("TOON"))
        // On a server error the user stays on the preview with the count unchanged.
        assertEquals(R.id.fragment_preview, nav(activity).currentDestination?.id)
    }

    @Test
    fun theModesServerAndCountAreUsed() {
        // TOON's server URL is set to one that cannot answer. The success on tab 2 shows the
        // request went to PENCIL's server, and only PENCIL is counted.
        setRemoteConfig("SERVER_URL_TOON" to "http://localhost:1/down")
        val activity = launchToMain()
        activity.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tablayout).getTabAt(2)!!.select()
        openPreview(activity, picture())
        use(activity)

        assertEquals(R.id.fragment_result, nav(activity).currentDestination?.id)
        assertEquals(1L, app.getScanCount("PENCIL"))
        assertEquals(0L, app.getScanCount("TOON"))
    }

    @Test
    fun theDailyLimitSendsANonProUserToTheSubscriptionScreen() {
        app.setLastScanDayAndScanCount(today(), 3, "TOON")
        val activity = launchToMain()
        val uri = picture()
        openPreview(activity, uri)
        use(activity)

        // At 3 of 3 today, Use sends a non-pro user to the subscription screen with SOURCE
        // no_tries and the picture Uri, the case the rewarded-ad tests build on. The count stays
        // at 3.
        assertEquals(R.id.fragment_subscription, nav(activity).currentDestination?.id)
        val arguments = shownFragment(activity).arguments!!
        assertEquals("no_tries", arguments.getString("SOURCE"))
        assertEquals(uri, arguments.getParcelable<Uri>("USER_PICTURE_URI"))
        assertEquals(3L, app.getScanCount("TOON"))
    }

    @Test
    fun withoutRewardedOnNoTriesThePictureIsNotPassed() {
        // With REWARDED_ON_NO_TRIES false and 5 scans, already over the limit, the subscription
        // screen opens without the picture Uri.
        setRemoteConfig("REWARDED_ON_NO_TRIES" to false)
        app.setLastScanDayAndScanCount(today(), 5, "TOON")
        val activity = launchToMain()
        openPreview(activity, picture())
        use(activity)

        assertEquals(R.id.fragment_subscription, nav(activity).currentDestination?.id)
        assertNull(shownFragment(activity).arguments!!.getParcelable<Uri>("USER_PICTURE_URI"))
    }

    @Test
    fun aProUserIsNeverBlocked() {
        app.setLastScanDayAndScanCount(today(), 3, "TOON")
        val activity = launchToMain()
        // A pro user at 3 of 3 is not blocked, and the scan is still counted: 3 + 1 = 4.
        billing(activity).proVersion.value = true
        openPreview(activity, picture())
        use(activity)

        assertEquals(R.id.fragment_result, nav(activity).currentDestination?.id)
        assertEquals(4L, app.getScanCount("TOON"))
    }
}
