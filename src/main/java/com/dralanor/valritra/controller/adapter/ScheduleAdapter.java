/*
 * Lists the shows of one schedule day, optionally only the current user's favourites. Rows come in
 * two view types: a one-liner used only on tablets for shows with neither an image nor a subtitle,
 * and a full row for all other shows. isOneLiner makes that choice, and both getItemViewType and
 * getView use it, so recycled rows always match their layout. A row is enabled only when its show
 * has a show id. Only such rows get a visible favourite button, which toggles the favourite
 * through the FavoriteHelper.
 */
package com.dralanor.valritra.controller.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import ca.valritra.vmobile.R;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.VTheme;
import com.dralanor.valritra.model.Schedule;
import com.dralanor.valritra.technical.helper.DateHelper;
import com.dralanor.valritra.technical.helper.Device;
import com.dralanor.valritra.technical.helper.FavoriteHelper;
import com.dralanor.valritra.view.NetworkImageView;
import com.dralanor.valritra.view.skinnable.SkinnableTextView;

import java.util.List;

public class ScheduleAdapter extends BaseAdapter {
    private static String TAG = ScheduleAdapter.class.getSimpleName();
    private static final int VIEWTYPE_FULL = 0;
    private static final int VIEWTYPE_ONELINER = 1;

    private final Context context;
    private final Schedule.Day day;
    private final boolean isTablet;
    /**
     * Always the current user's helper from the application. It is used both for the favourites
     * filter and for the favourite buttons.
     */
    private final FavoriteHelper fh;
    private List<Schedule.Show> shows;

    public ScheduleAdapter(Context context, Schedule.Day day, boolean favoritesOnly) {
        this.context = context;
        this.day = day;
        this.fh = VApplication.getApplication().getCurrentUser().getFavoriteHelper();

        if (favoritesOnly) {
            // In favourites mode the list is a filtered copy made once here, so favourites changed
            // later do not add or remove rows.
            this.shows = getFavorites(day.getShows());
        } else {
            this.shows = day.getShows();
        }

        if (context == null) {
            Log.e(TAG, "context was null???");
        }

        isTablet = Device.isTablet(context);
    }

    private List<Schedule.Show> getFavorites(List<Schedule.Show> shows) {
        return Lists.newArrayList(Collections2.filter(shows, new Predicate<Schedule.Show>() {
            @Override
            public boolean apply(Schedule.Show input) {
                // Shows without an id are dropped before the lookup, and the integer id is turned
                // into a string because the helper keys favourites by string.
                return input.getShowId().isPresent() && fh.isFavorite(String.valueOf(input.getShowId().get()));
            }
        }));
    }

    public int getCount() {
        return shows.size();
    }

    public Object getItem(int position) {
        return shows.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        final Schedule.Show show = getShow(position);

        // Rows for shows without an id are not clickable, and they match the greyed title and
        // hidden button set in the row views.
        return show.getShowId().isPresent();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView ask isEnabled for each position instead of treating
        // every row as clickable.
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        final Schedule.Show show = shows.get(position);
        // This must match the choice made in getView, or a convertView of the other layout could
        // be handed back and its holder would lack views.
        return isOneLiner(show) ? VIEWTYPE_ONELINER : VIEWTYPE_FULL;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Schedule.Show show = getShow(position);

        return isOneLiner(show) ? getOneLiner(show, convertView) : getFullView(show, convertView);
    }

    @Override
    public int getViewTypeCount() {
        // The two type constants, 0 and 1, must both stay below this count.
        return 2;
    }

