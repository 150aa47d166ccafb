/*
 * Drives each DefaultVApi call against BackendServer over real HTTP, using a client built the way
 * VApplication builds one. Each call's callback files its result or exception in ApiAnswers under
 * a name, and answer() runs the looper until that name appears. The read test fires every call
 * first and checks the parsed values afterwards. The write tests chain calls one at a time and
 * then read the server's JSON state to see what each call left there. The last two tests check how
 * an HTTP error, a page that does not fit the API, and an empty body come back as
 * RestClientException.
 */
package com.dralanor.valritra.technical.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.AppRun;
import com.dralanor.valritra.VApplication;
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
import com.dralanor.valritra.model.TwitterRegistration;
import com.dralanor.valritra.model.User;
import com.dralanor.valritra.model.UserPush;
import com.dralanor.valritra.model.VideoDetail;
import com.dralanor.valritra.model.VideoList;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;

/**
 * Each of DefaultVApi's calls, built as VApplication builds it, answered by the back end's
 * replacement over HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultVApiTest {

    /**
     * Results by name, filled on the looper by callbacks from keep(); a name missing from the map
     * means that call has not answered yet.
     */
    private ApiAnswers answers;
    private BackendServer backend;
    /**
     * This is the same User the api was built with, so the tests change its registrations and push
     * types to shape what later calls send.
     */
    private User user;
    private VApi api;

    @Before
    public void launch() throws Exception {
        // A server left running by an earlier test is stopped, so this test works against the one
        // AppRun.backend() returns and not one holding an earlier test's writes.
        if (BackendServer.getRunning() != null) {
            BackendServer.getRunning().stop();
        }
        backend = AppRun.backend();
        // ApiAnswers needs an activity to build its SafeNetworkCallbacks, so the app is launched
        // before any call is made.
        answers = new ApiAnswers(AppRun.launch());
        // A fresh client, so no answer comes from the app's cache of the splash's reads.
        VApplication app = VApplication.getApplication();
        DefaultRestClient restClient = new DefaultRestClient(app.getString(R.string.v_api_url));
        // Without this basic auth the back end's API paths would not be reached as the app reaches
        // them; the two clients in the last test are built without it.
        restClient.setBasicAuth(app.getString(R.string.v_api_username), app.getString(R.string.v_api_password));
        user = new User(app);
        api = new DefaultVApi(app, restClient, user);
    }

    /** Runs the main looper until the call's answer is back; fails on an exception. */
    @SuppressWarnings("unchecked")
    private <T> T answer(final String name) throws Exception {
        // The call's name is the failure message, so a timeout after 10 s says which call never
        // answered.
        assertTrue(name, AppRun.waitFor(() -> answers.containsKey(name), 10000));
        if (answers.get(name) instanceof Exception) {
            // An exception answer becomes an AssertionError with the exception as its cause, so
            // read tests fail with the underlying error and not a ClassCastException.
            throw new AssertionError(name, (Exception) answers.get(name));
        }
        // The cast is unchecked; the caller picks T, as in this.<Config>answer("config"), and a
        // wrong choice fails only where the value is used.
        return (T) answers.get(name);
    }

    @Test
    public void readsAreParsed() throws Exception {
        // The flag is set first, so the getPlayWithUs answer below reads as active.
        backend.setPlayWithUsActive(true);
        // All fourteen calls go out before any is awaited, so they are in flight together and each
        // is matched back to its result only by its name.
        api.getConfig(answers.<Config>keep("config"));
        api.getSpotlight(answers.<Spotlight>keep("spotlight"));
        api.getMostRecentVideos(answers.<VideoList>keep("videos"));
        api.getShows(answers.<ShowList>keep("shows"));
        api.getFeaturedShow(answers.<FeaturedShow>keep("featured"));
        api.getShow(1, answers.<Show>keep("show"));
        api.getMostRecentVideosForShow(2, answers.<VideoList>keep("showVideos"));
        api.getSchedule(answers.<Schedule>keep("schedule"));
        api.getLiveComments(answers.<CommentList>keep("comments"));
        api.getLiveShow(answers.<LiveShow>keep("live"));
        api.getSeasons(3, answers.<SeasonList>keep("seasons"));
        api.getVideosForSeason(1, 11, answers.<VideoList>keep("seasonVideos"));
        api.getVideoDetail(1001, answers.<VideoDetail>keep("detail"));
        api.getPlayWithUs(answers.<PlayWithUs>keep("play"));

        assertEquals("100000000000001", this.<Config>answer("config").getFacebookAppId());
        assertEquals("standin-tw-consumer-secret", this.<Config>answer("config").getTwitterConsumerSecret());
        assertEquals("Ce soir à 21 h", this.<Spotlight>answer("spotlight").getItems().get(0).getSubtitle());
        assertEquals(8, this.<VideoList>answer("videos").getVideos().size());
        assertEquals("Émission du jour", this.<VideoList>answer("videos").getVideos().get(0).getEpisodeTitle());
        assertEquals("Quiz de la Belle Province", this.<ShowList>answer("shows").getShows().get(3).getNom());
        assertEquals("Les Routes du Nord", this.<FeaturedShow>answer("featured").getName());
        assertEquals("Le Grand Direct", this.<Show>answer("show").getName());
        assertTrue(this.<Show>answer("show").getPlayWithUs().isPresent());
        assertEquals("Tourtière du Lac", this.<VideoList>answer("showVideos").getVideos().get(0).getEpisodeTitle());
        assertEquals(8, this.<Schedule>answer("schedule").getDays().size());
        assertEquals("Le Grand Direct", this.<Schedule>answer("schedule").getDays().get(0).getShows().get(5).getTitle());
        assertEquals("Vivement ce soir!", this.<CommentList>answer("comments").getData().getComments().get(0).getText());
        assertEquals("GrandDirect", this.<LiveShow>answer("live").getAllTwHashTags()[0]);
        assertEquals("Le Grand Direct", this.<LiveShow>answer("live").getNom());
        assertEquals("Saison 2", this.<SeasonList>answer("seasons").get(0).getName());
        // For season 1 and 11 the server gives exactly one video, whose uid is 1003.
        assertEquals(1003, this.<VideoList>answer("seasonVideos").getVideos().get(0).getUid());
        assertEquals(1, this.<VideoList>answer("seasonVideos").getVideos().size());
        VideoDetail detail = answer("detail");
        assertEquals(900000001002L, detail.getVideo().getPlaylist().get(1).getBrightCoveId());
        assertEquals(3, detail.getVideo().getComments().length);
        assertTrue(this.<PlayWithUs>answer("play").isActive());
        assertEquals("Jusqu'à 22 h", this.<PlayWithUs>answer("play").getEndHour());
    }

    @Test
    public void pushUserAndFavoritesAreKept() throws Exception {
        // Each write is awaited before the next, because each later call depends on what the
        // earlier one stored on the server.
        api.postGCMRegistration("push-1", "direct", answers.keep("register"));
        answer("register");
        api.getUserPushExists("push-1", answers.<UserPush>keep("exists"));
        assertEquals(Lists.newArrayList("direct"), this.<UserPush>answer("exists").getPushTypes().get());
        // This moves the registration from push-1 to push-2; the types sent here are then replaced
        // by postPushTypes.
        api.updatePushToken("push-1", "push-2", "direct,suppl", answers.keep("update"));
        answer("update");
        // postPushTypes takes no id or types of its own and sends them from the user, so the user
        // must first carry push-2 and the new list.
        user.setRegistrationId("push-2");
        user.getPushTypes().updateWith(Lists.newArrayList("differe"));
        api.postPushTypes(answers.<Void>keep("types"));
        answer("types");
        JsonObject push = backend.getState().getAsJsonObject("pushRegistrations");
        // The state shows the update renamed the entry (push-1 gone) and that postPushTypes
        // replaced its types: push-2's first type is differe, not direct.
        assertFalse(push.has("push-1"));
        assertEquals("differe", push.getAsJsonArray("push-2").get(0).getAsString());

        api.postFavorite("2", FavoriteAction.ADD, answers.keep("favorite"));
        answer("favorite");
        // REPLACE with 1 and 3 drops the 2 added just before, so the read returns exactly 1 then
        // 3.
        api.postFavorites(Lists.newArrayList("1", "3"), FavoriteAction.REPLACE, answers.keep("favorites"));
        answer("favorites");
        api.getFavorites(answers.<FavoriteList>keep("read"));
        assertEquals(Lists.newArrayList("1", "3"), this.<FavoriteList>answer("read").getFavorites());

        api.postFacebookToken("fb-7", "fb-token", answers.keep("fbPost"));
        answer("fbPost");
        api.getFacebookUserExists("fb-7", answers.<SocialNetworkUserRegistration>keep("fb"));
        assertEquals("fb-7", this.<SocialNetworkUserRegistration>answer("fb").getFacebookId());
        // Asked before the token is posted, id 77 is unknown and comes back unregistered; the same
        // query after the post returns the id.
        api.getTwitterUserExists(77L, answers.<SocialNetworkUserRegistration>keep("twBefore"));
        assertFalse(this.<SocialNetworkUserRegistration>answer("twBefore").isRegistered());
        api.postTwitterToken(77L, "tw-token", answers.keep("twPost"));
        answer("twPost");
        api.getTwitterUserExists(77L, answers.<SocialNetworkUserRegistration>keep("tw"));
        assertEquals(77L, this.<SocialNetworkUserRegistration>answer("tw").getTwitterId());
    }

    @Test
    public void commentsLikesReportsAndSharesAreKept() throws Exception {
        // A full Twitter registration with posting on is set up so that postComment sends the
        // Twitter screen name and lists twitter as a network.
        TwitterRegistration twitter = user.getTwitterRegistration();
        twitter.setId(2400000200L);
        twitter.setAccessToken("token");
        twitter.setAccessTokenSecret("secret");
        twitter.setName("camille_t");
        twitter.setPostToTwitter(true);
        user.getFacebookRegistration().setFacebookId("fb-7");
        api.postComment("Bravo!", "GrandDirect", answers.keep("comment"));
        answer("comment");
        // The new comment is the first entry of the server's comments array.
        JsonObject posted = backend.getState().getAsJsonArray("comments").get(0).getAsJsonObject();
        assertEquals("Bravo!", posted.get("text").getAsString());
        assertEquals("camille_t", posted.get("screen_name").getAsString());
        assertEquals("twitter", posted.get("networks").getAsJsonArray().get(0).getAsString());

        api.postUpdateLike(104, true, answers.keep("like"));
        answer("like");
        // After liking comment 104, the entry at index 2 of the server's comments array holds a
        // like count of 5.
        assertEquals(5, backend.getState().getAsJsonArray("comments").get(2).getAsJsonObject().get("like").getAsInt());
        api.reportComment(201, answers.<Comment>keep("report"));
        assertEquals("Belle entrée en matière ce soir!", this.<Comment>answer("report").getText());
        // The report returns the reported comment itself, and the server counts one report under
        // the key 201.
        assertEquals(1, backend.getState().getAsJsonObject("reports").get("201").getAsInt());

        api.shareVideoOnFacebook(1001, answers.keep("fbShare"));
        answer("fbShare");
        api.shareVideoOnTwitter(2001, answers.keep("twShare"));
        answer("twShare");
        // Shares are stored in call order: Facebook at index 0, Twitter at index 1.
        JsonObject twShare = backend.getState().getAsJsonArray("shares").get(1).getAsJsonObject();
        assertEquals("facebook", backend.getState().getAsJsonArray("shares").get(0).getAsJsonObject().get("network").getAsString());
        assertEquals(2001, twShare.get("videoId").getAsInt());
        // The Twitter share carries the user's Twitter id from the registration set above, as a
        // string.
        assertEquals("2400000200", twShare.get("userId").getAsString());
    }

    @Test
    public void badIdGetsTheErrorBody() throws Exception {
        // The server knows no show 99; answer() is not used, because it would throw on the
        // exception this test expects.
        api.getShow(99, answers.<Show>keep("show"));
        assertTrue(AppRun.waitFor(() -> answers.containsKey("show"), 10000));
        RestClientException error = (RestClientException) answers.get("show");
        // The 404 is read from the error body parsed into the exception, not from the bare status.
        assertEquals(404, error.getApiError().getError().getCode());
    }

    @Test
    public void bodyNotFittingOrEmptyGetsAnException() throws Exception {
        // A web page where the API should answer, and a server answering with no body.
        VApplication app = VApplication.getApplication();
        // Pointing a client at the back end's pages/ path makes getShow get an HTML page where it
        // expects the API's JSON.
        new DefaultVApi(app, new DefaultRestClient(backend.getBaseUrl() + "pages/"), user).getShow(1, answers.<Show>keep("page"));
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer empty = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        empty.createContext("/", exchange -> {
            // A length of -1 sends status 200 with no body at all.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        // Both calls are awaited together, and the finally block stops the empty server even when
        // the wait fails.
        try {
            new DefaultVApi(app, new DefaultRestClient("http://localhost:" + empty.getAddress().getPort() + "/"), user)
                .getShow(1, answers.<Show>keep("empty"));
            assertTrue(AppRun.waitFor(() -> answers.containsKey("page") && answers.containsKey("empty"), 10000));
        } finally {
            empty.stop(0);
        }
        // Neither case is handed to the callback as a result; both come back as
        // RestClientException.
        assertTrue(answers.get("page") instanceof RestClientException);
        assertTrue(answers.get("empty") instanceof RestClientException);
    }
}
