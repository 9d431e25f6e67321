/*
 * The navigation-drawer library's toggle class of this name, built into the app. DialerActivity
 * uses its constructor, syncState, the four DrawerListener methods and onOptionsItemSelected with
 * an ActionBarSherlock MenuItem.
 */
package com.zenvono.navigationdrawer.compat;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.actionbarsherlock.view.MenuItem;

/**
 * The support library's drawer toggle, which also takes the ActionBarSherlock menu item that a
 * SherlockActivity receives. The drawer indicator, its descriptions and the DrawerListener methods
 * are the support library's.
 */
public class SherlockActionBarDrawerToggle extends ActionBarDrawerToggle {

	private final DrawerLayout mDrawerLayout;

	public SherlockActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
			int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
		mDrawerLayout = drawerLayout;
	}

	/**
	 * A tap on the action bar's home item opens the start drawer, or closes it when it shows,
	 * while the drawer indicator is enabled.
	 *
	 * @return true when the item was the home item and the drawer was toggled
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item != null && item.getItemId() == android.R.id.home && isDrawerIndicatorEnabled()) {
			if (mDrawerLayout.isDrawerVisible(GravityCompat.START)) {
				mDrawerLayout.closeDrawer(GravityCompat.START);
			} else {
				mDrawerLayout.openDrawer(GravityCompat.START);
			}
			return true;
		}
		return false;
	}
}
