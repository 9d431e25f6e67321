/*
 * Shows the device's visible contacts in a list that loads in the background and opens a contact
 * when a row is tapped. onAttach creates the photo loader, and onCreateView hands it to the
 * adapter. onStart then starts the contacts loader. Its callbacks blank the empty text while the
 * query runs and pass the finished cursor to the adapter through bindContactList. onDetach stops
 * the photo loader and drops the context, so onAttach must run again before the next view is
 * built.
 */
package me.dialer.DialerOne.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import me.dialer.DialerOne.R;
import me.dialer.DialerOne.utils.loaders.ContactPhotoLoader;

public class ContactFragment extends Fragment {

	/**
	 * ID of the contacts loader in this fragment's loader manager; initLoader reuses an existing
	 * loader with this ID, so repeated onStart calls do not restart the query.
	 */
	private static final int LOADER_CONTACTS = 1;

	private Context mContext;
	private ContactPhotoLoader mContactPhotoLoader;
	/**
	 * Latest cursor delivered by onLoadFinished, kept so bindContactList can hand it to the
	 * adapter.
	 */
	private Cursor mContactsListCursor;

	private TextView mEmptyView;
	
	private ListView mListView;
	private ContactListAdapter mAdapter; 
	private View mRootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		// The photo loader must exist before onCreateView, which passes it to the adapter.
		mContactPhotoLoader = new ContactPhotoLoader(mContext, R.drawable.person_white);
	}	
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Stops the photo loader built in onAttach; the context is cleared so the fragment keeps
		// no reference to the detached activity.
		mContactPhotoLoader.stop();
		mContext = null;
	}

	@Override
	public void onStart() {
		// The loader starts here, after onCreateView has set mEmptyView, because onCreateLoader
		// writes to that view.
		getLoaderManager().initLoader(LOADER_CONTACTS, null, mContactsLoaderListener);
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.contact_list, container, false);
		// The stub is inflated at once, so the list has a real TextView to show whenever the
		// adapter reports zero rows.
		mEmptyView = (TextView) ((ViewStub) mRootView.findViewById(R.id.txtEmpty_stub)).inflate();
		// mContext and mContactPhotoLoader were set in onAttach, which runs before this.
		mAdapter = new ContactListAdapter(mContext, mContactPhotoLoader);
		mListView = (ListView) mRootView.findViewById(R.id.contactList);
		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(mEmptyView);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View row, int position, long id) {
				final ContactListItem entry = mAdapter.getItem(position);
				// Builds a lookup URI from the row's ID and lookup key; ACTION_VIEW then asks the
				// system to open that contact.
				final Uri uri = Contacts.getLookupUri(entry.getPersonId(), entry.getLookupKey());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		
		return mRootView;
	}

	
	private void bindContactList() {
		// The empty message is set only after a load finishes, so while loading the list shows a
		// blank rather than a false empty state.
		mEmptyView.setText(R.string.empty);
		
		if (mContactsListCursor != null) {
			mAdapter.setCursor(mContactsListCursor);
		}
	}

	private final LoaderCallbacks<Cursor> mContactsLoaderListener = new LoaderCallbacks<Cursor>() {

		@Override
		public CursorLoader onCreateLoader(int id, Bundle args) {
			Log.d("DO", "onCreateLoader");
			// Clears the empty text while the query runs; bindContactList puts it back when the
			// rows arrive.
			mEmptyView.setText(null);
			return new ContactListLoader(mContext);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			mContactsListCursor = cursor;
			bindContactList();
			Log.d("DO", "onLoadFinished cnt = " + mContactsListCursor.getCount());
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}

	};	
}
