/*
 * Stand-in for the Google Play store app's in-app billing service, which the app reaches to ask
 * whether billing works, what the user owns, what items cost, and for the intent that opens the
 * store's purchase screen (PurchaseActivity here). It answers as for an UNPAID user: nothing is
 * owned and a purchase ends canceled. Only a test's own call (setOwned, allowNextPurchase) marks a
 * SKU owned or lets a purchase through.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingService {

	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;

	/** Extra of the buy intent: the SKU to buy. */
	public static final String EXTRA_SKU = "sku";
	/** Extras of the purchase screen's answer: the response code and, when bought, the purchase JSON. */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String PURCHASE_DATA = "PURCHASE_DATA";

	/** The store's catalogue price of every item, in yen. */
	static final int PRICE_YEN = 100;

	static boolean sAvailable = true;
	static final Map<String, String> sOwned = new HashMap<String, String>();
	static final Set<String> sAllowed = new HashSet<String>();
	static int sOrderCount = 0;

	/** For tests only: makes billing unavailable (false) or available again. */
	public static synchronized void setAvailable(boolean available) {
		sAvailable = available;
	}

	/** For tests only: marks the SKU as owned by the user. */
	public static synchronized void setOwned(String sku) {
		sOwned.put(sku, purchaseJson(sku));
	}

	/** For tests only: lets the next purchase of the SKU go through (and the SKU be owned). */
	public static synchronized void allowNextPurchase(String sku) {
		sAllowed.add(sku);
	}

	/** For tests only: back to the unpaid user with billing available. */
	public static synchronized void reset() {
		sAvailable = true;
		sOwned.clear();
		sAllowed.clear();
	}

	public static synchronized int isBillingSupported(String packageName) {
		return sAvailable ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	/** The purchase JSON of every SKU the user owns. */
	public static synchronized List<String> getPurchases(String packageName) {
		return new ArrayList<String>(sOwned.values());
	}

	/** The catalogue entry of the SKU as JSON. */
	public static String getSkuDetails(String packageName, String sku) {
		Map<String, Object> details = new HashMap<String, Object>();
		details.put("type", "inapp");
		details.put("productId", sku);
		details.put("price", "¥" + PRICE_YEN);
		details.put("currency", "JPY");
		details.put("amount", PRICE_YEN);
		details.put("title", sku);
		details.put("description", sku);
		return new JSONObject(details).toString();
	}

	/** The intent that opens the store's purchase screen for the SKU; start it for result. */
	public static Intent getBuyIntent(String packageName, String sku) {
		return new Intent().setClassName(packageName, PurchaseActivity.class.getName()).putExtra(EXTRA_SKU, sku);
	}

	/**
	 * The purchase screen's answer: fills data and returns the activity result code. Canceled
	 * unless a test allowed this SKU's purchase.
	 */
	public static synchronized int purchase(String sku, Intent data) {
		if (!sAllowed.remove(sku)) {
			data.putExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
			return Activity.RESULT_CANCELED;
		}
		sOwned.put(sku, purchaseJson(sku));
		data.putExtra(RESPONSE_CODE, RESULT_OK);
		data.putExtra(PURCHASE_DATA, sOwned.get(sku));
		return Activity.RESULT_OK;
	}

	static String purchaseJson(String sku) {
		Map<String, Object> purchase = new HashMap<String, Object>();
		purchase.put("type", "inapp");
		purchase.put("productId", sku);
		purchase.put("orderId", "order." + (++sOrderCount));
		purchase.put("purchaseTime", System.currentTimeMillis());
		return new JSONObject(purchase).toString();
	}
}
