/* Stand-in for Play Games' Invitations: the inbox screen and the listener registration. */
package com.google.android.gms.games.multiplayer;

import android.content.Intent;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public final class Invitations {
	public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
		Games.record(client, "registerInvitationListener");
	}

	public Intent getInvitationInboxIntent(GoogleApiClient client) {
		return Games.screen(client, "SHOW_INVITATIONS");
	}
}
