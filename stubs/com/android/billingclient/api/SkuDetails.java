// Stand-in for the Play Billing Library 4.0 (com.android.billingclient:billing): Play billing
// cannot run under Robolectric, so this local client answers unpaid (see BillingClient).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Product details read from their JSON. */
public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.originalJson = jsonSkuDetails;
        this.json = new JSONObject(jsonSkuDetails);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public String getSubscriptionPeriod() {
        return json.optString("subscriptionPeriod");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + originalJson;
    }
}
