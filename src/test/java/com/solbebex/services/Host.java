/*
 * Starts the app as the device would. It clears the recorded native calls and Games requests,
 * optionally registers BillingStore as the service for the billing bind intent, then resolves the
 * launcher activity through the package manager and runs it through setup. idle runs the work
 * posted to the main looper.
 */
package com.solbebex.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.android.vending.billing.BillingStore;
import com.google.android.gms.games.Games;

import org.cocos2dx.lib.NativeSide;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/* The host's part: the billing store installed, then the launcher activity started as Android does. */
final class Host {
	static UtilActivity launch() throws Exception {
		return launch(true);
	}

	static UtilActivity launch(boolean storeInstalled) throws Exception {
		NativeSide.received.clear();
		Games.requests.clear();
		// Must match IabHelper's bind intent in action and package, or the registration never
		// applies.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending");
		if (storeInstalled) {
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
					bind, new ComponentName("com.android.vending", "BillingStore"), new BillingStore());
		}
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		UtilActivity activity = (UtilActivity) Robolectric.buildActivity(cls, main).setup().get();
		// Runs work posted during startup, such as the billing service's connection callback.
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
