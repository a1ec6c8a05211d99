/*
 * Holds purchases keyed by SKU. IabHelper's inventory query fills it through the package-private
 * addPurchase, and callers read or remove entries.
 */
package com.s.google.pay.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases that the user owns, by SKU.
 */
public class Inventory {
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public void erasePurchase(String sku) {
		mPurchaseMap.remove(sku);
	}

	void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}

	@Override
	public String toString() {
		return "Inventory" + mPurchaseMap.keySet();
	}
}
