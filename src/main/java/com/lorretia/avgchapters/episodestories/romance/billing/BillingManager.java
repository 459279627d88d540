/*
 * Bridges static entry points to an in-app billing data source and turns that source's callbacks
 * into string messages sent to the "PurchaseAndroidClient" object through
 * UnityPlayerActivity.self. Each static AN_ method forwards to one lazily created instance.
 * connect must run first, because the instance methods do nothing until it has stored a
 * BillingDataSource. That source reports back through the BillingListener overrides here. Purchase
 * records are flattened into delimited strings ("|" for purchase lists, "_###_" for single
 * purchases, "#" for product details) that the receiver has to split.
 */
package com.lorretia.avgchapters.episodestories.romance.billing;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.lorretia.avgchapters.episodestories.romance.UnityPlayerActivity;

import java.util.List;

/**
 * Listener side: every callback except onProductPurchasedResponse, onConsumeFinished and
 * onCanCreateOrder returns early when UnityPlayerActivity.self is null, since there would be
 * nowhere to send the message.
 */
public class BillingManager implements BillingListener {

	private static BillingManager _instance;
	// Debug Tag
	private static final String TAG = "BillingManager";
	private BillingDataSource mBillingDataSource;
	/**
	 * One shared instance keeps the data source stored by connect, so later static calls reach the
	 * same connection.
	 */
	public static BillingManager GetInstance() {
		if (_instance == null) {
			_instance = new BillingManager();
		}
		return _instance;
	}
	public static void AN_Connect(String[] SKUs,String[] SUBSKUs,String[] OneTimeProducts) {
		Log.v(TAG, "谷歌充值:" + "AN_Connect " );
		BillingManager.GetInstance().connect(UnityPlayerActivity.self,SKUs,SUBSKUs,OneTimeProducts);
	}
	public static void AN_Purchase(String SKU ,String developerPayload) {
		Log.v(TAG, "谷歌充值:" + "AN_Purchase SKU="+SKU +" ,developerPayload ="+developerPayload);
		BillingManager.GetInstance().purchase(UnityPlayerActivity.self,SKU,developerPayload);
	}
	public static void AN_Consume(String SKU) {
		Log.v(TAG, "谷歌充值:" + "AN_Consume SKU="+SKU );
		BillingManager.GetInstance().consume(SKU);
	}
	public static void AN_QueryPurchases(String SKU ,boolean isSubs) {
		Log.v(TAG, "谷歌充值:" + "AN_QueryPurchases SKU="+SKU +" ,isSubs ="+isSubs);
		BillingManager.GetInstance().queryPurchases(SKU,isSubs);
	}
	public static void AN_RecheckSubs(String SKU ,String type) {
		Log.v(TAG, "谷歌充值:" + "AN_RecheckSubs SKU="+SKU +" ,type ="+type);
		BillingManager.GetInstance().recheckSubs(SKU,type);
	}
	public static void AN_RestoreSubs(String SKU ,String type) {
		Log.v(TAG, "谷歌充值:" + "AN_RestoreSubs SKU="+SKU +" ,type ="+type);
		BillingManager.GetInstance().restoreSubs(SKU,type);
	}
	/**
	 * Until this runs, mBillingDataSource is null: isConnected returns false and purchase,
	 * queryPurchases, consume, recheckSubs and restoreSubs return without doing anything. The
	 * BillingManager passes itself as the listener.
	 */
	public	void connect(UnityPlayerActivity context, String[] SKUs, String[] SUBSKUs, String[] OneTimeProducts) {
		mBillingDataSource = BillingDataSource.getInstance(context,SKUs,SUBSKUs,OneTimeProducts,this);
	}

	public boolean isConnected() {
		if(mBillingDataSource == null)
		{
			return false;
		}
		return mBillingDataSource.isConnected();
	}

	public void purchase( UnityPlayerActivity context , String SKU , String developerPayload) {
		if(mBillingDataSource == null)
		{
			return;
		}
		mBillingDataSource.launchBillingFlow( context , SKU ,developerPayload);
	}
	/**
	 * isSubs only selects the SUBS or INAPP product type; orderId is passed through unchanged.
	 */
	public void queryPurchases(String orderId, boolean isSubs)
	{
		if(mBillingDataSource == null)
		{
			return;
		}
		if (isSubs) {
			mBillingDataSource.queryPurchases(BillingClient.SkuType.SUBS,orderId);
		} else {
			mBillingDataSource.queryPurchases(BillingClient.SkuType.INAPP,orderId);
		}
	}

