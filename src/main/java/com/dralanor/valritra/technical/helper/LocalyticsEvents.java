/*
 * Constant strings for analytics event names, their attribute keys and values, and screen names.
 * Several keys share text: both Action keys are "Action", both From keys are "From", and
 * SCREEN_LIVE equals EVENT_PLAYWITHUS_FROM_LIVE. They can only be told apart by the event they
 * accompany.
 */
package com.dralanor.valritra.technical.helper;

public class LocalyticsEvents {

	/**
	 * The Action attribute with Add or Remove records whether a show was added to or removed from
	 * favorites.
	 */
	public static final String EVENT_FAVORITESHOW = "FavoriteShow";
	public static final String EVENT_FAVORITESHOW_ACTION = "Action";
	public static final String EVENT_FAVORITESHOW_ACTION_ADD = "Add";
	public static final String EVENT_FAVORITESHOW_ACTION_REMOVE = "Remove";
	
	public static final String EVENT_FAVORITES_CLEARED = "FavoritesCleared";
	
	public static final String EVENT_WATCHEDSHOW = "WatchedShow";
	
	public static final String EVENT_LIKEDCOMMENT = "LikedComment";
	public static final String EVENT_LIKEDCOMMENT_ACTION = "Action";
	public static final String EVENT_LIKEDCOMMENT_ACTION_ADD = "Add";
	public static final String EVENT_LIKEDCOMMENT_ACTION_REMOVE = "Remove";
	
	/**
	 * SocialNetworkUsed takes exactly one of the four values below, which together cover every
	 * combination of Twitter and Facebook.
	 */
	public static final String EVENT_POSTCOMMENT = "PostComment";
	public static final String EVENT_POSTCOMMENT_SOCIAL_NETWORK = "SocialNetworkUsed";
	public static final String EVENT_POSTCOMMENT_SOCIAL_NETWORK_NONE = "None";
	public static final String EVENT_POSTCOMMENT_SOCIAL_NETWORK_TWITTER_FACEBOOK = "TwitterAndFacebook";
	public static final String EVENT_POSTCOMMENT_SOCIAL_NETWORK_TWITTER = "TwitterOnly";
	public static final String EVENT_POSTCOMMENT_SOCIAL_NETWORK_FACEBOOK = "FacebookOnly";
	
	/**
	 * From tells which device layout the help was shown on, with the value in lowercase.
	 */
	public static final String EVENT_HELPDISPLAYED = "HelpDisplayed";
	public static final String EVENT_HELPDISPLAYED_FROM = "From";
	public static final String EVENT_HELPDISPLAYED_FROM_PHONE = "phone";
	public static final String EVENT_HELPDISPLAYED_FROM_TABLET = "tablet";
	
	public static final String EVENT_REPORTEDCOMMENT = "ReportedComment";
	
	/**
	 * From names the screen that led to the Play With Us event.
	 */
	public static final String EVENT_PLAYWITHUS = "PlayWithUs";
	public static final String EVENT_PLAYWITHUS_FROM = "From";
	public static final String EVENT_PLAYWITHUS_FROM_FEATUREDSHOWS = "FeaturedShows";
	public static final String EVENT_PLAYWITHUS_FROM_SHOWDETAILS = "ShowDetails";
	public static final String EVENT_PLAYWITHUS_FROM_LIVE = "Live";
	
	
	/**
	 * Screen names are free text with mixed case and spaces, so they must be matched exactly as
	 * written.
	 */
	public static final String SCREEN_FEATURED_SHOWS = "Featured Shows";
	public static final String SCREEN_LIVE = "Live";
	public static final String SCREEN_SHOW_LIST = "LIST OF SHOWS";
	public static final String SCREEN_HOME = "Home";
	public static final String SCREEN_SCHEDULE = "Schedule";
	public static final String SCREEN_SHOW_DETAIL = "Show details";
	public static final String SCREEN_WRITE_COMMENT = "Write a comment";
	public static final String SCREEN_PLAY_WITH_US = "PlayWithUs";
	public static final String SCREEN_SETTINGS = "Settings";
	
}
