/*
 * The host's part of running the app under Robolectric (test-side only): what Android itself
 * would provide to the app's code. It registers the contacts and call-log stand-ins, filled from
 * stubs/host/data/contacts.json, and answers bindService for the app's DialerService with the
 * binder of a real DialerService, as Android creates and binds a local service.
 */
package me.dialer.DialerOne.host;

import org.robolectric.Robolectric;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import me.dialer.DialerOne.service.DialerService;

import static org.robolectric.Shadows.shadowOf;

public class Host {

	public static void start(Application app) {
		ContactsStandIn.install(app);
		final Intent bind = new Intent(app, DialerService.class);
		final DialerService service = Robolectric.buildService(DialerService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, DialerService.class), service.onBind(bind));
	}
}
