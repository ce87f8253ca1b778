/*
 * Shows the settings screen from word_nbpreference, stored in the shared preferences file named
 * word_nbPreferences.
 */
package com.dorvaren;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class word_nbPreferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		PreferenceManager pM = getPreferenceManager();

		// The name is set before the resource is loaded, so the preferences are read from and
		// written to that file.
		pM.setSharedPreferencesName("word_nbPreferences");

		addPreferencesFromResource(R.xml.word_nbpreference);
	}
}
