// Stand-in for Play Billing's SkuDetailsResponseListener: told, on the main thread, the details the
// stand-in store holds for the requested SKUs (an empty list when it holds none).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
