package me.dialer.DialerOne.utils.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Asynchronously loads contact info.
 */
public class ContactInfoLoader implements Handler.Callback {
	/**
	 * Codes for the main-thread handler. The flow is: loadInfo queues a request, the loader thread
	 * queries, and MESSAGE_INFO_LOADED makes the main thread redraw the pending views.
	 */
	private static final int MESSAGE_REQUEST_LOADING = 1;
	private static final int MESSAGE_INFO_LOADED = 2;
	private static final String LOADER_THREAD_NAME = "ContactInfoLoader";
	private static final String[] EMPTY_STRING_ARRAY = new String[0];
    
    /**
     * The thread that executes loading request.
     */
    private LoaderThread mLoaderThread;

    /**
     * A state that indicates that the loader is paused, which means that new asynchronous 
     * requests to load info should be ignored until the loader is resumed.
     */
    private boolean mPaused;
    
    /**
     * A flag indicating that a loading request has already been sent
     * to the main thread handler and not yet processed.
     */
    private boolean mLoadingRequested;
    
    private final Context mContext;
    
    private final String[] COLUMNS = {
    	ContactsContract.Data.CONTACT_ID,
    	ContactsContract.CommonDataKinds.Organization.COMPANY,
    	ContactsContract.CommonDataKinds.Organization.TITLE
    };
    
    /**
     * An object used for constant time lookup of the contact info
     * corresponding to the contacts in cache.
     */
    private final ConcurrentHashMap<Long, InfoHolder> mInfoCache = new ConcurrentHashMap<Long, InfoHolder>();

    /**
     * A map used as a queue to list the requests to load contact info.
     */
    private final ConcurrentHashMap<TextView, Long> mPendingRequests
            = new ConcurrentHashMap<TextView, Long>();

    /**
     * Handle to the UI thread
     */
    private final Handler mMainThreadHandler = new Handler(this);
    
    /**
     * State moves from NEEDED to LOADING on the loader thread. cacheInfo then replaces the holder
     * with a new LOADED one rather than mutating it.
     */
    private static class InfoHolder {
        private static final int NEEDED = 0;
        private static final int LOADING = 1;
        private static final int LOADED = 2;

        String company;
        String job;
        int state;
    }
    
    public ContactInfoLoader(Context context) {
        mContext = context;
    }

    /**
     * Temporarily stops loading contact info.
     */
    public synchronized void pause() {
        mPaused = true;
    }

    /**
     * Resumes loading of contact info and processes the load requests 
     * that were submitted while loading was paused. 
     */
    public void resume() {
        mPaused = false;
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }
    
    /**
     * Stops loading info, kills the loader thread and clears all caches.
     */
    public void stop() {
        // Pausing first makes cacheInfo drop any result still being produced on the loader thread,
        // and makes a queued MESSAGE_INFO_LOADED a no-op.
        pause();

        if (mLoaderThread != null) {
            mLoaderThread.quit();
            mLoaderThread = null;
        }

        clear();
    }

    public void clear() {
        mPendingRequests.clear();
        mInfoCache.clear();
    }
    
    /**
     * Load contact info to the view.
     */
    public void loadInfo(
    		TextView companyAndJob, 
    		long contactId) {
    	
        boolean loaded = loadCachedInfo(companyAndJob, contactId);
        if (loaded) {
            // A recycled view that now shows cached info must not later be overwritten by an older
            // request.
            mPendingRequests.remove(companyAndJob);
        } else {
            // Keyed by view, so a reused view keeps only its latest contact id.
            mPendingRequests.put(companyAndJob, contactId);
            if (!mPaused) {
                // Send a request to start loading info
                requestLoading();
            }
        }
    }

