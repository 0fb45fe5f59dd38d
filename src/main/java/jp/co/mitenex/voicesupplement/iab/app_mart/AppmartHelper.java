package jp.co.mitenex.voicesupplement.iab.app_mart;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.AndroidException;

import jp.app_mart.billing.AppmartService;

import org.json.JSONException;

import java.util.List;

import jp.co.mitenex.voicesupplement.iab.util.BillingException;
import jp.co.mitenex.voicesupplement.iab.util.BillingHelper;
import jp.co.mitenex.voicesupplement.iab.util.IInventory;
import jp.co.mitenex.voicesupplement.iab.util.IResult;
import jp.co.mitenex.voicesupplement.iab.util.IabException;
import jp.co.mitenex.voicesupplement.iab.util.Inventory;
import jp.co.mitenex.voicesupplement.iab.util.OnIabPurchaseFinishedListener;
import jp.co.mitenex.voicesupplement.iab.util.OnIabSetupFinishedListener;
import jp.co.mitenex.voicesupplement.iab.util.Purchase;
import jp.co.mitenex.voicesupplement.iab.util.QueryInventoryFinishedListener;
import jp.co.mitenex.voicesupplement.iab.util.Result;
import jp.co.mitenex.voicesupplement.iab.util.SkuDetails;

/**
 * Appmart billing through the Appmart store app's billing service. Listeners are called on the UI
 * thread; a purchase is answered by the service itself, not through an activity result.
 */
public class AppmartHelper extends BillingHelper {


	String mDeveloperId;

	String mLicenseId;

	String mAppKey;

	Handler mHandler = new Handler(Looper.getMainLooper());

	boolean mSetupDone = false;


	/**
	 * The public key is for checking the store's signatures; the stand-in store signs nothing, so
	 * it is not kept.
	 */
	public AppmartHelper(final Activity activity, final String developerId, final String licenseId, final String publicKey,
			final String appKey) {
		mDeveloperId = developerId;
		mLicenseId = licenseId;
		mAppKey = appKey;
	}

	@Override
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				mSetupDone = AppmartService.bind(mDeveloperId, mAppKey);
				listener.onIabSetupFinished(mSetupDone ? new Result(Result.OK, "Setup successful.")
						: new Result(Result.BILLING_UNAVAILABLE, "Appmart service unavailable."));
			}
		});
	}

	/**
	 * Asks the store itself, so it answers before any inventory query.
	 */
	public boolean appmartHasAlreadyBought(final String sku) {
		return AppmartService.hasBought(sku);
	}

	@Override
	public IInventory queryInventory(final boolean querySkuDetails, final List<String> moreSkus1, final List<String> moreSkus2) throws BillingException {
		if (!mSetupDone) {
			throw new IabException(new Result(Result.NOT_SET_UP, "Billing is not set up."));
		}
		final Inventory inventory = new Inventory();
		try {
			for (String json : AppmartService.getPurchases()) {
				inventory.addPurchase(new Purchase(json));
			}
			if (querySkuDetails) {
				addSkuDetails(inventory, inventory.getAllOwnedSkus());
				addSkuDetails(inventory, moreSkus1);
				addSkuDetails(inventory, moreSkus2);
			}
		} catch (JSONException e) {
			throw new IabException(new Result(Result.BAD_RESPONSE, "Could not read the store's answer."), e);
		}
		return inventory;
	}

	/**
	 * Adds the store's catalogue entry of each SKU; null adds nothing.
	 */
	void addSkuDetails(final Inventory inventory, final List<String> skus) throws JSONException {
		if (skus != null) {
			for (String sku : skus) {
				inventory.addSkuDetails(new SkuDetails(AppmartService.getSkuDetails(sku)));
			}
		}
	}

	@Override
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				IResult result = new Result(Result.OK, "Inventory refresh successful.");
				IInventory inventory = null;
				try {
					inventory = queryInventory(querySkuDetails, moreSkus);
				} catch (BillingException e) {
					result = e.getResult();
				}
				try {
					listener.onQueryInventoryFinished(result, inventory);
				} catch (AndroidException e) {
					logError("Inventory listener failed: " + e);
				}
			}
		});
	}

	@Override
	public void launchPurchaseFlow(final Activity activity, final String itemId, final String itemName, final int requestCode,
			final OnIabPurchaseFinishedListener listener, final String payload) {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mSetupDone) {
					listener.onIabPurchaseFinished(new Result(Result.NOT_SET_UP, "Billing is not set up."), null);
					return;
				}
				final String json = AppmartService.purchase(mLicenseId, itemId);
				if (json == null) {
					listener.onIabPurchaseFinished(new Result(Result.USER_CANCELED, "Purchase not completed."), null);
					return;
				}
				try {
					listener.onIabPurchaseFinished(new Result(Result.OK, "Purchase successful."), new Purchase(json));
				} catch (JSONException e) {
					listener.onIabPurchaseFinished(new Result(Result.BAD_RESPONSE, "Could not read the store's answer."), null);
				}
			}
		});
	}

	@Override
	public void dispose() {
		mHandler.removeCallbacksAndMessages(null);
		mSetupDone = false;
	}

}
