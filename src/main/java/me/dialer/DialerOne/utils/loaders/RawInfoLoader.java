/*
 * Loads the account-type icons of each contact's raw contacts in the background and shows them as
 * child ImageViews of a LinearLayout. loadInfo either draws straight from mInfoCache or records
 * the view in mPendingRequests and posts one coalesced request to the main-thread handler. That
 * handler starts a LoaderThread, which takes the ids still marked NEEDED, queries RawContacts for
 * all of them at once, turns the account types into icons and caches them. It then posts back so
 * the main thread redraws every pending view whose holder is now LOADED. Both maps are shared by
 * the two threads, and pause, resume and stop gate every step.
 */
package me.dialer.DialerOne.utils.loaders;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import me.dialer.DialerOne.R;
import me.dialer.DialerOne.utils.ContactsUtils;

/**
 * Asynchronously loads the account icons of a contact's raw contacts. Same design as
 * ContactInfoLoader.
 */
public class RawInfoLoader implements Handler.Callback {
	/**
	 * Codes for the main-thread handler. The flow is: loadInfo queues a request, the loader thread
	 * queries, and MESSAGE_INFO_LOADED makes the main thread redraw the pending views.
	 */
	private static final int MESSAGE_REQUEST_LOADING = 1;
	/**
	 * Sent by the loader thread after every pass, even a pass that found nothing to load.
	 */
	private static final int MESSAGE_INFO_LOADED = 2;
	private static final String LOADER_THREAD_NAME = "RawInfoLoader";
	/**
	 * Passed to toArray so the selection arguments come back as a String[] of the right size.
	 */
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

    /**
     * Used on the main thread to get the content resolver, and on the loader thread for
     * AccountManager and icon lookup.
     */
    private final Context mContext;

    /**
     * The order matters: the cursor is read by index, with 0 as the contact id and 1 as the
     * account type.
     */
    private final String[] COLUMNS = {
    	ContactsContract.RawContacts.CONTACT_ID,
    	ContactsContract.RawContacts.ACCOUNT_TYPE
    };

    /**
     * An object used for constant time lookup of the account icons
     * corresponding to the contacts in cache.
     */
    private final ConcurrentHashMap<Long, InfoHolder> mInfoCache = new ConcurrentHashMap<Long, InfoHolder>();

    /**
     * A map used as a queue to list the requests to load account icons.
     */
    private final ConcurrentHashMap<LinearLayout, Long> mPendingRequests
            = new ConcurrentHashMap<LinearLayout, Long>();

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

