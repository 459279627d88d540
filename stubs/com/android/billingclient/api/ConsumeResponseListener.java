// Stand-in for Play Billing's ConsumeResponseListener: told, on the main thread, whether the
// stand-in store held (and so removed) the purchase with that token: OK, else ITEM_NOT_OWNED.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
