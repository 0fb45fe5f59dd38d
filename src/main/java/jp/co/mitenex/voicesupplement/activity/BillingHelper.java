package jp.co.mitenex.voicesupplement.activity;

import android.app.Activity;
import android.util.Log;

import java.util.List;

import jp.co.mitenex.voicesupplement.iab.util.BillingException;
import jp.co.mitenex.voicesupplement.iab.util.IInventory;
import jp.co.mitenex.voicesupplement.iab.util.OnIabPurchaseFinishedListener;
import jp.co.mitenex.voicesupplement.iab.util.OnIabSetupFinishedListener;
import jp.co.mitenex.voicesupplement.iab.util.QueryInventoryFinishedListener;

/**
 * Base class for in-app billing helpers. It provides debug logging and
 * convenience overloads of the inventory queries; setup, purchase flow,
 * inventory queries and cleanup are left to subclasses.
 */
public abstract class BillingHelper {
    // Is debug logging enabled?
    @SuppressWarnings("unused")
	boolean mDebugLog = false;
    @SuppressWarnings("unused")
	String mDebugTag = "";

    /**
     * Enables or disables debug logging through LogCat.
     * @param enable debug enable flag
     * @param tag debug tag
     */
    public void enableDebugLogging(boolean enable, String tag) {
        // Also replaces the tag used by logError and logWarn, which log regardless of this flag.
        mDebugLog = enable;
        mDebugTag = tag;
    }

    /**
     * Enables or disables debug logging through LogCat.
     * @param enable debug enable flag
     */
    public void enableDebugLogging(boolean enable) {
        // Leaves the tag as it is, so the empty default tag stays in effect unless set elsewhere.
        mDebugLog = enable;
    }
    
    /**
     * Queries the inventory without additional subscription skus.
     * 
     * @param querySkuDetails if true, SKU details will be queried as well.
     * @param moreItemSkus additional product skus to query information on.
     * @throws BillingException if a problem occurs while querying the inventory.
     */
    public IInventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus) 
    throws BillingException{
        // Passes null for the subscription skus, leaving the subclass to treat null as "none
        // extra".
        return queryInventory(querySkuDetails, moreItemSkus, null);
    }

    /**
     * Asynchronous inventory query with SKU details and no additional skus.
     * 
     * @param listener The listener to notify when the query completes.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
    	logDebug("-------- queryInventoryAsync 0-------");
    	// Queries SKU details with no extra item skus.
    	queryInventoryAsync(true, null, listener );
    }

    /**
     * Asynchronous inventory query with SKU details.
     * 
     * @param moreItemSkus additional product skus to query information on.
     * @param listener The listener to notify when the query completes.
     */
    public void queryInventoryAsync(List<String> moreItemSkus, 
    		QueryInventoryFinishedListener listener) {
    	logDebug("-------- queryInventoryAsync 1-------");
    	// Always asks for SKU details.
    	queryInventoryAsync(true, moreItemSkus, listener );
    }

    /**
     * Asynchronous inventory query with no additional skus.
     * 
     * @param querySkuDetails if true, SKU details will be queried as well.
     * @param listener The listener to notify when the query completes.
     */
    public void queryInventoryAsync(boolean querySkuDetails,
            QueryInventoryFinishedListener listener) {
    	logDebug("-------- queryInventoryAsync 2-------");
    	// Passes null for the extra item skus.
    	queryInventoryAsync(querySkuDetails, null, listener);
    }

    protected void logDebug(String msg) {
        // Debug messages are dropped unless logging was enabled; errors and warnings below always
        // log.
        if (mDebugLog) Log.d(mDebugTag, msg);
    }

    protected void logError(String msg) {
        Log.e(mDebugTag, "In-app billing error: " + msg);
    }
    protected void logWarn(String msg) {
        Log.w(mDebugTag, "In-app billing warning: " + msg);
    }
    
    
	/**
	 * The abstract method each launch must go through; extraData and extraData2 are passed on to
	 * the subclass unchanged.
	 */
	public abstract void launchPurchaseFlow(
			Activity act,
			String sku,
			String extraData,
			int requestCode,
			OnIabPurchaseFinishedListener listener,
			String extraData2
		);
	
    /**
     * Synchronous query; the two-argument overload above routes here with null subscription skus.
     */
    public abstract IInventory queryInventory(boolean querySkuDetails, 
    		List<String> moreItemSkus, 
    		List<String> moreSubsSkus) throws BillingException;
    
	public abstract void startSetup(OnIabSetupFinishedListener listener);

	/**
	 * Every asynchronous overload above routes to this method.
	 */
	public abstract void queryInventoryAsync(boolean querySkuDetails,
			List<String> moreItemSkus,
			QueryInventoryFinishedListener queryInventoryFinishedListener);
	
	public abstract void dispose();

}
