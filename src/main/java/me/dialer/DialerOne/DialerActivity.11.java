package me.dialer.DialerOne;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CallLog;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.zenvono.navigationdrawer.compat.SherlockActionBarDrawerToggle;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;

import me.dialer.DialerOne.accessor.ContactAbstractAccessor;
import me.dialer.DialerOne.mergecur.IDoAdapter;
import me.dialer.DialerOne.mergecur.MergeAdapter;
import me.dialer.DialerOne.prefs.Prefs;
import me.dialer.DialerOne.service.DialerService;
import me.dialer.DialerOne.utils.Constants;
import me.dialer.DialerOne.utils.Debug;
import me.dialer.DialerOne.utils.ExpirableCache;
import me.dialer.DialerOne.utils.UriUtils;
import me.dialer.DialerOne.utils.Utils;
import me.dialer.DialerOne.utils.VersionHelper;
import me.dialer.DialerOne.vc.AutoResizeEditText;
import me.dialer.DialerOne.vc.FixedListView;
import me.dialer.DialerOne.ya.YaCompanyResultActivity;

public class DialerActivity extends BaseActivity implements
		View.OnCreateContextMenuListener, View.OnClickListener,
		AdapterView.OnItemClickListener, View.OnKeyListener,
		View.OnLongClickListener {

	private Context mContext;
	private boolean mRefreshDataRequired = false;
	private Resources res;
	private DrawerLayout mDrawerLayout;
	private SharedPreferences sp;
	private boolean mIsBound;
	private ServiceConnection mConnection;
	private FixedListView mList;
	private MenuItem mSearchMenuItem;
	private MenuItem mAddMenuItem;
	private Drawable mDrawableIncoming;
	private Drawable mDrawableOutgoing;
	private Drawable mDrawableMissed;
	private AutoResizeEditText dialText;
	private Button btnToggleKeypad;
	private MergeAdapter mAdapter;
	private long mGroupId;
	private String mGroupData = null;
	private String mCompanyData = null;
	private Prefs mPrefs;
	private ContactItemListAdapter mContactsAdapter;
	private int[] mSwipeList;
	private long mWhenSwipeStarted = 0;

	private final LocalizationHandler mHandler = new LocalizationHandler(this);

	private ActionBarHelper mActionBar;

	private SherlockActionBarDrawerToggle mDrawerToggle;

	private void setCustomTitle(final int mode) {
		// Precedence: any typed digits or search text win, then the group name, then the company
		// name, then the mode.
		if (!(isDigitsEmpty() && isSearchFilterEmpty())) {
			mActionBar.setTitle(res.getString(R.string.menu_search));
			return;
		}
		if (!TextUtils.isEmpty(mGroupData)) {
			mActionBar.setTitle(mGroupData);
		} else if (!TextUtils.isEmpty(mCompanyData)) {
			mActionBar.setTitle(mCompanyData);
		} else {
			switch (mode) {
			case 50:
				mActionBar.setTitle(res.getString(R.string.menu_call_log));
				break;
			case 20:
			case 35:
				mActionBar.setTitle(res.getString(R.string.menu_favs));
				break;
			case 30:
				mActionBar.setTitle(res
						.getString(R.string.favoritesFrquentSeparator));
				break;
			case 10:
				String s;
				if (mPrefs.isDisplayNameAndPhones()) {
					s = res.getString(R.string.menu_all_contacts);
				} else {
					// The count is shown only when contacts are listed by name alone.
					s = res.getString(R.string.menu_all_contacts)
							+ " ("
							+ mContactsAdapter.getCount() + ")";
				}
				mActionBar.setTitle(s);
				break;
			case 40:
				mActionBar.setTitle(res.getString(R.string.menu_phones));
				break;
			default:
				break;
			}
		}
	}

	static final class SavedState implements Parcelable {
		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
		String digitsToSave;
		String queryToSave;

		public SavedState() {
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			// Must write fields in the order the Parcel constructor reads them: digits, then
			// query.
			parcel.writeString(digitsToSave);
			parcel.writeString(queryToSave);
		}

		private SavedState(Parcel in) {
			digitsToSave = in.readString();
			queryToSave = in.readString();
		}
	}

	private static final class ContactInfoRequest {
		public final ContactInfo callLogInfo;
		public final String number;

		public ContactInfoRequest(String number, ContactInfo callLogInfo) {
			this.number = number;
			this.callLogInfo = callLogInfo;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof ContactInfoRequest)) {
				return false;
			}
			ContactInfoRequest other = (ContactInfoRequest) obj;
			if (!TextUtils.equals(this.number, other.number)) {
				return false;
			}
			if (!Utils.equal(this.callLogInfo, other.callLogInfo)) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			// Hashes both fields that equals compares, so equal requests hash alike. With
			// callLogInfo null and a number hashing to 5, result is 31 and the return value is 5 +
			// 31*31 = 966.
			int result = 1;
			int hashCode = this.callLogInfo == null ? 0 : this.callLogInfo
					.hashCode();
			result = 31 * result + hashCode;
			hashCode = this.number != null ? this.number.hashCode() : 0;
			return hashCode + result * 31;
		}
	}

	/**
	 * Reads the ordered screen names from the preference, joined by "XseparatorX". The default
	 * yields three entries: 50, then 40 or 10 by the name-and-phones setting, then 20. An unknown
	 * name leaves its slot at 0, and an empty preference sets the list to null.
	 */
	private void actualizeSwipeList() {
		String strList = sp.getString("swipe_list_screens_pref",
				"Call LogXseparatorXContactsXseparatorXFavorites");
		if (!TextUtils.isEmpty(strList)) {
			String[] swList = strList.split("XseparatorX");
			int size = swList.length;
			mSwipeList = new int[size];
			for (int i = 0; i < size; i++) {
				if ("Call Log".equals(swList[i])) {
					mSwipeList[i] = 50;
				} else if ("Contacts".equals(swList[i])) {
					mSwipeList[i] = mPrefs.isDisplayNameAndPhones() ? 40
							: 10;
				} else if ("Favorites".equals(swList[i])) {
					mSwipeList[i] = 20;
				} else if ("Frequent".equals(swList[i])) {
					mSwipeList[i] = 30;
				}
			}
		} else {
			mSwipeList = null;
		}
	}

	private void launchYandexSearch(Cursor cursor) {
		// Column 2 of the row is the search keyword.
		String key = cursor.getString(2);
		launchYandexSearch(key);
	}

	private void launchYandexSearch(String key) {
		Intent search_activity = new Intent(mContext,
				YaCompanyResultActivity.class);
		search_activity.putExtra("searchKeyword", key);
		search_activity
				.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
						| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		startActivity(search_activity);
	}

	private void deleteFrequentlyList() {
		int cnt;
		try {
			cnt = contactAccessor.deleteFrequentlyList(getContentResolver());
			Toast.makeText(mContext, cnt + "Frequently called list cleared.",
					Toast.LENGTH_SHORT).show();
			Debug.log("deleteFrequentlyList cnt=" + cnt);
		} catch (Exception ex) {
			// Any failure is only logged, and no toast is shown.
			Debug.err("Error in deleteFrequentlyList", ex);
		}
	}

	private ContactAbstractAccessor contactAccessor;

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			// Hides the dialpad only when arrow keys move through a focused list while the toggle
			// button is hidden. Returning false leaves the key to normal handling.
			if (mList.hasFocus() && !btnToggleKeypad.isShown()) {
				hideDialpad(true);
			}
			break;
		default:
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored. Missing data leaves the id at 0 and the name
		// null.
		if (resultCode == RESULT_OK) {
			long orgId = 0;
			String orgName = null;
			if (data != null) {
				orgId = data.getLongExtra("ORG_ID", 0);
				orgName = data.getStringExtra("ORG_NAME");
			}
			// Request 2 sets both the group name and its id; request 1 sets only the company name.
			if (requestCode == 2) {
				mGroupData = orgName;
				mGroupId = orgId;
			} else if (requestCode == 1) {
				mCompanyData = orgName;
			} else if (requestCode == 3) {
				showDialog(1);
			}
		}
	}

	// Clears the missed calls notification through the hidden ITelephony interface.
	private boolean cancelMissedCallsNotificationByReflection() {
		// Every lookup and invoke can fail on a given platform. All failures are logged and give
		// false, and true is returned only after the invoke succeeds.
		try {
			Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
			Method getServiceMethod = serviceManagerClass.getMethod(
					"getService", String.class);
			Object phoneService = getServiceMethod.invoke(null, "phone");
			Class<?> telephonyClass = Class
					.forName("com.android.internal.telephony.ITelephony");
			Class<?> telephonyStubClass = null;
			for (Class<?> clazz : telephonyClass.getDeclaredClasses()) {
				if (clazz.getSimpleName().equals("Stub")) {
					telephonyStubClass = clazz;
					break;
				}
			}
			if (telephonyStubClass != null) {
				Class<?> binderClass = Class.forName("android.os.IBinder");
				Method asInterfaceMethod = telephonyStubClass
						.getDeclaredMethod("asInterface", binderClass);
				Object telephony = asInterfaceMethod.invoke(null, phoneService);
				if (telephony != null) {
					Method cancelMissedCallsNotificationMethod = telephony
							.getClass().getMethod("cancelMissedCallsNotification");
					Debug.log("cancelMissedCallsNotificationMethod="
							+ cancelMissedCallsNotificationMethod);
					cancelMissedCallsNotificationMethod.invoke(telephony);
					return true;
				}
				Debug.log("Telephony service is null, can't call cancelMissedCallsNotification");
			} else {
				Debug.log("Unable to locate ITelephony.Stub class!");
			}
		} catch (ClassNotFoundException ex) {
			Debug.err("Failed to clear missed calls notification due to ClassNotFoundException!", ex);
		} catch (InvocationTargetException ex) {
			Debug.err("Failed to clear missed calls notification due to InvocationTargetException!", ex);
		} catch (NoSuchMethodException ex) {
			Debug.err("Failed to clear missed calls notification due to NoSuchMethodException!", ex);
		} catch (Throwable ex) {
			Debug.err("Failed to clear missed calls notification due to Throwable!", ex);
		}
		return false;
	}

	private ActionBarHelper createActionBarHelper() {
		return new ActionBarHelper();
	}

	private void doBindService() {
		// Stores whether binding succeeded, so unbinding happens only after a successful bind.
		mIsBound = bindService(new Intent(this, DialerService.class),
				mConnection, BIND_AUTO_CREATE);
	}

	private void doUnbindService() {
		if (mIsBound) {
			unbindService(mConnection);
			// Cleared so that a second call does not unbind again.
			mIsBound = false;
		}
	}

	static final class CursorState {
		final Cursor cursor;
		final int position;

		public CursorState(final Cursor cursor, final int position) {
			this.cursor = cursor;
			this.position = position;
		}
	}

	private class MyDrawerListener implements DrawerLayout.DrawerListener {
		@Override
		public void onDrawerOpened(View drawerView) {
			mDrawerToggle.onDrawerOpened(drawerView);
			mActionBar.onDrawerOpened();
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			mDrawerToggle.onDrawerClosed(drawerView);
			mActionBar.onDrawerClosed();
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
		}

		@Override
		public void onDrawerStateChanged(int newState) {
			mDrawerToggle.onDrawerStateChanged(newState);
			// While the drawer shows, the menu items and search view are hidden. The items are
			// null-checked because they may not be assigned yet.
			if (mDrawerLayout.isDrawerVisible(Gravity.LEFT)) {
				if (mAddMenuItem != null) {
					mAddMenuItem.setVisible(false);
				}
				if (mSearchMenuItem != null) {
					mSearchMenuItem.setVisible(false);
				}
				hideSearchView();
			} else {
				if (mAddMenuItem != null) {
					mAddMenuItem.setVisible(true);
				}
				if (mSearchMenuItem != null) {
					mSearchMenuItem.setVisible(true);
				}
			}
		}
	}

	private class ActionBarHelper {
		private final ActionBar mActionBar;
		private CharSequence mDrawerTitle;
		private CharSequence mTitle;

		public ActionBarHelper() {
			mActionBar = getSupportActionBar();
		}

		public void init() {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			// The drawer title is taken once, here; mTitle is then replaced by every setTitle
			// call.
			mDrawerTitle = mTitle = DialerActivity.this.getTitle();
		}

		public void hide() {
			mActionBar.hide();
		}

		public void onDrawerClosed() {
			mActionBar.setTitle(mTitle);
		}

		public void onDrawerOpened() {
			mActionBar.setTitle(mDrawerTitle);
		}

		public void setTitle(CharSequence title) {
			// Keeps the title so that closing the drawer restores it.
			mActionBar.setTitle(mTitle = title);
		}
	}

	private final class ContactItemListAdapter extends ResourceCursorAdapter implements
			IDoAdapter, ViewTreeObserver.OnPreDrawListener {
		private QueryThread mCallerIdThread;
		private boolean mLoading = true;
		private int mFrequentSeparatorPos = -1;
		private int mYaSeparatorPos = -1;
		private int mCallsSeparatorPos = -1;
		private int mContactsSeparatorPos = -1;
		private int mPhonesSeparatorPos = -1;
		private ViewTreeObserver mViewTreeObserver = null;
		private static final int REDRAW = 1;
		private static final int START_THREAD = 2;
		private int mAdapterMode;
		private final LinkedList<ContactInfoRequest> mRequests;
		private final Handler mHandlerCaller = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case REDRAW:

					// Notifies the merge adapter rather than this one, so the combined list
					// redraws.
					mAdapter.notifyDataSetChanged();
					break;

				case START_THREAD:
					startRequestProcessing();
					break;
				}
			}
		};
		private ExpirableCache<String, ContactInfo> mContactInfoCache;

		public ContactItemListAdapter(Context context, int mode) {
			super(
					context,
					mPrefs.isLeftHandLayout() ? R.layout.contacts_list_item_lefthand
							: R.layout.contacts_list_item, null, false);
			mAdapterMode = mode;
			mRequests = new LinkedList<ContactInfoRequest>();
			// The cache, capped at 100 entries, and the call-direction icons are needed only in
			// mode 50; other modes leave them unset.
			if (mode == 50) {
				mContactInfoCache = ExpirableCache.create(100);
				mDrawableIncoming = res
						.getDrawable(R.drawable.ic_call_log_list_incoming_call);
				mDrawableOutgoing = res
						.getDrawable(R.drawable.ic_call_log_list_outgoing_call);
				mDrawableMissed = res
						.getDrawable(R.drawable.ic_call_log_list_missed_call);
			}
		}

		@Override
		public boolean onPreDraw() {
			// Unregisters before anything else so this runs for the first draw only. Returning
			// true lets that draw go ahead.
			unregisterPreDrawListener();
			// We only want this listener to be called one time.
			if (mCallerIdThread == null) {
				// Request processing starts one second after the first draw, and only while no
				// caller-id thread exists.
				mHandlerCaller.sendEmptyMessageDelayed(START_THREAD, 1000);
			}
			return true;
		}

		private void unregisterPreDrawListener() {
			if ((mViewTreeObserver != null) && (mViewTreeObserver.isAlive())) {
				mViewTreeObserver.removeOnPreDrawListener(this);
			}
			mViewTreeObserver = null;
		}

		@Override
		public void setLoading(boolean loading) {
			mLoading = loading;
		}

		@Override
		public boolean isLoading() {
			return mLoading;
		}

		@Override
		public void closeCursor() {
			Cursor cursor = getCursor();
			if ((cursor != null) && !cursor.isClosed())
				cursor.close();
		}

		@Override
		public boolean isEmpty() {
			// While loading, the adapter never reports empty, so the empty view cannot flash
			// before data arrives.
			if (mLoading)
				// We don't want the empty state to show when loading.
				return false;
			return super.isEmpty();
		}

		@Override
		public int getItemViewType(int position) {
			// Separator rows return IGNORE_ITEM_VIEW_TYPE so the list does not recycle their views
			// as ordinary rows.
			if (getSeparatorId(position) != 0) {
				return IGNORE_ITEM_VIEW_TYPE;
			} else {
				return super.getItemViewType(position);
			}
		}

		@Override
		public void changeCursor(Cursor cursor) {
			// Reset first so that positions from the previous cursor never label rows of the new
			// one.
			mFrequentSeparatorPos = -1;
			mYaSeparatorPos = -1;
			mCallsSeparatorPos = -1;
			mContactsSeparatorPos = -1;
			mPhonesSeparatorPos = -1;
			// Counts the leading rows whose column 2 is non-zero. The separator goes at the first
			// row where it is 0, but only if at least one such row came before it. Starred values
			// 1,1,0 put it at 2. A zero first row, or no zero at all, leaves it at -1.
			if (mAdapterMode == 35 && cursor != null
					&& cursor.getCount() > 0) {
				cursor.move(-1);
				int i = 0;
				while (cursor.moveToNext()) {
					int starred = cursor.getInt(2);
					if (starred == 0) {
						if (i > 0) {
							mFrequentSeparatorPos = i;
						}
						break;
					}
					i++;
				}
			} else if (mAdapterMode == 80
					&& cursor != null && cursor.getCount() > 0) {
				if (!(isDigitsEmpty() && isSearchFilterEmpty())) {
					mYaSeparatorPos = 0;
				}
			} else if (mAdapterMode == 50 && cursor != null
					&& cursor.getCount() > 0) {
				if (!(isDigitsEmpty() && isSearchFilterEmpty())) {
					mCallsSeparatorPos = 0;
				}
			} else if ((mAdapterMode == 10 || mAdapterMode == 40)
					&& cursor != null && cursor.getCount() > 0) {
				if (!(isDigitsEmpty() && isSearchFilterEmpty())) {
					mContactsSeparatorPos = 0;
				}
			} else if ((mAdapterMode == 41)
					&& cursor != null && cursor.getCount() > 0) {
				if (!(isDigitsEmpty() && isSearchFilterEmpty())) {
					mPhonesSeparatorPos = 0;
				}
			}
			// The swap and the notify happen under the merge adapter's lock, so it never redraws
			// against a half-replaced cursor.
			synchronized (mAdapter) {
				if (Constants.SDK_VERSION < 11)
					super.changeCursor(cursor);
				else
					VersionHelper.swapCursor(this, cursor);
				mAdapter.notifyDataSetChanged();
			}
			return;
		}

		private int getSeparatorId(int position) {
			int separatorId = 0;
			if (position == mFrequentSeparatorPos) {
				separatorId = R.string.favoritesFrquentSeparator;
			} else if (position == mYaSeparatorPos
					&& mAdapterMode == 80) {
				separatorId = R.string.yaSearchSeparator;
			} else if (position == mCallsSeparatorPos
					&& mAdapterMode == 50) {
				separatorId = R.string.menu_call_log;
			} else if (position == mContactsSeparatorPos
					&& (mAdapterMode == 10 || mAdapterMode == 40)) {
				separatorId = R.string.menu_all_contacts;
			} else if (position == mPhonesSeparatorPos
					&& mAdapterMode == 41) {
				separatorId = R.string.menu_phones;
			}
			return separatorId;
		}

	}

	private final class SwipeListener extends GestureDetector.SimpleOnGestureListener {
		private static final float MAJOR_TRACKBALLMOVE = 0.7f;
		private static final int MAJOR_MOVE = 90;
		private static final int MOVE_RIGHT = 0;
		private static final int MOVE_LEFT = 1;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean result = false;
			if (e1 != null && e2 != null) {
				// Distances run from the start point to the end point. A finger moving right from
				// x=100 to x=250 gives -150, which clears the 90-pixel threshold and becomes
				// MOVE_RIGHT.
				float distanceX = e1.getX() - e2.getX();
				float distanceY = e1.getY() - e2.getY();
				float absX = Math.abs(distanceX);
				float absY = Math.abs(distanceY);
				if (absX > absY) {
					// Horizontal swipes act only when swiping is enabled. The start time is
					// recorded before the mode changes.
					if (mPrefs.isSwipe() && absX >= MAJOR_MOVE) {
						mWhenSwipeStarted = System.currentTimeMillis();
						if (distanceX < 0) {
							startModeAfterSwipe(MOVE_RIGHT);
						} else {
							startModeAfterSwipe(MOVE_LEFT);
						}
					} else {
						return result;
					}
				} else {
					if (absY < MAJOR_MOVE) {
						return result;
					}
					// An upward fling that begins within the dial text's height opens the dialpad.
					// Any other long vertical fling hides it, except in landscape.
					if (distanceY > 0 && e1.getY() > 0
							&& e1.getY() <= dialText.getHeight()) {
						showDialpad();
					} else {
						if (!isLandscapeOrientation()) {
							hideDialpad(true);
						}
					}
				}
			} else {
				return result;
			}
			// Reached only after a swipe was acted on; the superclass result is what the detector
			// receives.
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}

	private class CustomContentObserver extends ContentObserver {
		public CustomContentObserver() {
			// Change callbacks are delivered through mHandler.
			super(mHandler);
		}

		/**
		 * Call log changes trigger an immediate mode-50 query. Other changes only flag a refresh
		 * for later.
		 */
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			Debug.log(">>> CustomContentObserver >>>");
			if (UriUtils.areEqual(CallLog.Calls.CONTENT_URI, uri)) {
				startQuery(50);
			} else {
				mRefreshDataRequired = true;
			}
		}
	}

}
