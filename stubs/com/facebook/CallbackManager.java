/*
 * Stand-in for the Facebook SDK's CallbackManager: turns the result of a screen started by a
 * dialog into onSuccess (RESULT_OK), onCancel (RESULT_CANCELED) or onError of its callback.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import com.facebook.share.Sharer;
import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
	private final Map<Integer, FacebookCallback<Sharer.Result>> callbacks = new HashMap<>();

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	public void registerCallback(int requestCode, FacebookCallback<Sharer.Result> callback) {
		callbacks.put(requestCode, callback);
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		FacebookCallback<Sharer.Result> callback = callbacks.get(requestCode);
		if (callback == null) {
			return false;
		}
		if (resultCode == Activity.RESULT_OK) {
			callback.onSuccess(new Sharer.Result());
		} else if (resultCode == Activity.RESULT_CANCELED) {
			callback.onCancel();
		} else {
			callback.onError(new FacebookException("Share failed with result " + resultCode));
		}
		return true;
	}
}
