/*
 * Builds the appearance settings screen in code. onCreate applies the theme from the application's
 * "ThemeConfig" system service, loads localized labels into the two label arrays, then installs
 * the tree built by createPreferenceHierarchy. Each keyed preference is saved under its key. Most
 * change listeners only set DialerPreference.isRestartRequired, so those changes take effect after
 * a restart. The status bar shortcut list instead broadcasts the chosen value at once through
 * updateStatusBarShortcut, and the action bar Up button closes the activity.
 */
package me.dialer.DialerOne.prefs;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.method.DigitsKeyListener;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import me.dialer.DialerOne.R;
import me.dialer.DialerOne.theme.ThemeConfig;
import me.dialer.DialerOne.utils.Constants;

public class AppearancePreference extends SherlockPreferenceActivity {
    public static final String DEFAULT_FONT_SIZE = "20";
    /**
     * Stored values for the status bar shortcut list, matched by index to the localized labels in
     * mShortcutIntegrationList. These fixed strings, not the labels, are what get saved and
     * broadcast, so reordering one array without the other mislabels the choices.
     */
    private static final String[] mShortcutIntegrationListVals = new String[]{
            "Add", "Add & hide icon", "Do not add"};
    /**
     * Stored dialpad size values, matched by index to the labels in mSizeList: small, normal,
     * large, huge.
     */
    private static final String[] mDialpadSizeListVals = new String[]{"50", "55", "65", "75"};
    /**
     * Index 1 is "55", the value shown with the "normal" label.
     */
    public static final String DEFAULT_DIALPAD_SIZE = mDialpadSizeListVals[1];

    /**
     * Filled in onCreate rather than at declaration because getString needs the activity's
     * resources.
     */
    private String[] mShortcutIntegrationList;
    private String[] mSizeList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the activity's views are built with the
        // chosen style.
        ThemeConfig themeConfig = (ThemeConfig) getApplicationContext().getSystemService(
                "ThemeConfig");
        setTheme(themeConfig.currentTheme.styleId);

		super.onCreate(savedInstanceState);

        // Both label arrays must be filled before createPreferenceHierarchy runs, since it hands
        // them to the list preferences as entries.
        mShortcutIntegrationList = new String[] {
                getString(R.string.add_icon_pref),
                getString(R.string.add_hide_icon_pref),
                getString(R.string.do_not_add_pref)};
        mSizeList = new String[]{
                getString(R.string.pref_size_small),
                getString(R.string.pref_size_normal),
                getString(R.string.pref_size_large),
                getString(R.string.pref_size_huge)};

        // createPreferenceHierarchy already installs the same root early on; this call sets it
        // again once all children are in place.
        setPreferenceScreen(createPreferenceHierarchy());

        // The Up arrow this shows is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private PreferenceScreen createPreferenceHierarchy() {
        // Root
        setTitle(R.string.pref_appearance_settings);
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        // The empty root is installed before any child is added, so each child is added to a
        // screen that is already attached.
        setPreferenceScreen(root);

