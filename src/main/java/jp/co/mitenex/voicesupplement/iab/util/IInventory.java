/*
 * Holds owned purchases and catalogue entries, both keyed by SKU; queryInventory fills it through
 * addPurchase and addSkuDetails.
 */
package jp.co.mitenex.voicesupplement.iab.util;

import java.util.List;

public interface IInventory {




	public List<String> getAllOwnedSkus();

	public List<String> getAllOwnedSkus(String itemType);

	public void addPurchase(IPurchase iPurchase);

	public void addSkuDetails(ISkuDetails skuDetails);

	public void erasePurchase(String sku);

	public IPurchase getPurchase(String sku);

	public List<IPurchase> getAllPurchases();

	public ISkuDetails getSkuDetails(String sku);

	public boolean hasPurchase(String sku);

	public boolean hasDetails(String sku);
}
