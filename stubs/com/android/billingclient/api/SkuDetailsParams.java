// Stand-in for the Play Billing Library 4.0 (com.android.billingclient:billing): Play billing
// cannot run under Robolectric, so this local client answers unpaid (see BillingClient).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {
    private final String skuType;
    private final List<String> skusList;

    private SkuDetailsParams(String skuType, List<String> skusList) {
        this.skuType = skuType;
        this.skusList = skusList;
    }

    public String getSkuType() {
        return skuType;
    }

    public List<String> getSkusList() {
        return skusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String skuType;
        private List<String> skusList;

        public Builder setSkusList(List<String> skusList) {
            this.skusList = new ArrayList<>(skusList);
            return this;
        }

        public Builder setType(String type) {
            this.skuType = type;
            return this;
        }

        public SkuDetailsParams build() {
            if (skuType == null || skusList == null) throw new IllegalArgumentException("SKU type and list must be set");
            return new SkuDetailsParams(skuType, skusList);
        }
    }
}
