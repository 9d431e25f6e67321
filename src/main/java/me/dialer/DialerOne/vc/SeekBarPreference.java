/*
 * A preference that holds an int in mValue and uses the bound view's slider as its editor. The
 * constructor reads the max, and onSetInitialValue loads mValue from storage or from the default.
 * onBindView shows mValue and sends the user's moves back into mValue and storage, so every
 * rebinding starts the slider from mValue.
 */
package me.dialer.DialerOne.vc;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import me.dialer.DialerOne.R;

/**
 * Preference declared in XML that picks an int from 0 to android:max (100 if not given) with a
 * slider shown under its title and summary, next to the current value. Each move of the slider
 * by the user goes through the change listener and, if accepted, is persisted as an int.
 * android:defaultValue is read as an int.
 */
public class SeekBarPreference extends Preference {

	private final int mMax;
	private int mValue;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.max});
		mMax = a.getInt(0, 100);
		a.recycle();
		setLayoutResource(R.layout.x_vc_seek_bar_preference);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			// mValue is still 0 here, so 0 is the fallback when nothing was persisted.
			mValue = getPersistedInt(mValue);
		} else {
			mValue = (Integer) defaultValue;
			persistInt(mValue);
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		final TextView valueText = (TextView) view.findViewById(R.id.x_vc_seek_bar_value);
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.x_vc_seek_bar);
		seekBar.setOnSeekBarChangeListener(null);
		// The max is set before the progress, or a value above the slider's current max would be
		// clamped. With max 200 and value 150, setting the progress first against a max of 100
		// would show 100.
		seekBar.setMax(mMax);
		seekBar.setProgress(mValue);
		valueText.setText(String.valueOf(mValue));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!fromUser) {
					return;
				}
				if (callChangeListener(progress)) {
					mValue = progress;
					persistInt(progress);
					valueText.setText(String.valueOf(progress));
				} else {
					// A rejected move snaps back to the stored value. This setProgress reports
					// fromUser false, so it does not go through the change path again.
					seekBar.setProgress(mValue);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}
}
