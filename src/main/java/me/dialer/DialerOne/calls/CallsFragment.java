/*
 * Shows the call log as a list with one row per contact name or number. CallsListLoader delivers
 * the raw log, and onLoadFinished collapses it into a MatrixCursor of distinct entries, counting
 * calls per key in mapCallsCount, before handing it to CallsListAdapter. The content observers
 * only set a flag, and the next onResume acts on it by invalidating the adapter's cache. The
 * adapter is created in onViewCreated and used again in onPause and onDestroy, so those depend on
 * the view having been created.
 */
package me.dialer.DialerOne.calls;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;

import me.dialer.DialerOne.CallDetailActivity;
import me.dialer.DialerOne.DialerApp;
import me.dialer.DialerOne.R;
import me.dialer.DialerOne.prefs.Prefs;
import me.dialer.DialerOne.utils.loaders.ContactPhotoLoader;

public class CallsFragment extends Fragment {	
	
	private final static int LOADER_CALLS = 1;	
		
	private Context mContext;
	private Prefs mPrefs;
	

	/**
	 * Set by either observer on any change, and cleared by refreshData once the adapter cache has
	 * been invalidated.
	 */
	private boolean mRefreshDataRequired;   	
	private Cursor mCallsListCursor;
	private CallsListAdapter mAdapter;
	
	
	private ListView mListView;	

	private TextView mEmptyView;

	private ContactPhotoLoader mContactPhotoLoader;	
	
	/**
	 * Rebuilt on each load. Keys are the cached name, else the number, else the app's unknown-name
	 * string.
	 */
	private final HashMap<String, CallsCountInfo> mapCallsCount = new HashMap<String, CallsCountInfo>(); 
	
	// Assigned before the observers below, whose constructor hands it to ContentObserver.
	private final Handler mHandler = new Handler();
	
	/**
	 * Both observers share one class, so a call-log change and a contacts change have the same
	 * effect.
	 */
	private final ContentObserver mCallLogObserver = new CustomContentObserver();
	private final ContentObserver mContactsObserver = new CustomContentObserver();
			
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		setHasOptionsMenu(true);
		
		mContext = getActivity().getApplicationContext();		
		mPrefs = getApp().getAppPrefs();
		