    private boolean loadCachedInfo(
    		TextView companyAndJob, 
    		long contactId) {
        InfoHolder holder = mInfoCache.get(contactId);

        // A missing holder is created. Any holder not yet LOADED, even one already LOADING, is
        // reset to NEEDED so the next pass requests it again.
        if (holder == null) {
            holder = new InfoHolder();
            mInfoCache.put(contactId, holder);
        } else if (holder.state == InfoHolder.LOADED) {
        	showLoadedInfoOnView(companyAndJob, holder.company, holder.job);
            return true;
        }

        holder.state = InfoHolder.NEEDED;
        return false;
    }
    
    /**
     * Show loaded details on TextView.
     */
    public static void showLoadedInfoOnView(
    		TextView companyAndJob,
    		String company,
    		String job) {
		// Job comes first, then company, joined by ", ". Job "Manager" with company "North" gives
		// "Manager, North"; company alone gives "North".
		String infoStr = "";
		boolean includeComma = false;
		if(!TextUtils.isEmpty(job)) {
			infoStr += job;
			includeComma = true;
		}
		
		if(!TextUtils.isEmpty(company)) {
			infoStr += includeComma ? ", " + company : company;
		}
		
		if(!TextUtils.isEmpty(infoStr)) {
			companyAndJob.setText(infoStr);
		    companyAndJob.setVisibility(View.VISIBLE);
		} else {
			// With neither value, the view is GONE so the row takes no space.
			companyAndJob.setText(null);
			companyAndJob.setVisibility(View.GONE);
		}
	}
    
