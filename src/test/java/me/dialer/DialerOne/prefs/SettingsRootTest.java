/*
 * Drives the settings root from the dialer and checks four things. A change that needs a restart
 * finishes the dialer and starts a fresh one exactly once. A chosen app language survives a
 * configuration change in a screen that handles it. The About screen shows its help page, dialog
 * texts, mail link and What's new dialog, and the Licences screen shows its page. Picking a
 * language changes the JVM default locale, so the locale captured when the test instance is made
 * is restored after every test.
 */
package me.dialer.DialerOne.prefs;

import static me.dialer.DialerOne.prefs.Settings.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.preference.PreferenceActivity;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import me.dialer.DialerOne.About;
import me.dialer.DialerOne.DialerActivity;
import me.dialer.DialerOne.LicensesActivity;
import me.dialer.DialerOne.R;
import me.dialer.DialerOne.host.StartApp;

/**
 * The settings root as the dialer opens it: restart after a change (J08), the app language kept
 * across configuration changes (J07), About (J56) and Licences (J57).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRootTest {

	/**
	 * Captured when JUnit creates the test instance, before the test body runs, so it holds the
	 * locale in force at the start.
	 */
	private final Locale systemLocale = Locale.getDefault();

	@After
	public void systemLanguage() {
		// Without this, the locale set by the language test would carry over into later tests in
		// the same JVM.
		Locale.setDefault(systemLocale);
	}

	@Test
	public void changeThatNeedsRestartRestartsTheDialerOnceAndShows() throws Exception {
		final ActivityController<DialerActivity> dialer = launchDialer();
		final PreferenceActivity general = (PreferenceActivity) open(dialer, "General");
		tap(general, "default_view_mode_pref");
		pick("All contacts");
		// The list shows All contacts but stores Contacts, so the stored value is the entry value,
		// not its label.
		assertEquals("Contacts", stored().getString("default_view_mode_pref", null));

		back(dialer);
		assertTrue(dialer.get().isFinishing());
		final Application app = RuntimeEnvironment.getApplication();
		final Intent restart = shadowOf(app).getNextStartedActivity();
		assertEquals(DialerActivity.class.getName(), restart.getComponent().getClassName());
		// The restart intent carries FLAG_ACTIVITY_CLEAR_TASK, so the old dialer's task is cleared
		// when the new dialer starts.
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		final ActivityController<DialerActivity> restarted = startDialer(restart);
		// Cleared so that the later null check sees only activities started after this point.
		shadowOf(app).clearNextStartedActivities();
		assertEquals(Arrays.asList("Anna Bell | Engineer, Acme Corp", "Boris Chen", "Carla Diaz", "Eve Fox"),
				StartApp.rows(restarted.get()));

		// Leaving the settings again without a change does not restart it again.
		restarted.pause().stop();
		// The stop matches what open does, so back's restart and resume follow a proper stop.
		back(restarted);
		assertFalse(restarted.get().isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void chosenLanguageStaysAcrossConfigurationChange() throws Exception {
		final ActivityController<DialerActivity> dialer = launchDialer();
		final PreferenceActivity general = (PreferenceActivity) open(dialer, "General");
		tap(general, "application_lang_pref");
		// Picks the language by its native label; the stored value is the code ru, and the JVM
		// default locale switches at once.
		pick("Русский");
		assertEquals("ru", stored().getString("application_lang_pref", null));
		assertEquals("ru", Locale.getDefault().getLanguage());
		// A language change sets the restart flag.
		assertTrue(DialerPreference.isRestartRequired);

		// The system hands a screen that handles the change itself its own language again; the
		// screen puts the chosen one back.
		final ActivityController<About> about = Robolectric.buildActivity(About.class, new Intent(general, About.class)).setup();
		final Configuration system = new Configuration(about.get().getResources().getConfiguration());
		system.setLocale(Locale.US);
		// Both the new configuration and the JVM default are set to US, so the checks after it
		// pass only if About applies ru again.
		Locale.setDefault(Locale.US);
		about.configurationChange(system);
		assertEquals("ru", Locale.getDefault().getLanguage());
		// The application's resources are checked too, so the language is restored app-wide and
		// not only in the activity.
		assertEquals("ru", RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage());
	}

	@Test
	public void aboutShowsHelpVersionMailLinkAndWhatsNew() throws Exception {
		final Activity about = open(launchDialer(), "About");
		assertEquals("file:///android_asset/help.html",
				shadowOf((WebView) about.findViewById(R.id.wvHelp)).getLastLoadedUrl());
		assertAsset("help.html");

		about.findViewById(R.id.btnAbout).performClick();
		final StringBuilder texts = new StringBuilder();
		// texts walks the dialog's content view depth-first, gathering every non-empty text and
		// returning the last text view that has a link.
		final TextView mail = texts(dialog().findViewById(android.R.id.content), texts);
		assertTrue(texts.toString(), texts.toString().contains("DialerOne\nv. 1.0 | Copyright"));
		// The first URLSpan in that text view is the mail link checked below.
		final URLSpan link = ((Spanned) mail.getText()).getSpans(0, mail.length(), URLSpan.class)[0];
		assertEquals("mailto:support@vendor.example", link.getURL());
		// Clicking the span starts an activity whose data string is the link's URL.
		link.onClick(mail);
		assertEquals("mailto:support@vendor.example",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

		about.findViewById(R.id.btnWhatsNew).performClick();
		assertTrue(dialog().isShowing());
		// Opening What's new stores the version under SHOW_WHATS_NEW_DIALOG.
		assertEquals("1.0", stored().getString(About.SHOW_WHATS_NEW_DIALOG, null));
	}

	@Test
	public void licencesShowTheLicencesPage() throws Exception {
		final Activity licences = open(launchDialer(), "Licences");
		assertTrue(licences instanceof LicensesActivity);
		assertEquals("file:///android_asset/licenses.html",
				shadowOf((WebView) licences.findViewById(R.id.web_view)).getLastLoadedUrl());
		assertAsset("licenses.html");
	}

	private static void assertAsset(String name) throws Exception {
		final InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name);
		try {
			// The asset must exist and contain a body tag; finally closes the stream even when the
			// check fails.
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<body"));
		} finally {
			in.close();
		}
	}

	/** Appends the texts shown in the view, joined by " | "; returns the last text view with a link. */
	private static TextView texts(View view, StringBuilder texts) {
		TextView linked = null;
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			// The separator is added only before the second and later texts.
			texts.append(texts.length() > 0 ? " | " : "").append(((TextView) view).getText());
			if (((TextView) view).getUrls().length > 0) {
				linked = (TextView) view;
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final TextView found = texts(((ViewGroup) view).getChildAt(i), texts);
				// A linked view found deeper or later replaces one found earlier, so the last in
				// depth-first order wins.
				linked = found != null ? found : linked;
			}
		}
		return linked;
	}
}
