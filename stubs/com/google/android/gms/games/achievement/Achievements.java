/* Stand-in for Play Games' Achievements: keeps each achievement's unlocked state and steps in memory. */
package com.google.android.gms.games.achievement;

import android.content.Intent;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Achievements {
	private final Set<String> unlocked = ConcurrentHashMap.newKeySet();
	private final Map<String, Integer> steps = new ConcurrentHashMap<>();

	public void unlock(GoogleApiClient client, String id) {
		Games.record(client, "unlock", id, "new", unlocked.add(id));
	}

	/**
	 * Steps add up without limit and never unlock the achievement, whereas Play Games unlocks it
	 * at its step total.
	 */
	public void increment(GoogleApiClient client, String id, int numSteps) {
		Games.record(client, "increment", id, numSteps, "total", steps.merge(id, numSteps, Integer::sum));
	}

	public Intent getAchievementsIntent(GoogleApiClient client) {
		return Games.screen(client, "VIEW_ACHIEVEMENTS");
	}
}
