/*
 * Shows the contacts' distinct company names or their account groups, chosen by the mode extra,
 * and returns the tapped entry's id and name as the activity result. onCreate sets up the list and
 * calls startQuery, whose asynchronous result arrives in QueryHandler.onQueryComplete. In company
 * mode, getDistinctCompanyCursor collapses that result to one row per name and fills mapOrgsCount,
 * which bindView later reads for member counts. A long press stores the row's name and id in
 * mSelectedGroupOrg and mSelectedGroupOrgId, which the context menu handlers read afterwards,
 * including after the ringtone picker returns through onActivityResult.
 */
package me.dialer.DialerOne;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import me.dialer.DialerOne.cr.CrashReportHandler;
import me.dialer.DialerOne.prefs.Prefs;
import me.dialer.DialerOne.utils.Constants;
import me.dialer.DialerOne.utils.ContactsUtils;
import me.dialer.DialerOne.utils.Debug;
import me.dialer.DialerOne.utils.VersionHelper;

@SuppressWarnings("deprecation")
public class OrgActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * These indices must follow the order of GROUP_PROJECTION: _ID 0, TITLE 1, ACCOUNT_NAME 2,
	 * summ_count 3, ACCOUNT_TYPE 4.
	 */
	static final int GROUP_ACCOUNT_NAME_COLUMN_INDEX = 2;
	static final int GROUP_NAME_COLUMN_INDEX = 1;
	static final int GROUP_SUMMARY_COUNT_COLUMN_INDEX = 3;
	static final int GROUP_ID_COLUMN_INDEX = 0;
	static final int GROUP_ACCOUNT_TYPE_COLUMN_INDEX = 4;

	/**
	 * These indices follow COMPANY_PROJECTION, and they serve both the raw Data cursor and the
	 * MatrixCursor that getDistinctCompanyCursor builds from the same projection.
	 */
	static final int COMPANY_NAME_COLUMN_INDEX = 1;
	static final int COMPANY_ID_COLUMN_INDEX = 0;
	
	static final String[] COMPANY_PROJECTION = new String[] {
		Organization._ID,
		Organization.COMPANY,
	};
	/**
	 * "summ_count" is requested by its raw column name from the groups summary URI, and bindView
	 * reads it as the group's member count.
	 */
	static final String[] GROUP_PROJECTION = new String[] {
		Groups._ID, Groups.TITLE, Groups.ACCOUNT_NAME,
		"summ_count",
		Groups.ACCOUNT_TYPE
	};
	
	/**
	 * The AUTO_ADD filter exists only from Honeycomb on, so older devices get an empty prefix. The
	 * string ends in "AND ", so startQuery must always follow it with another condition, and it
	 * does so with DELETED=0.
	 */
	private static final String AUTO_ADD_SELECTION = 
			Constants.SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB ? Groups.AUTO_ADD + "=0 AND " : "";

	/**
	 * Sharing one token lets startQuery cancel a pending query before it issues a new one.
	 */
	private static final int QUERY_TOKEN = 72;
	/**
	 * These are the context menu item ids. onCreateContextMenu adds only the ringtone and shortcut
	 * items.
	 */
	private static final int ContextMenuRingtone = 1;
	private static final int ContextMenuRename = 3;
	private static final int ContextMenuSendSms = 2;
	private static final int ContextMenuDelete = 4;
	private static final int ContextMenuCreateShortCut = 5;
	/**
	 * onActivityResult matches this request code to route the picker's answer to
	 * handleRingtonePicked.
	 */
	private static final int RINGTONE_PICKED = 3023;
	
	// Our system groups of form: "System Group: xxxxxx"
	public static final String GROUP_SYSTEM = "System Group:";
	/**
	 * renameGroup and deleteGroup refuse any name that starts with GROUP_SYSTEM or contains this
	 * text.
	 */
	public static final String GROUP_ANDROID_STARRED = "Starred in Android";
	
	/**
	 * The mode comes from the EXTRA_MODE_NAME extra, and it falls back to MODE_COMPANY when the
	 * extra is absent.
	 */
	static final int MODE_COMPANY = 10;
	static final int MODE_GROUPS = 20;
	
	/**
	 * These keys name the extras of both the result intent built in onItemClick and the shortcut
	 * intent built in createShortcut.
	 */
	static final String EXTRA_ORG_NAME = "ORG_NAME";
	static final String EXTRA_ORG_ID = "ORG_ID";
	static final String EXTRA_MODE_NAME = "MODE_NAME";
	
	private ListView mList;
	private OrgItemListAdapter mAdapter;
	private QueryHandler mQueryHandler;
	/**
	 * onCreateContextMenu sets these two fields. They must stay valid until onContextItemSelected
	 * runs, and for a ringtone until onActivityResult runs after the picker closes.
	 */
	private String mSelectedGroupOrg;
	private long mSelectedGroupOrgId;
	private Context mContext;
	
	/**
	 * The map goes from company name to the first-seen row id and the number of Organization rows
	 * with that name. getDistinctCompanyCursor rebuilds it for each query result, and bindView
	 * reads it. A null name is a legal key.
	 */
	private final HashMap<String, OrgsCountInfo> mapOrgsCount = new HashMap<String, OrgsCountInfo>();
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set theme before invoking super method
		setTheme(getThemeConfig().currentTheme.styleId);
		
		super.onCreate(savedInstanceState);
		CrashReportHandler.attach(this);
		mContext = getApplicationContext();
		
		if (Prefs.getInstance(mContext).isFullScreen())
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.org_layout);
		setBackgroundFromPrefs();
		// The same mode drives the title, the adapter and the query.
		final int mode = getIntent().getIntExtra(EXTRA_MODE_NAME, MODE_COMPANY);
		if (mode == MODE_GROUPS)
			setTitle(R.string.filter_groups);
		else
			setTitle(R.string.filter_orgs);
		
		// The adapter starts with no cursor and in the loading state, so the empty view stays
		// hidden until the first query returns.
		mAdapter = new OrgItemListAdapter(mContext, mode);
		mQueryHandler = new QueryHandler(this);
		
		// initialize the list
		mList = (ListView) findViewById(R.id.orgList);
		mList.setOnItemClickListener(this);
		mList.setOnCreateContextMenuListener(this);
		// A transparent cache colour hint keeps the background from the preferences visible while
		// the list scrolls.
		mList.setCacheColorHint(0);
		mList.setAdapter(mAdapter);
		ViewStub stub = (ViewStub) findViewById(R.id.txtEmpty_stub);
		// The stub is inflated only once. The list shows this view only when the adapter's isEmpty
		// returns true, which means after loading has finished.
		TextView emptyView = (TextView) stub.inflate();
		mList.setEmptyView(emptyView);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		startQuery(mode);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cursor the adapter holds is closed with the screen.
		ContactsUtils.close(mAdapter.getCursor());
	}

	/**
	 * The method cancels any pending query first, so an older result cannot replace a newer one.
	 * It then marks the adapter as loading, so views stay unbound, and builds the query for the
	 * mode. Companies come from Data rows; groups come from the summary URI, limited to groups
	 * with an account type and name that are not deleted, sorted by localized title.
	 */
	void startQuery(int mode) {
		mQueryHandler.cancelOperation(QUERY_TOKEN);
		mAdapter.setLoading(true);
		Uri uri = null;
		String[] projection = null;
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;
		if (mode == MODE_COMPANY) {
			uri = Data.CONTENT_URI;
			projection = COMPANY_PROJECTION;
			// The StructuredName constant just names the Data mimetype column that all data kinds
			// share. The argument restricts the rows to organization entries.
			selection = CommonDataKinds.StructuredName.MIMETYPE + "=?";
			selectionArgs = new String[] { CommonDataKinds.Organization.CONTENT_ITEM_TYPE };
			sortOrder = Organization.COMPANY;
		} else if (mode == MODE_GROUPS) {
			uri = Groups.CONTENT_SUMMARY_URI;
			projection = GROUP_PROJECTION;
			selection = Groups.ACCOUNT_TYPE + " NOT NULL AND "
					+ Groups.ACCOUNT_NAME + " NOT NULL AND "
					+ AUTO_ADD_SELECTION 
					+ Groups.DELETED + "=0"
					;
			selectionArgs = null;
			sortOrder = Groups.TITLE + " COLLATE LOCALIZED ASC";
		}

		// The result comes back on the thread that created the handler, through
		// QueryHandler.onQueryComplete. The cookie is unused, so it is null.
		mQueryHandler.startQuery(QUERY_TOKEN, null, uri,
				projection, selection, selectionArgs, sortOrder);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {

		long orgId;
		String orgName;
		// The adapter returns its cursor already moved to the tapped position, so the reads below
		// take that row's columns.
		Cursor c = (Cursor) mAdapter.getItem(position);
		if (mAdapter.mAdapterMode == MODE_COMPANY) {
			// In company mode this is the Data row id of the first row seen with that name, as
			// kept by getDistinctCompanyCursor.
			orgId = c.getLong(COMPANY_ID_COLUMN_INDEX);
			orgName = c.getString(COMPANY_NAME_COLUMN_INDEX);
		} else {// Groups
			orgId = c.getLong(GROUP_ID_COLUMN_INDEX);
			orgName = c.getString(GROUP_NAME_COLUMN_INDEX);
		}

		Intent data = new Intent();
		data.putExtra(EXTRA_ORG_ID, orgId);
		data.putExtra(EXTRA_ORG_NAME, orgName);

		setResult(RESULT_OK, data);

		// The result is always set, but the screen closes only when it was started for a result.
		if (getCallingActivity() != null)
			finish();
	}

	/**
	 * Example: input rows (5,"Acme"), (7,"Acme"), (9,"Beta") yield the rows (5,"Acme") and
	 * (9,"Beta"), with Acme counted 2 under id 5 and Beta counted 1 under id 9. A null or empty
	 * input gives an empty cursor and an empty map. The caller closes the input cursor.
	 */
	private Cursor getDistinctCompanyCursor(Cursor cursor) {
		// Keep one row per company name and count how many rows share it
		mapOrgsCount.clear();
		MatrixCursor c = new MatrixCursor(COMPANY_PROJECTION);
		
		if (cursor != null && cursor.moveToFirst()) {
			long _ID;
			String NAME;
			OrgsCountInfo oci;
			boolean isExists;

			do {
				_ID = cursor.getLong(COMPANY_ID_COLUMN_INDEX);
				NAME = cursor.getString(COMPANY_NAME_COLUMN_INDEX);
				isExists = false;
				if (mapOrgsCount.containsKey(NAME)) {
					oci = mapOrgsCount.get(NAME);
					oci.count++;
					isExists = true;
				} else {
					oci = new OrgsCountInfo();
					oci.name = NAME;
					oci.count = 1;
					oci.id = _ID;
					mapOrgsCount.put(NAME, oci);
				}

				if (!isExists) {
					// The id is stored as text. MatrixCursor's getLong parses it back, so
					// COMPANY_ID_COLUMN_INDEX still reads a long.
					String[] row = {String.valueOf(_ID), NAME};
					c.addRow(row);
				}
			} while (cursor.moveToNext());
		}
		return c;
	}

	/**
	 * This view holder is stored as each row view's tag. getView treats a view without a tag as
	 * one that needs newView.
	 */
	final static class OrgListItemCache {
		public ImageView accountIcon;
		public TextView accountName, countTxt, orgTxt;
	}
	
	/**
	 * The class holds one company name with its first row id and row count. renameGroup and
	 * deleteGroup also take it as their selected group.
	 */
	final static class OrgsCountInfo {
		public int count;
		public String name;
		public long id;
		
		public final static OrgsCountInfo EMPTY = new OrgsCountInfo();
	}
	
	/**
	 * The adapter inflates org_list_item rows. It reads the device accounts once, at construction,
	 * to match group rows to account icons.
	 */
	private final class OrgItemListAdapter extends ResourceCursorAdapter  {
		/**
		 * Loading is true from the start and again during each query, until onQueryComplete clears
		 * it.
		 */
		private boolean mLoading = true;
		/**
		 * One buffer is reused across all bindView calls to copy the name column.
		 */
		public final CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
		private int mAdapterMode;
		private AccountManager accountManager;
		private Account[] accounts;
		
		public OrgItemListAdapter(Context context, int mode) {
			super(context, R.layout.org_list_item, null, false);
			mAdapterMode = mode;
			accountManager = AccountManager.get(mContext);
			accounts = accountManager.getAccounts();
		}

		public void setLoading(boolean loading) {
			mLoading = loading;
		}
		
		public boolean isLoading() {
			return mLoading;
		}
		
		/**
		 * The method picks the cursor replacement call by SDK level, then notifies the list so it
		 * rebinds its rows.
		 */
		@Override
		public void changeCursor(Cursor cursor) {
			synchronized (mAdapter) {
				if (Constants.SDK_VERSION < Build.VERSION_CODES.HONEYCOMB) {
					super.changeCursor(cursor);
				} else {
					VersionHelper.swapCursor(this, cursor);
				}
				
				mAdapter.notifyDataSetChanged();
			}
		}
		
		@Override
		public boolean isEmpty() {
			// Don't show empty message when we are in the process of loading data
			return (!mLoading && super.isEmpty());
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final View view = super.newView(context, cursor, parent);
			final OrgListItemCache cache = new OrgListItemCache();
			
			cache.orgTxt = (TextView) view.findViewById(R.id.nameTxt);
			cache.countTxt = (TextView) view.findViewById(R.id.countTxt);
			cache.accountName = (TextView) view.findViewById(R.id.label);
			cache.accountIcon = (ImageView) view.findViewById(R.id.icon);
			
			/* set color from theme provider */
			cache.orgTxt.setTextColor(getThemeConfig().currentTheme.fontColor1);
			cache.countTxt.setTextColor(getThemeConfig().currentTheme.fontColor1);
			cache.accountName.setTextColor(getThemeConfig().currentTheme.fontColor2);
			/* end */
			
			view.setTag(cache); // Cache the line's views
			return view;
		}
		
		/**
		 * The method replaces CursorAdapter's own view handling so rows can be left unbound while
		 * loading. It moves the cursor first, because bindView reads the cursor's current row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			Cursor cursor = getCursor();
			cursor.moveToPosition(position);
			if (convertView == null || convertView.getTag() == null) {
				v = newView(mContext, cursor, parent);
			} else {
				v = convertView;
			}
			// While loading, a row is returned without being bound, so it may show stale content
			// until the data arrives.
			if (!isLoading()) {
				bindView(v, mContext, cursor);
			}
			return v;
		}

		/**
		 * Bind a view with data from cursor
		 * 将表项信息加到列表的每一项中
		 * @param view list item view to bind data to
		 * @param context Application context
		 * @param cursor The data set
		 */

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Any exception while binding is logged and swallowed, so one bad row leaves its view
			// partly filled instead of stopping the list.
			try {
				OrgListItemCache cache = (OrgListItemCache) view.getTag();

				int name_count = 0;
				nameBuffer.sizeCopied = 0;
				int name_size = 0;
				
				String orgName=null;
				if (mAdapterMode == MODE_COMPANY) {
					cursor.copyStringToBuffer(COMPANY_NAME_COLUMN_INDEX, nameBuffer);
				} else {
					cursor.copyStringToBuffer(GROUP_NAME_COLUMN_INDEX, nameBuffer);
					// Only group rows carry a count column. Company counts come from mapOrgsCount
					// further down.
					name_count = cursor.getInt(GROUP_SUMMARY_COUNT_COLUMN_INDEX);
				}
				
				name_size = nameBuffer.sizeCopied;
				// An empty name leaves orgName null, and the text is then cleared.
				if (name_size != 0) {
					orgName = new String(nameBuffer.data, 0, name_size);
				}
				// Set even when empty, so a recycled view does not keep another row's name.
				cache.orgTxt.setText(orgName);
				
				if (mAdapterMode == MODE_COMPANY) {
					// The name comes from the cursor that getDistinctCompanyCursor built, so it is
					// a key of mapOrgsCount. It is read again because orgName stays null for an
					// empty name, while the key may be null or "".
					name_count = mapOrgsCount.get(cursor.getString(COMPANY_NAME_COLUMN_INDEX)).count;

					// Example: "Acme" counted 2 formats num_contacts_in_group with the number 2.
					String memberCountString = mContext.getResources().getString(R.string.num_contacts_in_group, name_count);
					cache.countTxt.setText(memberCountString);
				} else if (mAdapterMode == MODE_GROUPS) {
					String memberCountString = mContext.getResources().getString(R.string.num_contacts_in_group, name_count);
					cache.countTxt.setText(memberCountString);
					String accountName = cursor.getString(GROUP_ACCOUNT_NAME_COLUMN_INDEX);
					String accountType = cursor.getString(GROUP_ACCOUNT_TYPE_COLUMN_INDEX);
					
					cache.accountName.setText(accountName);
					// The icon is cleared first, so a recycled view does not keep another row's
					// icon when no account matches.
					cache.accountIcon.setImageDrawable(null);
					for (int i=0;i<accounts.length;i++)
					{
						Account acc = accounts[i];
						// An account matches only if both its name and its type equal the row's.
						// The first match ends the search.
						if (acc.name.equals(accountName) && acc.type.equals(accountType))
						{
							Drawable icon = ContactsUtils.getIconForAccount(mContext, acc, accountManager);
							cache.accountIcon.setImageDrawable(icon);
							break;
						}
					}
					
				}
			} catch (Exception ex) {
				Debug.err("Error in OrgActivity bindView.", ex);
			} finally {
				nameBuffer.data = null;
			}
		}
	} 
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		// A menu info that is not an adapter menu info means the press was not on a list row, so
		// no menu is built.
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}
		Cursor cursor = (Cursor) mAdapter.getItem(info.position);
		if (cursor != null) {
			int orgNameIdx;
			int orgIdIdx;
			if (mAdapter.mAdapterMode == MODE_COMPANY) {
				orgNameIdx = COMPANY_NAME_COLUMN_INDEX; 
				orgIdIdx = COMPANY_ID_COLUMN_INDEX;
			} else {
				orgNameIdx = GROUP_NAME_COLUMN_INDEX; 
				orgIdIdx = GROUP_ID_COLUMN_INDEX;
			}
			// These fields keep the pressed row for the later handlers, because the cursor row may
			// not be reachable then.
			mSelectedGroupOrg = cursor.getString(orgNameIdx);
			mSelectedGroupOrgId = cursor.getLong(orgIdIdx);

			menu.setHeaderTitle(mSelectedGroupOrg);
			menu.add(0, ContextMenuRingtone, 0, R.string.menu_group_set_ringtone);
			menu.add(0, ContextMenuCreateShortCut, 0, R.string.menu_group_create_shortcut);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Any exception inside this block returns false. Ids that no case handles go on to the
		// superclass.
		try {
			switch (item.getItemId()) {
			case ContextMenuRingtone: {
				// The picker offers the silent and default entries. Its answer comes back in
				// onActivityResult under RINGTONE_PICKED.
				final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
				startActivityForResult(intent, RINGTONE_PICKED);
				return true;
			}
				
			case ContextMenuSendSms: {
				String contacts = null;
				if (mAdapter.mAdapterMode == MODE_COMPANY) {
					// Members are looked up by the selected name, for a company or a group, as a
					// list of ids for the IN clause below.
					contacts = ContactsUtils.getContactsIdByOrg(getContentResolver(), mSelectedGroupOrg);
				} else {// mode==MODE_GROUPS
					contacts = ContactsUtils.getContactsIdByGroup(getContentResolver(), mSelectedGroupOrg);
				}
				
				String strWhere = Phone.CONTACT_ID + " IN ("
				+ contacts	+ ")";
				Cursor cursor = null;
				String numbers = "";
				try
				{
					cursor = getContentResolver().query(Phone.CONTENT_URI,
							new String[] { Phone.NUMBER, Phone.DISPLAY_NAME }, strWhere, null, null);
					if (cursor.moveToFirst()) {
						do {
							// Only phones with a number are kept, each written as "Name <number>,
							// ". For example, "Ann <100>, Bob <200>, " keeps its trailing
							// separator in the smsto URI.
							if (!cursor.isNull(0))
								numbers += cursor.getString(1) + " <" + cursor.getString(0) + ">, ";
						} while (cursor.moveToNext());
					}
		
				} finally { ContactsUtils.close(cursor); }
				
				Debug.log("numbers="+numbers);
				Uri uri = Uri.parse("smsto:" + numbers);
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return true;
			}
				
			case ContextMenuCreateShortCut:
				createShortcut(mSelectedGroupOrg, mSelectedGroupOrgId);
				return true;
			}
		} catch (Exception ex) {
			return false;
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK answer is acted on, so cancelling the picker changes no contact.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RINGTONE_PICKED:
				final Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				handleRingtonePicked(uri);
				break;
			}
		}
	}
	
	/**
	 * @param pickedUri Picked ringtone URI
	 */
	private void handleRingtonePicked(final Uri pickedUri) {
		// A null pick and the default ringtone both count as not custom. Both store null in
		// CUSTOM_RINGTONE, which leaves those contacts without a custom ringtone.
		boolean customRingtone = pickedUri != null && !RingtoneManager.isDefault(pickedUri);
		String contacts = null;
		if (mAdapter.mAdapterMode == MODE_COMPANY) {
			contacts = ContactsUtils.getContactsIdByOrg(getContentResolver(), mSelectedGroupOrg);
		} else {// mode==MODE_GROUPS
			contacts = ContactsUtils.getContactsIdByGroup(getContentResolver(), mSelectedGroupOrg);
		}

		Uri uri = Contacts.CONTENT_URI;
		String strWhere = Contacts._ID + " IN ("
				+ contacts	+ ")";
		ContentValues values = new ContentValues(1);
		values.put(Contacts.CUSTOM_RINGTONE, customRingtone ? pickedUri.toString() : null);
		// The update covers every contact whose id is in the member list, and the toast reports
		// the provider's row count.
		int count = getContentResolver().update(uri, values, strWhere, null);
		Toast.makeText(mContext, count+" contact(s) updated.", Toast.LENGTH_SHORT).show();
		
	}
	
	/**
	 * The handler is a static class with a weak reference, so a pending query does not keep a
	 * closed activity in memory.
	 */
	private static final class QueryHandler extends AsyncQueryHandler {
		protected final WeakReference<OrgActivity> mActivity;
		public QueryHandler(Context context) {
			super(context.getContentResolver());
			mActivity = new WeakReference<OrgActivity>((OrgActivity) context);
		}

		/**
		 * Handle the results from the query of companies or groups.
		 */
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			final OrgActivity activity = mActivity.get();
			// If the activity is gone or finishing, the cursor is closed rather than handed to the
			// adapter.
			if (activity != null && !activity.isFinishing()) {
				// A null cursor returns early, so the adapter stays in the loading state and the
				// empty view stays hidden.
				if (cursor == null)
					return;
				
				Cursor c = cursor;
				if (activity.mAdapter.mAdapterMode == MODE_COMPANY) {
					// The MatrixCursor holds copied values, so the raw cursor can be closed right
					// away.
					c = activity.getDistinctCompanyCursor(cursor);
					cursor.close();
				}
				
				// Loading is cleared before changeCursor, because changeCursor notifies the list
				// and getView binds only when loading is off.
				activity.mAdapter.setLoading(false);
				activity.mAdapter.changeCursor(c);
			} else {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}
	
	
	/**
	 * The method refuses system and starred groups, and it refuses an empty new name. The update
	 * targets the id both through the URI and through the _ID selection. On success it also
	 * renames the in-memory entry and refreshes the list.
	 */
	private void renameGroup(final String newGroupName,
			final OrgsCountInfo selectedGroup) {
		if (selectedGroup.name.startsWith(GROUP_SYSTEM)
				|| selectedGroup.name.contains(GROUP_ANDROID_STARRED)) {
			Toast.makeText(this, R.string.msg_edt_sys_group, Toast.LENGTH_SHORT).show();
			return;
		}

		if (!TextUtils.isEmpty(newGroupName)) {
			ContentValues values = new ContentValues(1);
			values.put(Groups.TITLE, newGroupName);

			Uri uriEdit = ContentUris.withAppendedId(Groups.CONTENT_URI,
					selectedGroup.id);

			int updatedRows = getContentResolver().update(uriEdit, values,
					Groups._ID + "=?",
					new String[] { String.valueOf(selectedGroup.id) });

			if (updatedRows > 0) {
				selectedGroup.name = newGroupName;
				mAdapter.notifyDataSetChanged();
				Toast.makeText(this,
						R.string.msg_group_renamed, Toast.LENGTH_SHORT)
						.show();
			}

		} else
			Toast.makeText(this, R.string.msg_err_group_name_null, Toast.LENGTH_SHORT).show();

	}

	/**
	 * Only a group with a count of zero is deleted. A failing delete is printed and produces no
	 * toast.
	 */
	private void deleteGroup(final OrgsCountInfo selectedGroup) {
		// System groups can't be deleted
		if (selectedGroup.name.startsWith(GROUP_SYSTEM)
				|| selectedGroup.name.contains(GROUP_ANDROID_STARRED)) {
			Toast.makeText(this, R.string.msg_del_sys_group, Toast.LENGTH_SHORT).show();
			return;
		}

		if (selectedGroup.count == 0) {
			int deletedRows = 0;
			try {
				deletedRows = getContentResolver().delete(Groups.CONTENT_URI,
						Groups._ID + "=?",
						new String[] { String.valueOf(selectedGroup.id) });

				if (deletedRows > 0) {
					Toast.makeText(this, R.string.msg_group_deleted, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} else
			Toast.makeText(this, R.string.msg_err_group_delete, Toast.LENGTH_SHORT).show();

	}
	
	/**
	 * The shortcut intent opens DialerActivity with the selected name, id and mode.
	 */
	private void createShortcut(String selectedGroup, long selectedGroupId) {
		Intent shortcutIntent = null;
	
    	shortcutIntent = new Intent(this, DialerActivity.class);
    	shortcutIntent.putExtra(EXTRA_ORG_NAME, selectedGroup);
    	shortcutIntent.putExtra(EXTRA_ORG_ID, selectedGroupId);
    	// The shortcut reopens DialerActivity in this activity's mode. When the launching intent
    	// has no mode, it falls back to MODE_COMPANY, as onCreate does.
    	shortcutIntent.putExtra(EXTRA_MODE_NAME, this.getIntent().getIntExtra(EXTRA_MODE_NAME, MODE_COMPANY));
    	
    	// Then, set up the container intent for the launcher
    	Intent intent = new Intent();
    	intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
    	intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, selectedGroup);
    	intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.icon));
    	
    	// Now, ask the launcher to install the shortcut
    	intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
    	// The install is requested by a broadcast to the launcher, so nothing here learns whether
    	// a shortcut was made.
    	sendBroadcast(intent);
	}
}
