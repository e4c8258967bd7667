/* Stand-in for the Facebook SDK's entry point: the stand-in needs no set-up. */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	public static void sdkInitialize(Context applicationContext) {
	}
}
