/* Stand-in for a Play Games real-time room, as the service reports it. */
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;
import java.util.ArrayList;
import java.util.Arrays;

public final class Room {
	private final String roomId;
	private final ArrayList<Participant> participants;

	/**
	 * Play Games' Room is an interface; here one is built from id and participants.
	 */
	public Room(String roomId, Participant... participants) {
		this.roomId = roomId;
		this.participants = new ArrayList<>(Arrays.asList(participants));
	}

	public String getRoomId() {
		return roomId;
	}

	public ArrayList<Participant> getParticipants() {
		return new ArrayList<>(participants);
	}

	public String getParticipantId(String playerId) {
		for (Participant p : participants) {
			if (p.playerId.equals(playerId)) {
				return p.getParticipantId();
			}
		}
		return null;
	}
}
