/*
 * Callback that receives the outcome and the bought item of a purchase flow.
 */
package jp.co.mitenex.voicesupplement.iab.util;

public interface OnIabPurchaseFinishedListener {



	public void onIabPurchaseFinished(IResult result, IPurchase purchase);

}
