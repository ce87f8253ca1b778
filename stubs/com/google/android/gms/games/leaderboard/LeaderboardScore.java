// Stand-in for one leaderboard entry.
package com.google.android.gms.games.leaderboard;

/**
 * A class here; Play's is an interface.
 */
public class LeaderboardScore {
	private final long rawScore;

	public LeaderboardScore(long rawScore) {
		this.rawScore = rawScore;
	}

	public long getRawScore() {
		return rawScore;
	}
}
