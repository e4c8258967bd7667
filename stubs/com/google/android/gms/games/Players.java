/* Stand-in for Play Games' Players: the local player that sign-in connects, with a placeholder icon. */
package com.google.android.gms.games;

import android.net.Uri;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Players {
	private static final Player LOCAL = new Player("local_player", "Player One",
			Uri.parse(Players.class.getResource("player_icon.png").toString()));

	public String getCurrentPlayerId(GoogleApiClient client) {
		return getCurrentPlayer(client).getPlayerId();
	}

	public Player getCurrentPlayer(GoogleApiClient client) {
		Games.checkConnected(client);
		return LOCAL;
	}
}
