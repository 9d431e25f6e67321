/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which does not
 * exist under Robolectric. Test-side only. It keeps contacts, raw contacts, data rows (with their
 * mimetype) and groups in an in-memory SQLite database and answers the ContactsContract URIs the
 * app uses with SQL views, so the app's own selections, GLOB clauses and sort orders run as they
 * are over real rows. install() registers it and the call-log stand-in and fills both from
 * stubs/host/data/contacts.json.
 */
package me.dialer.DialerOne.host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

public class ContactsStandIn extends ContentProvider {

	/** The data file that install() reads, relative to the project directory. */
	public static final String DATA_FILE = "stubs/host/data/contacts.json";

	private static final int CONTACTS = 1;
	private static final int CONTACTS_ID = 2;
	private static final int CONTACTS_ID_DATA = 3;
	private static final int CONTACTS_ID_PHOTO = 4;
	private static final int CONTACTS_LOOKUP = 5;
	private static final int CONTACTS_LOOKUP_ID = 6;
	private static final int CONTACTS_FILTER = 7;
	private static final int CONTACTS_STREQUENT = 8;
	private static final int CONTACTS_FREQUENT = 9;
	private static final int CONTACTS_GROUP = 10;
	private static final int CONTACTS_DELETE_USAGE = 11;
	private static final int RAW_CONTACTS = 20;
	private static final int RAW_CONTACTS_ID = 21;
	private static final int DATA = 30;
	private static final int DATA_ID = 31;
	private static final int PHONES = 32;
	private static final int PHONES_ID = 33;
	private static final int EMAILS = 34;
	private static final int POSTALS = 35;
	private static final int PHONE_LOOKUP = 40;
	private static final int GROUPS = 50;
	private static final int GROUPS_ID = 51;
	private static final int GROUPS_SUMMARY = 52;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		final String a = ContactsContract.AUTHORITY;
		sMatcher.addURI(a, "contacts", CONTACTS);
		sMatcher.addURI(a, "contacts/#", CONTACTS_ID);
		sMatcher.addURI(a, "contacts/#/data", CONTACTS_ID_DATA);
		sMatcher.addURI(a, "contacts/#/photo", CONTACTS_ID_PHOTO);
		sMatcher.addURI(a, "contacts/lookup/*", CONTACTS_LOOKUP);
		sMatcher.addURI(a, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
		sMatcher.addURI(a, "contacts/filter", CONTACTS);
		sMatcher.addURI(a, "contacts/filter/*", CONTACTS_FILTER);
		sMatcher.addURI(a, "contacts/strequent", CONTACTS_STREQUENT);
		sMatcher.addURI(a, "contacts/frequent", CONTACTS_FREQUENT);
		sMatcher.addURI(a, "contacts/group/*", CONTACTS_GROUP);
		sMatcher.addURI(a, "contacts/delete_usage", CONTACTS_DELETE_USAGE);
		sMatcher.addURI(a, "raw_contacts", RAW_CONTACTS);
		sMatcher.addURI(a, "raw_contacts/#", RAW_CONTACTS_ID);
		sMatcher.addURI(a, "data", DATA);
		sMatcher.addURI(a, "data/#", DATA_ID);
		sMatcher.addURI(a, "data/phones", PHONES);
		sMatcher.addURI(a, "data/phones/#", PHONES_ID);
		sMatcher.addURI(a, "data/emails", EMAILS);
		sMatcher.addURI(a, "data/postals", POSTALS);
		sMatcher.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
		sMatcher.addURI(a, "groups", GROUPS);
		sMatcher.addURI(a, "groups/#", GROUPS_ID);
		sMatcher.addURI(a, "groups_summary", GROUPS_SUMMARY);
	}

