/*
 * Builds the pager's pages as plain views rather than fragments. Page 0 inflates the main list
 * layout. Page 1 inflates the org layout, wires a stub-inflated empty view into its list, and then
 * notifies the registered OnOrgLoadedListener. Pages 2 and 3 show a centered label taken from
 * CONTENT. Each view added to the container is also the key object returned to the pager, so
 * isViewFromObject and destroyItem both work on that same view.
 */
package me.dialer.DialerOne.vc.pager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import me.dialer.DialerOne.R;

public class DialerPagerAdapter extends PagerAdapter {
	
	private Context mContext;
	private LayoutInflater mInflater;
	private OnOrgLoadedListener onOrgLoadedListener;
	
	protected final static String[] CONTENT = new String[] { "Contacts", "Favorites", "Groups", "Call log", };
	protected static final int[] ICONS = new int[] {
			R.drawable.ic_contacts_holo_dark,
			R.drawable.ic_ab_favourites_holo_dark,
			R.drawable.ic_groups_holo_dark,
			R.drawable.ic_ab_history_holo_dark,
		};
	
	public DialerPagerAdapter(Activity activity) {
		super();
		mContext = activity;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view;
		Log.d("-->", "position=" + position);
		switch (position) {
		case 0:
			// With a null root, the layout_ attributes on the layout's root element are not
			// applied; the view is attached to the container only at the end.
			view = mInflater.inflate(R.layout.main_list, null);
			break;
			
		case 1:
			view = mInflater.inflate(R.layout.org_layout, null);
			view.setBackgroundColor(Color.BLUE);
			
			ListView list = (ListView) view.findViewById(R.id.orgList);
			// ViewStub.inflate replaces the stub in the hierarchy and returns the inflated view,
			// so the stub's layout root must be a TextView for this cast to succeed.
			TextView emptyView = (TextView) ((ViewStub) view.findViewById(R.id.txtEmpty_stub)).inflate();
			emptyView.setText("YEAH!");
			emptyView.setBackgroundColor(Color.RED);
			list.setEmptyView(emptyView);
			// The listener must be set through setOnOrgLoadedListener before page 1 is built.
			// It fires only after the empty view is attached to the list.
			onOrgLoadedListener.onOrgLoaded();
			break;
			
		default:
			TextView text = new TextView(mContext);
			text.setGravity(Gravity.CENTER);
			// Only positions 2 and 3 reach this branch; for example, position 3 shows "Call log".
			text.setText(CONTENT[position]);
			// 20 scaled pixels; setTextSize applies the display density itself.
			text.setTextSize(20);
			text.setPadding(20, 20, 20, 20);
			
			LinearLayout layout = new LinearLayout(mContext);
			layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			layout.setGravity(Gravity.CENTER);
			layout.addView(text);
			
			view = layout;
			break;
		}
		
		// Index 0 inserts the page before any children already in the container.
		container.addView(view, 0);
		
		return view;
	}
	
	@Override
	public int getCount() {
		return CONTENT.length;
	}
	
	@Override
	public void destroyItem(View collection, int position, Object object) {
		Log.d("-->", "destroyItem");
        ((ViewPager) collection).removeView((View) object);
    }
	
	@Override
	public Parcelable saveState() {
		// Returning null means the adapter contributes no state of its own when the pager saves
		// its state.
		return null;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison is enough because instantiateItem returns the page view itself as
		// the key.
		return view == object;
	}
	
	/**
	 * Invoked from instantiateItem every time page 1 is built, including when the pager builds it
	 * again.
	 */
	public interface OnOrgLoadedListener {
		public void onOrgLoaded();
	}

	public void setOnOrgLoadedListener(OnOrgLoadedListener onOrgLoadedListener) {
		this.onOrgLoadedListener = onOrgLoadedListener;
	}

}
