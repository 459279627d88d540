// Stand-in for Play Billing's PurchasesResponseListener: told, on the main thread, the purchases the
// stand-in store holds for a SKU type, as a new mutable list (empty when it holds none).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
