package com.dralanor.valritra.model;

import android.util.Log;

import com.google.common.base.Strings;

import java.io.Serializable;

public class ParsedNotificationUrl implements Serializable
{
	private static String		TAG	= ParsedNotificationUrl.class.getSimpleName();
	private boolean isHome;
	private boolean isLive;
	private boolean isShow;
	private boolean isInvalid;
	private int showId;
	private int videoId;
	
	public boolean isHome() {
		return isHome;
	}

	public boolean isLive() {
		return isLive;
	}

	public boolean isShow() {
		return isShow;
	}

	public boolean isInvalid() {
		return isInvalid;
	}

	public int getShowId() {
		return showId;
	}

	/**
	 * Zero stands for "no id", so an explicit id of 0 in the URL looks the same as no id.
	 */
	public boolean hasShowId() {
		return showId != 0;
	}

	public int getVideoId() {
		return videoId;
	}

	public boolean hasVideoId() {
		return videoId != 0;
	}

	public ParsedNotificationUrl(String unparsedUrl)
	{
		if (unparsedUrl == null || !unparsedUrl.toLowerCase().startsWith("vmobile://"))
		{
			Log.e(TAG, "Received an unknow push notification: " + Strings.nullToEmpty(unparsedUrl));
			isInvalid = true;
		}
		else
		{
			String url = unparsedUrl.toLowerCase().replace("vmobile://", "");

			if (url.startsWith("live"))
			{
				handleLive();
			}
			else if (url.startsWith("home"))
			{
				handleHome();
			}
			else if (url.startsWith("shows"))
			{
				handleShows(url);
			}
		}
	}

	private void handleShows(String url)
	{
		// Set before the ids are parsed, so a show URL with a bad id is both a show and invalid.
		isShow = true;
		// For "shows/12/videos/34", the path is ["shows","12","videos","34"], giving showId 12 and
		// videoId 34. Without a segment after "shows", or with a non-numeric id, the URL is invalid.
		String[] path = url.split("/");
		try
		{
			showId = Integer.valueOf(path[1]);

			// The third segment isn't checked, so "shows/12/x/34" also gives videoId 34; a fourth
			// segment that fails to parse marks the URL invalid while showId keeps 12.
			if (path.length > 3)
			{
				videoId = Integer.valueOf(path[3]);
			}
		}
		catch (ArrayIndexOutOfBoundsException | NumberFormatException e)
		{
			isInvalid = true;
		}
	}

	private void handleHome()
	{
		isHome = true;
	}

	private void handleLive()
	{
		isLive = true;
	}

	@Override
	public String toString()
	{
		return "isHome = " + this.isHome() + ", isLive = " + isLive() + ", isShow = " + isShow() + ", isInvalid = " + isInvalid() + ", showId = "
			+ getShowId() + ", videoId = " + getVideoId();
	}
	
}
