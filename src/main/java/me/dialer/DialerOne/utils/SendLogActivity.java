/*
 * Collects this app's log lines by running logcat as a child process and adds build details from
 * CrashReportActivity.getBuildInfo. It then starts a mail app addressed to About.MY_EMAIL with
 * that text as the body. All the work happens in onCreate before finish, so nothing is shown.
 */
package me.dialer.DialerOne.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import me.dialer.DialerOne.About;
import me.dialer.DialerOne.R;
import me.dialer.DialerOne.cr.CrashReportActivity;

/**
 * Reads the app's own lines from the device log, adds app and device details and hands the text
 * to a mail app. It has no screen and finishes at once.
 */
public class SendLogActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StringBuilder log = new StringBuilder();
		try {
			// -d dumps the buffer and exits; the filter keeps only lines with the app's tag.
			Process process = Runtime.getRuntime().exec(
					new String[] { "logcat", "-d", "-v", "time", Debug.TAG + ":V", "*:S" });
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			// readLine returns null once logcat has dumped the buffer and closed its output, which
			// ends the loop.
			while ((line = reader.readLine()) != null) {
				log.append(line).append('\n');
			}
			reader.close();
		} catch (IOException e) {
			// A failed read still sends the mail, with whatever was read before the failure
			// followed by the build details.
			Debug.err("Exception while reading the log.", e);
		}

		Intent intentEmail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", About.MY_EMAIL, null));
		intentEmail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " log");
		intentEmail.putExtra(Intent.EXTRA_TEXT, log + "\n" + CrashReportActivity.getBuildInfo(getApplicationContext()));
		startActivity(intentEmail);
		finish();
	}
}
