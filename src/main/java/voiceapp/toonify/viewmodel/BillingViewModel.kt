/*
 * Exposes Play Billing state as LiveData: product details for the watermark-removal item and for
 * the monthly subscription, plus flags for owned purchases. BillingHelper receives three
 * callbacks. The first requests both products' details and the current purchases, the second
 * routes a details list to updateSkuDetails, and the third routes a purchase to disbursePurchase.
 * The connection opens on construction and closes in onCleared.
 */
package voiceapp.toonify.viewmodel

import android.app.Activity
import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

import voiceapp.toonify.billing.BillingHelper

class BillingViewModel(private val app: Application) : AndroidViewModel(app) {
    val watermarkRemovalSkuDetails = MutableLiveData<SkuDetails?>(null)
    val subsSkuDetails = MutableLiveData<SkuDetails?>(null)
    val watermarkOff = MutableLiveData(false)
    val proVersion = MutableLiveData(false)

    /**
     * The handlers below use postValue, which may be called from any thread, so these callbacks do
     * not have to run on the main thread.
     */
    private val billingHelper = BillingHelper(
        app.applicationContext,
        { requestWatermarkRemovalSkuDetails(); requestSubsSkuDetails(); requestPurchases() },
        { updateSkuDetails(it) },
        { disbursePurchase(it) }
    )

    init {
        billingHelper.connect()
    }

    override fun onCleared() {
        super.onCleared()
        billingHelper.disconnect()
    }

    fun showPurchaseScreen(
        activity: Activity,
        skuDetails: SkuDetails,
        successListener: () -> Unit,
        failListener: () -> Unit,
        featureUnsupportedListener: () -> Unit
    ) {
        val billingResult = billingHelper.checkConnectionAndShowPurchaseScreen(
            activity,
            skuDetails
        )
        // A null result falls into else, so the fail listener runs. Only OK and
        // FEATURE_NOT_SUPPORTED have their own listeners.
        when (billingResult?.responseCode) {
            BillingClient.BillingResponseCode.OK -> successListener()
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> featureUnsupportedListener()
            else -> failListener()
        }
    }

    /**
     * Queries owned one-time products and subscriptions in turn. Ownership reaches the flags only
     * through the disbursePurchase callback.
     */
    fun requestPurchases() {
        billingHelper.checkConnectionAndRequestValidPurchases(BillingClient.SkuType.INAPP)
        billingHelper.checkConnectionAndRequestValidPurchases(BillingClient.SkuType.SUBS)
    }

    private fun requestWatermarkRemovalSkuDetails() {
        val skuList = listOf("watermark_off")
        billingHelper.checkConnectionAndRequestSkuDetails(BillingClient.SkuType.INAPP, skuList)
    }

    private fun requestSubsSkuDetails() {
        val skuList = listOf("toonify_pro_monthly")
        billingHelper.checkConnectionAndRequestSkuDetails(BillingClient.SkuType.SUBS, skuList)
    }

    private fun updateSkuDetails(skuDetailsList: List<SkuDetails>?) {
        if (skuDetailsList.isNullOrEmpty()) {
            return
        }
        // Only the first entry is read. Each request above asks for a single SKU, and that entry's
        // id picks which LiveData receives the details.
        val skuDetails = skuDetailsList[0]
        when (skuDetails.sku) {
            "watermark_off" -> {
                watermarkRemovalSkuDetails.postValue(skuDetails)
            }
            "toonify_pro_monthly" -> {
                subsSkuDetails.postValue(skuDetails)
            }
            else -> {
                Log.d("_billing", "unexpected sku details: $skuDetails")
            }
        }
    }

    private fun disbursePurchase(purchase: Purchase) {
        // Only the purchase's first SKU decides which flag is set. Flags are only ever set to true
        // here and never cleared.
        when (purchase.skus[0]) {
            "watermark_off" -> {
                watermarkOff.postValue(true)
            }
            "toonify_pro_monthly" -> {
                proVersion.postValue(true)
            }
            else -> {
                Log.d("_billing", "unexpected purchase: $purchase")
            }
        }
    }
}