	public void consume(String orderId) {
		if (mBillingDataSource == null) {
			return;
		}
		mBillingDataSource.consume(orderId);
	}
	/**
	 * recheckSubs and restoreSubs make the same call. Only the type string differs, and
	 * onQuerySubsPurchasedFinished branches on the type it receives.
	 */
	public void recheckSubs(String orderId, String type) {
		if (mBillingDataSource == null) {
			return;
		}
		mBillingDataSource.queryPurchasesSubsByRe(orderId, type);
	}
	public void restoreSubs(String orderId, String type) {
		if (mBillingDataSource == null) {
			return;
		}
		mBillingDataSource.queryPurchasesSubsByRe(orderId, type);
	}

	/**
	 * Always sends "0", whatever response code the result holds.
	 */
	@Override
	public void onBillingSetupFinished(BillingResult result) {
		if(UnityPlayerActivity.self == null)
		{
			return;
		}
		UnityPlayerActivity.self.sendUnityMessage(	"PurchaseAndroidClient","OnBillingSetupFinished","0");
	}

	@Override
	public void onBillingServiceDisconnected() {
		if(UnityPlayerActivity.self == null)
		{
			return;
		}
		UnityPlayerActivity.self.sendUnityMessage(	"PurchaseAndroidClient","onBillingServiceDisconnected","0");
	}

	@Override
	public void onQueryDetailsResponse(List<SkuDetails> details, int code) {
		if (UnityPlayerActivity.self == null) {
			return;
		}
		// Message is the response code plus one line per product. For example, code 0 with one
		// product gives "0:\ngems_100#$0.99#USD\n".
		StringBuilder info = new StringBuilder();
		info.append(code + ":\n");
		for (SkuDetails detail : details) {
			info.append(String.format("%s#%s#%s", detail.getSku(), detail.getPrice(), detail.getPriceCurrencyCode()));
			info.append("\n");
			
		}
		Log.d(TAG, "谷歌充值:onQuerySuccess:" + info);
		UnityPlayerActivity.self.sendUnityMessage("PurchaseAndroidClient", "OnProductDetailsReceive", info.toString());
	}

	@Override
	public void onPurchaseFailResponse(BillingResult result, Purchase purchase) {
		if (UnityPlayerActivity.self == null) {
			return;
		}
		Log.e(TAG, "谷歌充值:onFail: BillingManager, responseCode = " + result.getResponseCode());
		UnityPlayerActivity.self.sendUnityMessage("PurchaseAndroidClient", "GoogleBillingFailed", Integer.toString(result.getResponseCode()));
	}
	/**
	 * Only purchases with a non-empty account identifier are forwarded, tagged "Normal". Others
	 * are only logged, so no message reaches the receiver for them.
	 */
	@Override
	public void onProductPurchasedResponse(BillingResult result, Purchase purchase) {
		if(purchase.getAccountIdentifiers() != null && purchase.getAccountIdentifiers().getObfuscatedAccountId() != null && !purchase.getAccountIdentifiers().getObfuscatedAccountId().isEmpty())
		{
			sendPurchaseToServer(purchase, "Normal");
		}
		else{
			Log.v(TAG, "谷歌充值:无中心订单号");
		}
	}
	
