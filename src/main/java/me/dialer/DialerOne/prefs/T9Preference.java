/*
 * Builds a settings screen in code for contact search options, adding check boxes and one language
 * list under a root PreferenceScreen. Some items set the static DialerPreference.isRestartRequired
 * flag when their value changes, while the others save without touching it. The activity applies
 * the current theme before creating itself and closes when the action bar home item is pressed.
 */
package me.dialer.DialerOne.prefs;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import me.dialer.DialerOne.R;
import me.dialer.DialerOne.theme.ThemeConfig;

public class T9Preference extends SherlockPreferenceActivity {

	/**
	 * Serves as both the entries and the entry values of the language list, so the stored value is
	 * the label itself. The default is index 0, and renaming a label leaves any already stored
	 * value matching no entry.
	 */
	public static final String[] mDisplayLangs = new String[] { "English",
			"Russian", "German", "Hebrew", "Swedish", "Finnish", "Czech",
			"Romanian", "Polish", "Greek", "\u7b80\u4f53\u4e2d\u6587",
			"\u7e41\u9ad4\u4e2d\u6587", "French", "Ukrainian", "Kazakh",
			"Korean", "Danish/Norwegian", "Arabic", "Bulgarian", "Persian",
			"Hungarian", "Turkish", "Croatian", "Czecho-Slovak extended",
			"Georgian", "Spanish", "Vietnamese", "Portuguese", "Latvian",
			"Belarusian", "Estonian", "\u65e5\u672c\u8a9e" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the activity's views are built with it.
		// The style id comes from the ThemeConfig object that getSystemService returns on the
		// application context.
		setTheme(((ThemeConfig) getApplicationContext()
				.getSystemService("ThemeConfig")).currentTheme.styleId);

		super.onCreate(savedInstanceState);
		// createPreferenceHierarchy already attaches this same root, and this call sets it again
		// once it is fully built.
		setPreferenceScreen(createPreferenceHierarchy());

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private PreferenceScreen createPreferenceHierarchy() {
		setTitle(R.string.pref_t9_pref);
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(
				this);
		setPreferenceScreen(root);

		CheckBoxPreference togglePrefPhones = new CheckBoxPreference(this);
		togglePrefPhones.setKey("contacts_with_phones_pref");
		// The defaults here match the ones in Prefs.init, so the box shown before the key is first
		// written agrees with the cached value.
		togglePrefPhones.setDefaultValue(false);
		togglePrefPhones.setTitle(R.string.pref_contacts_with_phones);
		togglePrefPhones.setSummary(R.string.pref_contacts_with_phones_summary);
		root.addPreference(togglePrefPhones);
		{
			CheckBoxPreference togglePrefNameAndPhone = new CheckBoxPreference(this);
			togglePrefNameAndPhone.setKey("t9_names_and_phones_pref");
			togglePrefNameAndPhone.setDefaultValue(false);
			togglePrefNameAndPhone.setTitle(R.string.pref_t9_name_and_number);
			togglePrefNameAndPhone
					.setSummary(R.string.pref_t9_name_and_number_summary);
			// Flags a restart instead of applying the change here. Returning true lets the new
			// value be saved.
			togglePrefNameAndPhone
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							DialerPreference.isRestartRequired = true;
							return true;
						}
					});
			root.addPreference(togglePrefNameAndPhone);
		}

		{
			ListPreference listT9LangPref = new ListPreference(this);
			listT9LangPref.setEntries(mDisplayLangs);
			listT9LangPref.setEntryValues(mDisplayLangs);
			listT9LangPref.setKey("t9_search_def_lang_pref");
			listT9LangPref.setTitle(R.string.pref_t9_lang);
			listT9LangPref.setSummary(R.string.pref_t9_lang_summary);
			listT9LangPref.setDialogTitle(R.string.msg_select_lang);
			// Uses the first label as the default, so an unset language reads as index 0.
			listT9LangPref.setDefaultValue(mDisplayLangs[0]);
			listT9LangPref.setNegativeButtonText(R.string.Cancel);
			listT9LangPref
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							DialerPreference.isRestartRequired = true;
							return true;
						}
					});
			root.addPreference(listT9LangPref);
		}

		// No change listener here: toggling this box, the search-in-calls box or the save-query
		// box does not set isRestartRequired.
		CheckBoxPreference toggleDeepSearch = new CheckBoxPreference(this);
		toggleDeepSearch.setKey("is_inclusive_search_pref");
		toggleDeepSearch.setDefaultValue(false);
		toggleDeepSearch.setTitle(R.string.pref_deep_search);
		toggleDeepSearch.setSummary(R.string.pref_deep_search_summary);
		root.addPreference(toggleDeepSearch);

		CheckBoxPreference toggleSearchInCalls = new CheckBoxPreference(this);
		toggleSearchInCalls.setKey("is_search_in_calls_pref");
		// Default true, matching what Prefs.init uses for is_search_in_calls_pref.
		toggleSearchInCalls.setDefaultValue(true);
		toggleSearchInCalls.setTitle(R.string.pref_search_calls);
		toggleSearchInCalls.setSummary(R.string.pref_search_calls_summary);
		root.addPreference(toggleSearchInCalls);

		{
			CheckBoxPreference togglePrefSortByTimesContacted = new CheckBoxPreference(
					this);
			togglePrefSortByTimesContacted.setKey("sort_by_times_contacted_pref");
			togglePrefSortByTimesContacted.setDefaultValue(false);
			togglePrefSortByTimesContacted.setTitle(R.string.pref_sort_times_contacted);
			togglePrefSortByTimesContacted.setSummary(R.string.pref_sort_times_contacted_summary);

			togglePrefSortByTimesContacted
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							DialerPreference.isRestartRequired = true;
							return true;
						}
					});
			root.addPreference(togglePrefSortByTimesContacted);
		}

		{
			final CheckBoxPreference toggleSearchInPhoneticName = new CheckBoxPreference(
					this);
			toggleSearchInPhoneticName
					.setKey("search_in_phonetic_name_pref");
			toggleSearchInPhoneticName.setDefaultValue(false);
			toggleSearchInPhoneticName
					.setTitle(R.string.phonetic_name_search_pref);
			toggleSearchInPhoneticName
					.setSummary(R.string.phonetic_name_search_pref);
			toggleSearchInPhoneticName
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(
								Preference preference, Object newValue) {
							DialerPreference.isRestartRequired = true;
							return true;
						}
					});
			root.addPreference(toggleSearchInPhoneticName);
		}

		CheckBoxPreference toggleSaveQuery = new CheckBoxPreference(this);
		toggleSaveQuery.setKey("save_and_show_last_query_pref");
		toggleSaveQuery.setDefaultValue(false);
		toggleSaveQuery.setTitle(R.string.pref_save_query);
		toggleSaveQuery.setSummary(R.string.pref_save_query_summary);
		root.addPreference(toggleSaveQuery);

		return root;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Runs after the superclass has applied the new configuration and passes the application
		// context.
		DialerPreference.updateConfigLang(getApplicationContext());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so the event is consumed even when it is not the home
		// button; only home closes this screen.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		return true;
	}
}
