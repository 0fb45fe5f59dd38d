package jp.co.mitenex.voicesupplement.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item of a store's catalogue: a JSON object with type, productId, price (as shown), currency,
 * amount (the price as a number), title and description.
 */
public class SkuDetails implements ISkuDetails {


	String mType;

	String mSku;

	String mPrice;

	String mPriceCurrency;

	int mPtPrice;

	String mTitle;

	String mDescription;


	/**
	 * Every key is required. A missing key or one of the wrong type makes getString or getInt
	 * throw JSONException, so no partly filled item is built.
	 */
	public SkuDetails(final String json) throws JSONException {
		final JSONObject object = new JSONObject(json);
		mType = object.getString("type");
		mSku = object.getString("productId");
		mPrice = object.getString("price");
		mPriceCurrency = object.getString("currency");
		// amount is read as an int, so a fractional value loses its fraction: 1.5 reads as 1.
		mPtPrice = object.getInt("amount");
		mTitle = object.getString("title");
		mDescription = object.getString("description");
	}

	public String getType() {
		return mType;
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getPriceCurrency() {
		return mPriceCurrency;
	}

	public int getPtPrice() {
		return mPtPrice;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

}