	@Override
	public void onConsumeFinished(BillingResult result, Purchase purchase) {
		Log.d(TAG, "谷歌充值: onConsumeFinished result =" + result.getResponseCode() +" ,message ="+result.getDebugMessage());
		// Nothing is sent unless consumption succeeded. The purchase's first SKU tells the
		// receiver which item was consumed.
		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			if (UnityPlayerActivity.self != null) {
				UnityPlayerActivity.self.sendUnityMessage("PurchaseAndroidClient", "OnConsumeFinishedCallBack",purchase.getSkus().get(0));
			}
		}
	}

	@Override
	public void onQueryPurchasedFinished(BillingResult result, List<Purchase> purchases) {
		if(UnityPlayerActivity.self == null)
		{
			return;
		}
		// On OK with a null or empty list, nothing is sent at all.
		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			if(purchases != null && purchases.size() > 0)
			{
				// Each purchase contributes nine "|"-separated fields: SKU, package, account id,
				// order id, state, token, signature, time and JSON. Purchases are joined by one
				// more "|", so the receiver splits the whole string and reads it in groups of
				// nine.
				StringBuilder info = new StringBuilder();
				boolean firstTime = true;
				for(Purchase purchase :purchases)
				{
					if(!firstTime) {
						info.append("|");
					}
					info.append(purchase.getSkus().get(0));
					info.append("|");
					info.append(purchase.getPackageName());
					info.append("|");
					if(purchase.getAccountIdentifiers() != null && purchase.getAccountIdentifiers().getObfuscatedAccountId() != null && !purchase.getAccountIdentifiers().getObfuscatedAccountId().isEmpty())
					{
						info.append(purchase.getAccountIdentifiers().getObfuscatedAccountId());
					}
					else
					{
						// An empty field keeps the count at nine when there is no account
						// identifier.
						info.append("");
					}
					info.append("|");
					info.append(purchase.getOrderId());
					info.append("|");
					info.append(purchase.getPurchaseState());
					info.append("|");
					info.append(purchase.getPurchaseToken());
					info.append("|");
					info.append(purchase.getSignature());
					info.append("|");
					info.append(purchase.getPurchaseTime());
					info.append("|");
					info.append(purchase.getOriginalJson());
					firstTime = false;
				}
				UnityPlayerActivity.self.sendUnityMessage("PurchaseAndroidClient", "OnQueryPurchasedFinished", info.toString());

			}
		} else {
			Log.d(TAG, "谷歌充值:queryPurchasesSubs failed");
			// A failed query is reported under RecheckSubsResult with an empty payload.
			UnityPlayerActivity.self.sendUnityMessage("PurchaseAndroidClient", "RecheckSubsResult", "");
		}
	}

	@Override
	public void onQuerySubsPurchasedFinished(BillingResult result, List<Purchase> purchases,String orderid , String type) {
		if (UnityPlayerActivity.self == null) {
			return;
		}
		Log.d(TAG, "谷歌充值:onQuerySubsPurchasedFinished result =" + result.getResponseCode()+" ,size="+purchases.size() +" ,type="+type);
		if (purchases.size() > 0) {
			for (Purchase purchase : purchases)
			{
				// The orderid argument is compared with the purchase's first SKU. When the list is
				// non-empty but nothing matches, no message is sent.
				if(purchase.getSkus().get(0).equals(orderid))
				{
					String centerNo = purchase.getAccountIdentifiers().getObfuscatedAccountId();
					Log.d(TAG, "RecheckSubs type: " + type);
					// "RetrySub" resends through sendPurchaseToServer, and "RestoreSub" sends only
					// the original JSON. Any other type sends the same "_###_" record as
					// sendPurchaseToServer, carrying that type.
					if(type.equals("RetrySub"))
					{
						sendPurchaseToServer( purchase, type);
					}
					else if(type.equals("RestoreSub"))
					{
						Log.d(TAG, "谷歌充值:queryPurchasesSubs getDeveloperPayload: " + centerNo);
						String originalJson = purchase.getOriginalJson();
						UnityPlayerActivity.self.sendUnityMessage(	"PurchaseAndroidClient","OnRestoreTransaction",originalJson);
					}
					else{
						Log.d(TAG, "谷歌充值:queryPurchasesSubs getDeveloperPayload: " + centerNo);
						String info = UnityPlayerActivity.self.getApplication().getPackageName() + "_###_" + purchase.getOriginalJson() + "_###_" + purchase.getSignature() + "_###_" + centerNo+ "_###_"+purchase.getSkus().get(0)+"_###_"+type;
						UnityPlayerActivity.self.sendUnityMessage(	"PurchaseAndroidClient","GoogleBillingResult",info);
					}
					
				}
			}
		} else {
			// An empty list echoes the type back under RecheckSubsResult.
			UnityPlayerActivity.self.sendUnityMessage("PurchaseAndroidClient", "RecheckSubsResult",type);
		}
	}

	@Override
	public void onCanCreateOrder(BillingResult result, List<Purchase> purchases , String orderid) {
		// A non-OK result is dropped silently.
		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			Log.d(TAG, "谷歌充值:onCanCreateOrder SKU =" + orderid);
			UnityPlayerActivity.self.sendUnityMessage("PurchaseAndroidClient", "OnCanCreateOrder", orderid);
		}
	}

	/**
	 * Builds "package_###_json_###_signature_###_accountId_###_sku_###_type" and sends it as
	 * GoogleBillingResult. The type is "Normal" for new purchases and "RetrySub" for rechecks.
	 */
	public void sendPurchaseToServer( Purchase purchase ,String type) {
		if (UnityPlayerActivity.self == null) {
			return;
		}
		Log.d(TAG, "谷歌充值:centerNo: " + purchase.getAccountIdentifiers().getObfuscatedAccountId());
		String info = UnityPlayerActivity.self.getApplication().getPackageName() + "_###_" + purchase.getOriginalJson() + "_###_" + purchase.getSignature() + "_###_" + purchase.getAccountIdentifiers().getObfuscatedAccountId()+ "_###_"+purchase.getSkus().get(0) + "_###_"+type;
		UnityPlayerActivity.self.sendUnityMessage(	"PurchaseAndroidClient","GoogleBillingResult",info);
	}







}
