// Stand-in for Play Billing's PurchasesUpdatedListener: told, on the main thread, how a purchase
// flow ended; by the stand-in USER_CANCELED with null (unpaid), or OK with a test-queued purchase.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
