package me.dialer.DialerOne;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import me.dialer.DialerOne.prefs.DialerPreference;
import me.dialer.DialerOne.prefs.Prefs;
import me.dialer.DialerOne.theme.ThemeConfig;
import me.dialer.DialerOne.utils.Constants;
import me.dialer.DialerOne.utils.Debug;

public class About extends BaseActivity {
    /**
     * Preference key whose value is the version name written each time a what's-new dialog is
     * built; because getAppVersion supplies it, the value is "?" when the package lookup fails.
     */
    public static final String SHOW_WHATS_NEW_DIALOG = "show_whatsnew_dialog_prefs";
    public static final String MY_EMAIL = "support@vendor.example"; //$NON-NLS-1$
    /**
     * Joined with rights on two lines and shown in grey below the app name in the about dialog.
     */
    private static final String copyright = "Copyright © 2010-2014 Vendor";
    private static final String rights = "All rights reserved";

    @Override
    public void onCreate(Bundle icicle) {
        // The theme is set before super.onCreate and setContentView, so the inflated layout and
        // action bar use the configured style.
        setTheme(getThemeConfig().currentTheme.styleId);
        super.onCreate(icicle);
        // The fullscreen flag is added to the window before the content is set, and only when the
        // shared preference asks for it.
        if(Prefs.getInstance(getApplicationContext()).isFullScreen())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.about);

        WebView wv = (WebView) findViewById(R.id.wvHelp);
        // Loads a page packaged in the app's assets, so the help needs no network access.
        wv.loadUrl("file:///android_asset/help.html"); //$NON-NLS-1$