        CheckBoxPreference togglePrefFullscreen = new CheckBoxPreference(this);
        togglePrefFullscreen.setKey("full_screen_pref");
        togglePrefFullscreen.setDefaultValue(false);
        togglePrefFullscreen.setTitle(R.string.pref_fullscreen);
        togglePrefFullscreen.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The listener only records that a restart is needed; returning true lets the new
                // value be saved as usual.
                DialerPreference.isRestartRequired = true;
                return true;
            }
        });
        root.addPreference(togglePrefFullscreen);

        CheckBoxPreference togglePrefDisplayFoto = new CheckBoxPreference(this);
        togglePrefDisplayFoto.setKey("display_photo_pref");
        togglePrefDisplayFoto.setDefaultValue(true);
        togglePrefDisplayFoto.setTitle(R.string.pref_display_photo);
        togglePrefDisplayFoto.setSummary(R.string.pref_display_photo_summary);
        togglePrefDisplayFoto.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                DialerPreference.isRestartRequired = true;
                return true;
            }
        });
        root.addPreference(togglePrefDisplayFoto);

        CheckBoxPreference togglePrefDisplayFotoCallLog = new CheckBoxPreference(this);
        togglePrefDisplayFotoCallLog.setKey("display_photo_calllog_pref");
        togglePrefDisplayFotoCallLog.setDefaultValue(true);
        togglePrefDisplayFotoCallLog.setTitle(R.string.pref_display_photo_calllog);
        togglePrefDisplayFotoCallLog.setSummary(R.string.pref_display_photo_calllog_summary);
        togglePrefDisplayFotoCallLog.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                DialerPreference.isRestartRequired = true;
                return true;
            }
        });
        root.addPreference(togglePrefDisplayFotoCallLog);
        // This is called only after both check boxes are in root, because the dependency is found
        // by looking up the key in the attached tree. Once linked, the call log photo option is
        // disabled whenever the display photo box is unchecked.
        togglePrefDisplayFotoCallLog.setDependency(togglePrefDisplayFoto.getKey());

        CheckBoxPreference togglePrefVisibleActionBar = new CheckBoxPreference(this);
        togglePrefVisibleActionBar.setKey("actionbar_visible_pref");
        togglePrefVisibleActionBar.setDefaultValue(true);
        togglePrefVisibleActionBar.setTitle(R.string.pref_action_bar);
        togglePrefVisibleActionBar.setSummaryOn(R.string.pref_enabled);
        togglePrefVisibleActionBar.setSummaryOff(R.string.pref_disabled);
        togglePrefVisibleActionBar.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                DialerPreference.isRestartRequired = true;
                return true;
            }
        });
        root.addPreference(togglePrefVisibleActionBar);

        CheckBoxPreference togglePrefSortByFamily = new CheckBoxPreference(this);
        togglePrefSortByFamily.setKey("sort_by_family_pref");
        togglePrefSortByFamily.setDefaultValue(false);
        togglePrefSortByFamily.setTitle(R.string.pref_order_by_family);
        togglePrefSortByFamily.setSummary(R.string.pref_order_by_family_summary);
        // On SDK versions below 8 the box is shown greyed out and cannot be toggled.
        togglePrefSortByFamily.setEnabled(Constants.SDK_VERSION >= 8);
        root.addPreference(togglePrefSortByFamily);

        CheckBoxPreference togglePrefMultilineNames = new CheckBoxPreference(this);
        togglePrefMultilineNames.setKey("is_multiline_names_pref");
        togglePrefMultilineNames.setDefaultValue(false);
        togglePrefMultilineNames.setTitle(R.string.pref_show_multiline_names);
        togglePrefMultilineNames.setSummaryOn(R.string.pref_show_multiline_names_summary_on);
        togglePrefMultilineNames.setSummaryOff(R.string.pref_show_multiline_names_summary_off);
        root.addPreference(togglePrefMultilineNames);

        CheckBoxPreference togglePrefDisplayCallBtns = new CheckBoxPreference(this);
        togglePrefDisplayCallBtns.setKey("hide_call_btn_pref");
        togglePrefDisplayCallBtns.setDefaultValue(true);
        togglePrefDisplayCallBtns.setTitle(R.string.pref_display_call_btn);
        togglePrefDisplayCallBtns.setSummary(R.string.pref_display_call_btn_summary);
        togglePrefDisplayCallBtns.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                DialerPreference.isRestartRequired = true;
                return true;
            }
        });
        root.addPreference(togglePrefDisplayCallBtns);

        CheckBoxPreference togglePrefDisplayJob = new CheckBoxPreference(this);
        togglePrefDisplayJob.setKey("show_company_and_job_pref");
        togglePrefDisplayJob.setDefaultValue(true);
        togglePrefDisplayJob.setTitle(R.string.pref_show_company_and_job);
        togglePrefDisplayJob.setSummary(R.string.pref_show_company_and_job_summary);
        root.addPreference(togglePrefDisplayJob);

        CheckBoxPreference togglePrefDisplayAccountIcon = new CheckBoxPreference(this);
        togglePrefDisplayAccountIcon.setKey("show_account_icon_pref");
        togglePrefDisplayAccountIcon.setDefaultValue(true);
        togglePrefDisplayAccountIcon.setTitle(R.string.pref_show_account_icons);
        togglePrefDisplayAccountIcon.setSummary(R.string.pref_show_account_icons_summary);
        root.addPreference(togglePrefDisplayAccountIcon);

        /* Screen Color */
        final PreferenceScreen colorPref =
                getPreferenceManager().createPreferenceScreen(this);
        // This nested screen has no key and saves nothing; it only serves as a tappable entry.
        colorPref.setTitle(R.string.pref_color);
        colorPref.setSummary(R.string.pref_color_summary);
        // Tapping the entry starts the DialerFontPreference activity through this intent instead
        // of opening a sub screen.
        colorPref.setIntent(new Intent(this, DialerFontPreference.class));
        root.addPreference(colorPref);

        EditTextPreference edtPrefFontSize = new EditTextPreference(this);
        edtPrefFontSize.setKey("font_size_pref");
        // The size is kept as a string, so the default is the text "20" rather than a number.
        edtPrefFontSize.setDefaultValue(DEFAULT_FONT_SIZE);
        edtPrefFontSize.setDialogTitle(R.string.msg_font_size);
        edtPrefFontSize.setTitle(R.string.msg_font_size);
        // DigitsKeyListener with sign false and decimal true lets the user type digits and one
        // decimal point. For example, "18.5" can be entered but "-3" cannot. The value is still
        // saved as text.
        edtPrefFontSize.getEditText().setKeyListener(DigitsKeyListener.getInstance(false, true));
        edtPrefFontSize.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                DialerPreference.isRestartRequired = true;
                return true;
            }
        });
        root.addPreference(edtPrefFontSize);

        ListPreference listPrefStatusBarShortcut = new ListPreference(this);
        listPrefStatusBarShortcut.setKey("status_bar_shortcut_integration_pref");
        listPrefStatusBarShortcut.setEntries(mShortcutIntegrationList);
        listPrefStatusBarShortcut.setEntryValues(mShortcutIntegrationListVals);
        // Index 2 makes "Do not add" the default.
        listPrefStatusBarShortcut.setDefaultValue(mShortcutIntegrationListVals[2]);
        listPrefStatusBarShortcut.setDialogTitle(R.string.pref_statusbar);
        listPrefStatusBarShortcut.setTitle(R.string.pref_statusbar);
        listPrefStatusBarShortcut.setSummary(R.string.pref_statusbar_summary);
        listPrefStatusBarShortcut.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the entry value, not the label. For example, picking the second
                // label gives "Add & hide icon" whatever the device language.
                String val = (String) newValue;
                // The broadcast is sent while the listener runs, so the change applies without a
                // restart. Returning true then lets the choice be saved.
                updateStatusBarShortcut(val);

                return true;
            }
        });
        root.addPreference(listPrefStatusBarShortcut);

        // The category is added to root before its children, so they are added to a group that is
        // already attached.
        PreferenceCategory dialpadCategory = new PreferenceCategory(this);
        dialpadCategory.setTitle(R.string.pref_dialpad);
        root.addPreference(dialpadCategory);

        ListPreference listPrefDialpadSize = new ListPreference(this);
        listPrefDialpadSize.setKey("dialpad_size_pref");
        listPrefDialpadSize.setEntries(mSizeList);
        listPrefDialpadSize.setEntryValues(mDialpadSizeListVals);
        // The default is "55", shown with the normal size label.
        listPrefDialpadSize.setDefaultValue(DEFAULT_DIALPAD_SIZE);
        listPrefDialpadSize.setDialogTitle(R.string.pref_dialpad_size);
        listPrefDialpadSize.setTitle(R.string.pref_dialpad_size);
        listPrefDialpadSize.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                DialerPreference.isRestartRequired = true;
                return true;
            }
        });
        dialpadCategory.addPreference(listPrefDialpadSize);

        CheckBoxPreference togglePrefHideUnderlineDialpad = new CheckBoxPreference(this);
        togglePrefHideUnderlineDialpad.setKey("hide_underline_view_in_dialpad_pref");
        togglePrefHideUnderlineDialpad.setDefaultValue(false);
        togglePrefHideUnderlineDialpad.setTitle(R.string.pref_hide_underline_views_in_dialpad);
        togglePrefHideUnderlineDialpad
                .setSummary(R.string.pref_hide_underline_views_in_dialpad_summary);
        togglePrefHideUnderlineDialpad.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                DialerPreference.isRestartRequired = true;
                return true;
            }
        });
        dialpadCategory.addPreference(togglePrefHideUnderlineDialpad);

        return root;
    }

    private void updateStatusBarShortcut(String value) {
        // The action string and the extra key must match exactly what the receiving component
        // listens for.
        Intent intent = new Intent("me.dialer.DialerOne.ACTION_UPDATE_STATUS_BAR");
        intent.putExtra("EXTRA_UPDATE_STATUS_BAR", value);
        sendBroadcast(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True is returned for every item, so even items not handled here are reported as
        // consumed.
        switch (item.getItemId()) {
			case android.R.id.home:
	            // Up finishes this activity, which returns to whatever screen started it.
	            finish();
				break;
        }
        return true;
    }
}
