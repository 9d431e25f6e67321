/*
 * Static helpers for a dialer app built around the Android contacts provider. They query
 * ContactsContract tables for contact, raw contact, phone, email, address, IM, organization and
 * group data, and turn the rows into strings, maps, comma-separated id lists or small holder
 * objects. Most queries follow one pattern: open a cursor, read the first or every row, then close
 * the cursor in a finally block through close. Other helpers start call, SMS and contact-editor
 * activities, trying chains of fallback intents when an activity is missing, and format call
 * durations and timestamps. initTimeSettings must run before dtStr, because dtStr formats with the
 * static sdf, which starts as null. The nested CsvReader and CsvWriter read and write
 * semicolon-delimited text, by default in the folder from getBackupDir.
 */
package me.dialer.DialerOne.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import me.dialer.DialerOne.R;
import me.dialer.DialerOne.prefs.Prefs;

/**
 * All members are static. The only shared mutable state is the formatter sdf and the two lookup
 * maps filled in the static initializer.
 */
public class ContactsUtils {

	/**
	 * Time patterns for SimpleDateFormat: fmt12 is an hour and minutes with an AM/PM marker, and
	 * fmt24 is a zero-padded 24-hour clock. initTimeSettings picks one according to the device
	 * setting.
	 */
	public final static String fmt12 = "h:mm a";
	public final static String fmt24 = "HH:mm";
	/**
	 * Formatter used by dtStr. It is null until initTimeSettings runs, and each later call to
	 * initTimeSettings replaces it with a new instance. A change of the system clock or date-order
	 * setting therefore only shows after initTimeSettings is called again.
	 */
	public static SimpleDateFormat sdf = null;

	/**
	 * Builds a plain-text card for one contact. The given name is the first line, followed by one
	 * 'type: entry' line per phone number, email, postal address and IM account, in that group
	 * order and each group in provider row order. A contact with one mobile number and one home
	 * email yields three lines. Each of the four lookups opens and closes its own cursor.
	 */
	public static String getContactInfo(Context ctx, String contactName, long contactID) {
		ArrayList<NumbersEmailsHelper> contactNumbers, contactEmails, contactAddress, contactIM;
		contactNumbers = new ArrayList<NumbersEmailsHelper>();
		contactAddress = new ArrayList<NumbersEmailsHelper>();
		contactEmails = new ArrayList<NumbersEmailsHelper>();
		contactIM = new ArrayList<NumbersEmailsHelper>();
		// The empty lists created above are replaced here. Each helper returns a list that is
		// never null, and it is empty when the contact has no rows of that kind.
		contactNumbers = getNehNumbersByContactID(ctx, contactID);
		contactAddress = getNehAddressByContactID(ctx, contactID);
		contactEmails = getNehEmailByContactID(ctx, contactID);
		contactIM = getNehImByContactID(ctx, contactID);
		final StringBuilder sbInfo = new StringBuilder();
		sbInfo.append(contactName);
		for (NumbersEmailsHelper neh : contactNumbers) {
			sbInfo.append("\n");
			sbInfo.append(neh.mType).append(": ").append(neh.mEntry);
		}
		for (NumbersEmailsHelper neh : contactEmails) {
			sbInfo.append("\n");
			sbInfo.append(neh.mType).append(": ").append(neh.mEntry);
		}
		for (NumbersEmailsHelper neh : contactAddress) {
			sbInfo.append("\n");
			sbInfo.append(neh.mType).append(": ").append(neh.mEntry);
		}
		for (NumbersEmailsHelper neh : contactIM) {
			sbInfo.append("\n");
			sbInfo.append(neh.mType).append(": ").append(neh.mEntry);
		}
		return sbInfo.toString();
	}

	/**
	 * Formats a millisecond timestamp with the pattern chosen by initTimeSettings, such as 'HH:mm
	 * dd/MM'. sdf must have been set first, otherwise this call throws a NullPointerException.
	 */
	public static String dtStr(long dt) {
		return sdf.format(new Date(dt));
	}

	/**
	 * Rebuilds sdf from two system settings. The 12/24-hour choice gives the time part, and the
	 * relative order of day and month in DateFormat.getDateFormatOrder gives the date part. The
	 * year is never part of the pattern.
	 */
	public static void initTimeSettings(Context context) {
		char[] dtOrder = DateFormat.getDateFormatOrder(context);
		StringBuilder pattern = new StringBuilder();
		int mmPos = 0;
		int ddPos = 0;
		// Records the index of 'M' and 'd' in the order array; an order of d, M, y leaves ddPos 0
		// and mmPos 1. A letter that is absent keeps position 0.
		for (int i = 0; i < dtOrder.length; i++) {
			if (dtOrder[i] == 'M') mmPos = i;
			if (dtOrder[i] == 'd') ddPos = i;
		}

		if (!DateFormat.is24HourFormat(context)) {
			pattern.append(fmt12);
		} else {
			pattern.append(fmt24);
		}
		// Day comes first only when it is strictly before month. With ddPos 0, mmPos 1 and a
		// 24-hour clock the final pattern is 'HH:mm dd/MM'. A month-first order or tied positions
		// give ' MM/dd'.
		if (ddPos < mmPos) {
			pattern.append(" dd/MM");
		} else {
			pattern.append(" MM/dd");
		}
		sdf = new SimpleDateFormat(pattern.toString());
	}

	/**
	 * Probes whether the call log provider exposes a column named logtype by projecting only that
	 * column, and counts a non-null cursor as yes. Any exception from the query, such as the
	 * provider rejecting the unknown column, is caught and yields false, as does a null cursor. No
	 * row is ever read.
	 */
	public static boolean isSmsInCallLog(ContentResolver contentResolver) {
		Cursor c = null;
		try {
			c = contentResolver.query(CallLog.Calls.CONTENT_URI, new String[] { "logtype" }, null, null, null);
			if (c != null) {
				return true;
			}
		} catch (Exception ex) {
		} finally {
			close(c);
		}
		return false;
	}