	private static final String SCHEMA[] = {
		"CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name_raw_contact_id INTEGER,"
				+ " photo_id INTEGER, custom_ringtone TEXT, send_to_voicemail INTEGER NOT NULL DEFAULT 0,"
				+ " times_contacted INTEGER NOT NULL DEFAULT 0, last_time_contacted INTEGER,"
				+ " starred INTEGER NOT NULL DEFAULT 0, in_visible_group INTEGER NOT NULL DEFAULT 1, lookup TEXT)",
		// display names and sort keys are worked out from the data rows, see updateNames
		"CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " account_name TEXT, account_type TEXT, sourceid TEXT, deleted INTEGER NOT NULL DEFAULT 0,"
				+ " display_name TEXT, display_name_alt TEXT, phonetic_name TEXT, sort_key TEXT, sort_key_alt TEXT)",
		"CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
				+ " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
				+ " is_super_primary INTEGER NOT NULL DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0,"
				+ " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT,"
				+ " data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT,"
				+ " data15 BLOB)",
		"CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT, system_id TEXT,"
				+ " account_name TEXT, account_type TEXT, sourceid TEXT, group_visible INTEGER NOT NULL DEFAULT 0,"
				+ " deleted INTEGER NOT NULL DEFAULT 0, auto_add INTEGER NOT NULL DEFAULT 0,"
				+ " favorites INTEGER NOT NULL DEFAULT 0)",
		// Contacts: the name comes from the contact's name raw contact; there is no presence
		"CREATE VIEW view_contacts AS SELECT c._id AS _id, r.display_name AS display_name,"
				+ " r.display_name_alt AS display_name_alt, r.phonetic_name AS phonetic_name,"
				+ " r.sort_key AS sort_key, r.sort_key_alt AS sort_key_alt, c.lookup AS lookup,"
				+ " c.photo_id AS photo_id, c.custom_ringtone AS custom_ringtone,"
				+ " c.send_to_voicemail AS send_to_voicemail, c.times_contacted AS times_contacted,"
				+ " c.last_time_contacted AS last_time_contacted, c.starred AS starred,"
				+ " c.in_visible_group AS in_visible_group, c.name_raw_contact_id AS name_raw_contact_id,"
				+ " EXISTS (SELECT 1 FROM data pd JOIN raw_contacts pr ON pd.raw_contact_id = pr._id"
				+ " WHERE pr.contact_id = c._id AND pd.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number,"
				+ " NULL AS contact_presence, NULL AS contact_status"
				+ " FROM contacts c LEFT JOIN raw_contacts r ON r._id = c.name_raw_contact_id",
		// Data: every data row with its raw contact's account and its contact's columns
		"CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, d.mimetype AS mimetype,"
				+ " d.is_primary AS is_primary, d.is_super_primary AS is_super_primary,"
				+ " d.data_version AS data_version, d.data1 AS data1, d.data2 AS data2, d.data3 AS data3,"
				+ " d.data4 AS data4, d.data5 AS data5, d.data6 AS data6, d.data7 AS data7, d.data8 AS data8,"
				+ " d.data9 AS data9, d.data10 AS data10, d.data11 AS data11, d.data12 AS data12,"
				+ " d.data13 AS data13, d.data14 AS data14, d.data15 AS data15, r.contact_id AS contact_id,"
				+ " r.account_name AS account_name, r.account_type AS account_type,"
				+ " c.display_name AS display_name, c.display_name_alt AS display_name_alt,"
				+ " c.phonetic_name AS phonetic_name, c.sort_key AS sort_key, c.sort_key_alt AS sort_key_alt,"
				+ " c.lookup AS lookup, c.photo_id AS photo_id, c.custom_ringtone AS custom_ringtone,"
				+ " c.send_to_voicemail AS send_to_voicemail, c.times_contacted AS times_contacted,"
				+ " c.last_time_contacted AS last_time_contacted, c.starred AS starred,"
				+ " c.in_visible_group AS in_visible_group, c.has_phone_number AS has_phone_number,"
				+ " c.contact_presence AS contact_presence, c.contact_status AS contact_status"
				+ " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
				+ " JOIN view_contacts c ON r.contact_id = c._id",
		// Groups with the number of contacts that are members
		"CREATE VIEW view_groups_summary AS SELECT g.*, (SELECT COUNT(DISTINCT mr.contact_id)"
				+ " FROM data md JOIN raw_contacts mr ON md.raw_contact_id = mr._id"
				+ " WHERE md.mimetype = '" + GroupMembership.CONTENT_ITEM_TYPE + "' AND md.data1 = g._id) AS summ_count"
				+ " FROM groups g",
	};

	private SQLiteOpenHelper mHelper;

	/**
	 * Registers this stand-in for com.android.contacts and CallLogStandIn for call_log with
	 * Robolectric, then fills them from DATA_FILE through the context's ContentResolver.
	 */
	public static void install(Context context) {
		Robolectric.buildContentProvider(ContactsStandIn.class).create(ContactsContract.AUTHORITY);
		Robolectric.buildContentProvider(CallLogStandIn.class).create(CallLog.AUTHORITY);
		try {
			fill(context.getContentResolver(), new File(System.getProperty("basedir", "."), DATA_FILE));
		} catch (Exception e) {
			throw new IllegalStateException("Cannot fill the stand-in providers from " + DATA_FILE, e);
		}
	}

