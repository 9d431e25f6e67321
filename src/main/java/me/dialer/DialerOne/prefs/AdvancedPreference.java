/*
 * Builds the advanced settings screen in code. The activity applies the current theme, then
 * creates a single PreferenceScreen and fills it with checkbox, text and list preferences at the
 * root, in a DTMF category and in a debugging category, each persisted by the activity's
 * PreferenceManager under its string key. Changing the keep-in-memory or debug toggle sets
 * DialerPreference.isRestartRequired. The log entry opens SendLogActivity, and the action bar home
 * button closes the screen.
 */
package me.dialer.DialerOne.prefs;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.method.DigitsKeyListener;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import me.dialer.DialerOne.R;
import me.dialer.DialerOne.theme.ThemeConfig;
import me.dialer.DialerOne.utils.SendLogActivity;

public class AdvancedPreference extends SherlockPreferenceActivity {
    /** Selectable DTMF tone intervals. */
    private static final String [] dtmfToneInterval = {
        "50", "100", "200", "300", "400", "500"};
	
    /**
     * Default for the web search preference; it is public, so the same value can be read outside
     * this screen.
     */
    public static final String DEFAULT_WEB_SEARCH_URL = "http://google.com/#hl=en&q=";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the activity's views are built with it.
		// It comes from an object the application context returns for the service name
		// "ThemeConfig"; if that lookup returns null, this line throws before the screen exists.
		setTheme(((ThemeConfig) getApplicationContext().getSystemService("ThemeConfig")).currentTheme.styleId);
		super.onCreate(savedInstanceState);
		setPreferenceScreen(createPreferenceHierarchy());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Creates every preference object on each call and returns the filled root; order of
	 * addPreference calls is the order shown on screen.
	 */
	private PreferenceScreen createPreferenceHierarchy() {
		setTitle(R.string.pref_advanced_settings);
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(root);
		/**
		 * Now create all needed sub items
		 */
		//Allow App Keeping in Memory
		CheckBoxPreference toggleKeepAppInMemory = new CheckBoxPreference(this);
		toggleKeepAppInMemory.setKey("keep_app_in_memory_pref");
		toggleKeepAppInMemory.setDefaultValue(true);
		toggleKeepAppInMemory.setTitle(R.string.pref_keep_app_in_memory);
		toggleKeepAppInMemory.setSummary(R.string.pref_keep_app_in_memory_summary);
        //This Allow Alert Application restart
		toggleKeepAppInMemory.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		    @Override
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
		    	// The flag is static on DialerPreference and stays set after this screen closes;
		    	// returning true lets the new value be saved.
		    	DialerPreference.isRestartRequired = true;
		        return true;
		    }
		});
		root.addPreference(toggleKeepAppInMemory);	
		//Allow Choose event with str to add event in calendar
		EditTextPreference edtPrefEventWithStr = new EditTextPreference(this);
		edtPrefEventWithStr.setKey("event_with_str_pref");
		// Default comes from a string resource, so it follows the device language until the user
		// edits it.
		edtPrefEventWithStr.setDefaultValue(getString(R.string.event_with));
		edtPrefEventWithStr.setDialogTitle(R.string.app_name);
		edtPrefEventWithStr.setTitle(R.string.add_event_in_cal);
		edtPrefEventWithStr.setSummary(R.string.pref_event_with_str_summary);
        root.addPreference(edtPrefEventWithStr);
        //Allow choose phone prefix string
		EditTextPreference edtPrefPhonePrefixStr = new EditTextPreference(this);
		// No default is set, so this key has no stored value until the user enters one.
		edtPrefPhonePrefixStr.setKey("phone_prefix_str_pref");
		edtPrefPhonePrefixStr.setDialogTitle(R.string.app_name);
		edtPrefPhonePrefixStr.setTitle(R.string.pref_phone_prefix_str);
		edtPrefPhonePrefixStr.setSummary(R.string.pref_phone_prefix_str_summary);
        root.addPreference(edtPrefPhonePrefixStr);
		//Allow choose Frequent called remover
		CheckBoxPreference togglePrefFreqRemover = new CheckBoxPreference(this);	
		togglePrefFreqRemover.setKey("freq_called_remover_pref");
		togglePrefFreqRemover.setDefaultValue(false);
		togglePrefFreqRemover.setTitle(R.string.pref_freq_called_remover_summary);
		togglePrefFreqRemover.setSummaryOn(R.string.pref_enabled);
		togglePrefFreqRemover.setSummaryOff(R.string.pref_disabled);
		root.addPreference(togglePrefFreqRemover);
		//Allow choose web search numbers string
		EditTextPreference edtPrefWebSearch = new EditTextPreference(this);
		edtPrefWebSearch.setKey("web_search_number_pref");
		edtPrefWebSearch.setDialogTitle(R.string.pref_web_search_number_dialog_title);
		edtPrefWebSearch.setTitle(R.string.pref_web_search_number_str);
		edtPrefWebSearch.setSummary(R.string.pref_web_search_number_str_summary);
		edtPrefWebSearch.setDefaultValue(DEFAULT_WEB_SEARCH_URL);
        root.addPreference(edtPrefWebSearch);	
		//choose vibration after call end
		CheckBoxPreference toggleVibrateCallEnd = new CheckBoxPreference(this);	
		toggleVibrateCallEnd.setKey("vibrate_when_call_end_pref");
		toggleVibrateCallEnd.setDefaultValue(true);
		toggleVibrateCallEnd.setTitle(R.string.pref_vibrate_when_call_end_str);
		toggleVibrateCallEnd.setSummaryOn(R.string.pref_enabled);
		toggleVibrateCallEnd.setSummaryOff(R.string.pref_disabled);
		root.addPreference(toggleVibrateCallEnd);
		//2SIM toggle (built but not added to the screen)
		CheckBoxPreference toggle2SIM = new CheckBoxPreference(this);
		toggle2SIM.setKey("2sim_pref");
		toggle2SIM.setDefaultValue(false);
		toggle2SIM.setTitle("2SIM");
		toggle2SIM.setSummaryOn(R.string.pref_enabled);
		toggle2SIM.setSummaryOff(R.string.pref_disabled);
		//DTMF category
		PreferenceCategory dtmfCategory = new PreferenceCategory(this);
		dtmfCategory.setTitle(R.string.pref_dtmf_pref);
        root.addPreference(dtmfCategory);
        //dtmf custom sound delay
        ListPreference  listDtmfInterval = new ListPreference(this);
        // Entries and values share one array, so the label shown is exactly the string stored.
        listDtmfInterval.setEntries(dtmfToneInterval);
        listDtmfInterval.setEntryValues(dtmfToneInterval);
        listDtmfInterval.setDialogTitle(R.string.pref_dtmf_interval);
        listDtmfInterval.setKey("dtmf_tone_interval_pref");
        listDtmfInterval.setTitle(R.string.pref_msg_dtmf_interval);
        // Index 2 of the interval array gives a default of "200".
        listDtmfInterval.setDefaultValue(dtmfToneInterval[2]);
        listDtmfInterval.setNegativeButtonText(R.string.Cancel);
        dtmfCategory.addPreference(listDtmfInterval);
        //DTMF customizable prefix
        EditTextPreference edtPrefDtmfPrefix = new EditTextPreference(this);
        edtPrefDtmfPrefix.setKey("dtmf_tone_prefix_pref");
        edtPrefDtmfPrefix.setDialogTitle(R.string.pref_msg_dtmf_prefix);
        edtPrefDtmfPrefix.setTitle(R.string.pref_msg_dtmf_prefix);
        edtPrefDtmfPrefix.setSummary(R.string.pref_msg_dtmf_prefix_summary);
        // DigitsKeyListener(true, true) accepts digits plus a sign and a decimal point, so other
        // characters cannot be typed into the prefix.
        edtPrefDtmfPrefix.getEditText().setKeyListener(new DigitsKeyListener(true, true));
        dtmfCategory.addPreference(edtPrefDtmfPrefix);
		//Debugging category
		PreferenceCategory debuggingCategory = new PreferenceCategory(this);
		debuggingCategory.setTitle(R.string.pref_debug_pref);
        root.addPreference(debuggingCategory);
        //Allow choose debug mode
		CheckBoxPreference togglePrefDebug = new CheckBoxPreference(this);	
		togglePrefDebug.setKey("debug_mode_pref");
		togglePrefDebug.setDefaultValue(false);
		togglePrefDebug.setTitle(R.string.pref_debug);
		togglePrefDebug.setSummaryOn(R.string.pref_debug_summary_on);
		togglePrefDebug.setSummaryOff(R.string.pref_debug_summary_off);
        //This Allow Alert Application restart
		togglePrefDebug.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		    @Override
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
		    	// Same restart flag as the keep-in-memory toggle, so changing either one marks a
		    	// restart as needed.
		    	DialerPreference.isRestartRequired = true;
		        return true;
		    }
		});
		debuggingCategory.addPreference(togglePrefDebug);
		//Send logs
		Preference sendLogPref = new Preference(this);
		sendLogPref.setTitle("Send log");
		sendLogPref.setSummary("Send system log with debug info");
		sendLogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    @Override
		    public boolean onPreferenceClick(Preference preference) {
		    	// The activity is started from this activity, with the application context only
		    	// used to build the explicit Intent.
		    	Intent launchSendLog = new Intent(getApplicationContext(), SendLogActivity.class);
		    	startActivity(launchSendLog);
		        return true;
		    }
		});
		debuggingCategory.addPreference(sendLogPref);
		return root;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            break;

	        default:
	            break;
	    }

	    // Returns true for every item, so all action bar items count as handled here, including
	    // ids other than home.
	    return true;
	}	
}