    private View getOneLiner(final Schedule.Show show, View convertView) {
        View view = convertView;

        if (view == null) {
            view = View.inflate(context, R.layout.schedule_list_item_oneliner, null);

            ViewHolder vh = new ViewHolder();
            vh.hour = (SkinnableTextView) view.findViewById(R.id.hour);
            vh.showTitle = (SkinnableTextView) view.findViewById(R.id.show_title);

            view.setTag(vh);
        }

        final ViewHolder vh = (ViewHolder) view.getTag();
        vh.hour.setText(DateHelper.formatTime24h(show.getDate()));
        vh.showTitle.setText(show.getTitle().toUpperCase());

        // The button is looked up again on every bind and is null-checked here, so a one-liner
        // layout may lack it. The one-liner sets no click listener and no favourite background.
        vh.favoriteButton = (ImageButton) view.findViewById(R.id.schedule_like_button);
        final Optional<Integer> showId = show.getShowId();

        if (showId.isPresent()) {
            vh.showTitle.setTextColor(VTheme.getThemeColor(context));
            if (vh.favoriteButton != null) {
                vh.favoriteButton.setVisibility(View.VISIBLE);
            }

        } else {
            vh.showTitle.setTextColor(context.getResources().getColor(R.color.schedule_list_show_title_unclickable));
            if (vh.favoriteButton != null) {
                vh.favoriteButton.setVisibility(View.INVISIBLE);
            }
        }

        return view;
    }

    private View getFullView(final Schedule.Show show, View convertView) {
        View view = convertView;

        if (view == null) {
            view = View.inflate(context, R.layout.schedule_list_item, null);

            ViewHolder vh = new ViewHolder();
            vh.hour = (SkinnableTextView) view.findViewById(R.id.hour);
            vh.showTitle = (SkinnableTextView) view.findViewById(R.id.show_title);

            if (isTablet) {
                vh.subtitle = (TextView) view.findViewById(R.id.subtitle);
                vh.description = (TextView) view.findViewById(R.id.episode_description);
                vh.image = (NetworkImageView) view.findViewById(R.id.image);
            }

            view.setTag(vh);
        }

        final ViewHolder vh = (ViewHolder) view.getTag();
        vh.hour.setText(DateHelper.formatTime24h(show.getDate()));
        vh.showTitle.setText(show.getTitle().toUpperCase());

        vh.favoriteButton = (ImageButton) view.findViewById(R.id.schedule_like_button);
        final Optional<Integer> showId = show.getShowId();

        if (showId.isPresent()) {
            if (isTablet) {
                vh.showTitle.setTextColor(VTheme.getThemeColor(context));
            } else {
                // On phones the title gets a themed colour state list rather than a single colour,
                // so its colour can follow the row's state.
                vh.showTitle.setTextColor(VTheme.getThemedColorStateListFromRootName("text_selector", context));
            }

            vh.favoriteButton.setVisibility(View.VISIBLE);
            // The button's background shows the show's current favourite state each time the row
            // is bound, which matters because rows are recycled between shows.
            fh.setBackground(vh.favoriteButton, Integer.toString(showId.get()));
            vh.favoriteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Inside onClick, view is the clicked button, and findViewById on a view
                    // returns that view itself when its id matches.
                    fh.performSwitch((ImageButton) view.findViewById(R.id.schedule_like_button), Integer.toString(showId.get()));
                }
            });

        } else {
            vh.showTitle.setTextColor(context.getResources().getColor(R.color.schedule_list_show_title_unclickable));
            // The full layout's button is not null-checked, so schedule_list_item must contain
            // schedule_like_button.
            vh.favoriteButton.setVisibility(View.INVISIBLE);
        }

        if (isTablet) {
            // Missing optional fields become a null image source and empty text. That clears
            // whatever a recycled tablet row showed before.
            vh.image.setImageSource(show.getImage().orNull());
            vh.subtitle.setText(show.getSubtTitle().or(""));
            Spanned description = Html.fromHtml(show.getDescription().or(""));
            vh.description.setText(description);
        }

        return view;
    }

    public Schedule.Show getShow(int position) {
        return (Schedule.Show) getItem(position);
    }

    private boolean isOneLiner(Schedule.Show show) {
        // Always false on phones, so phones use only the full layout.
        return isTablet && !show.getImage().isPresent() && !show.getSubtTitle().isPresent();
    }

    private static class ViewHolder {
        SkinnableTextView hour;
        SkinnableTextView showTitle;
        ImageButton favoriteButton;

        TextView subtitle;
        TextView description;
        NetworkImageView image;
    }

    public Schedule.Day getDay() {
        return day;
    }

}
