/*
 * Loads contact photos off the main thread and puts them into ImageViews, caching decoded bitmaps
 * by photo id. loadPhoto either shows a cached bitmap at once or records the view in
 * mPendingRequests and posts MESSAGE_REQUEST_LOADING. handleMessage then starts a HandlerThread,
 * which marks NEEDED ids as LOADING, reads their blobs in one query, caches LOADED holders and
 * posts MESSAGE_PHOTOS_LOADED so the waiting views are filled from the cache. mBitmapCache and
 * mPendingRequests are concurrent maps shared by both threads. mMainThreadHandler binds to the
 * Looper of the thread that builds the loader.
 */
package me.dialer.DialerOne.utils.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import me.dialer.DialerOne.utils.ContactsUtils;

/**
 * Asynchronously loads contact photos by photo id. Same design as ContactInfoLoader.
 */
public class ContactPhotoLoader implements Handler.Callback {
	/**
	 * Codes for the main-thread handler. The flow is: loadPhoto queues a request, the loader thread
	 * queries and decodes, and MESSAGE_PHOTOS_LOADED makes the main thread redraw the pending views.
	 */
	private static final int MESSAGE_REQUEST_LOADING = 1;
	private static final int MESSAGE_PHOTOS_LOADED = 2;
	private static final String LOADER_THREAD_NAME = "ContactPhotoLoader";
	/**
	 * Passed to toArray so the list is copied into a String array of the right size.
	 */
	private static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * The thread that executes loading request.
     */
    private LoaderThread mLoaderThread;

    /**
     * A state that indicates that the loader is paused, which means that new asynchronous
     * requests to load photos should be ignored until the loader is resumed.
     */
    private boolean mPaused;

    /**
     * A flag indicating that a loading request has already been sent
     * to the main thread handler and not yet processed.
     */
    private boolean mLoadingRequested;

    /**
     * Used only to get the ContentResolver when the loader thread is created.
     */
    private final Context mContext;

    /**
     * Shown for photo id 0, for contacts without a stored photo and while a photo loads.
     */
    private final int mDefaultResourceId;

    /**
     * Column 0 is the Data row _id and column 1 is the photo blob. loadPhotosFromDatabase reads
     * both by these positions.
     */
    private final String[] COLUMNS = {
    	ContactsContract.CommonDataKinds.Photo._ID,
    	ContactsContract.CommonDataKinds.Photo.PHOTO
    };

    /**
     * An object used for constant time lookup of the photos
     * corresponding to the photo ids in cache.
     */
    private final ConcurrentHashMap<Long, BitmapHolder> mBitmapCache = new ConcurrentHashMap<Long, BitmapHolder>();

    /**
     * A map used as a queue to list the requests to load photos.
     */
    private final ConcurrentHashMap<ImageView, Long> mPendingRequests
            = new ConcurrentHashMap<ImageView, Long>();

    /**
     * Handle to the UI thread
     */
    private final Handler mMainThreadHandler = new Handler(this);

    /**
     * State moves from NEEDED to LOADING on the loader thread. cacheBitmap then replaces the
     * holder with a new LOADED one rather than mutating it. A LOADED holder with a null reference
     * means the photo row has no photo. The soft reference lets the system reclaim bitmaps; a
     * cleared one is loaded again.
     */
    private static class BitmapHolder {
        /**
         * A new holder starts as NEEDED, value 0, because int fields default to 0.
         */
        private static final int NEEDED = 0;
        private static final int LOADING = 1;
        private static final int LOADED = 2;

        /**
         * This is null before loading and, once the holder is LOADED, when there is no photo.
         * loadCachedPhoto tells the two cases apart by state.
         */
        SoftReference<Bitmap> bitmapRef;
        int state;
    }

    /**
     * No thread starts here. The loader thread starts on the first MESSAGE_REQUEST_LOADING.
     */
    public ContactPhotoLoader(Context context, int defaultResourceId) {
        mContext = context;
        mDefaultResourceId = defaultResourceId;
    }

    /**
     * Temporarily stops loading photos.
     */
    public void pause() {
        // Requests still arrive while paused. loadPhoto records them without posting, and resume
        // posts them later.
        mPaused = true;
    }

