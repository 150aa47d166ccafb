/*
 * Plays a show made of several video segments, with VAST ads served through the IMA SDK and timed
 * viewer comments shown over the picture. The show's detail is fetched by id. For each segment,
 * playPreroll looks up renditions through the Brightcove ReadAPI on a background thread, picks a
 * URL by connection type and plays the pre-roll. The content then starts, and a 100 ms HUD loop
 * (startUpdateHud) moves the seek bar, shows the latest comment and fires mid-rolls. When the
 * content ends the post-roll plays, then onVideoCompletion moves to the next segment or finishes
 * the activity. The ad callbacks choose the next step from the shared flags isPostRollPlaying and
 * isMidRollPlaying and the adsRequests stack, while currentVideo and durationBase place the
 * current segment within the whole show.
 */
package com.dralanor.valritra.controller.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import ca.valritra.vmobile.R;

import com.brightcove.mobile.mediaapi.ReadAPI;
import com.brightcove.mobile.mediaapi.model.Rendition;
import com.brightcove.mobile.mediaapi.model.Video;
import com.brightcove.mobile.mediaapi.model.enums.MediaDeliveryTypeEnum;
import com.brightcove.mobile.mediaapi.model.enums.RegionEnum;
import com.brightcove.mobile.mediaapi.model.enums.VideoFieldEnum;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.VTheme;
import com.dralanor.valritra.controller.activity.internal.AdEnabledVideoView;
import com.dralanor.valritra.controller.activity.internal.VideoPlayer;
import com.dralanor.valritra.controller.activity.internal.VideoPlayerWithAdPlayback;
import com.dralanor.valritra.controller.event.FacebookRegistrationFailedEvent;
import com.dralanor.valritra.controller.event.FacebookRegistrationSuccessEvent;
import com.dralanor.valritra.model.Comment;
import com.dralanor.valritra.model.FacebookRegistration;
import com.dralanor.valritra.model.TwitterRegistration;
import com.dralanor.valritra.model.VideoDetail;
import com.dralanor.valritra.technical.helper.FacebookHelper;
import com.dralanor.valritra.technical.helper.TwitterHelper;
import com.dralanor.valritra.technical.network.DefaultRestClient;
import com.dralanor.valritra.technical.network.RestClientException;
import com.dralanor.valritra.technical.network.SafeNetworkCallback;
import com.dralanor.valritra.technical.network.VApi;
import com.dralanor.valritra.view.NetworkImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.logging.Logger;

/**
 * Both the IMA listener interfaces and the player callbacks are implemented here, so every ad,
 * loader and content event lands on this one activity and reads the same fields.
 */
public class VideoPlayerActivity extends BaseActivity implements AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener, AdEvent.AdEventListener, VideoPlayerWithAdPlayback.OnContentCompleteListener, VideoPlayer.PlayerCallback {

    public static final String BUNDLE_VIDEO_ID = "videoId";
    public static final String TAG = "VALRITRA";

    /**
     * Wall-clock gap in milliseconds (4 000). playAd skips an ad requested within this time of
     * lastAdTimestamp.
     */
    private static final long MIN_DELAY_BETWEEN_ADS = 4 * 1000;

    /**
     * Builds the AG_LT value appended to each VAST URL: local time with a comma before the
     * milliseconds and no time zone.
     */
    private static final SimpleDateFormat ISO_8601_EXTENDED_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss,SSS");

    /**
     * Handed to AdsRenderingSettings in onAdsManagerLoaded, so IMA only picks mp4 media files for
     * ads.
     */
    private static final List<String> SUPPORTED_MIME_TYPES = Collections.singletonList("video/mp4");
    /**
     * Token given to ReadAPI in getCurrentVideoUrl for every rendition lookup.
     */
    public static final String READ_TOKEN = "YOUR_BRIGHTCOVE_READ_TOKEN";
    /**
     * Index into the playlist of segments. Prev, next and onVideoCompletion move it, and every
     * lookup of the current segment's duration or id reads it.
     */
    private int currentVideo = 0;
    private AdEnabledVideoView videoPlayer;
    /**
     * True while content should advance. startUpdateHud reschedules itself only while this is
     * true, so setting it false (pause, onPause, an ad taking over) stops the HUD loop.
     */
    private boolean playing = true;
    private SeekBar progress;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton playPauseButton;
    private ImageButton shareButton;
    private ImageButton commentButton;
    private RelativeLayout videoPlayerControls;
    private FrameLayout commentContainer;
    private NetworkImageView commenterImage;
    private TextView commenterName;
    private TextView commentText;
    private ImageView commentSocialIcon;
    private TextView commentLikes;

    private VApi api;
    private long videoId;
    private Video currentBrightCoveVideo;
    private VideoDetail videoDetail;
    private FacebookRegistration facebookRegistration;
    private TwitterRegistration twitterRegistration;
    /**
     * Air date of the show in epoch seconds. getTopComment adds durationBase and the segment
     * position to it to get the "now" that comment times are compared against.
     */
    private long baseTimestamp;
    private Comment currentComment;
    private boolean videoPlayerControlsAreVisible = true;
    private boolean displayComments = true;

