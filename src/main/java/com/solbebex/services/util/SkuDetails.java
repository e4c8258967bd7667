/*
 * Parses one entry of the store's details list. productId is required and its absence throws
 * JSONException, while a missing price or description reads as an empty string.
 */
package com.solbebex.services.util;

import org.json.JSONException;
import org.json.JSONObject;

/* A product's details as the store lists them. */
public class SkuDetails {
	private final String mSku;
	private final String mPrice;
	private final String mDescription;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.getString("productId");
		mPrice = o.optString("price");
		mDescription = o.optString("description");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getDescription() {
		return mDescription;
	}
}
