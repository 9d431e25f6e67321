/*
 * Builds the call log settings screen in code: check boxes and a day-period list saved under fixed
 * preference keys, plus an entry that exports the call log to a CSV file. onCreate applies the
 * theme from the application's ThemeConfig service, fills the static period list, and then builds
 * the preference hierarchy that uses it. Changing the unknown-contact grouping option sets a
 * static restart flag on DialerPreference. The action bar home button closes the activity.
 */
package me.dialer.DialerOne.prefs;

import android.database.Cursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.CallLog;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.Date;

import me.dialer.DialerOne.DialerActivity;
import me.dialer.DialerOne.R;
import me.dialer.DialerOne.theme.ThemeConfig;
import me.dialer.DialerOne.utils.ContactsUtils;
import me.dialer.DialerOne.utils.Debug;

public class CallLogPreference extends SherlockPreferenceActivity
{
	/**
	 * Static, and rebuilt on every onCreate. It serves as both the entries and the values of the
	 * period list, so the value saved is the shown text: a day count such as "7", or the localized
	 * "all" string rather than a number.
	 */
	public static String [] mCallLogPeriodList;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme is applied before super.onCreate so the screen's views are created with its
		// style.
		final ThemeConfig ts = (ThemeConfig) getApplicationContext().getSystemService("ThemeConfig");
		setTheme(ts.currentTheme.styleId);

		super.onCreate(savedInstanceState);

		// This must be filled before createPreferenceHierarchy runs, because the period list reads
		// it and uses index 0 as its default.
		mCallLogPeriodList = new String[]
		{getString(R.string.msg_all), "3", "7", "15", "30"};

