/*
 * Stand-in for the Google Play store's purchase screen: opened for result by
 * BillingService.getBuyIntent, it answers at once with BillingService.purchase (canceled, unless a
 * test allowed the purchase) and closes, so the answer reaches the caller's onActivityResult.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent();
		setResult(BillingService.purchase(getIntent().getStringExtra(BillingService.EXTRA_SKU), data), data);
		finish();
	}
}
