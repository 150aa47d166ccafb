/*
 * Builds the app's API calls on top of a RestClient, each as a path plus a form parameter map
 * whose method entry defaults to get and is set to post or put by some calls. Catalogue calls go
 * through httpPost, which answers from a ten-minute in-memory cache keyed by path or, on a miss,
 * wraps the callback in a proxy that stores the successful result before delivering it. Live, user
 * and updating calls go through httpPostCacheless, which merges caller parameters over the shared
 * defaults and never caches. Both paths refresh the timestamp entry in the shared default map
 * before sending.
 */
package com.dralanor.valritra.technical.network;

import android.content.Context;
import android.util.Log;

import com.google.common.base.Joiner;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.model.Comment;
import com.dralanor.valritra.model.CommentList;
import com.dralanor.valritra.model.Config;
import com.dralanor.valritra.model.FacebookRegistration;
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
import com.dralanor.valritra.model.TwitterRegistration;
import com.dralanor.valritra.model.User;
import com.dralanor.valritra.model.UserPush;
import com.dralanor.valritra.model.VideoDetail;
import com.dralanor.valritra.model.VideoList;
import com.dralanor.valritra.technical.helper.Device;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DefaultVApi implements VApi {

  public static final String POST = "post";
  public static final String PUT = "put";

  public static final String METHOD = "method";

  private static String TAG = DefaultVApi.class.getSimpleName();
  private final RestClient restClient;
  /**
   * Shared by every request: method=get, device type and app version, plus timestamp once
   * updateTimestamp has run. Cacheless calls copy it into a new map, cached calls pass it
   * directly.
   */
  private final Map<String, String> defaultParams;
  /**
   * Keys are request paths only, so parameters never tell entries apart; each cached path in this
   * class is used with a single result class, which keeps the cast on a cache hit consistent.
   */
  private final Cache<String, Object> cache;
  private User user;

  public DefaultVApi(Context context, RestClient restClient, User user) {
    this.restClient = restClient;
    this.user = user;
    defaultParams = Maps.newHashMap();
    defaultParams.put(METHOD, "get");
    defaultParams.put("device", Device.isTablet(context) ? "android_tablet" : "android_phone");
    defaultParams.put("appVersion", VApplication.getApplication().getVersion());
    // Entries expire ten minutes after they are written, however often they are read.
    cache = CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build();
  }

  @Override
  public void getSpotlight(SafeNetworkCallback<Spotlight> callback) {
    httpPost("spotlight", Spotlight.class, callback);
  }

  @Override
  public void getMostRecentVideos(SafeNetworkCallback<VideoList> callback) {
    httpPost("videos", VideoList.class, callback);
  }

  @Override
  public void getConfig(SafeNetworkCallback<Config> callback) {
    httpPost("config", Config.class, callback);
  }

  @Override
  public void getShows(SafeNetworkCallback<ShowList> callback) {
    httpPost("shows", ShowList.class, callback);
  }

  @Override
  public void getFeaturedShow(SafeNetworkCallback<FeaturedShow> callback) {
    httpPost("shows/vedette", FeaturedShow.class, callback);
  }

  @Override
  public void getShow(int uid, SafeNetworkCallback<Show> callback) {
    httpPost("shows/" + uid, Show.class, callback);
  }

  @Override
  public void getMostRecentVideosForShow(int uid, SafeNetworkCallback<VideoList> callback) {
    httpPost("shows/" + uid + "/videos", VideoList.class, callback);
  }

  @Override
  public void getSchedule(SafeNetworkCallback<Schedule> callback) {
    httpPost("schedule", Schedule.class, callback);
  }

  @Override
  public void getLiveComments(SafeNetworkCallback<CommentList> callback) {
    // Live comments and the live show skip the cache, so each call reaches the server.
    httpPostCacheless("comments/", CommentList.class, callback);
  }

  @Override
  public void getLiveShow(SafeNetworkCallback<LiveShow> callback) {
    httpPostCacheless("shows/live/", LiveShow.class, callback);
  }

  @Override
  public void getSeasons(int uid, SafeNetworkCallback<SeasonList> callback) {
    httpPost("shows/" + uid + "/saisons", SeasonList.class, callback);
  }

  @Override
  public void getVideosForSeason(int showUid, int seasonUid, SafeNetworkCallback<VideoList> callback) {
    httpPost("shows/" + showUid + "/videos/saisons/" + seasonUid, VideoList.class, callback);
  }

  @Override
  public void reportComment(int commentUid, NetworkCallback<Comment> callback) {
    Map<String, String> params = Maps.newHashMap();
    params.put(METHOD, POST);
    // Only method is given here; httpPostCacheless adds the defaults, and method=post overrides
    // the default get.
    httpPostCacheless("comments/" + commentUid + "/report", params, Comment.class, callback);
  }

  @Override
  public void postGCMRegistration(String registrationId, String pushTypes, SafeNetworkCallback<Object> callback) {
    Map<String, String> params = new ImmutableMap.Builder<String, String>().put(METHOD, POST).put("pushToken", registrationId).put("pushTypes", pushTypes).build();
    httpPostCacheless("users/push", params, Object.class, callback);
  }

  @Override
  public void updatePushToken(String pushToken, String newPushToken, String pushTypes, SafeNetworkCallback<Object> callback) {
    Map<String, String> params = new ImmutableMap.Builder<String, String>().put(METHOD, PUT).put("pushToken", pushToken).put("newPushToken", newPushToken).put("pushTypes", pushTypes).build();
    httpPostCacheless("users/push", params, Object.class, callback);
  }

  @Override
  public void getUserPushExists(String registrationId, NetworkCallback<UserPush> callback) {
    Map<String, String> params = Maps.newHashMap();
    params.put("pushToken", registrationId);
    // No method entry, so the request goes out with the default method=get.
    httpPostCacheless("/users/push", params, UserPush.class, callback);
  }

  @Override
  public void postPushTypes(NetworkCallback<Void> callback) {
    Map<String, String> params = Maps.newHashMap();
    params.put("pushToken", user.getRegistrationId());
    params.put(METHOD, POST);
    params.put("pushTypes", user.getPushTypes().toJoinedString());
    httpPostCacheless("/users/push", params, Void.class, callback);
  }

  @Override
  public void postFavorite(String showUid, FavoriteAction action, NetworkCallback<Object> callback) {
    // Wraps the single uid in a one-element list, so it goes through the same registration check
    // as postFavorites.
    postFavorites(Lists.newArrayList(showUid), action, callback);
  }

  @Override
  public void postFavorites(List<String> favorites, FavoriteAction action, NetworkCallback<Object> callback) {
    // Not sent; the callback gets the reason as an exception.
    if (!user.isRegistered()) {
      Log.i(TAG, "user not registered, aborting the favorite update");
      callback.onException(new RestClientException("user not registered"));
    } else {
      Map<String, String> params = Maps.newHashMap();
      params.put(METHOD, PUT);
      params.put("action", action.getActionString());
      // Joined with commas: ["12", "34"] becomes 12,34, and an empty list sends an empty string.
      params.put("favoriteShows", Joiner.on(",").join(favorites));
      // The push token is always added here since the user is registered; fbId only if Facebook is
      // registered too.
      putAllAvailableTokens(params);
      httpPostCacheless("users/favorite", params, Object.class, callback);
    }
  }

  @Override
  public void getFavorites(NetworkCallback<FavoriteList> callback) {
    Map<String, String> params = Maps.newHashMap();
    // Without a method entry this goes out as get on the same path that postFavorites sends with
    // put.
    putAllAvailableTokens(params);
    httpPostCacheless("users/favorite", params, FavoriteList.class, callback);
  }

  @Override
  public void postUpdateLike(long commentId, boolean liked, NetworkCallback<Object> callback) {
    Map<String, String> params = Maps.newHashMap();
    params.put(METHOD, PUT);
    params.put("action", liked ? "add" : "delete");
    httpPostCacheless("/comments/" + commentId + "/like", params, Object.class, callback);
  }

  /**
   * Adds pushToken when the user is registered and fbId when Facebook is registered; when neither
   * holds, params is left unchanged.
   */
  private void putAllAvailableTokens(Map<String, String> params) {
    if (user.isRegistered()) {
      params.put("pushToken", user.getRegistrationId());
    }
    if (user.getFacebookRegistration().isRegistered()) {
      params.put("fbId", user.getFacebookRegistration().getFacebookId());
    }
  }

  @Override
  public void postFacebookToken(String facebookId, String facebookToken, NetworkCallback<Object> callback) {
    Map<String, String> params = new ImmutableMap.Builder<String, String>().put(METHOD, POST).put("fbId", facebookId).put("fbToken", facebookToken).build();
    httpPostCacheless("users", params, Object.class, callback);
  }

  @Override
  public void getFacebookUserExists(String facebookId, NetworkCallback<SocialNetworkUserRegistration> callback) {
    // Same users path as postFacebookToken, but with no method entry, so it goes out as get while
    // postFacebookToken sends post.
    Map<String, String> params = ImmutableMap.of("fbId", facebookId);
    httpPostCacheless("users", params, SocialNetworkUserRegistration.class, callback);
  }

  @Override
  public void getTwitterUserExists(long twitterId, NetworkCallback<SocialNetworkUserRegistration> callback) {
    Map<String, String> params = ImmutableMap.of("twId", String.valueOf(twitterId));
    httpPostCacheless("users", params, SocialNetworkUserRegistration.class, callback);
  }

  @Override
  public void postTwitterToken(long twitterId, String twitterToken, NetworkCallback<Object> callback) {
    Map<String, String> params = new ImmutableMap.Builder<String, String>().put(METHOD, POST).put("twId", String.valueOf(twitterId)).put("twToken", twitterToken).build();
    httpPostCacheless("users", params, Object.class, callback);
  }

  @Override
  public void postComment(String text, String twitterHashTag, NetworkCallback<Object> callback) {
    Map<String, String> p = Maps.newHashMap();
    p.put(METHOD, POST);
    p.put("text", text);
    p.put("twHashtag", twitterHashTag);

    FacebookRegistration fb = user.getFacebookRegistration();
    // Facebook fields are added only when the user is registered there and isPostToFacebook is
    // set.
    if(fb.isRegistered() && fb.isPostToFacebook()){
      p.put("fbId", fb.getFacebookId());
      p.put("fbToken", fb.getAccessToken());
      p.put("name", fb.getName());
      // Uses the Facebook picture when present, otherwise the user's own picture URL.
      p.put("image", fb.getFacebookProfilePictureUrl().or(user.getPictureUrl()));
      p.put("postOnFb", "1");
    }
    TwitterRegistration tw = user.getTwitterRegistration();
    // Runs after the Facebook block, so when both networks are active the Twitter name and image
    // overwrite the Facebook ones in the map.
    if(tw.isRegistered() && tw.isPostToTwitter()){
      p.put("twId", String.valueOf(tw.getId()));
      p.put("twToken", tw.getAccessToken());
      p.put("twTokenSecret", tw.getAccessTokenSecret());
      p.put("name", tw.getName());
      p.put("image",  tw.getProfilePictureUrl().or(user.getPictureUrl()));
      p.put("postOnTw", "1");
    }
    httpPostCacheless("comments/", p, Object.class, callback);
  }

  @Override
  public void getVideoDetail(long uid, SafeNetworkCallback<VideoDetail> callback) {
    httpPost("videos/" + uid, VideoDetail.class, callback);
  }

  private <T> void httpPostCacheless(String path, Class<T> clazz, NetworkCallback<T> callback) {
    httpPostCacheless(path, null, clazz, callback);
  }

  @Override
  public void getPlayWithUs(NetworkCallback<PlayWithUs> callback) {
    httpPostCacheless("/jouezavecnous", PlayWithUs.class, callback);
  }

  @Override
  public void shareVideoOnFacebook(long videoId, NetworkCallback<Object> callback) {
    Map<String, String> p = Maps.newHashMap();
    p.put(METHOD, POST);

    FacebookRegistration fb = user.getFacebookRegistration();
    // When Facebook is not registered the share is still sent, with only method=post and the
    // defaults.
    if(fb.isRegistered()){
      p.put("fbId", fb.getFacebookId());
      p.put("fbToken", fb.getAccessToken());
    }
    httpPostCacheless("videos/" + videoId + "/share", p, Object.class, callback);
  }

  @Override
  public void shareVideoOnTwitter(long videoId, NetworkCallback<Object> callback) {
    Map<String, String> p = Maps.newHashMap();
    p.put(METHOD, POST);

    TwitterRegistration tw = user.getTwitterRegistration();
    // As with Facebook, an unregistered Twitter account still sends the request without tokens.
    if(tw.isRegistered()){
      p.put("twId", String.valueOf(tw.getId()));
      p.put("twToken", tw.getAccessToken());
      p.put("twTokenSecret", tw.getAccessTokenSecret());
    }
    httpPostCacheless("videos/" + videoId + "/share", p, Object.class, callback);
  }

  /**
   * Merges defaults first and params second, so a caller key wins: params {method=post} gives
   * method=post with device, appVersion and timestamp kept. Null params means the defaults alone.
   */
  private <T> void httpPostCacheless(String path, Map<String, String> params, Class<T> clazz, NetworkCallback<T> callback) {
    params = params == null ? Maps.<String, String> newHashMap() : params;
    updateTimestamp();
    Map<String, String> allParams = Maps.newHashMap();
    allParams.putAll(defaultParams);
    allParams.putAll(params);
    restClient.httpPost(new Request(path, allParams), clazz, callback);
  }

  /**
   * A cache hit calls onSuccess at once on the caller's thread with no network request; a miss
   * sends defaultParams with no extra parameters and lets the proxy fill the cache on success.
   * Failures are not cached, so the next call tries the server again.
   */
  private <T> void httpPost(String path, Class<T> clazz, NetworkCallback<T> callback) {
    Object resultFromCache = cache.getIfPresent(path);
    if (resultFromCache != null) {
      callback.onSuccess((T) resultFromCache);
    } else {
      updateTimestamp();
      NetworkCallback<T> proxyCallback = newNetworkCallbackCachingProxy(callback, cache, path);
      restClient.httpPost(new Request(path, defaultParams), clazz, proxyCallback);
    }
  }

  @SuppressWarnings("unused")
  private boolean isAllowedToPost() {
    return user.isRegistered();
  }

  /**
   * Writes timestamp=1 into the shared defaults before each request, so every request from then on
   * carries that entry.
   */
  private String updateTimestamp() {
    return defaultParams.put("timestamp", "1");
  }

  /**
   * The proxy implements only NetworkCallback, uses the callback's class loader, and routes every
   * call through the handler below to the original callback.
   */
  private static <T> NetworkCallback<T> newNetworkCallbackCachingProxy(NetworkCallback<T> callback, Cache<String, Object> cache, String cacheKey) {
    return (NetworkCallback<T>) Proxy.newProxyInstance(callback.getClass().getClassLoader(), new Class[] { NetworkCallback.class },
      new NetworkCallbackCachingInvocationHandler<NetworkCallback<T>>(callback, cache, cacheKey));
  }

  static class NetworkCallbackCachingInvocationHandler<T> implements InvocationHandler {
    final T underlying;
    private Cache<String, Object> cache;
    private String cacheKey;

    public NetworkCallbackCachingInvocationHandler(T underlying, Cache<String, Object> cache, String cacheKey) {
      this.underlying = underlying;
      this.cache = cache;
      this.cacheKey = cacheKey;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      // Matches by name, ignoring case, so any method whose name contains onSuccess stores its
      // first argument under the key; onException and all other methods are only forwarded.
      if (method.getName().toLowerCase().contains("onsuccess")) {
        cache.put(cacheKey, args[0]);
      }
      // Runs after the cache write, so the stored result is already visible to lookups by the time
      // the original callback runs.
      return method.invoke(underlying, args);
    }
  }

}
