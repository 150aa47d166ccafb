package com.dralanor.valritra.controller.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;
import android.widget.Toast;

import com.localytics.android.LocalyticsSession;
import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.controller.activity.internal.NotificationActivityHelper;
import com.dralanor.valritra.technical.helper.Device;
import com.dralanor.valritra.technical.helper.Dialogs;
import com.dralanor.valritra.technical.helper.FavoriteHelper;
import com.dralanor.valritra.technical.helper.debug.ViewServer;

/**
 * Base for every screen: pins orientation, opens and closes the Localytics session, registers with
 * the event bus while resumed, and sends the user back through the splash screen on return from
 * background.
 */
public class BaseActivity extends FragmentActivity {
    private LocalyticsSession localyticsSession;
    private boolean isActive;
    private VApplication application;
    private boolean debug = false;
    ProgressDialog activeProgressDialog;
    // On utilise un compteur et non un boolleen pour éviter ducher une progressions
    // si deux requêtes commmencent et terminent en séquence
    int progressDialogCount = 0;
    public FavoriteHelper favoriteHelper;
    public static String EXTRA_FROM_BACKGROUND = "FROM_BACKGROUND";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dithering plus a 32-bit window format are set before any content view is attached.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        getWindow().setFormat(PixelFormat.RGBA_8888);

        isActive = true;
        // Must run before the subclass inflates its layout, since a requested orientation change
        // recreates the activity.
        lockScreen();

        application = VApplication.getApplication();

        if (debug) {
            // Permet au Hierarchy Viewer de pouvoir inspecter toutes les vues/activité
            // NE PAS OUBLIER ADB pour utiliser le logiciel
            ViewServer.get(this).addWindow(this);

        } else {
            // Outside debug mode every StrictMode thread check is lifted, so network or disk work
            // on the main thread is not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Initialisation du helper
        this.favoriteHelper = application.getCurrentUser().getFavoriteHelper();

        // The same session is reopened in onResume and closed in onPause; open here covers the
        // first resume.
        localyticsSession = VApplication.getApplication().getLocalytics();
        localyticsSession.open();
        localyticsSession.upload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        application.getEventBus().register(this);

        localyticsSession.open();

        if (debug) {
            ViewServer.get(this).setFocusedWindow(this);
        }

        // Si on revient de l'arrière plan, on lance la SplashScreen
        if (VApplication.isInBackground &&
            !getIntent().hasExtra(HostActivity.EXTRA_STARTING_FRAGMENT) &&
            !(BaseActivity.this instanceof VideoPlayerActivity)) {

            // Cleared first so the splash screen's own onResume does not bounce again.
            VApplication.isInBackground = false;
            Intent intent = new Intent(this, SplashScreenActivity.class);
            intent.putExtra(EXTRA_FROM_BACKGROUND, true);

            // Gère correctement le cas ou l'utilisateur reviens de l'arrière-plan
            // et à cliqué sur une notification push
            NotificationActivityHelper.transferNotificationExtras(getIntent(), intent);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onPause() {
        // attention: on ne sait pas à quel point cette méthode peut être appelée
        // tôt dans l'initialisation de l'activité
        isActive = false;
        // The bus registration from onResume is undone here, keeping register and unregister
        // paired per resume cycle.
        localyticsSession.close();
        localyticsSession.upload();
        application.getEventBus().unregister(this);
        super.onPause();

        // Leaving for another of our activities, finishing, or rotating is not going to
        // background; only other pauses set the flag.
        if (!isFinishing() && !VApplication.activityIsStarting && !VApplication.orientationIsChanging) {
            VApplication.isInBackground = true;
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Servira à savoir si une Activité autre que la courante est en cours de départ
        VApplication.activityIsStarting = true;
        super.startActivity(intent);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        VApplication.activityIsStarting = false;
    }

    @Override
    protected void onDestroy() {
        if (debug) {
            ViewServer.get(this).removeWindow(this);
        }
        if (activeProgressDialog != null) {
            activeProgressDialog.dismiss();
            activeProgressDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Video player and tablets are forced landscape, phones portrait. When a change is requested
     * the activity will be recreated, so the flag keeps that pause from counting as background.
     */
    private void lockScreen() {
        int currentOrientation = getResources().getConfiguration().orientation;
        VApplication.orientationIsChanging = false;

        if (this instanceof VideoPlayerActivity) {
            if (currentOrientation != Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                VApplication.orientationIsChanging = true;
            }
        } else if (Device.isTablet(this)) {
            if (currentOrientation != Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                VApplication.orientationIsChanging = true;
            }
        } else {
            if (currentOrientation != Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                VApplication.orientationIsChanging = true;
            }
        }
    }

    protected boolean isTablet() {
        return Device.isTablet(getApplicationContext());
    }

    protected boolean isPhone() {
        return !isTablet();
    }

    /**
     * Permet de savoir si l'activité est active (peau onPause/onStop ont été
     * appelées). Très utile si pour savoir si c'est inutile d'updater l'UI parce
     * qu'on est en train de se faire détruire.
     *
     * @return vrai si l'activité est active/visible à l'utilisateur
     */
    public boolean isActive() {
        return isActive;
    }

    protected void handleNetworkError(Exception e) {
        // TODO: remplacer le Toast par un dialogue
        Toast.makeText(this, "Une erreur réseau est survenue", Toast.LENGTH_SHORT).show();
    }

    public void showProgressDialog() {

        progressDialogCount++;

        // Not shown while the activity is inactive, but the count still rises so later hides stay
        // balanced.
        if (activeProgressDialog == null && isActive) {
            activeProgressDialog = Dialogs.showIndeterminateProgressDialog(this, "Chargement...");
        }
    }

    public void hideProgressDialog() {
        progressDialogCount--;

        // Extra hides clamp the count at zero instead of going negative.
        if (progressDialogCount <= 0) {
            progressDialogCount = 0;
            if (activeProgressDialog != null) {
                activeProgressDialog.dismiss();
                activeProgressDialog = null;
            }
        }
    }

    public boolean isProgressDialogActive() {
        return progressDialogCount > 0;
    }

    public LocalyticsSession getLocalytics() {
        return localyticsSession;
    }
}
