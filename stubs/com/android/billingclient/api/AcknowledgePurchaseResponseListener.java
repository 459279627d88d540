// Stand-in for Play Billing's AcknowledgePurchaseResponseListener: told, on the main thread,
// whether the stand-in store held (and so acknowledged) the purchase: OK, else ITEM_NOT_OWNED.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
