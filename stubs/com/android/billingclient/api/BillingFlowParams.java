// Stand-in for Play Billing's BillingFlowParams: what a purchase flow is launched for. The stand-in
// flow ends unpaid unless a test's own call queued a purchase; the obfuscated account id, if any,
// is put on that delivered purchase.
package com.android.billingclient.api;

public final class BillingFlowParams {
    private final String obfuscatedAccountId;

    private BillingFlowParams(String obfuscatedAccountId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    public static final class Builder {
        private String obfuscatedAccountId;

        /** Accepted and not kept: the stand-in flow's outcome does not depend on the product. */
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(obfuscatedAccountId);
        }
    }
}
