package com.dorvaren;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.dict.AppUtils;
import app.dictionary.WordSession;

/**
 * Plan progress: the plan's words in its order, cut into units of its size, one row per unit
 * with how far its words have come (each word's score counts up to the plan's at-least value).
 * The unit the start date has reached is marked.
 */
public class learningProgress extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.learning_progress);
		ListView list = new ListView(this);
		setContentView(list);

		SharedPreferences pref = AppUtils.getPreferences(this);
		WordSession session = WordSession.getInstance();
		List<Map<String, String>> words = session.loadByMode(pref.getInt("m_nLearningObjectSelect", 0));
		if (words == null || words.isEmpty()) {
			Toast.makeText(this, R.string.no_data, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		session.sortWords(words, pref.getInt("m_nLearningAscendDescend", 0) == 0, pref.getInt("m_nLearningSorting", 0));
		int quality = pref.getInt("m_nLearningQuality", 5);
		int atLeast = pref.getInt("m_nLearningAtleast", 10);
		int unit = pref.getInt("m_nLearningUnit", 0);
		long begin = pref.getLong("m_beginningDate", 0L);
		int current = begin == 0L ? 0
				: (int) ((System.currentTimeMillis() - begin) / 86400000L) / (unit == 1 ? 7 : (unit == 2 ? 30 : 1)) + 1;

		List<String> rows = new ArrayList<>();
		for (int start = 0; start < words.size(); start += quality) {
			List<Map<String, String>> part = words.subList(start, Math.min(start + quality, words.size()));
			int total = 0;
			for (Map<String, String> word : part)
				if (word.containsKey("So"))
					total += Math.min(Integer.parseInt(word.get("So")), atLeast);
			int number = rows.size() + 1;
			rows.add(getString(R.string.learning_unit, number, total * 100 / (atLeast * part.size()))
					+ (number == current ? " \u2190" : ""));
		}
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
	}
}
