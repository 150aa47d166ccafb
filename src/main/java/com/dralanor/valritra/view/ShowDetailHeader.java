/*
 * Builds the header shown above a show's episode list. The layout is inflated once in the
 * constructor, and its child views are cached in a holder. The constructor also wires a season
 * picker dialog that reports the user's choice to a SeasonSelectedListener. Later, each call to
 * updateHeaderContent fills the cached views from a video list and the show. Every view that call
 * hides in one branch is made visible again in the other, so repeated calls with different lists
 * keep the header consistent. On tablets, extra views are filled, including a rendered second
 * video.
 */
package com.dralanor.valritra.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.valritra.vmobile.R;

import com.google.common.base.Strings;
import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.controller.activity.PlayWIthUsActivity;
import com.dralanor.valritra.controller.activity.VideoPlayerActivity;
import com.dralanor.valritra.controller.adapter.ShowDetailListAdapter;
import com.dralanor.valritra.model.PlayWithUs;
import com.dralanor.valritra.model.SeasonList;
import com.dralanor.valritra.model.Show;
import com.dralanor.valritra.model.Video;
import com.dralanor.valritra.model.VideoList;
import com.dralanor.valritra.technical.helper.DateHelper;
import com.dralanor.valritra.technical.helper.Device;
import com.dralanor.valritra.technical.helper.Fonts;
import com.dralanor.valritra.view.skinnable.SkinnableTextView;

import java.util.Date;

public class ShowDetailHeader extends LinearLayout {
    /**
     * Callbacks for the season dialog: its first entry calls onMostRecentVideosSelected, and every
     * later entry calls onSeasonSelected with the matching season.
     */
    public interface SeasonSelectedListener {
        void onSeasonSelected(SeasonList.Season season);

        void onMostRecentVideosSelected();
    }

    /**
     * Caches the findViewById results so updateHeaderContent can refresh views without looking
     * them up again; every field is assigned in inflateHeader.
     */
    private static class HeaderViewHolder {
        View view;
        ViewGroup seasonFilterBox;
        ViewGroup seasonBar;
        SkinnableTextView filterTextView;
        NetworkImageView image;
        SkinnableTextView showDescription;
        SkinnableTextView episodeTitle;
        SkinnableTextView airDate;
        TextView nextEpisodeHeader;
        RelativeLayout playWithUsRoot;
        TextView playWithUsSubText;
        SkinnableTextView showNameTablet;
        Button playVideoButton;
        FrameLayout listFirstItem;
        TextView nextEpisodeAirDateTablet;
        TextView nextEpisodeAirTimeTablet;
        ViewGroup nextEpisodeRootTablet;
        ViewGroup playWithUsNextEpisodeViewGroupTablet;
        TextView playWithUsShowTitleTablet;

        ImageView firstEpisodeNewTag;
    }

    /**
     * Assigned by inflateHeader during construction; every other method dereferences it and
     * assumes it is set.
     */
    private HeaderViewHolder holder;

    private final Activity activity;

    private Show show;
    private SeasonList seasonList;
    private SeasonSelectedListener listener;
    private VideoList videos;

    public ShowDetailHeader(Activity context, Show show, SeasonList seasonList, SeasonSelectedListener listener, VideoList videos) {
        super(context);
        this.activity = context;

        this.show = show;
        this.seasonList = seasonList;
        this.listener = listener;
        this.videos = videos;

        // AbsListView.LayoutParams is the type a ListView expects for its child and header views,
        // so other LayoutParams here would not fit a list.
        this.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER);

