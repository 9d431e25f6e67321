/*
 * Builds a read-only company card from one serialized YaResultEntity in the launching intent.
 * Theme and background are applied first, then the title, the address and a themed list of the
 * phones. Tapping a row starts a call through ContactsUtils.initiateCall, and mPhones lets
 * onItemClick map the row position to its number.
 */
package me.dialer.DialerOne.ya;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import me.dialer.DialerOne.BaseActivity;
import me.dialer.DialerOne.R;
import me.dialer.DialerOne.cr.CrashReportHandler;
import me.dialer.DialerOne.utils.ContactsUtils;

/**
 * Shows one company from the company search, passed as the extra "YaResultEntity": its title,
 * address and phones. Tapping a phone calls it.
 */
public class YaCompanyViewActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	public static final String EXTRA_COMPANY = "YaResultEntity";

	/**
	 * The same list backs the adapter, so a row's position indexes its number here.
	 */
	private ArrayList<String> mPhones;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the layout inflates with it.
		setTheme(getThemeConfig().currentTheme.styleId);
		super.onCreate(savedInstanceState);
		CrashReportHandler.attach(this);
		setContentView(R.layout.ya_company_view);
		// Must run after setContentView, because it reads the root view.
		setBackgroundFromPrefs();

		YaResultEntity company = (YaResultEntity) getIntent().getSerializableExtra(EXTRA_COMPANY);
		mPhones = company.getPhones();

		TextView titleView = (TextView) findViewById(R.id.ya_company_title);
		titleView.setText(company.getTitle());
		titleView.setTextColor(getThemeConfig().currentTheme.fontColor1);

		TextView addressView = (TextView) findViewById(R.id.ya_company_address);
		addressView.setText(company.getAddress());
		addressView.setTextColor(getThemeConfig().currentTheme.fontColor2);

		ListView list = (ListView) findViewById(R.id.ya_company_phones);
		// A transparent cache hint stops the list from painting a solid colour behind its rows
		// while scrolling over the themed background.
		list.setCacheColorHint(Color.TRANSPARENT);
		list.setSelector(getThemeConfig().currentTheme.listSelectorResID);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mPhones) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Each row is recoloured, whether recycled or new, because simple_list_item_1
				// takes its text colour from the platform theme and not from the app's colours.
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setTextColor(getThemeConfig().currentTheme.fontColor1);
				return view;
			}
		});
		list.setOnItemClickListener(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ContactsUtils.initiateCall(this, mPhones.get(position));
	}
}
