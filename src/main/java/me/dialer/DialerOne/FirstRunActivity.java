/*
 * First-run screen that closes on any touch or on Back, and in both cases reports RESULT_OK to the
 * activity that started it.
 */
package me.dialer.DialerOne;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

public class FirstRunActivity extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_run);
		
		findViewById(R.id.root_layout).setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				FirstRunActivity.this.setResult(RESULT_OK);
				FirstRunActivity.this.finish();
				// Returning true consumes the event; the first touch event, normally the down
				// press, already finishes the screen.
				return true;
			}
		});
	}

	@Override
	public void onBackPressed() {
		this.setResult(RESULT_OK);
		this.finish();
	}
}
