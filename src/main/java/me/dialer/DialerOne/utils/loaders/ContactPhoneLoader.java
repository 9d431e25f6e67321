package me.dialer.DialerOne.utils.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.dialer.DialerOne.R;

public class ContactPhoneLoader implements Handler.Callback {
	/**
	 * Message codes for the main-thread handler. The flow is the same as in the info loader:
	 * queue, query on the loader thread, then redraw on the main thread.
	 */
	private static final int MESSAGE_REQUEST_LOADING = 1;
	private static final int MESSAGE_INFO_LOADED = 2;
	/**
	 * This shares the info loader's thread name, which matters only when telling the threads apart
	 * while debugging.
	 */
	private static final String LOADER_THREAD_NAME = "ContactInfoLoader";
	private static final String[] EMPTY_STRING_ARRAY = new String[0];
    
    /**
     * The thread that executes loading request.
     */
    private LoaderThread mLoaderThread;

    /**
     * A state that indicates that the loader is paused, which means that new asynchronous 
     * requests to load phones should be ignored until the loader is resumed.
     */
    private boolean mPaused;
    
    /**
     * A flag indicating that a loading request has already been sent
     * to the main thread handler and not yet processed.
     */
    private boolean mLoadingRequested;
    
    private final Context mContext;
    private final Resources mRes;
    
    private final String[] COLUMNS = {
    	ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
    	ContactsContract.CommonDataKinds.Phone.NUMBER,
    	ContactsContract.CommonDataKinds.Phone.LABEL,
    	ContactsContract.CommonDataKinds.Phone.TYPE,
    	ContactsContract.CommonDataKinds.Phone.IS_PRIMARY
    };
    
    /**
     * An object used for constant time lookup of the contact info
     * corresponding to the contacts in cache.
     */
    private final ConcurrentHashMap<Long, InfoHolder> mInfoCache = new ConcurrentHashMap<Long, InfoHolder>();

