package me.dialer.DialerOne;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.HashMap;
import me.dialer.DialerOne.mergecur.IDoAdapter;
import me.dialer.DialerOne.prefs.Prefs;
import me.dialer.DialerOne.theme.ThemeConfig;
import me.dialer.DialerOne.utils.ContactPresenceIconUtil;
import me.dialer.DialerOne.utils.ContactsUtils;
import me.dialer.DialerOne.utils.Debug;
import me.dialer.DialerOne.utils.DoPhoneNumberFormattingTextWatcher;
import me.dialer.DialerOne.utils.ExpirableCache;
import me.dialer.DialerOne.utils.T9Utils;
import me.dialer.DialerOne.utils.Utils;
import me.dialer.DialerOne.utils.loaders.ContactInfoLoader;
import me.dialer.DialerOne.utils.loaders.ContactPhotoLoader;
import me.dialer.DialerOne.utils.loaders.RawInfoLoader;

public class DialerActivity extends BaseActivity 
	implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener, 
	View.OnClickListener, View.OnLongClickListener,
	View.OnKeyListener {
	
	private String[] currentT9;
	private ContactInfoLoader mContactInfoLoader;
	private ContactPhotoLoader mContactPhotoLoader;
	private Context mContext;
	private DoPhoneNumberFormattingTextWatcher mDoFormatter;
	private Drawable mDrawableIncoming;
	private Drawable mDrawableMissed;
	private Drawable mDrawableOutgoing;
	private boolean mIsKorean;
	private boolean mItemClicked;
	private Prefs mPrefs;
	private RawInfoLoader mRawInfoLoader;
	private ThemeConfig mThemeConfig;
	private Resources res;
	/**
	 * The current filter text, used to highlight matches in every row that is bound.
	 */
	private final StringBuilder curFilterForMatching = new StringBuilder();
	private final HashMap<String, CallsCountInfo> mapCallsCount = new HashMap<>();
	
	/**
	 * Pairs a cursor with a row position captured at bind time.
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
	 * Tag for photo views. contactUri stays null when the row has no known contact.
	 */
	private static final class PhotoInfo {
		public int position;
		public long photoId;
		public Uri contactUri;
		
		public PhotoInfo(int p, long id) {
			this.position = p;
			this.photoId = id;
		}
		
		public PhotoInfo(int p, long id, Uri uri) {
			this.position = p;
			this.photoId = id;
			this.contactUri = uri;
		}
	}

	/**
	 * Call counts for one row, keyed in mapCallsCount. The constructor does not set status, so it
	 * starts at 0.
	 */
	private static final class CallsCountInfo {
		public static final int CALC_MISSED = -4;
		public static final int DONT_CALC_MISSED = -3;
		public int status;
		public int countIncoming;
		public int countOutgoing;
		public int countMissed;
		public final String number;
		
		public CallsCountInfo(int incoming, int outgoing, int missed, String number) {
			this.countIncoming = incoming;
			this.countOutgoing = outgoing;
			this.countMissed = missed;
			this.number = number;
		}
		
		public int getCallsCount() {
			return countIncoming + countOutgoing + countMissed;
		}
	}

	/**
	 * View holder stored in each row's tag and read back when the row is bound.
	 */
	private static final class ContactListItemCache {
		public LinearLayout accountsView;
		public ImageView callButton;
		public TextView callCount;
		public TextView callDate;
		public View callIconView;
		public TextView callTypeIconView;
		public TextView dataView;
		public TextView infoView;
		public TextView labelView;
		public TextView nameView;
		public ImageView photoView;
		public ImageView presenceView;
	}

	private final class ContactItemListAdapter extends ResourceCursorAdapter
	     implements IDoAdapter, ViewTreeObserver.OnPreDrawListener {
		private ViewTreeObserver mViewTreeObserver = null;
		
		private int mAdapterMode;
		
		private ExpirableCache<String, ContactInfo> mContactInfoCache;

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final ContactListItemCache cache = (ContactListItemCache) view.getTag();
			
			boolean isModeCallLog = false;
			boolean isModeYandex = false;
			boolean isModePhoneticName = false;
			
			boolean nameIsEmpty;
			
			String currentNumber = null;
			
			// Views are recycled, so the info text and account icons from a previously bound row
			// are cleared before anything else.
			if (cache.infoView.getVisibility() != View.GONE) {
				cache.infoView.setText(null);
				cache.infoView.setVisibility(View.GONE);
			}

			if (cache.accountsView.getChildCount() > 0)
				cache.accountsView.removeAllViews();
			
			int contactIdColumnIdx;
			int nameColumn;
			int dataColumn;
			int typeColumn;
			int labelColumn;
			int pidColumn;
			boolean displayAdditionalData;
			
			// Column indices depend on the adapter mode. A value of -1 means the mode has no such
			// column, and every block that uses it is skipped.
			switch (mAdapterMode) {
				case 40:
				case 41:
					// phones
					contactIdColumnIdx = 8;
					nameColumn = 6;
					dataColumn = 3;
					typeColumn = 1;
					labelColumn = 2;
					pidColumn = 5;
					displayAdditionalData = true;
					break;
				case 50:
					// call log
					contactIdColumnIdx = -1;
					nameColumn = 5;
					dataColumn = 1;
					typeColumn = 6;
					labelColumn = 6;
					pidColumn = -1;
					displayAdditionalData = true;
					isModeCallLog = true;
					break;
				case 80:
					// Yandex call log
					contactIdColumnIdx = -1;
					nameColumn = 2;
					dataColumn = -1;
					typeColumn = -1;
					labelColumn = -1;
					pidColumn = -1;
					displayAdditionalData = true;
					isModeYandex = true;
					
					// Call log rows in this mode show no photo, label, number or call button.
					cache.photoView.setVisibility(View.GONE);
					cache.labelView.setVisibility(View.GONE);
					cache.dataView.setVisibility(View.GONE);
					cache.callButton.setVisibility(View.GONE);
					break;
				case 100:
					// contacts with phonetic names
					contactIdColumnIdx = 0;
					nameColumn = 9;
					dataColumn = -1;
					typeColumn = -1;
					labelColumn = -1;
					pidColumn = 5;
					displayAdditionalData = false;
					isModePhoneticName = true;
					break;
				default:
					contactIdColumnIdx = 0;
					nameColumn = DialerActivity.this.getSummaryDisplayNameColumnIndex(this.mAdapterMode);
					dataColumn = -1;
					typeColumn = -1;
					labelColumn = -1;
					pidColumn = 5;
					displayAdditionalData = false;
					break;
			}
			
			try {
				String name = null;
				// Joins columns 7, 8 and 6 with spaces and skips nulls. For example, "A", null,
				// "C" gives "A C". If all three are null, the name is empty.
				if (isModePhoneticName) {
					if (!cursor.isNull(7)) 
						name = cursor.getString(7);
					else name = "";
					
					if (!cursor.isNull(8))
						name = name + " " + cursor.getString(8);
					
					if (!cursor.isNull(6))
						name = name + " " + cursor.getString(6);
					
					name = name.trim();
					nameIsEmpty = name.length() == 0;
					
					cache.nameView.setText(name, TextView.BufferType.SPANNABLE);
					T9Utils.highlightName((Spannable)cache.nameView.getText(), 
							curFilterForMatching.toString(), false, currentT9, 
							mThemeConfig.currentTheme.highlightColor, mIsKorean);
				}
				else {
					name = cursor.getString(nameColumn);
					if (!TextUtils.isEmpty(name)) {
						nameIsEmpty = false;
						cache.nameView.setText(name, TextView.BufferType.SPANNABLE);
						T9Utils.highlightName((Spannable)cache.nameView.getText(), 
								curFilterForMatching.toString(), false, currentT9,
								mThemeConfig.currentTheme.highlightColor, mIsKorean);
					}
					else {
						// So there is no name
						nameIsEmpty = true;
						name = getApp().UNKNOWN_NAME;
						cache.nameView.setText(name, TextView.BufferType.SPANNABLE);
					}
				}
				
				if (dataColumn != -1) {
					
					final String number = cursor.getString(dataColumn);
					// A number that cannot be called leaves currentNumber null, which later also
					// hides the label and gives EMPTY contact info.
					if (!Utils.canPlaceCallsTo(number)) {
						cache.dataView.setVisibility(View.INVISIBLE);
					}
					else {
						currentNumber = number;
						if (nameIsEmpty) {
							// Show the number in place of the missing name
							name = number;
							cache.nameView.setText(name, TextView.BufferType.SPANNABLE);
							cache.dataView.setVisibility(View.INVISIBLE);
						}
						else {
							cache.dataView.setVisibility(View.VISIBLE);
							cache.dataView.setText(number, TextView.BufferType.SPANNABLE);
							
							// The number is highlighted in phone modes when name search is off,
							// and always in the call log.
							if ((mAdapterMode == 40 || mAdapterMode == 41) && !mPrefs.isSearchByNameOn() || 
								isModeCallLog) {
								T9Utils.highlightName((Spannable)cache.dataView.getText(), 
										curFilterForMatching.toString(), true, currentT9,
										mThemeConfig.currentTheme.highlightColor, mIsKorean);
							}
						}
					}
				}
				
				if (!mPrefs.isHideCallBtns()) { 
					// The tag is either the number string or a CursorState, depending on the mode,
					// so whatever reads it must handle both types. The position is stored because
					// the cursor will move on to other rows.
					cache.callIconView.setTag(dataColumn != -1 ? currentNumber : new CursorState(cursor, cursor.getPosition()));
					cache.callIconView.setVisibility(View.VISIBLE);
				}
				
				// Set the photo, if requested
				if ((pidColumn != -1) && (mPrefs.isDisplayPhotos())) {
					final long pid = cursor.getLong(pidColumn);
					
					final ImageView viewToUse = cache.photoView;
					mContactPhotoLoader.loadPhoto(viewToUse, pid);
					
					final long contactId = cursor.getLong(getContactIdColumnIndex(this.mAdapterMode));
					final String lookupKey = cursor.getString(getLookupColumnIndex(this.mAdapterMode));
					final Uri contactUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
					
					viewToUse.setTag(new PhotoInfo(cursor.getPosition(), pid, contactUri));
					viewToUse.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								ContactsContract.QuickContact.showQuickContact(mContext, viewToUse, 
										contactUri, ContactsContract.QuickContact.MODE_MEDIUM, null);
								// This is set only when the quick contact window opens without
								// throwing. The ACTION_VIEW fallback leaves it unchanged.
								mItemClicked = true;
							} catch (Exception ex1) {
								try {
									Intent intent = new Intent(Intent.ACTION_VIEW, contactUri);
									startActivity(intent);
								} catch (ActivityNotFoundException ex2) {
									Toast.makeText(mContext, "Activity not found.", Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
				}

				// Presence is at index 4
				if (!isModeCallLog && !isModeYandex && !cursor.isNull(4)) {
					final int presence = cursor.getInt(4);
					cache.presenceView.setImageResource(ContactPresenceIconUtil.getPresenceIconResourceId(presence));
				}
				
				if (contactIdColumnIdx != -1) {
					if (mPrefs.isShowCompanyAndJob()) {
						mContactInfoLoader.loadInfo(cache.infoView, cursor.getLong(contactIdColumnIdx));
					}

					if (mPrefs.isShowAccountIcon())
						mRawInfoLoader.loadInfo(cache.accountsView, cursor.getLong(contactIdColumnIdx));
				}
				
				if (!displayAdditionalData) {
					cache.dataView.setVisibility(View.INVISIBLE);
					cache.labelView.setVisibility(View.INVISIBLE);
					// Modes without additional data stop here, so the label, counts, dates and
					// call-log photos below are never bound for them.
					return;
				}

				// Set the label
				if (labelColumn != -1) {

					cache.labelView.setVisibility(View.VISIBLE);

					final RelativeLayout.LayoutParams layoutParamsPS = (RelativeLayout.LayoutParams) cache.labelView.getLayoutParams();
					// Clears any LEFT_OF rule left over from an earlier row bound to this recycled
					// view. The unknown-name branch below sets it again, anchored to the call
					// date.
					layoutParamsPS.addRule(RelativeLayout.LEFT_OF, 0);
					cache.labelView.setLayoutParams(layoutParamsPS);
					
					if (!Utils.canPlaceCallsTo(currentNumber)) {
						cache.labelView.setVisibility(View.GONE);
					}
					else if (nameIsEmpty) {
			
						// With no name, the label shows a description of the number and sits left
						// of the call date.
						String label = mDoFormatter.getDescriptionForNumber(currentNumber);
						
						cache.labelView.setText(label);
						
						final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cache.labelView
								.getLayoutParams();
						
						layoutParams.addRule(RelativeLayout.LEFT_OF,
								cache.callDate.getId());
						cache.labelView.setLayoutParams(layoutParams);
					}
					else {
						try {

							final int type = cursor.getInt(typeColumn);
							final String customLabel = cursor.getString(labelColumn);
							
							CharSequence phoneLabel = ContactsContract.CommonDataKinds.Phone
									.getTypeLabel(res, type, customLabel);

							if (isModeCallLog) {
								// Only the first letter of the type in the call log
								cache.labelView.setText(phoneLabel.length() > 0 
										? phoneLabel.subSequence(0, 1) : phoneLabel);
							}
							else
								cache.labelView.setText(phoneLabel);
						} catch (Exception ex) {
							// Any failure reading the type or label hides the label for this row
							// instead of aborting the bind.
							cache.labelView.setVisibility(View.GONE);
						    Debug.log("NumberFormatException in bindView() while trying to get number type. Set the label.");
						}
					}
				}
				
				if (isModeCallLog) {
					if (mPrefs.isGroupCallLog()) {
						StringBuilder cnt = new StringBuilder(3);
						// Counts are looked up by the displayed name first. When numbers are
						// formatted, they fall back to the number.
						CallsCountInfo cci = mapCallsCount.get(name);
						if (cci == null && currentNumber != null && mPrefs.isFormatInputNumber())
							cci = mapCallsCount.get(currentNumber);
						
						if (cci != null) {
							final int cc = mPrefs.isShowOnlyMissedCount() ? cci.countMissed : cci.getCallsCount();
							// In missed-only mode a single missed call still shows "(1)".
							// Otherwise a count shows only above one, e.g. 2 incoming + 1 outgoing
							// + 0 missed gives "(3)".
							if (cc > 1 || (cc == 1 && mPrefs.isShowOnlyMissedCount()))
								cnt.append("(").append(cc).append(")");
						}
						
						cache.callCount.setText(cnt.toString());
						if (mPrefs.isShowOnlyMissedCount())
							cache.callCount.setTextColor(Color.RED);
						else 
							cache.callCount.setTextColor(mThemeConfig.currentTheme.fontColor1);
					}

					if (mPrefs.isHidePhoneNumber()) {
						cache.dataView.setVisibility(View.INVISIBLE);
						cache.labelView.setVisibility(View.INVISIBLE);
					}
					
					final ContactInfo cachedContactInfo = this.getContactInfoFromCallLog(cursor);
					
					final ExpirableCache.CachedValue<ContactInfo> cachedInfo =
		                    mContactInfoCache.getCachedValue(currentNumber);

					ContactInfo info = cachedInfo == null ? null : cachedInfo.getValue();
					
					// The first time a number is seen, an EMPTY placeholder goes into the cache
					// before the lookup is queued, so rows bound later for the same number find an
					// entry and do not queue a second request. Expired or mismatching entries are
					// queued again, but the older value is still shown until the lookup finishes.
					if (!Utils.canPlaceCallsTo(currentNumber)) 
						info  = ContactInfo.EMPTY;
					else if (cachedInfo == null) {
                        // Use the cached contact info from the call log.
                    	mContactInfoCache.put(currentNumber, ContactInfo.EMPTY);
                    	info = cachedContactInfo;
                    	enqueueRequest(currentNumber, cachedContactInfo, true);
                    } else if (cachedInfo.isExpired()) {
                        // The contact info is no longer up to date, request it again.
                    	enqueueRequest(currentNumber, cachedContactInfo, false);
                    } else if (!callLogInfoMatches(cachedContactInfo, info)) {
                        // The call log information does not match the one we have, look it up again.
                    	enqueueRequest(currentNumber, cachedContactInfo, false);
                    }
					
					// EMPTY means the lookup has not finished, or the number cannot be called, so
					// the name, number and photo come from the call log row itself.
					if (info == ContactInfo.EMPTY) // Has not loaded yet
						info = cachedContactInfo;

					if (TextUtils.isEmpty(info.name)) {
						// Without a name, the formatted or raw number is shown. If the number
						// cannot be called, the unknown placeholder is shown.
						if (Utils.canPlaceCallsTo(info.number))
							name = mPrefs.isFormatInputNumber() ? info.formattedNumber : 
								info.number;
						else 
							name = getApp().UNKNOWN_NAME;
					}
					else name = info.name;
					
					cache.nameView.setText(name, TextView.BufferType.SPANNABLE);
					T9Utils.highlightName((Spannable)cache.nameView.getText(), 
							curFilterForMatching.toString(), false, currentT9,
							mThemeConfig.currentTheme.highlightColor, mIsKorean);
	
					// This refers to the cursor's name column, not to the looked-up info. A row
					// with no cached name keeps the number only in the name line.
					if (nameIsEmpty == false) {
						cache.dataView.setText( mPrefs.isFormatInputNumber() ?
								info.formattedNumber : info.number, TextView.BufferType.SPANNABLE);
						T9Utils.highlightName((Spannable)cache.dataView.getText(), 
								curFilterForMatching.toString(), true, currentT9,
								mThemeConfig.currentTheme.highlightColor, mIsKorean);
					}


					// Presence in the call log requires three preferences. Otherwise the icon is
					// cleared so a recycled view shows none.
					if (info.hasPresence && mPrefs.isShowGTalkStatusInCallLog() &&
							mPrefs.isDisplayPhotosCallLog() && mPrefs.isDisplayPhotos())
						cache.presenceView.setImageResource(ContactPresenceIconUtil
								.getPresenceIconResourceId(info.presence));
					else cache.presenceView.setImageResource(0);

					
					if (mPrefs.isShowCompanyAndJob())
						ContactInfoLoader.showLoadedInfoOnView(cache.infoView, info.company, info.job);

					// Set the date/time field either relative or exact.
					final long date = cursor.getLong(2);
					// The relative time is rounded to whole minutes.
					if (!mPrefs.isExactCallLog()) cache.callDate.setText(DateUtils.getRelativeTimeSpanString(date,
							System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE));
					else cache.callDate.setText(ContactsUtils.dtStr(date));
					
					if (!mPrefs.isHideDuration()) { 
						final String dur = ContactsUtils.durationToMMSS(cursor.getLong(3));
						// The duration is appended to the date text, giving "date, duration".
						cache.callDate.setText(cache.callDate.getText() + ", " + dur);
					}
					
					try {
						// Set the call type icon field.
						switch (cursor.getInt(4)) {
						case CallLog.Calls.INCOMING_TYPE:

							cache.callTypeIconView
									.setCompoundDrawablesWithIntrinsicBounds(
											mDrawableIncoming, null, null, null);
							break;
						case CallLog.Calls.OUTGOING_TYPE:

							cache.callTypeIconView
									.setCompoundDrawablesWithIntrinsicBounds(
											mDrawableOutgoing, null, null, null);
							break;
						case CallLog.Calls.MISSED_TYPE:

							cache.callTypeIconView.
								setCompoundDrawablesWithIntrinsicBounds(
									mDrawableMissed, null, null, null);
							break;
						default:
							break;
						}
					} catch(NumberFormatException ex) {
						Debug.log("NumberFormatException in bindView() while trying to get "
		                        + "CALLER_CALL_TYPE_COLUMN_INDEX.");
					}
					
					
					if (mPrefs.isDisplayPhotosCallLog() && mPrefs.isDisplayPhotos()) {
						final long pid = info.photoId;
						final long contactId = info.personId;
						
						final String lookUp = info.lookupKey;
						final Uri contactUri = ContactsContract.Contacts.getLookupUri(contactId, lookUp);
						final int curPos = cursor.getPosition();
						
						final ImageView viewToUse = cache.photoView;
						
						// A contact id of 0 means the call matched no contact. On click the number
						// is looked up again; if found, the contact is shown, otherwise adding a
						// new contact is offered. An empty number does nothing.
						if (contactId == 0) {
							// Unknown contact: look it up by number on click, or offer to add it
							viewToUse.setTag(new PhotoInfo(curPos, pid));
							
							final String phoneNumber = currentNumber;
							
							viewToUse.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (!TextUtils.isEmpty(phoneNumber)) {
										HashMap<String, String> cl = 
		        		        			ContactsUtils.getPersonByPhoneNumber(mContext.getContentResolver(), phoneNumber);
									    	if (cl.size() > 0) {
									    		final long foundContactId = Long.parseLong(cl.get("_id"));
									    		final String lookupKey = cl.get("lookup");
									    		final Uri foundContactUri =
									    				ContactsContract.Contacts.getLookupUri(foundContactId, lookupKey);
									    
									    		try {
									    			ContactsContract.QuickContact.showQuickContact(mContext, viewToUse, foundContactUri, 
									    					ContactsContract.QuickContact.MODE_MEDIUM, null);
									    			mItemClicked = true;
									    		} catch (Exception ex1) {
									    			try {
									    				Intent intent = new Intent(Intent.ACTION_VIEW, foundContactUri);
									    				mContext.startActivity(intent);
									    			} catch (ActivityNotFoundException ex2) {
									    				Toast.makeText(mContext, "Activity not found.", Toast.LENGTH_SHORT).show();
									    			}
									    		}
									    	}
									    	else {
									    		ContactsUtils.createAddContact(mContext, phoneNumber);
									    	}
									}
								}
							});
						}
						else {
							viewToUse.setTag(new PhotoInfo(curPos, pid, contactUri));
							viewToUse.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										ContactsContract.QuickContact.showQuickContact(mContext, viewToUse, 
												contactUri, ContactsContract.QuickContact.MODE_MEDIUM, null);
										mItemClicked = true;
									} catch (Exception ex1) {
										try {
											Intent intent = new Intent(Intent.ACTION_VIEW, contactUri);
											startActivity(intent);
										} catch (ActivityNotFoundException ex2) {
											Toast.makeText(mContext, "Activity not found.", Toast.LENGTH_SHORT).show();
										}
									}
								}
							});
						}
						
						mContactPhotoLoader.loadPhoto(viewToUse, pid);
					}
					else {
						if (cache.photoView != null)
							cache.photoView.setVisibility(View.GONE);
					}

					// Listen for the first draw
					if (mViewTreeObserver == null) {
						mViewTreeObserver = view.getViewTreeObserver();
						mViewTreeObserver.addOnPreDrawListener(this);
					}
				}
			} // Error retrieving or setting values in the cursor
			catch (Exception ex) {
			    Debug.err("Error in bindView.", ex);
			}

		}
	}

}
