/*
 * Parses a store's purchase JSON once, in the constructor, keeping four fields and the untouched
 * original text. After that the getters only hand back stored values.
 */
package jp.co.mitenex.voicesupplement.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as a store reports it: a JSON object with type, orderId, productId and purchaseTime.
 */
public class Purchase implements IPurchase {


	String mItemType;

	String mSku;

	String mOrderId;

	String mOriginalJson;

	long mPurchaseTime;


	/**
	 * Throws JSONException when the text is not a JSON object, a key is missing, or purchaseTime
	 * cannot be read as a long. When it throws, no Purchase is returned.
	 */
	public Purchase(final String json) throws JSONException {
		final JSONObject object = new JSONObject(json);
		mItemType = object.getString("type");
		mSku = object.getString("productId");
		mOrderId = object.getString("orderId");
		mPurchaseTime = object.getLong("purchaseTime");
		mOriginalJson = json;
	}

	public String getItemType() {
		return mItemType;
	}

	public String getSku() {
		return mSku;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	@Override
	public String toString() {
		return "Purchase: " + mOriginalJson;
	}

}
