/* Stand-in for Play Games' Leaderboards: keeps the local player's best score per leaderboard in memory. */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Leaderboards {
	private final Map<String, Long> best = new ConcurrentHashMap<>();

	public static final class LoadPlayerScoreResult {
		private final LeaderboardScore score;

		LoadPlayerScoreResult(LeaderboardScore score) {
			this.score = score;
		}

		public Status getStatus() {
			return new Status(0);
		}

		public LeaderboardScore getScore() {
			return score;
		}
	}

	public static final class LoadScoresResult {
		private final List<LeaderboardScore> scores;

		LoadScoresResult(List<LeaderboardScore> scores) {
			this.scores = scores;
		}

		public Status getStatus() {
			return new Status(0);
		}

		public List<LeaderboardScore> getScores() {
			return scores;
		}

		public void release() {
			scores.clear();
		}
	}

	public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		Games.record(client, "submitScore", leaderboardId, score);
		// Keeps the higher score, whereas Play Games keeps the best one by the leaderboard's sort
		// order, which can favour lower scores.
		best.merge(leaderboardId, score, Math::max);
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
		return Games.screen(client, "VIEW_LEADERBOARDS");
	}

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
		return Games.screen(client, "VIEW_LEADERBOARD_SCORES").putExtra("leaderboard", leaderboardId);
	}

	public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(
			GoogleApiClient client, String leaderboardId, int span, int collection) {
		return new PendingResult<>(new LoadPlayerScoreResult(entry(client, leaderboardId)));
	}

	/**
	 * Here and in loadCurrentPlayerLeaderboardScore, span and collection are ignored, and this
	 * method also ignores forceReload. At most the local player's entry comes back, unlike Play
	 * Games' ranked lists of players.
	 */
	public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client,
			String leaderboardId, int span, int collection, int maxResults, boolean forceReload) {
		List<LeaderboardScore> scores = new ArrayList<>();
		LeaderboardScore mine = entry(client, leaderboardId);
		if (mine != null && maxResults > 0) {
			scores.add(mine);
		}
		return new PendingResult<>(new LoadScoresResult(scores));
	}

	/* The local player is the only holder, so a kept score ranks first. */
	private LeaderboardScore entry(GoogleApiClient client, String leaderboardId) {
		String name = Games.Players.getCurrentPlayer(client).getDisplayName();
		Long score = best.get(leaderboardId);
		return score == null ? null : new LeaderboardScore(1, score, name);
	}
}
