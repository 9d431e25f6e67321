/*
 * Assigns a speed-dial number to one phone number of a contact, whose name and id arrive as intent
 * extras. One spinner offers the numbers 1 to 99, preselected with the value
 * SpeedDialUtils.getNextSpeedDialNum returns. The other spinner lists the contact's numbers, and
 * OK saves the chosen pair before closing.
 */
package me.dialer.DialerOne.speeddial;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.util.ArrayList;

import me.dialer.DialerOne.R;
import me.dialer.DialerOne.cr.CrashReportHandler;
import me.dialer.DialerOne.utils.ContactsUtils;

public class SpeedDialSetActivity extends Activity {

    private ArrayList<ContactsUtils.PhoneTypeHelper> listPhones;

    /**
     * Static and filled once per process, so every instance shares the same list from 1 to 99.
     */
    private static final ArrayList<Integer> listNums = new ArrayList<Integer>();

    static {
        for (int i = 1; i <= 99; i++) {
            listNums.add(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        setContentView(R.layout.speeddial_view);

        CrashReportHandler.attach(this);

        Intent intentThis = getIntent();
        final String contactName = intentThis.getStringExtra("contactName");
        // Defaults to 0 when the extra is missing; the phone list is then whatever
        // getNumbersByContactID returns for 0.
        final long contactID = intentThis.getLongExtra("contactID", 0);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                R.drawable.icon);

        setTitle(contactName);

        listPhones = ContactsUtils.getNumbersByContactID(getApplicationContext(), contactID);

        final Spinner spinnerSpeedDialNums = (Spinner) findViewById(R.id.spinnerSpeedDialNum);

        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this,
                android.R.layout.simple_spinner_item, listNums);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSpeedDialNums.setAdapter(adapter);

        int nextSpeedDialNum = SpeedDialUtils.getNextSpeedDialNum(getContentResolver());

        // For values from 1 to 99 the position is the value minus one, so 7 selects index 6.
        spinnerSpeedDialNums.setSelection(adapter.getPosition(nextSpeedDialNum));

        final Spinner spinnerPhones = (Spinner) findViewById(R.id.spinnerPhone);

        ArrayAdapter<ContactsUtils.PhoneTypeHelper> adapterPhone = new ArrayAdapter<ContactsUtils.PhoneTypeHelper>(this,
                android.R.layout.simple_spinner_item, listPhones);
        adapterPhone.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPhones.setAdapter(adapterPhone);

        Button btnOk = (Button) findViewById(R.id.btnSetSpeedDial);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Integer selectedSpeedNum = (Integer) spinnerSpeedDialNums.getSelectedItem();
                ContactsUtils.PhoneTypeHelper pth = (ContactsUtils.PhoneTypeHelper) spinnerPhones.getSelectedItem();

                // Nothing is saved when the contact has no numbers or the chosen number is empty,
                // but the screen still closes.
                if (pth != null) {
                    String phoneNumber = pth.getPhone();
                    if (!TextUtils.isEmpty(phoneNumber)) {

                        // The item carries id 0 here, unlike items read from the provider, which
                        // carry their row id.
                        SpeedDialUtils.SpeedDialItem sdi = new SpeedDialUtils.SpeedDialItem(contactName, phoneNumber,
                                selectedSpeedNum, contactID, 0L);
                        SpeedDialUtils.saveSpeedDial(SpeedDialSetActivity.this, sdi, true);
                    }
                }
                finish();
            }
        });

        Button btnCancel = (Button) findViewById(R.id.btnCancelSpeedDial);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