        View b = findViewById(R.id.btnAbout);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                aboutShow();
            }
        });

        View btnWhatsNew = findViewById(R.id.btnWhatsNew);
        btnWhatsNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The builder only creates the dialog, so show() is called here; building it has
                // already stored the current version in preferences.
                whats_new_for_sidebar(About.this, getThemeConfig()).show();
            }
        });

        // Показываем кнопку "Вернуться назад".
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Builds the about dialog in code rather than from a layout: three centred text views stacked
     * vertically inside a scroll view, so the text can scroll on a small screen. For example, with
     * a version name of 2.1 the first view reads the app name and then "v. 2.1" on the next line;
     * a failed lookup gives "v. ?".
     */
    private void aboutShow() {
        String msg = new StringBuilder(getString(R.string.app_name)).append("\nv. " + getAppVersion(getApplicationContext())).toString();

        TextView appTV = new TextView(this);
        appTV.setGravity(Gravity.CENTER);
        // The name text is forced to opaque white only on SDK levels below 11 with a light theme;
        // every other combination keeps the theme's text colour.
        if (Constants.SDK_VERSION < 11 && getThemeConfig().isLightTheme()) {
            appTV.setTextColor(0xFFFFFFFF);
        }
        appTV.setText(msg);

        TextView mailTV = new TextView(this);
        // The email mask turns the address into a link that opens a mail app when tapped.
        mailTV.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
        mailTV.setGravity(Gravity.CENTER);
        mailTV.setText(MY_EMAIL);

        TextView copyrightTV = new TextView(this);
        copyrightTV.setGravity(Gravity.CENTER);
        copyrightTV.setTextColor(0xFF888888);
        copyrightTV.setText(copyright + "\n" + rights);
        copyrightTV.setPadding(5, 5, 5, 5);

        LinearLayout viewGroup = new LinearLayout(this);
        viewGroup.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        viewGroup.setPadding(0, 5, 0, 5);
        viewGroup.addView(appTV, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        viewGroup.addView(copyrightTV, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        viewGroup.addView(mailTV, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        viewGroup.setOrientation(LinearLayout.VERTICAL);
        viewGroup.setGravity(Gravity.CENTER);

        ScrollView viewScroll = new ScrollView(this);
        viewScroll.addView(viewGroup);

        // The activity itself is the builder context, so the dialog follows the activity's theme;
        // OK only dismisses it.
        new AlertDialog.Builder(this)
                .setTitle(R.string.pref_version)
                .setIcon(getResources().getDrawable(R.drawable.icon))
                .setView(viewScroll)
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Writes the version first, using commit, which saves synchronously, so the preference is set
     * as soon as the dialog is built even if the caller never shows it. The file name has the
     * package name with a _preferences suffix, the form Android uses for default shared
     * preferences. The caller must call show() on the result.
     */
    public static Dialog whats_new(final Context context, ThemeConfig themeConfig) {
        final SharedPreferences.Editor editor = context.getSharedPreferences(
                "me.dialer.DialerOne_preferences", 0).edit();
        editor.putString(SHOW_WHATS_NEW_DIALOG, getAppVersion(context));
        editor.commit();

        // Wrapping the passed context in the current theme makes the inflated layout and the
        // dialog use the app's theme, whatever theme that context carries.
        final Context dialogContext = new ContextThemeWrapper(context, themeConfig.currentTheme.styleId);

        // The layout root must be a ScrollView containing both text ids; otherwise the cast or
        // setTextColor fails.
        ScrollView layout = (ScrollView)View.inflate(dialogContext, R.layout.whats_new, null);
        TextView whatsNewText1 = (TextView)layout.findViewById(R.id.whats_new_text_1);
        TextView whatsNewText2 = (TextView)layout.findViewById(R.id.whats_new_text_2);
        // The same white-text rule as the about dialog: only below SDK 11 with a light theme.
        if (Constants.SDK_VERSION < 11 && themeConfig.isLightTheme()) {
            whatsNewText1.setTextColor(0xFFFFFFFF);
            whatsNewText2.setTextColor(0xFFFFFFFF);
        }

        return new AlertDialog.Builder(dialogContext)
                .setTitle(R.string.dialer_name)
                .setView(layout)
                .setPositiveButton(R.string.install_end, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.dialer&referrer=utm_source%3Ddialer-one%26utm_campaign%3Dwhats-new-popup"));
                        dialogContext.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * Same steps as whats_new. Only the referrer differs: it names the sidebar campaign. This is
     * the builder that About's What's New button shows.
     */
    public static Dialog whats_new_for_sidebar(final Context context, ThemeConfig themeConfig) {
        final SharedPreferences.Editor editor = context.getSharedPreferences(
                "me.dialer.DialerOne_preferences", 0).edit();
        editor.putString(SHOW_WHATS_NEW_DIALOG, getAppVersion(context));
        editor.commit();

        final Context dialogContext = new ContextThemeWrapper(context, themeConfig.currentTheme.styleId);

        ScrollView layout = (ScrollView)View.inflate(dialogContext, R.layout.whats_new, null);
        TextView whatsNewText1 = (TextView)layout.findViewById(R.id.whats_new_text_1);
        TextView whatsNewText2 = (TextView)layout.findViewById(R.id.whats_new_text_2);
        if (Constants.SDK_VERSION < 11 && themeConfig.isLightTheme()) {
            whatsNewText1.setTextColor(0xFFFFFFFF);
            whatsNewText2.setTextColor(0xFFFFFFFF);
        }

        return new AlertDialog.Builder(dialogContext)
                .setTitle(R.string.dialer_name)
                .setView(layout)
                .setPositiveButton(R.string.install_end, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.dialer&referrer=utm_source%3Ddialer-one%26utm_campaign%3Dsidebar-popup"));
                        dialogContext.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * Same steps as whats_new, but it inflates the whats_new_for_old layout; its install link
     * carries the same campaign tag as whats_new.
     */
    public static Dialog whats_new_for_old(final Context context, ThemeConfig themeConfig) {
        final SharedPreferences.Editor editor = context.getSharedPreferences("me.dialer.DialerOne_preferences", 0).edit();
        editor.putString(SHOW_WHATS_NEW_DIALOG, getAppVersion(context));
        editor.commit();

        final Context dialogContext = new ContextThemeWrapper(context, themeConfig.currentTheme.styleId);

        ScrollView layout = (ScrollView)View.inflate(dialogContext, R.layout.whats_new_for_old, null);
        TextView whatsNewText1 = (TextView)layout.findViewById(R.id.whats_new_text_1);
        TextView whatsNewText2 = (TextView)layout.findViewById(R.id.whats_new_text_2);
        if (Constants.SDK_VERSION < 11 && themeConfig.isLightTheme()) {
            whatsNewText1.setTextColor(0xFFFFFFFF);
            whatsNewText2.setTextColor(0xFFFFFFFF);
        }

        return new AlertDialog.Builder(dialogContext)
                .setTitle(R.string.dialer_name)
                .setView(layout)
                .setPositiveButton(R.string.install_end, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.dialer&referrer=utm_source%3Ddialer-one%26utm_campaign%3Dwhats-new-popup"));
                        dialogContext.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * Reads versionName from the package manager for this app's own package, with no extra flags.
     * If NameNotFoundException is thrown, it logs the error and returns "?".
     */
    public static String getAppVersion(final Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Debug.err("Exception in getAppVersion.", e);
            return "?";
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DialerPreference.updateConfigLang(getApplicationContext());
    }
}
