/* Stand-in for a participant of a Play Games room, as the service reports it. */
package com.google.android.gms.games.multiplayer;

import android.net.Uri;

public final class Participant {
	public static final int STATUS_JOINED = 2;
	public static final int STATUS_DECLINED = 3;
	public static final int STATUS_LEFT = 4;
	/**
	 * The player id is a plain public field here, which Room reads directly; the real Participant
	 * reaches it through getPlayer().
	 */
	public final String playerId;
	private final String participantId;
	private final String displayName;
	private final int status;
	private final boolean connected;
	private final Uri iconImageUri;

	public Participant(String participantId, String playerId, String displayName, int status,
			boolean connected, Uri iconImageUri) {
		this.participantId = participantId;
		this.playerId = playerId;
		this.displayName = displayName;
		this.status = status;
		this.connected = connected;
		this.iconImageUri = iconImageUri;
	}

	public String getParticipantId() {
		return participantId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public int getStatus() {
		return status;
	}

	public boolean isConnectedToRoom() {
		return connected;
	}

	public Uri getIconImageUri() {
		return iconImageUri;
	}
}
