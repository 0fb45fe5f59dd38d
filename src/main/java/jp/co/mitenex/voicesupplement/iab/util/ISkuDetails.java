/*
 * Represents one store catalogue entry: its SKU, type, prices, title and description.
 */
package jp.co.mitenex.voicesupplement.iab.util;

public interface ISkuDetails {


	public String getType();

	public String getSku();

	public String getPrice();

	public String getPriceCurrency();

	public int getPtPrice();

	public String getTitle();

	public String getDescription();

}
