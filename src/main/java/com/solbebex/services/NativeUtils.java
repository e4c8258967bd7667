/*
 * Static bridge that the game engine's native code calls for platform services: Play Games
 * sign-in, scores, achievements, store and web links, sharing, cloud saves and in-app purchases.
 * configure must run first, as UtilActivity.onCreate does, because every method reads the static
 * app and context fields. Almost every method posts a Runnable with runOnUiThread and then calls
 * UtilActivity or the Games API, so the signed-in check reflects the state when the Runnable runs,
 * not when native code called in. Results go back to the engine through the native methods at the
 * bottom, which UtilActivity calls.
 */
package com.solbebex.services;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.games.Games;
import com.topfreegame.blockpuzzleplus.multiplayer.R;

import org.cocos2dx.lib.Cocos2dxActivity;

public class NativeUtils {

	private static final String TAG = "ANDROID_TAG";

	// Apart from MultiGameHelper's request codes (10000 to 10002), which read every activity result.
	private static final int REQUEST_ACHIEVEMENTS = 10003;

	private static final int REQUEST_LEADERBOARDS = 10004;

	private static final int REQUEST_LEADERBOARD = 10005;

	/* Static */
	private static Context context;
	/**
	 * Holds the same object as context, cast once in configure; every platform call goes through
	 * it.
	 */
	private static UtilActivity app;
	/**
	 * All members are static, so this instance carries no state of its own.
	 */
	private static NativeUtils instance;

	/**
	 * Builds the instance on the first call and hands back that same object on every later call.
	 */
	public static NativeUtils sharedInstance() {
		if (instance == null) {
			instance = new NativeUtils();
		}
		return instance;
	}
	
	/* Configure */
	public static void configure(Context c) {
		// The cast throws ClassCastException if c is not a UtilActivity, and until this runs app
		// is null.
		context = c;
		app = (UtilActivity) context;
	}
	
	/* Is Signed In */
	public static boolean isSignedIn() {
		// Reads the flag directly on the calling thread, without posting to the UI thread.
		return app.getSignedIn();
	}

