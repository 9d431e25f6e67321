/*
 * Shows one pager page chosen by a content string. newInstance stores the string in mContent,
 * onSaveInstanceState writes it under KEY_CONTENT, and onCreate reads it back, so a recreated
 * fragment keeps its page. onCreateView inflates the main list only when the string is "CallLog".
 * Any other value returns a null view, which leaves the fragment with no UI.
 */
package me.dialer.DialerOne.vc.pager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.dialer.DialerOne.R;

public class DialerPagerFragment extends Fragment {
	
	private static final String KEY_CONTENT = "ViewPagerFragment:Content";
	
    /**
     * The value a fragment keeps when it is created without newInstance and there is no saved
     * state.
     */
    private String mContent = "???";
    
    public static DialerPagerFragment newInstance(String content) {
        DialerPagerFragment fragment = new DialerPagerFragment();
        // Stored directly in the field rather than in an arguments bundle, so the value survives
        // recreation only through onSaveInstanceState.
        fragment.mContent = content;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("-->", "onCreate");
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getString(KEY_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.d("-->", "onCreateView; mContent=" + mContent);
    	View view = null;
    	
    	if ("CallLog".equals(mContent)) {
    		// attachToRoot is false because the fragment manager adds the returned view to the
    		// container itself.
    		view = inflater.inflate(R.layout.main_list, container, false);
    		
    	}
    	
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, mContent);
    }
}
