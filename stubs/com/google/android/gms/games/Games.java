/*
 * Stand-in for Play Games Services: one in-memory service for the local player. Every call needs
 * a connected client; what reaches the service is listed in requests.
 */
package com.google.android.gms.games;

import android.content.Intent;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.snapshot.Snapshots;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Games {
	public static final String EXTRA_PLAYER_IDS = "players";
	public static final Leaderboards Leaderboards = new Leaderboards();
	public static final Achievements Achievements = new Achievements();
	public static final Snapshots Snapshots = new Snapshots();
	public static final Players Players = new Players();
	public static final RealTimeMultiplayer RealTimeMultiplayer = new RealTimeMultiplayer();
	public static final Invitations Invitations = new Invitations();
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	public static void checkConnected(GoogleApiClient client) {
		if (client == null || !client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
	}

	public static void record(GoogleApiClient client, Object... parts) {
		checkConnected(client);
		StringBuilder line = new StringBuilder();
		for (Object p : parts) {
			line.append(line.length() > 0 ? " " : "").append(p);
		}
		requests.add(line.toString());
	}

	/* A Play Games screen, for the game to start for result. */
	public static Intent screen(GoogleApiClient client, String name) {
		checkConnected(client);
		return new Intent("com.google.android.gms.games." + name);
	}
}