	/* Game Services */
	public static void gameServicesSignIn() {
		app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checking here avoids starting a second sign-in flow when the player is already
				// connected.
				if (!isSignedIn()) {
					app.signInGooglePlay();
				}
			}
		});
	}

	public static void gameServicesSignOut() {
		app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isSignedIn()) {
					app.signOutGooglePlay();
				}
			}
		});
	}

	/* Submit Score */
	public static void submitScore(final String leaderboardID, final long score) {
		app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isSignedIn()) {
					Log.d(TAG, "Submit score " + score + " to " + leaderboardID);
					// The submission has no result callback here, so a rejected score is not
					// reported back.
					Games.Leaderboards.submitScore(app.getCustomApiClient(),
							leaderboardID, score);
				} else {
					// The resource string is a template: for score 1200 and leaderboard "lb1",
					// {score} becomes "1200" and {leaderboardID} becomes "lb1" before the dialog
					// shows.
					String alertTitle = context
							.getResources()
							.getString(R.string.fail_submit_score_leaderboard)
							.replace("{score}", "" + score)
							.replace("{leaderboardID}", leaderboardID);
					displayAlert(alertTitle);
				}
			}
		});
	}

	public static void googleTracking(final String appName, final String category,
			final String action, final String label, final long value) {
		// Unlike the other entry points, this runs on the caller's thread with no runOnUiThread
		// hop.
		app.trackingEvent(ConfigUtils.TrackerName.APP_TRACKER, appName, category, action, label, value);
	}

	/* Unlock Achievement */
	public static void unlockAchievement(final String achievementID) {
		app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isSignedIn()) {
					Log.d(TAG, "Try to unlock achievement " + achievementID);
					Games.Achievements.unlock(app.getCustomApiClient(),
							achievementID);
				} else {
					String alertTitle = context.getResources()
							.getString(R.string.fail_unlock_achievement)
							.replace("{achievementID}", achievementID);
					displayAlert(alertTitle);
				}
			}
		});
	}

	/* Increment Achievement */
	public static void incrementAchievement(final String achievementID,
			final int numSteps) {
		app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isSignedIn()) {
					// Adds numSteps to the achievement's progress rather than unlocking it
					// outright.
					Games.Achievements.increment(app.getCustomApiClient(),
							achievementID, numSteps);
				} else {
					String alertTitle = context.getResources()
							.getString(R.string.fail_increment_achievement)
							.replace("{achievementID}", achievementID)
							.replace("{numSteps}", "" + numSteps);
					displayAlert(alertTitle);
				}
			}
		});
	}

	/* Show Achievements */
	public static void showAchievements() {
		app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isSignedIn()) {
					// The result of this screen comes back through UtilActivity.onActivityResult,
					// which passes every result on to MultiGameHelper.
					app.startActivityForResult(
							Games.Achievements.getAchievementsIntent(app
									.getCustomApiClient()), REQUEST_ACHIEVEMENTS);
				} else {
					String alertTitle = context.getResources().getString(
							R.string.fail_show_achievements);
					displayAlert(alertTitle);
				}
			}
		});
	}

	public static void showLeaderboards() {
		app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isSignedIn()) {
					app.startActivityForResult(
							Games.Leaderboards
									.getAllLeaderboardsIntent(app
											.getCustomApiClient()),
							REQUEST_LEADERBOARDS);
				} else {
					String alertTitle = context.getResources().getString(
							R.string.fail_show_leaderboards);
					displayAlert(alertTitle);
				}
			}
		});
	}

	public static void showLeaderboard(final String leaderboardID) {
		app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isSignedIn()) {
					app.startActivityForResult(
							Games.Leaderboards.getLeaderboardIntent(app
									.getCustomApiClient(), leaderboardID),
							REQUEST_LEADERBOARD);
				} else {
					String alertTitle = context.getResources()
							.getString(R.string.fail_show_leaderboard)
							.replace("{leaderboardID}", leaderboardID);
					displayAlert(alertTitle);
				}
			}
		});
	}

	/* Rate App */
	public static void rateApp() {
		app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The market scheme opens the store app; if no app handles it, the catch retries
				// with the https store page.
				final String appPackageName = app.getPackageName();
				try {
                    Cocos2dxActivity.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                                    + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    // If nothing handles the web URL either, this second startActivity throws out
                    // of the Runnable.
                    Cocos2dxActivity.getContext().startActivity(
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id="
                                            + appPackageName)));
                }
			}
		});
	}

	/* Other Games */
	public static void openPackageGame(final String packageName) {
		app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Cocos2dxActivity.getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri
									.parse("market://details?id="
											+ packageName)));
				} catch (ActivityNotFoundException anfe) {
                    Cocos2dxActivity.getContext().startActivity(
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id="
                                            + packageName)));
				}
			}
		});
	}

	/* Open Link */
	public static void openLink(final String url) {
		app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// There is no catch here, so an ActivityNotFoundException from a URL no app can
				// open propagates.
				Cocos2dxActivity.getContext().startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
	}

	/* Share */
	public static void shareGame(final String title, final String description, String msg) {
		app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A plain-text ACTION_SEND with title as subject and description as body; the
				// chooser lets the player pick the target app.
				Intent share = new Intent(Intent.ACTION_SEND);
				share.putExtra(Intent.EXTRA_SUBJECT, title);
				share.putExtra(Intent.EXTRA_TEXT, description);
				share.setType("text/plain");
				app.startActivity(Intent.createChooser(share, "Share Game"));
			}
		});
	}

	/* Facebook */
	public static void shareDialog(final String title, final String description, final String imgUrl) {
		app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The outcome returns to native code through nativeFBShareDialog, from the
				// callback registered in UtilActivity.initShareDialog.
				app.shareLinkFB(title, description, imgUrl);
			}
		});
	}
	
	/* Tweet */
	public static void postATweet(final String tweetContent){
		app.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				app.postATweet(tweetContent);
			}
		});
	}
	
	/* Cloud Save */
	public static void inCloudSaveOrUpdate(final String data,
			final String description, final String snapShotName, final boolean create) {
		app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isSignedIn()) {
					// When signed out this only logs a warning; no alert is shown, unlike the
					// achievement and leaderboard paths.
					app.inCloudSaveOrUpdate(data, description, snapShotName, create);
				} else {
					Log.w(TAG, "is not sign in, couldn't update save");
				}
			}
		});
	}

	public static void inCloudLoad(final String snapShotName) {
		app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isSignedIn()) {
					app.inCloudLoad(snapShotName);
				} else {
					Log.w(TAG, "is not sign in, couldn't load save");
				}
			}
		});
	}

	/* IAP */
	public static void purchaseIAPItem(final String itemPks, final boolean isConsume) {
		app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Whether the purchase succeeded reaches native code later through
				// nativePurchaseItem.
				app.purchaseIAPItem(itemPks, isConsume);
			}
		});
	}

	public static void consumeIAPItem(final String itemPks) {
		app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				app.consumeIAPItem(itemPks);
			}
		});
	}

	public static void queryIAPItems(final String[] itemPks, final boolean detail) {
		app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                Log.d(TAG, "query native utils run" + detail);
                // With detail true the refreshed inventory is sent back to native code through
                // nativeQueryIAPItems.
                app.queryIAPInventory(ConfigUtils.IAPpks, detail);
			}
		});
	}
	
	/**
	 * Builds a Dialog, so it has to run on the UI thread; every caller in this class calls it from
	 * inside a runOnUiThread Runnable. The null listener makes OK just dismiss.
	 */
	public static void displayAlert(String alertTitle) {
		new AlertDialog.Builder(app).setTitle(alertTitle)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/* Native JNI Interface */
	public static native void nativeQueryIAPItems(String[] itemPks, String[] itemPrice,
			String[] itemDescription, boolean[] itemPurchased);
	/**
	 * Implemented in native engine code. UtilActivity calls nativeQueryIAPItems,
	 * nativePurchaseItem and nativeLoadSavedGame through Cocos2dxHelper.runOnGLThread, and calls
	 * nativeFBShareDialog straight from the share callback.
	 */
	public static native void nativePurchaseItem(String itemPks, boolean isSucceeded);
	public static native void nativeFBShareDialog(boolean isSucceeded);
	public static native void nativeLoadSavedGame(String data);
}
