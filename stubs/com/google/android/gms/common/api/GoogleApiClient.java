/*
 * Stand-in for Play services' GoogleApiClient: connect signs the local player in when the device
 * is online, else the connection fails with NETWORK_ERROR. connectionHint is the service's part:
 * the hint that the next connection carries (an invitation the player accepted outside the game).
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public Bundle connectionHint;
	private final Context context;
	private final ConnectionCallbacks callbacks;
	private final OnConnectionFailedListener failedListener;
	private boolean connected;

	private GoogleApiClient(Builder b) {
		context = b.context;
		callbacks = b.callbacks;
		failedListener = b.failedListener;
	}

	public static class Builder {
		private final Context context;
		private final ConnectionCallbacks callbacks;
		private final OnConnectionFailedListener failedListener;

		public Builder(Context context, ConnectionCallbacks callbacks,
				OnConnectionFailedListener failedListener) {
			this.context = context;
			this.callbacks = callbacks;
			this.failedListener = failedListener;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	public void connect() {
		NetworkInfo network = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR));
			return;
		}
		connected = true;
		Bundle hint = connectionHint;
		connectionHint = null;
		callbacks.onConnected(hint);
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}
}