    /**
     * Resumes loading of photos and processes the load requests
     * that were submitted while loading was paused.
     */
    public void resume() {
        mPaused = false;
        // Nothing is posted when no view is waiting, so resuming an idle loader costs nothing.
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /**
     * Stops loading photos, kills the loader thread and clears all caches.
     */
    public void stop() {
        // Pausing first makes cacheBitmap drop any result still being produced on the loader
        // thread, and makes a queued MESSAGE_PHOTOS_LOADED a no-op.
        pause();

        if (mLoaderThread != null) {
            // quit stops the thread's Looper and discards any load messages still queued on it.
            mLoaderThread.quit();
            mLoaderThread = null;
        }

        mPendingRequests.clear();
        // After a later resume, every photo is read from the database again.
        mBitmapCache.clear();
    }

    /**
     * Load photo into the view. Photo id 0 means the contact has no photo.
     */
    public void loadPhoto(ImageView view, long photoId) {
        if (photoId == 0) {
            // A recycled view that now shows the default photo must not later be overwritten by
            // an older request.
            view.setImageResource(mDefaultResourceId);
            mPendingRequests.remove(view);
            return;
        }

        // On a cache hit the bitmap is shown at once. On a miss the default photo is shown right
        // away, so the view is never blank while it waits.
        boolean loaded = loadCachedPhoto(view, photoId);
        if (loaded) {
            // The view already shows its final image, so any older pending request for it is
            // dropped and cannot overwrite it.
            mPendingRequests.remove(view);
        } else {
            // Keyed by view, so a reused view keeps only its latest photo id.
            mPendingRequests.put(view, photoId);
            if (!mPaused) {
                // Send a request to start loading photos
                requestLoading();
            }
        }
    }

    /**
     * Shows the cached photo and returns true, or shows the default photo, marks the photo as
     * NEEDED and returns false.
     */
    private boolean loadCachedPhoto(ImageView view, long photoId) {
        // Example: the first request for id 42 finds no holder and adds a new one. That holder is
        // marked NEEDED below, so the next loader pass picks id 42 up.
        BitmapHolder holder = mBitmapCache.get(photoId);

        if (holder == null) {
            holder = new BitmapHolder();
            mBitmapCache.put(photoId, holder);
        } else if (holder.state == BitmapHolder.LOADED) {
            // A LOADED holder with no reference means the photo is known to be missing. The
            // default photo is the final image, so returning true ends the request.
            if (holder.bitmapRef == null) {
                view.setImageResource(mDefaultResourceId);
                return true;
            }

            Bitmap bitmap = holder.bitmapRef.get();
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
                return true;
            }
            // The bitmap was reclaimed, so it is loaded again.
        }

        // The view may still show the photo of the row it was recycled from.
        view.setImageResource(mDefaultResourceId);
        // This also covers a reclaimed bitmap: a LOADED holder whose bitmap is gone goes back into
        // the loader's next pass.
        holder.state = BitmapHolder.NEEDED;
        return false;
    }

