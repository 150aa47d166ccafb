/*
 * Gson model of a push payload: a url string and an aps object whose alert is the message text.
 * Every destination getter goes through parsedUrl, whose load builds a ParsedNotificationUrl from
 * the url field.
 */
package com.dralanor.valritra.model;

import com.dralanor.valritra.technical.helper.LazyLoadedValue;

public class PushNotification 
{
	private static String							TAG				= PushNotification.class.getSimpleName();
	private String url;
	private Aps aps;
	
	/**
	 * Throws NullPointerException when the payload has no aps object.
	 */
	public String getMessage(){
		return aps.alert;
	}
	/**
	 * Gson builds this class through its implicit no-arg constructor, so this initialiser runs
	 * during parsing; load reads url from the enclosing instance, and a null url yields an invalid
	 * result.
	 */
	private LazyLoadedValue<ParsedNotificationUrl>	parsedUrl	= new LazyLoadedValue<ParsedNotificationUrl>()
																{

																	@Override
																	public ParsedNotificationUrl load()
																	{
																		return new ParsedNotificationUrl(url);
																	}
																};

	public boolean isHome()
	{
		return this.parsedUrl.get().isHome();
	}

	public boolean isShow()
	{
		return this.parsedUrl.get().isShow();
	}

	public boolean isLive()
	{
		return this.parsedUrl.get().isLive();
	}

	public boolean isInvalid()
	{
		return this.parsedUrl.get().isInvalid();
	}

	public int getShowId()
	{
		return this.parsedUrl.get().getShowId();
	}

	public boolean hasVideo()
	{
		// Zero means no video, matching ParsedNotificationUrl.hasVideoId.
		return this.parsedUrl.get().getVideoId() != 0;
	}

	public int getVideoId()
	{
		return this.parsedUrl.get().getVideoId();
	}

	public ParsedNotificationUrl getParsedUrl() {
		return parsedUrl.get();
	}
	private class Aps 
	{
		private String alert;
	}
}
