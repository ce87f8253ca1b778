/*
 * Runs the leaderboard screen, where the player signs in to Google Play Games, carries a local
 * score into the shared Dictionary, submits it to a leaderboard and opens the leaderboard view,
 * with a banner ad unless the app is unlocked. onCreate sets the initial sign-in button state and
 * wires the button handlers. Sign-in tries a silent login first and falls back to an interactive
 * intent whose result comes back through onActivityResult. The ranking button submits the
 * Dictionary total, loads leaderboard scores that may raise the local score and
 * Dictionary.bestScore, and then opens the board. onResume reapplies the background when its
 * preference changes and refreshes the summary text.
 */
package com.dorvaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import com.google.android.gms.auth.api.Auth;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;

import com.google.android.gms.common.GoogleApiAvailability;

import app.dict.AppUtils;

import app.dictionary.Dictionary;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;

import com.google.android.gms.games.leaderboard.LeaderboardScore;

import com.google.android.gms.tasks.Task;

public class leaderboard extends Activity {

    /**
     * Holds the local score times 3, paired with septupleCount; both start at 0, so getScore
     * starts at 0.
     */
    private int tripleCount = 0;  //累计score
    /**
     * Holds the same local score times 7; getScore compares it with tripleCount and returns 0 if
     * they disagree.
     */
    private int septupleCount = 0; //用于计算score
    /**
     * Starts at -1 so that the first onResume applies a background unless the stored preference is
     * itself -1.
     */
    private int backgroundStyle = -1;
    /**
     * Stays null when the app is unlocked, so the lifecycle methods check it before forwarding
     * pause, resume and destroy.
     */
    private AdView adView = null;

    /**
     * Play services must report 0 from the availability check; any other code shows a toast and
     * the signed-out buttons and stops. Otherwise the silent sign-in result goes to
     * handleSignInTask.
     */
    private void signInSilently() {
        int isSupported = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (isSupported != 0)
        {
            Toast.makeText(this, "Google play services not available.", Toast.LENGTH_LONG).show();
            showSignedOut();
            return;
        }

        GoogleSignInOptions signInOption = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;

        GoogleSignIn.getClient(this, signInOption).silentSignIn()
            .addOnCompleteListener(this, t -> handleSignInTask(t));
    }

    /**
     * The completion callback does nothing, so onSignOutClick switches the buttons at once without
     * waiting for sign-out to finish.
     */
    private void signOut() {
        GoogleSignInOptions signInOption = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;

        GoogleSignIn.getClient(this, signInOption).signOut()
                .addOnCompleteListener(this, t -> onSignOutComplete(t));
    }

    /**
     * A failed silent sign-in launches the interactive sign-in intent with request code 9013,
     * which onActivityResult matches to finish the flow.
     */
    private void handleSignInTask(Task task) {
        if(!task.isSuccessful())
        {
            GoogleSignInOptions signInOption = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;

            Intent intent = GoogleSignIn.getClient(this, signInOption).getSignInIntent();

            startActivityForResult(intent, 9013);
        }
        else
        {
            Toast.makeText(this, "Sign-in success.", Toast.LENGTH_LONG).show();
            showSignedIn();
        }
    }

    private static void onSignOutComplete(Task t) {
    }

    /**
     * Without a network only a centred toast is shown and no sign-in is attempted.
     */
    private void onSignInClick(final View button) {
        if (AppUtils.isNetworkAvailable(this.getApplicationContext())) {
            signInSilently();
        } else {
            Toast mess = Toast.makeText(this.getApplicationContext(), getString(R.string.NetUnconnect), Toast.LENGTH_LONG);
            mess.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            mess.show();
        }
    }

    private void onSignOutClick(final View button) {
        signOut();

        findViewById(R.id.btnSignIn).setVisibility(View.VISIBLE);
        findViewById(R.id.btnSignOut).setVisibility(View.GONE);
    }

    /**
     * Needs both a network and a last signed-in account. submitScore and openLeaderboard each
     * start asynchronous work, so the board may open before the loaded scores have updated the
     * summary.
     */
    private void onRankingClick(final View button) {
        if (AppUtils.isNetworkAvailable(this.getApplicationContext())) {
            if (GoogleSignIn.getLastSignedInAccount(this) != null) {
                submitScore();
                openLeaderboard();
            } else
                Toast.makeText(this.getApplicationContext(), getString(R.string.signin_message), Toast.LENGTH_LONG).show();
        } else {
            Toast mess = Toast.makeText(this.getApplicationContext(), getString(R.string.NetUnconnect), Toast.LENGTH_LONG);
            mess.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            mess.show();
        }
    }

