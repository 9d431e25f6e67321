/*
 * The host's part of running the app under Robolectric (test-side only): what Android itself
 * would provide to the app's code. It registers the contacts and call-log stand-ins, filled from
 * stubs/host/data/contacts.json, and answers bindService for the app's DialerService with the
 * binder of a real DialerService, as Android creates and binds a local service. Robolectric runs
 * every test in one process, where a device starts the app in a new one: so it first drops the
 * static state a new process would not have (the settings cache and the restart flag).
 */
package me.dialer.DialerOne.host;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import me.dialer.DialerOne.DialerApp;
import me.dialer.DialerOne.prefs.DialerPreference;
import me.dialer.DialerOne.prefs.Prefs;
import me.dialer.DialerOne.service.DialerService;

import static org.robolectric.Shadows.shadowOf;

public class Host {

	public static void start(Application app) {
		newProcess(app);
		ContactsStandIn.install(app);
		final Intent bind = new Intent(app, DialerService.class);
		final DialerService service = Robolectric.buildService(DialerService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, DialerService.class), service.onBind(bind));
	}

	/**
	 * Prefs keeps the settings file of the first application it was asked for, which in a later
	 * test is not the one the screens write; DialerApp holds that Prefs too and makes a new one
	 * when it holds none.
	 */
	private static void newProcess(Application app) {
		try {
			final Field instance = Prefs.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
			final Field appPrefs = DialerApp.class.getDeclaredField("mPrefs");
			appPrefs.setAccessible(true);
			appPrefs.set(app, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		DialerPreference.isRestartRequired = false;
	}
}
