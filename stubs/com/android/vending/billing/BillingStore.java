/*
 * Stand-in for the store's billing service: answers unpaid. Its products come from
 * catalogue.properties beside it; the player owns nothing, so nothing can be consumed, and its
 * buy screen (ACTION_BUY) ends without a payment. A host registers it as the binder for the
 * BIND intent that IabHelper uses.
 */
package com.android.vending.billing;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingStore extends Binder implements IInAppBillingService {
	public static final String ACTION_BUY = "com.android.vending.billing.BUY";
	private static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ERROR = 6,
			ITEM_NOT_OWNED = 8;
	private final Properties catalogue = new Properties();

	public BillingStore() {
		attachInterface(this, DESCRIPTOR);
		try (InputStream in = BillingStore.class.getResourceAsStream("catalogue.properties")) {
			catalogue.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("No billing catalogue", e);
		}
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		try {
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				if (catalogue.containsKey(sku + ".price")) {
					details.add(new JSONObject().put("productId", sku).put("type", type)
							.put("price", catalogue.getProperty(sku + ".price"))
							.put("description", catalogue.getProperty(sku + ".description")).toString());
				}
			}
		} catch (JSONException e) {
			return response(ERROR);
		}
		Bundle b = response(OK);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		if (!catalogue.containsKey(sku + ".price")) {
			return response(ITEM_UNAVAILABLE);
		}
		Bundle b = response(OK);
		// This puts a plain Intent under BUY_INTENT, whereas the store's version 3 billing service
		// returns a PendingIntent there.
		b.putParcelable("BUY_INTENT", new Intent(ACTION_BUY).putExtra("sku", sku));
		return b;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		// Always empty here, whereas the store lists the items the player owns.
		Bundle b = response(OK);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
		return b;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		// Always ITEM_NOT_OWNED whatever the token, whereas the store consumes an owned purchase
		// and answers OK.
		return ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}
}
