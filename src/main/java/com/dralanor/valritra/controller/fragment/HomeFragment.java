/*
 * Builds the home tab screen: a rotating spotlight, the most recent videos and, on tablets only,
 * today's schedule. onCreateView inflates the layout and picks views by device. Tablets use a
 * timed view pager with a page indicator, a horizontal gallery and a schedule strip. Phones build
 * a carousel in code that later becomes a header row of the recent-videos list. It then takes the
 * API from the application and starts the network requests; each SafeNetworkCallback fills its own
 * views when data arrives and passes failures to handleNetworkError, and taps open a link, a show
 * or the video player.
 */
package com.dralanor.valritra.controller.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.ViewFlipper;

import ca.valritra.vmobile.R;

import com.google.common.base.Optional;
import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.VTheme;
import com.dralanor.valritra.controller.activity.VideoPlayerActivity;
import com.dralanor.valritra.controller.activity.internal.VTab;
import com.dralanor.valritra.controller.activity.internal.VTabHolder;
import com.dralanor.valritra.controller.adapter.MostRecentAdapter;
import com.dralanor.valritra.controller.adapter.SpotlightGalleryAdapter;
import com.dralanor.valritra.controller.adapter.SpotlightViewPagerAdapterTablet;
import com.dralanor.valritra.model.Schedule;
import com.dralanor.valritra.model.Spotlight;
import com.dralanor.valritra.model.Video;
import com.dralanor.valritra.model.VideoList;
import com.dralanor.valritra.technical.helper.DateHelper;
import com.dralanor.valritra.technical.helper.ViewScaler;
import com.dralanor.valritra.technical.network.SafeNetworkCallback;
import com.dralanor.valritra.technical.network.VApi;
import com.dralanor.valritra.view.CarouselView;
import com.dralanor.valritra.view.HorizontalListView;
import com.dralanor.valritra.view.PageIndicatorView;
import com.dralanor.valritra.view.layout.TimedViewPager;
import com.dralanor.valritra.view.skinnable.SkinnableTextView;

import java.util.List;

public class HomeFragment extends BaseFragment implements VTabHolder {
    public static final String TAG = HomeFragment.class.getSimpleName();

    /**
     * Phone only: created in onCreateView and later added as the first header of mostRecentsList,
     * so it stays null on tablets.
     */
    private CarouselView spotlightGalleryPhone;
    /**
     * Tablet only; mostRecentsList is found by the same R.id.most_recents, cast to a different
     * view type per device layout.
     */
    private HorizontalListView mostRecentsGallery;
    private ListView mostRecentsList;
    /**
     * Tablet only, like the adapter below, which the schedule click listener reads to look up the
     * tapped show.
     */
    private HorizontalListView scheduleList;
    private ScheduleAdapter adapter;
    private PageIndicatorView pageIndicator;
    /**
     * Tablet only; set to null again in onDestroyView.
     */
    private TimedViewPager spotlightViewPagerTablet;
    private ViewGroup spotlightLayoutRoot;
    /**
     * Assigned in onCreateView before any load call, since all three loaders use it.
     */
    private VApi api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void configHeader(ViewFlipper headerContainer) {
        super.configHeader(headerContainer);
        // On phones the header flipper is switched to its first child; tablets leave it as the
        // base call left it.
        if (!isTablet()) {
            headerContainer.setDisplayedChild(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records a screen view named Home on every resume, so each return to this tab is counted
        // again.
        getLocalytics().tagScreen("Home");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home, container, false);
        if (isTablet()) {
            spotlightViewPagerTablet = (TimedViewPager) view.findViewById(R.id.spotlight);
            // Kept invisible until buildSpotlightTablet has an adapter to show, so an empty pager
            // never appears.
            spotlightViewPagerTablet.setVisibility(View.INVISIBLE);

            pageIndicator = (PageIndicatorView) view.findViewById(R.id.spotlight_pageindicator);
            mostRecentsGallery = (HorizontalListView) view
                    .findViewById(R.id.most_recents);
            scheduleList = (HorizontalListView) view
                    .findViewById(R.id.schedule_list);

            spotlightLayoutRoot = (ViewGroup) view.findViewById(R.id.spotlight_root);

            pageIndicator.setColorOn(VTheme.getThemeColor(getActivity()));
            pageIndicator.setColorOff(getResources().getColor(R.color.pageindicator_off));

            // mutate() gives this view its own drawable state, so changing the tile mode does not
            // alter other views using the same background resource; REPEAT then tiles the bitmap
            // across the width.
            BitmapDrawable d = (BitmapDrawable) view.findViewById(R.id.spotlight_pagerindicator_bg).getBackground();
            d.mutate();
            d.setTileModeX(Shader.TileMode.REPEAT);

        } else {
            mostRecentsList = (ListView) view
                    .findViewById(R.id.most_recents);

            // Create the gallery and set the content
            spotlightGalleryPhone = new CarouselView(getActivity());
            // The 250 dp height is converted to pixels for the screen density, e.g. 500 px at
            // density 2.0; buildSpotlightPhone later rescales it.
            spotlightGalleryPhone.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            250, getResources().getDisplayMetrics())));
            // The resource holds seconds and the carousel takes milliseconds here, so 5 becomes
            // 5000.
            spotlightGalleryPhone.startFlipping(getResources().getInteger(R.integer.spotlight_switch_delay_in_seconds) * 1000);

