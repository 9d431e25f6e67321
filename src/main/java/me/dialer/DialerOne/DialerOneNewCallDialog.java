/*
 * Dialog-style activity that offers to save a phone number as a new contact. The number arrives as
 * a string extra under PARAM_NEW_NUMBER. OK passes it to ContactsUtils.createAddContact and closes
 * the dialog; Cancel only closes it.
 */
package me.dialer.DialerOne;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import me.dialer.DialerOne.utils.ContactsUtils;

public class DialerOneNewCallDialog extends Activity {

	public static final String PARAM_NEW_NUMBER = "DialerOneNewNumber";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView; the icon
		// drawable can only be set after the layout is in place.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.dialog_save_call);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);

		final Intent intent = getIntent();
		// Null if the extra is missing, and passed on to createAddContact unchanged.
		final String incomingNumber = intent.getStringExtra(PARAM_NEW_NUMBER);		

		final TextView text = (TextView)findViewById(R.id.textDialogMsg);
		text.setText(R.string.dialog_create_new_call_summary);

        findViewById(R.id.btnDialogOk).setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View view) {
				ContactsUtils.createAddContact(getApplicationContext(), incomingNumber);		
				finish();
			}
        });    	
		
        findViewById(R.id.btnDialogCancel).setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View view) {
				finish();
			}
        });    
	}
	
}
