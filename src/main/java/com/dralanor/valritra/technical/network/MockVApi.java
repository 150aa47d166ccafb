/*
 * Answers VApi content requests from JSON files bundled in the app's assets rather than from a
 * server, so screens can run against fixed data. Each implemented read method picks one file name
 * and passes it to handleCallback, which opens test/model/<name>, parses it with a shared Gson
 * into the requested model class, and posts the result or the IOException to the callback on the
 * Activity's UI thread. Id arguments are not used for choosing a file, so every id yields the same
 * fixture.
 */
package com.dralanor.valritra.technical.network;

import android.app.Activity;

import com.google.common.io.Closeables;
import com.google.gson.Gson;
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

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class MockVApi implements VApi {
    /**
     * The Activity supplies both the asset manager used to open fixtures and runOnUiThread used to
     * deliver results.
     */
    private final Activity context;
    /**
     * One Gson instance is reused for every parse; it holds no per-call state here.
     */
    private Gson gson;

    public MockVApi(Activity context) {
        this.context = context;

        gson = new Gson();
    }

    @Override
    public void getSpotlight(SafeNetworkCallback<Spotlight> callback) {
        handleCallback("spotlight.json", Spotlight.class, callback);
    }

    @Override
    public void getMostRecentVideos(SafeNetworkCallback<VideoList> callback) {
        handleCallback("videos.json", VideoList.class, callback);
    }

    @Override
    public void getShows(SafeNetworkCallback<ShowList> callback) {
        handleCallback("shows.json", ShowList.class, callback);
    }

    @Override
    public void getConfig(SafeNetworkCallback<Config> callback) {
        handleCallback("config.json", Config.class, callback);
    }

    @Override
    public void getFeaturedShow(SafeNetworkCallback<FeaturedShow> callback) {
        handleCallback("featured_show.json", FeaturedShow.class, callback);
    }

    /**
     * uid is ignored; every show id returns the contents of show.json.
     */
    @Override
    public void getShow(int uid, SafeNetworkCallback<Show> callback) {
        handleCallback("show.json", Show.class, callback);
    }

    /**
     * uid is ignored; the same show_videos.json list comes back for any show.
     */
    @Override
    public void getMostRecentVideosForShow(int uid, SafeNetworkCallback<VideoList> callback) {
        handleCallback("show_videos.json", VideoList.class, callback);
    }

    @Override
    public void getSchedule(SafeNetworkCallback<Schedule> callback) {
        handleCallback("schedule.json", Schedule.class, callback);
    }

    @Override
    public void getLiveComments(SafeNetworkCallback<CommentList> callback) {
        handleCallback("comments.json", CommentList.class, callback);
    }

    @Override
    public void getLiveShow(SafeNetworkCallback<LiveShow> callback) {
        handleCallback("live_show.json", LiveShow.class, callback);
    }

    /**
     * uid is ignored; season.json is parsed into a SeasonList for every show.
     */
    @Override
    public void getSeasons(int uid, SafeNetworkCallback<SeasonList> callback) {
        handleCallback("season.json", SeasonList.class, callback);
    }

    /**
     * Both showUid and seasonUid are ignored; the VideoList always comes from season_shows.json.
     */
    @Override
    public void getVideosForSeason(int showUid, int seasonUid, SafeNetworkCallback<VideoList> callback) {
        handleCallback("season_shows.json", VideoList.class, callback);
    }

    /**
     * commentUid is not used; the result is parsed from comments.json, the same file as
     * getLiveComments, but into a single Comment.
     */
    @Override
    public void reportComment(int commentUid, NetworkCallback<Comment> callback) {
        handleCallback("comments.json", Comment.class, callback);
    }

    /**
     * registrationId is ignored; the UserPush result always comes from user_push.json.
     */
    @Override
    public void getUserPushExists(String registrationId, NetworkCallback<UserPush> callback) {
        handleCallback("user_push.json", UserPush.class, callback);
    }

    @Override
    public void postPushTypes(NetworkCallback<Void> callback) {

    }

    @Override
    public void postGCMRegistration(String registrationId, String pushTypes, SafeNetworkCallback<Object> callback) {

    }

    @Override
    public void updatePushToken(String pushToken, String newPushToken, String pushTypes, SafeNetworkCallback<Object> callback) {

    }

    @Override
    public void postFavorite(String uid, FavoriteAction action, NetworkCallback<Object> callback) {

    }

    @Override
    public void getFacebookUserExists(String facebookUid, NetworkCallback<SocialNetworkUserRegistration> callback) {

    }

    @Override
    public void postFacebookToken(String facebookId, String facebookToken, NetworkCallback<Object> callback) {

    }

    @Override
    public void getFavorites(NetworkCallback<FavoriteList> callback) {

    }

    @Override
    public void postFavorites(List<String> uids, FavoriteAction action, NetworkCallback<Object> callback) {

    }

    @Override
    public void getTwitterUserExists(long twitterId, NetworkCallback<SocialNetworkUserRegistration> callback) {

    }

    @Override
    public void postTwitterToken(long twitterId, String twitterToken, NetworkCallback<Object> callback) {

    }

    @Override
    public void postComment(String text, String twitterHashTag, NetworkCallback<Object> callback) {

    }

    @Override
    public void getPlayWithUs(NetworkCallback<PlayWithUs> callback) {

    }

    @Override
    public void shareVideoOnFacebook(long videoUid, NetworkCallback<Object> callback) {

    }

    @Override
    public void shareVideoOnTwitter(long videoUid, NetworkCallback<Object> callback) {

    }

    @Override
    public void postUpdateLike(long commentUid, boolean liked, NetworkCallback<Object> callback) {

    }

    /**
     * uid is ignored; every video id gets video_detail.json parsed as a VideoDetail.
     */
    @Override
    public void getVideoDetail(long uid, SafeNetworkCallback<VideoDetail> callback) {
        handleCallback("video_detail.json", VideoDetail.class, callback);
    }

    /**
     * Reads a bundled JSON asset and parses it into clazz. If the asset cannot be opened, the
     * stack trace is printed and the callback receives the IOException through onException.
     */
    private <T> void handleCallback(String resourcePath, Class<T> clazz, NetworkCallback<T> callback) {
        InputStreamReader reader = null;
        try {
            // The asset path is the fixed prefix plus the name, so "spotlight.json" opens
            // test/model/spotlight.json inside the APK assets.
            reader = new InputStreamReader(context.getAssets().open("test/model/" + resourcePath));
            // Parsing runs synchronously on the caller's thread; only delivery is posted. Gson's
            // JsonSyntaxException and JsonIOException are unchecked, so they are not caught by the
            // IOException clause and propagate to the caller.
            final T object = gson.fromJson(reader, clazz);

            // Activity.runOnUiThread runs the Runnable immediately when already on the UI thread,
            // so a call made from the main thread receives onSuccess before the get method
            // returns; from another thread it is queued.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(object);
                }
            });
        } catch (IOException e) {
            // e is effectively final, which lets the anonymous Runnable below capture it.
            e.printStackTrace();
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onException(e);
                }
            });
        } finally {
            // Runs on both paths; if open() threw, reader is still null, which closeQuietly
            // accepts. Closing here is fine because the object was fully parsed before the
            // Runnable was posted.
            Closeables.closeQuietly(reader);
        }
    }
}
