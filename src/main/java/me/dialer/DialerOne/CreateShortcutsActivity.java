/*
 * Answers a launcher's request to create a home-screen shortcut, and picks the shortcut's target
 * from the activity alias that was launched. The alias class name selects the target activity, an
 * optional mode extra and a label. The result intent holds the shortcut intent, the name and the
 * app icon, and it is returned through setResult before the activity finishes. When the action is
 * not ACTION_CREATE_SHORTCUT, no result is set and finish is not called.
 */
package me.dialer.DialerOne;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import me.dialer.DialerOne.speeddial.SpeedDialListActivity;

public class CreateShortcutsActivity extends Activity {

	/**
	 * Extra key that carries the chosen mode integer on the shortcut intent.
	 */
	public static final String SHORTCUT_ACTION_KEY = "shortcutActionMode";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		final String action = intent.getAction();
		// The component class name is the manifest alias that started this activity, so it tells
		// which shortcut entry the user picked.
		final String shortcutActivityAliasName = intent.getComponent().getClassName();

		final Intent outIntent = new Intent();
		final Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);

		int actionMode;
		String shortcutLabel;
        if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
        	
        	if (shortcutActivityAliasName.equals("alias.CallLogShortcut")) {
        		shortcutIntent.setClass(getApplicationContext(), DialerActivity.class);
            	actionMode = DialerActivity.MODE_CALL_LOG;
            	shortcutLabel = getString(R.string.menu_call_log);
            	
        	} else if (shortcutActivityAliasName.equals("alias.StarredShortcut")) {
        		shortcutIntent.setClass(getApplicationContext(), DialerActivity.class);
        		actionMode = DialerActivity.MODE_STARRED;
        		shortcutLabel = getString(R.string.menu_favs);
        		
        	} else if (shortcutActivityAliasName.equals("alias.SpeedDialShortcut")) {
            	shortcutIntent.setClass(getApplicationContext(), SpeedDialListActivity.class);
    			// -1 means "no mode", so the speed-dial shortcut intent carries no mode extra
    			// because the check below skips putExtra.
    			actionMode = -1;
    			shortcutLabel = getString(R.string.menu_speeddial);

    		} else {
    			shortcutIntent.setClass(getApplicationContext(), DialerActivity.class);
    			actionMode = DialerActivity.MODE_NAME;
    			shortcutLabel = getString(R.string.menu_all_contacts);
    		}
        	
        	// CLEAR_TOP means that when the target activity is already in the task, the activities
        	// above it are removed instead of a new copy being stacked on top.
        	shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);        	
            if (actionMode != -1) {
            	shortcutIntent.putExtra(SHORTCUT_ACTION_KEY, actionMode);	
            }
            
            // An icon resource reference, not a bitmap, so the launcher loads the app icon from
            // this package itself.
            outIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
            		Intent.ShortcutIconResource.fromContext(this, R.drawable.icon));
            
            outIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            outIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutLabel);

            setResult(RESULT_OK, outIntent);
            finish();
        }

	}
	
	
}