    /**
     * A map used as a queue to list the requests to load contact phones.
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
    private static final class InfoHolder {
        private static final int NEEDED = 0;
        private static final int LOADING = 1;
        private static final int LOADED = 2;

        /**
         * All numbers for the contact in cursor order; null when it has none.
         */
        List<PhoneEntity> phones;
        /**
         * Taken from the first IS_PRIMARY row, otherwise from the first row.
         */
        String primaryPhone;
        String primaryLabel;
        int state;
    }
    
    public ContactPhoneLoader(Context context) {
        mContext = context;
        mRes = mContext.getResources();
    }

    /**
     * Temporarily stops loading contact phones.
     */
    public synchronized void pause() {
        mPaused = true;
    }

    /**
     * Resumes loading of contact phones and processes the load requests 
     * that were submitted while loading was paused. 
     */
    public void resume() {
        mPaused = false;
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }
    
    /**
     * Stops loading phones, kills the loader thread and clears all caches.
     */
    public void stop() {
        // Pausing first makes cacheInfo drop results still in flight, and makes a queued
        // MESSAGE_INFO_LOADED a no-op.
        pause();

        if (mLoaderThread != null) {
            mLoaderThread.quit();
            mLoaderThread = null;
        }

        mPendingRequests.clear();
        mInfoCache.clear();
    }

    public void clear() {
        mPendingRequests.clear();
        mInfoCache.clear();
    }
    
    /**
     * Load phones.
     */
    public void loadPhones(
    		TextView phone, 
    		long contactId) {
    	
        boolean loaded = loadCachedInfo(phone, contactId);
        if (loaded) {
            // A recycled view that now shows cached phones must not later be overwritten by an
            // older request.
            mPendingRequests.remove(phone);
        } else {
            // Keyed by view, so a reused view keeps only its latest contact id.
            mPendingRequests.put(phone, contactId);
            if (!mPaused) {
                // Send a request to start loading phones
                requestLoading();
            }
        }
    }

    private boolean loadCachedInfo(TextView viewPhone, long contactId) {
        InfoHolder holder = mInfoCache.get(contactId);

        // A missing holder is created. Any holder not yet LOADED, even one already LOADING, is
        // reset to NEEDED so the next pass requests it again.
        if (holder == null) {
            holder = new InfoHolder();
            mInfoCache.put(contactId, holder);
        } else if (holder.state == InfoHolder.LOADED) {
            
            if(!TextUtils.isEmpty(holder.primaryPhone)) {
            	viewPhone.setText(holder.primaryPhone);
            	viewPhone.setVisibility(View.VISIBLE);
            	
            	// The full phone list rides on the view's tag for whoever handles the row later.
            	viewPhone.setTag(holder.phones);
            } else {
                viewPhone.setText(null);
                // INVISIBLE rather than GONE keeps the row's layout size unchanged.
                viewPhone.setVisibility(View.INVISIBLE);
                viewPhone.setTag(null);
            }
            
            if(!TextUtils.isEmpty(holder.primaryLabel)) {
            	// The view's parent must contain R.id.label; otherwise findViewById returns null
            	// and setText throws.
            	TextView label = (TextView) ((View)viewPhone.getParent()).findViewById(R.id.label);
            	label.setText(holder.primaryLabel);
            	label.setVisibility(View.VISIBLE);
            } else {
            	TextView label = (TextView) ((View)viewPhone.getParent()).findViewById(R.id.label);
            	label.setText(null);
            	label.setVisibility(View.INVISIBLE);
            }
            return true;
        }

        holder.state = InfoHolder.NEEDED;
        return false;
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

        // Views still unloaded trigger another pass. This repeats until all pending views are
        // shown.
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /**
     * Stores the supplied info in the cache.
     */
    private synchronized void cacheInfo(long id, List<PhoneEntity> phones) {
    	// Results that arrive while paused or after stop() are dropped. The holder is fully filled
    	// before put, so readers see either the old holder or a complete LOADED one.
    	if (!mPaused) {
    		InfoHolder holder = new InfoHolder();
            holder.state = InfoHolder.LOADED;
            holder.phones = phones;
            
            // The first row flagged primary wins; without one, the first row is used. Rows [home,
            // mobile(primary)] show the mobile number, while [home, mobile] show home. The type
            // label is preferred, with the custom label as the fallback.
            if(phones != null && phones.size() > 0) {
            	boolean hasPrimaryPhone = false;
            	for(PhoneEntity phone : phones) {
            		if(phone.isPrimary) {
            			holder.primaryPhone = phone.phone;
                        holder.primaryLabel = TextUtils.isEmpty(phone.phoneTypeLabel) ? phone.label : phone.phoneTypeLabel;
                        hasPrimaryPhone = true;
            			break;
            		}
            	}
            	
            	if(!hasPrimaryPhone) {
            		PhoneEntity firstPhone = phones.get(0);
            		holder.primaryPhone = firstPhone.phone;
            		holder.primaryLabel = TextUtils.isEmpty(firstPhone.phoneTypeLabel) ? firstPhone.label : firstPhone.phoneTypeLabel;
            	}
            }
            mInfoCache.put(id, holder);
    	}
    }
    
    /**
     * Populates lists of contact IDs of pending requests whose phones
     * are needed and not yet being loaded.
     */
    private void obtainContactIdsToLoad(ArrayList<Long> contactIds, ArrayList<String> contactIdsAsStrings) {
        // Runs on the loader thread against maps the main thread writes. Only NEEDED holders are
        // taken.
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
     * The thread that performs loading of contact phones in the background.
     */
    private class LoaderThread extends HandlerThread implements Handler.Callback {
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
         * Sends a message to this thread to load requested contact phones. 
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
         * Receives the above message, loads phones and then sends a message
         * to the main thread to process loaded info.
         */
        @Override
        public boolean handleMessage(Message msg) {
            loadInfoFromDatabase();
            // Sent even when nothing was loaded, so pending views still get redrawn from the
            // cache.
            mMainThreadHandler.sendEmptyMessage(MESSAGE_INFO_LOADED);
            return true;
        }

        /**
         * Loads phones for the requested contact ids from the database.
         */
        private void loadInfoFromDatabase() {
            obtainContactIdsToLoad(mContactIds, mContactIdsAsStrings);
            
            int count = mContactIds.size();

            if (count == 0) {
                return;
            }

            // Two ids give "contact_id IN(?,?)". The Phone URI already holds only phone rows, so
            // no mimetype filter is added.
            mStringBuilder.setLength(0);
            mStringBuilder.append(ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " IN(");
            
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
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    COLUMNS,
                    mStringBuilder.toString(),
                    mContactIdsAsStrings.toArray(EMPTY_STRING_ARRAY),
                    null);

                if (cursor != null) {
                	
                	// Rows are grouped per contact so each contact gets a single cacheInfo call
                	// with all its numbers. Per-row caching would keep only the last number.
                	Map<Long, List<PhoneEntity>> tempMap = new HashMap<Long, List<PhoneEntity>>();
                	
                    while (cursor.moveToNext()) {
                        Long id = cursor.getLong(0);
                        
                        PhoneEntity phoneEntity = new PhoneEntity();
                        phoneEntity.phone = cursor.getString(1);
                        phoneEntity.label = cursor.getString(2);
                        phoneEntity.type = cursor.getInt(3);
                        // Any nonzero IS_PRIMARY value marks the row primary.
                        phoneEntity.isPrimary = cursor.getInt(4) == 0 ? false : true;
                        
                        //Get type name as well
                        phoneEntity.phoneTypeLabel = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(mRes, phoneEntity.type, phoneEntity.label);
                        
                        //Add them to temp HashMap
                        if(tempMap.containsKey(id)) {
                        	tempMap.get(id).add(phoneEntity);
                        } else {
                        	List<PhoneEntity> singlePhone = new ArrayList<PhoneEntity>();
                        	singlePhone.add(phoneEntity);
                        	tempMap.put(id, singlePhone );
                        }
                    }
                    
                    //Now put them to Cache
                    for(Long key : tempMap.keySet()) {
                    	cacheInfo(key, tempMap.get(key));
                    	// Ids removed here have numbers. The rest are cached below with a null
                    	// list, so they show blank and are not queried again.
                    	mContactIds.remove(key);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Remaining contacts don't have phones, mark them as not having any
            count = mContactIds.size();
            for (int i = 0; i < count; i++) {
                cacheInfo(mContactIds.get(i), null);
            }
        }
    }
    
    /**
     * An inner, non-static class, so each instance holds a reference to its loader.
     */
    public final class PhoneEntity {
		public String phone;
		public String label;
		public int type;
		public String phoneTypeLabel;
		public boolean isPrimary;
		
		public PhoneEntity() {
		}
	}
}
