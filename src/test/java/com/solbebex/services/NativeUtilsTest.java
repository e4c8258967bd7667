package com.solbebex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gms.games.Games;
import com.topfreegame.blockpuzzleplus.multiplayer.R;

import org.cocos2dx.lib.NativeSide;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilsTest {
	/**
	 * Set again before each test by launch(); the helpers below read this activity's shadow.
	 */
	private UtilActivity activity;

	@Before
	public void launch() throws Exception {
		activity = Host.launch();
	}

	/**
	 * Checks that the newest alert's positive button carries the platform OK label, then returns
	 * the alert's title. getLatestAlertDialog gives null when no alert was shown, so calling this
	 * without one fails on the getButton call.
	 */
	private String alertTitle() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(android.R.string.ok),
				alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		return shadowOf(alert).getTitle().toString();
	}

	/**
	 * Consumes a started screen from the shadow's record, so a later call does not see it again;
	 * each use here follows exactly one start and so gets that screen.
	 */
	private Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void signInAndSignOut() {
		assertFalse(NativeUtils.isSignedIn());
		NativeUtils.gameServicesSignIn();
		// Passes only if sign-in has finished before gameServicesSignIn returns.
		assertTrue(NativeUtils.isSignedIn());
		NativeUtils.gameServicesSignOut();
		assertFalse(NativeUtils.isSignedIn());
	}

	@Test
	public void signedOutCallsEndInAlerts() {
		// While signed out, the alert's title must name both the score and the leaderboard. It is
		// matched by substring, so other wording in the title may vary.
		NativeUtils.submitScore("board1", 120);
		String title = alertTitle();
		// The title is also the failure message, so a failed check prints what the alert said.
		assertTrue(title, title.contains("120") && title.contains("board1"));
		NativeUtils.showLeaderboards();
		assertEquals(activity.getString(R.string.fail_show_leaderboards), alertTitle());
		assertTrue(Games.requests.isEmpty());
	}

	@Test
	public void signedInCallsReachPlayGames() {
		NativeUtils.gameServicesSignIn();
		NativeUtils.submitScore("board1", 120);
		NativeUtils.unlockAchievement("ach1");
		NativeUtils.incrementAchievement("ach2", 3);
		// Each entry holds Games.record's parts joined by spaces. unlock reports whether the id
		// was newly added, which is true on a first unlock. increment reports the running total,
		// which is 3 after one increment of 3.
		assertTrue(Games.requests.containsAll(List.of("submitScore board1 120", "unlock ach1 new true",
				"increment ach2 3 total 3")));
		assertEquals("120", Games.Leaderboards.loadCurrentPlayerLeaderboardScore(
				activity.getCustomApiClient(), "board1", 2, 0).await().getScore().getDisplayScore());
		NativeUtils.showAchievements();
		// The for-result record keeps the request code with the intent, and receiveResult needs it
		// to route the result back to the activity.
		IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", screen.intent.getAction());
		// Closing it is no multiplayer result.
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
		assertFalse(NativeSide.received.contains("onCancelGame"));
	}

	@Test
	public void cloudSaveThenLoadHandsTheDataToTheGame() {
		// AsyncTask background work then runs at once on the calling thread, so the save has
		// already run when the load below starts.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		NativeUtils.gameServicesSignIn();
		NativeUtils.inCloudSaveOrUpdate("level=7", "progress", "slot1", true);
		Host.idle();
		// Loading the same slot name must hand the saved text to the game unchanged.
		NativeUtils.inCloudLoad("slot1");
		assertTrue(NativeSide.received.contains("nativeLoadSavedGame level=7"));
	}

	@Test
	public void linksAndShareStartTheirScreens() {
		// These market: links count as started even though no store app is registered, because
		// Robolectric does not check for a handler unless checkActivities is turned on.
		NativeUtils.rateApp();
		assertEquals("market://details?id=" + activity.getPackageName(), nextStarted().getDataString());
		NativeUtils.openPackageGame("com.example.other");
		assertEquals("market://details?id=com.example.other", nextStarted().getDataString());
		NativeUtils.openLink("https://example.org/help");
		assertEquals("https://example.org/help", nextStarted().getDataString());
		NativeUtils.shareGame("Title", "Desc", "msg");
		// The started screen carries the send intent under EXTRA_INTENT, so subject and text are
		// read from that inner intent.
		Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Desc", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void storeLinkFallsBackToTheWebWhenNoStoreAppAnswers() {
		String web = "https://play.google.com/store/apps/details?id=com.example.other";
		// Registers a browser for the web form of the store link only, so the market: form has no
		// handler.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.example.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		// With checks on, starting the market: link throws ActivityNotFoundException. The test
		// passes only if openPackageGame then starts the web link instead.
		shadowOf(activity.getApplication()).checkActivities(true);
		NativeUtils.openPackageGame("com.example.other");
		assertEquals(web, nextStarted().getDataString());
	}

	@Test
	public void facebookShareOutcomeReachesTheGame() {
		// One share for each result code. CallbackManager turns RESULT_OK into onSuccess and
		// RESULT_CANCELED into onCancel, and the expected list shows them reaching the game as
		// true, then false.
		for (int result : new int[] { Activity.RESULT_OK, Activity.RESULT_CANCELED }) {
			NativeUtils.shareDialog("Title", "Desc", "https://example.org/a.png");
			IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
			// The stub's show stores the image Uri with String.valueOf, which gives back the same
			// text.
			assertEquals("https://example.org/a.png", share.intent.getStringExtra("image"));
			shadowOf(activity).receiveResult(share.intent, result, null);
		}
		assertEquals(List.of("nativeFBShareDialog true", "nativeFBShareDialog false"), NativeSide.received);
	}

	@Test
	public void tweetOpensTheComposerWithTheText() {
		NativeUtils.postATweet("I scored 120");
		Intent tweet = nextStarted();
		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		// getQueryParameter decodes the query, so the text with spaces compares equal however the
		// composer URL encoded it.
		assertEquals("I scored 120", tweet.getData().getQueryParameter("text"));
	}

	@Test
	public void trackingLogsAFirebaseEvent() {
		NativeUtils.googleTracking("app", "level", "finish", "level 3", 1);
		// Takes the first line logged under the FirebaseAnalytics tag; get(0) throws if nothing
		// was logged. The checks expect the second argument as the event name and the third and
		// fourth as Action and ActionName.
		String event = ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg;
		assertTrue(event, event.startsWith("event level ") && event.contains("Action=finish")
				&& event.contains("ActionName=level 3"));
	}
}
