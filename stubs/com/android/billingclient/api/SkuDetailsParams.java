// Stand-in for Play Billing's SkuDetailsParams: the SKU type and SKUs a details query asks about.
// The stand-in BillingClient answers with the details a test's own call held for them, if any.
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

    public static Builder newBuilder() {
        return new Builder();
    }

    String getSkuType() {
        return skuType;
    }

    List<String> getSkusList() {
        return skusList;
    }

    public static final class Builder {
        private String skuType;
        private List<String> skusList = new ArrayList<>();

        public Builder setType(String type) {
            this.skuType = type;
            return this;
        }

        public Builder setSkusList(List<String> skusList) {
            this.skusList = new ArrayList<>(skusList);
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(skuType, skusList);
        }
    }
}
