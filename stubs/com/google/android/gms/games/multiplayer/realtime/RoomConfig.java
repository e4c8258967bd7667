/* Stand-in for Play Games' room configuration. */
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;
import com.google.android.gms.games.multiplayer.Multiplayer;
import java.util.ArrayList;
import java.util.List;

public final class RoomConfig {
	private final List<String> invitedPlayerIds;
	private final Bundle autoMatchCriteria;
	private final String invitationId;

	private RoomConfig(Builder b) {
		invitedPlayerIds = b.invitedPlayerIds;
		autoMatchCriteria = b.autoMatchCriteria;
		invitationId = b.invitationId;
	}

	/**
	 * The listener is dropped, as are those given to the two setters below; the real RoomConfig
	 * keeps all three for the service to call.
	 */
	public static Builder builder(RoomUpdateListener listener) {
		return new Builder();
	}

	public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers,
			long exclusiveBitMask) {
		Bundle criteria = new Bundle();
		criteria.putInt(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, minAutoMatchPlayers);
		criteria.putInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, maxAutoMatchPlayers);
		criteria.putLong("exclusive_bit_mask", exclusiveBitMask);
		return criteria;
	}

	@Override
	public String toString() {
		String auto = autoMatchCriteria == null ? "none"
				: autoMatchCriteria.getInt(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS) + ".."
						+ autoMatchCriteria.getInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS);
		return "invite=" + invitedPlayerIds + " automatch=" + auto + " accept=" + invitationId;
	}

	public static final class Builder {
		private final List<String> invitedPlayerIds = new ArrayList<>();
		private Bundle autoMatchCriteria;
		private String invitationId;

		public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
			return this;
		}

		public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
			return this;
		}

		public Builder addPlayersToInvite(ArrayList<String> playerIds) {
			invitedPlayerIds.addAll(playerIds);
			return this;
		}

		public Builder setAutoMatchCriteria(Bundle criteria) {
			autoMatchCriteria = criteria;
			return this;
		}

		public Builder setInvitationIdToAccept(String id) {
			invitationId = id;
			return this;
		}

		public RoomConfig build() {
			return new RoomConfig(this);
		}
	}
}
