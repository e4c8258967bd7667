/*
 * Binds to the store's billing service and confirms version-3 support for one-time products. It
 * then queries owned purchases and prices, runs the buy screen and consumes purchases.
 * queryInventoryAsync, launchPurchaseFlow and consumeAsync share one busy flag through
 * flagStartAsync and flagEndAsync, so starting a second operation while one runs throws
 * IabAsyncInProgressException. A purchase flow keeps the flag set until handleActivityResult sees
 * its request code. disposeWhenFinished unbinds, or waits until the running operation ends.
 */
package com.solbebex.services.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (version 3) against the store's billing service. One asynchronous operation
 * runs at a time; results reach the listeners on the main thread. Each purchase must carry a
 * signature that the public key given to the constructor verifies.
 */
public class IabHelper {
	/**
	 * These are the store's own codes; the helper's codes below are negative, and IabResult counts
	 * only 0 as success.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	/**
	 * Product type sent with every service call here, so subscriptions are never queried, bought
	 * or consumed.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Key of the response code in each service reply bundle and in the buy screen's result extras.
	 */
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final int API_VERSION = 3;
	private static final String TAG = "IabHelper";
	private static final String NO_SERVICE = "Billing service unavailable on device.";

	/**
	 * True only after the service reported version 3 as supported; reset by disposeWhenFinished.
	 */
	public boolean mSetupDone = false;
	/**
	 * Once set, a late service connection is ignored and already-posted operations skip their
	 * listeners.
	 */
	private boolean mDisposed = false;
	/**
	 * Set when disposal is requested mid-operation; flagEndAsync then completes the disposal.
	 */
	private boolean mDisposeAfterAsync = false;
	/**
	 * Records a successful bindService, so unbindService runs only for a live binding.
	 */
	private boolean mBound = false;
	private boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";
	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Posts to the main looper, so the async query and consume run on the main thread after the
	 * calling method has returned.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until the service connects, and again after it disconnects or the helper is disposed.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Request code and listener of the pending buy screen, which handleActivityResult matches
	 * against.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeps the application context, so the binding is not tied to the caller's activity.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * Reports to the listener at once when binding fails, otherwise from onServiceConnected,
	 * unless the helper was disposed before the connection arrived.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (mDisposed) return;
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				// asInterface returns null for a null binder, which is reported as billing
				// unavailable.
				if (mService == null) {
					result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, NO_SERVICE);
				} else {
					try {
						int response = mService.isBillingSupported(API_VERSION,
								mContext.getPackageName(), ITEM_TYPE_INAPP);
						// Only response 0 completes setup; for example, response 3 leaves
						// mSetupDone false and reaches the listener unchanged.
						mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
						result = new IabResult(response, mSetupDone ? "Setup successful."
								: "Error checking for billing v3 support.");
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
								"RemoteException while setting up in-app billing.");
					}
				}
				// The listener may be null, as a test passes; the outcome then shows only in
				// mSetupDone.
				if (listener != null) listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		// Names the store package explicitly because current Android rejects implicit intents for
		// bindService.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending");
		mBound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		// A false bindService means no service matched and onServiceConnected will not follow, so
		// the failure is reported here with the same message.
		if (!mBound && listener != null) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, NO_SERVICE));
		}
	}

	public void disposeWhenFinished() {
		// While busy, only the request is recorded; flagEndAsync calls back here once the
		// operation ends.
		if (mAsyncInProgress) {
			mDisposeAfterAsync = true;
			return;
		}
		if (mBound) {
			// unbindService throws for a connection that is not bound, hence the mBound check.
			mContext.unbindService(mServiceConn);
			mBound = false;
		}
		// Set before queued work runs, so a posted query or consume finishes without calling its
		// listener.
		mDisposed = true;
		mSetupDone = false;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Throws at once if another operation is running; otherwise the query is posted, and its
	 * listener later gets the inventory, or null together with the failing result.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
			List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
			throws IabAsyncInProgressException {
		flagStartAsync("refresh inventory");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Inventory inv = new Inventory();
				IabResult result;
				try {
					// Service and JSON failures become IABHELPER_BAD_RESPONSE instead of escaping
					// the runnable.
					result = queryInventory(inv, querySkuDetails, moreItemSkus);
				} catch (RemoteException | JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory: " + e);
				}
				// Cleared before the listener runs, so the listener may start the next operation;
				// a deferred dispose also happens here and then suppresses the listener.
				flagEndAsync();
				if (!mDisposed && listener != null) {
					listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
				}
			}
		});
	}

	/**
	 * Fills inv from two service calls; a non-zero response from either is returned at once, with
	 * inv keeping whatever was already added.
	 */
	private IabResult queryInventory(Inventory inv, boolean querySkuDetails, List<String> skus)
			throws RemoteException, JSONException {
		String pkg = mContext.getPackageName();
		// The null continuation token asks for the first page of owned items; no later page is
		// requested.
		Bundle owned = mService.getPurchases(API_VERSION, pkg, ITEM_TYPE_INAPP, null);
		int response = owned.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error refreshing inventory (querying owned items).");
		}
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The two lists are parallel, so data entry i is checked against signature i. A purchase
		// that fails verification is logged and left out, so it reads as not owned.
		for (int i = 0; i < data.size(); i++) {
			if (verifyPurchase(data.get(i), signatures.get(i))) {
				inv.addPurchase(new Purchase(data.get(i)));
			} else {
				Log.w(TAG, "Purchase signature verification failed, not adding item: " + data.get(i));
			}
		}
		// Prices are fetched only when requested and the id list is non-empty; otherwise the
		// result is success with purchases alone.
		if (querySkuDetails && skus != null && !skus.isEmpty()) {
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
			Bundle details = mService.getSkuDetails(API_VERSION, pkg, ITEM_TYPE_INAPP, query);
			response = details.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying prices of items).");
			}
			// The store lists only ids it knows, so an unknown id simply gets no entry, as the
			// test with "gone" shows.
			for (String json : details.getStringArrayList("DETAILS_LIST")) {
				inv.addSkuDetails(new SkuDetails(json));
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * On success the busy flag stays set and the outcome comes through handleActivityResult; on
	 * failure the flag is cleared and the listener called before this returns.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try {
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, "");
			int response = buy.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				// Stored before the screen starts, so its result can be matched to this flow.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startActivityForResult((Intent) buy.getParcelable("BUY_INTENT"), requestCode);
				return;
			}
			result = new IabResult(response, "Unable to buy item " + sku);
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		flagEndAsync();
		if (listener != null) listener.onIabPurchaseFinished(result, null);
	}

	/* Turns the buy screen's result into the purchase listener's outcome; false for other requests. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result for another request code, or one with no purchase pending, returns false and
		// leaves the busy flag as it is.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Clearing the listener first makes a repeated result return false, and ending the flag
		// lets the listener begin another operation.
		mPurchaseListener = null;
		flagEndAsync();
		IabResult result;
		Purchase purchase = null;
		// The checks run in order: cancel, then any other non-OK code or missing data, then the
		// response extra. A missing extra defaults to 0 and passes, while RESULT_OK with extra 7
		// yields result 7.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK || data == null) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		} else if (data.getIntExtra(RESPONSE_CODE, 0) != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(data.getIntExtra(RESPONSE_CODE, 0), "Problem purchasing item.");
		} else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (purchaseData == null || signature == null) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchase data or signature.");
			} else if (!verifyPurchase(purchaseData, signature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					// A verified purchase whose JSON lacks productId or purchaseToken still fails
					// here, leaving purchase null.
					purchase = new Purchase(purchaseData);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		// purchase is non-null only on the success branch.
		if (listener != null) listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Posted to the main looper; the result code comes straight from consumePurchase, so consuming
	 * an item that is not owned gives a failure.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
			throws IabAsyncInProgressException {
		flagStartAsync("consume");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(),
							purchase == null ? null : purchase.getToken());
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume." : "Error consuming item.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
				}
				// As in the query, the flag is ended before the listener so the listener can chain
				// another call.
				flagEndAsync();
				if (!mDisposed && listener != null) listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/**
	 * Rebuilds the RSA key from the Base64 X.509 bytes on every call, then checks a SHA1withRSA
	 * signature over the JSON's bytes. Bad Base64, a bad key or bad signature bytes are logged and
	 * give false instead of throwing.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.e(TAG, "Purchase signature not verified: " + e);
			return false;
		}
	}

	/**
	 * Each successful call must be matched by exactly one flagEndAsync, or every later operation
	 * throws.
	 */
	private void flagStartAsync(String operation) throws IabAsyncInProgressException {
		if (mAsyncInProgress) {
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	/**
	 * Clears the flag before the deferred dispose; otherwise disposeWhenFinished would only defer
	 * again.
	 */
	private void flagEndAsync() {
		mAsyncInProgress = false;
		if (mDisposeAfterAsync) {
			mDisposeAfterAsync = false;
			disposeWhenFinished();
		}
	}
}