        // Order matters: configureSeasonFilter reads holder.seasonFilterBox, which only exists
        // after inflateHeader has run.
        inflateHeader();
        configureSeasonFilter();
    }

    private HeaderViewHolder inflateHeader() {
        // Because a non-null root is passed, inflate attaches the layout to this view and returns
        // this view, so view.findViewById and findViewById below search the same tree.
        final View view = inflate(getContext(), R.layout.show_detail_header, this);

        holder = new HeaderViewHolder();
        holder.view = view;
        holder.image = (NetworkImageView) view.findViewById(R.id.header_video_image);
        holder.episodeTitle = (SkinnableTextView) view.findViewById(R.id.episode_title);
        holder.airDate = (SkinnableTextView) view.findViewById(R.id.air_date);
        holder.seasonFilterBox = (ViewGroup) view.findViewById(R.id.season_filter_box);
        holder.nextEpisodeHeader = (TextView) view.findViewById(R.id.previous_shows_header);
        holder.filterTextView = (SkinnableTextView) view.findViewById(R.id.filter);
        holder.showDescription = (SkinnableTextView) view.findViewById(R.id.show_description);
        // The description is parsed as HTML, so markup in it is rendered as styled text rather
        // than shown literally.
        holder.showDescription.setText(Html.fromHtml(show.getDescription()));

        holder.playWithUsRoot = (RelativeLayout) findViewById(R.id.sd_pwu_root);
        holder.playWithUsSubText = (TextView) findViewById(R.id.sd_pwu_subtext);
        holder.seasonBar = (ViewGroup) findViewById(R.id.sd_seasonbar);
        holder.showNameTablet = (SkinnableTextView) view.findViewById(R.id.show_name);
        holder.firstEpisodeNewTag = (ImageView) view.findViewById(R.id.sd_firstepisode_new_tag);

        holder.playWithUsNextEpisodeViewGroupTablet = (ViewGroup) findViewById(R.id.sd_pwu_ne_root);
        holder.playWithUsShowTitleTablet = (TextView) findViewById(R.id.sd_pwu_showtitle);
        holder.nextEpisodeRootTablet = (ViewGroup) findViewById(R.id.sd_ne_root);
        holder.nextEpisodeAirDateTablet = (TextView) findViewById(R.id.sd_ne_airdate);
        holder.nextEpisodeAirTimeTablet = (TextView) findViewById(R.id.sd_ne_airtime);
        holder.listFirstItem = (FrameLayout) findViewById(R.id.sd_list_firstitem);

        holder.playVideoButton = (Button) findViewById(R.id.header_play_video_button);

        // Runs after inflation so the typefaces declared by tags reach every inflated child.
        Fonts.applyTypefaceToChildrenFromTag(view);

        return holder;
    }

    private void configureSeasonFilter() {
        // No seasons hides the picker entirely; any positive count shows it and makes it open the
        // dialog.
        if (seasonList.getCount() == 0) {
            holder.seasonFilterBox.setVisibility(View.GONE);
        } else if (seasonList.getCount() > 0) {
            holder.seasonFilterBox.setVisibility(View.VISIBLE);

            holder.seasonFilterBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The labels are built at click time from seasonList, so index 0 is always the
                    // fixed first entry.
                    final CharSequence[] items = getSeasonsAsCharArray();

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // Dialog positions are shifted by one against seasonList: with two
                            // seasons, item 0 is most recent, item 1 is seasonList.get(0), and
                            // item 2 is seasonList.get(1).
                            if (item == 0) {
                                listener.onMostRecentVideosSelected();
                            } else {
                                listener.onSeasonSelected(seasonList.get(item - 1));
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }
    }

    /**
     * Returns count + 1 labels: for seasons named A and B, it returns the previous_shows string
     * followed by A and B, matching the dialog index mapping.
     */
    public String[] getSeasonsAsCharArray() {
        String[] array = new String[seasonList.getCount() + 1];

        array[0] = getContext().getString(R.string.previous_shows);
        for (int i = 0; i < seasonList.getCount(); i++) {
            array[i + 1] = seasonList.get(i).getName();
        }

        return array;
    }

    /**
     * Refreshes the header from the first video of the list, or falls back to the show image when
     * the list is empty. It can be called again with a new list. The empty branch hides views that
     * the non-empty branch makes visible again.
     */
    public void updateHeaderContent(final String listTitle, VideoList videos) {
        // Replaces the stored list; the rest of the method reads the parameter directly.
        this.videos = videos;

        if (videos.getVideos().size() > 0) {
            // The UID is captured as final so the click listener starts the player for the video
            // that was first when this call ran.
            final long videoUID = videos.getVideos().get(0).getUid();

            final Video video = videos.getVideos().get(0);


            holder.airDate.setVisibility(View.VISIBLE);
            holder.airDate.setText(DateHelper.formatForDisplay(video.getAirDate()).toUpperCase());
            holder.episodeTitle.setVisibility(View.VISIBLE);
            holder.episodeTitle.setText(video.getEpisodeTitle().toUpperCase());

            holder.image.setImageSource(video.getImageUrl(), false);
            holder.nextEpisodeHeader.setVisibility(View.VISIBLE);
            holder.nextEpisodeHeader.setText(listTitle.toUpperCase());

            // A single listener is shared by the image and the play button, so both start the same
            // video.
            final OnClickListener playVideo = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getContext().startActivity(VideoPlayerActivity.newIntent(getContext(), videoUID));
                    // Sets the application-wide flag right after the player activity is requested.
                    VApplication.activityIsStarting = true;
                }
            };

            holder.image.setOnClickListener(playVideo);

            holder.seasonBar.setVisibility(VISIBLE);
            holder.playVideoButton.setVisibility(VISIBLE);
            holder.playVideoButton.setOnClickListener(playVideo);

        } else {
            // When the show has no image, the image view keeps whatever it showed before.
            if (show.getImage().isPresent()) {
                holder.image.setImageSource(show.getImage().get());
            }

            holder.episodeTitle.setVisibility(View.GONE);
            holder.airDate.setVisibility(View.GONE);
            holder.nextEpisodeHeader.setVisibility(View.GONE);
            // Clears the earlier play listener so tapping the fallback image cannot start the
            // previously first video.
            holder.image.setOnClickListener(null);
            holder.seasonBar.setVisibility(View.GONE);
            holder.playVideoButton.setVisibility(View.GONE);
        }

        // Play-with-us depends only on the show, not on the video list, so it is decided the same
        // way in both branches above.
        if (show.getPlayWithUs().isPresent()) {
            holder.playWithUsRoot.setVisibility(View.VISIBLE);
            holder.playWithUsRoot.setOnClickListener(new PlayWIthUsActivity.StartPlayWithUsOnClickListener(activity, show.getPlayWithUs().get().getUrl(), "ShowDetails"));
            holder.playWithUsSubText.setText(show.getPlayWithUs().get().getEndHour());
        } else {
            holder.playWithUsRoot.setVisibility(View.GONE);
        }

        // The views in this block exist only for tablet layouts; phones never touch them.
        if (Device.isTablet(getContext())) {
            // nullToEmpty keeps toUpperCase from failing when the show has no name.
            holder.showNameTablet.setText(Strings.nullToEmpty(show.getName()).toUpperCase());
            holder.playWithUsShowTitleTablet.setText(Strings.nullToEmpty(show.getName()).toUpperCase());

            // Rebuilds the embedded list item on every refresh so it follows the new list.
            inflateFirstItemForTablet(videos);

            holder.nextEpisodeRootTablet.setVisibility(show.hasNextEpisode() ? View.VISIBLE : View.GONE);
            if (show.hasNextEpisode()) {
                holder.nextEpisodeAirDateTablet.setText(show.getNextAirDateFormatted());
                holder.nextEpisodeAirTimeTablet.setText(show.getNextAirTimeFormatted());
            }

            // The shared container stays visible while either child has content, and is gone only
            // when there is neither a next episode nor play-with-us.
            boolean showViewgroup = show.hasNextEpisode() || show.getPlayWithUs().isPresent();
            holder.playWithUsNextEpisodeViewGroupTablet.setVisibility(showViewgroup ? View.VISIBLE : View.GONE);

            if (videos.getVideos().size() > 0) {
                // The first video's age decides the tag: aired 3 days ago gives a difference under
                // WEEK_IN_MILLIS, so the tag is VISIBLE; 8 days ago hides it; a future air date
                // gives a negative difference, so the tag is shown.
                Video video = videos.getVideos().get(0);
                // The "new" tag is shown for episodes aired less than a week ago
                holder.firstEpisodeNewTag.setVisibility(new Date().getTime() - video.getAirDate().getTime() >= DateUtils.WEEK_IN_MILLIS ? View.GONE : View.VISIBLE);
            } else {
                holder.firstEpisodeNewTag.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Renders adapter position 1, the second video, because the first video already fills the
     * header; with zero or one video the frame is left empty.
     */
    private void inflateFirstItemForTablet(VideoList videos) {
        // Clearing first keeps repeated refreshes from stacking several item views in the frame.
        holder.listFirstItem.removeAllViews();
        if (videos.getVideos().size() > 1) {
            ShowDetailListAdapter adapter = new ShowDetailListAdapter(getContext(), videos.getVideos(), false);
            // A null convertView makes the adapter build a fresh item view.
            View v = adapter.getView(1, null, null);
            holder.listFirstItem.addView(v, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
    }
}