    /**
     * Copies the local score into the Dictionary total only when the local score is above 800 and
     * the stored total is at most 800, the same test updateSummary uses to show this button. For
     * example, local 950 and stored 0 pass, while local 950 and stored 900 do nothing.
     */
    private void onSyncScoreClick(final View button) {
        //此乃第一次同步，如果oldscore为0，本地分数仍可能大于0
        int oldscore = Dictionary.getInstance().getTotalScore();

        if (getScore() > 800 && oldscore<=800) {
            Dictionary.getInstance().setTotalScore(getScore(), true);
            updateSummary();

            // Saves only when setTotalScore actually changed the total.
            if (oldscore != Dictionary.getInstance().getTotalScore())
                Dictionary.getInstance().saveScore();
        }
    }

    private void onBackClick(final View button) {
        finish();
    }


    private void launchLeaderboardIntent(Intent intent)
    {
        startActivityForResult(intent, 9003);
    }


    /**
     * Walks the returned entries and raises the local score to any larger raw score, cast from
     * long to int. For example, local 0 with an entry of 1200 becomes 1200.
     */
    private void onScoresLoaded(AnnotatedData scoresResult){
        LeaderboardsClient.LeaderboardScores data = (LeaderboardsClient.LeaderboardScores) scoresResult.get();
        if (data != null){
            for (LeaderboardScore entry : data.getScores()){
                int score = (int)entry.getRawScore();
                if (score > getScore())
                    setScore(score);
            }

            // The score buffer is released after reading and is not used again.
            data.release();

            // The local score is mirrored into Dictionary.bestScore, and the summary is redrawn
            // only when the two differ.
            if (Dictionary.getInstance().bestScore != getScore()){
                Dictionary.getInstance().bestScore = getScore();
                updateSummary();
            }
        }
    }


    private void updateSummary()
    {
        // The sync button appears under the same condition that onSyncScoreClick checks, so it
        // hides itself after a successful sync.
        boolean sync = getScore() > 800 && Dictionary.getInstance().getTotalScore() <= 800;
        findViewById(R.id.btnSyncScore).setVisibility(sync ? View.VISIBLE : View.GONE);

        String summary = getString(R.string.leaderboard_score) + Dictionary.getInstance().bestScore
                        + "\n" + getString(R.string.leaderboard_curscore) + Dictionary.getInstance().getTotalScore();
        ((TextView)findViewById(R.id.SummaryScore)).setText(summary);
    }


    void submitScore() {
        // Skips everything when bestScore exceeds 1000100 or the total exceeds 1000000.
        if (Dictionary.getInstance().bestScore > 1000100 || Dictionary.getInstance().getTotalScore() > 1000000) //some thing wrong with the data.
            return;

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account == null)
                return;

        LeaderboardsClient leaderboardsClient = Games.getLeaderboardsClient(this, account);

        // Submits the Dictionary total, not the local score from getScore.
        leaderboardsClient.submitScore(getResources().getString(R.string.leaderboard_learning_score), Dictionary.getInstance().getTotalScore());

        // The loaded scores reach onScoresLoaded only on success; a failure leaves the local score
        // unchanged.
        leaderboardsClient.loadPlayerCenteredScores(getResources().getString(R.string.leaderboard_learning_score), 2, 0, 1)
                .addOnSuccessListener(t -> onScoresLoaded(t));

