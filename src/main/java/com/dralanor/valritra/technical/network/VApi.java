/*
 * Lists the app's backend operations: content reads (spotlight, recent videos, shows, seasons,
 * schedule, live show and comments, video detail, config), push registration, favorites, Facebook
 * and Twitter sign-in, comment posting, reporting and likes, and video sharing. Every method
 * returns void and reports its outcome through a callback. The content reads, postGCMRegistration
 * and updatePushToken take a SafeNetworkCallback, which drops results once its Activity or
 * Fragment is gone; the remaining calls take a plain NetworkCallback that is always invoked.
 * MockVApi implements this interface from bundled JSON fixtures. Id types differ by entity: int
 * for shows, seasons and reported comments, long for videos, likes and Twitter users, String for
 * favorites and Facebook users.
 */
package com.dralanor.valritra.technical.network;

import com.dralanor.valritra.model.Comment;
import com.dralanor.valritra.model.CommentList;
import com.dralanor.valritra.model.Config;
import com.dralanor.valritra.model.FavoriteList;
import com.dralanor.valritra.model.FeaturedShow;
import com.dralanor.valritra.model.LiveShow;
import com.dralanor.valritra.model.PlayWithUs;
import com.dralanor.valritra.model.Schedule;
import com.dralanor.valritra.model.SeasonList;
import com.dralanor.valritra.model.Show;
import com.dralanor.valritra.model.ShowList;
import com.dralanor.valritra.model.SocialNetworkUserRegistration;
import com.dralanor.valritra.model.Spotlight;
import com.dralanor.valritra.model.UserPush;
import com.dralanor.valritra.model.VideoDetail;
import com.dralanor.valritra.model.VideoList;

import java.util.List;

public interface VApi {
    void getSpotlight(SafeNetworkCallback<Spotlight> callback);

    void getMostRecentVideos(SafeNetworkCallback<VideoList> callback);

    void getShows(SafeNetworkCallback<ShowList> callback);

    void getConfig(SafeNetworkCallback<Config> callback);

    void getFeaturedShow(SafeNetworkCallback<FeaturedShow> callback);

    void getShow(int uid, SafeNetworkCallback<Show> callback);

    void getMostRecentVideosForShow(int uid, SafeNetworkCallback<VideoList> callback);

    void getSchedule(SafeNetworkCallback<Schedule> callback);

    void getLiveComments(SafeNetworkCallback<CommentList> callback);

    void getLiveShow(SafeNetworkCallback<LiveShow> callback);

    /**
     * The show id parameter is named showUid here and uid in MockVApi; the interface name is what
     * callers see.
     */
    void getSeasons(int showUid, SafeNetworkCallback<SeasonList> callback);

    void getVideosForSeason(int showUid, int seasonUid, SafeNetworkCallback<VideoList> callback);

    void reportComment(int commentUid, NetworkCallback<Comment> callback);

    void getUserPushExists(String gcmRegistrationId, NetworkCallback<UserPush> callback);

    /**
     * Typed Void, so a success carries no data; Void can only be null.
     */
    void postPushTypes(NetworkCallback<Void> callback);

    void postGCMRegistration(String registrationId, String pushTypes, SafeNetworkCallback<Object> callback);

    /**
     * Takes both the current token and its replacement along with the push types.
     */
    void updatePushToken(String pushToken, String newPushToken, String pushTypes, SafeNetworkCallback<Object> callback);

    /**
     * Single-item form; postFavorites applies the same FavoriteAction to a list of uids.
     */
    void postFavorite(String uid, FavoriteAction action, NetworkCallback<Object> callback);

    void getFacebookUserExists(String facebookId, NetworkCallback<SocialNetworkUserRegistration> callback);

    void postFacebookToken(String facebookId, String facebookToken, NetworkCallback<Object> callback);

    void getFavorites(NetworkCallback<FavoriteList> callback);

    void postFavorites(List<String> uids, FavoriteAction action, NetworkCallback<Object> callback);

    /**
     * Twitter ids are long, while getFacebookUserExists takes the Facebook id as a String.
     */
    void getTwitterUserExists(long twitterId, NetworkCallback<SocialNetworkUserRegistration> callback);

    void postTwitterToken(long twitterId, String twitterToken, NetworkCallback<Object> callback);

    void postComment(String text, String twitterHashTag, NetworkCallback<Object> callback);

    void getPlayWithUs(NetworkCallback<PlayWithUs> callback);

    void shareVideoOnFacebook(long videoUid, NetworkCallback<Object> callback);

    void shareVideoOnTwitter(long videoUid, NetworkCallback<Object> callback);

    void postUpdateLike(long commentUid, boolean liked, NetworkCallback<Object> callback);

    /**
     * Video ids are long here, whereas show ids in getShow are int.
     */
    void getVideoDetail(long uid, SafeNetworkCallback<VideoDetail> callback);
}
