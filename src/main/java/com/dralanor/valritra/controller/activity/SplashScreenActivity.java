/*
 * Shows an animated splash while the user-management process and the configuration request run,
 * then opens HostActivity once all three jobs are done. onResume starts both jobs through
 * preloadData and posts a runnable that steps the background images through states stored in a
 * view tag. The config callback, the two event-bus subscribers and the last animation step each
 * set their own flag and call handleCompletion. Google Play Services availability is checked on
 * both create and resume.
 */
package com.dralanor.valritra.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import ca.valritra.vmobile.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.common.eventbus.Subscribe;
import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.VTheme;
import com.dralanor.valritra.controller.activity.internal.NotificationActivityHelper;
import com.dralanor.valritra.controller.activity.internal.UserManagementController;
import com.dralanor.valritra.controller.event.UserManagementFailedEvent;
import com.dralanor.valritra.controller.event.UserManagementSuccessEvent;
import com.dralanor.valritra.model.Config;
import com.dralanor.valritra.model.User;
import com.dralanor.valritra.technical.helper.Caches;
import com.dralanor.valritra.technical.helper.Device;
import com.dralanor.valritra.technical.network.SafeNetworkCallback;
import com.dralanor.valritra.technical.network.VApi;

public class SplashScreenActivity extends BaseActivity {

    private static String TAG = SplashScreenActivity.class.getSimpleName();

    /**
     * Request code handed to the Play Services error dialog; the dialog's result comes back to the
     * activity under this code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private VApi api;
    private User user;
    private VApplication application;
    private UserManagementController userManagementController;

    // We keep the completion status to correctly transition to the
    // HostActivity.
    private boolean configRequestDone;
    /**
     * Set by either user-management event, success or failure, so a failed login never holds up
     * the splash.
     */
    private boolean userManagementProcessCompleted;
    /**
     * Set only when the tag sequence in onResume reaches its last step.
     */
    private boolean animationEnded;

    private ImageView logo;

    private boolean lowMemoryDevice = false;

    private boolean fromBackground = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Caches.releaseMemory();

        setContentView(R.layout.splashscreen);

        if (getIntent() != null) {
            fromBackground = getIntent().getBooleanExtra(EXTRA_FROM_BACKGROUND, false);
        }

        checkPlayServices();

        application = VApplication.getApplication();
        api = application.getApi();
        user = application.getCurrentUser();

        logo = (ImageView) findViewById(R.id.splashscreen_logo);

        lowMemoryDevice = Device.getMaxHeapSize(this) < 24;

