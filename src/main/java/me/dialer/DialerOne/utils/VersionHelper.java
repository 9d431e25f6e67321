/*
 * Thin forwarders to framework calls on activities, cursor adapters and views.
 */
package me.dialer.DialerOne.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;

public final class VersionHelper {
	
	/**
	 * TargetApi only silences the lint API-level check and adds no runtime guard, so this must run
	 * on Honeycomb or later.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void refreshActionBarMenu(Activity activity) {
		activity.invalidateOptionsMenu();
	}
	
	
	/**
	 * Changes the cursor the ResourceCursorAdapter is currently using.
	 * 
	 * @param newCursor
	 *            The new underlying cursor.
	 */
	public static void swapCursor(ResourceCursorAdapter adapter, Cursor newCursor) {
		adapter.swapCursor(newCursor);
	}
	
	public static void setBackground(View view, Drawable background) {
		view.setBackground(background);
	}
}
