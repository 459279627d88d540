// Stand-in for Play Billing's Purchase: reads a purchase from its original JSON as Play documents it
// and keeps the signature beside it. The stand-in store holds none unless a test's own call adds
// them (BillingClient.holdPurchase / deliverOnNextFlow). Equal when JSON and signature are equal.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    /** The SKUs from "productIds", else the single "productId"; empty when the JSON has neither. */
    public List<String> getSkus() {
        List<String> skus = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                skus.add(ids.optString(i));
            }
        } else if (json.has("productId")) {
            skus.add(json.optString("productId"));
        }
        return skus;
    }

    public String getPackageName() {
        return json.optString("packageName");
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getPurchaseToken() {
        return json.has("purchaseToken") ? json.optString("purchaseToken") : json.optString("token");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged", true);
    }

    /** JSON "purchaseState" 4 is PENDING; anything else, or none, is PURCHASED. */
    public int getPurchaseState() {
        return json.optInt("purchaseState") == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    /** Null when the JSON has neither "obfuscatedAccountId" nor "obfuscatedProfileId". */
    public AccountIdentifiers getAccountIdentifiers() {
        if (!json.has("obfuscatedAccountId") && !json.has("obfuscatedProfileId")) {
            return null;
        }
        return new AccountIdentifiers(json.has("obfuscatedAccountId") ? json.optString("obfuscatedAccountId") : null);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Purchase other
                && originalJson.equals(other.originalJson) && Objects.equals(signature, other.signature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(originalJson, signature);
    }

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }
}
