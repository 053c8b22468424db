/*
 * Settings screen built from the preferences XML that keeps each list preference's summary showing
 * the label of its current value. The values come from ComicConfig: onCreate fills all four
 * summaries, and each later change reloads the config and refreshes only the changed key's
 * summary. Each label array must follow the order of its values array, because the index found in
 * one is used to read the other.
 */
package com.renvirix.comicviewer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class ComicsSettings extends
PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "ComicsSettings";
	private final boolean LOG_DEBUG = false;
	@Override
	public void onCreate(Bundle icicle) {
		setTheme(R.style.PreferencesTheme);
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.preferences);

		ComicConfig config = ComicViewerApplication.getConfigManager();
		Resources res = getResources();

		updateBackColor(res, config);
		updateFitStyle(res, config);
		updateReadDirection(res, config);
		updateRotation(res, config);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Makes changes saved on this screen reach onSharedPreferenceChanged.
		prefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onBackPressed() {
		Intent data = getIntent();
		// Going back reports RESULT_OK along with the launching intent.
		setResult(RESULT_OK, data);
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_zoom_enter, R.anim.activity_zoom_exit);
	}

	private void updateBackColor(Resources res, ComicConfig config) {
		Preference listPref = findPreference(ComicConfig.PREF_STRING_BACK_COLOR);
		int indexOf = mapStringInArrays(res.getStringArray(R.array.color_array_values), config.mBackColor);
		listPref.setSummary(res.getStringArray(R.array.color_array)[indexOf]);
	}

	private void updateRotation(Resources res, ComicConfig config) {
		Preference listPref = findPreference(ComicConfig.PREF_INT_SCREEN_ROTATION);
		// mScreenRotation is an int, so it is matched as its decimal string, e.g. 1 as "1".
		int indexOf = mapStringInArrays(res.getStringArray(R.array.screen_rotation_values), String.valueOf(config.mScreenRotation));
		listPref.setSummary(res.getStringArray(R.array.screen_rotation)[indexOf]);
	}

	private void updateFitStyle(Resources res, ComicConfig config) {
		Preference listPref = findPreference(ComicConfig.PREF_INT_FIT_STYLE);
		int indexOf = mapStringInArrays(res.getStringArray(R.array.fit_style_values), String.valueOf(config.mFitStyle));
		listPref.setSummary(res.getStringArray(R.array.fit_style)[indexOf]);
	}
	
	private void updateReadDirection(Resources res, ComicConfig config) {
		Preference listPref = findPreference(ComicConfig.PREF_INT_READ_DIRECTION);
		int indexOf = mapStringInArrays(res.getStringArray(R.array.read_direction_values), String.valueOf(config.mReadDirection));
		listPref.setSummary(res.getStringArray(R.array.read_direction)[indexOf]);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		ComicConfig config = ComicViewerApplication.getConfigManager();
		// Reloaded first so the summary shows the value just saved rather than the old one.
		config.loadConfig();

		Resources res = getResources();
		if(key.equals(ComicConfig.PREF_STRING_BACK_COLOR)) {
			updateBackColor(res, config);
		} else if(key.equals(ComicConfig.PREF_INT_SCREEN_ROTATION)) {
			updateRotation(res, config);
		} else if(key.equals(ComicConfig.PREF_INT_FIT_STYLE)) {
			updateFitStyle(res, config);
		} else if(key.equals(ComicConfig.PREF_INT_READ_DIRECTION)) {
			updateReadDirection(res, config);
		}
	}
	
	/**
	 * Returns the index of the first equal entry, or 0 if none matches. E.g. values {"0","1","2"}
	 * with "2" give 2, while "5" gives 0, so an unknown value shows the first label.
	 */
	private int mapStringInArrays(String[] stringArray, String compStr) {
		int ret = 0;
		for(int i = 0;i < stringArray.length;i++) {
			if(stringArray[i].equals(compStr)) {
				ret = i;
				break;
			}
		}
		return ret;
	}
}
