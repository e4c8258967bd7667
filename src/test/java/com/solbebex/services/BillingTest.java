/*
 * Runs the billing path end to end in Robolectric. Host.launch starts the app with BillingStore
 * bound as the billing service, NativeUtils plays the game's requests, and the tests check what
 * NativeSide.received records and what is logged under the UtilActivity tag.
 */
package com.solbebex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.BillingStore;
import com.solbebex.services.util.IabHelper;
import com.solbebex.services.util.Purchase;

import org.cocos2dx.lib.NativeSide;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	/**
	 * Counts the UtilActivity log lines containing text, which is how these tests observe billing
	 * failures.
	 */
	private static long logged(String text) {
		return ShadowLog.getLogsForTag("UtilActivity").stream().filter(l -> l.msg.contains(text)).count();
	}

	@Test
	public void queryHandsEveryProductToTheGame() throws Exception {
		Host.launch();
		// The query is posted to the main looper, so idle must run before anything reaches the
		// native side.
		NativeUtils.queryIAPItems(ConfigUtils.IAPpks, true);
		Host.idle();
		// Every product arrives in one native call, with ids, prices, descriptions and one flag
		// per product in matching order.
		assertEquals(List.of("nativeQueryIAPItems [remove_ads, coins_500] [$1.99, $0.99]"
				+ " [Removes all ads from the game, A pack of 500 coins] [false, false]"), NativeSide.received);
	}

	@Test
	public void productsTheStoreLacksAreLeftOut() throws Exception {
		UtilActivity activity = Host.launch();
		// The store does not know "gone", so only coins_500 comes back, and each list has one
		// entry.
		activity.queryIAPInventory(new String[] { "gone", "coins_500" }, true);
		Host.idle();
		assertEquals(List.of("nativeQueryIAPItems [coins_500] [$0.99] [A pack of 500 coins] [false]"),
				NativeSide.received);
	}

	@Test
	public void unpaidPurchaseFailsAndNothingReachesTheGame() throws Exception {
		UtilActivity activity = Host.launch();
		NativeUtils.purchaseIAPItem("coins_500", true);
		IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BillingStore.ACTION_BUY, buy.intent.getAction());
		// A cancelled buy screen ends as IabHelper's "User canceled." result, which is logged, and
		// the game hears nothing.
		shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_CANCELED, null);
		assertTrue(NativeSide.received.isEmpty());
		assertEquals(1, logged("User canceled."));
	}

	@Test
	public void purchaseIsTakenOnlyWithASignatureTheKeyVerifies() throws Exception {
		// A fresh key pair signs the purchase JSON, so the app's own key cannot verify the
		// signature.
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		String json = "{\"productId\":\"coins_500\",\"purchaseToken\":\"t1\"}";
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(json.getBytes());
		Intent paid = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
				.putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signer.sign(), Base64.DEFAULT));

		UtilActivity activity = Host.launch();
		NativeUtils.purchaseIAPItem("coins_500", true);
		IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
		// Returned through the app, the signed purchase fails verification and reaches neither the
		// game nor a success result.
		shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_OK, paid);
		assertTrue(NativeSide.received.isEmpty());
		assertEquals(1, logged("Signature verification failed."));

		// The same intent, given to a helper built with the matching public key, is accepted;
		// setup needs idle so the store's connection callback can run.
		IabHelper helper = new IabHelper(activity,
				Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT));
		helper.startSetup(null);
		Host.idle();
		Purchase[] bought = new Purchase[1];
		// Request code 77 ties this purchase flow to the result passed below.
		helper.launchPurchaseFlow(activity, "coins_500", 77, (result, purchase) -> bought[0] = purchase);
		helper.handleActivityResult(77, Activity.RESULT_OK, paid);
		assertEquals("coins_500", bought[0].getSku());
	}

	@Test
	public void consumingAnItemNotOwnedFails() throws Exception {
		Host.launch();
		NativeUtils.queryIAPItems(ConfigUtils.IAPpks, false);
		Host.idle();
		// The store holds no purchase of coins_500, so this consume ends with a logged error.
		NativeUtils.consumeIAPItem("coins_500");
		Host.idle();
		assertEquals(1, logged("Error while consuming"));
	}

	@Test
	public void withoutAStoreSetupFailsAndAPurchaseStartsItAgain() throws Exception {
		// No store is registered, so bindService fails and setup reports the service unavailable
		// during launch.
		UtilActivity activity = Host.launch(false);
		assertEquals(1, logged("Billing service unavailable on device."));
		NativeUtils.purchaseIAPItem("remove_ads", false);
		Host.idle();
		// A purchase without setup starts no buy screen, and its new setup attempt fails again,
		// giving the second log line.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(2, logged("Billing service unavailable on device."));
	}
}
