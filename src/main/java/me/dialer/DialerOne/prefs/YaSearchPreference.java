/*
 * Shows a settings screen with a toggle for ya_search_enabled_pref and an item that calls
 * YaUtils.updateDB. Both set DialerPreference.isRestartRequired, and the update item reports its
 * outcome in a short toast. onCreateDialog builds an indeterminate, cancelable progress dialog for
 * DIALOG_KEY_UPDATE.
 */
package me.dialer.DialerOne.prefs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import me.dialer.DialerOne.R;
import me.dialer.DialerOne.theme.ThemeConfig;
import me.dialer.DialerOne.utils.Debug;
import me.dialer.DialerOne.ya.YaUtils;

public class YaSearchPreference extends SherlockPreferenceActivity {
    
    private static final int DIALOG_KEY_UPDATE = 1;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(((ThemeConfig) getApplicationContext()
				.getSystemService("ThemeConfig")).currentTheme.styleId);

		super.onCreate(savedInstanceState);
		setPreferenceScreen(createPreferenceHierarchy());

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private PreferenceScreen createPreferenceHierarchy() {
		setTitle(R.string.pref_ya_search_settings);
		
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(
				this);
		setPreferenceScreen(root);
		
        CheckBoxPreference toggleYaSearch = new CheckBoxPreference(this);
        toggleYaSearch.setKey("ya_search_enabled_pref");
        toggleYaSearch.setDefaultValue(false);
        toggleYaSearch.setTitle(R.string.ya_search_pref);
        toggleYaSearch.setSummaryOn(R.string.ya_search_on_pref);
        toggleYaSearch.setSummaryOff(R.string.ya_search_off_pref);
        
        // A click listener rather than a change listener, so the restart flag is set on every tap
        // whatever the new value is. Returning true marks the click as handled.
        toggleYaSearch.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DialerPreference.isRestartRequired = true;
                return true;
            }
        });

        root.addPreference(toggleYaSearch);
        
        Preference updateDB = new Preference(this);
        updateDB.setTitle(R.string.ya_update_dbwords_pref);
        updateDB.setKey("ya_update_dbwords_pref");
        
        // The restart flag and the "Updating..." toast come only after updateDB returns normally.
        // On any exception, a toast shows the exception text, the error is logged through
        // Debug.err, and the flag is left as it was.
        updateDB.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                try {
                    YaUtils.updateDB(YaSearchPreference.this.getApplicationContext());
                    DialerPreference.isRestartRequired = true;
                    Toast.makeText(getApplicationContext(), "Updating...", Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "Error while updating: " + ex, Toast.LENGTH_SHORT).show();
                    Debug.err("Error while updating DB.", ex);
                }
                return true;
            }
        });
        
        root.addPreference(updateDB);

		return root;
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only DIALOG_KEY_UPDATE produces a dialog; any other id returns null.
        Dialog dialog = null;
        switch (id) {
        case DIALOG_KEY_UPDATE:
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage("Please wait while loading...");
            ((ProgressDialog)dialog).setIndeterminate(true);
            ((ProgressDialog)dialog).setCancelable(true);
            break;
        default:
            break;
        }
        return dialog;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the screen, and every item is reported as handled.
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
