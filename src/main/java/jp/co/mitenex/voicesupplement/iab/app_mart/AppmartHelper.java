package jp.co.mitenex.voicesupplement.iab.app_mart;

import android.app.Activity;

import jp.app_mart.billing.AppmartService;

import org.json.JSONException;

import java.util.List;

import jp.co.mitenex.voicesupplement.iab.util.BillingHelper;
import jp.co.mitenex.voicesupplement.iab.util.OnIabPurchaseFinishedListener;
import jp.co.mitenex.voicesupplement.iab.util.OnIabSetupFinishedListener;
import jp.co.mitenex.voicesupplement.iab.util.Purchase;
import jp.co.mitenex.voicesupplement.iab.util.Result;

/**
 * Appmart billing through the Appmart store app's billing service. Listeners are called on the UI
 * thread; a purchase is answered by the service itself, not through an activity result.
 */
public class AppmartHelper extends BillingHelper {


	String mDeveloperId;

	String mLicenseId;

	String mAppKey;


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
		// Posted, so the listener is called later through mHandler, never inside startSetup.
		mHandler.post(new Runnable() {
			public void run() {
				// If the bind fails, later purchases answer NOT_SET_UP.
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
		// This does not check mSetupDone.
		return AppmartService.hasBought(sku);
	}

	@Override
	protected List<String> getPurchaseData() {
		return AppmartService.getPurchases();
	}

	@Override
	protected String getSkuData(final String sku) {
		return AppmartService.getSkuDetails(sku);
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
				// Null from the store means nothing was bought and is reported as a cancel.
				final String json = AppmartService.purchase(mLicenseId, itemId);
				if (json == null) {
					listener.onIabPurchaseFinished(new Result(Result.USER_CANCELED, "Purchase not completed."), null);
					return;
				}
				try {
					// If the store's answer cannot be parsed, BAD_RESPONSE is reported with no
					// purchase.
					listener.onIabPurchaseFinished(new Result(Result.OK, "Purchase successful."), new Purchase(json));
				} catch (JSONException e) {
					listener.onIabPurchaseFinished(new Result(Result.BAD_RESPONSE, "Could not read the store's answer."), null);
				}
			}
		});
	}

	@Override
	public void dispose() {
		// Drops posted setup and purchase runs that have not run yet, so no listener is called
		// after dispose.
		mHandler.removeCallbacksAndMessages(null);
		mSetupDone = false;
	}

}
