/*
 * Builds one GameHelper in onCreate, passing this activity as both its host and its sign-in
 * listener; the protected methods forward to that helper.
 */
package com.solbebex.services.basegameutils;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity with Play Games sign-in: subclasses hear of each sign-in through
 * onSignInSucceeded and onSignInFailed.
 */
public abstract class BaseGameActivity extends Cocos2dxActivity implements
		GameHelper.GameHelperListener {

	protected GameHelper mHelper;
	protected boolean mDebugLog = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created after super.onCreate, so any helper method called before onCreate finds mHelper
		// null.
		mHelper = new GameHelper(this, this);
	}

	protected GoogleApiClient getApiClient() {
		return mHelper.getApiClient();
	}

	protected boolean isSignedIn() {
		return mHelper.isSignedIn();
	}

	protected void beginUserInitiatedSignIn() {
		mHelper.beginUserInitiatedSignIn();
	}

	protected void signOut() {
		mHelper.signOut();
	}
}
