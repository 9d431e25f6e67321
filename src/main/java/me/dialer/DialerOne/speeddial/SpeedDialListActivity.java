/*
 * Lists saved speed dials from the SpeedDials content provider, ordered by speed-dial number.
 * Tapping an entry dials it, and a long-press context menu deletes it. reload queries the
 * provider, copies each row into a SpeedDialItem in a fresh adapter and installs that adapter;
 * onCreate calls it once and the delete action calls it again. Row colours and the window
 * background come from the current theme and preferences.
 */
package me.dialer.DialerOne.speeddial;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import me.dialer.DialerOne.BaseActivity;
import me.dialer.DialerOne.R;
import me.dialer.DialerOne.cr.CrashReportHandler;
import me.dialer.DialerOne.prefs.DialerPreference;
import me.dialer.DialerOne.prefs.Prefs;
import me.dialer.DialerOne.utils.ContactsUtils;

public class SpeedDialListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views use it.
        setTheme(getThemeConfig().currentTheme.styleId);
        super.onCreate(savedInstanceState);
        CrashReportHandler.attach(this);

        if (Prefs.getInstance(getApplicationContext()).isFullScreen()) {
            getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.speeddial_list);

        setBackgroundFromPrefs();

        mList = (ListView) findViewById(R.id.speedDialList);
        // A transparent cache colour hint keeps the preference background visible while the list
        // scrolls.
        mList.setCacheColorHint(0);
        mList.setOnItemClickListener(this);
        mList.setOnCreateContextMenuListener(this);
        // Shown whenever the adapter is empty, including when the query returns null.
        mList.setEmptyView(findViewById(R.id.empty));

        reload();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    public void reload() {
        // Sorted by the SpeedDialNumber column; the projection's column order must match the
        // IDX_COLUMN_ indices read in fillFromCursor.
        Cursor c = managedQuery(SpeedDials.SpeedDial.CONTENT_URI, SpeedDialUtils.projection, null, null,
                "SpeedDialNumber");

        startManagingCursor(c);

        // A new adapter is built each time rather than refilling the old one, so the list always
        // reflects the latest query.
        MyAdapter adapter = new MyAdapter(getApplicationContext());
        adapter.fillFromCursor(c);

        mList.setAdapter(adapter);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Item id 1 is the delete action handled in onContextItemSelected.
        menu.add(0, 1, 0, R.string.msg_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        // info.position indexes the adapter list, which follows the row order of the query.
        final SpeedDialUtils.SpeedDialItem sdi = (SpeedDialUtils.SpeedDialItem) mList.getAdapter()
                .getItem(info.position);
        boolean result = false;

        switch (item.getItemId()) {
            case 1:
                // Deletes by the row id stored in the item, not by position, then queries again so
                // the list drops the row.
                SpeedDialUtils.deleteSpeedDialItem(getContentResolver(), sdi.id);
                reload();
                result = true;
                break;

        }
        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (position >= 0) {
            SpeedDialUtils.SpeedDialItem sdi = (SpeedDialUtils.SpeedDialItem) mList.getAdapter().getItem(position);
            if (!TextUtils.isEmpty(sdi.phoneNumber)) {
                ContactsUtils.initiateCall(getApplicationContext(), sdi.phoneNumber);
            }
            // The activity closes when the preference is on, even if the entry had no number and
            // no call was made.
            if (Prefs.getInstance(getApplicationContext()).isCloseAfterCall()) {
                finish();
            }
        }
    }

    protected class MyAdapter extends BaseAdapter implements ListAdapter {

        private LayoutInflater mInflater;

        ArrayList<SpeedDialUtils.SpeedDialItem> list = new ArrayList<SpeedDialUtils.SpeedDialItem>();

        public MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public void fillFromCursor(Cursor cur) {
            // Cleared first so a refill never keeps rows from an earlier cursor; a null or empty
            // cursor leaves the list empty.
            list.clear();

            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        String contactName = cur.getString(SpeedDialUtils.IDX_COLUMN_CONTACT_NAME);
                        String phoneNumber = cur.getString(SpeedDialUtils.IDX_COLUMN_PHONE_NUMBER);
                        int speedDialNum = cur.getInt(SpeedDialUtils.IDX_COLUMN_SPEED_DIAL_NUMBER);
                        long id = cur.getLong(SpeedDialUtils.IDX_COLUMN_ID);
                        long contactID = cur.getLong(SpeedDialUtils.IDX_COLUMN_CONTACT_ID);

                        SpeedDialUtils.SpeedDialItem sdi = new SpeedDialUtils.SpeedDialItem(contactName, phoneNumber,
                                speedDialNum, contactID, id);
                        list.add(sdi);
                    } while (cur.moveToNext());
                }
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the position, not the database id; code that needs the row id reads
            // SpeedDialItem.id instead.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_speeddial, null);
                holder = new ViewHolder();
                holder.textSpeedDialNum = (TextView) convertView.findViewById(R.id.tvSpeedDialNum);
                holder.textContactName = (TextView) convertView.findViewById(R.id.tvSpeedDialContactName);
                holder.textPhoneNumber = (TextView) convertView.findViewById(R.id.tvSpeedDialPhone);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Colours are applied on every bind, not only on inflation, so recycled rows pick up
            // the current theme.
            holder.textSpeedDialNum.setTextColor(getThemeConfig().currentTheme.fontColor1);
            holder.textContactName.setTextColor(getThemeConfig().currentTheme.fontColor1);
            holder.textPhoneNumber.setTextColor(getThemeConfig().currentTheme.fontColor2);

            final SpeedDialUtils.SpeedDialItem sdi = list.get(position);
            // Concatenated into a String because setText(int) would treat the number as a resource
            // id.
            holder.textSpeedDialNum.setText(sdi.speedDialNumber+"");
            holder.textContactName.setText(sdi.contactName);
            holder.textPhoneNumber.setText(sdi.phoneNumber);

            return convertView;
        }

        class ViewHolder {
            TextView textSpeedDialNum;
            TextView textContactName;
            TextView textPhoneNumber;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DialerPreference.updateConfigLang(getApplicationContext());
    }

}
