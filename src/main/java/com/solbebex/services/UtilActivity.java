/*
 * Main activity that carries out the platform work NativeUtils forwards to: Play Games sign-in and
 * snapshots, billing through IabHelper, Facebook link sharing, Firebase event logging and
 * connectivity watching. onCreate wires these up in a set order: it registers with NativeUtils,
 * builds the share dialog, starts billing setup, gets analytics, hands itself and the game helper
 * to MultiGameHelper, and then reports connectivity. Lifecycle events and activity results are
 * passed on to MultiGameHelper, the Facebook callback manager and IabHelper. Results from
 * background or asynchronous work are posted to the engine's GL thread before native methods are
 * called.
 */
package com.solbebex.services;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solbebex.services.basegameutils.BaseGameActivity;
import com.solbebex.services.util.IabHelper;
import com.solbebex.services.util.IabResult;
import com.solbebex.services.util.Inventory;
import com.solbebex.services.util.Purchase;
import com.solbebex.services.util.SkuDetails;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;

public class UtilActivity extends BaseGameActivity {

    private static final int RC_SIGN_IN = 9001;
	private static final String TAG = "UtilActivity";
	
	/**
	 * Request code for the billing flow; onActivityResult passes it to
	 * IabHelper.handleActivityResult.
	 */
	static final int RC_PURCHASED = 6001;
	/**
	 * Stays null until initIAP runs, and its mSetupDone flag gates every billing call.
	 */
	private IabHelper mIapHelper = null;
	/**
	 * Replaced on each successful inventory query; consumeIAPItem does nothing while it is null.
	 */
	private Inventory mIapInventory = null;
    ShareDialog shareDialog;
    CallbackManager callbackManager;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Kept so that onDestroy can unregister the same callback.
     */
    private ConnectivityManager.NetworkCallback mNetworkCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Must come before anything that can reach NativeUtils, because its static fields are null
		// until then.
		NativeUtils.configure(this);
        initShareDialog();
		initIAP();
        initFirebaseAnalytics();
		MultiGameHelper.getInstance().onCreate(this);
		// mHelper is the game helper inherited from BaseGameActivity and is available once
		// super.onCreate has run.
		MultiGameHelper.getInstance().setGameHelper(mHelper);
		// Comes last because onInternetChanged calls into MultiGameHelper, which needs its
		// onCreate to have run first.
		watchInternet();
	}

	/* Multiplayer: the connection state at start, then each change */
	protected void watchInternet() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no network, and the null check treats
		// that as disconnected.
		NetworkInfo network = cm.getActiveNetworkInfo();
		onInternetChanged(network != null && network.isConnected());
		mNetworkCallback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				// Network callbacks arrive off the main thread, which is why onInternetChanged
				// posts its work to the UI thread.
				onInternetChanged(true);
			}

			@Override
			public void onLost(Network network) {
				onInternetChanged(false);
			}
		};
		cm.registerDefaultNetworkCallback(mNetworkCallback);
	}

	void onInternetChanged(final boolean connected) {
		// Keeps every MultiGameHelper connectivity call on the UI thread, whether it comes from
		// onCreate or a network callback.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (connected) {
					MultiGameHelper.getInstance().onInternetConnect();
				} else {
					MultiGameHelper.getInstance().onInternetDisconnect();
				}
			}
		});
	}

	protected void initFirebaseAnalytics() {
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
	
	public GoogleApiClient getCustomApiClient() {
		// Exposes the inherited getApiClient so NativeUtils can pass the client to the Games API.
		return getApiClient();
	}

	/* Google Play IAP */
	protected void initIAP(){
		String base64 = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		// Each call builds a new helper that replaces the old one. Setup finishes asynchronously,
		// and callers that find mSetupDone false call this again and return.
		mIapHelper = new IabHelper(this, base64);

		mIapHelper.startSetup(new IabHelper.OnIabSetupFinishedListener(){
			@Override
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "set up finished");
				if (!result.isSuccess()){
					Log.e(TAG, result.getMessage());
					return;
				}
			}
		});
	}

	/* Facebook Dialog */
	protected void initShareDialog(){
		// The SDK is initialized before CallbackManager and ShareDialog are created from it.
		FacebookSdk.sdkInitialize(getApplicationContext());
	    callbackManager = CallbackManager.Factory.create();
	    shareDialog = new ShareDialog(this);

	    // Each of the three outcomes reports to native code; cancel and error both report false.
	    shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>(){
             @Override
             public void onSuccess(Sharer.Result result) {
                 NativeUtils.nativeFBShareDialog(true);
             }

             @Override
             public void onCancel() {
                 NativeUtils.nativeFBShareDialog(false);
             }

             @Override
             public void onError(FacebookException error) {
                 NativeUtils.nativeFBShareDialog(false);
             }
		 });
	}

	public boolean getSignedIn() {
		return isSignedIn();
	}

	public void signInGooglePlay() {
        beginUserInitiatedSignIn();
	}

	public void signOutGooglePlay() {
		signOut();
	}

	public void shareLinkFB(String title, String desc, String imgUrl){
		// When the dialog cannot show link content, nothing is shown and no native callback fires.
		if (ShareDialog.canShow(ShareLinkContent.class)){
			final String appPackageName = getPackageName();

			ShareLinkContent linkContent = new ShareLinkContent.Builder()
				.setContentTitle(title)
				.setContentDescription(desc)
				.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName))
				.setImageUrl(Uri.parse(imgUrl))
				.build();

			shareDialog.show(linkContent);
		}
	}

	/* Cloud Save */
	public void inCloudSaveOrUpdate(final String data, final String description, final String snapShotName,
			final boolean create) {

		// Both await calls block, so the work runs in an AsyncTask; NativeUtils calls this method
		// from the UI thread.
		new AsyncTask<Void, Void, Boolean>(){
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... values) {
				// With create true, a missing snapshot with this name is created rather than
				// failing the open.
				Snapshots.OpenSnapshotResult open = Games.Snapshots.open(
						mHelper.getApiClient(), snapShotName, create).await();
				if (!open.getStatus().isSuccess()) {
					Log.w(TAG, "Could not open Snapshot for update.");
					return false;
				}

				// Replace the snapshot contents with the new data
				Snapshot snapshot = open.getSnapshot();
				SnapshotContents contents = snapshot.getSnapshotContents();
				// Encodes with the platform default charset; inCloudLoad decodes with new
				// String(byte[]), which also uses it.
				contents.writeBytes(data.getBytes());

				SnapshotMetadataChange metaData = new SnapshotMetadataChange.Builder()
						.setDescription(description).build();

				Snapshots.CommitSnapshotResult commit = Games.Snapshots
						.commitAndClose(mHelper.getApiClient(), snapshot, metaData)
						.await();
				// A failed commit returns false, and onPostExecute logs only on success.
				if (!commit.getStatus().isSuccess()) {
					return false;
				} else {
					return true;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if(result){
					debugLog(">>>>> POST OK");
				}
			}

		}.execute();
	}

	public void inCloudLoad(final String snapShotName) {
       	
		// Uses a result callback instead of await, so it does not block the UI thread it is called
		// on. create true means a first load makes an empty snapshot.
		Games.Snapshots.open(mHelper.getApiClient(), snapShotName, true).setResultCallback(new ResultCallback<Snapshots.OpenSnapshotResult>(){
			@Override
			public void onResult(Snapshots.OpenSnapshotResult result) {
				if(result.getStatus().isSuccess()){
					byte[] data = new byte[0];
					try{
						// The finally block discards and closes the snapshot after a successful
						// read or an IOException, so loading never writes anything back.
						data = result.getSnapshot().getSnapshotContents().readFully();
					}catch (IOException e){
						Log.e(TAG,"Open snapshot error");
						return;
					}finally{
						Games.Snapshots.discardAndClose(mHelper.getApiClient(), result.getSnapshot());
					}
					final String dataString = new String(data);
					// The engine must be called on its GL thread, not the thread that delivers the
					// result.
					org.cocos2dx.lib.Cocos2dxHelper.runOnGLThread(new Runnable() {

						@Override
						public void run() {
							NativeUtils.nativeLoadSavedGame(dataString);
						}
					});
					debugLog(">>>>> DATA STRING " + dataString);
				}else{
					debugLog("LOAD FAILED");
				}
			}
		});

	}

	/* IAP */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener 
	   = new IabHelper.OnIabPurchaseFinishedListener() {
		// IabHelper calls this after the purchase result returns through onActivityResult with
		// RC_PURCHASED.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			debugLog("Purchase finished: " + result + ", purchase: "
			+ purchase);

			if (mHelper == null) return;

			if (result.isFailure()) {
				Log.e(TAG, result.getMessage());
				return;
			}
			debugLog(result.getMessage());

			debugLog("Purchase successful.");
			// Native code is told of the success before any consume starts.
			org.cocos2dx.lib.Cocos2dxHelper.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					NativeUtils.nativePurchaseItem(purchase.getSku(), result.isSuccess());
				}
			});

			// The first SKU in ConfigUtils.IAPpks is kept and only refreshes the inventory; other
			// listed SKUs are consumed so they can be bought again. With IAPpks {a, b, c}, buying
			// a queries the inventory at once, while buying c consumes it first and
			// mConsumeFinishedListener then queries.
			if (purchase.getSku().equals(ConfigUtils.IAPpks[0])) {
				debugLog("Purchase is ads.");
				// give user access to premium content and update the UI
				queryIAPInventory(ConfigUtils.IAPpks, true);
			}else{
				// A SKU not in the list is neither consumed nor refreshed; a SKU listed more than
				// once gets one consumeAsync call per match.
				for(int i = 0; i < ConfigUtils.IAPpks.length; i++){
					if(purchase.getSku().equals(ConfigUtils.IAPpks[i])){
						debugLog("Purchase is " + purchase.getSku());
						try{
							mIapHelper.consumeAsync(purchase, mConsumeFinishedListener);
						}catch(IabHelper.IabAsyncInProgressException e){
							Log.e(TAG, "error when consume");
						}
					}
				}
			}
		}
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
			new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			debugLog("Consumption finished. Purchase: " + purchase 
			+ ", result: " + result);

			if (mHelper == null) return;

			// After a consume succeeds, the inventory is queried again with callback true, so
			// native code receives the updated ownership list.
			if (result.isSuccess()) {
				debugLog ("Consumption successful. Provisioning.");
				queryIAPInventory(ConfigUtils.IAPpks, true);
			}
			else {
				Log.e(TAG, "Error while consuming: " + result);
			}

			debugLog("End consumption flow.");
		}
	};

	public void queryIAPInventory(final String[] IAPpks, final boolean callback) { 
		// If setup is unfinished, this restarts setup and returns without querying, so the caller
		// has to ask again later. If the helper is null, neither branch runs.
		if (mIapHelper != null && mIapHelper.mSetupDone == false) {
			debugLog("Not setup IAP yet");
			initIAP();
			return;
		}

		debugLog("query iap " + "USE IAP");
		debugLog(mIapHelper == null ? "null" : "not null");
		if (mIapHelper != null && mIapHelper.mSetupDone == true) {
			debugLog("Start query");

			final List <String> skuList = new ArrayList<String>();
			for(String pks : IAPpks){
				skuList.add(pks);
			}

			// An empty list is passed alongside skuList as the method's second SKU list.
			ArrayList<String> moreSkus = new ArrayList<>();
			try{
				mIapHelper.queryInventoryAsync(true, skuList,  moreSkus,
						new IabHelper.QueryInventoryFinishedListener(){
					public void onQueryInventoryFinished(IabResult result,
							Inventory inventory) {
						if (result.isFailure()) {
							// handle error here
							Log.e(TAG, result.getMessage());
						}
						else {
							// does the user have the purchase for this IAP
							mIapInventory = inventory;
							if(callback){
								// The arrays are sized for every requested SKU and are trimmed
								// later to those that had details.
								final String[] itemID = new String[skuList.size()];
								final String[] itemPrice = new String[skuList.size()];
								final String[] itemDescription = new String[skuList.size()];
								final boolean[] itemPurchased = new boolean[skuList.size()];

								// SKUs with no details are skipped and idx counts only the filled
								// slots. For skuList {a, b, c} with no details for b, slots 0 and
								// 1 hold a and c, count is 2, and Arrays.copyOf drops the empty
								// third slot.
								int idx = 0;
								for(final String purchase : skuList){
									SkuDetails product = inventory.getSkuDetails(purchase);
									if(product != null){
										itemID[idx] = product.getSku();
										itemPrice[idx] = product.getPrice();
										itemDescription[idx] = product.getDescription();
										itemPurchased[idx] = inventory.hasPurchase(purchase);

										idx++;
									}
								}
								final int count = idx;

								org.cocos2dx.lib.Cocos2dxHelper.runOnGLThread(new Runnable() {
									@Override
									public void run() {
										NativeUtils.nativeQueryIAPItems(Arrays.copyOf(itemID, count),
												Arrays.copyOf(itemPrice, count), Arrays.copyOf(itemDescription, count),
												Arrays.copyOf(itemPurchased, count));
									}
								});
							}
						}
					}
				});
			}catch(IabHelper.IabAsyncInProgressException e){
				Log.e(TAG, "error when query");
			}
		}
	}

	public void purchaseIAPItem(String itemPks, boolean isConsume) {
		// Applies the same rule as queryIAPInventory: unfinished setup restarts setup and drops
		// this request.
		if (mIapHelper != null && mIapHelper.mSetupDone == false) {
			debugLog("Not setup IAP yet");
			initIAP();
			return;
		}

		if (mIapHelper != null && mIapHelper.mSetupDone == true) {
			try{
				debugLog("start puchased " + itemPks);
				mIapHelper.launchPurchaseFlow(this, itemPks, RC_PURCHASED,
						mPurchaseFinishedListener);
			}catch(IabHelper.IabAsyncInProgressException e){
				Log.e(TAG, "error when purchase");
			}
		}
	}

	public void consumeIAPItem(String itemPkg) {
		if (mIapHelper != null && mIapHelper.mSetupDone == false) {
			debugLog("Not setup IAP yet");
		}

		// Needs an inventory from an earlier successful query; without one the call does nothing.
		if (mIapHelper != null && mIapInventory != null && 
				mIapHelper.mSetupDone == true) {
			debugLog("start consume " + itemPkg);
			try{
				mIapHelper.consumeAsync(mIapInventory.getPurchase(itemPkg), mConsumeFinishedListener);
			}catch(IabHelper.IabAsyncInProgressException e){
				Log.e(TAG, "error when consume");
			}
		}
	}

	public void trackingEvent(ConfigUtils.TrackerName trackerName, String appName, String category, String action, String label, long value) {
		// Null only before initFirebaseAnalytics runs. The category becomes the event name, and
		// action and label become the Action and ActionName parameters.
		if(mFirebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("Action",action);
            bundle.putString("ActionName",label);
            mFirebaseAnalytics.logEvent(category, bundle);
        }
	}

		// Keep screen on
	void keepScreenOn() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	void debugLog(String message) {
		// mDebugLog comes from BaseGameActivity and silences these messages when false.
		if(mDebugLog) {
			Log.d(TAG, message);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MultiGameHelper.getInstance().onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MultiGameHelper.getInstance().onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		MultiGameHelper.getInstance().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the callback that watchInternet registered, so the destroyed activity no
		// longer gets network events.
		MultiGameHelper.getInstance().onDestroy();
		((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
				.unregisterNetworkCallback(mNetworkCallback);
		if (mIapHelper != null) {
			mIapHelper.disposeWhenFinished();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The Facebook manager and MultiGameHelper see every result; super sees it only when
		// IabHelper does not claim it.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		MultiGameHelper.getInstance().onActivityResult(requestCode, resultCode, data);

		// Pass on the activity result to the helper for handling        
		if (mIapHelper == null || !mIapHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onSignInFailed() {
		debugLog("nativeSignInResult");
		MultiGameHelper.getInstance().onSignInFailed();
	}

	@Override
	public void onSignInSucceeded() {
		debugLog("nativeSignInResult");
		// The connection hint is passed before the success notice, in case MultiGameHelper reads
		// it there.
		MultiGameHelper.getInstance().onConnected(mHelper.getConnectionHint());
		MultiGameHelper.getInstance().onSignInSucceeded();
	}

	public void postATweet(String tweet){
		// Uri.encode escapes the text for the query string, so "hi there" is sent as "hi%20there".
		startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(tweet))));
	}
}
