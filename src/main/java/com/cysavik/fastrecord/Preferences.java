/*
 * Shows the settings declared in R.xml.preference; the preference framework writes each change to
 * the default shared preferences.
 */
package com.cysavik.fastrecord;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen for the recording options; the services read its keys when they start.
 */
public class Preferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);
	}
}
