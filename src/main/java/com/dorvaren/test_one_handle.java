/*
 * Runs a test session whose child tests, test_activity or spell_activity, can be spaced by a
 * delay. On a reshuffle, onCreate reads the learning minimum, the time limit and the transition
 * delay from preferences into WordSession, then starts the session. launchNextTest starts the next
 * child at once or after a timer. A RESULT_OK under request code 971 repeats that step, and any
 * other result finishes. onDestroy cancels any pending timer and saves the score.
 */
package com.dorvaren;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;
import android.view.WindowManager;

import app.dict.AppUtils;

import app.dictionary.WordSession;
import app.dictionary.Dictionary;

public class test_one_handle extends Activity {

	private int testMethod = 1;

	private CountDownTimer delayTimer;

	private void launchNextTest() {
		if (WordSession.getInstance().isSessionEmpty()) {
			finish();
		} else {
			// totalCount holds the test_trans_delay preference set in onCreate, where 0 means no
			// delay.
			int dT = WordSession.getInstance().totalCount;

			if (dT == 0) {
				Intent intent;
				if (testMethod == 1) {
					intent = new Intent(this, test_activity.class);
				} else {
					intent = new Intent(this, spell_activity.class);
				}
				intent.putExtra("TestKind",
						getIntent().getStringExtra("TestKind"));
				intent.putExtra("Book", getIntent().getStringExtra("Book"));
				startActivityForResult(intent, 971);
				overridePendingTransition(R.anim.test_pull_in_left,
						R.anim.test_push_out_right);
			} else {
				// delay in milliseconds before the next test starts
				if (dT == 1) {
					dT = 60;
				} else {
					// For example, a setting of 4 gives 4 * 250 = 1000 ms, while a setting of 1
					// gives a fixed 60 ms.
					dT *= 250;
				}

				// The tick interval equals the whole duration, so all the work happens in
				// onFinish.
				delayTimer = new CountDownTimer(dT, dT) {

					@Override
					public void onFinish() {
						Intent intent;
						if (testMethod == 1) {
							intent = new Intent(test_one_handle.this,
									test_activity.class);
						} else {
							intent = new Intent(test_one_handle.this,
									spell_activity.class);
						}
						intent.putExtra("TestKind", getIntent()
								.getStringExtra("TestKind"));
						intent.putExtra("Book",
								getIntent().getStringExtra("Book"));
						startActivityForResult(intent, 971);
					}

					@Override
					public void onTick(long millisUntilFinished) {
					}
				}.start();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case 971:
			if (resultCode == RESULT_OK) {
				launchNextTest();
			} else {
				finish();
			}
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.hdltest_letter);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Dictionary.getInstance().init(this, null);

		testMethod = getIntent().getIntExtra("TestMethod", 1);

		if (WordSession.getInstance().isReshuffle()) {
			SharedPreferences sPrvs = AppUtils.getPreferences(this);

			int iLearningAtleast = 3;
			if (sPrvs != null) {
				iLearningAtleast = sPrvs.getInt("m_nLearningAtleast", 3);

				int iTimeLimit = sPrvs.getInt("test_timelimit", 200);
				// A default limit of 200 gives (200 + 1) * 1000 = 201000 ms.
				WordSession.getInstance().setLastTime((iTimeLimit + 1) * 1000);
				WordSession.getInstance().totalCount = sPrvs.getInt(
						"test_trans_delay", 0);
			}

			WordSession.getInstance().startSession(iLearningAtleast);

			if (WordSession.getInstance().isSessionEmpty()) {
				finish();
			} else {
				launchNextTest();
			}
		}
	}

	@Override
	public void onDestroy() {

		if (delayTimer != null) {
			// Cancelling here keeps onFinish from starting a child after this activity is gone.
			delayTimer.cancel();
			delayTimer = null;
		}

		Dictionary.getInstance().saveScore();

		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
