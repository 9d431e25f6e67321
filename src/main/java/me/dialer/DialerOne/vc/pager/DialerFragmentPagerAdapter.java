/*
 * Supplies a ViewPager with four fragment pages: positions 0 to 2 map to the contacts, favorites
 * and groups fragments, and every other position maps to the calls fragment. A new fragment
 * instance is built each time getItem is called.
 */
package me.dialer.DialerOne.vc.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import me.dialer.DialerOne.R;
import me.dialer.DialerOne.calls.CallsFragment;
import me.dialer.DialerOne.contact.ContactFragment;
import me.dialer.DialerOne.favs.FavsFragment;
import me.dialer.DialerOne.group.GroupFragment;

public class DialerFragmentPagerAdapter extends FragmentPagerAdapter {
	
	protected static final String[] CONTENT = new String[] { "Contacts", "Favorites", "Groups", "Calls", };
	/**
	 * Holds one drawable per CONTENT entry, in the same order, so index i of each array describes
	 * the same page.
	 */
	protected static final int[] ICONS = new int[] {
		R.drawable.ic_contacts_holo_dark,
		R.drawable.ic_ab_favourites_holo_dark,
		R.drawable.ic_groups_holo_dark,
		R.drawable.ic_ab_history_holo_dark,
	};

	public DialerFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment frag;
		switch (position) {
		case 0:
			frag = new ContactFragment();
			break;
		case 1:
			frag = new FavsFragment();
			break;
		case 2:
			frag = new GroupFragment();
			break;
		// Positions 3 and above all fall here, so position 3 yields the calls page.
		default:
			frag = new CallsFragment();
			break;
		}
		return frag;
	}

	@Override
	public int getCount() {
		// Four titles, so the pager asks only for positions 0 to 3.
		return CONTENT.length;
	}
	
}