        // The controller shares the application's event bus; the two @Subscribe methods below
        // handle the user-management events from that bus.
        userManagementController = new UserManagementController(this, api, user, application.getEventBus());
    }

    /**
     * With a zero duration and fillAfter set, the view is hidden at once and stays hidden after
     * the animation ends.
     */
    private static Animation fadeOut(Context context) {
        AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
        animation.setInterpolator(context, android.R.anim.accelerate_interpolator);
        animation.setDuration(0);
        animation.setFillAfter(true);
        return animation;
    }

    private static Animation fadeIn(Context context) {
        AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
        animation.setInterpolator(context, android.R.anim.accelerate_interpolator);
        animation.setDuration(0);
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Created while the activity is constructed on the main thread, so every posted step of the
     * sequence runs on the UI thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so each return to this screen restarts user management and sends a
        // new config request.
        preloadData();

        checkPlayServices();

        // Static flag on the application, cleared here because the splash is now in the
        // foreground.
        VApplication.isInBackground = false;

        final View bgContainer = findViewById(R.id.bg_container);
        final View logoContainer = findViewById(R.id.splashscreen_overlay_halo);
        final View splashscreen1 = findViewById(R.id.splashscreen_bg);
        final View splashscreen2 = findViewById(R.id.splashscreen_bg2);
        final View splashscreen3 = findViewById(R.id.splashscreen_bg3);
        final Activity activity = this;

        // The sequence state lives in bgContainer's tag and starts from "000". "000" swaps the
        // overlay and waits 800 ms. "000delay" swaps it and hides the first background. "001"
        // swaps it again and hides the second background. "002" moves straight on, and "003" marks
        // the animation ended. With the first post at 0 ms, steps run at 0, 800, 1600 and 2400 ms,
        // so animationEnded is set about 2.4 seconds after resume.
        final Runnable skinLooper = new Runnable() {
            @Override
            public void run() {
                if (bgContainer.getTag().toString().equals("000")) {
                    logoContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.j_splashscreen_overlay));
                    bgContainer.setTag("000delay");
                    handler.postDelayed(this, 800);
                } else if (bgContainer.getTag().toString().equals("000delay")) {
                    logoContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.f_splashscreen_overlay));
                    bgContainer.setTag("001");
                    splashscreen1.startAnimation(fadeOut(activity));
                    handler.postDelayed(this, 800);
                } else if (bgContainer.getTag().toString().equals("001")) {
                    logoContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.a_splashscreen_overlay));
                    bgContainer.setTag("002");
                    splashscreen2.startAnimation(fadeOut(activity));
                    handler.postDelayed(this, 800);
                } else if (bgContainer.getTag().equals("002")) {
                    bgContainer.setTag("003");
                    handler.postDelayed(this, 0);
                } else if (bgContainer.getTag().toString().equals("003")) {
                    // The tag is never reset, so a later onResume on the same instance finds "003"
                    // and marks the animation ended on its first step.
                    animationEnded = true;
                    handleCompletion();
                }
            }
        };

        handler.postDelayed(skinLooper, 0);



        VTheme.applyTheme(this);
    }

    private void preloadData() {

        userManagementController.startUserManagementProcess();

        SafeNetworkCallback<Config> callback = new SafeNetworkCallback<Config>(this) {
            @Override
            public void onSuccess(Config result, Object owner) {
                Log.i(TAG, "getConfig onSuccess");
                // The configuration is stored on the application before the flag is set, so it is
                // already in place when goHome can run.
                application.setConfiguration(result);

                configRequestDone = true;
                handleCompletion();
            }

            @Override
            public void onException(Exception e, Object owner) {
                // On failure configRequestDone stays false, so this request never lets
                // handleCompletion reach goHome; what happens next is up to handleNetworkError.
                handleNetworkError(e);
            }
        };

        api.getConfig(callback);
    }

    /**
     * Called by each of the three completion paths; whichever finishes last triggers goHome, and
     * the flags are cleared so that a later return to this screen waits for its own three again.
     */
    private void handleCompletion() {
        Log.i(TAG, "handleCompletion " +
                "configRequestDone=" + configRequestDone + " " +
                "userManagementProcessCompleted=" + userManagementProcessCompleted + " " +
                "animationEnded=" + animationEnded);

        // We need all threads to be completed before transition to
        // the HostActivity.
        if (configRequestDone && userManagementProcessCompleted && animationEnded) {
            configRequestDone = userManagementProcessCompleted = animationEnded = false;
            goHome();
        }
    }

    private void goHome() {
        Intent mainActivityIntent = new Intent(this, HostActivity.class);
        // If a HostActivity is already in this task, the activities above it are closed instead of
        // another HostActivity being stacked on top.
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainActivityIntent.putExtra(HostActivity.EXTRA_SHOW_HOME_AD_SPOT, true);

        // Extras from the intent that launched the splash are copied so they reach HostActivity.
        NotificationActivityHelper.transferNotificationExtras(getIntent(), mainActivityIntent);

        startActivity(mainActivityIntent);
        overridePendingTransition(R.anim.splashscreen_enter, R.anim.splashscreen_exit);
    }

    /**
     * Guava EventBus handler; it is invoked only while this object is registered on the bus.
     */
    @Subscribe
    public void userManagementSuccess(UserManagementSuccessEvent event) {
        userManagementProcessCompleted = true;
        handleCompletion();
    }

    @Subscribe
    public void userManagementFailed(UserManagementFailedEvent event) {
        userManagementProcessCompleted = true;
        handleCompletion();
    }

    /**
     * Returns true only when Play Services report SUCCESS. A recoverable error shows the
     * resolution dialog and leaves the activity open; any other error finishes it.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        boolean isGooglePlayServicesAvailable = false;
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
        } else {
            isGooglePlayServicesAvailable = true;
        }

        return isGooglePlayServicesAvailable;
    }
}
