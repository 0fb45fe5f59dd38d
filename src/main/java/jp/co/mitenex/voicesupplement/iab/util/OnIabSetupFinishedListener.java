/*
 * Callback that receives the outcome of startSetup.
 */
package jp.co.mitenex.voicesupplement.iab.util;

public interface OnIabSetupFinishedListener {


	public void onIabSetupFinished(IResult result);
}
