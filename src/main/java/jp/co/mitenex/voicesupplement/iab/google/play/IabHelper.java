package jp.co.mitenex.voicesupplement.iab.google.play;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.BillingService;

import org.json.JSONException;

import java.util.List;

import jp.co.mitenex.voicesupplement.iab.util.BillingHelper;
import jp.co.mitenex.voicesupplement.iab.util.IPurchase;
import jp.co.mitenex.voicesupplement.iab.util.OnIabPurchaseFinishedListener;
import jp.co.mitenex.voicesupplement.iab.util.OnIabSetupFinishedListener;
import jp.co.mitenex.voicesupplement.iab.util.Purchase;
import jp.co.mitenex.voicesupplement.iab.util.Result;

/**
 * Google Play billing through the store app's billing service. Listeners are called on the UI
 * thread; a purchase opens the store's purchase screen for result, and its answer comes back
 * through the activity's onActivityResult, which hands it to handleActivityResult.
 */
public class IabHelper extends BillingHelper {


	String mPackageName;

	int mRequestCode;

	OnIabPurchaseFinishedListener mPurchaseListener;


	/**
	 * The key is the app's public key for checking the store's signatures; the stand-in store
	 * signs nothing, so it is not kept.
	 */
	public IabHelper(final Activity activity, final String key) {
		// Only the package name is kept from the activity.
		mPackageName = activity.getPackageName();
	}

	@Override
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				final int response = BillingService.isBillingSupported(mPackageName);
				// Any code other than OK reaches the listener unchanged.
				mSetupDone = response == Result.OK;
				listener.onIabSetupFinished(new Result(response, mSetupDone ? "Setup successful." : "Billing unavailable."));
			}
		});
	}

	@Override
	protected List<String> getPurchaseData() {
		return BillingService.getPurchases(mPackageName);
	}

	@Override
	protected String getSkuData(final String sku) {
		return BillingService.getSkuDetails(mPackageName, sku);
	}

	@Override
	public void launchPurchaseFlow(final Activity activity, final String itemId, final String itemName, final int requestCode,
			final OnIabPurchaseFinishedListener listener, final String payload) {
		// Checked at once, not posted, so here the listener runs inside this call.
		if (!mSetupDone) {
			listener.onIabPurchaseFinished(new Result(Result.NOT_SET_UP, "Billing is not set up."), null);
			return;
		}
		// Only one flow is remembered; a second launch replaces the first one's listener, which is
		// then never told.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		activity.startActivityForResult(BillingService.getBuyIntent(mPackageName, itemId), requestCode);
	}

	/**
	 * Reads the purchase screen's answer to the purchase flow started with this request code and
	 * tells that flow's listener; false when the result is not for this helper.
	 */
	public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Also false once the listener has had its answer, since it is cleared below.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		final OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the call, so a repeated result for the same code is ignored.
		mPurchaseListener = null;
		// No intent counts as a cancel; an intent without a code counts as a bad response.
		int response = data == null ? Result.USER_CANCELED : data.getIntExtra(BillingService.RESPONSE_CODE, Result.BAD_RESPONSE);
		// An OK code without RESULT_OK is taken as a cancel.
		if (resultCode != Activity.RESULT_OK && response == Result.OK) {
			response = Result.USER_CANCELED;
		}
		IPurchase purchase = null;
		if (response == Result.OK) {
			try {
				// data is not null here, since a null intent never gives OK. Unreadable purchase
				// data becomes BAD_RESPONSE.
				purchase = new Purchase(data.getStringExtra(BillingService.PURCHASE_DATA));
			} catch (JSONException e) {
				response = Result.BAD_RESPONSE;
			}
		}
		listener.onIabPurchaseFinished(new Result(response, purchase != null ? "Purchase successful." : "Purchase not completed."), purchase);
		return true;
	}

	@Override
	public void dispose() {
		mHandler.removeCallbacksAndMessages(null);
		mSetupDone = false;
		mPurchaseListener = null;
	}

}
