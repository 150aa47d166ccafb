/*
 * Hosts the main fragment screens and the ads around them. onCreate builds the layout, adds a
 * bottom sliding drawer holding a banner spot, and hands the fragment set and the banner handler
 * to HostActivityNavigationController, which does the fragment swaps. A received banner ad posts
 * SHOW_BANNER to a main-thread handler that opens the drawer; the drawer closes itself five
 * seconds later, and isBannerHidden tracks which state it is in. When the intent asks for it, a
 * full-size home ad with a close countdown is laid over the screen. After resume, notification
 * extras in the intent pick which fragment or video to open.
 */
package com.dralanor.valritra.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import ca.valritra.vmobile.R;

import com.ralvatra.sdk.AGSpotView;
import com.ralvatra.sdk.model.AGAdSize;
import com.ralvatra.sdk.model.AGCGSize;
import com.androidquery.util.AQUtility;
import com.dralanor.valritra.controller.activity.internal.HostActivityNavigationController;
import com.dralanor.valritra.controller.activity.internal.NotificationActivityHelper;
import com.dralanor.valritra.controller.fragment.HomeFragment;
import com.dralanor.valritra.controller.fragment.LiveCommentsFragment;
import com.dralanor.valritra.controller.fragment.ShowDetailFragment;
import com.dralanor.valritra.controller.fragment.ShowListFragment;
import com.dralanor.valritra.technical.animation.ActivityTransitions;
import com.dralanor.valritra.technical.helper.Dialogs;
import com.dralanor.valritra.technical.helper.ViewScaler;
import com.dralanor.valritra.view.WrappingSlidingDrawer;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class HostActivity extends BaseActivity {
    private static String TAG = "VALRITRA";
    public static String EXTRA_SHOW_ID = "showId";
    public static String EXTRA_VIDEO_ID = "videoId";
    public static String EXTRA_STARTING_FRAGMENT = "STARTING_FRAGMENT";
    public static String EXTRA_SHOW_HOME_AD_SPOT = "SHOW_HOME_AD_SPOT";

    public static final int NOT_SPECIFIED = -1;
    private boolean notificationHandled = false;

    public static final int UPDATE_SPOT = 0;
    private static final int SHOW_BANNER = 1;

    /**
     * Runs on the main looper so the handlers can touch views. Both messages are dropped while the
     * drawer is open, so an ad arriving mid-display neither reopens nor refreshes it.
     */
    private final Handler showBannerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (isBannerHidden) {
                switch (msg.what) {
                    case SHOW_BANNER: showBanner(); break;
                    case UPDATE_SPOT: bannerSpot.startUpdate(); break;
                }
            }
        }

        private void showBanner() {
            slidingDrawer.animateOpen();
            isBannerHidden = false;

        }
    };

    /**
     * Fifteen seconds after each resume the home ad is removed, whether or not its countdown has
     * ended.
     */
    private static final int HOME_AD_SPOT_BLOCK_COUNTDOWN_MS = 15000;
    private static final int HOME_AD_SPOT_COUNTDOWN_MS = 5000;
    private static final int HOME_AD_SPOT_COUNTDOWN_INTERVAL_MS = 1000;

    private class ADSpotListener extends AGSpotView.AGSpotEventListener {

        private final Handler handler;

        public ADSpotListener(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void onReceiveAd(AGSpotView agSpotView) {
            // Only a hidden banner is opened; the handler checks the flag again because it may
            // change before the message runs.
            if (isBannerHidden) {
                this.handler.sendEmptyMessage(SHOW_BANNER);
            }
        }

        @Override
        public void onFailedToReceiveAd(AGSpotView agSpotView, int errorCode) {
        }

        @Override
        public boolean shouldStartUrlLoading(AGSpotView agSpotView, String url) {
            // Returns true for every URL the spot asks about.
            return true;
        }

        @Override
        public void onMetadataReceive(String adMetadata) {
        }
    }

    private HostActivityNavigationController navigationController;

    private WrappingSlidingDrawer slidingDrawer;
    private FrameLayout adContainer;
    private AGSpotView bannerSpot;
    private AGSpotView homeSpot;
    private AGSpotView.AGSpotEventListener homeAdSpotListener;
    private CountDownTimer countDownTimer;
    private boolean needShowHomeAdSpot = false;

    /**
     * Shared with the navigation controller; weak references let the activity track attached
     * fragments without keeping them alive, and entries are not removed here.
     */
    private Set<WeakReference<Fragment>> fragments = new HashSet<WeakReference<Fragment>>();

    private void closeBanner() {
        slidingDrawer.animateClose();
        isBannerHidden = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewGroup hostLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.host, null);
        final FrameLayout hostContent = (FrameLayout) hostLayout.findViewById(R.id.host_content);

        if (getIntent() != null) {
            needShowHomeAdSpot = getIntent().getBooleanExtra(EXTRA_SHOW_HOME_AD_SPOT, false);
        }

        // Inflated against hostContent without attaching so it gets frame layout params, then
        // added at the bottom centre, sized to its content.
        slidingDrawer = (WrappingSlidingDrawer) getLayoutInflater().inflate(R.layout.banner, hostContent, false);
        slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                // Referme la bannière après 5 secondes
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // Closing sets isBannerHidden back to true, which lets the next received
                        // ad open the drawer again.
                        closeBanner();
                    }
                }, 5000);
            }
        });

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        hostContent.addView(slidingDrawer, layoutParams);

        LinearLayout slideContent = (LinearLayout) slidingDrawer.findViewById(R.id.content);
        bannerSpot = new AGSpotView(this, AGAdSize.AG_FORMAT_MMA_XXLARGE, getString(R.string.ralvatra_banner_spot_id), false);
        // Auto update interval is set to 0; the first load is started explicitly by startUpdate
        // below, and the handler's UPDATE_SPOT case can start another.
        bannerSpot.setAutoUpdateInterval(0);
        bannerSpot.setGravity(Gravity.CENTER_HORIZONTAL);
        // Toujours visible
        bannerSpot.setVisibility(View.VISIBLE);
        bannerSpot.addMyEventListener(new ADSpotListener(showBannerHandler));
        slideContent.addView(bannerSpot);
        // setContentView comes after the drawer and banner are attached, and the findViewById for
        // the tab bar below only finds it after this call.
        setContentView(hostLayout);

        navigationController = new HostActivityNavigationController(this, fragments, showBannerHandler);

        if (isPhone()) {
            ViewScaler.scaleViewHeight(getWindowManager(), findViewById(R.id.tabbar), 0, 6.53);
        }
        bannerSpot.startUpdate();

      // needShowHomeAdSpot was read from EXTRA_SHOW_HOME_AD_SPOT above and stays false when the
      // extra is absent.
      if (needShowHomeAdSpot) {
        setupHomeAdSpot(hostLayout);
      }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Posted on every resume, so several resumes queue several removals; removeHomeAdSpot does
        // nothing until the home spot exists.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                removeHomeAdSpot();
            }
        }, HOME_AD_SPOT_BLOCK_COUNTDOWN_MS);
    }

    /**
     * The home ad is created only after the first layout pass, because the spot is sized to the
     * measured host layout, whose size is zero before then.
     */
    private void setupHomeAdSpot(final View layout) {
      adContainer = (FrameLayout) layout.findViewById(R.id.host_ad_container);
      final TextView counterTv = (TextView) layout.findViewById(R.id.host_ad_close_counter_tv);

      // Attend la mise en page pour connaître la taille du conteneur
      ViewTreeObserver vto = layout.getViewTreeObserver();
      vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
          int width;
          int height;

          // The listener is removed on its first callback so the spot is created once; the removal
          // method was renamed in API 16, hence the version check.
          if (Build.VERSION.SDK_INT < 16) {
            layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
          } else {
            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          }

          width = layout.getMeasuredWidth();
          height = layout.getMeasuredHeight();

          homeSpot = new AGSpotView(HostActivity.this, new AGCGSize(width, height), getString(R.string.ralvatra_home_spot_id), false);
          homeSpot.setGravity(Gravity.CENTER);
          homeSpot.setVisibility(View.VISIBLE);
          homeAdSpotListener = new AGSpotView.AGSpotEventListener() {
            @Override
            public void onReceiveAd(AGSpotView ad) {
              super.onReceiveAd(ad);
              if (needShowHomeAdSpot) {
                adContainer.setVisibility(View.VISIBLE);
                // The timer runs 6000 ms (5000 + 1000) and ticks each second; the label shows
                // whole seconds left, so a tick at 3400 ms left shows 3.
                countDownTimer = new CountDownTimer(HOME_AD_SPOT_COUNTDOWN_MS + 1000, HOME_AD_SPOT_COUNTDOWN_INTERVAL_MS) {
                  @Override
                  public void onTick(long millisUntilFinished) {
                    counterTv.setText(getString(R.string.home_spot_countdown_label, (millisUntilFinished / 1000)));
                  }

                  @Override
                  public void onFinish() {
                    removeHomeAdSpot();
                  }
                };
                countDownTimer.start();
              }
              // Cleared after the first received ad so later ads neither show the container again
              // nor start another timer.
              needShowHomeAdSpot = false;
            }
          };
          homeSpot.addEventListener(homeAdSpotListener);

          // Inserted at index 0 so it is drawn beneath any children already in the container.
          adContainer.addView(homeSpot,0);
          homeSpot.startUpdate();
        }
      });

      ImageView closeBtn = (ImageView) layout.findViewById(R.id.host_ad_close_btn);
      closeBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          removeHomeAdSpot();
        }
      });
    }

    /**
     * Acts only once homeSpot exists, so the close button, the timer and the delayed removal from
     * onResume skip a spot never created. Clearing needShowHomeAdSpot also stops a late ad from
     * reopening the container.
     */
    private void removeHomeAdSpot() {
      if (homeSpot != null) {
        needShowHomeAdSpot = false;
        adContainer.setVisibility(View.GONE);
        if (countDownTimer != null) {
          countDownTimer.cancel();
        }
        homeSpot.removeEventListener(homeAdSpotListener);
        homeSpot.destroy();
      }
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo() != null);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        handleStatusBarNotification();
    }

    private void handleStatusBarNotification() {
        if (!notificationHandled) {
            notificationHandled = true;
            // Runs once per activity instance; a missing extra or a HomeFragment class leaves the
            // default screen as it is.
            Class<?> startingFragment = (Class<?>) getIntent().getSerializableExtra(EXTRA_STARTING_FRAGMENT);

            if (startingFragment != null && !HomeFragment.class.isAssignableFrom(startingFragment)) {

                if (LiveCommentsFragment.class.isAssignableFrom(startingFragment)) {
                    LiveCommentsFragment liveCommentsFragment = new LiveCommentsFragment();
                    navigationController.replaceStartupFragment(liveCommentsFragment, liveCommentsFragment.getVTab());

                } else if (ShowDetailFragment.class.isAssignableFrom(startingFragment)) {
                    // Both ids default to NOT_SPECIFIED (-1): with only a show id the show opens
                    // here, and any video id, with or without a show id, starts the player.
                    int showId = getIntent().getIntExtra(EXTRA_SHOW_ID, NOT_SPECIFIED);
                    long videoId = getIntent().getLongExtra(EXTRA_VIDEO_ID, NOT_SPECIFIED);

                    // With neither a show id nor a video id the notification is only logged.
                    if (showId == NOT_SPECIFIED && videoId == NOT_SPECIFIED) {
                        // TODO: faire un toast d'erreur pour informer l'utilisateur du problème
                        Log.e(TAG, "show_id was not given to this activity... ignoring the notification");
                    } else if (videoId == NOT_SPECIFIED) {
                        openShow(showId);
                    } else {
                        Intent intent = VideoPlayerActivity.newIntent(this, videoId);
                        // Gère correctement le cas ou l'utilisateur reviens de l'arrière-plan
                        // et à cliqué sur une notification push
                        NotificationActivityHelper.transferNotificationExtras(getIntent(), intent);
                        // On évite de recréer l'activité vedette
                        getIntent().removeExtra(EXTRA_STARTING_FRAGMENT);
                        // Removing EXTRA_STARTING_FRAGMENT also means BaseActivity.onResume no
                        // longer skips its return-from-background check for this activity.
                        getIntent().removeExtra(EXTRA_VIDEO_ID);
                        getIntent().removeExtra(EXTRA_SHOW_ID);
                        // Goes through BaseActivity.startActivity, which sets activityIsStarting
                        // so the following onPause does not mark the app as in background.
                        startActivity(intent);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The controller is recycled and the home ad torn down, if it was created, before
        // super.onDestroy; the banner spot is reset last.
        AQUtility.cleanCacheAsync(this);
        navigationController.recycle();
        navigationController = null;

        if (homeSpot != null) {
            removeHomeAdSpot();
        }
        super.onDestroy();

        bannerSpot.resetSpot();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Every attached fragment is recorded in the set shared with the navigation controller.
        fragments.add(new WeakReference<Fragment>(fragment));
        super.onAttachFragment(fragment);
    }

    public void onClickSettings(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
        ActivityTransitions.slideUpAndFade(this).overridePendingTransition();
    }

    public void replaceFragmentOrShowInSecondPane(Fragment fragment, boolean addToBackStack) {
        navigationController.replaceOrShowInSecondPane(fragment, addToBackStack);
    }

    public void openShow(final int showId) {
        if (isTablet()) {
            // On tablets both panes are replaced, the show list and the detail for the same
            // showId; on phones only the detail is shown. Both add to the back stack.
            navigationController.replaceInBothPanes(ShowListFragment.newInstance(showId), ShowDetailFragment.newInstance(showId), true);
        } else {
            navigationController.replaceOrShowInSecondPane(ShowDetailFragment.newInstance(showId), true);
        }
    }

    @Override
    public void showProgressDialog() {
        // Unlike BaseActivity, the dialog is created even when the activity is not active. The
        // counter handles nested calls: two shows then one hide leave it open; the second hide
        // closes it.
        progressDialogCount++;

        if (activeProgressDialog == null) {
            activeProgressDialog = Dialogs.showIndeterminateProgressDialog(this, "Chargement...");
        }
    }

    @Override
    public void hideProgressDialog() {
        progressDialogCount--;

        // The count is clamped at 0 so extra hides cannot push it negative and delay the next
        // dismissal.
        if (progressDialogCount <= 0) {
            progressDialogCount = 0;
            if (activeProgressDialog != null) {
                activeProgressDialog.dismiss();
                activeProgressDialog = null;
            }
        }
    }

    /**
     * Ignores the counter: dismisses any visible dialog and zeros the count, so hides still
     * pending afterwards are only clamped at 0.
     */
    public void resetProgressDialog() {
        if (activeProgressDialog != null && activeProgressDialog.isShowing()) {
            activeProgressDialog.dismiss();
        }
        progressDialogCount = 0;
        activeProgressDialog = null;
    }

    /**
     * Starts true so the first received banner ad opens the drawer; read by the handler and the
     * listener, set by showBanner and closeBanner.
     */
    private boolean isBannerHidden = true;
}
