/* Stand-in for a Play Games leaderboard entry. */
package com.google.android.gms.games.leaderboard;

public final class LeaderboardScore {
	private final long rank;
	private final long rawScore;
	private final String holderName;

	public LeaderboardScore(long rank, long rawScore, String holderName) {
		this.rank = rank;
		this.rawScore = rawScore;
		this.holderName = holderName;
	}

	public long getRank() {
		return rank;
	}

	public String getDisplayRank() {
		return String.valueOf(rank);
	}

	/**
	 * Plain digits here, whereas Play Games formats display scores by the leaderboard's settings.
	 */
	public String getDisplayScore() {
		return String.valueOf(rawScore);
	}

	public String getScoreHolderDisplayName() {
		return holderName;
	}
}