	/**
	 * Looks up the first contact whose primary display name equals contactName exactly and returns
	 * its alternative display name. If there is no match, the cursor is null or the query throws,
	 * the input name is returned unchanged. A matched contact whose alternative name is null
	 * returns null.
	 */
	public static String getContactNameAlt(ContentResolver contentResolver, String contactName) {
		Cursor cur = null;
		try {
			cur = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
					new String[] { ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE },
					ContactsContract.Contacts.DISPLAY_NAME + "=?", new String[] { contactName }, null);
			if (cur != null && cur.moveToFirst()) {
				return cur.getString(0);
			}
		} catch (Exception ex) {
		} finally {
			close(cur);
		}
		return contactName;
	}

	/**
	 * Returns a map from column name to value for one aggregate contact, read as strings from the
	 * first row. An unknown id gives an empty map. Numeric columns such as STARRED, PHOTO_ID or
	 * HAS_PHONE_NUMBER come back as text, so callers must parse them.
	 */
	public static HashMap<String, String> getContactInfo(ContentResolver contentResolver, long contactId) {
		final HashMap<String, String> list = new HashMap<String, String>();
		// On SDK 8 and above the last column is the alternative display name. Below that,
		// DISPLAY_NAME is requested twice; map keys are column names, so the duplicate just
		// overwrites the same entry.
		final String[] COLUMNS = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.STARRED, ContactsContract.Contacts.TIMES_CONTACTED,
				ContactsContract.Contacts.CONTACT_PRESENCE, ContactsContract.Contacts.PHOTO_ID,
				ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.LOOKUP_KEY,
				Constants.SDK_VERSION >= 8 ? ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE
						: ContactsContract.Contacts.DISPLAY_NAME };
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, COLUMNS,
					ContactsContract.Contacts._ID + "=?", new String[] { String.valueOf(contactId) }, null);
			if (cursor != null && cursor.moveToFirst()) {
				int colCount = cursor.getColumnCount();
				for (int i = 0; i < colCount; i++) {
					list.put(cursor.getColumnName(i), cursor.getString(i));
				}
			}
		} finally {
			close(cursor);
		}
		return list;
	}

	/**
	 * Reads the first organization data row of a contact and returns its company. When
	 * withPosition is true and a title is present, the job title follows on a second line. With no
	 * organization row the result is the empty string, and when there are several rows only the
	 * first counts.
	 */
	public static String getCompanyByContactID(ContentResolver contentResolver, long contactID, boolean withPosition) {
		Cursor cur = null;
		final StringBuilder sb = new StringBuilder();
		try {
			cur = contentResolver.query(ContactsContract.Data.CONTENT_URI, new String[] {
					CommonDataKinds.Organization.COMPANY, CommonDataKinds.Organization.TITLE },
					Data.MIMETYPE + "=? AND " + Data.CONTACT_ID + "=?",
					new String[] { CommonDataKinds.Organization.CONTENT_ITEM_TYPE, String.valueOf(contactID) }, null);
			if (cur != null && cur.moveToFirst()) {
				sb.append(cur.getString(0));
				if (withPosition && !TextUtils.isEmpty(cur.getString(1))) {
					sb.append("\n").append(cur.getString(1));
				}
				return sb.toString();
			}
		} finally {
			close(cur);
		}
		return "";
	}

	/**
	 * Map variant of getCompanyByContactID, keyed by the COMPANY and TITLE column names of the
	 * first organization row. The map is empty when the contact has no organization row, and
	 * values may be null.
	 */
	public static HashMap<String, String> getCompanyAndJobByContactID(ContentResolver contentResolver, long contactID) {
		final HashMap<String, String> list = new HashMap<String, String>();
		final String[] COLUMNS = { CommonDataKinds.Organization.COMPANY, CommonDataKinds.Organization.TITLE };
		Cursor cur = null;
		try {
			cur = contentResolver.query(ContactsContract.Data.CONTENT_URI, COLUMNS,
					Data.MIMETYPE + "=? AND " + Data.CONTACT_ID + "=?",
					new String[] { CommonDataKinds.Organization.CONTENT_ITEM_TYPE, String.valueOf(contactID) }, null);
			if (cur != null && cur.moveToFirst()) {
				int colCount = cur.getColumnCount();
				for (int i = 0; i < colCount; i++) {
					list.put(cur.getColumnName(i), cur.getString(i));
				}
			}
		} finally {
			close(cur);
		}
		return list;
	}

	/**
	 * Finds contacts whose data1 column matches a GLOB pattern in any of five data kinds:
	 * organization, note, nickname, email or IM. The pattern fills every odd slot of args and the
	 * mime types fill the even slots, so this interleaved order must match the five '(data1 GLOB ?
	 * AND mimetype = ?)' pairs. GLOB is case-sensitive and uses * and ? as wildcards, so the
	 * caller supplies a pattern such as '*smith*'.
	 */
	public static String advancedSearch(ContentResolver contentResolver, String advField) {
		Cursor cur = null;
		final String[] args = new String[] {
				advField,
				ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
				advField,
				ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
				advField,
				ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
				advField,
				ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
				advField,
				ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE };
		try {
			cur = contentResolver.query(
					ContactsContract.Data.CONTENT_URI,
					new String[] { "contact_id" },
					"(data1 GLOB ? AND mimetype = ?) OR (data1 GLOB ? AND mimetype = ?) OR (data1 GLOB ? AND mimetype = ?) OR (data1 GLOB ? AND mimetype = ?) OR (data1 GLOB ? AND mimetype = ?)",
					args, null);
			// Joins every matching contact_id with commas and cuts the trailing comma, so rows 4,
			// 9, 9 become '4,9,9'. A contact that matches in several rows appears once per row. No
			// match gives the empty string.
			if (cur != null && cur.moveToFirst()) {
				final StringBuilder strIDs = new StringBuilder();
				do {
					strIDs.append(cur.getLong(0)).append(",");
				} while (cur.moveToNext());
				return strIDs.substring(0, strIDs.length() - 1);
			}
		} finally {
			close(cur);
		}
		return "";
	}

	/**
	 * Returns the comma-separated ids of contacts whose company matches orgName as a GLOB pattern.
	 * The company is upper-cased before matching, so a pattern with lower-case letters cannot
	 * match; an upper-case pattern such as 'ABC*' is needed. Rows are joined as in advancedSearch.
	 */
	public static String personIDsByCompany(ContentResolver contentResolver, String orgName) {
		Cursor cur = null;
		final StringBuilder strIDs = new StringBuilder();
		try {
			cur = contentResolver.query(ContactsContract.Data.CONTENT_URI, new String[] { "contact_id" }, "UPPER("
					+ ContactsContract.CommonDataKinds.Organization.COMPANY + ") GLOB ?" + " and "
					+ ContactsContract.CommonDataKinds.Organization.MIMETYPE + "=?",
					new String[] { orgName, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE }, null);
			if (cur != null && cur.moveToFirst() && cur.getCount() > 0) {
				do {
					strIDs.append(cur.getLong(0)).append(",");
				} while (cur.moveToNext());
				return strIDs.substring(0, strIDs.length() - 1).toString();
			}
		} finally {
			close(cur);
		}
		return "";
	}

	/**
	 * Same id-list result as personIDsByCompany, but the note text is matched as stored, without
	 * upper-casing, so the pattern is case-sensitive. Any exception is logged under the tag
	 * 'error', and the method then returns the empty string.
	 */
	public static String personIDsByNote(ContentResolver contentResolver, String note) {
		Cursor cur = null;
		final StringBuilder strIDs = new StringBuilder();
		try {
			cur = contentResolver.query(ContactsContract.Data.CONTENT_URI, new String[] { "contact_id" },
					ContactsContract.CommonDataKinds.Note.NOTE + " GLOB ?" + " and "
							+ ContactsContract.CommonDataKinds.Note.MIMETYPE + "=?",
					new String[] { note, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE }, null);
			if (cur != null && cur.moveToFirst() && cur.getCount() > 0) {
				do {
					strIDs.append(cur.getLong(0)).append(",");
				} while (cur.moveToNext());
				return strIDs.substring(0, strIDs.length() - 1).toString();
			}
		} catch (Exception e) {
			Log.e("error", e.getMessage());
		} finally {
			close(cur);
		}
		return "";
	}

	/**
	 * Nickname version of personIDsByNote: a case-sensitive GLOB on the nickname. Exceptions are
	 * logged and turned into an empty result.
	 */
	public static String personIDsByNickname(ContentResolver contentResolver, String nickname) {
		Cursor cur = null;
		final StringBuilder strIDs = new StringBuilder();
		try {
			cur = contentResolver.query(ContactsContract.Data.CONTENT_URI, new String[] { "contact_id" },
					ContactsContract.CommonDataKinds.Nickname.NAME + " GLOB ?" + " and "
							+ ContactsContract.CommonDataKinds.Nickname.MIMETYPE + "=?",
					new String[] { nickname, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE }, null);
			if (cur != null && cur.moveToFirst() && cur.getCount() > 0) {
				do {
					strIDs.append(cur.getLong(0)).append(",");
				} while (cur.moveToNext());
				return strIDs.substring(0, strIDs.length() - 1).toString();
			}
		} catch (Exception e) {
			Log.e("error", e.getMessage());
		} finally {
			close(cur);
		}
		return "";
	}

	/**
	 * IM version of personIDsByCompany: the IM handle is upper-cased before the GLOB, so letters
	 * in the pattern must be upper-case to match. Exceptions from the query reach the caller after
	 * the cursor is closed.
	 */
	public static String personIDsByIM(ContentResolver contentResolver, String strIM) {
		Cursor cur = null;
		final StringBuilder strIDs = new StringBuilder();
		try {
			cur = contentResolver.query(ContactsContract.Data.CONTENT_URI, new String[] { "contact_id" }, "UPPER("
					+ ContactsContract.CommonDataKinds.Im.DATA + ") GLOB ?" + " and "
					+ ContactsContract.CommonDataKinds.Im.MIMETYPE + "=?",
					new String[] { strIM, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE }, null);
			if (cur != null && cur.moveToFirst() && cur.getCount() > 0) {
				do {
					strIDs.append(cur.getLong(0)).append(",");
				} while (cur.moveToNext());
				return strIDs.substring(0, strIDs.length() - 1).toString();
			}
		} finally {
			close(cur);
		}
		return "";
	}

	/**
	 * Postal-address search. The StructuredPostal content URI already limits rows to postal data,
	 * so no mimetype clause is needed. The formatted address is upper-cased before matching, as in
	 * personIDsByCompany.
	 */
	public static String personIDsByAddress(ContentResolver contentResolver, String strAddr) {
		Cursor cur = null;
		final StringBuilder strIDs = new StringBuilder();
		try {
			cur = contentResolver.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
					new String[] { "contact_id" }, "UPPER("
							+ ContactsContract.CommonDataKinds.StructuredPostal.DATA + ") GLOB ?",
					new String[] { strAddr }, null);
			if (cur != null && cur.moveToFirst() && cur.getCount() > 0) {
				do {
					strIDs.append(cur.getLong(0)).append(",");
				} while (cur.moveToNext());
				return strIDs.substring(0, strIDs.length() - 1).toString();
			}
		} finally {
			close(cur);
		}
		return "";
	}

	/**
	 * Matches the phone number text as stored in the contact, with no upper-casing or
	 * normalization. A stored '+1 234' does not match '*1234*' because of the space. The Phone
	 * content URI limits rows to phone data.
	 */
	public static String personIDsByPhoneNumber(ContentResolver contentResolver, String strNumber) {
		Cursor cur = null;
		final StringBuilder strIDs = new StringBuilder();
		try {
			cur = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { "contact_id" }, ContactsContract.CommonDataKinds.Phone.NUMBER + " GLOB ?",
					new String[] { strNumber }, null);
			if (cur != null && cur.moveToFirst() && cur.getCount() > 0) {
				do {
					strIDs.append(cur.getLong(0)).append(",");
				} while (cur.moveToNext());
				return strIDs.substring(0, strIDs.length() - 1).toString();
			}
		} finally {
			close(cur);
		}
		return "";
	}

	/**
	 * Email search that differs from the others in its output. Each contact_id is read as a
	 * string, any single quote in it is doubled, and it is wrapped in single quotes, so ids 5 and
	 * 8 give "'5','8'". The address is upper-cased before the GLOB, so the pattern must be
	 * upper-case.
	 */
	public static String personIDsByEmail(ContentResolver contentResolver, String strEmail) {
		Cursor cur = null;
		final StringBuilder strIDs = new StringBuilder();
		try {
			cur = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[] { "contact_id" },
					"UPPER(" + ContactsContract.CommonDataKinds.Email.DATA + ") GLOB ?", new String[] { strEmail }, null);
			if (cur != null && cur.moveToFirst() && cur.getCount() > 0) {
				do {
					String tmp = cur.getString(0);
					if (!TextUtils.isEmpty(tmp)) {
						tmp = tmp.replace("'", "''");
					}
					strIDs.append("'").append(tmp).append("',");

				} while (cur.moveToNext());
				return strIDs.substring(0, strIDs.length() - 1).toString();
			}
		} finally {
			close(cur);
		}
		return "";
	}

	/**
	 * Returns the _ID of the first contact found by PhoneLookup for the number. It returns 0 when
	 * the number is empty or is the string '-1' or '-2', when nothing matches, or when the query
	 * throws. The number is URI-encoded before being appended to the filter URI, so characters
	 * such as '#' or '/' stay part of the number.
	 */
	public static long getPersonIdByPhoneNumber(ContentResolver contentResolver, String phoneNumber) {
		if (TextUtils.isEmpty(phoneNumber) || "-2".equals(phoneNumber) || "-1".equals(phoneNumber)) {
			return 0;
		}
		Cursor cur = null;
		long personId = 0;
		try {
			cur = contentResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(phoneNumber)), new String[] { PhoneLookup._ID }, null, null, null);
			if (cur != null && cur.moveToFirst() && cur.getCount() > 0) {
				personId = cur.getLong(0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			close(cur);
		}
		return personId;
	}

	/**
	 * Returns the first PhoneLookup match as a map keyed by the listed column names, with every
	 * value as a string, TYPE and PHOTO_ID included. An empty number returns an empty map before
	 * any query. No match also gives an empty map, as does a query failure, whose stack trace is
	 * printed.
	 */
	public static HashMap<String, String> getPersonByPhoneNumber(ContentResolver contentResolver, String phoneNumber) {
		final HashMap<String, String> list = new HashMap<String, String>();
		String[] COLUMNS = { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE, PhoneLookup.LABEL,
				PhoneLookup.NUMBER, PhoneLookup.PHOTO_ID, PhoneLookup.LOOKUP_KEY };
		if (TextUtils.isEmpty(phoneNumber)) {
			return list;
		}

		Cursor cur = null;
		try {
			cur = contentResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(phoneNumber)), COLUMNS, null, null, null);
			if (cur != null && cur.moveToFirst()) {
				int colCount = cur.getColumnCount();
				for (int i = 0; i < colCount; i++) {
					list.put(cur.getColumnName(i), cur.getString(i));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			close(cur);
		}
		return list;
	}

	/**
	 * Returns the number flagged IS_PRIMARY for the contact whose display name equals contactName
	 * exactly, or the empty string. When several contacts share the name, only the first returned
	 * row counts.
	 */
	public static String getPrimaryNumberByContactName(ContentResolver contentResolver, String contactName) {
		if (TextUtils.isEmpty(contactName)) {
			return "";
		}
		Cursor cur = null;
		try {
			cur = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "=?" + " and "
							+ ContactsContract.CommonDataKinds.Phone.IS_PRIMARY + "=1",
					new String[] { contactName }, null);
			if (cur != null && cur.moveToFirst()) {
				return cur.getString(0);
			}
		} finally {
			close(cur);
		}
		return "";
	}

	/**
	 * Reads the member count of one group from the groups summary URI, whose rows carry a
	 * summ_count column. An unknown group id returns 0, and an SQLiteException is logged and also
	 * yields 0.
	 */
	public static int getContactCountByGroupId(ContentResolver contentResolver, long groupId) {
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(ContactsContract.Groups.CONTENT_SUMMARY_URI, new String[] { "summ_count" },
					ContactsContract.Groups._ID + "=?", new String[] { String.valueOf(groupId) }, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		} catch (SQLiteException e) {
			Debug.err("Error in ContactsUtils.getContactCountByGroupId." + e.getMessage());
		} finally {
			close(cursor);
		}
		return 0;
	}

	/**
	 * For group-membership rows, DATA1 holds the group row id, so matching it against groupId
	 * returns every member's contact_id. The ids are joined with commas; no members or an
	 * SQLiteException give the empty string.
	 */
	public static String getContactsIdByGroupId(ContentResolver contentResolver, long groupId) {
		final StringBuilder sbIDs = new StringBuilder();
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID },
					Data.DATA1 + "=? AND " + Data.MIMETYPE + "=?",
					new String[] { String.valueOf(groupId), ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE }, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					sbIDs.append(cursor.getLong(0)).append(",");
				} while (cursor.moveToNext());
				return sbIDs.substring(0, sbIDs.length() - 1);
			}
		} catch (SQLiteException e) {
			Debug.err("Error in ContactsUtils.getContactsIdByGroup." + e.getMessage());
		} finally {
			close(cursor);
		}
		return "";
	}

	/**
	 * Returns the comma-separated ids of contacts whose company equals orgName exactly and
	 * case-sensitively, unlike the GLOB-based personIDsByCompany. An empty name returns the empty
	 * string without querying.
	 */
	public static String getContactsIdByOrg(ContentResolver contentResolver, String orgName) {
		if (TextUtils.isEmpty(orgName)) {
			return "";
		}
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Organization.CONTACT_ID },
					Data.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.Organization.COMPANY + "=?",
					new String[] { CommonDataKinds.Organization.CONTENT_ITEM_TYPE, orgName }, null);
			if (cursor != null && cursor.moveToFirst()) {
				final StringBuilder sbIDs = new StringBuilder();
				do {
					sbIDs.append(cursor.getLong(0)).append(",");
				} while (cursor.moveToNext());
				return sbIDs.substring(0, sbIDs.length() - 1);
			}
		} finally {
			close(cursor);
		}

		return "";
	}

	/**
	 * Lookup tables from provider type codes to English labels. They are filled once in the static
	 * initializer and read by getNehAddressByContactID and getNehImByContactID. A code with no
	 * entry maps to null.
	 */
	static HashMap<Integer, String> mapTypeAddress, mapTypeIM;

	static {
		// Both fields are null when the class loads, so each table is built exactly once here.
		if (mapTypeAddress == null) {
			mapTypeAddress = new HashMap<Integer, String>();
			mapTypeAddress.put(CommonDataKinds.StructuredPostal.TYPE_HOME, "Home");
			mapTypeAddress.put(CommonDataKinds.StructuredPostal.TYPE_WORK, "Work");
			mapTypeAddress.put(CommonDataKinds.StructuredPostal.TYPE_OTHER, "Other");
			mapTypeAddress.put(CommonDataKinds.StructuredPostal.TYPE_CUSTOM, "Custom");
		}
		if (mapTypeIM == null) {
			// keyed by the Im.PROTOCOL values
			mapTypeIM = new HashMap<Integer, String>();
			mapTypeIM.put(CommonDataKinds.Im.PROTOCOL_AIM, "AIM");
			mapTypeIM.put(CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK, "GTalk");
			mapTypeIM.put(CommonDataKinds.Im.PROTOCOL_ICQ, "ICQ");
			mapTypeIM.put(CommonDataKinds.Im.PROTOCOL_JABBER, "Jabber");
			mapTypeIM.put(CommonDataKinds.Im.PROTOCOL_MSN, "MSN");
			mapTypeIM.put(CommonDataKinds.Im.PROTOCOL_QQ, "QQ");
			mapTypeIM.put(CommonDataKinds.Im.PROTOCOL_SKYPE, "Skype");
			mapTypeIM.put(CommonDataKinds.Im.PROTOCOL_YAHOO, "Yahoo");
		}
	}

	/**
	 * Collects every phone number of a contact as a NumbersEmailsHelper of kind number.
	 * Phone.getTypeLabel turns the type code into a localized label and uses the stored custom
	 * label when the type is the custom one. The cast expects that label to be a String.
	 */
	public static ArrayList<NumbersEmailsHelper> getNehNumbersByContactID(Context ctx, long contactID) {
		Cursor cur = null;
		ArrayList<NumbersEmailsHelper> contactNumbers = new ArrayList<NumbersEmailsHelper>();
		try {
			cur = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE,
							ContactsContract.CommonDataKinds.Phone.LABEL },
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] { String.valueOf(contactID) }, null);

			if (cur != null && cur.moveToFirst()) {
				do {
					String phoneNumber = cur.getString(0);
					int type = cur.getInt(1);
					String label = cur.getString(2);
					String phoneType = (String) CommonDataKinds.Phone.getTypeLabel(ctx.getResources(), type, label);
					contactNumbers.add(new NumbersEmailsHelper(phoneNumber, phoneType, NumbersEmailsHelper.KIND_NUMBER));
				} while (cur.moveToNext());
			}
		} finally {
			close(cur);
		}

		return contactNumbers;
	}

	/**
	 * Reads the same rows as getNehNumbersByContactID but wraps each in a PhoneTypeHelper. That
	 * holder keeps the raw type code, custom label and number as well as the display label.
	 */
	public static ArrayList<PhoneTypeHelper> getNumbersByContactID(Context context, long contactID) {
		final ArrayList<PhoneTypeHelper> contactNumbers = new ArrayList<PhoneTypeHelper>();
		Cursor cur = null;
		try {
			cur = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE,
							ContactsContract.CommonDataKinds.Phone.LABEL },
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] { String.valueOf(contactID) }, null);
			if (cur != null && cur.moveToFirst()) {
				do {
					int type;
					try {
						type = cur.getInt(1);
					} catch (Exception e) {
						// A type that cannot be read is treated as the custom type (0).
						type = CommonDataKinds.Phone.TYPE_CUSTOM;
					}
					String label = cur.getString(2);
					String phone = cur.getString(0);
					contactNumbers.add(new PhoneTypeHelper(context.getResources(), type, label, phone));
				} while (cur.moveToNext());
			}
		} finally {
			close(cur);
		}
		return contactNumbers;
	}

	/**
	 * Walks every postal-address row of the contact and overwrites address each time, so the value
	 * returned comes from the last row in provider order. With no rows the empty string is
	 * returned.
	 */
	public static String getFirstAddressByContactID(ContentResolver contentResolver, long contactID) {
		Cursor cur = null;
		String address = "";
		try {
			cur = contentResolver.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, new String[] {
					ContactsContract.CommonDataKinds.StructuredPostal.DATA,
					ContactsContract.CommonDataKinds.StructuredPostal.TYPE }, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID
					+ "=?", new String[] { String.valueOf(contactID) }, null);

			if (cur != null && cur.moveToFirst()) {
				do {
					address = cur.getString(0);
				} while (cur.moveToNext());
			}
		} finally {
			close(cur);
		}
		return address;
	}

	/**
	 * Builds one NumbersEmailsHelper per postal address and labels it through mapTypeAddress. Any
	 * type code other than home, work, other or custom leaves the label null.
	 */
	public static ArrayList<NumbersEmailsHelper> getNehAddressByContactID(Context ctx, long contactID) {
		Cursor cur = null;
		ArrayList<NumbersEmailsHelper> contactAddress = new ArrayList<NumbersEmailsHelper>();
		try {
			cur = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, new String[] {
					ContactsContract.CommonDataKinds.StructuredPostal.DATA,
					ContactsContract.CommonDataKinds.StructuredPostal.TYPE }, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID
					+ "=?", new String[] { String.valueOf(contactID) }, null);
			if (cur != null && cur.moveToFirst()) {
				do {
					String addressStr = cur.getString(0);
					String addressType = mapTypeAddress.get(cur.getInt(1));
					NumbersEmailsHelper neh = (new NumbersEmailsHelper(addressStr, addressType, NumbersEmailsHelper.KIND_ADDRESS));
					contactAddress.add(neh);
				} while (cur.moveToNext());
			}
		} finally {
			close(cur);
		}
		return contactAddress;
	}

	/**
	 * Builds one NumbersEmailsHelper per email address, with the type converted by
	 * Email.getTypeLabel. No custom label is passed, so a custom-typed address gets the platform's
	 * generic label rather than the user's text.
	 */
	public static ArrayList<NumbersEmailsHelper> getNehEmailByContactID(Context ctx, long contactID) {
		Cursor cur = null;
		ArrayList<NumbersEmailsHelper> contactEmails = new ArrayList<NumbersEmailsHelper>();
		try {
			cur = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[] {
					ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.TYPE },
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[] { String.valueOf(contactID) }, null);
			if (cur != null && cur.moveToFirst()) {
				do {
					String emailStr = cur.getString(0);
					String emailType = CommonDataKinds.Email.getTypeLabel(ctx.getResources(), cur.getInt(1), null).toString();
					NumbersEmailsHelper neh = (new NumbersEmailsHelper(emailStr, emailType, NumbersEmailsHelper.KIND_EMAIL));
					contactEmails.add(neh);
				} while (cur.moveToNext());
			}
		} finally {
			close(cur);
		}

		return contactEmails;
	}

	/**
	 * Reads IM accounts from the generic Data table, filtered by contact id and the IM mime type;
	 * the argument order matches the two placeholders. The PROTOCOL code is mapped through
	 * mapTypeIM, so a protocol missing from that map gives a null label.
	 */
	public static ArrayList<NumbersEmailsHelper> getNehImByContactID(Context ctx, long contactID) {
		Cursor cur = null;
		ArrayList<NumbersEmailsHelper> contactIM = new ArrayList<NumbersEmailsHelper>();
		try {
			cur = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {
					ContactsContract.CommonDataKinds.Im.DATA, ContactsContract.CommonDataKinds.Im.PROTOCOL },
					ContactsContract.CommonDataKinds.Im.CONTACT_ID + "=?"
							+ " and " + ContactsContract.CommonDataKinds.Im.MIMETYPE + "=?",
					new String[] { String.valueOf(contactID), ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE }, null);

			if (cur != null && cur.moveToFirst()) {
				do {
					String ImStr = cur.getString(0);
					String ImType = mapTypeIM.get(cur.getInt(1));
					NumbersEmailsHelper neh = (new NumbersEmailsHelper(ImStr, ImType, NumbersEmailsHelper.KIND_IM));
					contactIM.add(neh);
				} while (cur.moveToNext());
			}
		} finally {
			close(cur);
		}
		return contactIM;
	}

	/**
	 * Logs every column of every row, starting at the row after the cursor's current position. A
	 * fresh cursor therefore prints from its first row, while a cursor already on its first row
	 * skips that row. The cursor is left past its last row and is not closed.
	 */
	public static void printCursorData(Cursor cursor) {
		if (cursor != null && cursor.moveToNext()) {
			int colCount = cursor.getColumnCount();
			do {
				for (int i = 0; i < colCount; i++) {
					String colName = cursor.getColumnName(i);
					String colValue = cursor.getString(i);
					Debug.log(colName + " = " + colValue);
				}
			} while (cursor.moveToNext());
		}
	}

	/**
	 * Constructs and returns the appropriate label for an entry based on its
	 * mime-type, reading the type and custom label from the cursor.
	 * 
	 * @param context
	 *            The context
	 * @return A label string, or null for an unsupported mime-type
	 */
	public static final CharSequence getDisplayLabel(Context context, String mimeType, Cursor cursor) {
		CharSequence label = "";
		int typeColumn, labelColumn;

		if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
			mimeType = CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
			typeColumn = cursor.getColumnIndex(CommonDataKinds.Phone.TYPE);
			labelColumn = cursor.getColumnIndex(CommonDataKinds.Phone.LABEL);
		} else if (MIME_SMS_ADDRESS.equals(mimeType)) {
			// The SMS-address mime type is rewritten to the phone mime type, so the overload below
			// picks the phone-type labels. Email, postal and organization mime types pass through
			// unchanged.
			mimeType = CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
			typeColumn = cursor.getColumnIndex(CommonDataKinds.Phone.TYPE);
			labelColumn = cursor.getColumnIndex(CommonDataKinds.Phone.LABEL);
		} else if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
			typeColumn = cursor.getColumnIndex(CommonDataKinds.Email.TYPE);
			labelColumn = cursor.getColumnIndex(CommonDataKinds.Email.LABEL);
		} else if (CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
			typeColumn = cursor.getColumnIndex(CommonDataKinds.StructuredPostal.TYPE);
			labelColumn = cursor.getColumnIndex(CommonDataKinds.StructuredPostal.LABEL);
		} else if (CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
			typeColumn = cursor.getColumnIndex(CommonDataKinds.Organization.TYPE);
			labelColumn = cursor.getColumnIndex(CommonDataKinds.Organization.LABEL);
		} else {
			return null;
		}

		// Reads type and custom label from the cursor's current row, so the caller must position
		// the cursor first. The label itself is built by the int overload.
		final int type = cursor.getInt(typeColumn);
		final String customLabel = cursor.getString(labelColumn);

		label = getDisplayLabel(context, mimeType, type, customLabel);
		return label;
	}

	/**
	 * Constructs and returns the appropriate label for an entry based on its
	 * mime-type.
	 * 
	 * @param context
	 *            The context
	 * @param mimeType
	 *            Mime-type of the data item
	 * @param type
	 *            The type of data this is (determines the displayed string)
	 * @param label
	 *            A custom label defined by the user
	 * @return A label string
	 */
	public static final CharSequence getDisplayLabel(Context context, String mimeType, int type, CharSequence label) {
		CharSequence display = "";
		int labelRes = -1;

		if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
			labelRes = android.R.array.phoneTypes;
		} else if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
			labelRes = android.R.array.emailAddressTypes;
		} else if (CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
			labelRes = android.R.array.postalAddressTypes;
		} else if (CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
			labelRes = android.R.array.organizationTypes;
		} else {
			// An unsupported mime type returns the empty string here, whereas the cursor overload
			// returns null for it.
			return display;
		}

		// Type codes are 1-based indexes into the platform label array, so type 2 reads labels[1].
		// A code outside the array falls back to labels[0]. TYPE_CUSTOM uses the caller's label,
		// and an empty custom label leaves the empty string.
		if (type != CommonDataKinds.BaseTypes.TYPE_CUSTOM) {
			// Get type string from resources
			CharSequence[] labels = context.getResources().getTextArray(labelRes);
			try {
				display = labels[type - 1];
			} catch (ArrayIndexOutOfBoundsException e) {
				display = labels[0];
			}
		} else if (!TextUtils.isEmpty(label)) {
			// Use custom label string
			display = label;
		}
		return display;
	}

	/**
	 * Close helper that accepts null. The query helpers call it in their finally blocks, so a
	 * query that returned null, or threw before the cursor was assigned, does not fail a second
	 * time here.
	 */
	public static void close(Cursor cur) {
		if (cur != null) {
			cur.close();
		}
	}

	/**
	 * Maps the app_theme_pref value in the app's default shared preferences to a platform theme
	 * without a title bar. 'Light' and 'Wallpaper' get their own themes. Any other value,
	 * including the 'Classic' default, gives the black theme.
	 */
	public static int initThemeNoTitleBar(Context context) {
		final String theme = context.getSharedPreferences("me.dialer.DialerOne_preferences", Context.MODE_PRIVATE)
				.getString("app_theme_pref", "Classic");
		if ("Light".equals(theme)) {
			return android.R.style.Theme_Light_NoTitleBar;
		} else if ("Wallpaper".equals(theme)) {
			return android.R.style.Theme_Wallpaper_NoTitleBar;
		}
		return android.R.style.Theme_Black_NoTitleBar;
	}

	/**
	 * Title-bar counterpart of initThemeNoTitleBar. It has no wallpaper case, so every value
	 * except 'Light', 'Wallpaper' included, gives the black theme.
	 */
	public static int initThemeWithTitleBar(Context context) {
		final String theme = context.getSharedPreferences("me.dialer.DialerOne_preferences", Context.MODE_PRIVATE)
				.getString("app_theme_pref", "Classic");
		if ("Light".equals(theme)) {
			return android.R.style.Theme_Light;
		}
		return android.R.style.Theme_Black;
	}

	/**
	 * Decodes the photo stored as a byte array in the given cursor column.
	 * 
	 * @param photoData
	 *           Cursor holding the photo
	 * @param photoColumnIndex
	 *           Column index of photo byte array
	 * @param bitmapOptions
	 *           decode options
	 * @return A decoded bitmap for the photo, or null if the cursor is null
	 */
	public static Bitmap loadContactPhoto(Cursor photoData, int photoColumnIndex, BitmapFactory.Options bitmapOptions) {

		// A null cursor returns null. Otherwise the cursor must already sit on the row that holds
		// the blob.
		if (photoData == null) {
			return null;
		}
		final byte[] photoBytes = photoData.getBlob(photoColumnIndex);
		// decodeByteArray returns null when the bytes are not a decodable image, so a non-null
		// cursor can still give null.
		return BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length, bitmapOptions);
	}

	/**
	 * Loads a placeholder photo from the specified image resource id.
	 * 
	 * @param photoDefaultImageResource
	 *           Resource id of image to use inflated into a bitmap
	 * @param bitmapOptions
	 *           	decode options
	 * @return A decoded bitmap for the placeholder image, or null if the id is 0
	 */
	public static Bitmap loadPlaceholderPhoto(final int photoDefaultImageResource, final Context context,
			  final BitmapFactory.Options bitmapOptions) {

		 // 0 is never a valid resource id, so it stands for 'no placeholder'.
		 if (photoDefaultImageResource == 0) {
			  return null;
		 } else {
			  return BitmapFactory.decodeResource(context.getResources(), photoDefaultImageResource, bitmapOptions);
		 }
	}

	/**
	 * photoId is the _ID of the photo row in the Data table and is appended to the Data URI. A
	 * missing row, a null PHOTO blob, bytes that cannot be decoded or any exception during the
	 * query all give null.
	 */
	public static Bitmap loadContactPhoto(Context context, long photoId, BitmapFactory.Options options) {
		Cursor photoCursor = null;
		Bitmap photoBm = null;
		try {
			photoCursor = context.getContentResolver().query(
					ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId),
					new String[] { CommonDataKinds.Photo.PHOTO }, null, null, null);
			if (photoCursor != null && photoCursor.moveToFirst() && !photoCursor.isNull(0)) {
				final byte[] photoData = photoCursor.getBlob(0);
				photoBm = BitmapFactory.decodeByteArray(photoData, 0, photoData.length, options);
			}
		} catch (Exception e) {
			return null;
		} finally {
			close(photoCursor);
		}
		return photoBm;
	}

	/**
	 * Converts seconds to MM:SS with both fields padded to two digits. 125 gives mm 2 and sec 5,
	 * hence '02:05', and 42 gives '00:42'. Zero or negative input returns '00:00'. Minutes are not
	 * capped, so 6000 seconds gives '100:00'.
	 */
	public static String durationToMMSS(long duration4Db) {
		String res = "00:00";
		long dur = duration4Db;
		if (dur > 0) {
			if (dur >= 60) {
				long mm = dur / 60;
				long sec = dur - (mm * 60);
				String ss = twoDigits(sec);
				res = twoDigits(mm) + ":" + ss;
			} else {
				String ss = twoDigits(dur);
				res = "00:" + ss;
			}
		}
		return res;
	}

	/**
	 * Converts seconds to HH:MM:SS for durations of an hour or more: 3725 gives hh 1, mm
	 * (3725-3600)/60 = 2 and ss 5, hence '01:02:05'. Shorter positive durations get '00:' in front
	 * of the MM:SS form, so 125 becomes '00:02:05'. Zero or negative input returns '00:00', which
	 * has only two fields.
	 */
	public static String durationToHHMMSS(long duration) {
		String res = "00:00";
		long dur = duration;

		if (dur > 0) {
			if (dur >= 60 * 60) {
				long hh = (dur / (60 * 60));
				long mm = (dur - (hh * 60 * 60)) / 60;
				long ss = dur - hh * 60 * 60 - 60 * mm;
				res = twoDigits(hh) + ":" + twoDigits(mm) + ":" + twoDigits(ss);

			} else {
				res = "00:" + durationToMMSS(duration);
			}
		}
		return res;
	}

	/**
	 * Left-pads a one-character result with '0', so 7 gives '07'. Values such as 12, 123 and -5
	 * come back as they are, because their text is longer than one character.
	 */
	public static String twoDigits(long v) {
		String res = "" + v;
		if (res.length() == 1) {
			res = "0" + res;
		}
		return res;
	}

	/**
	 * A number whose text has exactly four characters keeps only its last two, so 1234 gives '34'.
	 * Any other length, such as 123 or 12345, is returned whole.
	 */
	public static String ns1(long v) {
		StringBuilder res = new StringBuilder().append(v);
		return (res.length() == 4) ? res.toString().substring(2) : res.toString();
	}

	/**
	 * Holder for one phone row, shown as 'label: number' through toString. phoneTypeLabel is
	 * computed once in the constructor from type and label. setType and setLabel change only the
	 * stored fields, so toString keeps the label from construction.
	 */
	public static final class PhoneTypeHelper {

		private int type;

		private String phone;

		private String label;

		private CharSequence phoneTypeLabel;

		public PhoneTypeHelper(Resources res, int type, String label, String phone) {
			this.type = type;
			this.phone = phone;
			this.label = label;
			this.phoneTypeLabel = CommonDataKinds.Phone.getTypeLabel(res, type, label);
		}

		@Override
		public String toString() {
			return phoneTypeLabel + ": " + phone;
		}

		public void setType(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

		public String getPhone() {
			return phone;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

		public CharSequence getPhoneTypeLabel() {
			return phoneTypeLabel;
		}

	}

	/**
	 * Maps a raw contact id to its aggregate contact id, or returns -1 when no raw contact has
	 * that id. The id is concatenated into the selection as a number rather than passed as an
	 * argument.
	 */
	public static long queryForContactId(ContentResolver cr, long rawContactId) {
		Cursor contactIdCursor = null;
		long contactId = -1;
		try {
			contactIdCursor = cr.query(RawContacts.CONTENT_URI, new String[] { RawContacts.CONTACT_ID },
					ContactsContract.RawContacts._ID + '=' + rawContactId, null, null);
			if (contactIdCursor != null && contactIdCursor.moveToFirst()) {
				contactId = contactIdCursor.getLong(0);
			}
		} finally {
			close(contactIdCursor);
		}
		return contactId;
	}

	/**
	 * Returns the id of the first raw contact that belongs to the aggregate contact, or -1. No
	 * sort order is given, so when there are several raw contacts the provider decides which comes
	 * first.
	 */
	public static long queryForRawContactId(ContentResolver cr, long contactId) {
		Cursor rawContactIdCursor = null;
		long rawContactId = -1;
		try {
			rawContactIdCursor = cr.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
					RawContacts.CONTACT_ID + '=' + contactId, null, null);
			if (rawContactIdCursor != null && rawContactIdCursor.moveToFirst()) {
				rawContactId = rawContactIdCursor.getLong(0);
			}
		} finally {
			close(rawContactIdCursor);
		}
		return rawContactId;
	}

	/**
	 * Returns all raw contact ids of an aggregate contact in provider order. The list is empty
	 * when there are none or the cursor is null. moveToNext from the cursor's start position reads
	 * the first row.
	 */
	public static ArrayList<Long> queryForAllRawContactIds(ContentResolver cr, long contactId) {
		Cursor rawContactIdCursor = null;
		final ArrayList<Long> rawContactIds = new ArrayList<Long>();
		try {
			rawContactIdCursor = cr.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
					RawContacts.CONTACT_ID + '=' + contactId, null, null);
			if (rawContactIdCursor != null) {
				while (rawContactIdCursor.moveToNext()) {
					rawContactIds.add(rawContactIdCursor.getLong(0));
			}
		}
		} finally {
			close(rawContactIdCursor);
		}
		return rawContactIds;
	}

	/**
	 * Only the first raw contact row of the contact is copied into the map, keyed by _id,
	 * account_type and account_name. The map is empty when the contact has no raw contacts.
	 */
	public static HashMap<String, String> queryForAllRawContacts(ContentResolver cr, long contactId) {
		final HashMap<String, String> list = new HashMap<String, String>();
		Cursor rawContactIdCursor = null;
		try {
			rawContactIdCursor = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { RawContacts._ID,
						ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME },
					ContactsContract.RawContacts.CONTACT_ID + '=' + contactId, null, null);
			if (rawContactIdCursor != null && rawContactIdCursor.moveToNext()) {
				int colCount = rawContactIdCursor.getColumnCount();
				for (int i = 0; i < colCount; i++) {
					list.put(rawContactIdCursor.getColumnName(i), rawContactIdCursor.getString(i));
				}
			}
		} finally {
			close(rawContactIdCursor);
		}
		return list;
	}

	/**
	 * Returns the contact ids of all raw contacts stored in any of the given accounts, sorted by
	 * contact id. A contact with raw contacts in two of the accounts appears twice.
	 * accountTypes[i] pairs with accountNames[i], so accountNames must be at least as long as
	 * accountTypes.
	 */
	public static ArrayList<Long> queryForAllContactIdsByRaw(ContentResolver cr, String[] accountTypes,
			String[] accountNames) {
		Cursor rawContactIdCursor = null;
		final ArrayList<Long> contactIds = new ArrayList<Long>();
		final int size = accountTypes.length;
		String strWhere = "";
		final String[] args = new String[size * 2];
		// one "(type AND name)" clause per account, joined with OR
		for (int i = 0; i < size; i++) {
			if (i > 0) {
				strWhere = strWhere + " OR ";
			}
			// For two accounts the selection becomes '(account_type=? AND account_name=?) OR
			// (account_type=? AND account_name=?)'. args then holds type0, name0, type1, name1,
			// because index i+i puts each pair at 2i and 2i+1.
			strWhere = strWhere + "(" + RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.ACCOUNT_NAME + "=?)";
			args[i + i] = accountTypes[i];
			args[i + i + 1] = accountNames[i];
		}
		Debug.log("strWhere=" + strWhere);
		Debug.log("args=" + args);
		try {
			rawContactIdCursor = cr.query(RawContacts.CONTENT_URI, new String[] { RawContacts.CONTACT_ID },
					strWhere, args, RawContacts.CONTACT_ID);
			if (rawContactIdCursor != null) {
				while (rawContactIdCursor.moveToNext()) {
					contactIds.add(rawContactIdCursor.getLong(0));
				}
			}
		} finally {
			close(rawContactIdCursor);
		}
		return contactIds;
	}

	/**
	 * Reads the phone row marked is_super_primary through the contact's data sub-URI; that flag
	 * marks the default number across all of the contact's raw contacts. Returns null when no
	 * number is marked.
	 */
	public static String querySuperPrimaryPhone(ContentResolver cr, long contactId) {
		Cursor c = null;
		String phone = null;
		try {
			final Uri dataUri = Uri.withAppendedPath(ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, contactId), "data");
			c = cr.query(dataUri, new String[] { CommonDataKinds.Phone.NUMBER },
					"mimetype=? AND is_super_primary=1", new String[] { CommonDataKinds.Phone.CONTENT_ITEM_TYPE }, null);
			if (c != null && c.moveToFirst()) {
				phone = c.getString(0);
			}
		} finally {
			close(c);
		}
		return phone;
	}

	/**
	 * Returns a cursor over all phone rows of a contact, already moved to its first row, with the
	 * columns that showPhoneDialog reads. The caller owns the returned cursor and must close it.
	 * When there are no rows, the cursor is closed here and null is returned.
	 */
	public static Cursor queryPhoneNumbers(ContentResolver contentResolver, long contactId) {
		Cursor c = null;
		final Uri dataUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
				"data");
		c = contentResolver.query(dataUri, new String[] { Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER,
				CommonDataKinds.Phone.IS_SUPER_PRIMARY, CommonDataKinds.Phone.IS_PRIMARY,
				CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.LABEL, CommonDataKinds.Phone.CONTACT_ID }, Data.MIMETYPE
				+ "=?", new String[] { CommonDataKinds.Phone.CONTENT_ITEM_TYPE }, null);
		if (c != null && c.moveToFirst()) {
			return c;
		} else {
			close(c);
			return null;
		}
	}

	/**
	 * Checks for the telephony system feature. When it is absent, a short toast is shown before
	 * returning false, so this check has a visible side effect.
	 */
	public static boolean hasTelephony(Context context) {
		final boolean hasTelephony = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		if (!hasTelephony) {
			Toast.makeText(context, "Telephony feature is unavailable on this device.", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Opens the default SMS composer for the number through an sms: URI. FLAG_ACTIVITY_NEW_TASK
	 * allows the start from a Context that is not an Activity. If no app handles the intent, a
	 * toast is shown instead.
	 */
	public static void initiateSms(Context context, CharSequence phoneNumber) {
		try {
			Intent intentSms = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", phoneNumber.toString(), null));
			intentSms.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intentSms);
		} catch (android.content.ActivityNotFoundException anfe) {
			Toast.makeText(context, "Message application not found.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Public entry point; it passes SIM_UNDEFINED as the SIM choice.
	 */
	public static void initiateCall(Context context, String phoneNumber) {
		initiateCall(context, phoneNumber, SIM_UNDEFINED);
	}

	/**
	 * Starts a call for a non-empty number; an empty number only shows a toast. Emergency and
	 * service codes go to the dialer with ACTION_DIAL, pinned to a system dialer, so the user has
	 * to confirm them, while other numbers use ACTION_CALL. If no activity takes the call, it is
	 * retried as ACTION_DIAL. A missing activity or a SecurityException ends with a toast.
	 */
	private static void initiateCall(Context context, String phoneNumber, int simNumber) {
		if (!TextUtils.isEmpty(phoneNumber)) {
			Intent intentCall = new Intent();
			if (isEmergencyOrRestrictedNumber(phoneNumber)) {
				intentCall.setAction(Intent.ACTION_DIAL);
				intentCall = getStandardIntent(context, intentCall);
			} else {
				intentCall.setAction(Intent.ACTION_CALL);
				// When the international-calls preference is on, a number of 11 or more characters
				// after removing dashes gets a '+' in front. The exceptions are numbers that start
				// with 8, 0, +, * or #, or that contain '@'. '12345678901' becomes '+12345678901'.
				// Spaces and brackets still count toward the length.
				int plen = phoneNumber.replaceAll("-", "").length();
				if (Prefs.getInstance(context).isInternationalCalls() && plen >= 11 && !phoneNumber.startsWith("8")
						&& !phoneNumber.startsWith("0") && !phoneNumber.startsWith("+") && !phoneNumber.startsWith("*")
						&& !phoneNumber.startsWith("#") && !phoneNumber.contains("@")) {
					phoneNumber = "+" + phoneNumber;
				}
			}
			// Get a parsable phone # Uri
			final Uri data = Uri.fromParts("tel", phoneNumber, null);
			intentCall.setData(data);
			// CLEAR_TOP closes any activities above an existing instance of the target in its
			// task, instead of stacking another copy.
			intentCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				context.startActivity(intentCall);
			} catch (ActivityNotFoundException anfe) {
				try {
					Debug.err("ActivityNotFoundException in doCall.", anfe);
					// Fallback path: the same tel: URI is dialled rather than called, and
					// getStandardIntent may pin the intent to a system dialer.
					intentCall.setAction(Intent.ACTION_DIAL);
					intentCall.setData(data);
					intentCall = getStandardIntent(context, intentCall);
					intentCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intentCall);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(context, "Telephone activity not found.", Toast.LENGTH_SHORT).show();
				} catch (SecurityException se) {
					Debug.err("SecurityException in doCall.", se);
					Toast.makeText(context, "Check telephone security options on your ROM.", Toast.LENGTH_SHORT).show();
				}
			} catch (SecurityException se) {
				Debug.err("SecurityException in doCall.", se);
				Toast.makeText(context, "Check telephone security options on your ROM.", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(context, "Number is empty", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Treats as restricted the literals '911', '112' and '*#06#', any number starting with '*#' or
	 * '**', and any number PhoneNumberUtils.isEmergencyNumber accepts. A null number throws at
	 * startsWith inside the try, so it returns false.
	 */
	public static boolean isEmergencyOrRestrictedNumber(String phoneNumber) {
		try {
			if (ContactsUtils.EMERGENCY_NUM1.equals(phoneNumber) 
					|| ContactsUtils.EMERGENCY_NUM2.equals(phoneNumber)
					|| ContactsUtils.IMEI_REQUEST.equals(phoneNumber)
					|| phoneNumber.startsWith("*#")
					|| phoneNumber.startsWith("**")
					|| PhoneNumberUtils.isEmergencyNumber(phoneNumber)) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	public final static String EMERGENCY_NUM1 = "911";
	public final static String EMERGENCY_NUM2 = "112";
	public final static String IMEI_REQUEST = "*#06#";

	/**
	 * Lists the activities that match the intent. For the first one whose package starts with one
	 * of the listed system prefixes, it sets an explicit component and adds the FORWARD_RESULT and
	 * PREVIOUS_IS_TOP flags. The passed intent is modified in place and returned; when nothing
	 * matches it comes back unchanged and the normal resolution decides.
	 */
	public static Intent getStandardIntent(Context ctx, Intent i) {
		final List<ResolveInfo> rList = ctx.getPackageManager().queryIntentActivities(
				i, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);

		if (rList != null) {
			final int N = rList.size();
			if (N > 0) {
				for (int k = 0; k < N; k++) {
					ResolveInfo ri = rList.get(k);
					String packageName = ri.activityInfo.packageName;
					if (packageName.startsWith("com.android.") 
							|| packageName.startsWith("com.sec.android.")
							|| packageName.startsWith("com.motorola.") 
							|| packageName.startsWith("com.sonyericsson.")) {
						i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
						i.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
						return i;
					}
				}
			}
		}
		return i;
	}

	/**
	 * Sleeps millisToWait on the calling thread, so the caller blocks for that long, then starts a
	 * background thread. That thread kills the first running process whose name equals
	 * packageName. The method does not wait for the thread, and an interruption during the sleep
	 * throws before the thread starts.
	 */
	public static void kill(final Context context, final String packageName, long millisToWait)
			throws InterruptedException {
		final Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				final List<ActivityManager.RunningAppProcessInfo> rList = am.getRunningAppProcesses();
				for (ActivityManager.RunningAppProcessInfo ti : rList) {
					if (ti.processName.equals(packageName)) {
						android.os.Process.killProcess(ti.pid);
						break;
					}
				}
			}
		});
		Thread.sleep(millisToWait);
		t.start();
	}

	/**
	 * Mime type that getDisplayLabel accepts and labels like a phone number.
	 */
	public static final String MIME_SMS_ADDRESS = "vnd.android.cursor.item/sms-address";

	/**
	 * URI scheme names. SCHEME_TEL equals the 'tel' literal that initiateCall and createAddContact
	 * build their URIs with.
	 */
	public static final String SCHEME_IMTO = "imto";
	public static final String SCHEME_MAILTO = "mailto";
	public static final String SCHEME_SMSTO = "smsto";
	public static final String SCHEME_TEL = "tel";

	/**
	 * Opens the contacts application to create a new contact, or to add the
	 * given number to a new or existing contact, trying several intent forms
	 * in turn.
	 * 
	 * @param number
	 */
	public static void createAddContact(Context context, String number) {
		// Without a number, a blank new contact is requested. Six ACTION_INSERT forms are tried in
		// turn, varying the data URI or type between contacts and raw contacts. Each
		// ActivityNotFoundException moves on to the next form, and only the last failure is
		// printed and logged.
		if (TextUtils.isEmpty(number)) {
			try {
				Intent intentCreate = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				intentCreate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intentCreate);
			} catch (android.content.ActivityNotFoundException anfe1) {
				try {
					Intent intentCreate = new Intent(Intent.ACTION_INSERT);
					intentCreate.setType("vnd.android.cursor.dir/contact");
					intentCreate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intentCreate);
				} catch (android.content.ActivityNotFoundException anfe2) {
					try {
						Intent intentCreate = new Intent(Intent.ACTION_INSERT);
						intentCreate.setData(ContactsContract.Contacts.CONTENT_URI);
						intentCreate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intentCreate);
					} catch (android.content.ActivityNotFoundException anfe3) {
						try {
							Intent intentCreate = new Intent(Intent.ACTION_INSERT);
							intentCreate.setData(RawContacts.CONTENT_URI);
							intentCreate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intentCreate);
						} catch (android.content.ActivityNotFoundException anfe4) {
							try {
								Intent intentCreate = new Intent(Intent.ACTION_INSERT);
								intentCreate.setType("vnd.android.cursor.dir/raw_contact");
								intentCreate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intentCreate);
							} catch (android.content.ActivityNotFoundException anfe5) {
								try {
									Intent intentCreate = new Intent(Intent.ACTION_INSERT);
									intentCreate.setType("vnd.android.cursor.dir/contact");
									intentCreate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(intentCreate);
								} catch (android.content.ActivityNotFoundException anfe6) {
									anfe6.printStackTrace();
									Debug.err("ActivityNotFoundException in createAddContact.", anfe6);
								}
							}
						}
					}
				}
			}
		} else {
			// With a number, the early intents insert or edit a contact with the number in the
			// 'phone' extra. Later ones fall back to SHOW_OR_CREATE_CONTACT with a tel: URI, plain
			// inserts, raw contact forms and finally the person item type. The first intent some
			// activity accepts wins. If all ten fail, the error is printed and logged with no
			// message to the user.
			try {
				Intent intentAdd = new Intent(Intent.ACTION_INSERT_OR_EDIT);
				intentAdd.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
				intentAdd.putExtra("phone", number);
				intentAdd.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intentAdd);
			} catch (android.content.ActivityNotFoundException anfe1) {
				try {
					Intent intentAdd = new Intent(Intent.ACTION_INSERT_OR_EDIT);
					intentAdd.setData(ContactsContract.Contacts.CONTENT_URI);
					intentAdd.putExtra("phone", number);
					intentAdd.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intentAdd);
				} catch (android.content.ActivityNotFoundException anfe2) {
					try {
						Intent intentAdd = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT");
						intentAdd.setData(Uri.fromParts("tel", number, null));
						intentAdd.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intentAdd);
					} catch (android.content.ActivityNotFoundException anfe22) {
						try {
							Intent intentAdd = new Intent(Intent.ACTION_INSERT);
							intentAdd.setData(ContactsContract.Contacts.CONTENT_URI);
							intentAdd.putExtra("phone", number);
							intentAdd.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intentAdd);
						} catch (android.content.ActivityNotFoundException anfe3) {
							try {
								Intent intentAdd = new Intent(Intent.ACTION_INSERT);
								intentAdd.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
								intentAdd.putExtra("phone", number);
								intentAdd.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intentAdd);
							} catch (android.content.ActivityNotFoundException anfe4) {
								try {
									Intent intentAdd = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
									intentAdd.putExtra("phone", number);
									intentAdd.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(intentAdd);
								} catch (android.content.ActivityNotFoundException anfe5) {
									try {
										Intent intentAdd = new Intent(Intent.ACTION_INSERT_OR_EDIT);
										intentAdd.setData(ContactsContract.RawContacts.CONTENT_URI);
										intentAdd.putExtra("phone", number);
										intentAdd.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										context.startActivity(intentAdd);
									} catch (android.content.ActivityNotFoundException anfe6) {
										try {
											Intent intentAdd = new Intent(Intent.ACTION_INSERT_OR_EDIT);
											intentAdd.setType(ContactsContract.RawContacts.CONTENT_ITEM_TYPE);
											intentAdd.putExtra("phone", number);
											intentAdd.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											context.startActivity(intentAdd);
										} catch (android.content.ActivityNotFoundException anfe7) {
											try {
												Intent intentCreate = new Intent(Intent.ACTION_INSERT);
												intentCreate.setType("vnd.android.cursor.dir/contact");
												intentCreate.putExtra("phone", number);
												intentCreate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												context.startActivity(intentCreate);
											} catch (android.content.ActivityNotFoundException anfe8) {

												try {
													Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
													intent.putExtra("phone", number);
													intent.setType("vnd.android.cursor.item/person");
													intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													context.startActivity(intent);
												} catch (android.content.ActivityNotFoundException anfe9) {
													anfe9.printStackTrace();
													Debug.err("ActivityNotFoundException in createAddContact.", anfe9);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the contacts-by-group-title URI for a group name. The name is URI-encoded so spaces
	 * or slashes stay inside one path segment.
	 */
	public static Uri buildUserGroupUris(String groupName) {
		return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_GROUP_URI, Uri.encode(groupName));
	}

	/**
	 * Counts members by querying the group-name URI and taking the row count. An empty name or no
	 * rows returns 0. An SQLiteException falls back to the id-based summary count for groupId.
	 */
	@Deprecated
	public static int getContactCountByGroup(ContentResolver contentResolver, String groupName, long groupId) {
		if (TextUtils.isEmpty(groupName)) {
			return 0;
		}
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(buildUserGroupUris(groupName), new String[] { BaseColumns._ID }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getCount();
			}
		} catch (SQLiteException e) {
			Debug.err("Error in ContactsUtils.getContactCountByGroup." + e.getMessage());
			return getContactCountByGroupId(contentResolver, groupId);
		} finally {
			close(cursor);
		}
		return 0;
	}

	@Deprecated
	public static String getContactsIdByGroup(ContentResolver contentResolver, String groupName) {
		if (TextUtils.isEmpty(groupName)) {
			return "";
		}
		final StringBuilder sbIDs = new StringBuilder();
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(buildUserGroupUris(groupName), new String[] { BaseColumns._ID }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					sbIDs.append(cursor.getLong(0)).append(",");
				} while (cursor.moveToNext());
				return sbIDs.substring(0, sbIDs.length() - 1);
			}
		} catch (SQLiteException e) {
			Debug.err("Error in ContactsUtils.getContactsIdByGroup." + e.getMessage());
		} finally {
			close(cursor);
		}
		return "";
	}

	/**
	 * Returns the absolute path of the app's backup folder on external storage, creating the
	 * folder and its parents when it is missing. java.io.File collapses the doubled slash in the
	 * path. CsvReader and CsvWriter resolve bare file names against this folder.
	 */
	public static String getBackupDir() {
		final String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
		final File dir = new File(sdcard + "//Android/backup/me.dialer.DialerOne/files/");
		if (!dir.exists()) {
			dir.mkdirs();
			Debug.log("Backup dir created " + dir.getAbsolutePath());
		}
		return dir.getAbsolutePath();
	}

	public static String getUsedMemoryInfo() {
		// Native heap bytes allocated by this process, divided by 1048576 with integer truncation,
		// so 5,500,000 bytes reports 'Memory: 5 MB'.
		final int usedMegs = (int) (android.os.Debug.getNativeHeapAllocatedSize() / 1048576L);
		return String.format("Memory: %d MB", usedMegs);
	}

	public static String getAllFreeMemory(Context context) {
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);
		// System-wide available memory from ActivityManager, in whole megabytes truncated the same
		// way.
		final long availableMegs = mi.availMem / 1048576L;
		return String.format("Memory: %d MB", availableMegs);
	}

	/**
	 * Logs the memory usage of every running process; always returns an
	 * empty string.
	 */
	public static String getUsedMemoryInfo(Context context) {
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
		// A TreeMap orders the processes by pid, so the log lists them in ascending pid order.
		// Memory info is then fetched one pid at a time.
		final Map<Integer, String> pidMap = new TreeMap<Integer, String>();
		for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
			pidMap.put(runningAppProcessInfo.pid, runningAppProcessInfo.processName);
		}
		final Collection<Integer> keys = pidMap.keySet();
		for (int key : keys) {
			final int[] pids = new int[] { key };
			final android.os.Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pids);
			for (android.os.Debug.MemoryInfo pidMemoryInfo : memoryInfoArray) {
				Debug.log(String.format("** MEMINFO in pid %d [%s] **\n", pids[0], pidMap.get(pids[0])));
				Debug.log(" pidMemoryInfo.getTotalPrivateDirty(): " + pidMemoryInfo.getTotalPrivateDirty() + "\n");
				Debug.log(" pidMemoryInfo.getTotalPss(): " + pidMemoryInfo.getTotalPss() + "\n");
				Debug.log(" pidMemoryInfo.getTotalSharedDirty(): " + pidMemoryInfo.getTotalSharedDirty() + "\n");
			}
		}
		return "";
	}

	/**
	 * Shows a dialog listing a contact's phone numbers and calls the number that is tapped. The
	 * cursor must supply the NUMBER, TYPE, LABEL and IS_PRIMARY columns, which queryPhoneNumbers
	 * provides. The cursor is rewound with moveToFirst but not closed here, so the caller still
	 * owns it.
	 */
	public static void showPhoneDialog(final Context context, Cursor phonesCursor) {
		// Rows are inflated through a Theme_Light wrapper, so their styling follows the light
		// theme whatever the calling context's theme is.
		final LayoutInflater dialogInflater = (LayoutInflater) new ContextThemeWrapper(context,
				android.R.style.Theme_Light).getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Local holder for one dialog row. isPrimary keeps the IS_PRIMARY value read from the
		// cursor, where 1 marks the primary number.
		final class PhoneItem {
			String type;
			String number;
			int isPrimary;

			public PhoneItem(String nType, String nNumber, int nIsPrimary) {
				this.type = nType;
				this.number = nNumber;
				this.isPrimary = nIsPrimary;
			}
		}

		// Binds type and number into the two text views and shows the primary number in bold.
		// Recycled views are reused, so both typefaces are reset for rows that are not primary;
		// otherwise a reused bold view would stay bold.
		final ArrayAdapter<PhoneItem> adapter = new ArrayAdapter<PhoneItem>(context, R.layout.list_item_dialog) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = dialogInflater.inflate(R.layout.list_item_dialog, parent, false);
				}
				final PhoneItem pi = getItem(position);
				final TextView type = (TextView) convertView.findViewById(R.id.text1);
				final TextView number = (TextView) convertView.findViewById(R.id.text2);
				type.setText(pi.type + ": ");
				number.setText(pi.number);
				if (pi.isPrimary == 1) {
					number.setTypeface(Typeface.DEFAULT_BOLD);
					type.setTypeface(Typeface.DEFAULT_BOLD);
				} else {
					number.setTypeface(Typeface.DEFAULT);
					type.setTypeface(Typeface.DEFAULT);
				}
				return convertView;
			}
		};

		if (phonesCursor != null && phonesCursor.moveToFirst()) {
			do {
				final String number = phonesCursor.getString(phonesCursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));
				final int typeI = phonesCursor.getInt(phonesCursor.getColumnIndex(CommonDataKinds.Phone.TYPE));
				final String label = phonesCursor.getString(phonesCursor.getColumnIndex(CommonDataKinds.Phone.LABEL));
				final int isPrimary = phonesCursor.getInt(phonesCursor.getColumnIndex(CommonDataKinds.Phone.IS_PRIMARY));
				final String type = (String) CommonDataKinds.Phone.getTypeLabel(context.getResources(), typeI, label);
				// skip numbers that only differ in formatting
				boolean isExist = false;
				// Linear scan over the entries added so far. The first occurrence of a number
				// keeps its label and primary flag, so when the primary copy comes later it is
				// dropped and the row is not bold.
				for (int i = 0; i < adapter.getCount(); i++) {
					final PhoneItem pItem = adapter.getItem(i);
					if (T9Utils.normalizeNumber(pItem.number).equals(T9Utils.normalizeNumber(number))) {
						isExist = true;
						break;
					}
				}
				if (!isExist) {
					adapter.add(new PhoneItem(type, number, isPrimary));
				}
			} while (phonesCursor.moveToNext());
		}

		final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Uses the number at the tapped adapter position; the dialog is dismissed before
				// the call starts.
				final String number = adapter.getItem(which).number;
				ContactsUtils.initiateCall(context, number);
			}
		};

		// Passing -1 as the checked item means no row starts selected.
		new AlertDialog.Builder(context).setTitle(R.string.phone_numbers).setNegativeButton(R.string.Cancel, null)
				.setSingleChoiceItems(adapter, -1, clickListener).show();
	}

	/**
	 * Returns the icon of the first authenticator whose type equals the account's type, loaded
	 * from that authenticator's package. Returns null when no authenticator matches.
	 */
	public static Drawable getIconForAccount(Context context, Account account, AccountManager manager) {
		Drawable drawable = null;
		final AuthenticatorDescription[] descriptions = manager.getAuthenticatorTypes();
		for (AuthenticatorDescription description : descriptions) {
			if (description.type.equals(account.type)) {
				final PackageManager pm = context.getPackageManager();
				drawable = pm.getDrawable(description.packageName, description.iconId, null);
				break;
			}
		}
		return drawable;
	}

	/**
	 * Same lookup, keyed directly by an account type string.
	 */
	public static Drawable getIconForAccount(Context context, String accountType, AccountManager manager) {
		Drawable drawable = null;
		final AuthenticatorDescription[] descriptions = manager.getAuthenticatorTypes();
		for (AuthenticatorDescription description : descriptions) {
			if (description.type.equals(accountType)) {
				final PackageManager pm = context.getPackageManager();
				drawable = pm.getDrawable(description.packageName, description.iconId, null);
				break;
			}
		}
		return drawable;
	}

	/**
	 * Line-oriented reader for delimiter-separated text. Fields may be wrapped in double quotes,
	 * may contain the delimiter or line breaks, and escape a quote by doubling it. Options are set
	 * through the chained setters before readLine is called, and close releases the underlying
	 * reader.
	 */
	public static class CsvReader {
		// placeholder for escaped ("") double quotes while parsing
		private static final String impossibleString = "$#%^&*!xyxb$#%&*!^";
		/**
		 * Defaults: semicolon delimiter, spaces kept, and empty lines and lines starting with '#'
		 * returned as ordinary rows.
		 */
		private char delimiter = ';';
		private boolean preserveSpaces = true;
		private boolean ignoreEmptyLines = false;
		private boolean ignoreComments = false;
		private BufferedReader reader;

		public CsvReader(InputStream is) {
			reader = new BufferedReader(new InputStreamReader(is));
		}

		/**
		 * A bare file name is resolved inside getBackupDir, and a missing file throws
		 * FileNotFoundException at construction.
		 */
		public CsvReader(String fileName) throws FileNotFoundException {
			reader = new BufferedReader(new FileReader(new File(ContactsUtils.getBackupDir(), fileName)));
		}

		/**
		 * Returns the fields of the next record, or null at end of input; a record may span
		 * several physical lines when a quoted field contains line breaks. For 'a;"b;c";d' the
		 * first field is 'a'. The quoted field keeps its inner semicolon and is returned as 'b;c',
		 * and the last field is 'd'.
		 */
		public List<String> readLine() throws Exception {
			String line = reader.readLine();
			if (line == null) {
				return null;
			}
			// Leading spaces are stripped before the comment and empty-line checks, so '   #x'
			// counts as a comment when spaces are not preserved.
			if (!preserveSpaces) {
				line = removeLeadingSpaces(line);
			}
			// Skipped lines are handled by recursion, one stack frame per consecutive skipped
			// line.
			if (ignoreComments && line.startsWith("#")) {
				return readLine();
			}
			if (ignoreEmptyLines && line.length() == 0) {
				return readLine();
			}

			final List<String> result = new ArrayList<String>();
			while (line != null) {
				String token = "";
				int nextDelimiterIndex = line.indexOf(delimiter);
				int openQuoteIndex = line.indexOf("\"");
				// Takes the quoted path only when a quote exists and comes before the next
				// delimiter, or when no delimiter is left. A quote after the delimiter belongs to
				// a later field.
				if ((nextDelimiterIndex > openQuoteIndex || nextDelimiterIndex == -1) && openQuoteIndex != -1) {
					token = line.substring(0, openQuoteIndex + 1);
					// Doubled quotes after the opening quote are replaced by the marker, so the
					// search below finds only the real closing quote. In '"x""y"' the first quote
					// found is the final one.
					line = markDoubleQuotes(line.substring(openQuoteIndex + 1));
					int closeQuoteIndex;
					// quoted values may span several physical lines
					for (closeQuoteIndex = line.indexOf("\""); closeQuoteIndex == -1; closeQuoteIndex = line.indexOf("\"")) {
						// Each physical line without a closing quote is appended with its line
						// break restored. End of input before a closing quote throws an exception.
						token = token + line + "\n";
						line = reader.readLine();
						if (line == null) {
							throw new Exception("invalid csv: unclosed quote");
						}
						line = markDoubleQuotes(line);
					}
					// The delimiter is searched from the closing quote onward, so delimiters
					// inside the quotes are ignored.
					nextDelimiterIndex = line.indexOf(delimiter, closeQuoteIndex);
				}
				if (nextDelimiterIndex == -1) {
					token = token + line;
					line = null;
				} else {
					token = token + line.substring(0, nextDelimiterIndex);
					// The rest of the line is unmarked again, because the next pass re-marks only
					// a quoted field. The token itself keeps its markers until unescape.
					line = unmarkDoubleQuotes(line.substring(nextDelimiterIndex + 1, line.length()));
				}
				result.add(unescape(token));
			}
			return result;
		}

		public void close() throws Exception {
			reader.close();
		}

		/**
		 * Turns a raw token into a field value. Tokens containing a quote, and all tokens when
		 * spaces are not preserved, are trimmed. A leading quote drops the first and last
		 * characters. Markers and doubled quotes both become single quotes, so '"x""y"' yields
		 * 'x"y' and ' "a" ' yields 'a'.
		 */
		private String unescape(String s) throws Exception {
			String result = s;
			if (!preserveSpaces || result.contains("\"")) {
				result = result.trim();
			}
			if (result.startsWith("\"")) {
				result = result.substring(1, result.length() - 1);
			}
			result = markDoubleQuotes(result);
			return unmarkDoubleQuotes(result);
		}

		private String unmarkDoubleQuotes(String s) {
			return s.replace(impossibleString, "\"");
		}

		private String markDoubleQuotes(String s) {
			return s.replace("\"\"", impossibleString);
		}

		private String removeLeadingSpaces(String s) {
			return s.replaceFirst(" +", "");
		}

		/**
		 * Each setter returns this so options can be chained, as in new
		 * CsvReader(is).delimiter(',').ignoreEmptyLines(true).
		 */
		public CsvReader delimiter(char delimiter) {
			this.delimiter = delimiter;
			return this;
		}

		public CsvReader preserveSpaces(boolean preserveSpaces) {
			this.preserveSpaces = preserveSpaces;
			return this;
		}

		public CsvReader ignoreEmptyLines(boolean ignoreEmptyLines) {
			this.ignoreEmptyLines = ignoreEmptyLines;
			return this;
		}

		public CsvReader ignoreComments(boolean ignoreComments) {
			this.ignoreComments = ignoreComments;
			return this;
		}
	}

	/**
	 * Writes delimiter-separated records to any Appendable, quoting a value only when needed so
	 * CsvReader can read it back. first is true while the current line has no value yet. It
	 * decides whether a delimiter is written and whether a comment is allowed.
	 */
	public static class CsvWriter {
		private char delimiter = ';';
		private boolean first = true;
		private Appendable appendable;

		/**
		 * Creates the file when it is missing. FileWriter then writes from the start, replacing
		 * any earlier contents.
		 */
		public CsvWriter(File file) throws IOException {
			if (!file.exists()) {
				file.createNewFile();
			}
			appendable = new FileWriter(file);
		}

		public CsvWriter(Appendable appendable) {
			this.appendable = appendable;
		}

		public CsvWriter(String fileName) throws IOException {
			this(new File(ContactsUtils.getBackupDir(), fileName));
		}

		/**
		 * Appends one field, preceded by the delimiter unless it is the first on the line. Values
		 * 'a' and 'b c' followed by newLine give 'a;b c' and a line break.
		 */
		public CsvWriter value(String value) {
			if (!first) {
				string("" + delimiter);
			}
			string(escape(value));
			first = false;
			return this;
		}

		public CsvWriter newLine() {
			first = true;
			return string("\n");
		}

		/**
		 * A comment may only start a line; the output is '#', the text and a line break, and
		 * CsvReader skips such lines when ignoreComments is on. The text is written without
		 * escaping.
		 */
		public CsvWriter comment(String comment) throws Exception {
			if (!first) {
				throw new Exception("invalid csv: misplaced comment");
			}
			return string("#").string(comment).newLine();
		}

		/**
		 * Flushes when the target supports it. An IOException is caught and ignored, as in close
		 * and string, so these calls do not throw on write errors.
		 */
		public CsvWriter flush() {
			try {
				if (appendable instanceof Flushable) {
					((Flushable) appendable).flush();
				}
			} catch (IOException e) {
			}
			return this;
		}

		public void close() {
			try {
				if (appendable instanceof Closeable) {
					((Closeable) appendable).close();
				}
			} catch (IOException e) {
			}
		}

		private CsvWriter string(String s) {
			try {
				appendable.append(s);
			} catch (IOException e) {
			}
			return this;
		}

		/**
		 * null becomes an empty unquoted field and '' becomes a pair of quotes. A value is wrapped
		 * in quotes when it has leading or trailing spaces, contains a quote, backslash, CR, LF,
		 * tab or the delimiter, or starts with '#' as the line's first field, so a reader that
		 * skips comments keeps the row. For 'a"b' the output is '"a""b"'.
		 */
		private String escape(String value) {
			if (value == null) {
				return "";
			}
			if (value.length() == 0) {
				return "\"\"";
			}
			// leading/trailing spaces and a leading '#' on the first value need quoting
			boolean needQuoting = value.startsWith(" ") || value.endsWith(" ") || (value.startsWith("#") && first);
			if (!needQuoting) {
				for (char ch : new char[] { '"', '\\', '\r', '\n', '\t', delimiter }) {
					if (value.indexOf(ch) != -1) {
						needQuoting = true;
						break;
					}
				}
			}
			String result = value.replace("\"", "\"\"");
			if (needQuoting) {
				result = "\"" + result + "\"";
			}
			return result;
		}

		public CsvWriter delimiter(char delimiter) {
			this.delimiter = delimiter;
			return this;
		}
	}

	/**
	 * Display holder for one contact entry: mEntry is the value, mType the label shown before it,
	 * and mKind one of the KIND constants. toString gives 'label: value', the same shape
	 * getContactInfo writes on each line.
	 */
	public static class NumbersEmailsHelper {
		public static final String KIND_NUMBER = "number";
		public static final String KIND_RINGTONE = "ringtone";
		public static final String KIND_WEBINFO = "webinfo";
		public static final String KIND_ADDRESS = "address";
		public static final String KIND_EMAIL = "email";
		public static final String KIND_NOTE = "note";
		public static final String KIND_IM = "im";
		String mEntry, mKind;
		public String mType;
		long id;
		Uri uri;
		public String label;

		public NumbersEmailsHelper(String entry, String type, String kind) {
			mEntry = entry;
			mType = type;
			mKind = kind;
		}

		@Override
		public String toString() {
			return new StringBuilder(mType).append(": ").append(mEntry).toString();
		}
	}

	/**
	 * SIM choice that the public initiateCall overload passes on.
	 */
	private static final int SIM_UNDEFINED = -1;

}
