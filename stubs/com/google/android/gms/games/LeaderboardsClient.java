// Stand-in for the leaderboards client: keeps the local player's best score per leaderboard in
// memory, and the ranking holds that one entry.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardsClient {
	static final Map<String, Long> best = new HashMap<>();

	public static class LeaderboardScores {
		private final List<LeaderboardScore> scores = new ArrayList<>();

		public List<LeaderboardScore> getScores() {
			return scores;
		}

		public void release() {
			scores.clear();
		}
	}

	public void submitScore(String leaderboardId, long score) {
		// Kept in memory, highest wins; the real client sends scores to Play Games servers.
		best.merge(leaderboardId, score, Math::max);
	}

	public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(String leaderboardId, int span,
			int collection, int maxResults) {
		LeaderboardScores scores = new LeaderboardScores();
		// span, collection and maxResults are ignored here.
		if (best.containsKey(leaderboardId))
			scores.getScores().add(new LeaderboardScore(best.get(leaderboardId)));
		return new Task<>(new AnnotatedData<>(scores));
	}

	public Task<Intent> getLeaderboardIntent(String leaderboardId) {
		return new Task<>(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS")
				.putExtra("leaderboard", leaderboardId));
	}
}
