/*
 * Resolves a phone number to contact details through the contacts provider's phone lookup.
 * lookupNumber picks a country code, queryContactInfoForPhoneNumber normalizes the number and
 * builds the filter URI, and lookupContactFromUri reads the first matching row plus company and
 * job. The result is null when the query fails, and otherwise a ContactInfo that is never the
 * EMPTY sentinel.
 */
package me.dialer.DialerOne.calls;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.HashMap;

import me.dialer.DialerOne.phones.PhoneLookupLoader;
import me.dialer.DialerOne.utils.ContactsUtils;
import me.dialer.DialerOne.utils.PhoneNumberUtils;

/**
 * Looks up contact information for phone numbers.
 */
public class ContactInfoHelper {
	private final Context mContext;
	private final String mCurrentCountryIso;

	public ContactInfoHelper(Context context, String currentCountryIso) {
		mContext = context;
		mCurrentCountryIso = currentCountryIso;
	}

	/**
	 * An empty countryIso falls back to the one given at construction; an EMPTY result becomes a
	 * fresh object holding only the number and its formatted form, so each number gets its own
	 * cache value.
	 */
	public ContactInfo lookupNumber(String number, String countryIso) {
		ContactInfo info;
		if (TextUtils.isEmpty(countryIso)) {
			countryIso = mCurrentCountryIso;
		}

		info = queryContactInfoForPhoneNumber(number, countryIso);

		if (info == null) {
			// The lookup failed.
			info = null;
		} else {
			if (info == ContactInfo.EMPTY) {
				// Number not found
				info = new ContactInfo();
				info.number = number;
				info.formattedNumber = PhoneNumberUtils.formatNumber(number, countryIso);
			}
		}
		return info;
	}

	private ContactInfo queryContactInfoForPhoneNumber(String number, String countryIso) {
	        String contactNumber = number;
	        // The E164 form is used only when a country is known and formatting returns a
	        // non-empty string; otherwise the raw number is queried. Uri.encode escapes characters
	        // such as '+' and '#' so the number stays one path segment.
	        if (!TextUtils.isEmpty(countryIso)) {
	            // Normalize the number: this is needed because the PhoneLookup
	            // query does not handle
	            // number that are not entered in E164 format.
	            String numberE164 = PhoneNumberUtils.formatNumberToE164(number, countryIso);
	            if (!TextUtils.isEmpty(numberE164)) {
	                contactNumber = numberE164;
	            }
	        }
	        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
	                Uri.encode(contactNumber));

	        ContactInfo info = lookupContactFromUri(uri);

	        // formattedNumber is built from the number as passed in, not from the E164 form used
	        // for the query.
	        if (info == null) {
	            // The lookup failed, just return without requesting to update
	            // the view.
	        } else if (info != ContactInfo.EMPTY) {
	            // A contact was found: format the number as given.
	            info.formattedNumber = PhoneNumberUtils.formatNumber(number, countryIso);
	        }
		return info;
	}

	/**
	 * Perform a reverse Caller ID lookup
	 */
	private ContactInfo lookupContactFromUri(Uri uri) {
		ContactInfo info;
		// Columns 0 to 6 are read by position and must follow PhoneLookupLoader.COLUMNS; only the
		// first matching row is used, and the cursor is closed in finally even when a read throws.
		Cursor phonesCursor = mContext.getContentResolver().query(uri, PhoneLookupLoader.COLUMNS, null, null, null);
		if (phonesCursor != null) {
			try {
				if (phonesCursor.moveToFirst()) {
					info = new ContactInfo();
					info.personId = phonesCursor.getLong(0);
					info.name = phonesCursor.getString(1);
					info.type = phonesCursor.getInt(2);
					info.label = phonesCursor.getString(3);
					info.number = phonesCursor.getString(4);
					info.photoId = phonesCursor.getLong(5);
					info.lookupKey = phonesCursor.getString(6);
					info.lookupUri = ContactsContract.Contacts.getLookupUri(info.personId, info.lookupKey);
								      
				    HashMap<String, String> mapComp =  
				    ContactsUtils.getCompanyAndJobByContactID(mContext.getContentResolver(), info.personId);
					info.company = mapComp.get(ContactsContract.CommonDataKinds.Organization.COMPANY);
				    info.job = mapComp.get(ContactsContract.CommonDataKinds.Organization.TITLE);	
				} else {
					info = ContactInfo.EMPTY;
				}
			} finally {
				phonesCursor.close();
			}
		} else
			info = null;
		return info;
	}
}
