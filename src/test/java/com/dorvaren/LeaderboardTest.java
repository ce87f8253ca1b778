/*
 * Exercises the leaderboard screen, starting signed out with a local total score of 120. One test
 * walks sign-in, opening the ranking, pulling a higher board score back to the device and signing
 * out. The other removes the network, so sign-in is refused. Results are read from button
 * visibility, toasts and the started intent.
 */
package com.dorvaren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.TestSupport;
import app.dictionary.Dictionary;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
	private Context context;
	private leaderboard board;

	@Before
	public void setUp() {
		context = TestSupport.reset();
		// Clearing GoogleSignIn's static "account" field makes every test begin signed out.
		TestSupport.setStatic(GoogleSignIn.class, "account", null);
		TestSupport.loadDictionary(context).setTotalScore(120, false);
		board = Robolectric.buildActivity(leaderboard.class).setup().get();
	}

	private int visibility(int id) {
		return board.findViewById(id).getVisibility();
	}

	@Test
	public void signsInRanksSyncsAHigherScoreAndSignsOut() {
		// While signed out, Ranking only shows the signin_message toast.
		board.findViewById(R.id.btnRanking).performClick();
		assertEquals(context.getString(R.string.signin_message), ShadowToast.getTextOfLatestToast());

		board.findViewById(R.id.btnSignIn).performClick();
		assertEquals(View.VISIBLE, visibility(R.id.btnSignOut));
		board.findViewById(R.id.btnRanking).performClick();
		// Once signed in, Ranking stores the local 120 as bestScore and opens the learning-score
		// board, whose id arrives in the "leaderboard" extra.
		assertEquals(120, Dictionary.getInstance().bestScore);
		assertEquals(context.getString(R.string.leaderboard_learning_score),
				shadowOf(board).getNextStartedActivity().getStringExtra("leaderboard"));

		// A higher score kept on the board comes back to this device once.
		Games.getLeaderboardsClient(board, GoogleSignIn.getLastSignedInAccount(board))
				.submitScore(context.getString(R.string.leaderboard_learning_score), 900);
		board.findViewById(R.id.btnRanking).performClick();
		// The board now holds 900, which is above the local 120, so the sync button shows, and
		// pressing it makes 900 the local total.
		assertEquals(View.VISIBLE, visibility(R.id.btnSyncScore));
		board.findViewById(R.id.btnSyncScore).performClick();
		assertEquals(900, Dictionary.getInstance().getTotalScore());

		board.findViewById(R.id.btnSignOut).performClick();
		assertEquals(View.VISIBLE, visibility(R.id.btnSignIn));
	}

	@Test
	public void withoutANetworkNobodySignsIn() {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With null network info there is no connection, so sign-in shows NetUnconnect and no
		// account is kept.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		board.findViewById(R.id.btnSignIn).performClick();
		assertEquals(context.getString(R.string.NetUnconnect), ShadowToast.getTextOfLatestToast());
		assertEquals(null, GoogleSignIn.getLastSignedInAccount(board));
	}
}
