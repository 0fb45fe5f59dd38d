/*
 * Stand-in for the Appmart store app's billing service, which the app binds with its developer
 * and app ids, asks what the user has bought and what items cost, and asks to run a purchase. It
 * answers as for an UNPAID user: nothing is bought and a purchase is not completed. Only a test's
 * own call (setOwned, allowNextPurchase) marks a SKU bought or lets a purchase through. The
 * stand-in serves the one app that binds it, so the ids are taken as given.
 */
package jp.app_mart.billing;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppmartService {

	/** The store's catalogue price of every item, in yen. */
	static final int PRICE_YEN = 100;

	static boolean sAvailable = true;
	static final Map<String, String> sOwned = new HashMap<String, String>();
	static final Set<String> sAllowed = new HashSet<String>();
	static int sOrderCount = 0;

	/** For tests only: makes the service refuse to bind (false), or bind again. */
	public static synchronized void setAvailable(boolean available) {
		sAvailable = available;
	}

	/** For tests only: marks the SKU as bought by the user. */
	public static synchronized void setOwned(String sku) {
		sOwned.put(sku, purchaseJson(sku));
	}

	/** For tests only: lets the next purchase of the SKU go through (and the SKU be bought). */
	public static synchronized void allowNextPurchase(String sku) {
		sAllowed.add(sku);
	}

	/** For tests only: back to the unpaid user with the service available. */
	public static synchronized void reset() {
		sAvailable = true;
		sOwned.clear();
		sAllowed.clear();
	}

	/** Whether the service could be bound. */
	public static synchronized boolean bind(String developerId, String appId) {
		return sAvailable;
	}

	public static synchronized boolean hasBought(String sku) {
		return sOwned.containsKey(sku);
	}

	/** The purchase JSON of every SKU the user bought. */
	public static synchronized List<String> getPurchases() {
		return new ArrayList<String>(sOwned.values());
	}

	/** The catalogue entry of the SKU as JSON. */
	public static String getSkuDetails(String sku) {
		Map<String, Object> details = new HashMap<String, Object>();
		details.put("type", "appmart");
		details.put("productId", sku);
		details.put("price", "¥" + PRICE_YEN);
		details.put("currency", "JPY");
		details.put("amount", PRICE_YEN);
		details.put("title", sku);
		details.put("description", sku);
		return new JSONObject(details).toString();
	}

	/**
	 * Runs a purchase: the purchase JSON when it went through, null when not completed (unless a
	 * test allowed this SKU's purchase).
	 */
	public static synchronized String purchase(String licenseId, String sku) {
		if (!sAllowed.remove(sku)) {
			return null;
		}
		sOwned.put(sku, purchaseJson(sku));
		return sOwned.get(sku);
	}

	static String purchaseJson(String sku) {
		Map<String, Object> purchase = new HashMap<String, Object>();
		purchase.put("type", "appmart");
		purchase.put("productId", sku);
		purchase.put("orderId", "appmart." + (++sOrderCount));
		purchase.put("purchaseTime", System.currentTimeMillis());
		return new JSONObject(purchase).toString();
	}
}