        /**
         * One icon per account type of the contact's raw contacts. Types without an
         * authenticator icon are left out.
         */
        ArrayList<Drawable> icons;
        /**
         * A fresh holder starts at 0, which is NEEDED.
         */
        int state;
    }

    /**
     * mMainThreadHandler is built in the field initializer with Handler(Callback), which binds it
     * to the looper of the constructing thread. Construct the loader on the main thread so
     * handleMessage runs there.
     */
    public RawInfoLoader(Context context) {
        mContext = context;
    }

    /**
     * Temporarily stops loading account icons.
     */
    public void pause() {
        mPaused = true;
    }

    /**
     * Resumes loading of account icons and processes the load requests
     * that were submitted while loading was paused.
     */
    public void resume() {
        mPaused = false;
        // Only starts a pass if something is waiting.
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /**
     * Stops loading account icons, kills the loader thread and clears all caches.
     */
    public void stop() {
        // Pausing first makes cacheInfo drop any result still being produced on the loader thread,
        // and makes a queued MESSAGE_INFO_LOADED a no-op.
        pause();

        if (mLoaderThread != null) {
            // quit stops the looper and drops loader messages not yet handled. A query already
            // running still finishes, and cacheInfo then discards its result because mPaused is
            // set.
            mLoaderThread.quit();
            mLoaderThread = null;
        }

        // After this the next loadInfo starts with no holders, so every contact is queried again.
        mPendingRequests.clear();
        mInfoCache.clear();
    }

    /**
     * Load the account icons of the contact into the view, as its children.
     */
    public void loadInfo(LinearLayout accountsView, long contactId) {
        // Besides drawing, loadCachedInfo creates the holder or resets it to NEEDED. That state is
        // what lets the next loader pass pick the id up.
        boolean loaded = loadCachedInfo(accountsView, contactId);
        if (loaded) {
            // A recycled view that now shows cached icons must not later be overwritten by an
            // older request.
            mPendingRequests.remove(accountsView);
        } else {
            // Keyed by view, so a reused view keeps only its latest contact id.
            mPendingRequests.put(accountsView, contactId);
            // While paused the request stays in mPendingRequests, and resume sends it later.
            if (!mPaused) {
                // Send a request to start loading info
                requestLoading();
            }
        }
    }

    /**
     * Returns true only when the holder is LOADED and the icons have been drawn. Any other holder,
     * new or already LOADING, is set to NEEDED and false is returned.
     */
    private boolean loadCachedInfo(LinearLayout accountsView, long contactId) {
        InfoHolder holder = mInfoCache.get(contactId);

        // The holder must exist before returning, because obtainContactIdsToLoad skips ids that
        // have no holder.
        if (holder == null) {
            holder = new InfoHolder();
            mInfoCache.put(contactId, holder);
        } else if (holder.state == InfoHolder.LOADED) {
            showLoadedInfoOnView(accountsView, holder.icons);
            return true;
        }

        holder.state = InfoHolder.NEEDED;
        return false;
    }

    /**
     * Replaces the children of the view with one small ImageView per icon.
     */
    private static void showLoadedInfoOnView(LinearLayout accountsView, ArrayList<Drawable> icons) {
        // Clearing first keeps a reused or redrawn view from stacking icons; an empty list leaves
        // the view empty.
        accountsView.removeAllViews();
        // Every icon gets a square slot of this dimension on both sides.
        int size = accountsView.getResources().getDimensionPixelSize(R.dimen.x_raw_info_account_icon_size);
        for (Drawable icon : icons) {
            ImageView iconView = new ImageView(accountsView.getContext());
            iconView.setImageDrawable(icon);
            accountsView.addView(iconView, new LinearLayout.LayoutParams(size, size));
        }
    }

    /**
     * Sends a message to this.
     */
    private void requestLoading() {
        // Coalesces calls, so at most one MESSAGE_REQUEST_LOADING waits in the queue.
        if (!mLoadingRequested) {
            // The flag is cleared again only when handleMessage takes the message, so calls before
            // that send nothing more.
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
                // Cleared first so that requestLoading calls made during this pass can queue a new
                // message.
                mLoadingRequested = false;
                if (!mPaused) {
                    // The thread is created lazily, and created again after stop() has discarded
                    // it.
                    if (mLoaderThread == null) {
                        mLoaderThread = new LoaderThread(mContext.getContentResolver());
                        mLoaderThread.start();
                    }

                    // Each main-thread request becomes exactly one message, and so one pass, on
                    // the loader thread.
                    mLoaderThread.requestLoading();
                }
                return true;
            }

            case MESSAGE_INFO_LOADED: {
                if (!mPaused) {
                    // While paused the pending views stay listed; resume requests another pass for
                    // them.
                    processLoadedInfo();
                }
                return true;
            }
        }
        // Returning false lets other message codes fall through to the Handler's own
        // handleMessage.
        return false;
    }

    /**
     * Goes over pending loading requests and displays loaded icons for each view in
     * the list of pending requests.
     */
    private void processLoadedInfo() {
        // ConcurrentHashMap iterators are weakly consistent, so removing through this iterator is
        // allowed while the loader thread reads values.
        Iterator<LinearLayout> iterator = mPendingRequests.keySet().iterator();
        while (iterator.hasNext()) {
            LinearLayout view = iterator.next();
            long contactId = mPendingRequests.get(view);
            // Example: view A wants contact 7, which is LOADED, so it is drawn and removed; view B
            // wants contact 9, still LOADING, so it is reset to NEEDED and stays.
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
     * Stores the supplied icons in the cache.
     */
    private void cacheInfo(long id, ArrayList<Drawable> icons) {
    	// Results that arrive while paused or after stop() are dropped.
    	if (!mPaused) {
    		// state and icons are set before put, so a reader that gets this holder from the map
    		// sees both.
    		InfoHolder holder = new InfoHolder();
            holder.state = InfoHolder.LOADED;
            holder.icons = icons;
            mInfoCache.put(id, holder);
    	}
    }

    /**
     * Populates lists of contact IDs of pending requests whose icons
     * are needed and not yet being loaded.
     */
    private void obtainContactIdsToLoad(ArrayList<Long> contactIds, ArrayList<String> contactIdsAsStrings) {
        // The thread's buffers are reused, and the two lists stay index-aligned.
        contactIds.clear();
        contactIdsAsStrings.clear();

        // The same id can appear twice when two views show one contact. The first hit marks it
        // LOADING, so the second is skipped and the id is queried once.
        Iterator<Long> iterator = mPendingRequests.values().iterator();

        while (iterator.hasNext()) {
            Long contactId = iterator.next();

            InfoHolder holder = mInfoCache.get(contactId);
            // A null holder happens after stop() has cleared the cache; such ids are not loaded.
            if (holder != null && holder.state == InfoHolder.NEEDED) {
                // Mark as loading so it is not requested twice
                holder.state = InfoHolder.LOADING;

                contactIds.add(contactId);
                contactIdsAsStrings.add(contactId.toString());
            }
        }
    }

    /**
     * The thread that performs loading of account icons in the background.
     */
    private class LoaderThread extends HandlerThread implements Handler.Callback {
        /**
         * These buffers are reused across passes and touched only by this thread.
         */
        private final ArrayList<Long> mContactIds = new ArrayList<Long>();

        /**
         * Holds the same ids as mContactIds, in the same order, as selection arguments.
         */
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
         * Runs on the main thread; handleMessage starts the thread right after.
         */
        public LoaderThread(ContentResolver resolver) {
            super(LOADER_THREAD_NAME);
            mResolver = resolver;
        }

        /**
         * Sends a message to this thread to load requested account icons.
         */
        public void requestLoading() {
            // getLooper waits until the started thread has prepared its looper, so the handler is
            // created lazily here rather than in the constructor.
            if (mLoaderThreadHandler == null) {
                mLoaderThreadHandler = new Handler(getLooper(), this);
            }
            // The loader's handleMessage ignores what, so 0 is enough.
            mLoaderThreadHandler.sendEmptyMessage(0);
        }

        /**
         * Receives the above message, loads account icons and then sends a message
         * to the main thread to process them.
         */
        @Override
        public boolean handleMessage(Message msg) {
            loadInfoFromDatabase();
            mMainThreadHandler.sendEmptyMessage(MESSAGE_INFO_LOADED);
            return true;
        }

        /**
         * Loads the account types of the raw contacts of the requested contact ids and looks up
         * their icons.
         */
        private void loadInfoFromDatabase() {
            obtainContactIdsToLoad(mContactIds, mContactIdsAsStrings);

            // With no ids, nothing is queried or cached, but MESSAGE_INFO_LOADED is still sent.
            int count = mContactIds.size();

            if (count == 0) {
                return;
            }

            // For three ids the selection is "contact_id IN(?,?,?)".
            mStringBuilder.setLength(0);
            mStringBuilder.append(ContactsContract.RawContacts.CONTACT_ID + " IN(");
            for (int i = 0; i < count; i++) {
                if (i != 0) {
                    mStringBuilder.append(',');
                }
                mStringBuilder.append('?');
            }
            mStringBuilder.append(')');

            // Account types per contact, each type once, in raw contact order.
            HashMap<Long, ArrayList<String>> accountTypes = new HashMap<Long, ArrayList<String>>();
            Cursor cursor = null;

            try {
                // Placeholders plus string arguments keep the ids out of the SQL text, and one
                // query covers the whole batch.
                cursor = mResolver.query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    COLUMNS,
                    mStringBuilder.toString(),
                    mContactIdsAsStrings.toArray(EMPTY_STRING_ARRAY),
                    null);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Each row is one raw contact. Example: contact 5 with rows of types A, A
                        // and B ends up with [A, B]. A null type still creates the list but adds
                        // nothing.
                        Long id = cursor.getLong(0);
                        String type = cursor.getString(1);
                        ArrayList<String> types = accountTypes.get(id);
                        if (types == null) {
                            types = new ArrayList<String>();
                            accountTypes.put(id, types);
                        }
                        if (type != null && !types.contains(type)) {
                            types.add(type);
                        }
                    }
                }
            } finally {
                // The finally block closes the cursor even if reading rows throws.
                if (cursor != null) {
                    cursor.close();
                }
            }

            // The loop runs over the requested ids, not the cursor's keys, so cacheInfo is called
            // for every id whether or not rows came back.
            AccountManager manager = AccountManager.get(mContext);
            for (int i = 0; i < count; i++) {
                Long id = mContactIds.get(i);
                ArrayList<Drawable> icons = new ArrayList<Drawable>();
                ArrayList<String> types = accountTypes.get(id);
                if (types != null) {
                    for (String type : types) {
                        Drawable icon = ContactsUtils.getIconForAccount(mContext, type, manager);
                        if (icon != null) {
                            icons.add(icon);
                        }
                    }
                }
                // Contacts without raw contacts or icons are cached with an empty list.
                cacheInfo(id, icons);
            }
        }
    }
}
