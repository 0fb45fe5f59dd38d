/*
 * Keeps a store's report in two maps keyed by SKU: one holds the owned purchases and the other
 * holds catalogue details. addPurchase and addSkuDetails fill them, and the getters and has-checks
 * read them. Adding a second entry under the same SKU replaces the first, so each SKU holds at
 * most one purchase and one details entry. The list getters build new lists each call, so changing
 * a returned list leaves the maps untouched.
 */
package jp.co.mitenex.voicesupplement.iab.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a store reported: the purchases owned and the catalogue details asked for, by SKU.
 */
public class Inventory implements IInventory {


	Map<String, ISkuDetails> mSkuMap = new HashMap<String, ISkuDetails>();

	Map<String, IPurchase> mPurchaseMap = new HashMap<String, IPurchase>();


	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>(mPurchaseMap.keySet());
	}

	/**
	 * Matches each purchase's item type exactly, case included. The order of the result follows
	 * the HashMap's iteration, which is unspecified.
	 */
	public List<String> getAllOwnedSkus(final String itemType) {
		final List<String> skus = new ArrayList<String>();
		for (IPurchase purchase : mPurchaseMap.values()) {
			if (purchase.getItemType().equals(itemType)) {
				skus.add(purchase.getSku());
			}
		}
		return skus;
	}

	public void addPurchase(final IPurchase iPurchase) {
		mPurchaseMap.put(iPurchase.getSku(), iPurchase);
	}

	public void addSkuDetails(final ISkuDetails skuDetails) {
		mSkuMap.put(skuDetails.getSku(), skuDetails);
	}

	public void erasePurchase(final String sku) {
		mPurchaseMap.remove(sku);
	}

	public IPurchase getPurchase(final String sku) {
		return mPurchaseMap.get(sku);
	}

	public List<IPurchase> getAllPurchases() {
		return new ArrayList<IPurchase>(mPurchaseMap.values());
	}

	public ISkuDetails getSkuDetails(final String sku) {
		return mSkuMap.get(sku);
	}

	public boolean hasPurchase(final String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public boolean hasDetails(final String sku) {
		return mSkuMap.containsKey(sku);
	}
}
