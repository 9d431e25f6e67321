/*
 * A ListView subclass that adds nothing: its one constructor, the one XML inflation uses, passes
 * context and attributes straight through.
 */
package me.dialer.DialerOne.vc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The dialer's result list, declared in XML (main_list). It behaves as a plain ListView.
 */
public class FixedListView extends ListView {

	public FixedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
