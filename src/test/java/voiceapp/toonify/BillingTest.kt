/*
 * Drives the billing side of MainActivity under Robolectric: the subscription screen that opens at
 * launch, the Buy button, the watermark dialog on the result screen, the purchase query on resume,
 * and verify. State is switched directly through billing(activity)'s proVersion, watermarkOff and
 * watermarkRemovalSkuDetails values, and through BillingClient's setBillingUnavailable and
 * addOwnedPurchase. Results are read from the navigation destination, the SOURCE argument, dialog
 * buttons and the FirebaseAnalytics and _security log tags. The last test signs data with a
 * freshly made RSA key pair to check verify on its own.
 */
package voiceapp.toonify

import android.content.DialogInterface
import android.util.Base64
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import voiceapp.toonify.control.activity.MainActivity
import voiceapp.toonify.security.verify
import java.security.KeyPairGenerator
import java.security.Signature

/** The subscription screen, buying, watermark removal, and purchases with their licence check. */
@RunWith(RobolectricTestRunner::class)
class BillingTest : ToonifyTest() {

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id)

    @Test
    fun theSubscriptionScreenOpensByItselfOnceWithTheOfferAndThePrice() {
        // launch leaves the activity on the screen it opens first, which here is the subscription
        // screen with SOURCE "start".
        val activity = launch()
        assertEquals(R.id.fragment_subscription, nav(activity).currentDestination?.id)
        assertEquals("start", shownFragment(activity).arguments?.getString("SOURCE"))
        // R.string.text_subscription is formatted with a Long argument, 3L here.
        assertEquals(app.getString(R.string.text_subscription, 3L), text(activity, R.id.text_activate).text)
        assertEquals("\$2.99 per month", text(activity, R.id.text_subs_info).text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_buy).visibility)

        // Closing goes back to main, and the round trip below rebuilds the main screen's view.
        activity.findViewById<View>(R.id.img_close).performClick()
        idle()
        // The main screen's view is made anew after settings; the screen doesn't open again.
        nav(activity).navigate(R.id.fragment_settings)
        idle()
        nav(activity).navigateUp()
        idle()
        // Ending on fragment_main shows that the automatic opening happens once, not each time the
        // main screen's view is built.
        assertEquals(R.id.fragment_main, nav(activity).currentDestination?.id)
    }

    @Test
    fun aProUserLeavesTheSubscriptionScreenAtOnce() {
        val activity = launch()
        // Setting proVersion while the subscription screen shows makes it leave by itself, with no
        // click.
        billing(activity).proVersion.value = true
        idle()
        assertEquals(R.id.fragment_main, nav(activity).currentDestination?.id)
    }

    @Test
    fun buyStartsTheFlowLogsTheSourceAndTheUserStaysUnpaid() {
        val activity = launchToMain()
        // Opened from the menu, the screen's SOURCE is logged as toolbar_btn in the click event.
        menu(activity, R.id.fragment_subscription)
        activity.findViewById<View>(R.id.btn_buy).performClick()
        idle()

        val events = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        // The whole event list is compared, so any extra analytics event fails the test.
        assertEquals(listOf("Logging event: subscribe_click {source=toolbar_btn}"), events)
        // The flow is only started and no purchase comes back, so proVersion stays false.
        // latestDialog()?.isShowing != true also passes when no dialog exists.
        assertFalse(billing(activity).proVersion.value!!)
        assertTrue(latestDialog()?.isShowing != true)
    }

    @Test
    fun aStoreThatCantBillGivesTheUnsupportedAndTheErrorAlerts() {
        // Set before launchToMain, so the activity's billing sees a store that cannot bill from
        // the start.
        BillingClient.setBillingUnavailable(true)
        val activity = launchToMain()
        menu(activity, R.id.fragment_subscription)
        activity.findViewById<View>(R.id.btn_buy).performClick()
        idle()
        assertEquals(app.getString(R.string.alert_feature_unsupported), alertMessage())
        // When billing is unsupported, no subscribe_click event is logged, unlike in the test
        // above.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty())

        openResult(activity)
        activity.findViewById<View>(R.id.btn_watermark_off).performClick()
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        // The watermark dialog's price button also fails on this store, with the general billing
        // error instead of the unsupported one.
        assertEquals(app.getString(R.string.alert_billing_error), alertMessage())
    }

    @Test
    fun theWatermarkButtonShowsThePriceAndStartsTheFlowOrCancels() {
        val activity = launchToMain()
        openResult(activity)
        activity.findViewById<View>(R.id.btn_watermark_off).performClick()
        val dialog = latestDialog() as AlertDialog
        // The negative button carries the price and starts the flow. The positive one only closes
        // the dialog, as the next lines check.
        assertEquals("Remove for \$0.99", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)

        activity.findViewById<View>(R.id.btn_watermark_off).performClick()
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(latestDialog()!!.isShowing)
        // Starting the flow grants nothing by itself; watermarkOff stays false.
        assertFalse(billing(activity).watermarkOff.value!!)
    }

    @Test
    fun withoutProductDetailsTheWatermarkButtonHides() {
        val activity = launchToMain()
        // With the details set to null before the result screen opens, the button is GONE.
        billing(activity).watermarkRemovalSkuDetails.value = null
        openResult(activity)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_watermark_off).visibility)
    }

    @Test
    fun purchasesAreQueriedOnResumeAndAnUnverifiedOrPendingOneGrantsNothing() {
        // A controller rather than launch, so the same activity can be paused and resumed.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // Added after setup, this purchase is seen only by the query made on the next resume.
        BillingClient.addOwnedPurchase(BillingClient.SkuType.INAPP, Purchase(
            """{"productId":"watermark_off","purchaseState":4,"purchaseToken":"inapp-1"}""", "c2lnbmF0dXJl"))
        controller.pause().resume()
        idle()
        // A pending purchase is skipped before the licence check.
        assertTrue(ShadowLog.getLogsForTag("_security").isEmpty())

        BillingClient.addOwnedPurchase(BillingClient.SkuType.SUBS, Purchase(
            """{"productId":"toonify_pro_monthly","purchaseState":0,"purchaseToken":"subs-1","acknowledged":false}""", "c2lnbmF0dXJl"))
        // Adding a purchase alone logs nothing under _security; the check runs from the query on
        // resume.
        assertTrue(ShadowLog.getLogsForTag("_security").isEmpty())
        controller.pause().resume()
        idle()
        // Queried on resume, the purchased one reaches the licence check, which drops it.
        assertTrue(ShadowLog.getLogsForTag("_security").isNotEmpty())
        // Neither purchase grants anything: one was skipped and the other failed verify.
        assertFalse(billing(controller.get()).proVersion.value!!)
        assertFalse(billing(controller.get()).watermarkOff.value!!)
    }

    @Test
    fun securityVerifiesOnlyASignatureOfTheDataByTheKey() {
        // The public key is passed to verify as the Base64 of its encoded form, and the signature
        // as Base64 of SHA1withRSA over the data bytes.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val data = """{"productId":"toonify_pro_monthly"}"""
        val signature = Signature.getInstance("SHA1withRSA").run {
            initSign(keys.private)
            update(data.toByteArray())
            Base64.encodeToString(sign(), Base64.DEFAULT)
        }
        val key = Base64.encodeToString(keys.public.encoded, Base64.DEFAULT)

        // Only the unchanged data and signature under the matching key pass. A changed word, a
        // wrong signature, a key string that can't be read and empty inputs each return false;
        // none of them throws, or the test would fail.
        assertTrue(verify(key, data, signature))
        assertFalse(verify(key, data.replace("pro", "con"), signature))
        assertFalse(verify(key, data, Base64.encodeToString(ByteArray(256), Base64.DEFAULT)))
        assertFalse(verify("not a key", data, signature))
        assertFalse(verify("", data, signature))
        assertFalse(verify(key, "", signature))
        assertFalse(verify(key, data, ""))
    }
}
