/*
 * Receives the outcome of queryInventoryAsync on the main thread.
 */
package jp.co.mitenex.voicesupplement.iab.util;

import android.util.AndroidException;

public interface QueryInventoryFinishedListener {



	/**
	 * inv is null when result is a failure.
	 */
	public void onQueryInventoryFinished(IResult result, IInventory inv) throws AndroidException;
}
