/*
 * The host's part of an activity's managed dialogs (Activity.showDialog) under Robolectric
 * (test-side only); a test class takes it with @Config(shadows = ManagedDialogs.class).
 * Robolectric's own ShadowActivity replaces showDialog with a version that calls onPrepareDialog
 * before the dialog is created and only on the first show, where Android creates the dialog first
 * (so its views can be found in onPrepareDialog) and prepares it on every show. This lets
 * Android's own Activity code run instead, for showing, dismissing and removing them alike.
 */
package me.dialer.DialerOne.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import android.app.Activity;
import android.os.Bundle;

@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {

	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		// Showing goes straight to Activity's own code and never through ShadowActivity's
		// showDialog, so the shadow's record of shown dialogs is not filled by these calls.
		return reflector(AndroidActivity.class, activity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		reflector(AndroidActivity.class, activity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		reflector(AndroidActivity.class, activity).removeDialog(id);
	}

	/** Android's own Activity methods, past Robolectric's shadow. */
	@ForType(Activity.class)
	interface AndroidActivity {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
