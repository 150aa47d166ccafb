/*
 * Maps each list position to a video by adding a fixed offset into the given list, then binds that
 * video into a reused row. The offset is set once in the constructor, and getCount and getItem
 * both depend on it. Rows keep their child views in a ViewHolder stored as the view's tag. Every
 * bind sets new click listeners that open the player for the bound video and then raise
 * VApplication.activityIsStarting.
 */
package com.dralanor.valritra.controller.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ca.valritra.vmobile.R;

import com.google.common.base.Strings;
import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.controller.activity.VideoPlayerActivity;
import com.dralanor.valritra.model.Video;
import com.dralanor.valritra.technical.helper.DateHelper;
import com.dralanor.valritra.technical.helper.Device;
import com.dralanor.valritra.view.NetworkImageView;
import com.dralanor.valritra.view.skinnable.SkinnableTextView;

import java.util.List;

/**
 * Episodes of a show, one per row; the thumbnail and the play button play the episode. By default
 * the rows leave out the videos ShowDetailHeader already shows: the first, and on a tablet the
 * second too. Without skipping, position is the index in the list.
 */
public class ShowDetailListAdapter extends BaseAdapter {
    private final Context context;
    private final List<Video> videos;
    /**
     * Offset from row position to index in videos: 0, 1 or 2, fixed for the adapter's life.
     */
    private final int firstIndex;

    public ShowDetailListAdapter(Context context, List<Video> videos) {
        this(context, videos, true);
    }

    public ShowDetailListAdapter(Context context, List<Video> videos, boolean skipHeaderVideos) {
        this.context = context;
        // The list is kept as given, not copied.
        this.videos = videos;
        if (skipHeaderVideos) {
            // Example: a tablet with 5 videos gets firstIndex 2, so its 3 rows show videos 2, 3
            // and 4.
            this.firstIndex = Device.isTablet(context) ? 2 : 1;
        } else {
            this.firstIndex = 0;
        }
    }

    @Override
    public int getCount() {
        // Clamped at zero: a phone list with no videos gives 0 rows, not -1.
        return Math.max(0, videos.size() - firstIndex);
    }

    @Override
    public Video getItem(int position) {
        // On a phone, position 3 reads videos.get(4).
        return videos.get(firstIndex + position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not taken from the video.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Video video = getItem(position);
        View view = convertView;

        // Only a new row is inflated and given a holder; a recycled convertView already carries
        // its holder as tag.
        if (view == null) {
            view = View.inflate(context, R.layout.show_detail_episode_list_item, null);

            ViewHolder holder = new ViewHolder();
            holder.thumbnail = (NetworkImageView) view.findViewById(R.id.episode_thumbnail);
            holder.episodeTitle = (SkinnableTextView) view.findViewById(R.id.episode_title);
            holder.airDate = (SkinnableTextView) view.findViewById(R.id.air_date);
            holder.description = (TextView) view.findViewById(R.id.episode_description);
            holder.playButton = view.findViewById(R.id.list_play_button);
            view.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) view.getTag();

        // toUpperCase needs a non-null episode title; only the description below is guarded
        // against null.
        holder.episodeTitle.setText(video.getEpisodeTitle().toUpperCase());
        holder.airDate.setText(DateHelper.formatForDisplay(video.getAirDate()).toUpperCase());
        // The description is parsed as HTML, and a null one shows as empty text.
        holder.description.setText(Html.fromHtml(Strings.nullToEmpty(video.getDescription())));
        holder.thumbnail.setImageSource(video.getImageThumbnailUrl());

        // Set on every bind so a recycled row plays the video now bound.
        View.OnClickListener playVideo = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(VideoPlayerActivity.newIntent(context, video.getUid()));
                VApplication.activityIsStarting = true;
            }
        };
        holder.thumbnail.setOnClickListener(playVideo);
        holder.playButton.setOnClickListener(playVideo);

        return view;
    }

    /**
     * Holds the row's child views so a recycled row skips findViewById.
     */
    private static class ViewHolder {
        NetworkImageView thumbnail;
        SkinnableTextView episodeTitle;
        SkinnableTextView airDate;
        TextView description;
        View playButton;
    }
}
