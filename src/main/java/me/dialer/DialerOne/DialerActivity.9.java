package me.dialer.DialerOne;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.Contacts;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;
import me.dialer.DialerOne.mergecur.MergeAdapter;
import me.dialer.DialerOne.prefs.Prefs;
import me.dialer.DialerOne.speeddial.SpeedDialSetActivity;
import me.dialer.DialerOne.utils.ContactsUtils;
import me.dialer.DialerOne.utils.Debug;
import me.dialer.DialerOne.utils.Utils;
import me.dialer.DialerOne.vc.AutoResizeEditText;
import me.dialer.DialerOne.vc.FixedListView;

public class DialerActivity extends BaseActivity  implements
		AdapterView.OnItemClickListener, View.OnCreateContextMenuListener,
		View.OnClickListener, View.OnLongClickListener, View.OnKeyListener {

	private ClipboardManager mClipboard;

	private Context mContext;
	
	private SharedPreferences sp;
	
	private boolean mItemClicked = false;
	
	private MergeAdapter mAdapter;
	
	private Prefs mPrefs;
	
	private FixedListView mList;

	private AutoResizeEditText dialText;
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		if(v.getId() == R.id.btnDial) {
			menu.add(0, 41, 0, R.string.menu_send_sms);
			menu.add(0, 39, 0, R.string.menu_skype_out);
			menu.add(0, 40, 0, R.string.menu_add_prefix);
		} else {
			// While the adapter is loading, list positions may not map to a cursor row, so no row
			// menu is built.
			if (!mAdapter.isLoading()) {
				AdapterView.AdapterContextMenuInfo info;
				try {
					info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				} catch (ClassCastException e) {
					return;
				}

				if (info.position != AdapterView.INVALID_POSITION) {
					Cursor cursor = (Cursor) mList
							.getAdapter().getItem(
									info.position);
					if (cursor != null) {
						int mode = getMode(info.position);
						// Mode -1 means the position maps to no section, and such rows get no menu
						// at all.
						if (mode != -1) {
							String headerTitle = "";
							if (!cursor.isNull(getNameColumnIndex(mode)))
								headerTitle = cursor.getString(getNameColumnIndex(mode));
							else if (!cursor.isNull(getNumberColumnIndex(mode))) {
								headerTitle = cursor.getString(getNumberColumnIndex(mode));
								// "-1" is the call-log placeholder for a number that cannot be
								// shown. It is displayed as the unknown name instead.
								if ("-1".equals(headerTitle))
									headerTitle = getApp().UNKNOWN_NAME;
							}
							
							menu.setHeaderTitle(headerTitle);
							
							switch (mode) {
							case 10:
							case 20:
							case 30:
							case 35:
							case 40:
							case 41:
								menu.add(0, 24, 0, R.string.menu_open);
								menu.add(0, 27, 0, R.string.menu_send_sms);
								menu.add(0, 21, 0, R.string.add_event_in_cal);
								menu.add(0, 29, 0, R.string.msg_send_contact);
								menu.add(0, 28, 0, R.string.menu_share);
								menu.add(0, 30, 0,	R.string.copy_to_clipboard);
								menu.add(0, 20, 0, R.string.menu_speeddial);
								boolean isStarred = isStarred(cursor, mode);
								menu.add(0, 33, 0, isStarred ?
										R.string.menu_remove_from_fav : R.string.menu_add_to_fav);
								break;
								
							// Call-log rows keep the name in column 5 and the number in column 1.
							// "-1" and "-2" numbers get no create, web-search, SMS, copy or
							// edit-before-call items.
							case 50:
								boolean addSpeedDial = false;
								boolean isUnknownNumber = false;
								menu.add(0, 31, 0, R.string.menu_open_calls);
									
								final String name = cursor.getString(5);
								if (!cursor.isNull(5) && !TextUtils.isEmpty(name)) {
									menu.add(0, 24, 0, R.string.menu_open);
									addSpeedDial = true;
								} else if (!cursor.isNull(1)) {
									String phoneNumber = cursor.getString(1);
									if ("-1".equals(phoneNumber) || "-2".equals(phoneNumber) )
										isUnknownNumber = true;
									else {
										menu.add(0, 22, 0, R.string.menu_create_add);
										menu.add(0, 37, 0, R.string.menu_web_search);
									}
								}
								
								menu.add(0, 21, 0, R.string.add_event_in_cal);
								if(!isUnknownNumber)
									menu.add(0, 27, 0, R.string.menu_send_sms);

								// Send-contact is offered only when a named contact was found,
								// that is, when "open" was added.
								if (menu.findItem(24) != null)
									menu.add(0, 29, 0, R.string.msg_send_contact);

								if (!isUnknownNumber) {
									menu.add(0, 30, 0,
											R.string.copy_to_clipboard);

									menu.add(0, 23, 0,
											R.string.menu_edt_before_call);
								}

								menu.add(0, 25, 0,
										R.string.menu_remove_from_call_log);
								menu.add(0, 26, 0,
										R.string.menu_remove_persons_calls);

								if (addSpeedDial)
									menu.add(0, 20, 0,
											R.string.menu_speeddial);
								break;
								
							default:
								break;
							}

							menu.add(0, 32, 0, R.string.pref_dtmf_play);
							
							if(Utils.isViberInstalled(mContext))
								menu.add(0, 36, 0, R.string.menu_call_viber);
							if(Utils.isSkypeInstalled(mContext))
								menu.add(0, 38, 0, R.string.menu_skype_out);
							
							// Removing from frequents applies to mode 30 rows and to unstarred
							// mode 35 rows.
							if( (35 == mode && !isStarred(cursor, mode)) || 
									(30 == mode) )
								menu.add(0, 34, 0, R.string.pref_remove_from_freq);
							if( (35 == mode && !isStarred(cursor, mode)) || 
									(30 == mode) )
								menu.add(0, 35, 0, R.string.pref_remove_all_from_freq);
						}
					}
				}
			}
		}
	}

	/**
	 * Items 39 to 41 come from the dial button and act on the typed text. All other items resolve
	 * the long-pressed list row and its mode.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		
		switch(item.getItemId()) {
		case 39:
			Utils.callViaSkype(mContext, dialText.getText().toString());
			break;

		case 40:
			String prefix = sp.getString("phone_prefix_str_pref", "");
			if(!TextUtils.isEmpty(prefix)) {
				Editable edt = dialText.getEditableText();
				String oldTxt = edt.toString();
				edt.clear();
				// The prefix goes in front of the existing text, so "+49" and "123" give "+49123".
				edt.append(prefix).append(oldTxt);
				dialText.resizeText();
			} else
				Toast.makeText(mContext, "Dial prefix not found", Toast.LENGTH_SHORT).show();
			break;
			
		case 41:
			doSms(dialText.getText().toString());
			break;

		default:
			// Returns false while loading, because the row under the menu may no longer be valid.
			if (mAdapter.isLoading()) {
				return false;
			}

			try {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				final Cursor cursor = (Cursor) mList.getAdapter().getItem(info.position);
				int mode = getMode(info.position);

				switch (item.getItemId()) {
				case 20:
					Intent intentSpeedDial = new Intent(mContext, SpeedDialSetActivity.class);
					
					long contactID = 0;
					
					// Call-log rows have no contact-id column, so the id is looked up by phone
					// number.
					if(mode == 50) {
						String phoneNumber = cursor.getString(1);
						contactID = ContactsUtils.getPersonIdByPhoneNumber(
								getContentResolver(), phoneNumber);
					} else {
						int columnIndex = getContactIdColumnIndex(mode);
						if(columnIndex != -1)
							contactID = cursor.getLong(columnIndex);
					}

					// An id of 0 or less means no contact matched, and no speed-dial screen opens.
					if (contactID > 0) {
						intentSpeedDial.putExtra("contactName", cursor.getString(getNameColumnIndex(mode)));
						intentSpeedDial.putExtra("contactID", contactID);
						startActivity(intentSpeedDial);
					}

					return true;
					
				case 36:
					try {
						callOrSmsContact(cursor, info.position, false, false, true,
								false, false, false);
					} catch (Exception ex) {
						Debug.err("Error in ContextMenuCallViaViber.", ex);
					}
					return true;
					
				case 38:
					callOrSmsContact(cursor, info.position, false, false, false,
							false, true, false);
					
					return true;
					
				case 37:
					String web_search_url = sp.getString("web_search_number_pref", "http://google.com/#hl=en&q=");
					// A scheme is added when the stored URL lacks one. The raw number is appended
					// without encoding.
					if(!web_search_url.startsWith("https://") && !web_search_url.startsWith("http://")) {
						web_search_url = "http://" + web_search_url;
					}
					web_search_url = web_search_url + cursor.getString(1);
					
					Intent intentWebSearch = new Intent(Intent.ACTION_VIEW);
					intentWebSearch.setData(Uri.parse(web_search_url));
					startActivity(intentWebSearch);
					
					return true;

				case 21:
					String contactName = "";
					String primaryNumber = "";
					String eventLocation = "";

					if(!cursor.isNull(getNameColumnIndex(getMode(info.position)))) {
						contactName = cursor.getString(getNameColumnIndex(getMode(cursor)));
						
						if(getMode(info.position) == 50) {
							if(!cursor.isNull(getNumberColumnIndex(mode)) ) 
								primaryNumber = cursor.getString(getNumberColumnIndex(mode));
							long personId = ContactsUtils.getPersonIdByPhoneNumber(getContentResolver(), 
									primaryNumber);
							eventLocation = ContactsUtils.getFirstAddressByContactID(getContentResolver(), personId);
						} else {
							primaryNumber = ContactsUtils.getPrimaryNumberByContactName(getContentResolver(), contactName);
							long personId = cursor.getLong(getContactIdColumnIndex(mode));
							eventLocation = ContactsUtils.getFirstAddressByContactID(getContentResolver(), personId);
						}
					} else if(getMode(info.position) == 50) {
						if(!cursor.isNull(getNumberColumnIndex(mode)) ) 
							primaryNumber = cursor.getString(getNumberColumnIndex(mode));
						
						if(!"-2".equals(primaryNumber) && !"-1".equals(primaryNumber))
							contactName = primaryNumber;
					}
						
					String label = ""; 
					String event_with_str_pref = sp.getString("event_with_str_pref", getString(R.string.event_with));
					// A "%s" is appended when the preference has none, so the name always gets a
					// slot. For example, "Meeting with" becomes "Meeting with%s", which formats to
					// "Meeting withX" with no space. The finally falls back to the preference, a
					// space and the name when the formatted label lacks the name.
					try {
						if(!event_with_str_pref.contains("%s"))
							event_with_str_pref += "%s";
						
						label = String.format(event_with_str_pref, contactName);
					} finally {
						if(!label.contains(contactName))
							label = event_with_str_pref + " " + contactName;
					}

					Intent intetnAddEventToCalendar = new Intent(Intent.ACTION_EDIT);
					intetnAddEventToCalendar.setType("vnd.android.cursor.item/event");
					intetnAddEventToCalendar.putExtra("title", label);
					intetnAddEventToCalendar.putExtra("description", primaryNumber);
					intetnAddEventToCalendar.putExtra("eventLocation", eventLocation);
					
					// The event starts one hour after now (3,600,000 ms) and ends one hour after
					// that (7,200,000 ms).
					intetnAddEventToCalendar.putExtra("beginTime", System.currentTimeMillis() + 1000 * 60 * 60 * 1);
					intetnAddEventToCalendar.putExtra("endTime", System.currentTimeMillis() + 1000 * 60 * 60 * 2);
					
					intetnAddEventToCalendar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intetnAddEventToCalendar);

					return true;

				case 22:
					String number = cursor.getString(1);
					
					ContactsUtils.createAddContact(mContext, number);
					
					return true;

				case 23:
					String phoneNumber = cursor.getString(1);
					if(!TextUtils.isEmpty(phoneNumber)) {
						Uri uri = Uri.fromParts("tel", phoneNumber, null);
						Intent dialIntent = new Intent(Intent.ACTION_DIAL, uri);
						startActivity(dialIntent);
					}
					
					return true;

				case 24:
					long personId;
					
					if(getMode(info.position) == 50) {
						phoneNumber = cursor.getString(1);
						personId  = ContactsUtils.getPersonIdByPhoneNumber(
								getContentResolver(), phoneNumber);
					} else {
						personId = cursor.getLong(getContactIdColumnIndex(
								getMode(info.position)));
					}

					mItemClicked = true;
					Intent intent = new Intent(Intent.ACTION_VIEW,
							ContentUris.withAppendedId(Contacts.CONTENT_URI,
									personId));
					startActivity(intent);
					
					return true;

				case 25:
					// For call-log rows, column 0 holds the call's _ID.
					long callID = cursor.getLong(0);
					getContentResolver().delete(CallLog.Calls.CONTENT_URI,
							Calls._ID + "=?",
							new String[] {String.valueOf(callID)});

					startQuery();
					return true;
					
				case 26:
					final String number1 = cursor.getString(1);
					new AlertDialog.Builder(this)
							.setTitle(R.string.msg_confirmation)
							.setMessage(R.string.menu_remove_persons_calls)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// A row keeps its number as the key only if it has a
											// name or a real number. Nameless rows whose number is
											// the "-1" or "-2" placeholder are deleted only where
											// NAME is null. This keeps the delete from reaching
											// every call that shares the same placeholder.
											if (!cursor.isNull(5) || ( !"-1".equals(number1) && !"-2".equals(number1) ) ) {
												int rows = getContentResolver()
														.delete(CallLog.Calls.CONTENT_URI,
																CallLog.Calls.NUMBER + "=?",
																new String[] {number1});
												Toast.makeText(mContext, rows + " row(s) deleted.", Toast.LENGTH_SHORT).show();
											} else {
												int rows = getContentResolver()
														.delete(CallLog.Calls.CONTENT_URI,
																CallLog.Calls.NAME + " is null AND " +
																CallLog.Calls.NUMBER + "=?",
																new String[] {number1});
												Toast.makeText(mContext, rows + " row(s) deleted.", Toast.LENGTH_SHORT).show();
											}
											
											startQuery();
										}
									})
							.setNegativeButton(android.R.string.cancel, null)
							.show();
					return true;

				case 27:
					// Only modes 40 and 50 have a number column here. All other modes go through
					// callOrSmsContact.
					if(getMode(info.position) != 50 && getMode(info.position) != 40 ) {
						callOrSmsContact(cursor, info.position, true, false, false, false, false, false);
						return true;
					}
					
					try {
						String number2 = cursor.getString(getNumberColumnIndex(getMode(info.position)));
						if (!TextUtils.isEmpty(number2)) {
							Intent intentSMS = new Intent(Intent.ACTION_SENDTO, Uri
									.fromParts("sms", number2, null));
							intentSMS.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intentSMS);
						}

					} catch (Exception ex) {
						Debug.err("error in ContextMenuSMS. ", ex);
					}

					return true;
					
				case 28:
					String lookupKey = cursor.getString(getLookupColumnIndex(getMode(info.position)));
					Uri shareUri = Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI, lookupKey);
			        Intent intentShareContact = new Intent(Intent.ACTION_SEND);
			        intentShareContact.setType(Contacts.CONTENT_VCARD_TYPE);
			        intentShareContact.putExtra(Intent.EXTRA_STREAM, shareUri);
			        CharSequence chooseTitle = getText(R.string.share_via);
			        Intent chooseIntent = Intent.createChooser(intentShareContact, chooseTitle);
			        try {
			            startActivity(chooseIntent);
			        } catch (ActivityNotFoundException ex) {
			            Toast.makeText(this, R.string.share_error, Toast.LENGTH_SHORT).show();
			        }

					return true;

				case 29:
					long contactID1;
					int columnIndex = getContactIdColumnIndex(getMode(info.position));
					
					if(columnIndex == -1) {
						phoneNumber = cursor.getString(1);
						contactID1  = ContactsUtils.getPersonIdByPhoneNumber(
								getContentResolver(), phoneNumber);
					} else
						contactID1 = cursor.getLong(columnIndex);
					
					Intent intentSend = new Intent(Intent.ACTION_SEND);
					intentSend.setType("text/plain");
					intentSend.putExtra(Intent.EXTRA_TEXT, ContactsUtils.getContactInfo(mContext,
							cursor.getString(getNameColumnIndex(getMode(info.position))),
							contactID1));

					intentSend.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intentSend);

					return true;
					
				case 30:
					// Modes 40, 41 and 50 copy the number column directly. Other modes go through
					// callOrSmsContact.
					if (getMode(info.position) != 50 && getMode(info.position) != 40 && 
							getMode(info.position) != 41) {
						callOrSmsContact(cursor, info.position, false, false, false, true, false, false);
						return true;
					}

					try {
						String number3 = cursor.getString(getNumberColumnIndex(getMode(info.position)));
						if (!TextUtils.isEmpty(number3))
							mClipboard.setText(number3);
					} catch (Exception ex) {
						Debug.err("error in ContextMenuCopyToClipboard. ", ex);
					}

					return true;

				case 32:
					if(getMode(info.position) != 50 && getMode(info.position) != 40) {
						callOrSmsContact(cursor, info.position, false, true, false, false, false, false);
					} else {
						String phoneNumber4 = cursor.getString(getNumberColumnIndex(getMode(info.position)));
						// Placeholder numbers are not played as tones.
						if(!"-2".equals(phoneNumber4) && !"-1".equals(phoneNumber4))
							playDTMF(phoneNumber4);
					}
					return true;
					
				case 33:
					boolean isStarred = isStarred(cursor, mode);
					
					ContentValues values = new ContentValues(1);
					// Flips the starred flag: starred becomes 0, otherwise 1.
					values.put(Contacts.STARRED, isStarred ? 0 :1);
					getContentResolver().update(getContactUri(info.position),
							values, null, null);
					
					return true;
					
				case 31:
					mItemClicked = true;
					intent = new Intent(mContext, CallDetailActivity.class);
					intent.putExtra("contactName", cursor.getString(5));
					intent.putExtra("contactNumber", cursor.getString(1));
					startActivity(intent);
					
					return true;
					
				// This is the only case that breaks out of the inner switch. Every other case
				// returns, so only item 34 reaches the call-counter reset after the switch.
				case 34:
					// reset the contact's call counter below
					break;
					
				case 35:
					new AlertDialog.Builder(this)
							.setTitle(R.string.msg_confirmation)
							.setMessage(R.string.msg_clear_freq_list)
							.setPositiveButton(R.string.Yes,
									new DialogInterface.OnClickListener() {
									   @Override
									   public void onClick(DialogInterface dialog, int whichButton) {
										  deleteFrequentlyList();
										  startQuery();
									   }
									}).setNegativeButton(R.string.No, null).show();
					return true;
					
				default:
					return super.onContextItemSelected(item);
				}

				// Sets TIMES_CONTACTED to 0 for the row's contact id, which removes that contact
				// from frequently-contacted ordering. Item 34 is offered only for modes 30 and 35,
				// and both keep the id in column 0.
				long contactID = cursor.getLong(getContactIdColumnIndex(mode));
				ContentValues values = new ContentValues(1);
				values.put(Contacts.TIMES_CONTACTED, 0);
				getContentResolver().update(Contacts.CONTENT_URI, values,
						Contacts._ID + "=?",
						new String[] {String.valueOf(contactID)});

			}catch (Exception e) {
				Debug.err("Exception while onContextItemSelected().", e);
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Modes 40 and 41 keep the display name in column 6, or in column 10 under the alternative
	 * sort order. All other modes use column 1, or column 8 under the alternative order.
	 */
	private int getSummaryDisplayNameColumnIndex(int mode) {
		int columnIndex = 1;
		
		switch (mode) {
		case 40:
		case 41:	
			if (mPrefs.isSortOrderAlternative())
				columnIndex = 10;
			else 
				columnIndex = 6;
			break;
		default:
			if (mPrefs.isSortOrderAlternative())
				columnIndex = 8;
			else 
				columnIndex = 1;
			break;
		}
		
		return columnIndex;
	}
	
	/**
	 * Mode 50 keeps the name in column 5 and mode 80 in column 2. Other modes depend on the
	 * sort-order preference.
	 */
	private int getNameColumnIndex(int mode) {
		int columnIndex = 1;
		
		switch (mode) {
		case 50:
			columnIndex = 5;
			break;
			
		case 80:
			columnIndex = 2;
			break;
			
		default:
			columnIndex = getSummaryDisplayNameColumnIndex(mode);
			break;
		}
		
		return columnIndex;
	}
	
	/**
	 * Returns -1 when the mode has no contact-id column, as with call-log mode 50. Callers must
	 * check for -1 before reading.
	 */
	private int getContactIdColumnIndex(int mode) {
		int columnIndex = -1;
		
		switch (mode) {
		case 10:
		case 20:
		case 30:
		case 35:
		case 60:
			columnIndex = 0;
			break;
		case 40:
		case 41:	
			columnIndex = 8;
			break;
		case 80:
			columnIndex = 0;
			break;
		case 100:
			columnIndex = 0;
			break;
		default:
			columnIndex = -1;
			break;
		}
		
		return columnIndex;
	}
	
	/**
	 * Only modes 40, 41 and 50 carry a number column. Every other mode returns -1.
	 */
	private int getNumberColumnIndex(int mode) {
		int columnIndex = -1;
		
		switch (mode) {
		case 50:
			columnIndex = 1;
			break;
		case 40:
		case 41:
			columnIndex = 3;
			break;

		default:
			columnIndex = -1;
			break;
		}
		
		return columnIndex;
	}
}
