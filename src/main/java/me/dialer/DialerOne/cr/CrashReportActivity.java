/*
 * Shows a crash screen and lets the user email the stack trace that arrives in the
 * EXTRA_STACKTRACE extra. Tapping compose joins the trace with the app-version and device string
 * from getBuildInfo. doCrashReport then opens an email app through ACTION_SENDTO with a mailto
 * URI, a subject and that body, and the activity finishes. Close only finishes. Both static
 * helpers take any Context, so they can be called without this activity.
 */
package me.dialer.DialerOne.cr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import me.dialer.DialerOne.About;
import me.dialer.DialerOne.R;

public class CrashReportActivity extends Activity {
	
	public static final String EXTRA_STACKTRACE = "me.dialer.DialerOne.stackTrace";

	/**
	 * Read from the launching intent in onCreate and used later by the compose click handler.
	 */
	private static String stackTrace;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to come before setContentView; the left-icon drawable can only
		// be set after both.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.crash_report);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
		
		setTitle(R.string.crash_report);

		stackTrace = getIntent().getStringExtra(EXTRA_STACKTRACE);
		
		findViewById(R.id.compose).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				String sBuild = getBuildInfo(getApplicationContext());
				
				doCrashReport(getApplicationContext(), "crash-reports@mail.example", stackTrace + "\n" + sBuild);
				finish();
			}
		});
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView stackTraceView = (TextView)findViewById(R.id.stackTrace);
		stackTraceView.setClickable(false);
		stackTraceView.setLongClickable(false);
		stackTraceView.setText(R.string.crash_report_msg);
	}
	
	/**
	 * The app version and the device's build, added to a report.
	 */
	public static String getBuildInfo(Context context) {
		// Produces name=value pairs separated by "; ", with no separator after the final
		// VERSION.SDK entry.
		String sBuild = "Version=" + About.getAppVersion(context) + "; "
				+ "BOARD=" + Build.BOARD + "; "
				+ "BRAND=" + Build.BRAND + "; "
				+ "DEVICE=" + Build.DEVICE + "; "
				+ "DISPLAY=" + Build.DISPLAY + "; "
				+ "MODEL=" + Build.MODEL + "; "
				+ "PRODUCT=" + Build.PRODUCT + "; "
				+ "VERSION.RELEASE=" + Build.VERSION.RELEASE + "; "
				+ "VERSION.SDK=" + Build.VERSION.SDK;
		return sBuild;
	}

	public static void doCrashReport(Context context, String email, String report) {
		if (email != null) {
			Intent intentEmail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
			intentEmail.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " crash report");
			intentEmail.putExtra(Intent.EXTRA_TEXT, report);
			// NEW_TASK is needed because the caller may pass a non-activity context, as the
			// compose handler does with the application context.
			intentEmail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intentEmail);
		} else {
			// With no address, no intent is sent and only a short toast is shown.
			Toast.makeText(context, "Email not found", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
