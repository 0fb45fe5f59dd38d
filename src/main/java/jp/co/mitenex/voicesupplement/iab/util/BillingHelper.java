/*
 * Base class for store billing helpers. Subclasses supply setup, disposal, the purchase flow and
 * the raw JSON for owned items and catalogue entries. queryInventory parses that JSON into an
 * Inventory of Purchase and SkuDetails objects. The async overloads post the same query to the
 * main-thread handler and hand either the inventory or the error's result to a listener. A
 * subclass must set mSetupDone before any query can succeed.
 */
package jp.co.mitenex.voicesupplement.iab.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.AndroidException;
import android.util.Log;

import java.util.List;

import org.json.JSONException;

public abstract class BillingHelper {


	/**
	 * Only logDebug checks this flag; warnings and errors are always written.
	 */
	boolean mDebugLog = false;

	/**
	 * The tag is used by all three log methods and stays empty until enableDebugLogging sets it.
	 */
	String mDebugTag = "";

	/** The store's answers reach the listeners on the UI thread. */
	protected Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * queryInventory throws NOT_SET_UP while this is false.
	 */
	protected boolean mSetupDone = false;


	public abstract void dispose();

	public abstract void launchPurchaseFlow(Activity activity, String itemId, String itemName, int requestCode,
			OnIabPurchaseFinishedListener listener, String payload);

	/**
	 * Buys the SKU with no item name and no payload.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		launchPurchaseFlow(activity, sku, null, requestCode, listener, null);
	}

	public IInventory queryInventory(final boolean querySkuDetails, final List<String> moreSkus) throws BillingException {
		return queryInventory(querySkuDetails, moreSkus, null);
	}

	/**
	 * Owned purchases are read first, then catalogue entries for the owned SKUs, then for each
	 * extra list in order. A SKU that appears in several lists is requested from getSkuData once
	 * per list.
	 */
	public IInventory queryInventory(boolean querySkuDetails, List<String> moreSkus1, List<String> moreSkus2) throws BillingException {
		if (!mSetupDone) {
			throw new IabException(new Result(Result.NOT_SET_UP, "Billing is not set up."));
		}
		final Inventory inventory = new Inventory();
		try {
			for (String json : getPurchaseData()) {
				inventory.addPurchase(new Purchase(json));
			}
			// When false, both extra SKU lists are ignored and only purchases are returned.
			if (querySkuDetails) {
				addSkuDetails(inventory, inventory.getAllOwnedSkus());
				addSkuDetails(inventory, moreSkus1);
				addSkuDetails(inventory, moreSkus2);
			}
		} catch (JSONException e) {
			// A parse failure from any Purchase or SkuDetails discards the partly filled inventory
			// and becomes BAD_RESPONSE.
			throw new IabException(new Result(Result.BAD_RESPONSE, "Could not read the store's answer."), e);
		}
		return inventory;
	}

	/**
	 * Adds the store's catalogue entry of each SKU; null adds nothing.
	 */
	private void addSkuDetails(final Inventory inventory, final List<String> skus) throws JSONException {
		if (skus != null) {
			for (String sku : skus) {
				inventory.addSkuDetails(new SkuDetails(getSkuData(sku)));
			}
		}
	}

	/** The store's answer: one JSON document per owned item. */
	protected abstract List<String> getPurchaseData();

	/** The store's catalogue entry of the SKU, as JSON. */
	protected abstract String getSkuData(String sku);

	/**
	 * The Runnable runs on the main looper, so the query itself runs on the UI thread, and this
	 * call returns before the query starts.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				// Stays OK unless the query throws. On failure the inventory stays null and the
				// exception's result replaces this one.
				IResult result = new Result(Result.OK, "Inventory refresh successful.");
				IInventory inventory = null;
				try {
					// Only one extra list is passed, so the second list is null.
					inventory = queryInventory(querySkuDetails, moreSkus);
				} catch (BillingException e) {
					result = e.getResult();
				}
				try {
					// The listener must handle a null inventory whenever the result is a failure.
					listener.onQueryInventoryFinished(result, inventory);
				} catch (AndroidException e) {
					// An AndroidException from the listener is only logged and does not propagate.
					logError("Inventory listener failed: " + e);
				}
			}
		});
	}


	/**
	 * Queries catalogue details for the owned SKUs only.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		logDebug("-------- queryInventoryAsync 0-------");
		queryInventoryAsync(true, null, listener);
	}

	public void queryInventoryAsync(final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		logDebug("-------- queryInventoryAsync 1-------");
		queryInventoryAsync(true, moreSkus, listener);
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
		logDebug("-------- queryInventoryAsync 2-------");
		queryInventoryAsync(querySkuDetails, null, listener);
	}

	public abstract void startSetup(OnIabSetupFinishedListener listener);

	public void enableDebugLogging(final boolean enable, final String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	/**
	 * Keeps the current tag, which is empty unless set earlier.
	 */
	public void enableDebugLogging(final boolean enable) {
		mDebugLog = enable;
	}

	protected void logDebug(final String msg) {
		if (mDebugLog) {
			Log.d(mDebugTag, msg);
		}
	}

	protected void logError(final String msg) {
		// Written even when debug logging is off.
		Log.e(mDebugTag, "In-app billing error: " + msg);
	}

	protected void logWarn(final String msg) {
		Log.w(mDebugTag, "In-app billing warning: " + msg);
	}

}
