/*
 * Parses the purchase JSON once, keeping the SKU and token for lookups and consumption, and the
 * raw text for toString.
 */
package com.s.google.pay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, from the purchase JSON that Google Play reports.
 */
public class Purchase {
	private final String mItemType;
	private final String mOriginalJson;
	private final String mSku;
	private final String mToken;

	/**
	 * A missing productId or purchaseToken gives an empty string rather than an error. Only JSON
	 * that doesn't parse throws.
	 */
	public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	/** What consuming the purchase needs. */
	public String getToken() {
		return mToken;
	}

	@Override
	public String toString() {
		return "Purchase(type:" + mItemType + "):" + mOriginalJson;
	}
}
