/*
 * Lifecycle hooks an activity hands to a helper; only onCreate receives the activity.
 */
package com.solbebex.services;

import android.app.Activity;

public interface IActivityBehaviour {
	void onCreate(Activity activity);
	void onResume();
	void onPause();
	void onStop();
	void onDestroy();
}
