/*
 * Builds a horizontal row with a favorites tab followed by one tab per schedule day, and keeps one
 * tab checked. Each child is placed RIGHT_OF the view added before it, so buildLayoutParams must
 * read previousView before each add method updates it. Checking a tab, by touch or through
 * setSelected, reaches onCheckedChanged, which unchecks the old tab, moves the touch lock and
 * tells the listener which day or the favorites tab was chosen.
 */
package com.dralanor.valritra.view.schedule;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ca.valritra.vmobile.R;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.dralanor.valritra.model.Schedule.Day;
import com.dralanor.valritra.technical.helper.DateHelper;
import com.dralanor.valritra.view.layout.CheckableLinearLayout;
import com.dralanor.valritra.view.skinnable.SkinnableCheckedTextView;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class ScheduleTabBar extends RelativeLayout implements CheckableLinearLayout.OnCheckedChangeListener {
    /**
     * Static and shared by every instance, so view ids stay distinct across tab bars and start at
     * 1. They are used only by the RIGHT_OF rules.
     */
    private static AtomicInteger idCounter = new AtomicInteger(1);

    /**
     * Maps each day tab to its day in both directions, and the favorites tab is never stored here.
     * Guava's put rejects a day already mapped to another tab, so a days list that repeats a day
     * throws.
     */
    private BiMap<CheckableLinearLayout, Day> buttonsAndDaysMapping = HashBiMap.create();
    private View previousView;
    private OnDayChangedListener listener;

    /**
     * The tab that is currently checked, or null before anything is selected. getSelectedDay reads
     * its day.
     */
    CheckableLinearLayout previousCheckable;
    CheckableLinearLayout favoriteCheckable;

    public ScheduleTabBar(Context context) {
        super(context);
    }

    public ScheduleTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScheduleTabBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * For three days the children are favorite, separator, day0, separator, day1, separator, day2.
     * selectedDay is matched by reference, so a null day or one missing from the list leaves no
     * day checked. A second call appends more views after the existing ones.
     */
    public void setupWithSchedule(List<Day> days, Day selectedDay) {
        addFavorite();
        addSeparator();

        for (int i = 0; i < days.size(); i++) {
            boolean isSelected = (days.get(i) == selectedDay);

            addDay(days.get(i), isSelected);

            if (i + 1 < days.size())
                addSeparator();
        }
    }

    private void addFavorite() {
        CheckableLinearLayout view = (CheckableLinearLayout) inflate(getContext(), R.layout.schedule_tabbar_item_favorites, null);
        // The layout params are built before previousView changes, so this tab sits to the right
        // of the view added before it.
        view.setLayoutParams(buildLayoutParams(73, 70));

        assignNewId(view);
        addView(view);

        view.addOnCheckedChangeListener(this);
        previousView = favoriteCheckable = view;
    }

    private void addDay(Day day, boolean isSelected) {
        CheckableLinearLayout view = (CheckableLinearLayout) inflate(getContext(), R.layout.schedule_tabbar_item, null);
        view.setLayoutParams(buildLayoutParams(73, 70));

        SkinnableCheckedTextView weekday = (SkinnableCheckedTextView) view.findViewById(R.id.day);
        weekday.setText(DateHelper.formatWeekday(day.getDate(), 3, Locale.CANADA_FRENCH));

        SkinnableCheckedTextView dayMonth = (SkinnableCheckedTextView) view.findViewById(R.id.day_months);
        dayMonth.setText(DateHelper.formatDateAndMonth(day.getDate(), 3, Locale.CANADA_FRENCH));

        assignNewId(view);
        addView(view);

        if (isSelected) {
            // setChecked runs before the listener is added, so the initial selection does not
            // notify the listener; the touch lock is set here as onCheckedChanged would.
            view.setChecked(true);
            view.setTouchLock(true);
            previousCheckable = view;
        }

        buttonsAndDaysMapping.put(view, day);
        view.addOnCheckedChangeListener(this);
        previousView = view;
    }

    private void addSeparator() {
        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.schedule_tab_separator);

        assignNewId(imageView);

        imageView.setLayoutParams(buildLayoutParams(1, 64));
        addView(imageView);

        previousView = imageView;
    }

    private void assignNewId(View view) {
        view.setId(idCounter.getAndIncrement());
    }

    private RelativeLayout.LayoutParams buildLayoutParams(int dipWidth, int dipHeight) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dipToPixel(dipWidth), dipToPixel(dipHeight));

        // The first view has no predecessor, so it is pinned to the parent's left edge.
        if (previousView != null)
            params.addRule(RIGHT_OF, previousView.getId());
        else
            params.addRule(ALIGN_PARENT_LEFT);

        return params;
    }

    private int dipToPixel(int dip) {
        // Scales by screen density and truncates, so 73 dp at density 1.5 gives 109.5, which
        // becomes 109 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }

    @Override
    public void onCheckedChanged(CheckableLinearLayout checkableLinearLayout, boolean isChecked) {
        // Unchecking also calls this with isChecked false, including the setChecked(false) call
        // just below, and that call is ignored.
        if (isChecked) {
            if (previousCheckable != null) {
                previousCheckable.setChecked(false);
                previousCheckable.setTouchLock(false);
            }

            checkableLinearLayout.setTouchLock(true);
            previousCheckable = checkableLinearLayout;

            if (listener != null) {
                if (checkableLinearLayout == favoriteCheckable)
                    listener.onFavoriteSelected();
                else
                    listener.onDayChanged(buttonsAndDaysMapping.get(checkableLinearLayout));
            }
        }
    }

    public void setOnDayChangedListener(OnDayChangedListener listener) {
        this.listener = listener;
    }

    public void setSelected(Day day) {
        // An unknown day has no tab and changes nothing. Checking the day's tab runs
        // onCheckedChanged through its listener; the day already selected stays checked.
        CheckableLinearLayout view = buttonsAndDaysMapping.inverse().get(day);
        if (view != null)
            view.setChecked(true);
    }

    /**
     * Returns null while the favorites tab is checked or before any selection, because neither one
     * is a key in the map.
     */
    public Day getSelectedDay() {
        return buttonsAndDaysMapping.get(previousCheckable);
    }

    public interface OnDayChangedListener {
        public void onDayChanged(Day day);

        public void onFavoriteSelected();
    }
}
