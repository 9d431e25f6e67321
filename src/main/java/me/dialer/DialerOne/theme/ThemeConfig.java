/*
 * Maps the stored theme name to one of the BaseTheme presets and then applies the stored colour
 * preferences onto that preset. refresh runs once from the factory, and later preference changes
 * reach currentTheme only through another refresh call.
 */
package me.dialer.DialerOne.theme;

import android.content.SharedPreferences;

public class ThemeConfig {

    private boolean isLightTheme;
    private boolean isTransparentTheme;
    
    /**
     * Points at a shared static preset rather than a copy, so colour overrides written here are
     * seen by every holder of the same preset.
     */
    public BaseTheme currentTheme;
    
    private ThemeConfig(SharedPreferences sp) {
        refresh(sp);        
    }
    
    public static ThemeConfig createThemeConfig(SharedPreferences sp) {
        return new ThemeConfig(sp);
    }
    
    public void refresh(SharedPreferences sp) {        
        // A missing preference defaults to "Classic", and any unrecognised name also falls through
        // to ClassicTheme. Matching is exact and case-sensitive, so "light" selects Classic.
        String themeStr = sp.getString("app_theme_pref", "Classic");

        // Flags from a previously selected theme must not carry over
        isLightTheme = false;
        isTransparentTheme = false;

        if ("Froyo".equals(themeStr)) {
            currentTheme = BaseTheme.FroyoTheme;
        } else if ("Light".equals(themeStr)) {
            currentTheme = BaseTheme.LightTheme;
            isLightTheme = true;
        } else if ("Transparent".equals(themeStr)) {
            currentTheme = BaseTheme.TransparentTheme;
            isTransparentTheme = true;
        } else if ("ICS".equals(themeStr)) {
            currentTheme = BaseTheme.IcsTheme;
        } else {
            currentTheme = BaseTheme.ClassicTheme;
        }
      
        // Each fallback is the theme's built-in colour, not the value an earlier refresh may have
        // written into the shared theme instance, so removing a colour preference restores it.
        currentTheme.fontColor1 = sp.getInt("foreground_color1_pref", currentTheme.builtInColors[0]);
        currentTheme.fontColor2 = sp.getInt("foreground_color2_pref", currentTheme.builtInColors[1]);
        currentTheme.fontColorKeypad1 = sp.getInt("keypad_fontcolor_pref", currentTheme.builtInColors[2]);
        currentTheme.fontColorKeypad2 = sp.getInt("keypad_fontcolor2_pref", currentTheme.builtInColors[3]);
        
        currentTheme.fontColorDigitsKeypad = sp.getInt("keypad_fontcolor_digits_pref", currentTheme.builtInColors[4]);
        currentTheme.highlightColor = sp.getInt("highlight_color_pref", currentTheme.builtInColors[5]);
    }

    public boolean isLightTheme() {
        return this.isLightTheme;
    }
    
    public boolean isTransparentTheme() {
        return this.isTransparentTheme;
    }
}