		setPreferenceScreen(createPreferenceHierarchy());

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private PreferenceScreen createPreferenceHierarchy()
	{
		setTitle(R.string.pref_calllog_pref);
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(root);

		CheckBoxPreference togglePrefExactCallLog = new CheckBoxPreference(this);
		togglePrefExactCallLog.setKey("is_exact_call_log_pref");
		// Default values apply only while the key has no stored value yet.
		togglePrefExactCallLog.setDefaultValue(true);
		togglePrefExactCallLog.setTitle(R.string.pref_exact_call_log);
		togglePrefExactCallLog.setSummary(R.string.pref_exact_call_log_summary);
		root.addPreference(togglePrefExactCallLog);

		CheckBoxPreference togglePrefGroupCallLog = new CheckBoxPreference(this);
		togglePrefGroupCallLog.setKey("group_calls_by_contact_in_calllog_pref");
		togglePrefGroupCallLog.setDefaultValue(true);
		togglePrefGroupCallLog.setTitle(R.string.pref_group_call_log);
		togglePrefGroupCallLog.setSummary(R.string.pref_group_call_log_summary);
		root.addPreference(togglePrefGroupCallLog);

		CheckBoxPreference togglePrefGroupUnknownCallLog = new CheckBoxPreference(this);
		togglePrefGroupUnknownCallLog.setKey("group_calls_by_unknown_contact_in_calllog_pref");
		togglePrefGroupUnknownCallLog.setDefaultValue(false);
		togglePrefGroupUnknownCallLog.setTitle(R.string.pref_group_unknown_call_log);
		togglePrefGroupUnknownCallLog.setSummary(R.string.pref_group_unknown_call_log_summary);
		root.addPreference(togglePrefGroupUnknownCallLog);
		// This is called after addPreference so the key can be looked up in the attached
		// hierarchy. The option is disabled while group-by-contact is unchecked.
		togglePrefGroupUnknownCallLog.setDependency(togglePrefGroupCallLog.getKey());
		togglePrefGroupUnknownCallLog.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					// Returning true lets the new value be saved. The static flag stays set for
					// other code to read.
					DialerPreference.isRestartRequired = true;
					return true;
				}
			});

		CheckBoxPreference togglePrefOpenContact = new CheckBoxPreference(this);
		togglePrefOpenContact.setKey("is_open_contact_info_in_calls_pref");
		togglePrefOpenContact.setDefaultValue(true);
		togglePrefOpenContact.setTitle(R.string.pref_open_contact_info_in_calls);
		togglePrefOpenContact.setSummary(R.string.pref_open_contact_info_in_calls_summary);
		root.addPreference(togglePrefOpenContact);

		final ListPreference listCallLogPeriodPref = new ListPreference(this);

		listCallLogPeriodPref.setEntries(mCallLogPeriodList);
		listCallLogPeriodPref.setEntryValues(mCallLogPeriodList);
		listCallLogPeriodPref.setKey("default_display_period_pref");
		listCallLogPeriodPref.setTitle(R.string.pref_calllog_period);
		listCallLogPeriodPref.setDialogTitle(R.string.msg_days);
		listCallLogPeriodPref.setSummary(R.string.pref_calllog_period_summary);
		// New installs default to the first entry, the localized "all" period.
		listCallLogPeriodPref.setDefaultValue(mCallLogPeriodList[0]);
		listCallLogPeriodPref.setNegativeButtonText(R.string.Cancel);
		root.addPreference(listCallLogPeriodPref);

		CheckBoxPreference togglePrefHideNumber = new CheckBoxPreference(this);
		togglePrefHideNumber.setKey("hide_phone_number_in_call_log_pref");
		togglePrefHideNumber.setDefaultValue(false);
		togglePrefHideNumber.setTitle(R.string.pref_hide_phone_number);
		togglePrefHideNumber.setSummary(R.string.pref_hide_phone_number_summary);
		root.addPreference(togglePrefHideNumber);

		CheckBoxPreference togglePrefHideDuration = new CheckBoxPreference(this);
		togglePrefHideDuration.setKey("hide_call_duration_pref");
		togglePrefHideDuration.setDefaultValue(true);
		togglePrefHideDuration.setTitle(R.string.pref_hide_duration);
		togglePrefHideDuration.setSummary(R.string.pref_hide_duration_summary);
		root.addPreference(togglePrefHideDuration);

		final CheckBoxPreference togglePrefShowImStatus = new CheckBoxPreference(this);
		togglePrefShowImStatus.setKey("show_im_status_in_calls_pref");
		togglePrefShowImStatus.setDefaultValue(false);
		togglePrefShowImStatus.setTitle(R.string.pref_show_im_status__in_call_log);
		// Separate on and off summaries make the text follow the check state.
		togglePrefShowImStatus.setSummaryOn(R.string.pref_show_im_status__in_call_log_summary_on);
		togglePrefShowImStatus.setSummaryOff(R.string.pref_show_im_status__in_call_log_summary_off);
		root.addPreference(togglePrefShowImStatus);

		Preference backupPref = new Preference(this);
		backupPref.setTitle(R.string.pref_export_calls);
		backupPref.setSummary(R.string.pref_export_calls_summary);
		backupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					try
					{
						// The file gets a comment line with the current time, a four-column header
						// row, then one row per call, newest first by "date DESC".
						ContactsUtils.CsvWriter csvw = new ContactsUtils.CsvWriter("calls.csv");
						csvw.comment("Call Log export. " + new Date(System.currentTimeMillis()));
						csvw.value("Phone Number").value("Contact Name").value("Call Date").value("Call Duration");
						Cursor cur = null;
						try
						{
							cur = getContentResolver().query(CallLog.Calls.CONTENT_URI, DialerActivity.CALL_LOG_PROJECTION, null, null, "date DESC");
							// If the cursor is null or the log is empty, only the header is
							// written and the success toast still shows.
							if (cur != null && cur.moveToFirst())
							{
								do
								{
									// Starts a new row before each record, which also ends the
									// header row.
									csvw.newLine();
									// Column indexes follow the order of
									// DialerActivity.CALL_LOG_PROJECTION. Change both together.
									csvw.value(cur.getString(DialerActivity.CALLER_NUMBER_COLUMN_INDEX)).value(cur.getString(DialerActivity.CALLER_NAME_COLUMN_INDEX)).value(ContactsUtils.dtStr(cur.getLong(DialerActivity.CALLER_DATE_COLUMN_INDEX))).value(ContactsUtils.durationToMMSS(cur.getLong(DialerActivity.CALLER_DURATION_COLUMN_INDEX)));
								}
								while (cur.moveToNext());
							}
							// This toast is reached only if the query and every row finish without
							// throwing.
							Toast.makeText(CallLogPreference.this, R.string.msg_export_calls_complete, Toast.LENGTH_SHORT).show();
						}
						finally
						{
							// The cursor and the file are closed even when the query or writing a
							// row throws. The exception then reaches the catch below, which shows
							// the error message.
							ContactsUtils.close(cur);
							csvw.flush().close();
						}
					}
					catch (Exception ex)
					{
						// Any failure while creating the writer, querying, writing or closing ends
						// here. The message is shown and the error is logged.
						Toast.makeText(CallLogPreference.this, R.string.msg_export_calls_error, Toast.LENGTH_SHORT).show();
						Debug.err("Export calls error.", ex);
					}
					// The click counts as handled whether the export worked or not.
					return true;
				}
			});
		root.addPreference(backupPref);

		return root;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the home item has an action. Every item, including unknown ones, is reported as
		// handled by the return true below.
		switch (item.getItemId())
		{
		case android.R.id.home:
		// Closes this screen and returns to the previous one.
		finish();
		break;
		}
		return true;
	}
}
