// Stand-in for Play Billing's BillingClient (v4 API with SkuDetails), which cannot be had here. It
// answers unpaid: its store holds no products and no purchases, so queries answer OK with empty
// lists and every purchase flow ends USER_CANCELED. Only a test's own call to the static hooks below
// (holdSkuDetails, holdPurchase, deliverOnNextFlow, clearStore) puts anything in the store. Like
// Play, every listener is called asynchronously, posted to the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BillingClient {
    private static final Map<String, List<SkuDetails>> heldSkuDetails = new HashMap<>();
    private static final Map<String, List<Purchase>> heldPurchases = new HashMap<>();
    private static final ArrayDeque<Map.Entry<String, Purchase>> queuedDeliveries = new ArrayDeque<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For a test's own call only: the store holds these details for queries of skuType. */
    public static synchronized void holdSkuDetails(String skuType, SkuDetails skuDetails) {
        held(heldSkuDetails, skuType).add(skuDetails);
    }

    /** For a test's own call only: the store holds this purchase for queries of skuType. */
    public static synchronized void holdPurchase(String skuType, Purchase purchase) {
        held(heldPurchases, skuType).add(purchase);
    }

    /**
     * For a test's own call only: the next purchase flow ends paid with this purchase, which the
     * store then holds under skuType. Calls queue up, one purchase per flow, first in first out.
     */
    public static synchronized void deliverOnNextFlow(String skuType, Purchase purchase) {
        queuedDeliveries.add(Map.entry(skuType, purchase));
    }

    /** For a test's own call only: empties the store and the queued deliveries. */
    public static synchronized void clearStore() {
        heldSkuDetails.clear();
        heldPurchases.clear();
        queuedDeliveries.clear();
    }

    public void startConnection(BillingClientStateListener listener) {
        post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        post(() -> {
            List<SkuDetails> found = new ArrayList<>();
            synchronized (BillingClient.class) {
                for (SkuDetails details : held(heldSkuDetails, params.getSkuType())) {
                    if (params.getSkusList().contains(details.getSku())) {
                        found.add(details);
                    }
                }
            }
            listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found);
        });
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        post(() -> {
            List<Purchase> found;
            synchronized (BillingClient.class) {
                found = new ArrayList<>(held(heldPurchases, skuType));
            }
            listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), found);
        });
    }

    /**
     * Returns OK; the flow then ends USER_CANCELED with no purchases, unless a test queued one with
     * deliverOnNextFlow. That one gets the params' account id when its JSON has none.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        post(() -> {
            Purchase delivered = null;
            synchronized (BillingClient.class) {
                Map.Entry<String, Purchase> queued = queuedDeliveries.poll();
                if (queued != null) {
                    delivered = queued.getValue();
                    String accountId = params.getObfuscatedAccountId();
                    if (accountId != null && !accountId.isEmpty() && (delivered.getAccountIdentifiers() == null
                            || delivered.getAccountIdentifiers().getObfuscatedAccountId() == null)) {
                        delivered = withJson(delivered, "obfuscatedAccountId", accountId);
                    }
                    held(heldPurchases, queued.getKey()).add(delivered);
                }
            }
            if (purchasesUpdatedListener == null) {
                return;
            }
            if (delivered == null) {
                purchasesUpdatedListener.onPurchasesUpdated(
                        result(BillingResponseCode.USER_CANCELED, "Stand-in flow ended unpaid"), null);
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(
                        result(BillingResponseCode.OK, ""), new ArrayList<>(List.of(delivered)));
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        post(() -> listener.onConsumeResponse(
                updateHeld(params.getPurchaseToken(), true), params.getPurchaseToken()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        post(() -> listener.onAcknowledgePurchaseResponse(updateHeld(params.getPurchaseToken(), false)));
    }

    /** Removes (consume) or marks acknowledged the held purchase with this token. */
    private static synchronized BillingResult updateHeld(String token, boolean consume) {
        for (List<Purchase> purchases : heldPurchases.values()) {
            for (int i = 0; i < purchases.size(); i++) {
                if (token != null && token.equals(purchases.get(i).getPurchaseToken())) {
                    if (consume) {
                        purchases.remove(i);
                    } else {
                        purchases.set(i, withJson(purchases.get(i), "acknowledged", true));
                    }
                    return result(BillingResponseCode.OK, "");
                }
            }
        }
        return result(BillingResponseCode.ITEM_NOT_OWNED, "Stand-in store holds no purchase with this token");
    }

    private static Purchase withJson(Purchase purchase, String key, Object value) {
        try {
            JSONObject json = new JSONObject(purchase.getOriginalJson()).put(key, value);
            return new Purchase(json.toString(), purchase.getSignature());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> List<T> held(Map<String, List<T>> store, String skuType) {
        return store.computeIfAbsent(skuType, type -> new ArrayList<>());
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }
}