    /**
     * Saved by onPause and read by onResume. pausedPosition is also written by pauseVideo and by
     * the content-complete listener.
     */
    private boolean wasPlaying;
    private int pausedPosition;

    /**
     * Tell playAd, onAdEvent and onAdError which ad slot is being served, so that the end or
     * failure of an ad leads to the next segment (post-roll), back to running content (mid-roll)
     * or to starting content (neither).
     */
    private boolean isPostRollPlaying = false;
    private boolean isMidRollPlaying = false;

    /**
     * Mid-roll timings, in milliseconds from the start of the whole show, that have already fired.
     * This stops a timing from firing again on the following 100 ms ticks. mustPlayMidRoll removes
     * entries more than 5 s ahead of the position, so seeking back lets them fire again.
     */
    private List<Integer> playedMidrolls = new ArrayList<Integer>();
    private com.dralanor.valritra.model.Video.MidrollAd currentMidRoll;
    /**
     * Wall-clock milliseconds at which the last pre-roll or mid-roll ended or failed; post-rolls
     * do not set it.
     */
    private long lastAdTimestamp;
    /**
     * Player duration in milliseconds, taken when the segment is prepared. onVideoCompletion uses
     * it to advance durationBase.
     */
    private long currentVideoDuration;

    private AdsLoader mAdsLoader;
    private AdsManager mAdsManager;
    private ImaSdkFactory mSdkFactory;
    private VideoPlayerWithAdPlayback videoPlayerWithAdPlayback;
    /**
     * Seconds of the show that lie before the current segment. It is kept in seconds, so
     * mustPlayMidRoll multiplies it by 1000 and getTopComment adds it to epoch seconds.
     */
    private long durationBase;

    /**
     * Stack of VAST URLs for one ad slot. playAd pushes adscount URLs and requests one at once.
     * Each CONTENT_RESUME_REQUESTED, or each mid-roll error, pops the next one before the slot's
     * flags are acted on.
     */
    private Deque<String> adsRequests = new ArrayDeque<String>();

    /**
     * startVideo reads the id back with -1 as its default.
     */
    public static Intent newIntent(Context context, long videoId) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(BUNDLE_VIDEO_ID, videoId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.video_player);

        // le controller top
        prevButton = (ImageButton) findViewById(R.id.vpc_prev);
        nextButton = (ImageButton) findViewById(R.id.vpc_next);
        playPauseButton = (ImageButton) findViewById(R.id.vpc_playpause);
        shareButton = (ImageButton) findViewById(R.id.vpc_share);
        commentButton = (ImageButton) findViewById(R.id.vpc_commentdisplay);
        progress = (SeekBar) findViewById(R.id.vpc_progress);
        videoPlayerControls = (RelativeLayout) findViewById(R.id.vpc_container);

        //comments
        commentContainer = (FrameLayout) findViewById(R.id.vpc_comment_container);
        commenterImage = (NetworkImageView) findViewById(R.id.vpc_commenterImage);
        commenterName = (TextView) findViewById(R.id.vpc_commenterName);
        commentLikes = (TextView) findViewById(R.id.vpc_commentLikes);
        commentText = (TextView) findViewById(R.id.vpc_commentText);
        commentSocialIcon = (ImageView) findViewById(R.id.vpc_comment_social_icon);

        durationBase = 0;