	/**
	 * Inserts the file's groups, contacts and calls through the providers' URIs. A contact is
	 * {"raw_contact": {...}, "contact": {...}, "data": [{...}, ...]}: raw_contact values go to the
	 * new raw contact, data rows are inserted for it (a "group_title" stands for the data1 of a
	 * group membership), and contact values (starred, times_contacted, ...) update its contact.
	 * A call's "minutes_ago" becomes its date.
	 */
	public static void fill(ContentResolver resolver, File file) throws Exception {
		final JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		final JSONArray groups = root.optJSONArray("groups");
		for (int i = 0; groups != null && i < groups.length(); i++) {
			resolver.insert(ContactsContract.Groups.CONTENT_URI, toValues(groups.getJSONObject(i)));
		}
		final JSONArray contacts = root.optJSONArray("contacts");
		for (int i = 0; contacts != null && i < contacts.length(); i++) {
			final JSONObject contact = contacts.getJSONObject(i);
			final Uri rawUri = resolver.insert(ContactsContract.RawContacts.CONTENT_URI,
					toValues(contact.optJSONObject("raw_contact")));
			final long rawId = ContentUris.parseId(rawUri);
			final JSONArray data = contact.optJSONArray("data");
			for (int j = 0; data != null && j < data.length(); j++) {
				final ContentValues values = toValues(data.getJSONObject(j));
				values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
				if (values.containsKey("group_title")) {
					values.put(GroupMembership.GROUP_ROW_ID, groupId(resolver, values.getAsString("group_title")));
					values.remove("group_title");
				}
				resolver.insert(ContactsContract.Data.CONTENT_URI, values);
			}
			if (contact.has("contact")) {
				final Cursor c = resolver.query(rawUri, new String[] { ContactsContract.RawContacts.CONTACT_ID }, null, null, null);
				c.moveToFirst();
				final long contactId = c.getLong(0);
				c.close();
				resolver.update(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId),
						toValues(contact.getJSONObject("contact")), null, null);
			}
		}
		final JSONArray calls = root.optJSONArray("calls");
		for (int i = 0; calls != null && i < calls.length(); i++) {
			final ContentValues values = toValues(calls.getJSONObject(i));
			if (values.containsKey("minutes_ago")) {
				values.put(CallLog.Calls.DATE, System.currentTimeMillis() - values.getAsLong("minutes_ago") * 60000L);
				values.remove("minutes_ago");
			}
			resolver.insert(CallLog.Calls.CONTENT_URI, values);
		}
	}

	private static long groupId(ContentResolver resolver, String title) {
		final Cursor c = resolver.query(ContactsContract.Groups.CONTENT_URI, new String[] { ContactsContract.Groups._ID },
				ContactsContract.Groups.TITLE + "=?", new String[] { title }, null);
		try {
			if (!c.moveToFirst()) {
				throw new IllegalArgumentException("No group titled " + title);
			}
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	static ContentValues toValues(JSONObject object) throws Exception {
		final ContentValues values = new ContentValues();
		if (object == null) {
			return values;
		}
		for (Iterator<String> keys = object.keys(); keys.hasNext();) {
			final String key = keys.next();
			final Object value = object.get(key);
			if (value == JSONObject.NULL) {
				values.putNull(key);
			} else if (value instanceof Number) {
				values.put(key, ((Number) value).longValue());
			} else {
				values.put(key, value.toString());
			}
		}
		return values;
	}

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String sql : SCHEMA) {
					db.execSQL(sql);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (sMatcher.match(uri)) {
		case CONTACTS:
		case CONTACTS_FILTER:
		case CONTACTS_STREQUENT:
		case CONTACTS_FREQUENT:
		case CONTACTS_GROUP:
			return Contacts.CONTENT_TYPE;
		case CONTACTS_ID:
		case CONTACTS_LOOKUP:
		case CONTACTS_LOOKUP_ID:
			return Contacts.CONTENT_ITEM_TYPE;
		case RAW_CONTACTS:
			return ContactsContract.RawContacts.CONTENT_TYPE;
		case RAW_CONTACTS_ID:
			return ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
		case PHONES:
			return Phone.CONTENT_TYPE;
		case PHONES_ID:
			return Phone.CONTENT_ITEM_TYPE;
		case EMAILS:
			return Email.CONTENT_TYPE;
		case POSTALS:
			return StructuredPostal.CONTENT_TYPE;
		case GROUPS:
		case GROUPS_SUMMARY:
			return ContactsContract.Groups.CONTENT_TYPE;
		case GROUPS_ID:
			return ContactsContract.Groups.CONTENT_ITEM_TYPE;
		case DATA:
		case CONTACTS_ID_DATA:
			return ContactsContract.Data.CONTENT_TYPE;
		case DATA_ID:
		case CONTACTS_ID_PHOTO:
			return getMimetype(uri);
		default:
			return null;
		}
	}

	private String getMimetype(Uri uri) {
		final Cursor c = query(uri, new String[] { ContactsContract.Data.MIMETYPE }, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * What a URI stands for: the view or table it reads from, the table its rows are written to,
	 * and the condition (with its arguments) the URI itself adds to the caller's selection.
	 */
	private static final class Target {
		String view;
		String table;
		String where;
		String[] whereArgs = new String[0];

		Target(String view, String table) {
			this.view = view;
			this.table = table;
		}

		Target where(String condition, String... args) {
			where = condition;
			whereArgs = args;
			return this;
		}

		/** The URI's condition ANDed with the caller's selection; the URI's arguments come first. */
		String selection(String selection) {
			if (TextUtils.isEmpty(where)) {
				return selection;
			}
			return TextUtils.isEmpty(selection) ? where : "(" + where + ") AND (" + selection + ")";
		}

		String[] args(String[] selectionArgs) {
			if (selectionArgs == null || selectionArgs.length == 0) {
				return whereArgs.length == 0 ? selectionArgs : whereArgs;
			}
			final String[] all = new String[whereArgs.length + selectionArgs.length];
			System.arraycopy(whereArgs, 0, all, 0, whereArgs.length);
			System.arraycopy(selectionArgs, 0, all, whereArgs.length, selectionArgs.length);
			return all;
		}
	}

	private static Target target(Uri uri) {
		final int match = sMatcher.match(uri);
		switch (match) {
		case CONTACTS:
		case CONTACTS_DELETE_USAGE:
			return new Target("view_contacts", "contacts");
		case CONTACTS_ID:
			return new Target("view_contacts", "contacts").where("_id=?", uri.getLastPathSegment());
		case CONTACTS_LOOKUP:
		case CONTACTS_LOOKUP_ID:
			// The lookup key names the contact; the id that may follow it is only a hint.
			return new Target("view_contacts", "contacts").where("lookup=?", uri.getPathSegments().get(2));
		case CONTACTS_FILTER: {
			// Names that start with the filter or that have a word starting with it, ignoring case.
			final String filter = uri.getLastPathSegment().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
			return new Target("view_contacts", "contacts").where(
					"display_name LIKE ? ESCAPE '\\' OR display_name LIKE ? ESCAPE '\\'", filter + "%", "% " + filter + "%");
		}
		case CONTACTS_STREQUENT:
			// Here times_contacted and last_time_contacted keep whatever was written and drive the
			// strequent and frequent lists. From Android 10 the platform's provider always reports
			// 0 for both.
			return new Target("view_contacts", "contacts").where("starred=1 OR times_contacted>0");
		case CONTACTS_FREQUENT:
			return new Target("view_contacts", "contacts").where("times_contacted>0");
		case CONTACTS_GROUP:
			return new Target("view_contacts", "contacts").where("_id IN (SELECT r.contact_id FROM data d"
					+ " JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN groups g ON d.data1 = g._id"
					+ " WHERE d.mimetype = ? AND g.title = ? AND g.deleted = 0)",
					GroupMembership.CONTENT_ITEM_TYPE, uri.getLastPathSegment());
		case CONTACTS_ID_DATA:
			return new Target("view_data", "data").where("contact_id=?", uri.getPathSegments().get(1));
		case CONTACTS_ID_PHOTO:
			return new Target("view_data", "data").where("_id=(SELECT photo_id FROM contacts WHERE _id=?)",
					uri.getPathSegments().get(1));
		case RAW_CONTACTS:
			return new Target("raw_contacts", "raw_contacts");
		case RAW_CONTACTS_ID:
			return new Target("raw_contacts", "raw_contacts").where("_id=?", uri.getLastPathSegment());
		case DATA:
			return new Target("view_data", "data");
		case DATA_ID:
		case PHONES_ID:
			return new Target("view_data", "data").where("_id=?", uri.getLastPathSegment());
		case PHONES:
			return new Target("view_data", "data").where("mimetype=?", Phone.CONTENT_ITEM_TYPE);
		case EMAILS:
			return new Target("view_data", "data").where("mimetype=?", Email.CONTENT_ITEM_TYPE);
		case POSTALS:
			return new Target("view_data", "data").where("mimetype=?", StructuredPostal.CONTENT_ITEM_TYPE);
		case PHONE_LOOKUP: {
			// One row per phone whose number ends in the same last seven digits (after
			// normalising both), with PhoneLookup's column names. The _id is the contact's.
			final Target t = new Target("(SELECT contact_id AS _id, contact_id, display_name, display_name_alt,"
					+ " lookup, photo_id, custom_ringtone, send_to_voicemail, times_contacted, last_time_contacted,"
					+ " starred, in_visible_group, has_phone_number, _id AS data_id, data1 AS number,"
					+ " data2 AS type, data3 AS label, data4 AS normalized_number FROM view_data"
					+ " WHERE mimetype = ? AND substr(data4, -7) = ?)", null);
			t.whereArgs = new String[] { Phone.CONTENT_ITEM_TYPE, minMatch(uri.getLastPathSegment()) };
			return t;
		}
		case GROUPS:
			return new Target("groups", "groups");
		case GROUPS_ID:
			return new Target("groups", "groups").where("_id=?", uri.getLastPathSegment());
		case GROUPS_SUMMARY:
			return new Target("view_groups_summary", "groups");
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static String minMatch(String number) {
		final String normalized = PhoneNumberUtils.normalizeNumber(number);
		return normalized.length() > 7 ? normalized.substring(normalized.length() - 7) : normalized;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// No READ_CONTACTS or WRITE_CONTACTS check is made in any method here. The platform's
		// contacts provider refuses callers that lack them.
		final Target t = target(uri);
		if (TextUtils.isEmpty(sortOrder) && sMatcher.match(uri) == CONTACTS_STREQUENT) {
			// starred contacts by name first, then the frequent ones, most contacted first
			sortOrder = "starred DESC, CASE WHEN starred = 1 THEN 0 ELSE times_contacted END DESC,"
					+ " display_name COLLATE LOCALIZED ASC";
		} else if (TextUtils.isEmpty(sortOrder) && sMatcher.match(uri) == CONTACTS_FREQUENT) {
			sortOrder = "times_contacted DESC, display_name COLLATE LOCALIZED ASC";
		}
		final Cursor c = mHelper.getReadableDatabase().query(t.view, projection, t.selection(selection),
				t.args(selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final SQLiteDatabase db = mHelper.getWritableDatabase();
		final Uri result;
		db.beginTransaction();
		try {
			switch (sMatcher.match(uri)) {
			case RAW_CONTACTS: {
				final long rawId = db.insertOrThrow("raw_contacts", "account_name", values);
				if (values.getAsLong(ContactsContract.RawContacts.CONTACT_ID) == null) {
					// each new raw contact is a contact of its own
					final ContentValues contact = new ContentValues();
					// The platform's provider may join a new raw contact to an existing contact
					// whose name matches. Here contacts are never merged.
					contact.put("name_raw_contact_id", rawId);
					// The lookup key is "r" followed by the raw contact's id. The platform's
					// provider builds its own opaque keys, so keys from one are not valid in the
					// other.
					contact.put("lookup", "r" + rawId);
					final ContentValues link = new ContentValues();
					link.put("contact_id", db.insertOrThrow("contacts", null, contact));
					db.update("raw_contacts", link, "_id=?", new String[] { String.valueOf(rawId) });
				}
				updateNames(db, rawId);
				result = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId);
				break;
			}
			case DATA: {
				final long dataId = db.insertOrThrow("data", null, values);
				normalizeNumber(db, dataId);
				updateNames(db, values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
				result = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId);
				break;
			}
			case GROUPS:
				result = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, db.insertOrThrow("groups", "title", values));
				break;
			default:
				throw new UnsupportedOperationException("Cannot insert into " + uri);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		notifyChange(uri);
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final Target t = target(uri);
		if (t.table == null) {
			throw new UnsupportedOperationException("Cannot update " + uri);
		}
		final SQLiteDatabase db = mHelper.getWritableDatabase();
		int count = 0;
		db.beginTransaction();
		try {
			for (long id : ids(db, t, selection, selectionArgs)) {
				count += db.update(t.table, values, "_id=?", new String[] { String.valueOf(id) });
				if ("data".equals(t.table)) {
					normalizeNumber(db, id);
					updateNames(db, rawContactOfData(db, id));
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = mHelper.getWritableDatabase();
		int count = 0;
		db.beginTransaction();
		try {
			if (sMatcher.match(uri) == CONTACTS_DELETE_USAGE) {
				// forgets how often and when every contact was contacted
				final ContentValues values = new ContentValues();
				values.put("times_contacted", 0);
				values.putNull("last_time_contacted");
				count = db.update("contacts", values, "times_contacted > 0 OR last_time_contacted > 0", null);
			} else {
				final Target t = target(uri);
				if (t.table == null) {
					throw new UnsupportedOperationException("Cannot delete " + uri);
				}
				for (long id : ids(db, t, selection, selectionArgs)) {
					final String[] arg = new String[] { String.valueOf(id) };
					// Rows are removed at once here. The platform's provider instead sets
					// deleted=1 on raw contacts that belong to a sync account and leaves their
					// removal to that account's sync adapter, unless the sync adapter itself is
					// calling.
					if ("contacts".equals(t.table)) {
						db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id=?)", arg);
						db.delete("raw_contacts", "contact_id=?", arg);
						count += db.delete("contacts", "_id=?", arg);
					} else if ("raw_contacts".equals(t.table)) {
						final long contactId = contactOfRaw(db, id);
						db.delete("data", "raw_contact_id=?", arg);
						count += db.delete("raw_contacts", "_id=?", arg);
						updateContact(db, contactId);
					} else if ("data".equals(t.table)) {
						final long rawId = rawContactOfData(db, id);
						count += db.delete("data", "_id=?", arg);
						updateNames(db, rawId);
					} else {
						// a deleted group is kept, marked deleted, and loses its members
						final ContentValues deleted = new ContentValues();
						deleted.put(ContactsContract.Groups.DELETED, 1);
						count += db.update("groups", deleted, "_id=?", arg);
						db.delete("data", "mimetype=? AND data1=?", new String[] { GroupMembership.CONTENT_ITEM_TYPE, arg[0] });
					}
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	/** The ids of the rows of the URI's view that the selection picks. */
	private static long[] ids(SQLiteDatabase db, Target t, String selection, String[] selectionArgs) {
		final Cursor c = db.query(t.view, new String[] { "_id" }, t.selection(selection), t.args(selectionArgs),
				null, null, null);
		try {
			final long[] ids = new long[c.getCount()];
			for (int i = 0; c.moveToNext(); i++) {
				ids[i] = c.getLong(0);
			}
			return ids;
		} finally {
			c.close();
		}
	}

	/** A phone row keeps its number normalised in data4, which phone_lookup matches on. */
	private static void normalizeNumber(SQLiteDatabase db, long dataId) {
		final String[] arg = new String[] { String.valueOf(dataId) };
		final Cursor c = db.rawQuery("SELECT data1 FROM data WHERE _id=? AND mimetype='" + Phone.CONTENT_ITEM_TYPE + "'", arg);
		try {
			if (c.moveToFirst() && !c.isNull(0)) {
				final ContentValues values = new ContentValues();
				// This stores PhoneNumberUtils.normalizeNumber's digits-and-plus form. The
				// platform's provider fills normalized_number with an E.164 number formatted for
				// the current country.
				values.put(Phone.NORMALIZED_NUMBER, PhoneNumberUtils.normalizeNumber(c.getString(0)));
				db.update("data", values, "_id=?", arg);
			}
		} finally {
			c.close();
		}
	}

	private static long rawContactOfData(SQLiteDatabase db, long dataId) {
		return longForQuery(db, "SELECT raw_contact_id FROM data WHERE _id=?", dataId);
	}

	private static long contactOfRaw(SQLiteDatabase db, long rawId) {
		return longForQuery(db, "SELECT contact_id FROM raw_contacts WHERE _id=?", rawId);
	}

	private static long longForQuery(SQLiteDatabase db, String sql, long arg) {
		final Cursor c = db.rawQuery(sql, new String[] { String.valueOf(arg) });
		try {
			return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	/**
	 * Works out a raw contact's display names, phonetic name and sort keys from its data rows:
	 * the structured name (its display name, else prefix, given, middle, family and suffix names),
	 * else its nickname, company, first phone number or first email address. Then updates its
	 * contact.
	 */
	private static void updateNames(SQLiteDatabase db, long rawId) {
		String displayName = null;
		String displayNameAlt = null;
		String phoneticName = null;
		final String[] arg = new String[] { String.valueOf(rawId) };
		Cursor c = db.rawQuery("SELECT data1, data4, data2, data5, data3, data6, data7, data8, data9 FROM data"
				+ " WHERE raw_contact_id=? AND mimetype='" + StructuredName.CONTENT_ITEM_TYPE + "' ORDER BY _id LIMIT 1", arg);
		try {
			if (c.moveToFirst()) {
				final String given = join(c.getString(2), c.getString(3));
				final String family = c.getString(4);
				displayName = !TextUtils.isEmpty(c.getString(0)) ? c.getString(0)
						: join(c.getString(1), given, family, c.getString(5));
				displayNameAlt = !TextUtils.isEmpty(family) && !TextUtils.isEmpty(given) ? family + ", " + given : displayName;
				phoneticName = join(c.getString(6), c.getString(7), c.getString(8));
			}
		} finally {
			c.close();
		}
		final String[] fallbacks = { Nickname.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE,
				Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE };
		for (int i = 0; TextUtils.isEmpty(displayName) && i < fallbacks.length; i++) {
			c = db.rawQuery("SELECT data1 FROM data WHERE raw_contact_id=? AND mimetype=? AND data1 <> ''"
					+ " ORDER BY _id LIMIT 1", new String[] { arg[0], fallbacks[i] });
			try {
				displayName = displayNameAlt = c.moveToFirst() ? c.getString(0) : null;
			} finally {
				c.close();
			}
		}
		final ContentValues values = new ContentValues();
		values.put("display_name", displayName);
		values.put("display_name_alt", displayNameAlt);
		values.put("phonetic_name", TextUtils.isEmpty(phoneticName) ? null : phoneticName);
		// The sort keys here are plain copies of the display names. The platform's provider
		// derives them with locale rules and uses phonetic names where a contact has them.
		values.put("sort_key", displayName);
		values.put("sort_key_alt", displayNameAlt);
		db.update("raw_contacts", values, "_id=?", arg);
		updateContact(db, contactOfRaw(db, rawId));
	}

	/**
	 * Points a contact at its first raw contact for its name and at its first photo, or deletes
	 * it when no raw contact is left.
	 */
	private static void updateContact(SQLiteDatabase db, long contactId) {
		final String[] arg = new String[] { String.valueOf(contactId) };
		if (longForQuery(db, "SELECT COUNT(*) FROM raw_contacts WHERE contact_id=?", contactId) == 0) {
			db.delete("contacts", "_id=?", arg);
			return;
		}
		db.execSQL("UPDATE contacts SET name_raw_contact_id = (SELECT MIN(_id) FROM raw_contacts WHERE contact_id = contacts._id),"
				+ " photo_id = (SELECT MIN(d._id) FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
				+ " WHERE r.contact_id = contacts._id AND d.mimetype = '" + Photo.CONTENT_ITEM_TYPE + "' AND d.data15 IS NOT NULL)"
				+ " WHERE _id=?", arg);
	}

	private static String join(String... parts) {
		final StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (!TextUtils.isEmpty(part)) {
				sb.append(sb.length() > 0 ? " " : "").append(part);
			}
		}
		return sb.toString();
	}

	/**
	 * Tells observers of the URI and of Contacts.CONTENT_URI: any change can change the contacts
	 * list. (The real provider notifies the authority URI, which on a device also reaches
	 * observers of the URIs below it; Robolectric passes a change only up the path, not down.)
	 */
	private void notifyChange(Uri uri) {
		final ContentResolver resolver = getContext().getContentResolver();
		resolver.notifyChange(uri, null);
		if (!uri.toString().startsWith(Contacts.CONTENT_URI.toString())) {
			resolver.notifyChange(Contacts.CONTENT_URI, null);
		}
	}
}
