/*
 * A list preference that allows several choices. onPrepareDialogBuilder turns the stored joined
 * string into one checked flag per entry value. The dialog's clicks update those flags, and
 * onDialogClosed joins the checked values back into a string. mChecked is the state the three
 * share, so a dialog must be prepared before it closes.
 */
package me.dialer.DialerOne.vc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;

import java.util.Arrays;
import java.util.List;

/**
 * ListPreference whose dialog lets several entries be checked. The value is a String: the checked
 * entry values in entry order, joined by SEPARATOR ("" when none is checked). It is stored only
 * when the dialog is closed with its positive button and the change listener accepts it.
 */
public class ListPreferenceMultiSelect extends ListPreference {

	public static final String SEPARATOR = "XseparatorX";

	/**
	 * Parallel to getEntryValues(): mChecked[i] tells whether entry value i is checked in the open
	 * dialog.
	 */
	private boolean[] mChecked;

	public ListPreferenceMultiSelect(Context context) {
		super(context);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// super is not called: it would make the list single-choice and drop the positive button.
		CharSequence[] values = getEntryValues();
		String value = getValue();
		// Example: with entry values a, b, c and stored value "aXseparatorXc", selected is [a, c]
		// and the flags become true, false, true.
		List<String> selected = Arrays.asList(value == null ? new String[0] : value.split(SEPARATOR));
		mChecked = new boolean[values.length];
		for (int i = 0; i < values.length; i++) {
			mChecked[i] = selected.contains(values[i].toString());
		}
		builder.setMultiChoiceItems(getEntries(), mChecked,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						mChecked[which] = isChecked;
					}
				});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (!positiveResult) {
			return;
		}
		CharSequence[] values = getEntryValues();
		StringBuilder value = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			// Entry order, not click order, decides the joined order: checking c and then a still
			// stores a before c.
			if (mChecked[i]) {
				if (value.length() > 0) {
					value.append(SEPARATOR);
				}
				value.append(values[i]);
			}
		}
		if (callChangeListener(value.toString())) {
			setValue(value.toString());
		}
	}
}
