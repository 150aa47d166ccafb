/*
 * Shows videos two per row by cutting the list into consecutive pairs. With 5 videos there are 3
 * rows, and the last row holds only a left video, with its right half hidden. Whole rows are
 * disabled, and a tap reaches the listener only through a thumbnail click, which reports that
 * video's show id. Each row view keeps a holder with one half-holder per side, filled once at
 * inflation and rebound on every getView.
 */
package com.dralanor.valritra.controller.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import ca.valritra.vmobile.R;

import com.google.common.collect.Lists;
import com.dralanor.valritra.model.Video;
import com.dralanor.valritra.technical.helper.DateHelper;
import com.dralanor.valritra.view.NetworkImageView;
import com.dralanor.valritra.view.skinnable.SkinnableTextView;

import java.util.List;

public class FeaturedShowMostRecentAdapter extends BaseAdapter {
    /**
     * Guava's partition gives consecutive sublists of at most 2 videos. Only the last one can hold
     * a single element, and none is empty.
     */
    private final List<List<Video>> pairs;
    private Context context;
    private final OnItemSelectedListener listener;

    public interface OnItemSelectedListener {
        public void onItemClicked(int showId);
    }

    private static class VideoViewHolder {
        View view;
        NetworkImageView thumbnail;
        SkinnableTextView airDate;
        SkinnableTextView showTitle;
        SkinnableTextView episodeTitle;
    }

    private static class ViewHolder {
        VideoViewHolder leftVideo = new VideoViewHolder();
        VideoViewHolder rightVideo = new VideoViewHolder();
    }

    public FeaturedShowMostRecentAdapter(Context context, List<Video> videos, OnItemSelectedListener listener) {
        this.context = context;
        this.listener = listener;
        this.pairs = Lists.partition(videos, 2);
    }

    @Override
    public int getCount() {
        return pairs.size();
    }

    @Override
    public Object getItem(int position) {
        return pairs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows never react to list clicks, so selection happens only through the thumbnail click
        // listeners set in setListItem.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        List<Video> pair = pairs.get(position);

        // Every pair holds at least one video, so index 0 always exists, while index 1 exists only
        // when the pair has two.
        final Video leftVideo = pair.get(0);
        Video rightVideo = null;

        if (pair.size() > 1) {
            rightVideo = pair.get(1);
        }

        View view = convertView;

        // A recycled convertView already carries a filled ViewHolder as its tag, so the lookups
        // run only for newly inflated rows.
        if (view == null) {
            ViewHolder holder = new ViewHolder();

            view = View.inflate(context, R.layout.featured_show_list_item, null);
            view.setTag(holder);
            inflateVideo(view.findViewById(R.id.left_video), holder.leftVideo);
            inflateVideo(view.findViewById(R.id.right_video), holder.rightVideo);
        }

        final ViewHolder holder = (ViewHolder) view.getTag();

        setListItem(holder.leftVideo, leftVideo);
        // A null right video hides that half with GONE. The next bind that has a right video makes
        // it visible again.
        setListItem(holder.rightVideo, rightVideo);

        return view;
    }

    private void setListItem(VideoViewHolder holder, final Video video) {
        if (video == null) {
            holder.view.setVisibility(View.GONE);
        } else {
            holder.view.setVisibility(View.VISIBLE);

            holder.showTitle.setText(video.getShowTitle().toUpperCase());
            holder.episodeTitle.setText(video.getEpisodeTitle().toUpperCase());

            String airdate = DateHelper.formatForDisplay(video.getAirDate()).toString().toLowerCase();
            // Upper-cases only the first character of the lower-cased date, so "abc def" becomes
            // "Abc def".
            airdate = airdate.substring(0, 1).toUpperCase() + airdate.substring(1);
            holder.airDate.setText(airdate);

            // The old bitmap is cleared first, so a recycled row does not show the previous
            // video's image while the new source loads.
            holder.thumbnail.setImageBitmap(null);
            holder.thumbnail.setImageSource(video.getImageUrl());
            // A new listener is set on each bind, replacing the previous one, so it always reports
            // the video now shown in that half.
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClicked(video.getShowId());
                    }
                }
            });
        }
    }

    private void inflateVideo(View view, VideoViewHolder holder) {
        holder.episodeTitle = (SkinnableTextView) view.findViewById(R.id.episode_title);
        holder.showTitle = (SkinnableTextView) view.findViewById(R.id.show_title);
        holder.airDate = (SkinnableTextView) view.findViewById(R.id.air_date);

        // The air date gets new bottom-left params with zero margins, replacing whatever params
        // the layout declared for it.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 0);
        lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
        holder.airDate.setLayoutParams(lp);

        holder.thumbnail = (NetworkImageView) view.findViewById(R.id.thumbnail);
        // getDimension returns pixels as a float, and the cast truncates it before it is written
        // into the thumbnail's existing layout params.
        int height = (int) context.getResources().getDimension(R.dimen.featured_show_most_recent_video_image_height);
        holder.thumbnail.getLayoutParams().height = height;

        holder.view = view;
    }
}
