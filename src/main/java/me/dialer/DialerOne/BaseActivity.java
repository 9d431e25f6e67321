/*
 * Base for the app's activities. It gives typed access to the application object and its theme
 * config, finds the layout's root view, and applies a background chosen from preferences. It also
 * closes the screen when the action bar's home icon is pressed.
 */
package me.dialer.DialerOne;

import android.app.WallpaperManager;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import me.dialer.DialerOne.theme.ThemeConfig;
import me.dialer.DialerOne.utils.Constants;
import me.dialer.DialerOne.utils.VersionHelper;

public abstract class BaseActivity extends SherlockActivity {

    public DialerApp getApp() {
        return (DialerApp) getApplication();
    }

    public ThemeConfig getThemeConfig() {
        // The theme config is requested from the application under the service name "ThemeConfig"
        // and cast.
        return (ThemeConfig)getApp().getSystemService("ThemeConfig");
    }

    /**
     * Valid only after setContentView; before that the content frame has no child, and null comes
     * back.
     */
    public View getRootView() {
        // Находим корень интерфейса, т.е. контейнер для всех view.
        return ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The theme background is applied first on every call. A wallpaper then replaces it when that
     * preference is on; otherwise a saved custom colour replaces it when custom_background_pref is
     * true. Must run after setContentView.
     */
    public void setBackgroundFromPrefs() {
        View rootView = getRootView();

        rootView.setBackgroundResource(getThemeConfig().currentTheme.listBackground);
        rootView.getBackground().setDither(true);

        SharedPreferences sp = getApp().getSharedPreferences();

        if (getApp().getAppPrefs().isWallpaperAsBackground()) {
            WallpaperManager wall = WallpaperManager.getInstance(this);
            // Below SDK 16 the older setBackgroundDrawable call is used; VersionHelper handles
            // newer levels.
            if (Constants.SDK_VERSION < 16) {
                rootView.setBackgroundDrawable(wall.getDrawable());
            } else {
                VersionHelper.setBackground(rootView, wall.getDrawable());
            }
        } else if (sp.getBoolean("custom_background_pref", false)) {
            int color = sp.getInt("background_color_pref", -1);
            // Without a saved colour the theme background stays. Any saved colour, white (-1) too,
            // replaces it.
            if (sp.contains("background_color_pref")) {
                rootView.setBackgroundColor(color);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Нажатие на иконку в ActionBar
            case android.R.id.home:
                finish(); // Закрываем активность.
                break;
        }

        // Returns true for every item, handled or not, so a subclass that delegates here marks any
        // item as consumed.
        return true;
    }
}
