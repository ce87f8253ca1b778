/*
 * Runs a word-test session by starting one child test activity per word. onCreate reads the test
 * method from the intent and the enabled kinds from preferences, and starts a session only when
 * WordSession reports a reshuffle. startNextTest picks a kind, builds the item text and starts the
 * child with request code 961. onActivityResult moves to the next word on RESULT_OK and finishes
 * on anything else. When the index reaches the clamped size, the run is recorded in history, and
 * onDestroy saves the score.
 */
package com.dorvaren;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashMap;

import app.dict.AppUtils;

import app.dictionary.WordSession;
import app.dictionary.Dictionary;

public class run_word_hdltest_activity extends Activity {

	/**
	 * Must match the case label in onActivityResult, which spells out the same value.
	 */
	final private int requestCode = 961;

	private enum WordKind {
		csmKind, mshKind, cshKind
	};

	private boolean csmEnabled = true;
	private boolean mshEnabled = true;
	private boolean cshEnabled = true;
	private int testMethod = 1;

	private void startNextTest() {
		int nCurrWord, nTotalWords;

		// Finishing depends on the session index reaching this clamped size, not on the word
		// source running dry.
		nTotalWords = WordSession.getInstance().clampedSessionSize();
		nCurrWord = WordSession.getInstance().getSessionIndex();

		if (nCurrWord >= nTotalWords) {
			WordSession.getInstance().clearSession();

			long lLastTime = System.currentTimeMillis()
					- WordSession.getInstance().getSessionStart();

			// Hinted answers count as correct in the stored history.
			int correct_count = WordSession.getInstance().correctCount
					+ WordSession.getInstance().hintCount;

			Dictionary.getInstance()
					.addHistory(WordSession.getInstance().getSessionStart(),
							(int) lLastTime, nTotalWords,
							correct_count,
							WordSession.getInstance().wrongCount);

			finish();
		} else {

			// If this returns null, no child is started and the activity stays open with nothing
			// to show.
			HashMap<String, String> obj = WordSession.getInstance()
					.nextSessionWord();

			WordKind rc = WordKind.cshKind;

			if (obj != null) {

				String strChinese = null, strEnglish = null;
				// Gives a count from 1 to 3, since 0..99 mod 3 is 0..2 before the increment.
				int randomTests = (int) (Math.random() * 100);
				randomTests %= WordKind.values().length;
				randomTests++;

				// cycle through the enabled kinds until the random count is used up
				while (randomTests != 0
						&& (csmEnabled || mshEnabled || cshEnabled)) {

					if (csmEnabled && randomTests != 0) {
						--randomTests;
						rc = WordKind.csmKind;
					}

					if (mshEnabled && randomTests != 0) {
						--randomTests;
						rc = WordKind.mshKind;
					}

					if (cshEnabled && randomTests != 0) {
						--randomTests;
						rc = WordKind.cshKind;
					}
				}

				switch (rc) {
				case csmKind:
				case cshKind:
					strChinese = obj.get("Ch");
					strEnglish = WordSession.getInstance().getWordMeaning(obj);
					strEnglish = AppUtils.truncateText(strEnglish, 18);
					break;
				case mshKind:
					strChinese = obj.get("Ch");
					// The prompt becomes the tag-stripped Ch text; if that is empty or unchanged,
					// the truncated meaning is used instead.
					strEnglish = AppUtils.stripTags(obj.get("Ch"));

					if (strEnglish == null || strEnglish.length() == 0
							|| strChinese.equals(strEnglish)) {
						strEnglish = WordSession.getInstance().getWordMeaning(
								obj);
						strEnglish = AppUtils.truncateText(strEnglish, 18);
					}

					break;
				}
				Intent intent;
				if (testMethod == 1) {
					intent = new Intent(this, run_word_test_activity.class);
				} else {
					intent = new Intent(this, exchange_word_test_activity.class);
				}
				intent.putExtra("TestKind",
						getIntent().getStringExtra("TestKind"));
				intent.putExtra("Book", getIntent().getStringExtra("Book"));
				intent.putExtra("ItemName", strChinese);
				intent.putExtra("ItemInfo", strEnglish);
				intent.putExtra("ItemTotalCount", nTotalWords);
				intent.putExtra("HashObject", obj);
				startActivityForResult(intent, requestCode);
				overridePendingTransition(R.anim.test_pull_in_left,
						R.anim.test_push_out_right);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case 961:
			if (resultCode == RESULT_OK) {
				startNextTest();
			} else {
				finish();
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		testMethod = getIntent().getIntExtra("TestMethod", 1);

		Dictionary.getInstance().init(this, null);

		SharedPreferences sPrvs = AppUtils.getPreferences(this);

		if (sPrvs != null) {
			csmEnabled = sPrvs.getBoolean("m_bTestKindCSM", true);

			// One preference key sets both the msh and csh flags.
			mshEnabled = cshEnabled = sPrvs.getBoolean("m_bTestKindCSH", true);
		}

		if (WordSession.getInstance().isReshuffle()) {
			// Defaults to 2 both when the preferences are missing and when the key is absent.
			int iLearningAtleast = sPrvs != null ? sPrvs.getInt(
					"m_nLearningAtleast", 2) : 2;

			WordSession.getInstance().startSession(iLearningAtleast);

			if (WordSession.getInstance().isSessionEmpty()) {
				finish();
			} else {
				startNextTest();
			}
		}
	}

	@Override
	public void onDestroy() {

		Dictionary.getInstance().saveScore();

		super.onDestroy();
	}

};
