/*
 * Robolectric tests for BillingManager's static AN_ calls, which go through the BillingDataSource
 * singleton to a BillingClient preloaded with holdSkuDetails, holdPurchase and deliverOnNextFlow.
 * reset() clears both singletons and that store before each test. connect() then launches an
 * activity, passes the in-app, subscription and auto-consume SKU lists, and idles until setup
 * finishes. Results are read as the messages sent to PurchaseAndroidClient. after() clears the log
 * first, so each assertion sees only what one call produced. The helpers at the end build the
 * purchase JSON and the exact strings the manager must emit.
 */
package com.lorretia.avgchapters.episodestories.romance.billing;

import static com.android.billingclient.api.BillingClient.SkuType.INAPP;
import static com.android.billingclient.api.BillingClient.SkuType.SUBS;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.lorretia.avgchapters.episodestories.romance.AppStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private static final String TO = "PurchaseAndroidClient.";
    /**
     * The app puts this package name at the head of each GoogleBillingResult, not the "pkg" inside
     * the purchase JSON.
     */
    private static final String PKG = "com.lorretia.avgchapters.episodestories.romance";

    @Before
    public void reset() throws Exception {
        AppStart.setStatic(BillingDataSource.class, "sInstance", null);
        AppStart.setStatic(BillingManager.class, "_instance", null);
        BillingClient.clearStore();
    }

    /**
     * Setup reports code 0. Next comes one details message per type, indexed 0 for in-app and 1
     * for subscriptions, each line sku#price#currency. Last comes the unacknowledged owned
     * purchase as nine fields.
     */
    @Test
    public void connectSendsSetupDetailsAndOwnedPurchases() throws Exception {
        details(INAPP, "gems", "$0.99");
        details(SUBS, "vip", "$4.99");
        hold(INAPP, "gems", false, "acc");
        connect();
        assertEquals(List.of("OnBillingSetupFinished: 0", "OnProductDetailsReceive: 0:\ngems#$0.99#USD\n",
                "OnProductDetailsReceive: 1:\nvip#$4.99#USD\n",
                "OnQueryPurchasedFinished: " + fields("gems", false, "acc")), sent());
    }

    /**
     * Acknowledged in-app purchases are dropped unless auto-consumed, so gems stays and coins
     * goes. Subscriptions keep only unacknowledged purchases, so vip and gold stay and silver
     * goes. Kept purchases of one type share one message joined by "|", and a null account becomes
     * an empty field.
     */
    @Test
    public void ownedPurchasesDropAcknowledgedUnlessAutoConsumeAndKeepNineFields() throws Exception {
        hold(INAPP, "gems", true, "acc");
        hold(INAPP, "coins", true, "acc");
        hold(SUBS, "vip", false, null);
        hold(SUBS, "gold", false, "acc");
        hold(SUBS, "silver", true, "acc");
        connect();
        assertEquals(List.of("OnBillingSetupFinished: 0", "OnQueryPurchasedFinished: " + fields("gems", true, "acc"),
                "OnQueryPurchasedFinished: " + fields("vip", false, null) + "|" + fields("gold", false, "acc")), sent());
    }

    /**
     * Eleven failed setups each report a disconnect. Their retries fall at 1, 2, 4 … 512 s and 900
     * s from now, shown by cumulative waits of 1 s, 2 s, 899 s and 900 s giving counts 1, 2, 10
     * and 11.
     */
    @Test
    public void failedSetupReportsDisconnectAndRetriesFrom1sDoublingTo15Min() {
        connect();
        BillingDataSource source = BillingDataSource.getInstance(null, null, null, null, null);
        BillingResult failed = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build();
        // Drops the first setup's message so the counts start from zero.
        ShadowLog.clear();
        for (int i = 0; i < 11; i++) {
            source.onBillingSetupFinished(failed);
        }
        assertEquals(Collections.nCopies(11, "onBillingServiceDisconnected: 0"), sent());
        // retries at 1, 2, 4 ... 512 s, then 900 s; a finished setup starts again at 1 s
        assertEquals(0, setupsAfter(999));
        assertEquals(1, setupsAfter(1));
        assertEquals(2, setupsAfter(1_000));
        assertEquals(10, setupsAfter(897_000));
        assertEquals(11, setupsAfter(1_000));
        // One second after this failure the twelfth setup arrives, rather than a doubled wait.
        source.onBillingSetupFinished(failed);
        assertEquals(12, setupsAfter(1_000));
    }

    /**
     * An unknown SKU fails with 3 before any flow starts. A known SKU whose flow returns no
     * purchase fails with 1.
     */
    @Test
    public void purchaseFailsWithoutDetailsEndsUnpaidOrSendsDeliveredPurchase() throws Exception {
        details(INAPP, "gems", "$0.99");
        connect();
        assertEquals(List.of("GoogleBillingFailed: 3"), after(() -> BillingManager.AN_Purchase("coins", "acc")));
        assertEquals(List.of("GoogleBillingFailed: 1"), after(() -> BillingManager.AN_Purchase("gems", "acc")));
        BillingClient.deliverOnNextFlow(INAPP, purchase("gems", false, null));
        // The reported JSON carries the account id passed to AN_Purchase, though the delivered
        // purchase had none, and the purchase type is Normal.
        assertEquals(List.of(result("gems", false, "Normal")), after(() -> BillingManager.AN_Purchase("gems", "acc")));
    }

    /**
     * An empty account id sends neither a result nor a failure, even though the flow delivers a
     * purchase.
     */
    @Test
    public void purchaseWithEmptyAccountIdSendsNothing() throws Exception {
        details(INAPP, "gems", "$0.99");
        connect();
        BillingClient.deliverOnNextFlow(INAPP, purchase("gems", false, null));
        assertEquals(List.of(), after(() -> BillingManager.AN_Purchase("gems", "")));
    }

    /**
     * Auto-consumed in-app gems is consumed and subscription vip is acknowledged; both report
     * OnConsumeFinishedCallBack. A SKU with no owned purchase reports nothing.
     */
    @Test
    public void consumeConsumesAutoConsumeInAppAndAcknowledgesSubscription() throws Exception {
        hold(INAPP, "gems", true, "acc");
        hold(SUBS, "vip", false, "acc");
        connect();
        assertEquals(List.of("OnConsumeFinishedCallBack: gems"), after(() -> BillingManager.AN_Consume("gems")));
        assertEquals(List.of("OnConsumeFinishedCallBack: vip"), after(() -> BillingManager.AN_Consume("vip")));
        assertEquals(List.of(), after(() -> BillingManager.AN_Consume("coins")));
    }

    /**
     * The second argument selects subscriptions. An owned match is sent as a result, and no match
     * permits a new order.
     */
    @Test
    public void queryPurchasesSendsOwnedPurchaseOrCanCreateOrder() throws Exception {
        hold(SUBS, "vip", false, "acc");
        connect();
        assertEquals(List.of(result("vip", false, "Normal")), after(() -> BillingManager.AN_QueryPurchases("vip", true)));
        assertEquals(List.of("OnCanCreateOrder: gems"), after(() -> BillingManager.AN_QueryPurchases("gems", false)));
    }

    /**
     * Acknowledgement hides only subscriptions. Acknowledged in-app gems is still reported, and
     * acknowledged vip permits a new order. Gems looked up as a subscription is not found because
     * it is held as in-app.
     */
    @Test
    public void queryPurchasesSkipsAcknowledgedSubscriptionOnlyAndSearchesTheAskedType() throws Exception {
        hold(INAPP, "gems", true, "acc");
        hold(SUBS, "vip", true, "acc");
        connect();
        assertEquals(List.of(result("gems", true, "Normal")), after(() -> BillingManager.AN_QueryPurchases("gems", false)));
        assertEquals(List.of("OnCanCreateOrder: vip"), after(() -> BillingManager.AN_QueryPurchases("vip", true)));
        assertEquals(List.of("OnCanCreateOrder: gems"), after(() -> BillingManager.AN_QueryPurchases("gems", true)));
    }

    /**
     * RecheckSubs echoes its type string in the result. RestoreSubs sends the purchase's original
     * JSON while one is owned, and RecheckSubsResult with its type once the store is cleared.
     */
    @Test
    public void recheckAndRestoreSubsAnswerByType() throws Exception {
        Purchase vip = hold(SUBS, "vip", false, "acc");
        connect();
        assertEquals(List.of(result("vip", false, "RetrySub")), after(() -> BillingManager.AN_RecheckSubs("vip", "RetrySub")));
        assertEquals(List.of("OnRestoreTransaction: " + vip.getOriginalJson()),
                after(() -> BillingManager.AN_RestoreSubs("vip", "RestoreSub")));
        assertEquals(List.of(result("vip", false, "Check")), after(() -> BillingManager.AN_RecheckSubs("vip", "Check")));
        BillingClient.clearStore();
        assertEquals(List.of("RecheckSubsResult: RestoreSub"), after(() -> BillingManager.AN_RestoreSubs("vip", "RestoreSub")));
    }

    /**
     * Without AN_Connect, none of these calls sends anything, even after idling.
     */
    @Test
    public void beforeConnectEveryOtherCallDoesNothing() {
        AppStart.launch(null);
        BillingManager.AN_Purchase("gems", "acc");
        BillingManager.AN_Consume("gems");
        BillingManager.AN_QueryPurchases("gems", false);
        BillingManager.AN_RecheckSubs("vip", "RetrySub");
        BillingManager.AN_RestoreSubs("vip", "RestoreSub");
        AppStart.idle();
        assertEquals(List.of(), sent());
    }

    /**
     * Gems is in both the in-app and auto-consume lists, which is why acknowledged gems is kept in
     * the owned-purchase test.
     */
    private static void connect() {
        AppStart.launch(null);
        BillingManager.AN_Connect(new String[] {"gems", "coins"}, new String[] {"vip"}, new String[] {"gems"});
        AppStart.idle();
    }

    private static List<String> sent() {
        List<String> sent = new ArrayList<>();
        for (String message : AppStart.unityMessages()) {
            if (message.startsWith(TO)) {
                sent.add(message.substring(TO.length()));
            }
        }
        return sent;
    }

    /**
     * Clearing first and idling after collects exactly the messages caused by call, including work
     * it posted to the main looper.
     */
    private static List<String> after(Runnable call) {
        ShadowLog.clear();
        call.run();
        AppStart.idle();
        return sent();
    }

    /**
     * Time accumulates across calls, and the count covers everything since the last
     * ShadowLog.clear(), so results are running totals.
     */
    private static int setupsAfter(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return Collections.frequency(sent(), "OnBillingSetupFinished: 0");
    }

    private static void details(String type, String sku, String price) throws Exception {
        BillingClient.holdSkuDetails(type, new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"" + type
                + "\",\"price\":\"" + price + "\",\"price_currency_code\":\"USD\"}"));
    }

    private static String json(String sku, boolean ack, String acc) {
        // Order id, token and signature derive from the SKU and purchaseTime is fixed at 5, so
        // fields() and result() rebuild the same values. A null account leaves the key out
        // entirely.
        return "{\"productId\":\"" + sku + "\",\"packageName\":\"pkg\",\"orderId\":\"o-" + sku + "\",\"purchaseToken\":\"t-"
                + sku + "\",\"purchaseTime\":5,\"acknowledged\":" + ack
                + (acc == null ? "" : ",\"obfuscatedAccountId\":\"" + acc + "\"") + "}";
    }

    private static Purchase purchase(String sku, boolean ack, String acc) throws Exception {
        return new Purchase(json(sku, ack, acc), "sig-" + sku);
    }

    private static Purchase hold(String type, String sku, boolean ack, String acc) throws Exception {
        Purchase purchase = purchase(sku, ack, acc);
        BillingClient.holdPurchase(type, purchase);
        return purchase;
    }

    /** The nine fields of an owned purchase: sku, package, account, order, state, token, signature, time, JSON. */
    private static String fields(String sku, boolean ack, String acc) {
        // State is always 1 here, and a null account becomes an empty field between separators.
        return sku + "|pkg|" + (acc == null ? "" : acc) + "|o-" + sku + "|1|t-" + sku + "|sig-" + sku + "|5|"
                + json(sku, ack, acc);
    }

    private static String result(String sku, boolean ack, String type) {
        // Package, JSON, signature, account, SKU and type are joined by _###_, and the JSON always
        // carries account "acc".
        return "GoogleBillingResult: " + PKG + "_###_" + json(sku, ack, "acc") + "_###_sig-" + sku + "_###_acc_###_" + sku
                + "_###_" + type;
    }
}