		// notifyForDescendants is true, so changes to any row under these URIs are reported. Both
		// observers are unregistered in onDestroy.
		getActivity().getContentResolver().registerContentObserver(CallLog.CONTENT_URI, true, mCallLogObserver);	
		getActivity().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContactsObserver);	
		
	}
	
	@Override
	public void onStart() {
		// initLoader reuses an existing loader with this id, and does not create a new one on each
		// start.
		getLoaderManager().initLoader(LOADER_CALLS, null, mCallsLoaderListener);
		super.onStart();
	}

		
	@Override
	public void onResume() {								
		super.onResume();	
		// Changes that arrived while the fragment was paused are applied here, once.
		refreshData();
	}

	@Override
	public void onPause() {
		super.onPause();			
		mAdapter.stopRequestProcessing();				
	}
	
	@Override
	public void onDestroy() {							
		super.onDestroy();
		
		mContactPhotoLoader.stop();
		mAdapter.stopRequestProcessing();
		
		mContext = null;
		
		mAdapter.setCursor(null);
		getActivity().getContentResolver().unregisterContentObserver(mCallLogObserver);
		getActivity().getContentResolver().unregisterContentObserver(mContactsObserver);
		
	}
	
	 private void refreshData() {	        	       
	        if (mRefreshDataRequired) {	
	        	mAdapter.invalidateCache();       	
	            mRefreshDataRequired = false;
	        }
	 }
	
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	 			
		    View rootView = inflater.inflate(R.layout.contact_list, container, false);		   
			// The empty-text view comes from a ViewStub inflated once. Its text is cleared when a
			// load starts and set in bindCallsList, so no empty message shows before data arrives.
			mEmptyView = (TextView) ((ViewStub) rootView.findViewById(R.id.txtEmpty_stub)).inflate();			
			mListView = (ListView) rootView.findViewById(R.id.contactList);
			mListView.setEmptyView(mEmptyView);
		
		    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					CallsListItem entry = mAdapter.getItem(position);
					
					// Only the name and number are passed; the detail screen gets neither the row
					// id nor the counts.
					Intent intent = new Intent(mContext, CallDetailActivity.class);
					intent.putExtra("contactName", entry.getName());
					intent.putExtra("contactNumber", entry.getNumber());									
					startActivity(intent);
					
				}
			});
		    		
		    return rootView;
	 }
	 
	 
	 private final LoaderManager.LoaderCallbacks<Cursor> mCallsLoaderListener = new LoaderManager.LoaderCallbacks<Cursor>() {
		
			public CursorLoader onCreateLoader(int id, Bundle args) {
				Log.d("DO", "onCreateLoader");
				// Blank text keeps an empty list silent while the load runs.
				mEmptyView.setText(null);        				
				return new CallsListLoader(mContext);
			}

			public void onLoadFinished(Loader<Cursor> loader, Cursor data) {  
				// The loader's cursor is not shown directly; the adapter gets the derived
				// MatrixCursor.
				mCallsListCursor = CallsFragment.this.getDistinctCallLogCursor(data);   
				bindCallsList();			
		    	Log.d("DO", "onLoadFinished cnt = " + mCallsListCursor.getCount() );
			}			

			// Nothing is released here because the adapter holds the derived cursor, not the
			// loader's.
			public void onLoaderReset(Loader<Cursor> loader) {}
	 };	 
			 		
				
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			
	    	 // Built here, not in onCreate, because mListView exists only after onCreateView.
	    	 mContactPhotoLoader = new ContactPhotoLoader(mContext, R.drawable.person_white);	    	
	    	 // The country code from the default locale goes to ContactInfoHelper with the
	    	 // activity.
	    	 String currentCountryIso = Locale.getDefault().getCountry(); 
	    	 mAdapter = new CallsListAdapter(mContext, mContactPhotoLoader, new ContactInfoHelper(getActivity(), currentCountryIso) );    
	    	 mListView.setAdapter(mAdapter);
		}
		
			
	   	private void bindCallsList() {			
	   		mEmptyView.setText(R.string.empty);
	    	if (mCallsListCursor != null) mAdapter.setCursor(mCallsListCursor);			
	    }

	   	
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {					
		   inflater.inflate(R.menu.org_menu, menu);		   
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {										
			boolean result = true;			
			switch (item.getItemId()) {			
			  // The group-source item is consumed with no action; other items go to the
			  // superclass.
			  case R.id.menu_group_source:	
				 break;						
			  default:
				 result = super.onOptionsItemSelected(item);
			}				
			return result;
		}		

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			
		}
	
		/**
		 * Builds a cursor with one row per contact name (or number, if there is no name),
		 * counting calls for each key on the way.
		 */
		private Cursor getDistinctCallLogCursor(Cursor data) {	
			
			// Cleared so that counts cover only this load; otherwise each reload would add to the
			// previous totals.
			mapCallsCount.clear();
			final MatrixCursor cursor = new MatrixCursor(CallsListLoader.COLUMNS);			
					
			// Null or empty data gives an empty cursor that still has the loader's columns.
			if (data != null && data.moveToFirst()) {	       		
	       		
	        	do {        		
	        		final String NUMBER = data.getString(CallsListLoader.CALLER_NUMBER_COLUMN_INDEX);
		    	    final String CACHED_NAME = data.getString(CallsListLoader.CALLER_NAME_COLUMN_INDEX);	   		
		    	    final int TYPE = data.getInt(CallsListLoader.CALLER_CALL_TYPE_COLUMN_INDEX);  		    	   
		    	    final long DURATION = data.getLong(CallsListLoader.CALLER_DURATION_COLUMN_INDEX);		    	    
		    	    
		    	    
		    	    String sKey;
		    	    // A "-1" name or number counts as missing; for example, name "-1" with number
		    	    // "555" gives the key "555".
		    	    if (!TextUtils.isEmpty(CACHED_NAME) && !"-1".equals(CACHED_NAME)) {
		    	    	sKey = CACHED_NAME;
		    	    } else if (!TextUtils.isEmpty(NUMBER) && !"-1".equals(NUMBER)) {
		    	    	sKey = NUMBER;
		    	    } else sKey = getApp().UNKNOWN_NAME;		    	    			
		    	    
		    	    addCallCount(sKey, DURATION, TYPE);		    	    
		    	    
		    	    
		    	    // Linear scan over rows already added, quadratic in row count. The first row
		    	    // for a name, or for a number when there is no name, is kept. As in the key, a
		    	    // "-1" name counts as no name.
		    	    boolean isExists = false;
		    	    if (cursor.moveToFirst()) {
		    	    	do {
		    			  if (TextUtils.isEmpty(CACHED_NAME) || "-1".equals(CACHED_NAME)) {		    				  		    				  
		    				 if (NUMBER != null && NUMBER.equals(cursor.getString(CallsListLoader.CALLER_NUMBER_COLUMN_INDEX)) ) {
		    				   isExists = true;
		    				   break;	    				   
		    				 } 
		    			  } else {		    				  
		    				 if ( CACHED_NAME != null && CACHED_NAME.equals(cursor.getString(CallsListLoader.CALLER_NAME_COLUMN_INDEX)) ) {
		    					 isExists = true;
		    					 break;		    					 
		    				 }
		    			  }		    			
		    	    	} while (cursor.moveToNext()); 
		    	    }	    	 		    	    		    	    		    	   
		    		
		    		// The kept row carries the id, date, duration and type of the first call seen
		    		// for its key in loader order. Later calls for that key change only the
		    		// counters.
		    		if (!isExists) {		    			
		    			
		    			final long _ID = data.getLong(CallsListLoader.CALLER_ID_COLUMN_INDEX);
		    	        		    	    
		    		    final long DATE = data.getLong(CallsListLoader.CALLER_DATE_COLUMN_INDEX);
		    	    			    	        		    	   
		    	        // A null type or label becomes an empty string, while a null name or
		    	        // number is stored as null.
		    	        String CACHED_NUMBER_TYPE = data.isNull(CallsListLoader.CALLER_NUMBERTYPE_COLUMN_INDEX) ? "" :  data.getString(CallsListLoader.CALLER_NUMBERTYPE_COLUMN_INDEX);	    
		    		    String CACHED_NUMBER_LABEL = data.isNull(CallsListLoader.CALLER_NUMBERLABEL_COLUMN_INDEX) ? "" : data.getString(CallsListLoader.CALLER_NUMBERLABEL_COLUMN_INDEX);

		    	    	// The order must match CallsListLoader.COLUMNS: id, number, date,
		    	    	// duration, type, name, number type, label.
		    	    	final String[] row = new String[]{String.valueOf(_ID), NUMBER, String.valueOf(DATE), String.valueOf(DURATION), String.valueOf(TYPE), CACHED_NAME, CACHED_NUMBER_TYPE, CACHED_NUMBER_LABEL};		    	   
		    		    cursor.addRow(row);
		    		}
	            } while (data.moveToNext());
	        }	        
			
	        return cursor;
		}
		
		/**
		 * Updates the call counters for the given key. When only missed calls are shown,
		 * missed calls are counted until a call with a non-zero duration is seen.
		 */
		private void addCallCount(String key, long duration, int callType) {
			
			if (key != null) {
				// Missed-only mode counts missed calls, including incoming calls of zero duration,
				// until a call with positive duration is seen. For example, rows missed, missed,
				// answered for 60 s, missed give countMissed 2.
				if (mPrefs.isShowOnlyMissedCount()) {
					CallsCountInfo cci;
					boolean containsKey;
					if (mapCallsCount.containsKey(key)) {
						cci = mapCallsCount.get(key);	
						containsKey = true;
					} else {
						cci = new CallsCountInfo(0, 0, 0, key);
						cci.status = CallsCountInfo.CALC_MISSED;
						containsKey = false;
					}
					
					if ( (CallLog.Calls.MISSED_TYPE == callType || (CallLog.Calls.INCOMING_TYPE == callType && duration == 0)) && cci.status == CallsCountInfo.CALC_MISSED) {						
						cci.countMissed++;											
					} else {
						// A non-missed call of zero duration, such as an outgoing call with no
						// answer, leaves the status unchanged, so counting goes on.
						if (duration > 0) cci.status = CallsCountInfo.DONT_CALC_MISSED;	
					}
					
					// Existing counters are changed in place, so only a new one needs to be put.
					if (!containsKey) mapCallsCount.put(key, cci);					
				} else {
				
					CallsCountInfo cci;
					if (mapCallsCount.containsKey(key)) {
						cci = mapCallsCount.get(key);
						// A present key mapped to null is replaced with fresh zero counters.
						if (cci == null) cci = new CallsCountInfo(0, 0, 0, key);
						// Any type other than incoming or outgoing, missed included, is counted as
						// missed.
						if (CallLog.Calls.INCOMING_TYPE == callType) cci.countIncoming++;
						else if (CallLog.Calls.OUTGOING_TYPE == callType) cci.countOutgoing++;
						else cci.countMissed++;				
					} else {
						cci = new CallsCountInfo(0, 0, 0, key);				
						if (CallLog.Calls.INCOMING_TYPE == callType) cci.countIncoming = 1;
						else if (CallLog.Calls.OUTGOING_TYPE == callType) cci.countOutgoing = 1;
						else cci.countMissed = 1;
					} 
					
					mapCallsCount.put(key, cci);
				}
			}				
		}
		
		private class CustomContentObserver extends ContentObserver {
						
			public CustomContentObserver() {
				// onChange is delivered through mHandler, on the Looper of the thread that built
				// the fragment.
				super(mHandler);
			}
			
			@Override
			public void onChange(boolean selfChange) {
				// Triggers no reload; refreshData acts on the flag at the next onResume.
				mRefreshDataRequired = true;
			}

			
		}
		
		public DialerApp getApp() {
			// The fragment must be attached, and its application must be a DialerApp, or the cast
			// fails.
			return (DialerApp) getActivity().getApplication();
		}
}
