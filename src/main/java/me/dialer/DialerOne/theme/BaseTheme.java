/*
 * Defines five fixed theme presets as static instances. Each bundles a style, drawable and layout
 * resource ids, text colours, a highlight colour and an underline flag. Fields are public and
 * mutable, and the presets are shared singletons, so ThemeConfig.refresh writes user colour
 * overrides straight into them and every holder of a preset sees the change. The constructor
 * copies the six colour arguments into builtInColors before any override can happen, which gives
 * refresh a default to fall back to.
 */
package me.dialer.DialerOne.theme;

import android.graphics.Color;

import me.dialer.DialerOne.R;

public class BaseTheme {
    /**
     * Hex colour strings for Color.parseColor; IcsTheme uses HOLO_BLUE_LIGHT_COLOR for its keypad
     * digits.
     */
    public final static String HOLO_BLUE_BRIGHT_COLOR = "#00DDFF";
    public final static String HOLO_BLUE_LIGHT_COLOR = "#33B5E5";
    public final static String HOLO_BLUE_DARK_COLOR = "#0099CC";

    /**
     * Arguments bind by position to the constructor's nineteen parameters, nearly all ints, so a
     * swapped pair still compiles. The eleventh through sixteenth arguments are the six colours
     * kept in builtInColors.
     */
    static final BaseTheme FroyoTheme = new BaseTheme(
        R.style.Theme_Sherlock,
        R.drawable.btn_dial,
        R.drawable.btn_dial_textfield,
        R.drawable.btn_dial_delete,
        R.drawable.btn_dial_action_dial,
        Color.WHITE,
        R.color.black,
        R.drawable.person_white,
        R.layout.list_separator_dark,
        R.drawable.list_selector_background,
        Color.WHITE,
        Color.GRAY,
        Color.parseColor("#A8A8A8"),
        Color.WHITE,
        Color.WHITE,
        Color.LTGRAY,
        R.color.black,
        false, // show underline
        R.color.graphite
        );

    /**
     * Light preset: the only one whose primary text colour is dark (#333333), with btn_dial_light
     * for all four dial drawables. ThemeConfig flags it through isLightTheme.
     */
    static final BaseTheme LightTheme = new BaseTheme(
        R.style.Theme_Sherlock_Light_DarkActionBar,
        R.drawable.btn_dial_light,
        R.drawable.btn_dial_light,
        R.drawable.btn_dial_light,
        R.drawable.btn_dial_light,
        Color.WHITE,
        R.color.transparent,
        R.drawable.person_blue,
        R.layout.list_separator_light,
        R.drawable.list_selector_background_gr,
        Color.parseColor("#333333"),
        Color.GRAY,
        Color.LTGRAY,
        Color.WHITE,
        Color.WHITE,
        Color.LTGRAY,
        R.color.transparent,
        false,
        R.color.white
        );

    /**
     * Transparent preset: uses the transparent colour resource for the keyboard, list and
     * menu-drawer backgrounds. ThemeConfig reports it through isTransparentTheme.
     */
    static final BaseTheme TransparentTheme = new BaseTheme(
        R.style.Theme_TransparentSherlock,
        R.drawable.btn_dial_trans,
        R.drawable.btn_dial_trans,
        R.drawable.btn_dial_trans,
        R.drawable.btn_dial_trans,
        Color.WHITE,
        R.color.transparent,
        R.drawable.person_white,
        R.layout.list_separator_dark,
        R.drawable.list_selector_background_gr,
        Color.WHITE,
        Color.GRAY,
        Color.GRAY,
        Color.WHITE,
        Color.WHITE,
        Color.LTGRAY,
        R.color.transparent,
        false,
        R.color.transparent
        );
    
    /**
     * Classic preset, which is also ThemeConfig's fallback for a missing or unrecognised theme
     * name. It and IcsTheme are the only presets with showUnderline true.
     */
    static final BaseTheme ClassicTheme = new BaseTheme(
        R.style.Theme_Classic,
        R.drawable.btn_dial_gr,
        R.drawable.btn_dial_textfield_gr,
        R.drawable.btn_dial_delete_gr,
        R.drawable.btn_dial_action_gr_dial,
        Color.WHITE,
        R.color.graphite,
        R.drawable.person_white,
        R.layout.list_separator_dark,
        R.drawable.list_selector_background_gr,
        Color.WHITE,
        Color.GRAY,
        Color.parseColor("#A8A8A8"),
        Color.WHITE,
        Color.WHITE,
        Color.LTGRAY,
        R.color.graphite,
        true, // underline style
        R.color.graphite
    );

