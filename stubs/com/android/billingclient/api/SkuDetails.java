// Stand-in for Play Billing's SkuDetails: reads a product's details from the JSON Play documents
// ("productId", "type", "price", "price_currency_code"). The stand-in store holds none unless a
// test's own call adds them (BillingClient.holdSkuDetails).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }
}
