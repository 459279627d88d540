// Stand-in for Play Billing's BillingClientStateListener: told, on the main thread, that the
// stand-in connection is set up (always OK). The stand-in never disconnects by itself.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