    /**
     * Sends a message to this.
     */
    private void requestLoading() {
        // Coalesces calls, so at most one MESSAGE_REQUEST_LOADING waits in the queue.
        if (!mLoadingRequested) {
            // handleMessage clears the flag when it takes the message, so the first call after
            // that posts again.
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
                // The flag is cleared before the pass, so loadPhoto calls made while the loader
                // works can queue the next request.
                mLoadingRequested = false;
                if (!mPaused) {
                    // The thread is created lazily, and created again after stop() has discarded
                    // it.
                    if (mLoaderThread == null) {
                        mLoaderThread = new LoaderThread(mContext.getContentResolver());
                        mLoaderThread.start();
                    }

                    // Each call posts one load message to the loader thread. That pass picks up
                    // every id that is NEEDED at the time, however many views asked for it.
                    mLoaderThread.requestLoading();
                }
                return true;
            }

            case MESSAGE_PHOTOS_LOADED: {
                // Results that arrive while paused stay in the cache. After resume posts a new
                // request, the next MESSAGE_PHOTOS_LOADED fills the views.
                if (!mPaused) {
                    processLoadedPhotos();
                }
                return true;
            }
        }
        // Returning false hands other message codes to the Handler's own handleMessage, which does
        // nothing for a plain Handler.
        return false;
    }

    /**
     * Goes over pending loading requests and displays loaded photos for each ImageView in
     * the list of pending requests.
     */
    private void processLoadedPhotos() {
        // The key-set iterator of a ConcurrentHashMap supports remove, which takes the view out of
        // mPendingRequests.
        Iterator<ImageView> iterator = mPendingRequests.keySet().iterator();
        while (iterator.hasNext()) {
            ImageView view = iterator.next();
            long photoId = mPendingRequests.get(view);
            // A view whose id is not LOADED yet, or whose bitmap was reclaimed, stays pending and
            // is given the default photo again.
            boolean loaded = loadCachedPhoto(view, photoId);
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
     * Stores the supplied bitmap in the cache. A null bitmap marks the photo id as having no photo.
     */
    private void cacheBitmap(long id, Bitmap bitmap) {
    	// Results that arrive while paused or after stop() are dropped.
    	if (!mPaused) {
    		// Building the holder fully before putting it into the concurrent map means a reader
    		// on the main thread sees its state and reference together.
    		BitmapHolder holder = new BitmapHolder();
            holder.state = BitmapHolder.LOADED;
            if (bitmap != null) {
                holder.bitmapRef = new SoftReference<Bitmap>(bitmap);
            }
            mBitmapCache.put(id, holder);
    	}
    }

    /**
     * Populates lists of photo IDs of pending requests whose photo
     * is needed and not yet being loaded.
     */
    private void obtainPhotoIdsToLoad(ArrayList<Long> photoIds, ArrayList<String> photoIdsAsStrings) {
        photoIds.clear();
        photoIdsAsStrings.clear();

        // Runs on the loader thread while the main thread may change mPendingRequests. The
        // concurrent map's iterator tolerates such changes without throwing.
        Iterator<Long> iterator = mPendingRequests.values().iterator();

        while (iterator.hasNext()) {
            // One photo id can appear for several views. The first one sets the holder to LOADING,
            // so later copies are skipped and the id is queried only once.
            Long photoId = iterator.next();

            BitmapHolder holder = mBitmapCache.get(photoId);
            if (holder != null && holder.state == BitmapHolder.NEEDED) {
                // Mark as loading so it is not requested twice
                holder.state = BitmapHolder.LOADING;

                photoIds.add(photoId);
                photoIdsAsStrings.add(photoId.toString());
            }
        }
    }

    /**
     * The thread that performs loading of photos in the background.
     */
    private class LoaderThread extends HandlerThread implements Handler.Callback {
        /**
         * These buffers are reused across passes and touched only by this thread.
         */
        private final ArrayList<Long> mPhotoIds = new ArrayList<Long>();

        private final ArrayList<String> mPhotoIdsAsStrings = new ArrayList<String>();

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

        public LoaderThread(ContentResolver resolver) {
            super(LOADER_THREAD_NAME);
            mResolver = resolver;
        }

        /**
         * Sends a message to this thread to load requested photos.
         */
        public void requestLoading() {
            if (mLoaderThreadHandler == null) {
                // The handler is created lazily, on the first request. getLooper blocks until the
                // started thread has prepared its Looper.
                mLoaderThreadHandler = new Handler(getLooper(), this);
            }
            // Message 0 is the only message this handler receives, and each one runs a full pass.
            mLoaderThreadHandler.sendEmptyMessage(0);
        }

        /**
         * Receives the above message, loads photos and then sends a message
         * to the main thread to process them.
         */
        @Override
        public boolean handleMessage(Message msg) {
            // A pass that finds nothing to load still posts MESSAGE_PHOTOS_LOADED, so the main
            // thread checks the pending views again.
            loadPhotosFromDatabase();
            mMainThreadHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
            return true;
        }

        /**
         * Loads and decodes the photos of the requested photo ids (Data row ids).
         */
        private void loadPhotosFromDatabase() {
            obtainPhotoIdsToLoad(mPhotoIds, mPhotoIdsAsStrings);

            int count = mPhotoIds.size();

            // A count of 0 means every pending id is already LOADED or being loaded by an earlier
            // pass.
            if (count == 0) {
                return;
            }

            // For three ids the selection is "_id IN(?,?,?)".
            mStringBuilder.setLength(0);
            mStringBuilder.append(ContactsContract.Data._ID + " IN(");
            for (int i = 0; i < count; i++) {
                if (i != 0) {
                    mStringBuilder.append(',');
                }
                mStringBuilder.append('?');
            }
            mStringBuilder.append(')');

            Cursor cursor = null;

            try {
                // The ids are passed as arguments, one '?' each, instead of being written into the
                // SQL text.
                cursor = mResolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    COLUMNS,
                    mStringBuilder.toString(),
                    mPhotoIdsAsStrings.toArray(EMPTY_STRING_ARRAY),
                    null);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // The id is boxed as Long so that remove below deletes this value from the
                        // list rather than the element at that index.
                        Long id = cursor.getLong(0);
                        // The helper does not accept a null blob.
                        Bitmap bitmap = cursor.isNull(1) ? null : ContactsUtils.loadContactPhoto(cursor, 1, null);
                        cacheBitmap(id, bitmap);
                        mPhotoIds.remove(id);
                    }
                }
            } finally {
                if (cursor != null) {
                    // Closing in finally releases the cursor even when decoding throws.
                    cursor.close();
                }
            }

            // Remaining photo ids have no row, mark them as not having any photo
            count = mPhotoIds.size();
            for (int i = 0; i < count; i++) {
                // Caching null makes these ids LOADED with no bitmap, so their views show the
                // default photo and the ids are not queried again.
                cacheBitmap(mPhotoIds.get(i), null);
            }
        }
    }
}
