/*
 * Shows a day-by-day TV schedule fetched from the API once the activity is created. On success,
 * days from one day back to six days ahead are kept, a day tab bar is built, and the list is
 * filled with today's shows, or the first day's if today is absent. Then the list scrolls to the
 * show airing at the current time. Switching day or choosing favorites swaps the list adapter, and
 * tapping a show asks the host activity to open it.
 */
package com.dralanor.valritra.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import ca.valritra.vmobile.R;

import com.google.common.primitives.Ints;
import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.VTheme;
import com.dralanor.valritra.controller.activity.internal.VTab;
import com.dralanor.valritra.controller.activity.internal.VTabHolder;
import com.dralanor.valritra.controller.adapter.FavoriteScheduleAdapterPhone;
import com.dralanor.valritra.controller.adapter.ScheduleAdapter;
import com.dralanor.valritra.model.Schedule;
import com.dralanor.valritra.technical.helper.DateHelper;
import com.dralanor.valritra.technical.network.SafeNetworkCallback;
import com.dralanor.valritra.view.schedule.ScheduleTabBar;

import java.util.Date;
import java.util.List;

public class ScheduleFragment extends BaseFragment implements ScheduleTabBar.OnDayChangedListener,
        ListView.OnItemClickListener, VTabHolder {

    private static final String TAG = ScheduleFragment.class.getSimpleName();

    private ScheduleTabBar scheduleTabBar;
    private ListView scheduleList;

    private ScheduleAdapter adapter;

    private List<Schedule.Day> days;
    private Schedule schedule;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The dialog is shown before the request and hidden in both callbacks, so it closes
        // whether the request succeeds or fails.
        showProgressDialog();

        VApplication.getApplication().getApi().getSchedule(new SafeNetworkCallback<Schedule>(this) {

            @Override
            public void onSuccess(Schedule result, Object owner) {
                handleSuccess(result);
                hideProgressDialog();
            }

            @Override
            public void onException(Exception exception, Object owner) {
                handleNetworkError(exception);
                hideProgressDialog();
            }

        });
    }

    @Override
    public void configHeader(ViewFlipper headerContainer) {
        super.configHeader(headerContainer);

        TextView schedule = (TextView) getHostActivity().findViewById(R.id.header_label);
        schedule.setText(R.string.schedule);
        // Switches the header flipper to its second child, the one that shows the text label.
        headerContainer.setDisplayedChild(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.schedule, container, false);

        scheduleTabBar = (ScheduleTabBar) view.findViewById(R.id.schedule_menu);
        scheduleList = (ListView) view.findViewById(R.id.schedule_list);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	getLocalytics().tagScreen("Schedule");
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }

    /**
     * The result and the filtered days are kept in fields because buildView, onDayChanged and
     * onFavoriteSelected all read them later.
     */
    private void handleSuccess(Schedule result) {
        schedule = result;
        Date today = DateHelper.getToday();
        Date minDate = DateHelper.addDays(today, -1);
        Date maxDate = DateHelper.addDays(today, 6);
        days = result.getDaysBetween(minDate, maxDate);
        buildView();
    }

    private void buildView() {
    	// With no days in range, nothing is set up, and the tab bar and list stay empty.
    	if (days.size() != 0) {
    		// Guava's Optional.or falls back to the first day in range when the schedule has no
    		// entry for today.
    		Schedule.Day today = schedule.getToday().or(days.get(0));
    		scheduleTabBar.setupWithSchedule(days, today);
    		scheduleTabBar.setOnDayChangedListener(this);
    		adapter = new ScheduleAdapter(getActivity(), today, false);
    		scheduleList.setOnItemClickListener(this);
    		scheduleList.setAdapter(adapter);

    		if (isPhone()) {
    			scheduleList.setVerticalFadingEdgeEnabled(true);
    			scheduleList.setCacheColorHint(getResources().getColor(R.color.translucent_10percent_black));
    		}
    		// The scroll runs after setAdapter because scrollToDate reads the list's current
    		// adapter.
    		scrollToDate(new Date());
    		if (isTablet()) {
    			scheduleList.setSelector(VTheme.getThemedDrawableIdFromRootName("list_selector", getActivity()));
    		}
    	}
    }

    @Override
    public void onDayChanged(Schedule.Day day) {
    	
    	int previousPosition = scheduleList.getSelectedItemPosition();
        adapter = new ScheduleAdapter(getActivity(), day, false);
        scheduleList.setAdapter(adapter);
        // scrollToDate runs after this and sets the selection again, so its position is the one
        // the list ends on.
        scheduleList.setSelection(previousPosition);
        scrollToDate(new Date());
        
    }

    @Override
    public void onFavoriteSelected() {
        // The favorites adapter covers every day in range.
        scheduleList.setAdapter(new FavoriteScheduleAdapterPhone(getActivity(), days, VApplication.getApplication().getCurrentUser().getFavoriteHelper()));
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (isPhone()) {
	    	// The show must carry an id; calling get() on an absent Optional throws.
	    	Schedule.Show s = (Schedule.Show) scheduleList.getAdapter().getItem(position);
	    	getHostActivity().openShow(s.getShowId().get());	    	
		}
		else {
			Schedule.Show s = (Schedule.Show) scheduleList.getAdapter().getItem(position);
			getHostActivity().openShow(s.getShowId().get());
		}
	}
	
	/**
	 * An empty adapter is skipped, leaving the list at its top.
	 */
	private void scrollToDate(Date date) {
		if (scheduleList.getAdapter().getCount() > 0) {
			scheduleList.setSelection(getPositionBeforeDate(date));
		}
	}
	
	/**
	 * Both the target time and each show's start are normalized with DateHelper.removeDate and
	 * then compared. The method returns the first index i whose start is at or before the target
	 * while the next start is after it. For example, with starts 8:00, 9:30 and 11:00 and a target
	 * of 10:00, it returns 1; with a target of 7:00 no pair matches, and the loop reaches the last
	 * index and returns 2.
	 */
	private int getPositionBeforeDate(Date date) {
		date = DateHelper.removeDate(date);
		ListAdapter adapter = scheduleList.getAdapter();
		
		for (int i = 0; i < adapter.getCount(); i++) {
			if (i+1 == adapter.getCount()) {
				return i;
			}
			else {
				Schedule.Show a = (Schedule.Show) adapter.getItem(i);
				Schedule.Show b = (Schedule.Show) adapter.getItem(i + 1);
				
				Date startA = DateHelper.removeDate(a.getDate());
				Date startB = DateHelper.removeDate(b.getDate());
				
				if (date.compareTo(startA) >= 0 && date.compareTo(startB) < 0) {					
					return i;
				}
			}
		}
		
		// This line is reached only when the adapter is empty; the max with 0 turns the -1 into 0.
		return Ints.max(0, adapter.getCount() - 1);		
	}

    @Override
    public VTab getVTab() {
        return VTab.SCHEDULE;
    }

    @Override
    public boolean isRootTab() {
        // Schedule is a root tab, not a screen pushed on top of another tab.
        return true;
    }
}
