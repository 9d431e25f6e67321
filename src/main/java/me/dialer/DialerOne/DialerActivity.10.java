package me.dialer.DialerOne;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.ToneGenerator;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;
import me.dialer.DialerOne.mergecur.MergeAdapter;
import me.dialer.DialerOne.prefs.Prefs;
import me.dialer.DialerOne.theme.ThemeConfig;
import me.dialer.DialerOne.utils.Constants;
import me.dialer.DialerOne.utils.ContactsUtils;
import me.dialer.DialerOne.utils.Debug;
import me.dialer.DialerOne.utils.T9Utils;
import me.dialer.DialerOne.utils.Utils;
import me.dialer.DialerOne.vc.AutoResizeEditText;

/**
 * Several ContactItemListAdapter sources are combined in one MergeAdapter, and each adapter's
 * cursor identifies which source a row came from. mCurrentListPosition is -1 when no list row is
 * selected.
 */
public class DialerActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnCreateContextMenuListener, View.OnClickListener,
		View.OnLongClickListener, View.OnKeyListener {

	private ContactItemListAdapter mPhonesAdapter;
	private ContactItemListAdapter mYandexAdapter;
	private ContactItemListAdapter mContactsAdapter;
	private ContactItemListAdapter mCallsAdapter;
	private ContactItemListAdapter mPhoneticAdapter;
	private ContactItemListAdapter mFavsAdapter;
	private ContactItemListAdapter mFreqAdapter;

	private AutoResizeEditText dialText;
	private Button btnToggleKeypad;

	private MergeAdapter mAdapter;

	private int mMode;
	private boolean mNoDataFound = false;
	private boolean mNoDataPhonesFound = false;
	private boolean mNoDataCallsFound = false;
	private boolean mNoDataQueryFound = false;
	private boolean mNoDataYandexFound = false;
	private boolean mNoPhoneticNameFound = false;

	private int mCurrentListPosition = -1;

	/**
	 * Column positions differ by mode because each source's cursor has its own projection. Unknown
	 * modes give -1, which callers must not pass to a cursor.
	 */
	private int getLookupColumnIndex(int mode) {
		switch (mode) {
		case 10:
		case 20:
		case 30:
		case 35:
		case 60:
			return 7;
		case 40:
		case 41:
			return 7;
		case 100:
			return 1;
		default:
			return -1;
		}
	}

	private int getStarredColumnIndex(int mode) {
		switch (mode) {
		case 10:
		case 20:
		case 30:
		case 35:
		case 60:
			return 2;
		case 40:
		case 41:
			return 9;
		case 100:
			return 2;
		default:
			return -1;
		}
	}

	/**
	 * An unknown mode gives column -1 and the cursor read throws, so the catch turns both that and
	 * any other read failure into "not starred".
	 */
	private boolean isStarred(Cursor cursor, int mode) {
		try {
			return cursor.getInt(getStarredColumnIndex(mode)) == 1;
		} catch (Exception ex) {
			return false;
		}
	}

	private boolean isDigitsEmpty() {
		return dialText.getText().length() == 0;
	}

	private boolean isSearchFilterEmpty() {
		return TextUtils.isEmpty(mSearchFilter);
	}

	/**
	 * The toggle button's visibility records the keypad state. The keypad is only hidden when the
	 * button is not already shown, so repeated calls are ignored.
	 */
	private void hideDialpad(boolean withAnimate) {
		if (btnToggleKeypad.getVisibility() != View.VISIBLE) {
			btnToggleKeypad.setVisibility(View.VISIBLE);
			if (withAnimate) {
				// The keypad is set GONE only when the slide ends, so it stays visible while it
				// moves down by its own measured height over 300 ms.
				ViewPropertyAnimator.animate(keypadView).translationY(keypadView.getMeasuredHeight()).setDuration(300)
						.setListener(new AnimatorListenerAdapter() {

							@Override
							public void onAnimationStart(Animator animation) {
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								keypadView.setVisibility(View.GONE);
							}
						});
			} else {
				keypadView.setVisibility(View.GONE);
			}
		}
	}

	private void showDialpad() {
		if (btnToggleKeypad.getVisibility() == View.VISIBLE) {
			// The keypad is made VISIBLE when the animation starts, so it can be seen as it slides
			// back to translation 0.
			ViewPropertyAnimator.animate(keypadView).translationY(0).setDuration(300)

			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					keypadView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
				}
			});
			btnToggleKeypad.setVisibility(View.GONE);
		}
	}

	/**
	 * The view tag is either a raw number (String) or a CursorState row. The prefix is added only
	 * to calls, never to SMS.
	 */
	private void callOrSms(View view, boolean sendSMS, boolean showPrefixDialog) {
		String prefix = null;

		if (showPrefixDialog) {
			prefix = mPrefs.getPrefix();
		}

		if (view.getTag() instanceof String) {
			try {
				String phoneNumber = (String) view.getTag();

				if (!TextUtils.isEmpty(phoneNumber)) {

					if (!sendSMS) {
						if (!TextUtils.isEmpty(prefix)) {
							phoneNumber = prefix + phoneNumber;
						}
						doCall(phoneNumber);
					} else {
						doSms(phoneNumber);
					}
					if (mPrefs.isCloseAfterCall()) {
						hideOrCloseApp();
					}
				}
			} catch (Exception ex) {
				Debug.err("error in CallOrSms. ", ex);
			}

		} else if (view.getTag() instanceof CursorState) {
			try {
				CursorState curState = (CursorState) view.getTag();
				int position = curState.position;
				Cursor savedCursor = curState.cursor;
				if (savedCursor != null) {
					// The cursor is shared with the list, so it must be moved to the tagged row
					// before it is read.
					savedCursor.moveToPosition(position);
					callOrSmsContact(savedCursor, -1, sendSMS, false, false, false, false, showPrefixDialog);
				}
			} catch (Exception ex) {
				Debug.err("Error in CallOrSms. ", ex);
			}
		}
	}

	private boolean callOrSmsContact(Cursor cursor, int position, boolean sendSMS, boolean playDTMF,
			final boolean callViaViber, final boolean copyToClipboard, final boolean callViaSkypeOut,
			final boolean showPrefixDialog) {

		String phoneNumber = null;
		String prefix = null;
		Cursor phonesCursor = null;

		if (cursor != null && showPrefixDialog) {
			prefix = mPrefs.getPrefix();
		}

		try {

			if (cursor != null) {
				int mode;
				// Only a positive position is looked up in the merged adapter. Both 0 and -1 find
				// the mode by matching the cursor against each adapter's cursor.
				if (position > 0) {
					mode = getMode(position);
				} else {
					mode = getMode(cursor);
				}

				// These modes carry the number in the row itself. "-1" and "-2" are rejected along
				// with empty numbers.
				if (mode == 50 || mode == 40 || mode == 41) {
					phoneNumber = cursor.getString(getNumberColumnIndex(mode));
					if (!TextUtils.isEmpty(phoneNumber) && !"-1".equals(phoneNumber)
							&& !"-2".equals(phoneNumber)) {

						if (callViaViber) {
							long contactId;
							int position_id = getContactIdColumnIndex(mode);
							// If this mode has no contact-id column, the contact id is found from
							// the number instead.
							if (position_id > 0) {
								contactId = cursor.getLong(position_id);
							} else {
								contactId = ContactsUtils.getPersonIdByPhoneNumber(getContentResolver(),
										phoneNumber);
							}
							Utils.callViaViber(mContext, phoneNumber, contactId);
						} else if (callViaSkypeOut) {
							Utils.callViaSkype(mContext, phoneNumber);
						} else if (copyToClipboard) {
							mClipboard.setText(phoneNumber);
						}

						else if (!sendSMS) {
							doCall(!TextUtils.isEmpty(prefix) ? prefix + phoneNumber : phoneNumber);
						} else {
							doSms(phoneNumber);
						}
						if (mPrefs.isCloseAfterCall()) {
							hideOrCloseApp();
						}

						return true;

					} else {
						Toast.makeText(mContext, "There is no phone number.", Toast.LENGTH_SHORT).show();
						return false;
					}
				} else if (mode == 80) {
					launchYandexSearch(cursor);

					return true;
				}

				// The other modes hold contact rows, so column 6 must be the has-phone flag and
				// the numbers are queried separately.
				boolean has_phone = cursor.getInt(6) != 0;
				if (!has_phone) {
					Toast.makeText(mContext, "There is no phone number.", Toast.LENGTH_SHORT).show();
					return false;
				}

				long contactId = cursor.getLong(getContactIdColumnIndex(getMode(cursor)));

				phonesCursor = ContactsUtils.queryPhoneNumbers(getContentResolver(), contactId);

				if (phonesCursor != null && phonesCursor.getCount() != 0) {

					if (phonesCursor.getCount() == 1) {
						phoneNumber = (phonesCursor.getString(phonesCursor
								.getColumnIndex(Phone.NUMBER)));
					} else {

						// Take the first super-primary number, if any
						phonesCursor.moveToPosition(-1);
						while (phonesCursor.moveToNext()) {
							int isSuperPrimary = phonesCursor.getInt(phonesCursor
									.getColumnIndex(Phone.IS_SUPER_PRIMARY));
							if (isSuperPrimary != 0) {
								phoneNumber = (phonesCursor.getString(phonesCursor
										.getColumnIndex(Phone.NUMBER)));
								break;
							}
						}
					}

					// A null number means there are several numbers and none is super-primary, so
					// the user chooses in a dialog. The call is still reported as handled.
					if (phoneNumber == null) {
						showPhoneDialog(phonesCursor, sendSMS, playDTMF, callViaViber, copyToClipboard,
								callViaSkypeOut, showPrefixDialog);
					} else {
						if (playDTMF) {
							playDTMF(phoneNumber);
						} else {
							if (!sendSMS) {
								doCall(!TextUtils.isEmpty(prefix) ? prefix + phoneNumber : phoneNumber);
							} else {
								doSms(phoneNumber);
							}
							if (mPrefs.isCloseAfterCall()) {
								hideOrCloseApp();
							}
						}
					}
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception ex) {
			Debug.err("Exception in callOrSmsContact.", ex);
			return false;
		} finally {
			// This is safe after showPhoneDialog because the dialog copies every row into its own
			// adapter before returning.
			ContactsUtils.close(phonesCursor);
		}

		return false;
	}

	private void callSmsActionPerformed(boolean sendSMS) {
		String digits = dialText.getText().toString();
		// Typed digits are dialled directly only when no list row is selected. Otherwise the
		// selected row, or the first row, is used.
		if (!TextUtils.isEmpty(digits) && mCurrentListPosition == -1) {
			if (!sendSMS) {
				doCall(digits);
			} else {
				doSms(digits);
			}

			if (mPrefs.isCloseAfterCall()) {
				hideOrCloseApp();
			}

		} else if (mAdapter.getCount() != 0) {
			Cursor cur = (Cursor) mAdapter.getItem(0);
			if (cur != null) {
				if (mCurrentListPosition != -1) {
					cur.moveToPosition(mCurrentListPosition);
					// The selection is used once, so the next action goes back to the typed
					// digits.
					mCurrentListPosition = -1;
				}
				callOrSmsContact(cur, -1, sendSMS, false, false, false, false, false);
			}
		}
	}

	private ToneGenerator mToneGenerator;
	private final Object mToneGeneratorLock = new Object();

	/**
	 * The tones run on a separate thread because of the sleeps. Each tone lasts 150 ms and is
	 * followed by the DTMF interval. For example, "12" with a 200 ms interval takes about 400 ms.
	 */
	private void playDTMF(final String sPhoneNumber) {
		Thread t = new Thread() {
			public void run() {
				String phoneNumber = sPhoneNumber;
				int tone = 0;
				int len = 0;

				if (!TextUtils.isEmpty(mPrefs.getDtmfPrefix())) {
					phoneNumber = mPrefs.getDtmfPrefix() + phoneNumber;
				}

				len = phoneNumber.length();
				for (int i = 0; i < len; i++) {
					char c = phoneNumber.charAt(i);
					switch (c) {
					case '1':
						tone = 1;
						break;
					case '2':
						tone = 2;
						break;
					case '3':
						tone = 3;
						break;
					case '4':
						tone = 4;
						break;
					case '5':
						tone = 5;
						break;
					case '6':
						tone = 6;
						break;
					case '7':
						tone = 7;
						break;
					case '8':
						tone = 8;
						break;
					case '9':
						tone = 9;
						break;
					case '0':
						tone = 0;
						break;
					case '*':
						tone = 10;
						break;
					case '#':
						tone = 11;
						break;
					}

					// If the generator is gone, the whole sequence stops, not only the current
					// digit.
					synchronized (mToneGeneratorLock) {
						if (mToneGenerator == null) {
							Debug.warn("playTone: mToneGenerator == null, tone: " + tone);
							return;
						}
						mToneGenerator.startTone(tone, 150);
					}

					try {
						Thread.currentThread();
						Thread.sleep(mPrefs.getDtmfInterval());
					} catch (InterruptedException e) {
						// An interruption only cuts the pause short, and the next digit still
						// plays.
						Debug.err("Error in playDTMF", e);
					}
				}
			}
		};
		t.start();
	}

	private void showPhoneDialog(Cursor phonesCursor, final boolean sendSms, final boolean playDTMF,
			final boolean callViaViber, final boolean copyToClipboard, final boolean callViaSkypeOut,
			final boolean showPrefixDialog) {

		// On SDK 11 and later the dialog takes the current theme's style. Older versions use the
		// fixed dialer dialog style.
		Context contextThemeWrapper = new ContextThemeWrapper(this,
				Constants.SDK_VERSION >= 11 ? mThemeConfig.currentTheme.styleId : R.style.DialerDialog);

		LayoutInflater dialogInflater = (LayoutInflater) contextThemeWrapper
				.getSystemService(LAYOUT_INFLATER_SERVICE);

		final class PhoneItem {
			final String type;
			final String number;
			final int isPrimary;
			final long contactId;

			public PhoneItem(String type, String number, int isPrimary, long contactId) {
				this.type = type;
				this.number = number;
				this.isPrimary = isPrimary;
				this.contactId = contactId;
			}
		}

		final ArrayAdapter<PhoneItem> adapter = 
				new ArrayAdapter<PhoneItem>(this,R.layout.list_item_dialog) {

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						if (convertView == null) {
							convertView = dialogInflater.inflate(R.layout.list_item_dialog, parent, false);
						}

						PhoneItem pi = (PhoneItem) getItem(position);
						TextView type = (TextView) convertView.findViewById(R.id.text1);
						TextView number = (TextView) convertView.findViewById(R.id.text2);

						type.setText(pi.type + ": ");
						number.setText(pi.number);

						// Numbers marked as primary are shown in bold.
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

		if (phonesCursor != null) {
			if (phonesCursor.moveToFirst()) {
				while (true) {

					String number = phonesCursor.getString(phonesCursor.getColumnIndex(Phone.NUMBER));
					int type = phonesCursor.getInt(phonesCursor.getColumnIndex(Phone.TYPE));
					String label = phonesCursor.getString(phonesCursor.getColumnIndex(Phone.LABEL));
					int isPrimary = phonesCursor.getInt(phonesCursor.getColumnIndex(Phone.IS_PRIMARY));
					String sType = (String) Phone.getTypeLabel(res, type, label);
					long phoneContactId = phonesCursor.getLong(phonesCursor.getColumnIndex(
							Phone.CONTACT_ID));

					// Skip numbers already listed in another format
					boolean isExist = false;

					// Numbers are compared after normalizing, so the same number stored in
					// different formats is listed once. The first entry keeps its type and primary
					// flag.
					for (int cnt = 0; cnt < adapter.getCount(); cnt++) {
						PhoneItem pItem = adapter.getItem(cnt);
						if (T9Utils.normalizeNumber(pItem.number).equals(T9Utils.normalizeNumber(number))) {
							isExist = true;
							break;
						}
					}

					if (!isExist) {
						adapter.add(new PhoneItem(sType, number, isPrimary, phoneContactId));
					}

					if (!phonesCursor.moveToNext()) {
						break;
					}
				}
			}
		}

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The click index matches the adapter, because duplicates were removed before the
				// dialog was shown.
				dialog.dismiss();
				String phoneNumber = adapter.getItem(which).number;

				if (playDTMF) {
					playDTMF(phoneNumber);
				} else {
					if (callViaViber) {
						Utils.callViaViber(mContext, phoneNumber, adapter.getItem(which).contactId);
					} else if (callViaSkypeOut) {
						Utils.callViaSkype(mContext, phoneNumber);
					} else if (copyToClipboard) {
						mClipboard.setText(phoneNumber);
					} else if (sendSms) {
						doSms(phoneNumber);
					} else {
						// The prefix and close-after-call apply only to plain calls, not to SMS,
						// Viber, Skype or clipboard.
						String prefix = showPrefixDialog ? mPrefs.getPrefix() : null;
						doCall(!TextUtils.isEmpty(prefix) ? prefix + phoneNumber : phoneNumber);
						if (mPrefs.isCloseAfterCall()) {
							hideOrCloseApp();
						}
					}
				}
			}
		};

		new AlertDialog.Builder(contextThemeWrapper)
				.setTitle(R.string.phone_numbers)
				.setNegativeButton(R.string.Cancel, null)
				.setSingleChoiceItems(adapter, -1, clickListener)
				.show();
	}

	/**
	 * This pairs a shared cursor with a row index, so a tagged view can move the cursor back to
	 * its row before acting.
	 */
	static final class CursorState {

		final Cursor cursor;
		final int position;

		public CursorState(Cursor cursor, int position) {
			this.cursor = cursor;
			this.position = position;
		}
	}

	/**
	 * The mode is not changed while the merged adapter is loading, and the caller learns this from
	 * the false result. A successful change clears all no-data flags.
	 */
	private boolean setMode(int newMode) {
		if (!mAdapter.isLoading()) {
			mMode = newMode;
			resetNoDataFound();
			return true;
		}
		return false;
	}

	private int getMode(Cursor cursor) {
		// The first matching adapter cursor decides the mode. Any cursor that matches none of them
		// gets the contacts adapter's mode.
		if (cursor.equals(mCallsAdapter.getCursor()))
			return 50;
		else if (cursor.equals(mFavsAdapter.getCursor()))
			return 35;
		else if (cursor.equals(mFreqAdapter.getCursor()))
			return 30;
		else if (mPrefs.isYandexSearch()) {
			if (cursor.equals(mYandexAdapter.getCursor()))
				return 80;
		} else if (mPrefs.isPhoneticSearch()
				&& Constants.SDK_VERSION < Build.VERSION_CODES.HONEYCOMB) {
			if (cursor.equals(mPhoneticAdapter.getCursor()))
				return 100;
		} else if (cursor.equals(mPhonesAdapter.getCursor()))
			return 40;

		return mContactsAdapter.mAdapterMode;
	}

	private int getMode(int position) {
		// Returns -1 when the merged adapter is empty.
		return mAdapter.getCount() == 0 ? -1 : ((ContactItemListAdapter) mAdapter.getAdapterByPos(position)).mAdapterMode;
	}

	private int getMode() {
		return mMode;
	}

	private boolean isNoDataFound() {
		// True only when every source that is turned on is empty, and the phones source always
		// counts. Because && binds tighter than ||, the phonetic term holds either when phonetic
		// search is off, or when phonetic results are empty on a version below HONEYCOMB.
		return mNoDataFound && (mNoDataCallsFound || !mPrefs.isSearchInCalls()) && (mNoDataPhonesFound) 
				&& (mNoDataQueryFound || !mPrefs.isInclusiveSearch()) 
					&& (mNoDataYandexFound || !mPrefs.isYandexSearch()) 
						&& (mNoPhoneticNameFound && Constants.SDK_VERSION < Build.VERSION_CODES.HONEYCOMB || !mPrefs.isPhoneticSearch());
	}

	private String mSearchFilter;
	
	private Context mContext;
	private Prefs mPrefs;
	private Resources res;
	private View keypadView;
	private ClipboardManager mClipboard;
	private ThemeConfig mThemeConfig;
}
