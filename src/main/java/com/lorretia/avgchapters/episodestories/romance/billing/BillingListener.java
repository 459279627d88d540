/*
 * Callbacks through which BillingDataSource reports connection changes, SKU details, purchase
 * queries, failed purchase flows, and consume or acknowledge results. onConsumeFinished carries
 * both consumption and acknowledgement outcomes.
 */
package com.lorretia.avgchapters.episodestories.romance.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface BillingListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();

    /**
     * type is 0 for in-app details and 1 for subscription details.
     */
    public void onQueryDetailsResponse( List<SkuDetails> productDetails,int type);

    public void onProductPurchasedResponse(BillingResult billingResult, Purchase purchases);

    public void onCanCreateOrder(BillingResult billingResult, List<Purchase> purchases, String createSku);

    public void onQueryPurchasedFinished(BillingResult billingResult, List<Purchase> purchases);

    public void  onQuerySubsPurchasedFinished   (BillingResult billingResult, List<Purchase> purchases,String orderid,String productId);

    public void onPurchaseFailResponse(BillingResult billingResult, Purchase purchases);

    public void onConsumeFinished(BillingResult billingResult, Purchase purchase);
}
