/*
 * Stand-in for the Facebook SDK's ShareDialog: show starts the share screen for result; the
 * registered CallbackManager turns that result into the callback's outcome.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
	public static final String ACTION_SHARE = "com.facebook.share.SHARE_LINK";
	public static final int REQUEST_CODE = 0xface;
	private final Activity activity;

	public ShareDialog(Activity activity) {
		this.activity = activity;
	}

	public static boolean canShow(Class<?> contentType) {
		return contentType == ShareLinkContent.class;
	}

	public void registerCallback(CallbackManager callbackManager,
			FacebookCallback<Sharer.Result> callback) {
		callbackManager.registerCallback(REQUEST_CODE, callback);
	}

	/**
	 * Always starts one fixed-action screen for result, whereas the SDK's dialog chooses between
	 * the Facebook app and a web dialog.
	 */
	public void show(ShareLinkContent content) {
		Intent share = new Intent(ACTION_SHARE)
				.putExtra("title", content.title)
				.putExtra("description", content.description)
				.putExtra("link", String.valueOf(content.contentUrl))
				.putExtra("image", String.valueOf(content.imageUrl));
		activity.startActivityForResult(share, REQUEST_CODE);
	}
}
