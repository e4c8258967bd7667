package com.solbebex.services.basegameutils;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Signs the player in and out of Play Games through the GoogleApiClient and reports the outcome
 * of each sign-in to its listener.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	public interface GameHelperListener {
		void onSignInFailed();
		void onSignInSucceeded();
	}

	private static final String TAG = "GameHelper";
	private final GoogleApiClient mGoogleApiClient;
	private final GameHelperListener mListener;
	private Bundle mConnectionHint;

	public GameHelper(Activity activity, GameHelperListener listener) {
		mListener = listener;
		mGoogleApiClient = new GoogleApiClient.Builder(activity, this, this).build();
	}

	public GoogleApiClient getApiClient() {
		return mGoogleApiClient;
	}

	public boolean isSignedIn() {
		return mGoogleApiClient.isConnected();
	}

	/* The hint of the last connection: it carries an invitation when one started the sign-in. */
	public Bundle getConnectionHint() {
		return mConnectionHint;
	}

	public void beginUserInitiatedSignIn() {
		if (!isSignedIn()) {
			mGoogleApiClient.connect();
		}
	}

	public void signOut() {
		mGoogleApiClient.disconnect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		mConnectionHint = connectionHint;
		mListener.onSignInSucceeded();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.w(TAG, "Sign-in failed, error " + result.getErrorCode());
		mListener.onSignInFailed();
	}
}
