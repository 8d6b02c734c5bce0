/*
 * Robolectric tests of the app's start in the ru locale, where no subscription screen opens by
 * itself, so a plain launch lands on main. The launcher resolves to MainActivity, and main shows
 * the toolbar and the scan-limit line from the remote-config defaults. Without network a
 * no-internet alert shows, and a new one appears after retry.
 */
package voiceapp.toonify

import android.content.DialogInterface
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import voiceapp.toonify.control.activity.MainActivity

/** The start, in the ru locale, where the subscription screen doesn't open by itself. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru")
class StartTest : ToonifyTest() {

    @Test
    fun startsFromTheLauncherToTheMainScreenWithTheToolbar() {
        // Resolves the launcher entry from the manifest, checking that MainActivity is the one it
        // starts.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
        assertEquals(MainActivity::class.java.name, launcher?.component?.className)
        val activity = launch()

        assertEquals(R.id.fragment_main, nav(activity).currentDestination?.id)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertEquals(View.VISIBLE, toolbar.visibility)
        assertEquals(activity.getString(R.string.app_name), toolbar.title)
        // The remote-config defaults apply: the limit line shows DROID_SCAN_LIMIT.
        assertEquals("Free: 3 scans a day in each mode", activity.findViewById<TextView>(R.id.text_scan_limit).text)
        // Passes both when no dialog was ever made and when the latest one is closed.
        assertTrue(latestDialog()?.isShowing != true)
    }

    @Test
    fun withoutNetworkTheNoInternetDialogShowsAndComesBackOnRetry() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Capabilities with nothing set, so the active network reports no internet.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())

        launch()
        val dialog = latestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.alert_no_internet), dialog.findViewById<TextView>(android.R.id.message)?.text)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val again = latestDialog() as AlertDialog
        // Retry builds a fresh dialog rather than reshowing the old one.
        assertNotSame(dialog, again)
        assertTrue(again.isShowing)
        assertEquals(app.getString(R.string.alert_no_internet), again.findViewById<TextView>(android.R.id.message)?.text)
    }
}
