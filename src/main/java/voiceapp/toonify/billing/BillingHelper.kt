/*
 * Wraps a Play Billing client: it connects, looks up product details, starts purchase flows and
 * turns verified purchases into calls to purchaseListener. Purchases from a finished flow and from
 * queryPurchasesAsync both pass through handlePurchases and then processPurchase, so the caller
 * gets the same callback either way. The isConnecting flag is shared by every request method, so a
 * request made while a connection is pending does not start a second one. Requests made while the
 * client is not ready are not queued; they only trigger connect, so they have to be repeated, for
 * example from connectionListener.
 */
package voiceapp.toonify.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import voiceapp.toonify.config.LocalConfig.Companion.BILLING_SKU_SUBS
import voiceapp.toonify.config.LocalConfig.Companion.BILLING_SKU_WATERMARK_REMOVAL
import voiceapp.toonify.config.LocalConfig.Companion.SECURITY_LICENSE_PUBLIC_KEY
import voiceapp.toonify.security.verify

class BillingHelper(
    context: Context,
    private val connectionListener: () -> Unit,
    private val skuDetailsListener: (List<SkuDetails>?) -> Unit,
    private val purchaseListener: (Purchase) -> Unit
) {

    /**
     * Receives results of flows started by launchBillingFlow. It is passed to the builder in init,
     * so it must be declared above init, because Kotlin runs property initialisers and init blocks
     * top to bottom.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, list ->
        handlePurchases(billingResult, list)
    }
    private val billingClient: BillingClient
    /**
     * True from connect until onBillingSetupFinished; the check methods read it so they do not
     * start overlapping connections.
     */
    private var isConnecting = false

    init {
        Log.d("_billing", "initialising billing client")
        // The library refuses to build the client without enablePendingPurchases; pending
        // purchases do reach processPurchase but are skipped there until their state becomes
        // PURCHASED.
        billingClient = BillingClient.newBuilder(context)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()
    }

    /**
     * Starts an asynchronous connection whose result arrives later in onBillingSetupFinished, so
     * isReady is still false right after this returns.
     */
    fun connect() {
        Log.d("_billing", "connecting to billing service")
        isConnecting = true
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Cleared on success and on failure alike, so after a failed setup the next check
                // method can call connect again.
                isConnecting = false
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d("_billing", "connection successful")
                    // The only signal that requests will now succeed; nothing is called when setup
                    // fails.
                    connectionListener.invoke()
                } else {
                    Log.d(
                        "_billing",
                        "connection with error; responseCode: ${billingResult.responseCode} ; " +
                                "message: ${billingResult.debugMessage}"
                    )
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.d("_billing", "billing service disconnected")
                // Reconnects each time the service drops, which sets isConnecting again until
                // setup finishes.
                connect()
            }
        })
    }

    fun checkConnectionAndRequestSkuDetails(
        @BillingClient.SkuType skuType: String,
        skuList: List<String>
    ) {
        if (billingClient.isReady) {
            val skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(skuType)
                .build()
            billingClient.querySkuDetailsAsync(skuDetailsParams) { billingResult, list ->
                Log.d(
                    "_billing",
                    "skuDetailsResult; responseCode: ${billingResult.responseCode} ; " +
                            "message: ${billingResult.debugMessage}"
                )
                // Called whatever the response code, so the listener receives a null or empty list
                // when the query fails.
                skuDetailsListener.invoke(list)
            }
        } else if (!isConnecting) {
            Log.d("_billing", "billing client isn't ready; trying to reconnect")
            connect()
        }
    }

    /**
     * Returns null when the client is not ready, a FEATURE_NOT_SUPPORTED result for a subscription
     * on a device without subscription support, and otherwise the result of launching the flow.
     * The purchase itself arrives later through purchasesUpdatedListener, not through this return
     * value.
     */
    fun checkConnectionAndShowPurchaseScreen(
        activity: Activity,
        skuDetails: SkuDetails
    ): BillingResult? {
        return if (billingClient.isReady) {
            val flowParams: BillingFlowParams
            // Support is only checked for SUBS items; in-app items launch directly.
            if (skuDetails.type == BillingClient.SkuType.SUBS && !isSubscriptionSupported()) {
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED).build()
            } else {
                flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
                billingClient.launchBillingFlow(activity, flowParams)
            }
        } else {
            if (!isConnecting) {
                Log.d("_billing", "billing client isn't ready; trying to reconnect")
                connect()
            }
            null
        }
    }

    /**
     * Fetches purchases the client already holds of the given type and runs them through the same
     * verification and handling as new ones.
     */
    fun checkConnectionAndRequestValidPurchases(@BillingClient.SkuType skuType: String) {
        if (billingClient.isReady) {
            billingClient.queryPurchasesAsync(skuType) { billingResult, purchasesList ->
                handlePurchases(billingResult, purchasesList)
            }
        } else if (!isConnecting) {
            Log.d("_billing", "billing client isn't ready; trying to reconnect")
            connect()
        }
    }

    /**
     * After this isReady is false, so a later check method calls connect again.
     */
    fun disconnect() {
        billingClient.endConnection()
    }

    /**
     * An OK response with a null list counts as no purchases; any non-OK response, including a
     * user cancel, is only logged.
     */
    private fun handlePurchases(billingResult: BillingResult, purchaseList: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            purchaseList?.forEach { processPurchase(it) }
        } else {
            Log.d(
                "_billing",
                "skuDetailsResult; responseCode: ${billingResult.responseCode} ; message: ${billingResult.debugMessage}"
            )
        }
    }

    /**
     * Only PURCHASED items are handled; pending ones, and any whose signature does not verify
     * against SECURITY_LICENSE_PUBLIC_KEY, are dropped without a callback. The first SKU of the
     * purchase selects the handling.
     */
    private fun processPurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            val originalJson = purchase.originalJson
            val signature = purchase.signature
            if (verify(SECURITY_LICENSE_PUBLIC_KEY, originalJson, signature)) {
                // Consuming lets the item be bought again and keeps it out of later purchase
                // queries, so purchaseListener hears of it once, after a successful consume.
                if (purchase.skus[0] == BILLING_SKU_WATERMARK_REMOVAL) {
                    val consumeParams =
                        ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                    billingClient.consumeAsync(consumeParams) { billingResult, _ ->
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            purchaseListener.invoke(purchase)
                        }
                    }
                } else if (purchase.skus[0] == BILLING_SKU_SUBS) {
                    // New subscriptions are acknowledged first and reported only if that succeeds;
                    // already acknowledged ones, as returned by
                    // checkConnectionAndRequestValidPurchases, are reported at once.
                    if (!purchase.isAcknowledged) {
                        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                            Log.d(
                                "_billing",
                                "acknowledge purchase; code: ${billingResult.responseCode}; message: ${billingResult.debugMessage}"
                            )
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                purchaseListener.invoke(purchase)
                            }
                        }
                    } else {
                        purchaseListener.invoke(purchase)
                    }
                } else {
                    Log.d("_billing", "unexpected purchase: $purchase")
                }
            }
        }
    }

    /**
     * Synchronous query on the connected client; any code other than OK counts as unsupported.
     */
    private fun isSubscriptionSupported(): Boolean {
        val billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        Log.d(
            "_billing",
            "isSubscriptionSupported request; code: ${billingResult.responseCode} ; " +
                    "message: ${billingResult.debugMessage}"
        )
        return billingResult.responseCode == BillingClient.BillingResponseCode.OK
    }

}