        videoPlayer = (AdEnabledVideoView) findViewById(R.id.vid_player);
        // Records the real duration for onVideoCompletion and hides the progress dialog shown by
        // startVideo, playAd or requestAds.
        videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                currentVideoDuration = videoPlayer.getDuration();
                hideProgressDialog();
            }
        });

        ViewGroup root = (ViewGroup) findViewById(R.id.root);

        api = VApplication.getApplication().getApi();
        twitterRegistration = VApplication.getApplication().getCurrentUser().getTwitterRegistration();
        facebookRegistration = VApplication.getApplication().getCurrentUser().getFacebookRegistration();

        // The wrapper drives both the content view and the IMA ad player inside root. This
        // activity is its first content-complete listener; prepareVideo later registers one that
        // plays the post-roll.
        videoPlayerWithAdPlayback = new VideoPlayerWithAdPlayback(videoPlayer, root);
        videoPlayerWithAdPlayback.init();
        videoPlayerWithAdPlayback.setOnContentCompleteListener(this);
        videoPlayer.addPlayerCallback(this);

        mSdkFactory = ImaSdkFactory.getInstance();

        ImaSdkSettings imaSdkSettings = new ImaSdkSettings();
        // IMA's ad UI text is in French.
        imaSdkSettings.setLanguage("fr");

        mAdsLoader = mSdkFactory.createAdsLoader(this, imaSdkSettings);
        mAdsLoader.addAdErrorListener(this);
        mAdsLoader.addAdsLoadedListener(this);

        startVideo();
    }

    /**
     * Fetches the show detail and, on success, sets up comments and mid-rolls and starts the first
     * segment's pre-roll. Any exception inside onSuccess is caught, shown as a toast and logged,
     * and nothing plays. A network failure goes to handleNetworkError instead.
     */
    private void startVideo() {
        getLocalytics().tagEvent("WatchedShow");
        videoId = getIntent().getLongExtra(BUNDLE_VIDEO_ID, -1);
        showProgressDialog();

        api.getVideoDetail(videoId, new SafeNetworkCallback<VideoDetail>(this) {

            @Override
            public void onSuccess(VideoDetail result, Object owner) {

                try {
                    videoDetail = result;

                    // The comment toggle is wired only when the show has a comments array.
                    // Flipping displayComments takes effect on the next HUD tick that finds a
                    // comment, through verifyCommentsVisibility.
                    if (videoDetail.getVideo().getComments() != null) {
                        commentButton.setVisibility(View.VISIBLE);
                        commentButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (displayComments) {
                                    displayComments = false;
                                    commentButton.setBackgroundDrawable(getResources().getDrawable(VTheme.getThemedDrawableIdFromRootName("vcp_comments_off", VideoPlayerActivity.this)));
                                }
                                else {
                                    displayComments = true;
                                    commentButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.vcp_comments_on));
                                }
                            }
                        });
                    }

                    Log.i("Fragment", videoDetail.getVideo().getPlaylist().toString());

                    calculateBaseTimeStamp();
                    // One mid-roll with a list of timings covers the whole show; mustPlayMidRoll
                    // compares them against the position across all segments.
                    currentMidRoll = videoDetail.getVideo().getAds().get().getMidroll();
                    //Erase the list of played midrolls for the new video
                    playedMidrolls.clear();

                    playPreroll();
                }
                catch (Exception e) {
                    Toast.makeText(VideoPlayerActivity.this, "Il y a eu une erreur avec la vidéo", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "Catastrophic failure reading video: ", e);
                }
            }

            @Override
            public void onException(Exception e, Object owner) {
                handleNetworkError(e);
            }
        });
    }

    /**
     * getTime() is in milliseconds, so dividing by 1000 gives seconds (1 000 500 ms becomes 1000
     * s). The loop only logs each comment's offset from that base.
     */
    private void calculateBaseTimeStamp() throws ParseException {
        baseTimestamp = videoDetail.getVideo().getDateEpi().getTime() / 1000;
        Log.d(TAG, "baseTimestamp = " + baseTimestamp);
        if (videoDetail.getVideo().getComments() != null) {
            for (int i = 0; i < videoDetail.getVideo().getComments().length; i++) {
                Log.d(TAG, "Comment offset = " + (videoDetail.getVideo().getComments()[i].getMicrotime() - baseTimestamp));
            }
        }
    }

    /**
     * One HUD tick. It clamps the position, moves the seek bar, shows the newest comment, checks
     * for a mid-roll and schedules the next tick. The next tick is posted only while the position
     * is below the playlist duration of the segment and playing is true, so reaching the end or
     * pausing ends the loop. togglePlaying, onResume, ad resumption and content start restart it.
     */
    private void startUpdateHud() {
        int currentPosition = videoPlayer.getCurrentPosition();
        // Keeps a negative position reported by the view off the seek bar.
        if (currentPosition < 0) {
            currentPosition = 0;
        }
        progress.setProgress(currentPosition);

        if (currentPosition < videoDetail.getVideo().getPlaylist().get(currentVideo).getDuration() && playing) {
            if (videoDetail.getVideo().getComments() != null) {

                Comment topComment = getTopComment();

                if (topComment != null) {
                    // The check compares object identity, so the views, including the network
                    // image, are rebound only when a different comment becomes the newest, not on
                    // every 100 ms tick.
                    if (topComment != currentComment) {
                        currentComment = topComment;
                        commentText.setText(topComment.getText());
                        commenterName.setText(topComment.getScreen_name());
                        commenterImage.setImageSource(topComment.getProfile_image_url());
                        // A comment carrying a Facebook user id gets the Facebook icon; any other
                        // gets the Twitter icon.
                        if (topComment.getFbUserId() != null) {
                            commentSocialIcon.setBackgroundResource(R.drawable.icon_facebook);
                        } else {
                            commentSocialIcon.setBackgroundResource(R.drawable.icon_twitter);
                        }
                        commentLikes.setText(String.valueOf(topComment.getLike()));
                    }

                    //We have a comment, make it visible
                    verifyCommentsVisibility();
                }
            }

            // mustPlayMidRoll records the timing it fires, so each timing triggers at most one
            // playMidRoll until it is pruned.
            if (mustPlayMidRoll()) {
                playMidRoll();
            }

            postStartUpdateHud();
        }
    }

    /**
     * Posted on the seek bar's handler, so each tick runs on the UI thread 100 ms later.
     */
    private void postStartUpdateHud() {
        progress.postDelayed(new Runnable() {
            @Override
            public void run() {
                startUpdateHud();
            }
        }, 100);
    }

    /**
     * Position in the whole show in ms is durationBase * 1000 plus the segment position; nothing
     * fires at 0 or exactly at the segment start. A timing T fires when T < position < T + 1000
     * and T has not fired yet. Example: durationBase 600 and segment position 5 300 give 605 300,
     * so T = 605 000 fires (gap 300) but T = 604 000 does not (gap 1 300). A match returns at
     * once, so pruning runs only on ticks with no match.
     */
    private boolean mustPlayMidRoll() {
        if (currentMidRoll != null && currentMidRoll.getTiming() != null && !currentMidRoll.getTiming().isEmpty()) {
            List<Integer> times = currentMidRoll.getTiming();
            long currentPosition = durationBase * 1000 + videoPlayer.getCurrentPosition();
            if (currentPosition != 0 && currentPosition != durationBase * 1000) {
                for (Integer time : times) {
                    if (time < currentPosition && currentPosition - time < 1000) {
                        if (!playedMidrolls.contains(time)) {
                            Log.i(TAG, "Playing mid with time = " + time);
                            playedMidrolls.add(time);
                            return true;
                        }
                    }
                }

                Iterator<Integer> iterator = playedMidrolls.iterator();
                while (iterator.hasNext()) {
                    int time = iterator.next();

                    // Only timings more than 5 s ahead of the position, which happens after a seek
                    // backwards, are forgotten and may fire again.
                    if (time > currentPosition + 5000) {
                        iterator.remove();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs after a post-roll. It adds the measured duration in whole seconds (185 400 ms adds 185)
     * and starts the next segment's pre-roll. After the last segment it finishes the activity. The
     * next button adds the playlist's duration instead.
     */
    private void onVideoCompletion() {
        if (currentVideo < videoDetail.getVideo().getPlaylist().size() - 1) {
            durationBase = durationBase + currentVideoDuration / 1000;
            currentVideo++;
            playPreroll();
            playPauseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.vcp_pause));
        }
        else {
            finish();
        }
    }

    private void toggleVideoPlayerControlVisibility() {
        if (videoPlayerControlsAreVisible) {
            videoPlayerControls.setVisibility(View.INVISIBLE);
            videoPlayerControlsAreVisible = false;
        } else {
            videoPlayerControls.setVisibility(View.VISIBLE);
            videoPlayerControlsAreVisible = true;
        }
    }

    /**
     * Runs from prepareVideo each time content starts, so the seek bar's range and the buttons
     * match the current segment.
     */
    private void configureHudForSegment() {
        configurePlayPauseButton();
        configureShareButton();
        initSeekbar();
    }

    /**
     * Built by playPreroll against currentVideo at that moment. On the last segment the listener
     * only shows a toast; otherwise it adds the current segment's playlist duration in seconds to
     * durationBase before moving on.
     */
    private View.OnClickListener getNextListener() {
        View.OnClickListener nextListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(VideoPlayerActivity.this, "Vous êtes au dernier vidéo.", Toast.LENGTH_SHORT).show();
            }
        };

        if (currentVideo < videoDetail.getVideo().getPlaylist().size() - 1) {
            nextListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    durationBase = durationBase + videoDetail.getVideo().getPlaylist().get(currentVideo).getDuration() / 1000;
                    currentVideo++;
                    playPreroll();
                    playPauseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.vcp_pause));
                }
            };
        }

        return nextListener;
    }

    /**
     * Like getNextListener, fixed at playPreroll time. On the first segment it only shows a toast.
     */
    private View.OnClickListener getPreviousListener() {
        View.OnClickListener prevListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(VideoPlayerActivity.this, "Vous êtes à la première vidéo.", Toast.LENGTH_SHORT).show();
            }
        };

        if (currentVideo != 0) {
            prevListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Going back subtracts the playlist duration of the segment returned to. The
                    // check keeps durationBase from going below zero on the first segment.
                    if (durationBase > 0) {
                        durationBase = durationBase - videoDetail.getVideo().getPlaylist().get(currentVideo - 1).getDuration() / 1000;
                    }

                    currentVideo--;
                    playPreroll();
                    playPauseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.vcp_pause));
                }
            };
        }

        return prevListener;
    }

    /**
     * Passes the current playing state, so each tap flips it.
     */
    private void configurePlayPauseButton() {
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlaying(playing, videoPlayer);
            }
        });
    }

    /**
     * Item 0 of the dialog shares on Facebook; any other item shares on Twitter.
     */
    private void configureShareButton() {
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CharSequence[] items = {"Facebook", "Twitter"};
                AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayerActivity.this);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            shareOnFacebook();
                        } else {
                            shareOnTwitter();
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.setTitle("Partagez sur les résaux sociaux");
                alert.show();
            }
        });
    }

    /**
     * When the user is not registered, the Twitter login starts while the video keeps playing; on
     * success only a toast is shown.
     */
    private void shareOnTwitter() {

        if (twitterRegistration.isRegistered()) {
            api.shareVideoOnTwitter(videoId, new SafeNetworkCallback<Object>(this) {
                @Override
                public void onSuccess(Object result, Object owner) {
                    onShareSuccess();
                }

                @Override
                public void onException(Exception e, Object owner) {
                    handleNetworkError(e);
                }
            });
        } else {
            TwitterHelper.loginTwitter(VideoPlayerActivity.this);
        }
    }

    /**
     * When the user is not registered, the video is paused before the Facebook login. The
     * FacebookRegistration success and failure events resume it through resumeVideo. A
     * RestClientException whose API error code equals the configured "cannot post" code gets its
     * own message; every other failure gets the generic network message.
     */
    private void shareOnFacebook() {
        if (facebookRegistration.isRegistered()) {
            api.shareVideoOnFacebook(videoId, new SafeNetworkCallback<Object>(this) {
                @Override
                public void onSuccess(Object result, Object owner) {
                    onShareSuccess();
                }

                @Override
                public void onException(Exception e, Object owner) {
                    String errorMsg = "Une erreur réseau est survenue";

                    if (e instanceof RestClientException) {
                        DefaultRestClient.ApiError apiError = ((RestClientException) e).getApiError();
                        int facebookNotAuthorizedErrorCode = getResources().getInteger(R.integer.config_errorcode_facebook_cannot_post);
                        if (apiError != null && apiError.getError().getCode() == facebookNotAuthorizedErrorCode) {
                            errorMsg = getResources().getString(R.string.comment_facebook_cannot_post);
                        }
                    }
                    Toast.makeText(VideoPlayerActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                }
            });

        } else {
            pauseVideo();
            FacebookHelper.loginFacebook(VideoPlayerActivity.this);
        }
    }

    private void onShareSuccess() {
        Toast.makeText(VideoPlayerActivity.this, R.string.videoplayer_share_video, Toast.LENGTH_SHORT).show();
    }

    /**
     * isPlaying is the state before the tap. Pausing sets playing to false, which ends the HUD
     * loop on its next check, so resuming has to post a new tick.
     */
    private void togglePlaying(boolean isPlaying, VideoView vidPlayer) {
        if (isPlaying) {
            playing = false;
            playPauseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.vcp_play));
            vidPlayer.pause();
        } else {
            playing = true;
            playPauseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.vcp_pause));
            vidPlayer.start();
            postStartUpdateHud();
        }
    }

    /**
     * Pairs each non-null rendition's index with its encoding rate and sorts the pairs by rate,
     * lowest first. The index is kept because null entries are skipped, so list positions no
     * longer match. A null renditions list gives an empty list.
     */
    private List<RenditionTuple> getSortedRenditionList(Video vid) {
        List<RenditionTuple> orderedRenditions = Lists.newArrayList();
        if (vid.getRenditions() != null) {
            for (int i = 0; i < vid.getRenditions().size(); i++) {
                if (vid.getRenditions().get(i) != null) {
                    RenditionTuple renditionTuple = new RenditionTuple();
                    renditionTuple.key = i;
                    renditionTuple.value = vid.getRenditions().get(i).getEncodingRate();
                    orderedRenditions.add(renditionTuple);
                }
            }

            Collections.sort(orderedRenditions, new Comparator<RenditionTuple>() {
                @Override
                public int compare(RenditionTuple lhs, RenditionTuple rhs) {
                    return lhs.value.compareTo(rhs.value);
                }
            });
        }

        return orderedRenditions;
    }

    /**
     * On Wi-Fi it takes the second-highest rate, or the only one: with rates 300, 600, 1200 and
     * 2000 the index is max(4 - 2, 0) = 2, so 1200 is chosen, and with one rendition max(-1, 0) =
     * 0. Any other connection gets the lowest rate. An exception here, such as from an empty list,
     * reaches getCurrentVideoUrl's catch, which returns null.
     */
    private String getFileUriBasedOnConnectionType(Video vid) {
        List<RenditionTuple> orderedRenditions = getSortedRenditionList(vid);

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        String url;

        if (cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
            int index = Math.max(orderedRenditions.size() - 2, 0);
            url = vid.getRenditions().get(orderedRenditions.get(index).key).getUrl();
        } else {
            url = vid.getRenditions().get(orderedRenditions.get(0).key).getUrl();
        }

        return url;
    }

    /**
     * The maximum is the segment's playlist duration in milliseconds, the same unit as the player
     * position, so progress values map straight to seekTo positions within the current segment.
     */
    private void initSeekbar() {
        progress.setProgress(0);
        progress.setMax((int) videoDetail.getVideo().getPlaylist().get(currentVideo).getDuration());
        playing = true;
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    videoPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    /**
     * Current time in epoch seconds is baseTimestamp + durationBase + position / 1000. The method
     * returns the comment with the largest time strictly before that. Example: base 1000,
     * durationBase 60 and position 12 500 give 1072; comments at 1050, 1070 and 1080 yield the one
     * at 1070. Among equal times the first wins, and null means none has aired yet.
     */
    private Comment getTopComment() {
        int bestFit = -1;
        for (int i = 0; i < videoDetail.getVideo().getComments().length; i++) {
            long currentTimestamp = baseTimestamp + durationBase + videoPlayer.getCurrentPosition() / 1000;
            if (currentTimestamp - videoDetail.getVideo().getComments()[i].getMicrotime() > 0) {
                if (bestFit == -1) {
                    bestFit = i;
                } else {
                    if (videoDetail.getVideo().getComments()[bestFit].getMicrotime() < videoDetail.getVideo().getComments()[i].getMicrotime()) {
                        bestFit = i;
                    }
                }
            }
        }

        return (bestFit > -1) ? videoDetail.getVideo().getComments()[bestFit] : null;
    }

    /**
     * Returns null when the lookup or the choice of rendition throws. The error is logged here, and
     * playPreroll tells the user.
     */
    private String getCurrentVideoUrl() {
        String url = null;
        try {
            // Only the id, the name, the renditions and the two URL fields are requested.
            final EnumSet<VideoFieldEnum> videoFields = VideoFieldEnum.createEmptyEnumSet();
            videoFields.add(VideoFieldEnum.ID);
            videoFields.add(VideoFieldEnum.NAME);
            videoFields.add(VideoFieldEnum.RENDITIONS);
            videoFields.add(VideoFieldEnum.FLVURL);
            videoFields.add(VideoFieldEnum.LINKURL);

            Logger apiLogger = Logger.getLogger("BCAndroidAPILogger");

            ReadAPI readAPI = new ReadAPI(READ_TOKEN);
            readAPI.setMediaDeliveryType(MediaDeliveryTypeEnum.HTTP);
            readAPI.setLogger(apiLogger);
            readAPI.setRegion(RegionEnum.US);

            // Runs on the AsyncTask's worker thread. The stored video is what onError falls back
            // on.
            currentBrightCoveVideo = readAPI.findVideoById(getCurrentVideoBrightCoveId(), videoFields, null);
            url = getFileUriBasedOnConnectionType(currentBrightCoveVideo);
        } catch (Exception e) {
           Log.e(TAG, "Error while retrieving video", e);
        }

        return url;
    }

    /**
     * The lookup is a network call, so it runs off the UI thread; the pre-roll follows once the
     * content path is set. Without a URL the user is told and nothing plays. Prev and next count
     * from the segment chosen here at once, so a tap during the lookup cannot pass either end.
     */
    private void playPreroll() {
        prevButton.setOnClickListener(getPreviousListener());
        nextButton.setOnClickListener(getNextListener());
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return getCurrentVideoUrl();
            }

            @Override
            protected void onPostExecute(String url) {
                if (url == null) {
                    Toast.makeText(VideoPlayerActivity.this, "Il y a eu une erreur avec la vidéo", Toast.LENGTH_SHORT).show();
                    return;
                }
                videoPlayerWithAdPlayback.setContentVideoPath(url);
                // playAd either requests the pre-roll or, when it is skipped, starts the content
                // directly.
                playAd(videoDetail.getVideo().getAds().get().getPreroll());
            }
        }.execute();
    }
    /**
     * The flag makes the end or failure of this ad lead to onVideoCompletion instead of resuming
     * content.
     */
    private void playPostRoll() {
        isPostRollPlaying = true;
        playAd(videoDetail.getVideo().getAds().get().getPostroll());
    }
    /**
     * The flag makes the end of this ad resume the running segment and restart the HUD loop.
     */
    private void playMidRoll() {
        isMidRollPlaying = true;
        playAd(currentMidRoll);
    }

    /**
     * Starts an ad slot or, when no ad is requested, continues on the matching content path. The
     * progress dialog is shown only if it is not already showing and content is not playing.
     */
    private void playAd(com.dralanor.valritra.model.Video.Ad ad) {
        if (!isProgressDialogActive() && !videoPlayer.isPlaying()) showProgressDialog();

        // A null ad, one with an empty URL, or one that is too close to the last ad falls through
        // to content, or to the next segment after a post-roll.
        String vastUrl = ad != null ? ad.getVASTUrl() : null;
        if (vastUrl != null && !vastUrl.isEmpty() && new Date().getTime() - lastAdTimestamp > MIN_DELAY_BETWEEN_ADS) {
            //Hide the control to prevent user interaction
            videoPlayerControls.setVisibility(View.INVISIBLE);

            // Example: adscount 3 pushes three URLs, each with a fresh timestamp and AG_R value.
            // One is requested now; the other two are popped by later CONTENT_RESUME_REQUESTED
            // events. A missing count means one ad.
            Integer numberOfAdsToPlay = ad.getAdscount();
            if (numberOfAdsToPlay == null) numberOfAdsToPlay = 1;

            for (int i = 0; i < numberOfAdsToPlay; i++) {
                String completeVastUrl = addTimestampToVastUrl(vastUrl);

                completeVastUrl = replaceVastUrlAGRParameter(completeVastUrl);

                Log.i(TAG, "Fetching VAST ad with url = " + completeVastUrl);

                adsRequests.push(completeVastUrl);
            }

            requestAds(adsRequests.pop());
        } else {
            // The post-roll path goes to the next segment or ends the activity. A skipped mid-roll
            // leaves the content playing under the caller's HUD loop. A skipped pre-roll starts
            // the content directly.
            if (isPostRollPlaying) {
                isPostRollPlaying = false;
                onVideoCompletion();
            } else if (isMidRollPlaying) {
                isMidRollPlaying = false;
            } else {
                videoPlayerWithAdPlayback.resetComplete();
                hideProgressDialog();
                // prepareVideo must run before startUpdateHud, because it sets the seek bar's
                // range for this segment.
                prepareVideo();
                videoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
                startUpdateHud();
            }
        }
    }

    /**
     * During ads playing is already false, so wasPlaying stays false and onResume does not restart
     * the content under an ad.
     */
    @Override
    protected void onPause() {
        super.onPause();

        wasPlaying = playing;
        pausedPosition = videoPlayer.getCurrentPosition();
        playing = false;
        videoPlayer.pause();
    }

    /**
     * The IMA manager, if one is alive, resumes its own ad; content restarts only when it was
     * playing and had advanced past zero.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mAdsManager != null) mAdsManager.resume();

        if (pausedPosition > 0 && wasPlaying) {
            playing = true;
            videoPlayer.seekTo(pausedPosition);
            videoPlayer.start();
            postStartUpdateHud();
        }
    }

    @Override
    public void onPlay() {
        // Nothing
    }

    @Override
    public void onCompleted() {
        // Nothing
    }

    /**
     * Called by the player on a playback error. It hides the dialog and controls before switching
     * to the fallback rendition.
     */
    @Override
    public void onError() {
        hideProgressDialog();

        //Hide the player controls
        videoPlayerControls.setVisibility(View.INVISIBLE);

        // Playback restarts with the lowest rendition of the current segment.
        if (currentBrightCoveVideo != null) {
            Uri fallback = Uri.parse(currentBrightCoveVideo.getRenditions().get(getSortedRenditionList(currentBrightCoveVideo).get(0).key).getUrl());
            videoPlayerWithAdPlayback.setContentVideoPath(fallback.toString());
            videoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
        }
    }

    /**
     * key is the index into the video's renditions list; value is that rendition's encoding rate,
     * the sort key.
     */
    private class RenditionTuple {
        int key;
        Integer value;

        @Override
        public String toString() {
            return "RenditionTuple{" +
                    "key=" + key +
                    ", value=" + value +
                    '}';
        }
    }

    /**
     * Used after the Facebook login; it returns to the position saved by pauseVideo only if the
     * player is not already running.
     */
    private void resumeVideo() {
        if (!videoPlayer.isPlaying()) {
            videoPlayer.seekTo(pausedPosition);
            videoPlayer.start();
            playing = true;
        }
    }

    /**
     * The position is saved after pausing, for resumeVideo.
     */
    private void pauseVideo() {
        if (videoPlayer.isPlaying()) {
            videoPlayer.pause();
            playing = false;
            pausedPosition = videoPlayer.getCurrentPosition();
        }
    }

    /**
     * Guava EventBus handler: success and failure of the Facebook registration both resume the
     * video paused in shareOnFacebook.
     */
    @Subscribe
    public void facebookDidRegister(FacebookRegistrationSuccessEvent event) {
        resumeVideo();
    }

    @Subscribe
    public void facebookRegistrationFailed(FacebookRegistrationFailedEvent event) {
        resumeVideo();
    }

    /**
     * Id of the current segment, used for the ReadAPI lookup.
     */
    private long getCurrentVideoBrightCoveId() {
        return videoDetail.getVideo().getPlaylist().get(currentVideo).getBrightCoveId();
    }

    private String adErrorEventToString(AdErrorEvent adErrorEvent) {
        return adErrorEvent.getError().getMessage() + ", errorType = " + adErrorEvent.getError().getErrorType() + ", errorCode = " + adErrorEvent.getError().getErrorCode();
    }

    /**
     * Uses & when the URL already has a query and ? otherwise, so "tag?x=1" becomes
     * "tag?x=1&AG_LT=<time>".
     */
    private String addTimestampToVastUrl(String vastUrl) {
        String timestamp = ISO_8601_EXTENDED_FORMAT.format(new Date());
        String separator = vastUrl.contains("?")? "&" : "?";
        return vastUrl + separator + "AG_LT=" + timestamp;
    }

    /**
     * The container shows only when the toggle is on and a comment has been displayed.
     */
    private void verifyCommentsVisibility() {
        if (displayComments && currentComment != null) {
            commentContainer.setVisibility(View.VISIBLE);
        }
        else {
            commentContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The manager is kept in a field for LOADED, onResume and ALL_ADS_COMPLETED. This activity
     * receives its events and errors, and init limits its media to mp4; playback starts at the
     * LOADED event.
     */
    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        mAdsManager = adsManagerLoadedEvent.getAdsManager();
        mAdsManager.addAdErrorListener(this);
        mAdsManager.addAdEventListener(this);

        AdsRenderingSettings adsRenderingSettings = ImaSdkFactory.getInstance().createAdsRenderingSettings();
        adsRenderingSettings.setMimeTypes(SUPPORTED_MIME_TYPES);
        mAdsManager.init(adsRenderingSettings);
    }

    /**
     * LOADED starts the ad. CONTENT_PAUSE_REQUESTED pauses content only if it was playing and sets
     * playing to false, which ends the HUD loop. CONTENT_RESUME_REQUESTED first serves any stacked
     * URL, so the slot flags stay set until the last ad of the slot ends. After a post-roll it
     * moves to the next segment, after a mid-roll it resumes content and the loop, and otherwise
     * it starts the content after a pre-roll.
     */
    @Override
    public void onAdEvent(AdEvent adEvent) {
        Log.i(TAG, "Event: " + adEvent.getType());

        switch (adEvent.getType()) {
            case LOADED:
                hideProgressDialog();
                mAdsManager.start();
                break;

            case CONTENT_PAUSE_REQUESTED:
                if (playing) {
                    videoPlayerWithAdPlayback.pauseContentForAdPlayback();
                }
                playing = false;
                break;

            case CONTENT_RESUME_REQUESTED:
                if (!adsRequests.isEmpty()) {
                    Log.i(TAG, adsRequests.size() + " ads remains in the stack, requesting the next one...");
                    requestAds(adsRequests.pop());
                } else if (isPostRollPlaying) {
                    isPostRollPlaying = false;
                    onVideoCompletion();
                }  else if (isMidRollPlaying) {
                    playing = true;
                    lastAdTimestamp = new Date().getTime();
                    isMidRollPlaying = false;
                    videoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
                    postStartUpdateHud();
                } else {
                    videoPlayerWithAdPlayback.resetComplete();
                    playing = true;
                    lastAdTimestamp = new Date().getTime();
                    hideProgressDialog();
                    prepareVideo();
                    videoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
                    startUpdateHud();
                }
                break;

            // Nulling the field keeps onResume from resuming a destroyed manager.
            case ALL_ADS_COMPLETED:
                if (mAdsManager != null) {
                    mAdsManager.destroy();
                    mAdsManager = null;
                }

                if (isProgressDialogActive()) {
                    hideProgressDialog();
                }
                break;
        }
    }

    /**
     * Wires the content for this segment. A touch toggles the controls and returns false, so the
     * view still handles it. Content completion saves the position and plays the post-roll. The
     * seek bar and buttons are set up, and the controls hidden during the ad are shown.
     */
    private void prepareVideo() {
        videoPlayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                toggleVideoPlayerControlVisibility();
                return false;
            }
        });

        videoPlayerWithAdPlayback.setOnContentCompleteListener(new VideoPlayerWithAdPlayback.OnContentCompleteListener() {
            @Override
            public void onContentComplete() {
                pausedPosition = videoPlayer.getCurrentPosition();
                playPostRoll();
            }
        });

        configureHudForSegment();

        videoPlayerControls.setVisibility(View.VISIBLE);
    }

    /**
     * A failed post-roll moves on to the next segment. A failed mid-roll tries the next stacked
     * URL, or else restarts the HUD loop and stamps lastAdTimestamp. A failed pre-roll starts the
     * content as if the ad had ended.
     */
    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        Log.e(TAG, "Ad Error: " + adErrorEvent.getError().getMessage());

        if (isProgressDialogActive()) {
            hideProgressDialog();
        }

        if (isPostRollPlaying) {
            isPostRollPlaying = false;
            onVideoCompletion();
        } else if (isMidRollPlaying) {
            if (!adsRequests.isEmpty()) {
                Log.i(TAG, adsRequests.size() + " ads remains in the stack, requesting the next one...");
                requestAds(adsRequests.pop());
            } else {
                playing = true;
                lastAdTimestamp = new Date().getTime();
                isMidRollPlaying = false;
                postStartUpdateHud();
            }
        } else {
            playing = true;
            hideProgressDialog();
            prepareVideo();
            videoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
            startUpdateHud();
        }
    }

    /**
     * Tells the IMA loader that the content has ended; it is the listener registered in onCreate.
     */
    @Override
    public void onContentComplete() {
        mAdsLoader.contentComplete();
    }

    /**
     * Each request gets a new display container bound to the wrapper's ad player and UI container.
     * The content progress provider lets IMA follow the content position. The result arrives in
     * onAdsManagerLoaded or onAdError.
     */
    private void requestAds(String adTagUrl) {
        showProgressDialog();
        AdDisplayContainer adDisplayContainer = mSdkFactory.createAdDisplayContainer();
        adDisplayContainer.setPlayer(videoPlayerWithAdPlayback.getVideoAdPlayer());
        adDisplayContainer.setAdContainer(videoPlayerWithAdPlayback.getAdUiContainer());

        AdsRequest request = mSdkFactory.createAdsRequest();
        request.setAdTagUrl(adTagUrl);
        request.setAdDisplayContainer(adDisplayContainer);
        request.setContentProgressProvider(videoPlayerWithAdPlayback.getContentProgressProvider());
        mAdsLoader.requestAds(request);
    }

    /**
     * nextInt(9 - minDigit) + minDigit gives 1 to 8 for the first digit and 0 to 8 for the rest,
     * so length 9 yields a nine-digit number with no leading zero.
     */
    private String generateAGRParameter(int length) {
        String result = "";
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            int minDigit = i == 0? 1 : 0;
            result = result + (random.nextInt(9 - minDigit) + minDigit);
        }

        return result;
    }

    /**
     * Every "AG_R=<digits>&" becomes the same new nine-digit value with the & kept, e.g.
     * "a?AG_R=123&b=1" turns into "a?AG_R=<nine digits>&b=1". A value with no & after it is not
     * matched.
     */
    private String replaceVastUrlAGRParameter(String url) {
        return url.replaceAll("(AG_R=)(\\d+)(&)", "$1" + generateAGRParameter(9) + "$3");
    }
}
