/*
 * Lists companies that match a search keyword taken from the launching intent, near the device's
 * current location. onCreate sets up the list over mResultList, looks up a location through
 * LocationControl or the best low-power provider, and starts SearchTask only if a location was
 * found; otherwise the empty view shows an error message. SearchTask queries YaUtils.search with
 * spans that widen step by step, sorts the results, and copies them into the adapter on the UI
 * thread. Location callbacks keep replacing the static mMostRecentLocation, which the static
 * coordinate getters read. Tapping a row opens the company view; tapping its call icon either
 * dials the number or offers a choice of numbers.
 */
package me.dialer.DialerOne.ya;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

import me.dialer.DialerOne.BaseActivity;
import me.dialer.DialerOne.R;
import me.dialer.DialerOne.cr.CrashReportHandler;
import me.dialer.DialerOne.utils.ContactsUtils;
import me.dialer.DialerOne.utils.Debug;
import me.dialer.DialerOne.ya.location.LocationControl;

public class YaCompanyResultActivity extends BaseActivity implements AdapterView.OnItemClickListener, LocationListener {

	private ListView mList;
	private LayoutInflater mInflater;
	LocationManager mLocationManager;
	private TextView mEmptyView;
	public static final String EXTRA_SEARCH_KEYWORD = "searchKeyword";
	public String mSearchKeyword;
	/**
	 * Static so the static getters can read it without an instance; onCreate resets it to null, so
	 * a previous activity's fix is not reused.
	 */
	private static Location mMostRecentLocation;
	/**
	 * This list object backs the adapter from construction onward; doInBackground later points the
	 * field at new lists, and onPostExecute copies their contents into the adapter.
	 */
	private ArrayList<YaResultEntity> mResultList = new ArrayList<YaResultEntity>();
	private CompanyAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CrashReportHandler.attach(this);
		setTheme(getThemeConfig().currentTheme.styleId);
		setContentView(R.layout.company_result_list);
		setBackgroundFromPrefs();
		
		// keyword from intent
		mSearchKeyword = getIntent().getStringExtra(EXTRA_SEARCH_KEYWORD);
		mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mList = (ListView) findViewById(R.id.companylist);
		mList.setCacheColorHint(Color.TRANSPARENT);
		mList.setSelector(getThemeConfig().currentTheme.listSelectorResID);
		mList.setEmptyView(findViewById(R.id.txtEmpty_stub));
		mEmptyView = (TextView) findViewById(R.id.txtEmpty);
		mAdapter = new CompanyAdapter(this, R.layout.company_result_list_item, mResultList);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		// Text filtering lets typed keys filter the list; onResume and onPostExecute clear any
		// active filter.
		mList.setTextFilterEnabled(true);

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mMostRecentLocation  = null;

