/*
 * Wraps one Play Billing client. It connects, retries with a doubling delay after a failed or lost
 * connection, and loads SKU details for the in-app and subscription SKU lists given on first
 * creation. It also forwards purchase queries, purchase updates and consume or acknowledge results
 * to one BillingListener. A successful setup triggers querySkuDetailsAsync and
 * refreshPurchasesAsync, and launchBillingFlow depends on the SkuDetails cached by the first of
 * these; the purchase outcome comes back through onPurchasesUpdated. Consume and acknowledge share
 * purchaseConsumptionInProcess, so the same purchase is not sent twice while its request is
 * outstanding, and reconnect attempts are posted to the main looper.
 */
package com.lorretia.avgchapters.episodestories.romance.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registered both as the purchases-updated listener of billingClient and as the state listener
 * passed to every startConnection call, including the delayed reconnects.
 */
public class BillingDataSource implements PurchasesUpdatedListener, BillingClientStateListener {
    private static final String TAG = "BillingManager";
    /**
     * Four hours in milliseconds: 4 × 60 × 60 × 1000 = 14,400,000.
     */
    private static final long SKU_DETAILS_REQUERY_TIME = 4L * 60L * 60L * 1000L; // 四个小时过期
    /**
     * First reconnect delay of 1,000 ms, restored after each successful setup; the cap below is 15
     * × 60 × 1000 = 900,000 ms.
     */
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L;
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * 60L * 1000L;

    // Billing client, connection, cached data
    private final BillingClient billingClient;

    /**
     * Static and bound to the main looper, so every scheduled reconnect runs on the main thread,
     * whichever instance posted it.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set to true by an OK setup result and back to false by onBillingServiceDisconnected;
     * isConnected returns it as is.
     */
    private boolean billingSetupComplete = false;

    private final BillingListener billingListener;

    // Known SKU lists passed in by the caller
    private final List<String> knownInappSKUs;
    private final List<String> knownSubscriptionSKUs;
    private final Set<String> knownAutoConsumeSKUs;



    // SKU Detail Flow
    private final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();


    // This is the current set of purchases that are in the process of being consumed or acknowledged.
    private final Set<Purchase> purchaseConsumptionInProcess;

    // new Purchase event.
    private List<String> newPurchase;
    /**
     * newPurchase is replaced with the SKU list of the last purchase that was consumed or
     * acknowledged successfully; purchaseConsumed is replaced only on successful consumption.
     */
    private List<String> purchaseConsumed;

    // If true, we launched a billing flow and have SKUs that the user is trying to purchase.
    private Boolean billingFlowInProcess;


    // How long to wait to retry connecting to the billing service in case of errors
    private long reconnectMilliseconds;
    // Time when the SKU details were last queried
    private long skuDetailsResponseTime;

    /**
     * States stored in skuStateMap; addSkuState writes SKU_STATE_UN_PURCHASED for every known SKU,
     * and the shown code puts no other value into the map.
     */
    private enum SkuState {
        SKU_STATE_UN_PURCHASED,
        SKU_STATE_PENDING,
        SKU_STATE_PURCHASED,
        SKU_STATE_PURCHASED_AND_ACKNOWLEDGED
    }

    // This is a map of queriable SKU types and their respective states.
    private final Map<String, SkuState> skuStateMap;
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile BillingDataSource sInstance;

    private BillingDataSource(Context context,
                              @Nullable String[] inAppSKUs,
                              @Nullable String[] subscriptionSKUs,
                              @Nullable String[] autoConsumeSKUs,
                              BillingListener listener
    ) {
        this.skuStateMap = new HashMap<>();
        this.purchaseConsumptionInProcess = new HashSet<>();
        this.reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
        // Starts at minus four hours, the same value written back after any non-OK SKU details
        // response.
        this.skuDetailsResponseTime = -SKU_DETAILS_REQUERY_TIME;
        this.billingSetupComplete = false;

        newPurchase = new ArrayList<>();
        purchaseConsumed = new ArrayList<>();

        this.billingListener=listener;
        // Arrays.asList returns a fixed-size list backed by the caller's array; a null array
        // becomes an empty list, so later isEmpty and contains calls need no null check.
        knownInappSKUs = (inAppSKUs == null) ? new ArrayList<String>() : Arrays.asList(inAppSKUs);
        knownSubscriptionSKUs =
                (subscriptionSKUs == null) ? new ArrayList<String>() : Arrays.asList(subscriptionSKUs);
        // Copied into a HashSet, so duplicate SKUs collapse and the contains checks in consume and
        // processReOrderPurchaseList are hash lookups.
        knownAutoConsumeSKUs = new HashSet<>();
        if (autoConsumeSKUs != null)
            knownAutoConsumeSKUs.addAll(Arrays.asList(autoConsumeSKUs));

        // Purchase updates from this client arrive at this object's onPurchasesUpdated; pending
        // purchases are enabled, so PENDING purchases can appear in query results.
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // The connection result arrives asynchronously at onBillingSetupFinished; initializeData
        // then fills skuStateMap from the two known SKU lists.
        billingClient.startConnection(this);
        initializeData();
    }

