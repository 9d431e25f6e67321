/*
 * Builds the root settings screen in code as a list of entries, one for each settings section plus
 * About and Licenses. Each entry carries only an Intent for its activity. The static
 * isRestartRequired flag passes a restart request from the settings screens to DialerActivity, and
 * updateConfigLang applies the chosen language to a context's resources. The Up button in the
 * action bar closes this screen.
 */
package me.dialer.DialerOne.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.Locale;

import me.dialer.DialerOne.About;
import me.dialer.DialerOne.LicensesActivity;
import me.dialer.DialerOne.R;
import me.dialer.DialerOne.theme.ThemeConfig;
import me.dialer.DialerOne.theme.ThemeUtils;

/**
 * Root settings screen built in code. Each entry only opens its own settings activity.
 */
public class DialerPreference extends SherlockPreferenceActivity {

	/**
	 * Set by the settings screens when a change only takes effect after a restart. DialerActivity
	 * reads and resets it in onRestart.
	 */
	public static boolean isRestartRequired;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the views built there use it.
		setTheme(((ThemeConfig) getApplicationContext()
				.getSystemService("ThemeConfig")).currentTheme.styleId);

		super.onCreate(savedInstanceState);
		// createPreferenceHierarchy already calls setPreferenceScreen with the root it returns, so
		// this call sets the same root again.
		setPreferenceScreen(createPreferenceHierarchy());

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private PreferenceScreen createPreferenceHierarchy() {
		setTitle(R.string.menu_settings);
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(root);

		// Entries are shown in the order of these calls: General first and Licenses last.
		addScreen(root, R.string.pref_general_settings, GeneralPreference.class);
		addScreen(root, R.string.pref_appearance_settings, AppearancePreference.class);
		addScreen(root, R.string.pref_behavior_settings, BehaviorPreference.class);
		addScreen(root, R.string.pref_calllog_pref, CallLogPreference.class);
		addScreen(root, R.string.pref_t9_pref, T9Preference.class);
		addScreen(root, R.string.pref_ya_search_settings, YaSearchPreference.class);
		addScreen(root, R.string.pref_advanced_settings, AdvancedPreference.class);
		addScreen(root, R.string.x_prefs_about, About.class);
		addScreen(root, R.string.x_prefs_licenses, LicensesActivity.class);

		return root;
	}

	/**
	 * Adds an entry that has no key and stores nothing. Tapping it opens the given activity.
	 */
	private void addScreen(PreferenceScreen root, int titleId, Class<?> activity) {
		// Each entry is an empty PreferenceScreen with an Intent, so a tap starts that activity
		// instead of opening a nested screen.
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		screen.setTitle(titleId);
		screen.setIntent(new Intent(this, activity));
		root.addPreference(screen);
	}

	/**
	 * Applies the stored application_lang_pref to the process default locale and to the
	 * resources of the given context. "System" leaves both as they are.
	 */
	public static void updateConfigLang(Context context) {
		// A missing preference reads as "System". Any other value is used as a language code for
		// new Locale.
		String lang = ThemeUtils.getSharedPreferences(context).getString("application_lang_pref", "System");
		if (!"System".equals(lang)) {
			// new Locale(lang) gives a locale with only a language and no country part.
			Locale locale = new Locale(lang);
			// The process default also changes calls that format with the default locale, such as
			// String.format without a Locale argument.
			Locale.setDefault(locale);

			Resources res = context.getResources();
			// Copying the current configuration keeps every other field as it is and changes only
			// the locale. updateConfiguration applies the copy to these Resources, so strings
			// loaded afterwards come in the chosen language.
			Configuration config = new Configuration(res.getConfiguration());
			config.locale = locale;
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home item is the Up arrow enabled in onCreate. Finishing returns to the screen
			// below this one in the back stack.
			finish();
			break;

		default:
			break;
		}
		// Every item is reported as handled, including ones this switch ignores.
		return true;
	}
}
