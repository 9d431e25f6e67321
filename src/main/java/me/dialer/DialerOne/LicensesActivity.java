/*
 * Shows the license HTML bundled in the app's assets inside a WebView. The screen uses the
 * configured theme, goes full-screen when the user setting asks for it, and shows an Up arrow in
 * the action bar.
 */
package me.dialer.DialerOne;

import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import me.dialer.DialerOne.cr.CrashReportHandler;
import me.dialer.DialerOne.prefs.Prefs;

public class LicensesActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The theme is set before super.onCreate so that it applies when the window and views are
		// created.
		setTheme(getThemeConfig().currentTheme.styleId);
		super.onCreate(savedInstanceState);
		CrashReportHandler.attach(this);
		
		Prefs prefs = Prefs.getInstance(this.getApplicationContext());
		if(prefs.isFullScreen()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}		
		
		setContentView(R.layout.licenses_activity);
		final WebView browser = (WebView) findViewById(R.id.web_view);
        browser.loadUrl("file:///android_asset/licenses.html");
        
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}
	
}
