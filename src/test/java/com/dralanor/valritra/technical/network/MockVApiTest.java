/*
 * Calls each read method of MockVApi, then runs the main looper once and expects all fourteen
 * answers to be there, with no waiting on a server in between. It then checks a few parsed values
 * and checks that the answers agree with each other: every show, featured show and video names a
 * show exactly as the show list does, and the video detail is the show's first recent video.
 */
package com.dralanor.valritra.technical.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dralanor.valritra.AppRun;
import com.dralanor.valritra.controller.activity.BaseActivity;
import com.dralanor.valritra.model.CommentList;
import com.dralanor.valritra.model.Config;
import com.dralanor.valritra.model.FeaturedShow;
import com.dralanor.valritra.model.LiveShow;
import com.dralanor.valritra.model.Schedule;
import com.dralanor.valritra.model.SeasonList;
import com.dralanor.valritra.model.Show;
import com.dralanor.valritra.model.ShowList;
import com.dralanor.valritra.model.ShowListItem;
import com.dralanor.valritra.model.Spotlight;
import com.dralanor.valritra.model.UserPush;
import com.dralanor.valritra.model.Video;
import com.dralanor.valritra.model.VideoDetail;
import com.dralanor.valritra.model.VideoList;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MockVApiTest {

    private ApiAnswers answers;
    private BaseActivity activity;

    @Before
    public void launch() throws Exception {
        // AppRun.backend() runs before the launch, even though MockVApi itself is not pointed at
        // it.
        AppRun.backend();
        activity = AppRun.launch();
        answers = new ApiAnswers(activity);
    }

    @Test
    public void readCallsAnswerFromTheirAssetsOnTheUiThread() {
        // Built on the launched activity; no rest client or user is involved.
        MockVApi api = new MockVApi(activity);
        api.getSpotlight(answers.<Spotlight>keep("spotlight"));
        api.getMostRecentVideos(answers.<VideoList>keep("videos"));
        api.getShows(answers.<ShowList>keep("shows"));
        api.getConfig(answers.<Config>keep("config"));
        api.getFeaturedShow(answers.<FeaturedShow>keep("featured"));
        api.getShow(1, answers.<Show>keep("show"));
        api.getMostRecentVideosForShow(1, answers.<VideoList>keep("showVideos"));
        api.getSchedule(answers.<Schedule>keep("schedule"));
        api.getLiveComments(answers.<CommentList>keep("comments"));
        api.getLiveShow(answers.<LiveShow>keep("live"));
        api.getSeasons(1, answers.<SeasonList>keep("seasons"));
        api.getVideosForSeason(1, 12, answers.<VideoList>keep("seasonVideos"));
        api.getUserPushExists("id", answers.<UserPush>keep("userPush"));
        api.getVideoDetail(1001, answers.<VideoDetail>keep("videoDetail"));
        // A single idle of the main looper must deliver every answer, so none can depend on work
        // that finishes on another thread later.
        shadowOf(Looper.getMainLooper()).idle();

        // Fourteen distinct names for fourteen calls means one answer each; an exception would
        // also count here, but the casts below would then fail.
        assertEquals(14, answers.size());
        assertEquals("Le Grand Direct", ((Spotlight) answers.get("spotlight")).getItems().get(0).getTitle());
        assertEquals("1.0", ((Config) answers.get("config")).getVersion());
        assertTrue(((UserPush) answers.get("userPush")).isRegistered());
        assertEquals(2, ((CommentList) answers.get("comments")).getData().getComments().size());
        assertEquals("GrandDirect", ((LiveShow) answers.get("live")).getAllTwHashTags()[0]);
        assertEquals(2, ((SeasonList) answers.get("seasons")).getCount());
        assertTrue(((Schedule) answers.get("schedule")).getDays().get(0).getShows().get(1).getShowId().isPresent());

        // The show, the featured show and the videos name shows of the show list.
        Map<String, String> shows = new HashMap<String, String>();
        // Show uids become string keys so that every source of a show id can be looked up in one
        // map.
        for (ShowListItem item : ((ShowList) answers.get("shows")).getShows()) {
            shows.put(String.valueOf(item.getUid()), item.getNom());
        }
        Show show = (Show) answers.get("show");
        assertEquals(show.getName(), shows.get(show.getUid()));
        FeaturedShow featured = (FeaturedShow) answers.get("featured");
        assertEquals(featured.getName(), shows.get(featured.getUid()));
        // The three video lists each have to name their shows exactly as the show list does, under
        // the same String.valueOf key.
        for (String list : new String[] {"videos", "showVideos", "seasonVideos"}) {
            for (Video video : ((VideoList) answers.get(list)).getVideos()) {
                assertEquals(video.getShowTitle(), shows.get(String.valueOf(video.getShowId())));
            }
        }
        Video detail = ((VideoDetail) answers.get("videoDetail")).getVideo();
        // The detail for video 1001 is the same video as the first one in show 1's recent videos.
        assertEquals(detail.getUid(), ((VideoList) answers.get("showVideos")).getVideos().get(0).getUid());
        assertEquals(900000001001L, detail.getPlaylist().get(0).getBrightCoveId());
        assertTrue(detail.getAds().isPresent());
    }
}