    /**
     * ICS reuses the Classic style and one dial drawable for all four buttons. It uses ics_bg for
     * the keyboard, list and menu-drawer backgrounds, and colours the keypad digits with
     * HOLO_BLUE_LIGHT_COLOR instead of white.
     */
    static final BaseTheme IcsTheme = new BaseTheme(
        R.style.Theme_Classic,
        R.drawable.btn_dial_gr,
        R.drawable.btn_dial_gr,
        R.drawable.btn_dial_gr,
        R.drawable.btn_dial_gr,
        Color.WHITE,
        R.drawable.ics_bg,
        R.drawable.person_white,
        R.layout.list_separator_dark,
        R.drawable.list_selector_background_gr,
        Color.WHITE,
        Color.GRAY,
        Color.parseColor("#A8A8A8"),
        Color.WHITE,
        Color.parseColor(HOLO_BLUE_LIGHT_COLOR),
        Color.LTGRAY,
        R.drawable.ics_bg,
        true,
        R.drawable.ics_bg
    );
    
    /**
     * Each field holds the constructor argument of the same name; the six colour fields are the
     * ones ThemeConfig.refresh reassigns.
     */
    public int styleId;
    public int dialpadResID;
    public int dialbarResID; 
    public int dialdelResID;
    public int dialactionResID;
    public int fontColor1;
    public int fontColor2;
    public int fontColorKeypad1;
    public int fontColorKeypad2;
    public int fontColorDigitsKeypad;
    public int keyboardResID;
    public int photoResID;
    public int listSeparatorResID;
    public int listSelectorResID;
    public int highlightColor;
    public boolean showUnderline;
    public int menuDrawerBackground;
    public int listBackground;
    public int dialPanelResID;
    /**
     * The colours the theme was built with, in the order fontColor1, fontColor2, fontColorKeypad1,
     * fontColorKeypad2, fontColorDigitsKeypad, highlightColor. ThemeConfig.refresh falls back to
     * them when no colour preference is stored.
     */
    public final int[] builtInColors;
    
    /**
     * Assigns fields one by one and takes the builtInColors snapshot. No argument is checked or
     * resolved, so resource ids and colour ints are stored exactly as given.
     */
    public BaseTheme(
            int styleId,
            int dialpadResID,
            int dialbarResID,
            int dialdelResID,
            int dialactionResID,
            int dialPanelResID,
            int keyboardResID,
            int photoResID,
            int listSeparatorResID,
            int listSelectorResID,
            int fontColor1,
            int fontColor2,
            int fontColorKeypad1,
            int fontColorKeypad2,
            int fontColorDigitsKeypad,
            int highlightColor,
            int listBackground,
            boolean showUnderline,
            int menuDrawerBackground            
        ) {
        
        this.styleId = styleId;
        this.dialpadResID = dialpadResID;
        this.dialbarResID = dialbarResID;
        this.dialdelResID = dialdelResID;
        this.dialactionResID = dialactionResID;
        this.dialPanelResID = dialPanelResID;
        this.keyboardResID = keyboardResID;
        this.photoResID = photoResID;
        this.listSeparatorResID = listSeparatorResID;
        this.listSelectorResID = listSelectorResID;
        this.fontColor1 = fontColor1;
        this.fontColor2 = fontColor2;
        this.fontColorKeypad1 = fontColorKeypad1;
        this.fontColorKeypad2 = fontColorKeypad2;
        this.fontColorDigitsKeypad = fontColorDigitsKeypad;
        this.highlightColor = highlightColor;
        this.listBackground = listBackground;
        this.showUnderline = showUnderline;
        this.menuDrawerBackground = menuDrawerBackground;
        // Built from the parameters rather than the fields, so later writes to the colour fields
        // leave these six values intact; ThemeConfig reads them by index 0 to 5.
        this.builtInColors = new int[] { fontColor1, fontColor2, fontColorKeypad1, fontColorKeypad2,
                fontColorDigitsKeypad, highlightColor };
    }
}