            spotlightGalleryPhone.setBackgroundColor(getResources().getColor(R.color.white));
            spotlightGalleryPhone.setPadding(0, 0, 0, 12);
        }

        // Must run before the load calls below, which all go through api.
        api = VApplication.getApplication().getApi();

        // The requests run independently and may finish in any order; each callback only fills
        // views that already exist from the code above.
        loadSpotlight();

        loadMostRecentVideos();
        // Only the tablet layout has a schedule strip, so phones never request it.
        if (isTablet()) {
            loadSchedule();
        }

        return view;
    }

    private void loadSpotlight() {
        api.getSpotlight(new SafeNetworkCallback<Spotlight>(this) {

            @Override
            public void onSuccess(Spotlight spotlight, Object owner) {
                Log.i(TAG, "received the spotlight successfully");

                // Each builder uses only the spotlight view found or created for its device in
                // onCreateView.
                if (isPhone()) {
                    buildSpotlightPhone(spotlight);
                } else {
                    buildSpotlightTablet(spotlight);
                }
            }

            @Override
            public void onException(Exception e, Object owner) {
                handleNetworkError(e);
            }
        });
    }

    private void buildSpotlightPhone(Spotlight spotlight) {
        // With no spotlight or no item list the carousel is left without an adapter.
        if (spotlight == null || spotlight.getItems() == null) {
            return;
        }

        final SpotlightGalleryAdapter adapter = new SpotlightGalleryAdapter(getActivity(), spotlight);
        spotlightGalleryPhone.setAdapter(adapter);
        spotlightGalleryPhone.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View v, int position, long id) {
                Spotlight.Item item = (Spotlight.Item) adapter.getItem(position);
                onSpotlightItemClick(item);
            }
        });
        // move to the middle
        spotlightGalleryPhone.setSelection(spotlight.getItems().size() * 10000);
        ViewScaler.scaleViewHeight(getActivity().getWindowManager(), spotlightGalleryPhone, 0, 1.74);
        spotlightGalleryPhone.setVisibility(View.VISIBLE);
    }

    /**
     * A present URL takes priority and is opened with ACTION_VIEW by whatever app handles it;
     * otherwise the item's show id opens in the host activity. Both the phone and tablet
     * spotlights route taps here.
     */
    private void onSpotlightItemClick(Spotlight.Item item) {
        if (item.getUrl().isPresent()) {
            Intent openBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUrl().get()));
            startActivity(openBrowser);
        } else {
            getHostActivity().openShow(item.getShowId());
        }
    }

    @Override
    public void onDestroyView() {
        // Only the pager reference is dropped here; the other view fields keep their last values
        // until onCreateView replaces them.
        spotlightViewPagerTablet = null;
        super.onDestroyView();
    }

    private void buildSpotlightTablet(Spotlight spotlight) {
        // The adapter gets the current user's favorite helper and sends item taps back to
        // onSpotlightItemClick.
        SpotlightViewPagerAdapterTablet adapter = new SpotlightViewPagerAdapterTablet(getActivity(), spotlight, VApplication.getApplication().getCurrentUser().getFavoriteHelper(), new SpotlightViewPagerAdapterTablet.OnSpotlightItemClickListener() {
            @Override
            public void onItemClick(Spotlight.Item item) {
                onSpotlightItemClick(item);
            }
        });

        spotlightViewPagerTablet.setAdapter(adapter);
        // Starting at the adapter's middle position leaves room to page in both directions, as the
        // phone carousel does.
        spotlightViewPagerTablet.setCurrentItem(adapter.getMiddlePosition());
        spotlightViewPagerTablet.setVisibility(View.VISIBLE);


        // The page count is half the item count rounded up, e.g. 5 items give ceil(2.5) = 3 pages.
        pageIndicator.setupWith(spotlightViewPagerTablet, (int) Math.ceil(spotlight.getItems().size() / 2.0), 4);

        pageIndicator.setVisibility(View.VISIBLE);

        spotlightLayoutRoot.setVisibility(View.VISIBLE);

        spotlightViewPagerTablet.startFlipping(getResources().getInteger(R.integer.spotlight_switch_delay_in_seconds));
    }

    private void loadMostRecentVideos() {
        api.getMostRecentVideos(new SafeNetworkCallback<VideoList>(this) {

            @Override
            public void onSuccess(VideoList videos, Object owner) {
                Log.i(TAG, "received the most recent videos successfully");
                // One adapter, built from an array copy of the video list, serves both the tablet
                // gallery and the phone list.
                final MostRecentAdapter adapter = new MostRecentAdapter(getActivity(),
                        R.layout.video_item, videos.getVideos().toArray(new Video[0]));

                final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view,
                                            int position, long id) {
                        // The id, not the position, indexes the adapter: on phones the list has
                        // two header rows, and ListView reports the wrapped adapter's own id for
                        // the row, so with position-based ids the first video, tapped at position
                        // 2, gives id 0.
                        int videoIndex = (int) id;
                        Video video = adapter
                                .getItem(videoIndex);
                        startActivity(VideoPlayerActivity.newIntent(getActivity(), video.getUid()));
                        VApplication.activityIsStarting = true;
                    }
                };

                if (isTablet()) {
                    mostRecentsGallery.setAdapter(adapter);
                    mostRecentsGallery.setOnItemClickListener(onItemClickListener);
                } else {
                    mostRecentsList.setVerticalFadingEdgeEnabled(true);
                    mostRecentsList.setCacheColorHint(getResources().getColor(R.color.translucent_10percent_black));

                    // The carousel becomes the first header so it scrolls away with the videos;
                    // headers are added before setAdapter because older ListView versions reject
                    // headers added afterwards.
                    mostRecentsList.addHeaderView(spotlightGalleryPhone);
                    // The label sits in a padded container so the theme-colored background hugs
                    // the text instead of spanning the row.
                    FrameLayout labelContainer = new FrameLayout(getActivity());
                    SkinnableTextView label = new SkinnableTextView(getActivity());
                    label.setText(R.string.most_recent_videos_header);
                    label.setPadding(8, 3, 8, 3);
                    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                    label.setLayoutParams(layoutParams);
                    label.setTextColor(getResources().getColor(R.color.white));
                    label.setBackgroundColor(VTheme.getThemeColor(getActivity()));
                    label.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Graphik-Bold.otf"));

                    labelContainer.setPadding(8, 8, 0, 8);
                    labelContainer.addView(label);
                    labelContainer.setBackgroundResource(R.drawable.background);
                    // Not selectable: a header row has no video, so a tap on the label does nothing.
                    mostRecentsList.addHeaderView(labelContainer, null, false);
                    mostRecentsList.setAdapter(adapter);
                    mostRecentsList.setOnItemClickListener(onItemClickListener);
                }
            }

            @Override
            public void onException(Exception e, Object owner) {
                handleNetworkError(e);
            }
        });
    }

    private void loadSchedule() {
        api.getSchedule(new SafeNetworkCallback<Schedule>(this) {

            @Override
            public void onSuccess(Schedule result, Object owner) {
                // Only today's shows are listed; if the schedule has no entry for today the strip
                // gets no adapter and stays empty.
                if (result.getToday().isPresent()) {
                    adapter = new ScheduleAdapter(getActivity(), result.getToday().get().getShows());
                    scheduleList.setAdapter(adapter);
                    scheduleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view,
                                                int position, long id) {
                            // Tapping a show without an id does nothing; the adapter's isEnabled
                            // also marks such rows as disabled.
                            Schedule.Show clickedItem = (Schedule.Show) adapter.getItem(position);
                            if (clickedItem.getShowId().isPresent()) {
                                getHostActivity().openShow(clickedItem
                                        .getShowId().get());
                            }
                        }
                    });
                }
            }

            @Override
            public void onException(Exception e, Object owner) {
                handleNetworkError(e);
            }
        });
    }

    /**
     * Attached to each row with setTag, so a recycled row gets its two text views back without
     * another findViewById.
     */
    static private class ViewHolder {
        SkinnableTextView hour;
        SkinnableTextView title;
    }

    /**
     * Lists today's shows with the position as row id; rows whose show has no id are disabled and
     * drawn in the unclickable color, others in the theme color.
     */
    static private class ScheduleAdapter extends BaseAdapter {
        private List<Schedule.Show> shows;
        private Context context;

        private ScheduleAdapter(Context context, List<Schedule.Show> shows) {
            this.context = context;
            this.shows = shows;
        }

        @Override
        public int getCount() {
            return shows.size();
        }

        @Override
        public Object getItem(int position) {
            return shows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return shows.get(position).getShowId().isPresent();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Schedule.Show show = (Schedule.Show) getItem(position);
            // A new row and holder are made only when no recycled view is passed in; otherwise the
            // existing holder is reused and only the texts and color are rebound.
            if (view == null) {
                view = View.inflate(context, R.layout.home_schedule_list_item, null);

                ViewHolder vh = new ViewHolder();
                vh.hour = (SkinnableTextView) view.findViewById(R.id.hour);
                vh.title = (SkinnableTextView) view.findViewById(R.id.title);
                view.setTag(vh);
            }

            final ViewHolder vh = (ViewHolder) view.getTag();
            // The show's date is shown as a 24-hour time, and the title in upper case.
            vh.hour.setText(DateHelper.formatTime24h(show.getDate()));
            vh.title.setText(show.getTitle().toUpperCase());

            final Optional<Integer> showId = show.getShowId();
            // Both branches set the color because a recycled row would otherwise keep the color of
            // the show it last displayed.
            if (showId.isPresent()) {
                vh.title.setTextColor(VTheme.getThemeColor(context));
            } else {
                vh.title.setTextColor(context
                        .getResources()
                        .getColor(
                                R.color.schedule_list_show_title_unclickable));
            }
            return view;
        }
    }

    /**
     * Identifies this fragment to the tab host as the home tab, reported as a root tab below.
     */
    @Override
    public VTab getVTab() {
        return VTab.HOME;
    }

    @Override
    public boolean isRootTab() {
        return true;
    }
}