		// The search needs at least one of the GPS or network providers to be enabled.
		if (!isProviderEnabled()) {
			mEmptyView.setText(R.string.unable_location_msg);
		} else {
			getLocation();

			if (mMostRecentLocation != null) {
				new SearchTask().execute();
			} else {
				mEmptyView.setText(R.string.unable_location_msg);
			}
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume() {
		mList.clearTextFilter();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		if (mLocationManager != null) {
			// Stops every update subscription made for this listener in getLocation and
			// requestLocationUpdates.
			mLocationManager.removeUpdates(this);
		}
		super.onPause();
	}
	
	/**
	 * Subscribes to the enabled providers, then asks LocationControl for a location. If that
	 * yields null, it falls back to the last known fix of the best enabled provider for
	 * getCriteria, which can itself still be null.
	 */
	private void getLocation() {
		
		requestLocationUpdates();
		
		LocationControl locationControl = new LocationControl(mLocationManager);
		mMostRecentLocation = locationControl.getLocation();
		
		Debug.log("get mMostRecentLocation from LocationControl = " + mMostRecentLocation);
		
		if (null == mMostRecentLocation) {
			Criteria criteria  = getCriteria();
			String provider  = mLocationManager.getBestProvider(criteria, true);

			Debug.log("getBestProvider; provider = " + provider);
			if (provider != null) {
				// A minimum time and distance of 0 asks for every update the provider produces.
				mLocationManager.requestLocationUpdates(provider, 0, 0, this);
				mMostRecentLocation  = mLocationManager.getLastKnownLocation(provider);
				
				Debug.log("mMostRecentLocation = " + mMostRecentLocation);
			}
		}
	}

	/**
	 * Coarse accuracy, low power and no cost, with no altitude, bearing or speed; getLocation
	 * passes it to getBestProvider with enabledOnly set to true.
	 */
	public static Criteria getCriteria() {
		Criteria criteria  = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setSpeedRequired(false);
		return criteria;
	}

	public void requestLocationUpdates() {
		if (mLocationManager != null) {
			if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		}
	}

	/**
	 * True when at least one of GPS or network is enabled.
	 */
	public boolean isProviderEnabled() {
		return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || 
				mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		YaResultEntity item = mAdapter.getItem(position);
		Intent intent = new Intent(this.getApplicationContext(), YaCompanyViewActivity.class);
		// The clicked entity travels to YaCompanyViewActivity as the extra "YaResultEntity".
		intent.putExtra("YaResultEntity", item);
		startActivity(intent);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Longitude comes first: longitude 37.62 and latitude 55.75 give "37.62,55.75". Like the other
	 * getters, it requires mMostRecentLocation to be non-null.
	 */
	public static String getCoordinates() {
		return mMostRecentLocation.getLongitude() + "," + mMostRecentLocation.getLatitude();
	}

	public static double getLatitude() {
		return mMostRecentLocation.getLatitude();
	}
	
	public static double getLongitude() {
		return mMostRecentLocation.getLongitude();
	}
	
	@Override
	public void onLocationChanged(Location newLocation) {
		// GPS fixes are stored as they arrive; any other fix, or a null one, goes through
		// LocationControl.getLocation(newLocation), whose result replaces the stored location.
		if (newLocation != null && LocationManager.GPS_PROVIDER.equals(newLocation.getProvider())) {
			mMostRecentLocation = newLocation;
		} else {
			LocationControl locationControl = new LocationControl(mLocationManager);
			mMostRecentLocation = locationControl.getLocation(newLocation);
			
			Debug.log("onLocationChanged! newLocation=" + newLocation);
			Debug.log("onLocationChanged! choosenLocation=" + mMostRecentLocation);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	private class SearchTask extends AsyncTask<Object, Void, Void> {
		/**
		 * Written in doInBackground and read in onPostExecute to decide whether to show the error
		 * toast.
		 */
		private Exception mError;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the search; with keyword "pizza" and provider
			// "network", the text reads the searching message, then "pizza (network)".
			mEmptyView.setText(getString(R.string.searching_msg) +
					" " + mSearchKeyword + 
					" (" + mMostRecentLocation.getProvider() + ")");
		}

		@Override
		protected Void doInBackground(Object... params) {

			YaParamEntity param = new YaParamEntity();

			try {
				param.text = mSearchKeyword;

				// Coordinates are read again before each request, so a fix that arrives during the
				// search is used by the later, wider requests.
				param.ll = getCoordinates();
				param.spn = "0.02,0.02";
				mResultList = YaUtils.search(YaCompanyResultActivity.this, param);

				// если список пуст - ищем в радиусе 5км.
				if (mResultList.size() == 0) {
					// Each wider request runs only when the previous one returned an empty list;
					// the span grows from "0.02,0.02" to "0.05,0.05" and then to "10,10".
					Debug.log(">>>Result list in radius 2km is empty. Trying to find in radius 5km.");

					param.ll = getCoordinates();
					param.spn = "0.05,0.05";
					mResultList = YaUtils.search(YaCompanyResultActivity.this, param);
				}

				// если и здесь список пуст - ищем в радиусе ~1300км.
				if (mResultList.size() == 0) {
					Debug.log(">>>Result list in radius 5km is empty. Trying to find in radius 1270km.");

					param.ll = getCoordinates();
					param.spn = "10,10";
					mResultList = YaUtils.search(YaCompanyResultActivity.this, param);
				}

				// Uses YaResultEntity's natural ordering.
				Collections.sort(mResultList);

			} catch (Exception e) {
				// After an exception, whatever mResultList last held is still shown, with the error.
				Debug.err("Exception in SearchTask >>>>>>>>>>>>>>>>>>>>>>", e);
				mError = e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// onPostExecute already runs on the UI thread, so runOnUiThread executes this Runnable
			// at once.
			runOnUiThread(new Runnable() {
				public void run() {
					// Replaces the searching message, so an empty result now shows the plain empty
					// text.
					mEmptyView.setText(R.string.empty);
					if (mError != null) {
						Toast.makeText(YaCompanyResultActivity.this, "Error while searching: " + mError, Toast.LENGTH_SHORT).show();
					}
					
					// Empties the adapter's current items before adding the new results, so
					// results never pile up across searches.
					mAdapter.clear();
					mAdapter.addAll(mResultList);
					mAdapter.notifyDataSetChanged();
					mList.clearTextFilter();
					mList.requestFocus();
				}
			}); 
	   }
	}

	/**
	 * Also serves as the click listener for every row's call icon; the row position travels in the
	 * icon's tag.
	 */
	public class CompanyAdapter extends ArrayAdapter<YaResultEntity> implements View.OnClickListener {
		private Context mContext;

		public CompanyAdapter(Context context, int textViewResource,
				ArrayList<YaResultEntity> objects) {
			super(context, textViewResource, objects);
			mContext = context;
		}
		
		/**
		 * Adds the items one at a time through ArrayAdapter.add.
		 */
		public void addAll(ArrayList<YaResultEntity> list) {
			for (YaResultEntity item : list) {
				add(item);
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View view;
			CompanyListItemCache cic;

			// Inflates a row only when there is no view to recycle, and caches its child lookups
			// in the view's tag so recycled rows skip findViewById.
			if (null == convertView) {
				view = mInflater.inflate(R.layout.company_result_list_item, null);
				
				cic = new CompanyListItemCache();
				cic.nameView = ((TextView) view.findViewById(R.id.name));
				cic.addressView = ((TextView) view.findViewById(R.id.address));
				cic.labelView = ((TextView) view.findViewById(R.id.label));
				cic.dataView =  ((TextView) view.findViewById(R.id.data));
				cic.callButton = (ImageView) view.findViewById(R.id.call_button);
				cic.callIconView = view.findViewById(R.id.call_view);
				
				// add listener
				cic.callIconView.setOnClickListener(this);
				
				view.setTag(cic);
			} else {
				view = convertView;
				cic = (CompanyListItemCache) convertView.getTag();
			}

			YaResultEntity entry = mAdapter.getItem(position);
			cic.nameView.setText(entry.getTitle());
			// Shows the address with the distance in parentheses, as in "address (distance)".
			cic.addressView.setText(entry.getAddress() + " (" + entry.getDistance() + ")");
			
			if (entry.getPhones().size() > 0) {
				cic.dataView.setText(entry.getPhones().get(0));
				cic.labelView.setText(R.string.phone_msg);
				// An Integer tag marks the icon as callable and tells onClick which entry to read.
				cic.callIconView.setTag(position);
			} else {
				// recycled views must not keep the previous company's phone
				cic.dataView.setText("");
				cic.labelView.setText("");
				cic.callIconView.setTag(null);
			}


			return view;
		}

		@Override
		public void onClick(View v) {
			if(v.isPressed()) {
				v.setBackgroundResource(getThemeConfig().currentTheme.listSelectorResID);
			}
			
			// A null tag fails this check, so the icons of rows without phones do nothing.
			if (v.getTag() instanceof Integer) {
				int position = (Integer) v.getTag();
				
				YaResultEntity entry = mAdapter.getItem(position);
				ArrayList<String> phones = entry.getPhones();
				// A single number is dialed directly; two or more open a chooser dialog.
				if (phones.size() == 1) {
					doCall(phones.get(0));
				} else {
					showPhoneDialog(phones);
				}
			}
		}
		
		private void showPhoneDialog(ArrayList<String> phoneList)
		{
			final int N = phoneList.size();

			// The phones are copied into an array for setItems, and the array is final so the
			// click listener can index it by the chosen position.
			final String[] phones = new String[N];

			for (int i = 0; i < N; i++) {
				phones [i] = phoneList.get(i);
			}

			AlertDialog dialog = new AlertDialog.Builder(YaCompanyResultActivity.this)
			.setTitle(R.string.phone_numbers)
			.setItems(phones, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int pos) {
					String selectedPhone = phones[pos];
					doCall(selectedPhone);
				}
			}).create();
			dialog.show();
		}
		
		private void doCall(String phone) {
			// mContext is the context passed to the constructor, which is this activity in
			// onCreate.
			ContactsUtils.initiateCall(mContext, phone);
		}
	}

	/**
	 * Row view holder: getView fills these fields once per inflated row and stores the holder in
	 * the row's tag.
	 */
	static final class CompanyListItemCache {
		public View callIconView;
		public ImageView callButton;
		public TextView nameView;
		public TextView dataView;
		public TextView labelView;
		public TextView addressView;
	}

}
