/*
 * Builds a settings screen in code for the dialer's colors and background, and saves the colors
 * the user picks to shared preferences. Each color row opens a ColorPickerDialog seeded with one
 * of the static default colors and the row's key. The activity is the dialog's
 * OnColorChangedListener, so colorChanged writes the chosen int under the key it receives.
 * Checkbox rows persist through the preference framework, and two dependencies gray out the shadow
 * color and background color rows while their checkboxes are off. Most changes set
 * DialerPreference.isRestartRequired, a static flag that the other settings screens also set.
 */
package me.dialer.DialerOne.prefs;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import me.dialer.DialerOne.R;
import me.dialer.DialerOne.theme.ThemeConfig;
import me.dialer.DialerOne.theme.ThemeUtils;
import me.dialer.DialerOne.vc.ColorPickerDialog;

public class DialerFontPreference extends SherlockPreferenceActivity
		implements ColorPickerDialog.OnColorChangedListener {

	/**
	 * Keys for the two main font colors. GeneralPreference removes both when the theme changes, so
	 * both classes must agree on these strings.
	 */
	public static final String KEY_FOREGROUND_COLOR1 = "foreground_color1_pref";
	public static final String KEY_FOREGROUND_COLOR2 = "foreground_color2_pref";
	
	/**
	 * Keypad keys. The two font colors and the digit color are also cleared on a theme change; the
	 * shadow checkbox and shadow color are not.
	 */
	public static final String KEY_PREF_KEYPAD_FONTCOLOR1 = "keypad_fontcolor_pref";
	public static final String KEY_PREF_KEYPAD_FONTCOLOR2 = "keypad_fontcolor2_pref";
	public static final String KEY_PREF_KEYPAD_FONTCOLOR_DIGITS = "keypad_fontcolor_digits_pref";
	public static final String KEY_PREF_KEYPAD_SHADOW_FONT_DIGITS = "keypad_shadow_font_digits_pref";
	public static final String KEY_PREF_KEYPAD_SHADOW_COLOR_DIGITS = "keypad_shadow_color_digits_pref";

	/**
	 * Background keys. Wallpaper and custom background exclude each other through the wallpaper
	 * checkbox's listener.
	 */
	public static final String KEY_PREF_CUSTOM_BACKGROUND = "custom_background_pref";
	public static final String KEY_PREF_WALLPAPER_AS_BACKGROUND = "wallpaper_as_background_pref";
	public static final String KEY_PREF_BACKGROUND_COLOR = "background_color_pref";

	/**
	 * Starting colors as ARGB ints; each is passed only as the initial color of its
	 * ColorPickerDialog.
	 */
	public static int defColor1 = Color.WHITE;
	public static int defColor2 = Color.GRAY;
	public static int defKeypadColor1 = 0xff444444;
	public static int defKeypadColor2 = Color.WHITE;
	public static int defKeypadDigitColor = Color.WHITE;
	public static int defKeypadShadowColor = Color.WHITE;
	public static int defBackgroundColor = Color.BLACK;
	public static int defHighlightColor = 0xffcccccc;

	/**
	 * Applies the theme held by the app-wide ThemeConfig before super.onCreate, because Android
	 * only honours a theme set before the views are created. getSystemService("ThemeConfig") on
	 * the application context must return a ThemeConfig, or the cast fails.
	 */
	public void onCreate(final Bundle savedInstanceState) {
		ThemeConfig themeConfig = (ThemeConfig) getApplicationContext()
				.getSystemService("ThemeConfig");

		setTheme(themeConfig.currentTheme.styleId);

		super.onCreate(savedInstanceState);
		// The root is already installed inside createPreferenceHierarchy; this call sets the same
		// screen again.
		setPreferenceScreen(createPreferenceHierarchy());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	/**
	 * Builds the root and three groups: main font and highlight rows, a keypad category, and a
	 * background category. Order matters here. Root becomes the preference screen first, so each
	 * preference added afterwards is attached to the preference manager and loads its stored
	 * value. setDependency is only called once both ends are in the tree.
	 */
	private PreferenceScreen createPreferenceHierarchy() {
		setTitle(R.string.pref_color);
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(
				this);
		// Installed now rather than at the end, so children attach as they are added and the
		// wallpaper checkbox already has its stored state when it is read further down.
		setPreferenceScreen(root);

		// Main font color
		Preference colorFirstRow = new Preference(this);
		colorFirstRow.setTitle(R.string.pref_font_color1);
		colorFirstRow.setSummary(R.string.pref_font_color1_summary);
		colorFirstRow.setKey(KEY_FOREGROUND_COLOR1);

		colorFirstRow.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				new ColorPickerDialog(DialerFontPreference.this,
						DialerFontPreference.this, defColor1,
						KEY_FOREGROUND_COLOR1).show();
				// Returning true tells the framework the click has been handled.
				return true;
			}
		});

		colorFirstRow
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Only the restart flag changes; returning true accepts the value.
						DialerPreference.isRestartRequired = true;
						return true;
					}
				});
		root.addPreference(colorFirstRow);

		Preference colorSecondRow = new Preference(this);
		colorSecondRow.setTitle(R.string.pref_font_color2);
		colorSecondRow.setSummary(R.string.pref_font_color2_summary);
		colorSecondRow.setKey(KEY_FOREGROUND_COLOR2);

		colorSecondRow
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						new ColorPickerDialog(DialerFontPreference.this,
								DialerFontPreference.this, defColor2,
								KEY_FOREGROUND_COLOR2).show();
						return true;
					};
				});

		colorSecondRow
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						DialerPreference.isRestartRequired = true;
						return true;
					}
				});
		root.addPreference(colorSecondRow);

		// Highlight Color
		Preference colorHighlight = new Preference(this);
		colorHighlight.setTitle(R.string.pref_highlight_color);
		colorHighlight.setSummary(R.string.pref_highlight_color_summary);
		// This key is a literal that GeneralPreference's theme listener repeats, so renaming it
		// here means renaming it there too.
		colorHighlight.setKey("highlight_color_pref");

		colorHighlight
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						new ColorPickerDialog(DialerFontPreference.this,
								DialerFontPreference.this, defHighlightColor,
								"highlight_color_pref").show();
						return true;
					};
				});

		// This row has no change listener; colorChanged sets the restart flag for it as for every
		// other color row.
		root.addPreference(colorHighlight);

		// Font Colors - Keypad Category
		PreferenceCategory keypadCategory = new PreferenceCategory(this);
		keypadCategory.setTitle(R.string.pref_font_color_keypad);
		root.addPreference(keypadCategory);

		Preference colorKeypad = new Preference(this);
		colorKeypad.setTitle(R.string.pref_font_color1_keypad);
		colorKeypad.setSummary(R.string.pref_font_color1_keypad_summary);
		colorKeypad.setKey(KEY_PREF_KEYPAD_FONTCOLOR1);
		colorKeypad
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						new ColorPickerDialog(DialerFontPreference.this,
								DialerFontPreference.this, defKeypadColor1,
								KEY_PREF_KEYPAD_FONTCOLOR1).show();
						return true;
					}
				});
		keypadCategory.addPreference(colorKeypad);

		Preference colorKeypad2 = new Preference(this);
		colorKeypad2.setTitle(R.string.pref_font_color2_keypad);
		colorKeypad2.setSummary(R.string.pref_font_color2_keypad_summary);
		colorKeypad2.setKey(KEY_PREF_KEYPAD_FONTCOLOR2);
		colorKeypad2
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						new ColorPickerDialog(DialerFontPreference.this,
								DialerFontPreference.this, defKeypadColor2,
								KEY_PREF_KEYPAD_FONTCOLOR2).show();
						return true;
					}
				});
		keypadCategory.addPreference(colorKeypad2);

		Preference colorDigitsKeypad = new Preference(this);
		colorDigitsKeypad.setTitle(R.string.pref_font_color_num_keypad);
		colorDigitsKeypad
				.setSummary(R.string.pref_font_color_num_keypad_summary);
		colorDigitsKeypad.setKey(KEY_PREF_KEYPAD_FONTCOLOR_DIGITS);
		colorDigitsKeypad
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						new ColorPickerDialog(DialerFontPreference.this,
								DialerFontPreference.this,
								defKeypadDigitColor,
								KEY_PREF_KEYPAD_FONTCOLOR_DIGITS).show();
						return true;
					}
				});
		keypadCategory.addPreference(colorDigitsKeypad);

		// Shadow Font in digits
		// Checkbox for shadow font
		CheckBoxPreference togglePrefIsShadowDigits = new CheckBoxPreference(
				this);
		togglePrefIsShadowDigits.setKey(KEY_PREF_KEYPAD_SHADOW_FONT_DIGITS);
		togglePrefIsShadowDigits.setTitle(R.string.pref_shadow_digits);
		togglePrefIsShadowDigits.setSummary(R.string.pref_shadow_digits_summary);
		// Unchecked by default, which keeps the dependent shadow color row disabled until shadows
		// are turned on.
		togglePrefIsShadowDigits.setDefaultValue(false);

		keypadCategory.addPreference(togglePrefIsShadowDigits);

		Preference shadowColorDigitsKeypad = new Preference(this);
		shadowColorDigitsKeypad.setTitle(R.string.pref_shadow_color);
		shadowColorDigitsKeypad
				.setSummary(R.string.pref_shadow_color_summary);
		shadowColorDigitsKeypad.setKey(KEY_PREF_KEYPAD_SHADOW_COLOR_DIGITS);

		shadowColorDigitsKeypad
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						new ColorPickerDialog(DialerFontPreference.this,
								DialerFontPreference.this,
								defKeypadShadowColor,
								KEY_PREF_KEYPAD_SHADOW_COLOR_DIGITS).show();
						return true;
					}
				});
		keypadCategory.addPreference(shadowColorDigitsKeypad);
		// Called after both preferences are in the tree, so the key can be looked up. The row is
		// disabled whenever the shadow checkbox is unchecked.
		shadowColorDigitsKeypad
				.setDependency(KEY_PREF_KEYPAD_SHADOW_FONT_DIGITS);

		// Background Colors - Background Category
		PreferenceCategory backgroundCategory = new PreferenceCategory(this);
		backgroundCategory.setTitle(R.string.pref_background_color_category);
		root.addPreference(backgroundCategory);

		// Both checkboxes are created up front and made final, so the wallpaper listener can reach
		// the custom background checkbox before that one is configured.
		final CheckBoxPreference togglePrefCustomBackground = new CheckBoxPreference(
				this);
		final CheckBoxPreference togglePrefWallpaperAsBackground = new CheckBoxPreference(
				this);
		togglePrefWallpaperAsBackground.setKey(KEY_PREF_WALLPAPER_AS_BACKGROUND);
		togglePrefWallpaperAsBackground.setDefaultValue(false);
		togglePrefWallpaperAsBackground.setTitle(R.string.pref_wallpaper_as_background);
		togglePrefWallpaperAsBackground.setSummary(R.string.pref_wallpaper_as_background_summary);
		togglePrefWallpaperAsBackground.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// Example: checking the wallpaper box passes true, which disables and unchecks
				// custom background and, through its dependency, disables the background color
				// row. Unchecking passes false, which re-enables custom background but leaves it
				// unchecked.
				boolean isWallpaperEnabled = (Boolean) newValue;
				
				togglePrefCustomBackground.setEnabled(!isWallpaperEnabled);
				if (isWallpaperEnabled) {
					togglePrefCustomBackground.setChecked(false);
				}
				DialerPreference.isRestartRequired = true;
				return true;
			}
		});
		backgroundCategory.addPreference(togglePrefWallpaperAsBackground);
		
		
		togglePrefCustomBackground.setKey(KEY_PREF_CUSTOM_BACKGROUND);
		togglePrefCustomBackground.setDefaultValue(false);
		togglePrefCustomBackground.setTitle(R.string.pref_background_enabled);
		// Reads the wallpaper state loaded when that checkbox joined the tree, so custom
		// background starts disabled if wallpaper was saved as on.
		togglePrefCustomBackground.setEnabled(!togglePrefWallpaperAsBackground.isChecked());
		

		togglePrefCustomBackground
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						DialerPreference.isRestartRequired = true;
						return true;
					}
				});
		backgroundCategory.addPreference(togglePrefCustomBackground);

		Preference backgroundColorPref = new Preference(this);
		backgroundColorPref.setTitle(R.string.pref_background_color);
		backgroundColorPref.setKey(KEY_PREF_BACKGROUND_COLOR);

		backgroundColorPref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						new ColorPickerDialog(DialerFontPreference.this,
								DialerFontPreference.this, defBackgroundColor,
								KEY_PREF_BACKGROUND_COLOR).show();
						// Set right after the dialog is shown, regardless of what the user then
						// picks.
						DialerPreference.isRestartRequired = true;
						return true;
					}
				});

		backgroundCategory.addPreference(backgroundColorPref);
		// Must come after both rows have been added. The color row stays gray while custom
		// background is unchecked.
		backgroundColorPref.setDependency(togglePrefCustomBackground.getKey());

		return root;
	}

	/**
	 * Stores color as an int under prefKey in the preferences returned by ThemeUtils, commits
	 * synchronously, and flags a restart. prefKey is used as given, so the key handed to each
	 * dialog decides where its value lands.
	 */
	public void colorChanged(int color, String prefKey) {

		SharedPreferences sp = ThemeUtils
				.getSharedPreferences(getApplicationContext());
		Editor editor = sp.edit();
		editor.putInt(prefKey, color);
		editor.commit();
		DialerPreference.isRestartRequired = true;
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After the framework's own handling, DialerPreference.updateConfigLang is invoked with
		// the application context.
		DialerPreference.updateConfigLang(this.getApplicationContext());
	}

	/*
	 * Handle action bar home button
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes this screen. True is returned for every item, so no item falls
		// through to other handlers.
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
