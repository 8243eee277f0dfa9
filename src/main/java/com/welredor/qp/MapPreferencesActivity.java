/*
 * Shows the map settings from the mapsettings XML and publishes the satellite and traffic checkbox
 * preferences in static fields. The fields are looked up in onCreate and again in onResume, and
 * cleared in onDestroy. Only the satellite preference gets a change listener, which copies the new
 * value into its summary.
 */
package com.welredor.qp;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class MapPreferencesActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	public static final String TRAFFIC = "traffic";
	public static final String KEY_LIST_PREFERENCE = "server";
	public static final String SATELLITE = "satellite";
	/**
	 * These static fields outlive the activity; the two it sets are cleared when it is destroyed.
	 */
	public static EditTextPreference mEditTextPreference;
	public static CheckBoxPreference mPgraphicsPreference;
	public static CheckBoxPreference mZoomPreference;
	public static CheckBoxPreference mSatPreference;
	public static CheckBoxPreference mTrafficPreference;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		addPreferencesFromResource(R.xml.mapsettings);
		PreferenceScreen prefSet = getPreferenceScreen();
		// The casts assume these keys name checkbox preferences in mapsettings.
		mSatPreference = (CheckBoxPreference) prefSet.findPreference(SATELLITE);
		mTrafficPreference = (CheckBoxPreference) prefSet.findPreference(TRAFFIC);
		mSatPreference.setOnPreferenceChangeListener(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		PreferenceScreen prefSet = getPreferenceScreen();
		// Looking them up again on resume points the static fields back at this instance's
		// preferences.
		mSatPreference = (CheckBoxPreference) prefSet.findPreference(SATELLITE);
		mTrafficPreference = (CheckBoxPreference) prefSet.findPreference(TRAFFIC);
	}
	@Override
	protected void onDestroy() {
		mSatPreference = null;
		mTrafficPreference = null;
		super.onDestroy();
	}
	/**
	 * Returning true lets the change be stored. A checkbox value is a Boolean, so the summary
	 * reads "true" or "false".
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if(preference == mSatPreference){
			mSatPreference.setSummary(newValue.toString());
			return true;
		}

		return false;
	}
	

}
