/*
 * Inflates the bottom tab bar and forwards taps on its five tab buttons to an
 * OnTabChangedListener, passing a tab id read from each button's tag. setOnTabChangedListener
 * looks its buttons up in the view created by onCreateView, so it can only be called after that
 * view exists.
 */
package com.dralanor.valritra.controller.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.view.OnTabChangedListener;
import com.dralanor.valritra.view.layout.RelativeRadioGroup;

public class MenuFragment extends Fragment {
	
	private RelativeRadioGroup radioGroup;
	private View view;
    
    @Override
    public void onPause() {
    	super.onPause();
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	// The root view is kept in a field because setOnTabChangedListener looks up the buttons in
    	// it later.
    	view = inflater.inflate(R.layout.menu_fragment, container, false);    	    	
    	radioGroup = (RelativeRadioGroup) view.findViewById(R.id.tab_radiogroup);
    	return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }
    
    public void setOnTabChangedListener(final OnTabChangedListener onTabChangedListener) {
    	// Determine which tab was pressed and call the tab changed listener
    	RadioButton homeButton = (RadioButton) view.findViewById(R.id.tab_home);
    	RadioButton showButton = (RadioButton) view.findViewById(R.id.tab_shows);
    	RadioButton liveButton = (RadioButton) view.findViewById(R.id.tab_live);
    	RadioButton scheduleButton = (RadioButton) view.findViewById(R.id.tab_schedule);
    	RadioButton settingsButton = (RadioButton) view.findViewById(R.id.tab_settings);
    	
    	View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each button's tag must be a numeric string; Integer.valueOf throws
				// NumberFormatException otherwise.
				String tag = (String) view.getTag();
				int tabId = Integer.valueOf(tag);
				// With a null listener, tab taps are ignored.
				if (onTabChangedListener != null) {
					onTabChangedListener.onTabChanged(tabId);
				}
			}
		};
    	
    	homeButton.setOnClickListener(clickListener);
    	showButton.setOnClickListener(clickListener);
    	liveButton.setOnClickListener(clickListener);
    	scheduleButton.setOnClickListener(clickListener);
    	settingsButton.setOnClickListener(clickListener);
    }
}
