/*
 * Shows an array of videos, one row each, using a layout supplied by the caller. That layout must
 * contain the title, air date and thumbnail views that getView looks up. Rows are recycled through
 * a ViewHolder kept in the view tag and rebound on each call.
 */
package com.dralanor.valritra.controller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.model.Video;
import com.dralanor.valritra.technical.helper.DateHelper;
import com.dralanor.valritra.view.NetworkImageView;
import com.dralanor.valritra.view.skinnable.SkinnableTextView;

public class MostRecentAdapter extends BaseAdapter {
	private Context context;
	private Video[] videos;
	/**
	 * The layout inflated for each row. It must contain the episode_title, show_title, air_date
	 * and thumbnail ids, because the holder casts them without checks.
	 */
	private int layoutResourceId;

	public MostRecentAdapter(Context context, int layoutResourceId, Video[] videos) {
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.videos = videos;
	}

	public int getCount() {
		return videos.length;
	}

	/**
	 * Retourne la première vidéo si la position est hors limites.
	 */
	public Video getItem(int position) {
		try {
			return videos[position];
		} catch (ArrayIndexOutOfBoundsException e) {
			return videos[0];
		}
	}

	public long getItemId(int i) {
		return i;
	}

	public View getView(int i, View convertView, ViewGroup viewgroup) {
		// getView indexes the array directly, with none of the fallback to index 0 that getItem
		// uses.
		Video video = videos[i];
		View view = convertView;

		if (view == null) {
			view = View.inflate(context, layoutResourceId, null);

			ViewHolder holder = new ViewHolder();
			view.setTag(holder);

			holder.episodeTitle = (SkinnableTextView) view.findViewById(R.id.episode_title);
			holder.showTitle = (SkinnableTextView) view.findViewById(R.id.show_title);
			holder.airDate = (SkinnableTextView) view.findViewById(R.id.air_date);
			holder.thumbnail = (NetworkImageView) view.findViewById(R.id.thumbnail);
		}

		ViewHolder holder = (ViewHolder) view.getTag();

		holder.showTitle.setText(video.getShowTitle().toUpperCase());
		holder.episodeTitle.setText(video.getEpisodeTitle().toUpperCase());

		String airdate = DateHelper.formatForDisplay(video.getAirDate()).toString().toLowerCase();
		// Upper-cases only the first character of the lower-cased date, so "abc def" becomes "Abc
		// def".
		airdate = airdate.substring(0, 1).toUpperCase() + airdate.substring(1);
		holder.airDate.setText(airdate);

		// The old bitmap is cleared so a recycled row does not briefly show the previous video's
		// image.
		holder.thumbnail.setImageBitmap(null);
		holder.thumbnail.setImageSource(video.getImageUrl());

		return view;
	}

	private static class ViewHolder {
		public SkinnableTextView episodeTitle;
		public SkinnableTextView airDate;
		public SkinnableTextView showTitle;

		NetworkImageView thumbnail;
	}
}