    /**
     * Sends a message to this.
     */
    private void requestLoading() {
        // Coalesces calls, so at most one MESSAGE_REQUEST_LOADING waits in the queue.
        if (!mLoadingRequested) {
            mLoadingRequested = true;
            mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }

    /**
     * Processes requests on the main thread.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_REQUEST_LOADING: {
                // Cleared before the work so a request made during it posts a new message.
                mLoadingRequested = false;
                if (!mPaused) {
                    // The thread is created lazily, and created again after stop() has discarded
                    // it.
                    if (mLoaderThread == null) {
                        mLoaderThread = new LoaderThread(mContext.getContentResolver());
                        mLoaderThread.start();
                    }

                    mLoaderThread.requestLoading();
                }
                return true;
            }

            case MESSAGE_INFO_LOADED: {
                // While paused, results stay cached. resume() triggers another pass that ends in
                // MESSAGE_INFO_LOADED and shows them.
                if (!mPaused) {
                    processLoadedInfo();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Goes over pending loading requests and displays loaded details for each TextView in 
     * the list of pending requests. 
     */
    private void processLoadedInfo() {
        // ConcurrentHashMap iterators are weakly consistent, so removing through the iterator
        // while the loader thread reads the map does not throw.
        Iterator<TextView> iterator = mPendingRequests.keySet().iterator();
        while (iterator.hasNext()) {
        	TextView view = iterator.next();
            long contactId = mPendingRequests.get(view);
            boolean loaded = loadCachedInfo(view, contactId);
            if (loaded) {
                iterator.remove();
            }
        }

        // Views still unloaded, for instance because their holder was reset to NEEDED, trigger
        // another pass. This repeats until all pending views are shown.
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /**
     * Stores the supplied info in the cache.
     */
    private synchronized void cacheInfo(long id, String company, String job) {
    	// Results that arrive while paused or after stop() are dropped. The holder is fully filled
    	// before put, so readers see either the old holder or a complete LOADED one.
    	if (!mPaused) {
    		InfoHolder holder = new InfoHolder();
            holder.state = InfoHolder.LOADED;
            holder.company = company;
            holder.job = job;
            mInfoCache.put(id, holder);
    	}
    }
    
    /**
     * Populates lists of contact IDs of pending requests whose info
     * is needed and not yet being loaded.
     */
    private void obtainContactIdsToLoad(ArrayList<Long> contactIds, ArrayList<String> contactIdsAsStrings) {
        // Runs on the loader thread against maps the main thread writes, which is why both maps
        // are concurrent. Only NEEDED holders are taken.
        contactIds.clear();
        contactIdsAsStrings.clear();

        Iterator<Long> iterator = mPendingRequests.values().iterator();

        while (iterator.hasNext()) {
        	Long contactId = iterator.next();

            InfoHolder holder = mInfoCache.get(contactId);
            if (holder != null && holder.state == InfoHolder.NEEDED) {
                // Mark as loading so it is not requested twice
                holder.state = InfoHolder.LOADING;

                contactIds.add(contactId);
                contactIdsAsStrings.add(contactId.toString());
            }
        }
    }

    /**
     * The thread that performs loading of contact info in the background.
     */
    private class LoaderThread extends HandlerThread implements Handler.Callback {
        /**
         * These buffers are reused across passes and touched only by this thread.
         */
        private final ArrayList<Long> mContactIds = new ArrayList<Long>();

        private final ArrayList<String> mContactIdsAsStrings = new ArrayList<String>();

        /**
         * A reusable StringBuilder used for database queries.
         */
        private final StringBuilder mStringBuilder = new StringBuilder();

        /**
         * An object for making queries on contacts database. 
         */
        private final ContentResolver mResolver;

        /**
         * A Handler that runs on the background thread and begins
         * executing tasks in the queue when it receives a message.
         */
        private Handler mLoaderThreadHandler;

        /**
         * Constructor.
         */
        public LoaderThread(ContentResolver resolver) {
            super(LOADER_THREAD_NAME);
            mResolver = resolver;
        }

        /**
         * Sends a message to this thread to load requested contact info. 
         */
        public void requestLoading() {
            // getLooper() blocks until the looper is prepared. start() always runs before this
            // call.
            if (mLoaderThreadHandler == null) {
                mLoaderThreadHandler = new Handler(getLooper(), this);
            }
            // Each message loads every id NEEDED at that moment, so extra queued messages just
            // make empty passes.
            mLoaderThreadHandler.sendEmptyMessage(0);
        }

        /**
         * Receives the above message, loads org info and then sends a message
         * to the main thread to process loaded info.
         */
        @Override
        public boolean handleMessage(Message msg) {
            loadInfoFromDatabase();
            // Sent even when nothing was loaded, so the main thread still redraws cached info for
            // pending views.
            mMainThreadHandler.sendEmptyMessage(MESSAGE_INFO_LOADED);
            return true;
        }

        /**
         * Loads organization info for the requested contact ids from the database.
         */
        private void loadInfoFromDatabase() {
            obtainContactIdsToLoad(mContactIds, mContactIdsAsStrings);
            
            int count = mContactIds.size();

            if (count == 0) {
                return;
            }

            // For three ids the selection is "mimetype='<organization type>' AND contact_id
            // IN(?,?,?)". The ids are bound as arguments, not inlined.
            mStringBuilder.setLength(0);
            mStringBuilder.append(ContactsContract.Data.MIMETYPE + "=")
            	.append("'" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'");
            mStringBuilder.append(" AND " + ContactsContract.Data.CONTACT_ID + " IN(");
            
            for (int i = 0; i < count; i++) {
                if (i != 0) {
                    mStringBuilder.append(',');
                }
                mStringBuilder.append('?');
            }
            mStringBuilder.append(')');

            Cursor cursor = null;

            try {
                cursor = mResolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    COLUMNS,
                    mStringBuilder.toString(),
                    mContactIdsAsStrings.toArray(EMPTY_STRING_ARRAY),
                    null);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // A contact with several organization rows is cached once per row, and the
                        // last row wins. Removing an id that is already gone does nothing.
                        Long id = cursor.getLong(0);
                        String company = cursor.getString(1);
                        String job = cursor.getString(2);
                        cacheInfo(id, company, job);
                        mContactIds.remove(id);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Remaining contacts don't have org, mark them as not having any
            count = mContactIds.size();
            for (int i = 0; i < count; i++) {
                cacheInfo(mContactIds.get(i), null, null);
            }
        }
    }
}
