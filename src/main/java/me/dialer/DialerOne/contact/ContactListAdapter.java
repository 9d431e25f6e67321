/*
 * Backs the contacts ListView with rows read directly from the cursor the fragment supplies
 * through setCursor. getItem copies one cursor row into a ContactListItem, using the column
 * indexes defined in ContactListLoader. getView binds that item to a recycled or freshly inflated
 * row, keeping a view cache in each row's tag. Tapping a row's photo opens a quick-contact badge,
 * falling back to ACTION_VIEW. The photo itself is loaded through the shared ContactPhotoLoader.
 */
package me.dialer.DialerOne.contact;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.QuickContact;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import me.dialer.DialerOne.R;
import me.dialer.DialerOne.utils.loaders.ContactPhotoLoader;

public class ContactListAdapter extends BaseAdapter {
	
	private final Context mContext;
	private final LayoutInflater mLayoutInflater;
	private ContactPhotoLoader mContactPhotoLoader;
	/**
	 * Null until the first setCursor, and getCount reports zero rows in that case.
	 */
	private Cursor mCursor;

	public ContactListAdapter(Context context, ContactPhotoLoader contactPhotoLoader) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		mContactPhotoLoader = contactPhotoLoader;
	}

	public void setCursor(Cursor cursor) {
		mCursor = cursor;
		// Makes the ListView call getCount and getView again, so the new rows appear.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (mCursor == null) ? 0 : mCursor.getCount();
	}

	@Override
	public long getItemId(int position) {
		// The row ID is the position itself, not the contact's _ID.
		return position;
	}

	@Override
	public ContactListItem getItem(int position) {
		final ContactListItem contactListItem;
		// The item is null when there is no cursor, when the cursor is closed, or when
		// moveToPosition fails for an out-of-range position. The indexes must match
		// ContactListLoader.COLUMNS; for example, index 7 reads LOOKUP_KEY.
		if (mCursor != null && !mCursor.isClosed() && mCursor.moveToPosition(position)) {
			long personId = mCursor.getLong(ContactListLoader.SUMMARY_ID_COLUMN_INDEX);
			String name = mCursor.getString(ContactListLoader.SUMMARY_NAME_COLUMN_INDEX);
			long photoId = mCursor.getLong(ContactListLoader.SUMMARY_PHOTO_ID_COLUMN_INDEX);
			String lookupKey = mCursor.getString(ContactListLoader.SUMMARY_LOOKUP_KEY);
			contactListItem = new ContactListItem(personId, name, photoId, lookupKey);
		} else {
			contactListItem = null;
		}

		return contactListItem;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ContactListItem item = getItem(position);

		final View result;
		final ContactsListItemViewCache cache;
		// A recycled view already carries its cache in the tag set below when it was first
		// inflated, so findViewById runs only once per row view.
		if (convertView != null) {
			result = convertView;
			cache = (ContactsListItemViewCache) result.getTag();
		} else {
			result = mLayoutInflater.inflate(R.layout.contacts_list_item, parent, false);
			cache = new ContactsListItemViewCache(result);
			result.setTag(cache);
		}
		
		// Row views are recycled, so each bind stores the current URI and installs a new listener;
		// a tap then always targets the contact now shown.
		final Uri contactUri = Contacts.getLookupUri(item.getPersonId(), item.getLookupKey());
		cache.setUri(contactUri);
		
		cache.name.setText(item.getName());
		final ImageView photo = cache.photoView;
		photo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					QuickContact.showQuickContact(mContext, photo, contactUri, QuickContact.MODE_MEDIUM, null);
				} catch (Exception e) {
					Intent intent = new Intent(Intent.ACTION_VIEW, contactUri);
					mContext.startActivity(intent);
				}
			}
		});
		// The photo is requested on every bind, because a recycled ImageView may still hold
		// another contact's photo.
		mContactPhotoLoader.loadPhoto(cache.photoView, item.getPhotoId());
		
		return result;
	}

	/**
	 * A cache of views for faster access.
	 */
	public static final class ContactsListItemViewCache {
		/**
		 * URI of the contact currently bound to this row, replaced on each getView.
		 */
		private Uri mUri;
		public TextView name;
		public ImageView photoView;

		public ContactsListItemViewCache(View view) {
			name = (TextView) view
					.findViewById(R.id.name);
			photoView = (ImageView) view
					.findViewById(R.id.photo);
		}
		
		public void setUri(Uri uri) {
			mUri = uri;
		}
		
		public Uri getUri() {
			return mUri;
		}
	}
}