    /**
     * Only the first call builds the instance; later calls return it and ignore their own
     * arguments, including the listener, so the SKU lists and listener are fixed by whoever calls
     * first.
     */
    public static BillingDataSource getInstance(
            @NonNull Context context,
            @Nullable String[] inAppSKUs,
            @Nullable String[] subscriptionSKUs,
            @Nullable String[] autoConsumeSKUs,
            BillingListener listener) {
        if (sInstance == null) {
            synchronized (BillingDataSource.class) {
                if (sInstance == null) {
                    sInstance = new BillingDataSource(
                            context,
                            inAppSKUs,
                            subscriptionSKUs,
                            autoConsumeSKUs,
                            listener);
                }
            }
        }
        return sInstance;
    }

    /**
     * Every listed SKU starts as SKU_STATE_UN_PURCHASED; an SKU present in both the in-app and
     * subscription lists ends up as a single map entry.
     */
    private void addSkuState(List<String> skuList) {
        for (String sku : skuList) {
            skuStateMap.put(sku, SkuState.SKU_STATE_UN_PURCHASED);
        }
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + billingResult.getDebugMessage());

        switch (responseCode) {
            // The billing client is ready. You can query purchases here.
            case BillingClient.BillingResponseCode.OK:

                // Restores the 1,000 ms starting delay, so the backoff after a later drop begins
                // again from one second.
                reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
                billingSetupComplete = true;

                if(billingListener != null){
                    this.billingListener.onBillingSetupFinished(billingResult);
                }

                // Both queries start only after the listener has seen the OK result; each reports
                // later through its own callback.
                querySkuDetailsAsync();
                refreshPurchasesAsync();

                break;

            // Any non-OK setup result is handled like a lost connection: a retry is scheduled and
            // the listener gets onBillingServiceDisconnected, while billingSetupComplete keeps its
            // current value.
            default:
                // 连接失败，自动尝试重连
                retryBillingServiceConnectionWithExponentialBackoff();

                if(billingListener != null){
                    this.billingListener.onBillingServiceDisconnected();
                }
                break;
        }
    }

    /**
     * Called when the connection to Google Play has been lost; schedules a reconnect and
     * notifies the listener.
     */
    @Override
    public void onBillingServiceDisconnected() {
        // Cleared first, so isConnected reports false for the whole time until the next OK setup.
        billingSetupComplete = false;
        retryBillingServiceConnectionWithExponentialBackoff();

        if(billingListener != null){
            this.billingListener.onBillingServiceDisconnected();
        }
    }

    public boolean isConnected(){
        return billingSetupComplete;
    }

    /**
     * 尝试重新连接
     */
    private void retryBillingServiceConnectionWithExponentialBackoff() {

        // The delay is the value current at scheduling time, and it is doubled only afterwards;
        // the first failure waits 1,000 ms, then 2,000, 4,000 and so on.
        handler.postDelayed(
                () -> billingClient.startConnection(this),
                reconnectMilliseconds);

        // Doubling from 1,000 reaches 512,000 ms after nine steps; the tenth would be 1,024,000,
        // so it is capped at 900,000 and stays there until an OK setup resets it.
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    /**
     * Creates a Map of all SKUs and SkuState, who's values change when the state of that SKU
     * changes.
     */
    private void initializeData() {
        addSkuState(knownInappSKUs);
        addSkuState(knownSubscriptionSKUs);

        // Cleared at startup and set to true by launchBillingFlow when Play accepts the launch.
        billingFlowInProcess = false;
    }

    // QUERY SKU DETAILS FLOW
    // #querySkuDetailsAsync, #onSkuDetailsResponse

    public void querySkuDetailsAsync() {

        // Each non-empty list gets its own query; the tag 0 marks in-app and 1 marks
        // subscriptions, and it is passed to onQueryDetailsResponse as the type.
        if (null != knownInappSKUs && !knownInappSKUs.isEmpty()) {
            billingClient.querySkuDetailsAsync(
                    SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(knownInappSKUs).build(),
                    new MySkuDetailsResponseListener(0)
            );
        }

        if (null != knownSubscriptionSKUs && !knownSubscriptionSKUs.isEmpty()) {
            billingClient.querySkuDetailsAsync(
                    SkuDetailsParams.newBuilder()
                            .setType(BillingClient.SkuType.SUBS)
                            .setSkusList(knownSubscriptionSKUs)
                            .build(),
                    new MySkuDetailsResponseListener(1));
        }
    }

    /**
     * Holds which query a response belongs to, 0 for in-app and 1 for subscriptions, because both
     * queries report through this same listener class.
     */
    private class MySkuDetailsResponseListener implements SkuDetailsResponseListener {
        private int isSubs;

        public MySkuDetailsResponseListener(int istuSubs) {
            isSubs = istuSubs;
        }

        @Override
        public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            switch (responseCode) {
                case BillingClient.BillingResponseCode.OK:
                    Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                    // An OK response with no details only logs, and the listener is not told.
                    if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                        Log.e(TAG,
                                "onSkuDetailsResponse: " +
                                        "Found null or empty SkuDetails. " +
                                        "Check to see if the SKUs you requested are correctly published " +
                                        "in the Google Play Console.");
                    } else {
                        // Entries are keyed by SKU and are never removed; a later response
                        // replaces details for the same SKU, and launchBillingFlow reads from this
                        // map.
                        for (SkuDetails skuDetails : skuDetailsList) {
                            String sku = skuDetails.getSku();
                            skuDetailsMap.put(sku, skuDetails);
                        }
                        if(billingListener != null){
                            BillingDataSource.this.billingListener.onQueryDetailsResponse(skuDetailsList, isSubs);
                        }
                    }
                    break;

                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                case BillingClient.BillingResponseCode.ERROR:
                    Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                    break;

                case BillingClient.BillingResponseCode.USER_CANCELED:
                    Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                    break;

                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                default:
                    Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
            }
            // The timestamp is refreshed on any OK response, even one with an empty list; every
            // other code restores the minus-four-hours start value.
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                skuDetailsResponseTime = SystemClock.elapsedRealtime();
            } else {
                skuDetailsResponseTime = -SKU_DETAILS_REQUERY_TIME;
            }
        }
    }

    /**
     * Queries in-app and subscription purchases and passes each successful result on to
     * {@link #processReOrderPurchaseList(BillingResult, List)}.
     */
    public void refreshPurchasesAsync() {
        // In-app and subscription purchases are queried independently, so each successful result
        // calls processReOrderPurchaseList on its own and the listener can get
        // onQueryPurchasedFinished twice, in either order; failures are only logged.
        queryPurchasesInApp(
                (billingResult, list) -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.e(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
                    } else {
                        processReOrderPurchaseList(billingResult, list);
                    }
                }
        );
        queryPurchasesSubs(
                (billingResult, list) -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.e(TAG, "Problem getting subscriptions: " + billingResult.getDebugMessage());
                    } else {
                        processReOrderPurchaseList(billingResult, list);
                    }
                }
        );
        // Logged as soon as both queries are queued, before either result arrives.
        Log.d(TAG, "Refreshing purchases started.");
    }

    /**
     * Passes the listener straight through, so it also receives non-OK results.
     */
    public void queryPurchasesInApp(PurchasesResponseListener  listener) {

        billingClient.queryPurchasesAsync(
                BillingClient.SkuType.INAPP,
                listener);
    }

    public void queryPurchases(String type, String skuid) {
        Log.v(TAG, "queryPurchases start skuType ="+type+" , sku ="+skuid);
        billingClient.queryPurchasesAsync(
                type,
                (billingResult, list) -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.e(TAG, "Problem getting subscriptions: " + billingResult.getDebugMessage());
                        // On failure, the list as reported goes to onCanCreateOrder together with
                        // the requested SKU.
                        if(billingListener != null) {
                            this.billingListener.onCanCreateOrder(billingResult,list,skuid);
                        }
                    } else {
                        Log.v(TAG,"queryPurchases ok skuType ="+type+" , sku ="+skuid);
                        Purchase reOrderPurchase = null;
                        if (list.size() > 0) {
                            for (Purchase purchase : list) {
                                List<String> currnetlist = purchase.getSkus();

                                // The break leaves only the inner SKU loop, so when several
                                // purchases contain skuid, the last eligible one in list order
                                // wins.
                                for (String cSkuid : currnetlist) {
                                    if (cSkuid.equals(skuid)) {
                                        // Acknowledged subscriptions are skipped without replacing
                                        // an earlier match. Example for SUBS: list [p1
                                        // unacknowledged, p2 acknowledged], both holding skuid,
                                        // keeps p1; list [p1 acknowledged, p2 unacknowledged]
                                        // gives p2. For INAPP, acknowledgement is not checked.
                                        if(type.equals(BillingClient.SkuType.SUBS)&&purchase.isAcknowledged()){

                                        }else {
                                            reOrderPurchase = purchase;
                                        }
                                        break;
                                    }
                                }
                            }

                        }
                        Log.v(TAG,"queryPurchases ok reOrderPurchase ="+reOrderPurchase);
                        // A match is reported as a purchase to finish, and no match as permission
                        // to create an order, with the full queried list attached.
                        if (reOrderPurchase != null) {
                            if(billingListener != null) {
                                this.billingListener.onProductPurchasedResponse(billingResult,reOrderPurchase);
                            }
                        } else {
                            if(billingListener != null) {
                                this.billingListener.onCanCreateOrder(billingResult,list,skuid);
                            }
                        }

                    }
                }
        );
    }

    public void queryPurchasesSubs() {

        // Forwards the subscription list unfiltered, unlike refreshPurchasesAsync, which passes it
        // through processReOrderPurchaseList.
        billingClient.queryPurchasesAsync(
                BillingClient.SkuType.SUBS,
                (billingResult, list) -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.e(TAG, "Problem getting subscriptions: " + billingResult.getDebugMessage());
                    } else {
                        if(billingListener != null) {
                            this.billingListener.onQueryPurchasedFinished(billingResult,list);
                        }
                    }
                }
        );
    }

    public void queryPurchasesSubs(PurchasesResponseListener listener) {

        // No response-code check: the listener sees errors too, and a null listener drops the
        // result.
        billingClient.queryPurchasesAsync(
                BillingClient.SkuType.SUBS,
                (billingResult, list) -> {
                        if(listener != null) {
                            listener.onQueryPurchasesResponse(billingResult,list);
                        }

                }
        );
    }

    /**
     * orderid and productId are not used in the query; they are handed back unchanged with the
     * subscription list on an OK result.
     */
    public void queryPurchasesSubsByRe(String orderid,String productId) {

        billingClient.queryPurchasesAsync(
                BillingClient.SkuType.SUBS,
                (billingResult, list) -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.e(TAG, "Problem getting subscriptions: " + billingResult.getDebugMessage());
                    } else {
                        if(billingListener != null) {
                            this.billingListener.onQuerySubsPurchasedFinished(billingResult,list,orderid,productId);
                        }
                    }
                }
        );
    }

    /**
     * Only an SKU that is both in the in-app list and auto-consume is consumed. Everything else is
     * acknowledged through a subscription query, so an in-app SKU missing from autoConsumeSKUs is
     * looked up among SUBS purchases.
     */
    public void consume(String skuid) {
        boolean isConsumeable = knownInappSKUs.contains(skuid);
        boolean autuConsume = knownAutoConsumeSKUs.contains(skuid);
        if (isConsumeable&&autuConsume) {
            consumeInappPurchase(skuid);
        } else {
            acknowledgeSubsPurchase(skuid);
        }
    }


    private void acknowledgeSubsPurchase(String sku) {

        Log.v(TAG, "acknowledgeSubsPurchase start   sku ="+sku);
        // Searches subscription purchases only and acknowledges the first one containing the SKU;
        // the return skips the not-found log below.
        billingClient.queryPurchasesAsync(
                BillingClient.SkuType.SUBS,
                (billingResult, list) -> {
                    Log.v(TAG, "acknowledgeSubsPurchase result  billingResult.getResponseCode() =" + billingResult.getResponseCode());
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.e(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
                    } else {
                        for (Purchase purchase : list) {
                            List<String> currnetlist = purchase.getSkus();

                            for (String cSkuid : currnetlist) {
                                if (cSkuid.equals(sku)) {

                                    Log.v(TAG, "acknowledgeSubsPurchase start   sku ="+sku);
                                    acknowledgePurchase(purchase);
                                    return;
                                }
                            }
                        }
                    }
                    // Reached when the query failed or no subscription purchase contains the SKU.
                    Log.v(TAG, "Unable to consume acknowled: " + sku + " Sku not found.");
                }
        );
    }

    public void consumeInappPurchase(String sku) {

        // Same search over in-app purchases; the first purchase containing the SKU is consumed,
        // and the return skips the not-found log.
        billingClient.queryPurchasesAsync(
                BillingClient.SkuType.INAPP,
                (billingResult, list) -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.e(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
                    } else {
                        for (Purchase purchase : list) {
                            List<String> currnetlist = purchase.getSkus();

                            for (String cSkuid : currnetlist) {
                                if (cSkuid.equals(sku)) {
                                    consumePurchase(purchase);
                                    return;
                                }
                            }
                        }
                    }
                    Log.e(TAG, "Unable to consume SKU: " + sku + " Sku not found.");
                }
        );
    }

    /**
     * Logs each SKU of the purchase that is missing from skuStateMap. For known SKUs it chooses a
     * state into the local skuState variable, and it logs purchase states other than pending,
     * unspecified or purchased.
     */
    private void setSkuStateFromPurchase(Purchase purchase) {
        List<String> purchaseSkULists = purchase.getSkus();
        for (String purchaseSku : purchaseSkULists) {
            SkuState skuState = skuStateMap.get(purchaseSku);
            if (null == skuState) {
                Log.e(TAG, "Unknown SKU " + purchaseSku + ". Check to make "
                        + "sure SKU matches SKUS in the Play developer console.");
            } else {
                switch (purchase.getPurchaseState()) {
                    case Purchase.PurchaseState.PENDING:
                        skuState = SkuState.SKU_STATE_UN_PURCHASED;
                        break;
                    case Purchase.PurchaseState.UNSPECIFIED_STATE:
                        skuState = SkuState.SKU_STATE_UN_PURCHASED;
                        break;
                    case Purchase.PurchaseState.PURCHASED:
                        if (purchase.isAcknowledged()) {
                            skuState = SkuState.SKU_STATE_UN_PURCHASED;
                        } else {
                            skuState = SkuState.SKU_STATE_UN_PURCHASED;
                        }
                        break;
                    default:
                        Log.e(TAG, "Purchase in unknown state: " + purchase.getPurchaseState());
                }
            }
        }
    }

    /**
     * Its only effect is an error log when the SKU is missing from skuStateMap.
     */
    private void setSkuState(String sku, SkuState skuState) {
        SkuState skuState1 = skuStateMap.get(sku);
        if (null == skuState1) {
            Log.e(TAG, "Unknown SKU " + sku + ". Check to make "
                    + "sure SKU matches SKUS in the Play developer console.");
        }
    }

    /**
     * Consumes an in-app purchase so that the same product can be bought again, then
     * notifies the listener through {@link BillingListener#onConsumeFinished(BillingResult, Purchase)}.
     */
    private void consumePurchase(Purchase purchase) {
        // Weak check to make sure we're not already consuming the sku.
        if (purchaseConsumptionInProcess.contains(purchase)) {
            // We've already begun consuming this purchase, so we can return here.
            return;
        }
        // Marked before the async call and unmarked in the callback whatever the result, so a
        // failed consumption can be tried again later.
        this.purchaseConsumptionInProcess.add(purchase);

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        // Runs once Play answers; the listener hears about both success and failure.
        ConsumeResponseListener listener = (billingResult, purchaseToken) -> {
            purchaseConsumptionInProcess.remove(purchase);

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Consumption successful. Delivering entitlement.");
                // Both SKU lists are replaced only on success, with the consumed purchase's SKUs.
                purchaseConsumed = purchase.getSkus();
                for (String sku : purchase.getSkus()) {
                    // Since we've consumed the purchase
                    setSkuState(sku, SkuState.SKU_STATE_UN_PURCHASED);
                }
                newPurchase = purchase.getSkus();

            } else {
                // Handle error responses
                Log.e(TAG, "Error while consuming: " + billingResult.getDebugMessage());
            }
            Log.d(TAG, "End consumption flow.");
            if(billingListener != null) {
                this.billingListener.onConsumeFinished(billingResult,purchase);
            }
        };

        // 尝试消耗
        billingClient.consumeAsync(consumeParams, listener);
    }



    public void acknowledgePurchase(Purchase purchase) {

        // This set is shared with consumePurchase, so a purchase already being consumed or
        // acknowledged is skipped.
        if (purchaseConsumptionInProcess.contains(purchase)) {
            Log.v(TAG, "acknowledgePurchase result 已经在确认购买中");
            // This purchase is already being acknowledged. So we can return here.
            return;
        }
        // Already-acknowledged purchases return without any listener callback, so callers get no
        // onConsumeFinished for them.
        if(purchase.isAcknowledged()) {
            Log.v(TAG, "acknowledgePurchase result  已经确认购买过了");
            return;
        }
        this.purchaseConsumptionInProcess.add(purchase);

        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        // Unmarks the purchase before reporting, as the consume path does, so a failed
        // acknowledgement can be retried.
        AcknowledgePurchaseResponseListener listener = billingResult -> {
            purchaseConsumptionInProcess.remove(purchase);

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Since we've acknowledged purchase
                for (String sku : purchase.getSkus()) {
                    setSkuState(sku, SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
                }
                newPurchase = purchase.getSkus();
                Log.v(TAG, "acknowledgePurchase result  购买已确认成功");
            }

            if(billingListener != null) {
                // Acknowledgement results reuse onConsumeFinished, for success and failure alike.
                this.billingListener.onConsumeFinished(billingResult,purchase);
            }
        };

        // Acknowledge the purchase asynchronously.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
    }

    /**
     * Handles purchases delivered by onPurchasesUpdated. Every SKU is checked against skuStateMap,
     * and each PURCHASED purchase is reported once through onProductPurchasedResponse, together
     * with the update's BillingResult.
     */
    private void processPurchaseList(
            BillingResult billingResult,
            @Nullable List<Purchase> purchaseList,
            @Nullable List<String> skusToUpdate) {
        final Set<String> knownSkus = new HashSet<>();
        if (null != purchaseList) {
            for (Purchase purchase : purchaseList) {
                final List<String> purchaseSkuList = purchase.getSkus();
                for (String purchaseSku : purchaseSkuList) {
                    SkuState skuState = skuStateMap.get(purchaseSku);
                    if (null == skuState) {
                        Log.e(TAG, "Unknown SKU " + purchaseSku + ". Check to make "
                                + "sure SKU matches SKUS in the Play developer console.");
                    } else {
                        knownSkus.add(purchaseSku);
                    }
                }
                // PENDING and other non-purchased states produce no listener callback, only the
                // SKU checks in setSkuStateFromPurchase.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Grant entitlement to the user.
                    setSkuStateFromPurchase(purchase);
                    if(billingListener != null){
                        this.billingListener.onProductPurchasedResponse(billingResult,purchase);
                    }
                 } else {
                    // Mark purchases as pending or canceled.
                    setSkuStateFromPurchase(purchase);
                }
            }
        } else {
            Log.d(TAG, "Empty purchase list.");
        }
    }


    /**
     * Filters the queried list in place and hands the same list to onQueryPurchasedFinished, so
     * the caller's list object changes too; nothing is reported for a null or empty list.
     */
    public void processReOrderPurchaseList(BillingResult billingResult, List<Purchase> reOrderList) {

        if(null != reOrderList && reOrderList.size()>0){
            // Walks backwards so remove(i) never shifts an entry that is still to be visited;
            // since i is an int, remove takes it as an index.
            for(int i = reOrderList.size()-1;i >=0;i --) {
                final Purchase purchase = reOrderList.get(i);
                // Purchases that are not PURCHASED are skipped, so they stay in the list.
                if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                // The flag turns true at an auto-consume SKU; a later non-auto-consume SKU logs a
                // mixture, resets the flag to false and stops the scan.
                boolean containsNonConsumables = false;
                for (String sku : purchase.getSkus()) {
                    if (knownAutoConsumeSKUs.contains(sku)) {
                        containsNonConsumables = true;
                    } else if (containsNonConsumables) {
                        // At least one item is consumable and at least one is not, so the list is mixed.
                        Log.e(TAG, "Purchase cannot contain a mixture of consumable" +
                                "and non-consumable items: " + purchase.getSkus().toString());
                        containsNonConsumables = false;
                        break;
                    }
                }

                // Example: an acknowledged purchase of [sub1] keeps the flag false and is removed;
                // an acknowledged purchase of [coin1], with coin1 auto-consume, is kept; an
                // unacknowledged purchase is always kept.
                if (!containsNonConsumables && purchase.isAcknowledged()) {
                    reOrderList.remove(i);
                }
            }

            if(billingListener != null){
                this.billingListener.onQueryPurchasedFinished(billingResult,reOrderList);
            }
        }
    }

    /**
     * Needs SkuDetails cached by querySkuDetailsAsync; accountId is attached to the flow
     * parameters, and oldSkus is not read here.
     */
    public void launchBillingFlow(Activity activity,String skuid,String accountId,String... oldSkus) {
        SkuDetails skuDetails =skuDetailsMap.get(skuid);

        if (skuDetails != null) {
            BillingFlowParams params = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .setObfuscatedAccountId(accountId)
                    .build();
            // Returns once the flow is launched; the purchase result comes later through
            // onPurchasesUpdated.
            BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
            int responseCode = billingResult.getResponseCode();
            boolean isSuccess = (responseCode == BillingClient.BillingResponseCode.OK);
            if (isSuccess) {
                // The billing flow is in process, and the results will be delivered via
                // the PurchasesUpdatedListener#onPurchasesUpdated() callback.
                billingFlowInProcess = true;
            } else {
                // A launch that Play refuses is only logged; the listener is not told.
                Log.e(TAG, "Billing failed: + " + billingResult.getDebugMessage());
            }
        } else {
            Log.e(TAG, "SkuDetails not found for: " + skuid);
            // No cached details are reported as BILLING_UNAVAILABLE with a null purchase, the same
            // callback used for failed flows.
            BillingResult billingResult = BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
                    .build();
            billingListener.onPurchaseFailResponse(billingResult,null);
        }
    }
    /**
     * Purchases updated listener from Play Billing service.
     */
    @Override
    public void onPurchasesUpdated(
            BillingResult billingResult,
            @Nullable List<Purchase> purchaseList) {
        int responseCode = billingResult.getResponseCode();

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK: {
                if (purchaseList != null) {
                    // This branch returns here, before the reset at the end of the method, so
                    // billingFlowInProcess keeps its value on this path.
                    processPurchaseList(billingResult,purchaseList, null);
                    return;
                } else {
                    // An OK result without a list produces no listener callback, but it still
                    // reaches the reset below.
                    Log.d(TAG, "Null Purchase List Returned from OK response!");
                }
                break;
            }

            // User cancel, already owned, developer error and every other non-OK code each end in
            // onPurchaseFailResponse with a null purchase.
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");

                if(billingListener != null){
                    this.billingListener.onPurchaseFailResponse(billingResult,null);
                }
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                if(billingListener != null){
                    this.billingListener.onPurchaseFailResponse(billingResult,null);
                }
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(
                        TAG,
                        "onPurchasesUpdated: " +
                                "Developer error means that Google Play " +
                                "does not recognize the configuration. If you are just getting started, " +
                                "make sure you have configured the application correctly in the " +
                                "Google Play Console. The SKU product ID must match and the APK you " +
                                "are using must be signed with release keys."
                );

                if(billingListener != null){
                    this.billingListener.onPurchaseFailResponse(billingResult,null);
                }
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ERROR:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
            default:
                if(billingListener != null){
                    this.billingListener.onPurchaseFailResponse(billingResult,null);
                }
                Log.d(TAG, "BillingResult [" + billingResult.getResponseCode() + "]: " + billingResult.getDebugMessage());
        }
        // Reached by every path except an OK result that carries a list.
        billingFlowInProcess = false;
    }
}
