/*
 * Builds the general settings screen: default start view, app language, theme, left-hand keypad
 * layout, and a link to the dialpad padding screen. onCreate fills static arrays from resources
 * before building the screen, because the list preferences read them. Changing the language
 * applies the new locale to the process and rebuilds the screen at once. Changing the theme
 * deletes saved font and highlight colors from the same ThemeUtils preferences that
 * DialerFontPreference writes to. Every change listener sets DialerPreference.isRestartRequired.
 */
package me.dialer.DialerOne.prefs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.Locale;

import me.dialer.DialerOne.R;
import me.dialer.DialerOne.theme.ThemeConfig;
import me.dialer.DialerOne.theme.ThemeUtils;

public class GeneralPreference extends SherlockPreferenceActivity {

	// View Mode Preference
	private static final String[] mViewList = { "Call Log", "Contacts",
			"Favorites", "Frequent" };
	private static String[] mDefViewList;

	// Theme List
	private static final String[] mThemeListVals = { "Classic", "Froyo", "Light", "Transparent", "ICS" };

	// Languages List
	private static String[] langsList;
	private static String[] langsShortList;

	/**
	 * Sets the ThemeConfig theme before super.onCreate, as the other settings screens do.
	 */
	public void onCreate(Bundle savedInstanceState) {
		// Set theme
		int chosenTheme = ((ThemeConfig) getApplicationContext().getSystemService("ThemeConfig")).currentTheme.styleId;
		setTheme(chosenTheme);

		super.onCreate(savedInstanceState);

		// Populating language arrays
		langsList = getResources().getStringArray(R.array.langsList);
		langsShortList = getResources().getStringArray(R.array.langsShortList);

		mDefViewList = new String[4];
		mDefViewList[0] = getString(R.string.menu_call_log);
		mDefViewList[1] = getString(R.string.menu_all_contacts);
		mDefViewList[2] = getString(R.string.menu_favs);
		mDefViewList[3] = getString(R.string.favoritesFrquentSeparator);

		setPreferenceScreen(createPreferenceHierarchy());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private PreferenceScreen createPreferenceHierarchy() {
		setTitle(R.string.pref_general_settings);
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		// Installed immediately, so later additions attach to the manager and load their stored
		// values.
		setPreferenceScreen(root);

		// View Mode preference
		ListPreference listViewPref = new ListPreference(this);
		listViewPref.setEntries(mDefViewList);
		listViewPref.setEntryValues(mViewList);
		listViewPref.setDefaultValue(mViewList[0]);
		listViewPref.setKey("default_view_mode_pref");
		listViewPref.setTitle(R.string.pref_def_load_view);
		listViewPref.setSummary(R.string.pref_def_load_view_summary);
		listViewPref.setDialogTitle(R.string.pref_def_load_view);
		listViewPref.setNegativeButtonText(R.string.Cancel);
		// Setting listener
		listViewPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				DialerPreference.isRestartRequired = true;
				return true;
			}
		});

		root.addPreference(listViewPref);

		// Languages
		ListPreference listLangs = new ListPreference(this);
		listLangs.setEntries(langsList);
		listLangs.setEntryValues(langsShortList);
		listLangs.setDefaultValue(langsShortList[0]);
		listLangs.setKey("application_lang_pref");
		listLangs.setTitle(R.string.pref_app_language);
		listLangs.setSummary(R.string.pref_app_language_summary);
		listLangs.setDialogTitle(R.string.msg_select_lang);
		listLangs.setNegativeButtonText(R.string.Cancel);
		listLangs.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				// newValue is one code from langsShortList. It is passed straight to new Locale,
				// then becomes both the JVM default and the resources' configuration, so later
				// getString calls use it.
				String languageToLoad = (String) newValue;
				Locale locale = new Locale(languageToLoad);
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;

				GeneralPreference.this
						.getResources()
						.updateConfiguration(config,
								GeneralPreference.this.getResources()
										.getDisplayMetrics());

				// Rebuilds and reinstalls the whole screen, so its titles are read again from
				// resources in the new language.
				createPreferenceHierarchy();
				DialerPreference.isRestartRequired = true;
				return true;
			}

		});

		root.addPreference(listLangs);

		// Default Themes List
		ListPreference listThemePref = new ListPreference(this);
		listThemePref.setEntries(mThemeListVals);
		listThemePref.setEntryValues(mThemeListVals);
		listThemePref.setDefaultValue("Classic");
		listThemePref.setKey("app_theme_pref");
		listThemePref.setTitle(R.string.pref_themes);
		listThemePref.setSummary(R.string.pref_themes_summary);
		listThemePref.setDialogTitle(R.string.pref_themes);
		listThemePref.setNegativeButtonText(R.string.Cancel);
		listThemePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						DialerPreference.isRestartRequired = true;
								
						
						// This is the same preferences object that
						// DialerFontPreference.colorChanged writes to, so the removals below hit
						// its saved colors.
						SharedPreferences sp = ThemeUtils.getSharedPreferences(getApplicationContext());
						
						// remove saved color entries on theme change
						
						sp.edit().remove(DialerFontPreference.KEY_FOREGROUND_COLOR1).commit();
						// Each removal commits on its own. The shadow color and background color
						// survive a theme change.
						sp.edit().remove(DialerFontPreference.KEY_FOREGROUND_COLOR2).commit();
						sp.edit().remove(DialerFontPreference.KEY_PREF_KEYPAD_FONTCOLOR1).commit();
						sp.edit().remove(DialerFontPreference.KEY_PREF_KEYPAD_FONTCOLOR2).commit();
						sp.edit().remove(DialerFontPreference.KEY_PREF_KEYPAD_FONTCOLOR_DIGITS).commit();
						sp.edit().remove("highlight_color_pref").commit();
						
						
						return true;
					}
				});

		root.addPreference(listThemePref);

		

		// Checkbox for Keypad Alignment options
		CheckBoxPreference togglePrefLeftHandLayout = new CheckBoxPreference(this);
		togglePrefLeftHandLayout.setKey("left_hand_layout_pref");
		togglePrefLeftHandLayout.setDefaultValue(false);
		togglePrefLeftHandLayout.setTitle(R.string.pref_left_hand_layout);
		togglePrefLeftHandLayout.setSummary(R.string.pref_left_hand_layout_summary);
		// Setting listener
		togglePrefLeftHandLayout.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				DialerPreference.isRestartRequired = true;
				return true;
			}
		});
		root.addPreference(togglePrefLeftHandLayout);

		

		// Dial Pad Padding Preference
		PreferenceScreen paddingCategory = getPreferenceManager().createPreferenceScreen(this);
		paddingCategory.setTitle(R.string.pref_dialpad_padding);
		paddingCategory.setSummary(R.string.pref_dialpad_padding_summary);

		// This screen holds no children; tapping it starts PaddingPreference through the intent.
		Intent i = new Intent(this, PaddingPreference.class);
		paddingCategory.setIntent(i);
		root.addPreference(paddingCategory);

		return root;
	}

	/*
	 * Handle action bar home button
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes this screen, and true is returned for any item.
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
