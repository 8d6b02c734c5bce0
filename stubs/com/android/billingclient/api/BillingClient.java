// Stand-in for the Play Billing Library 4.0 (com.android.billingclient:billing): Play billing
// cannot run under Robolectric, so this local client answers unpaid (see BillingClient).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Connecting succeeds; product details come back for every id asked for; the billing flow starts
 * and then reports USER_CANCELED with no purchase. Owned purchases are only those that a test
 * adds with {@link #addOwnedPurchase}. Callbacks arrive on the main thread, as the library's do.
 * {@link #setBillingUnavailable} stands for a device whose store can't bill.
 */
public class BillingClient {

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    /**
     * The library defines more codes than these, such as ERROR and ITEM_ALREADY_OWNED; this stub
     * has only these seven.
     */
    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_NOT_OWNED = 8;
        int DEVELOPER_ERROR = 5;
    }

    private static final Map<String, List<Purchase>> ownedPurchases = new HashMap<>();
    private static boolean billingUnavailable = false;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    /** The store's side: makes a purchase of the given SkuType owned by this user. */
    public static synchronized void addOwnedPurchase(@SkuType String skuType, Purchase purchase) {
        ownedPurchases.computeIfAbsent(skuType, type -> new ArrayList<>()).add(purchase);
    }

    public static synchronized void clearOwnedPurchases() {
        ownedPurchases.clear();
    }

    /** The host's switch: while on, no feature is supported and no billing flow starts. */
    public static void setBillingUnavailable(boolean unavailable) {
        billingUnavailable = unavailable;
    }

    private static synchronized List<Purchase> ownedOf(String skuType) {
        return new ArrayList<>(ownedPurchases.getOrDefault(skuType, new ArrayList<>()));
    }

    private static synchronized boolean consume(String purchaseToken) {
        for (List<Purchase> purchases : ownedPurchases.values()) {
            if (purchases.removeIf(p -> p.getPurchaseToken().equals(purchaseToken))) {
                return true;
            }
        }
        return false;
    }

    private static synchronized boolean isOwned(String purchaseToken) {
        for (List<Purchase> purchases : ownedPurchases.values()) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) return true;
            }
        }
        return false;
    }

    /**
     * The context is ignored here, whereas the library keeps it to bind to the store's billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        // Ready at once, before the setup callback, whereas the library reports ready only after
        // the service connects.
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * The feature argument is ignored, so every feature gets the same answer, unlike the library,
     * which answers per feature.
     */
    public BillingResult isFeatureSupported(@FeatureType String feature) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED, "");
        return result(billingUnavailable ? BillingResponseCode.BILLING_UNAVAILABLE : BillingResponseCode.OK, "");
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            boolean subs = SkuType.SUBS.equals(params.getSkuType());
            // Every requested id gets details at a fixed price, whereas the library returns only
            // products the store knows.
            String json = "{\"productId\":\"" + sku + "\",\"type\":\"" + params.getSkuType()
                    + "\",\"price\":\"" + (subs ? "$2.99" : "$0.99") + "\""
                    + (subs ? ",\"subscriptionPeriod\":\"P1M\"" : "") + "}";
            try {
                details.add(new SkuDetails(json));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        if (billingUnavailable) return result(BillingResponseCode.BILLING_UNAVAILABLE, "billing unavailable");
        // The user leaves the store's sheet without paying.
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                result(BillingResponseCode.USER_CANCELED, "user canceled"), null));
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(@SkuType String skuType, PurchasesResponseListener listener) {
        List<Purchase> owned = ownedOf(skuType);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        int code = consume(token) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(() -> listener.onConsumeResponse(result(code, ""), token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = isOwned(params.getPurchaseToken()) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result(code, "")));
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here; in the library, build fails unless this was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }
}
