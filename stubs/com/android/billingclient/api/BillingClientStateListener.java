// Stand-in for the Play Billing Library 4.0 (com.android.billingclient:billing): Play billing
// cannot run under Robolectric, so this local client answers unpaid (see BillingClient).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
