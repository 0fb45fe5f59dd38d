/*
 * Represents one owned item, along with the JSON it was read from.
 */
package jp.co.mitenex.voicesupplement.iab.util;

public interface IPurchase {



	public String getItemType();

	public String getSku();

	public String getOrderId();

	public String getOriginalJson();

	public long getPurchaseTime();

}
