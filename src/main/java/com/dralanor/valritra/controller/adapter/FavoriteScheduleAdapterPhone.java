/*
 * Builds the phone list of favourite shows as one merged list, with a date header followed by that
 * day's favourite shows. Each day gets a ScheduleAdapter in favourites-only mode. Days whose
 * filtered adapter is empty add nothing, not even a header. Each header is a separately inflated
 * view added to the MergeAdapter just before its day's rows.
 */
package com.dralanor.valritra.controller.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import ca.valritra.vmobile.R;

import com.commonsware.cwac.merge.MergeAdapter;
import com.dralanor.valritra.model.Schedule;
import com.dralanor.valritra.technical.helper.DateHelper;
import com.dralanor.valritra.technical.helper.FavoriteHelper;
import com.dralanor.valritra.technical.helper.Fonts;

import java.util.List;
import java.util.Locale;

public class FavoriteScheduleAdapterPhone extends MergeAdapter {
    private static String TAG = FavoriteScheduleAdapterPhone.class.getSimpleName();

    private final Context context;
    private final FavoriteHelper favoriteHelper;
    private List<Schedule.Day> days;

    public FavoriteScheduleAdapterPhone(Context context, List<Schedule.Day> days, FavoriteHelper favoriteHelper) {
        this.context = context;
        this.days = days;
        this.favoriteHelper = favoriteHelper;

        // The whole list is built once here from the days given, and later changes to that list
        // are not reflected.
        createList();
    }

    private void createList() {
        for (Schedule.Day day : days) {
            // Filtering is done inside ScheduleAdapter with the current user's FavoriteHelper
            // taken from the application, not with the helper passed to this adapter.
            ScheduleAdapter adapter = new ScheduleAdapter(context, day, true);
            if (adapter.getCount() > 0) {
                addSectionHeader(day);
                addAdapter(adapter);
            }
        }
    }


    private void addSectionHeader(Schedule.Day day) {
        View view = View.inflate(context, R.layout.schedule_list_item_favorite_section_header, null);
        TextView date = (TextView) view.findViewById(R.id.date);

        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(DateHelper.formatWeekday(day.getDate(), Locale.CANADA_FRENCH));
        // index marks the end of the weekday text. For a 5-character weekday it is 5, so the first
        // span covers 0 to 5 and the second starts at 5.
        int index = sb.length();
        int colorDayAndMonth = context.getResources().getColor(R.color.schedule_favorite_header_day_and_month);
        sb.setSpan(new ForegroundColorSpan(colorDayAndMonth), 0, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The space falls inside the second span, which runs from index to the end of the text.
        sb.append(" ");

        colorDayAndMonth = context.getResources().getColor(R.color.schedule_favorite_header_day_and_month);
        sb.append(DateHelper.formatDateAndMonth(day.getDate(), 99, Locale.CANADA_FRENCH));
        sb.setSpan(new ForegroundColorSpan(colorDayAndMonth), index, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        date.setText(sb);
        Fonts.applyOpenSansBold(date);

        addView(view);
    }

}
