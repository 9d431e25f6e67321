/*
 * Shows the dialpad padding settings: three seek bar preferences for left, right and bottom
 * padding, declared in XML and found by key. Each one gets a listener that sets
 * DialerPreference.isRestartRequired and accepts the new value.
 */
package me.dialer.DialerOne.prefs;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import me.dialer.DialerOne.R;
import me.dialer.DialerOne.theme.ThemeConfig;
import me.dialer.DialerOne.vc.SeekBarPreference;

public class PaddingPreference extends SherlockPreferenceActivity {

	/**
	 * These must match the keys in the padding_preferences XML. findPreference returns null for a
	 * key that is absent there, and the listener calls below would then throw.
	 */
	public static final String PREF_DIALPAD_PADDING_LEFT_KEY = "pref_dialpad_padding_left_key";
	public static final String PREF_DIALPAD_PADDING_RIGHT_KEY = "pref_dialpad_padding_right_key";
	public static final String PREF_DIALPAD_PADDING_BOTTOM_KEY = "pref_dialpad_padding_bottom_key";

	public void onCreate(final Bundle savedInstanceState) {
		int chosenTheme = ((ThemeConfig) getApplicationContext()
				.getSystemService("ThemeConfig")).currentTheme.styleId;
		// The theme must be set before super.onCreate builds the views.
		setTheme(chosenTheme);

		super.onCreate(savedInstanceState);

		setTitle(R.string.pref_dialpad_padding);
		addPreferencesFromResource(R.xml.padding_preferences);

		// The casts require the XML to declare each key as a SeekBarPreference.
		SeekBarPreference leftPaddingPref = (SeekBarPreference) findPreference(PREF_DIALPAD_PADDING_LEFT_KEY);
		SeekBarPreference rightPaddingPref = (SeekBarPreference) findPreference(PREF_DIALPAD_PADDING_RIGHT_KEY);
		SeekBarPreference bottomPaddingPref = (SeekBarPreference) findPreference(PREF_DIALPAD_PADDING_BOTTOM_KEY);

		leftPaddingPref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Returning true lets the new value be stored.
						DialerPreference.isRestartRequired = true;
						return true;
					}
				});
		rightPaddingPref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						DialerPreference.isRestartRequired = true;
						return true;
					}
				});
		bottomPaddingPref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						DialerPreference.isRestartRequired = true;
						return true;
					}
				});
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the screen; true is returned for any item.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			// do nothing
		}
		return true;
	}

}