        // A total below 50 also shows an encouragement toast after the submit request.
        if (Dictionary.getInstance().getTotalScore() < 50) {
            Toast mess = Toast.makeText(this.getApplicationContext(), R.string.board_encourage_test, Toast.LENGTH_LONG);
            mess.show();
        }
    }

    // The score is kept twice (times 3 and times 7); a mismatch yields 0.
    public int getScore() {
        // Integer division floors each copy. For example, 30 and 70 give 10 and 10, so 10 is
        // returned, while 30 and 63 give 10 and 9, so 0 is returned.
        int value = tripleCount / 3;
        int therd = septupleCount / 7;
        value = (value == therd) ? value : 0;

        return value;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the sign-in request code is handled here; the result of the leaderboard request
        // 9003 is passed to super and otherwise ignored.
        if (requestCode == 9013) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            if (result.isSuccess()) {
                Toast.makeText(this, "Sign-in success.", Toast.LENGTH_LONG).show();
                showSignedIn();
            } else {
                // Uses the status message when it has text, otherwise a generic failure message,
                // and shows it in a dialog before showing the signed-out buttons.
                String message = result.getStatus().getStatusMessage();
                if (message == null || message.isEmpty()) {
                    message = "Sign-in failed.";
                }

                new AlertDialog.Builder(this).setMessage(message)
                        .setNeutralButton(android.R.string.ok, null).show();

                showSignedOut();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_leaderboard);

        if (!AppUtils.isUnlockedA(this))
            getWindow().setFlags(1024,1024);

        // Initialises the Dictionary before any score is read by the handlers or by updateSummary
        // in onResume.
        Dictionary.getInstance().init(this, null);

        GoogleSignInOptions signInOption = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
        // The initial button state depends on whether the last account holds the games sign-in
        // scopes, not only on whether an account exists.
        if (GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(this), signInOption.getScopeArray()))
            showSignedIn();
        else
            showSignedOut();

        Button button = this.findViewById(R.id.btnSignIn);

        // Each listener is attached only if the layout contains that button.
        if (button != null)
            button.setOnClickListener(view -> onSignInClick(view));

        button = this.findViewById(R.id.btnSignOut);

        if (button != null)
            button.setOnClickListener(view -> onSignOutClick(view));

        button = this.findViewById(R.id.btnRanking);
        if (button != null)
            button.setOnClickListener(view -> onRankingClick(view));

        button = this.findViewById(R.id.btnSyncScore);
        if (button != null)
            button.setOnClickListener(view -> onSyncScoreClick(view));

        button = this.findViewById(R.id.btnBack2Main);
        if (button != null)
            button.setOnClickListener(view -> onBackClick(view));

        //admob
        try{
            // Any exception while building the ad is caught and ignored, so the screen still works
            // without a banner.
            LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.linearLayoutAdmob);

            // When unlocked the ad area is hidden and adView stays null, so no ad is loaded.
            if (AppUtils.isUnlockedA(this))
                adLayout.setVisibility(View.GONE);
            else
                adView = new AdView(this);

            if (adView != null && adLayout != null){
                adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                adView.setAdSize(AdSize.BANNER);

                adLayout.addView(adView);

                AdRequest adRequest = new AdRequest.Builder().build();

                adView.loadAd(adRequest);
            }
        }catch (Exception cx){
        }
    }


    @Override
    public void onDestroy() {
        if (adView != null)
            adView.destroy();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adView != null)
            adView.resume();

        try {
            // The background is redrawn only when the stored style differs from the last one
            // applied, picking between two drawables sized to the screen.
            int cur_style = AppUtils.getPreferences(this).getInt("background_style", 0);
            if (backgroundStyle != cur_style){
                backgroundStyle = cur_style;

                View container = this.findViewById(R.id.leadbgcontainer);

                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);

                int[] bgs = {R.drawable.def_bg5, R.drawable.def_bg6};
                AppUtils.applyRandomBackground(this, container, bgs, dm.widthPixels, dm.heightPixels);
            }

            updateSummary(); //因为还有一个同步按钮， 同步以后需要更新

            // Applies the app typeface to the summary text and every button on each resume; any
            // exception here is swallowed.
            AppUtils.applyTypefaceToViews(this, true, new int[]{R.id.SummaryScore, R.id.btnSignIn, R.id.btnRanking, R.id.btnSyncScore, R.id.btnSignOut, R.id.btnBack2Main});

        }
        catch (Exception cx){
        }
    }

    @Override
    public void onStart() {

        super.onStart();

        // Points the Dictionary at this activity on every start.
        Dictionary.getInstance().setContext(this);
    }

    void showSignedOut(){
        findViewById(R.id.btnSignIn).setVisibility(View.VISIBLE);
        findViewById(R.id.btnSignOut).setVisibility(View.GONE);

    }

    void showSignedIn(){
        findViewById(R.id.btnSignIn).setVisibility(View.GONE);
        findViewById(R.id.btnSignOut).setVisibility(View.VISIBLE);

    }

    /**
     * Writes both scaled copies together so getScore accepts them. For example, 1200 stores 3600
     * and 8400; a score above about 306 million overflows the times-7 copy.
     */
    public void setScore(int score) {
        tripleCount = score * 3;
        septupleCount = score * 7;
    }

    void openLeaderboard(){

        // Does nothing without a signed-in account; on success the leaderboard intent is launched
        // with request code 9003.
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signInAccount == null)
            return;

        Games.getLeaderboardsClient(this, signInAccount)
                .getLeaderboardIntent(getString(R.string.leaderboard_learning_score))
                .addOnSuccessListener(t->launchLeaderboardIntent(t));
    }

}
