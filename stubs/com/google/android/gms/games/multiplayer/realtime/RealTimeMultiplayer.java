/*
 * Stand-in for Play Games' real-time multiplayer: create, join, leave and the sends are recorded
 * in Games.requests and answer nothing by themselves; room, message and send-confirmation events
 * come from the service, whose part a run plays by calling the game's listeners.
 */
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Multiplayer;

public final class RealTimeMultiplayer {
	private int nextToken = 1;

	public interface ReliableMessageSentCallback {
		void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
	}

	public void create(GoogleApiClient client, RoomConfig config) {
		Games.record(client, "create", config);
	}

	public void join(GoogleApiClient client, RoomConfig config) {
		Games.record(client, "join", config);
	}

	public void leave(GoogleApiClient client, RoomUpdateListener listener, String roomId) {
		Games.record(client, "leave", roomId);
	}

	/**
	 * Tokens count up from 1 and the callback is never called, so a send never reports failure;
	 * the real call returns -1 when it cannot send.
	 */
	public synchronized int sendReliableMessage(GoogleApiClient client,
			ReliableMessageSentCallback callback, byte[] messageData, String roomId, String recipientId) {
		Games.record(client, "sendReliable", new String(messageData), roomId, recipientId);
		return nextToken++;
	}

	/**
	 * Always STATUS_OK here, whatever the arguments, while the real call can report an error.
	 */
	public int sendUnreliableMessage(GoogleApiClient client, byte[] messageData, String roomId,
			String recipientId) {
		Games.record(client, "sendUnreliable", new String(messageData), roomId, recipientId);
		return GamesStatusCodes.STATUS_OK;
	}

	public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers) {
		return Games.screen(client, "SELECT_OPPONENTS_REAL_TIME")
				.putExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, minPlayers)
				.putExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, maxPlayers);
	}

	public Intent getWaitingRoomIntent(GoogleApiClient client, Room room, int minParticipantsToStart) {
		return Games.screen(client, "SHOW_REAL_TIME_WAITING_ROOM")
				.putExtra("room", room.getRoomId()).putExtra("min", minParticipantsToStart);
	}
}
