/*
 * Builds the app-wide services once at process start and exposes them through a static instance
 * and getters. onCreate wires them in order: the crash reporter starts first, then the event bus
 * and user, then a REST client with basic authentication that the API object wraps together with
 * that user, then an analytics session and a helper that receives the API and event bus. Static
 * flags for background, activity start and orientation change are reset here and shared with other
 * code. A configuration object is cached in memory and persisted as JSON in shared preferences.
 */
package com.dralanor.valritra;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import ca.valritra.vmobile.R;

import com.androidquery.callback.BitmapAjaxCallback;
import com.google.common.eventbus.EventBus;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.localytics.android.LocalyticsSession;
import com.dralanor.valritra.model.Config;
import com.dralanor.valritra.model.User;
import com.dralanor.valritra.technical.helper.Caches;
import com.dralanor.valritra.technical.helper.ForegroundDetector;
import com.dralanor.valritra.technical.helper.PlayWithUsHelper;
import com.dralanor.valritra.technical.network.DefaultRestClient;
import com.dralanor.valritra.technical.network.DefaultVApi;
import com.dralanor.valritra.technical.network.VApi;
import com.splunk.mint.Mint;

public class VApplication extends Application {
  private static String TAG = VApplication.class.getSimpleName();
  private VApi api;
  private User user;
  private Config config;

  private LocalyticsSession localyticsSession;
  private PlayWithUsHelper playWithUsHelper;

  private EventBus eventBus;

  /**
   * Set in onCreate; getApplication returns null before that point.
   */
  private static VApplication INSTANCE;
  public static boolean isInBackground;
  public static boolean activityIsStarting;

  public static boolean orientationIsChanging;
  private static String CONFIG_SHARE_PREF;

  @Override
  public void onCreate() {
    super.onCreate();

    INSTANCE = this;

    Mint.initAndStartSession(this, getString(R.string.bugsense_api_key));

    eventBus = new EventBus("main_event_bus");
    user = new User(this);

    DefaultRestClient restClient = new DefaultRestClient(getString(R.string.v_api_url));
    restClient.setBasicAuth(getString(R.string.v_api_username), getString(R.string.v_api_password));
    // The API is built after the user so it can be handed that same user instance.
    api = new DefaultVApi(this, restClient, user);

    localyticsSession = new LocalyticsSession(this, getString(R.string.localytics_api_key));

    playWithUsHelper = new PlayWithUsHelper(this, api, eventBus);
    // Updating starts here, before any activity is created.
    playWithUsHelper.startUpdating();

    isInBackground = false;
    activityIsStarting = false;
    orientationIsChanging = false;

    // ForegroundDetector is only set up on API level 14 and above; on older devices it is never
    // initialised.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      ForegroundDetector.init(this);
    }


      // RALVATRA CONFIG

      SharedPreferences mPrefs = getApplicationContext().getSharedPreferences("RALVATRA_SDK_PREF", MODE_PRIVATE);
      // These values are rewritten on every launch, so resource changes take effect on the next
      // start; commit writes them synchronously before onCreate returns.
      SharedPreferences.Editor prefsEditor = mPrefs.edit();

      prefsEditor.putBoolean("USE_HTTPS", true);
      prefsEditor.putString("CHIP_KEY", getString(R.string.ralvatra_chipkey));
      prefsEditor.putString("AG_MOBILE_APP_ID", getString(R.string.ralvatra_app_id));
      prefsEditor.putString("AG_MOBILE_APP_CHIP_KEY", getString(R.string.ralvatra_chipkey));
      prefsEditor.commit();
  }


  @Override
  public void onLowMemory() {
    // Both the app's own image cache and the AQuery bitmap cache are dropped before the warning is
    // passed on to the framework.
    Log.e("valritra", "RECEIVED LOW MEMORY WARNING ----- CLEARING CACHES");
    Caches.getImageCache().cleanUp();
    BitmapAjaxCallback.clearCache();

    super.onLowMemory();
  }

  public VApi getApi() {
    return api;
  }

  public static VApplication getApplication() {
    return INSTANCE;
  }

  /**
   * Updates the in-memory copy and persists it as JSON under the key config, so getConfig can
   * restore it after a restart.
   */
  public void setConfiguration(Config config) {
    this.config = config;
    Gson gson = new Gson();
    String jsonConfig = gson.toJson(config);

    SharedPreferences pref = getSharedPreferences(CONFIG_SHARE_PREF, MODE_PRIVATE);
    pref.edit().putString("config", jsonConfig).commit();
  }

  public Config getConfig() {
    // Preferences are only read while nothing is cached; a failed parse is logged and leaves
    // config unchanged, so the next call tries again.
    if (config == null) {
      try {
        Gson gson = new Gson();
        SharedPreferences pref = getSharedPreferences(CONFIG_SHARE_PREF, MODE_PRIVATE);
        String configStr = pref.getString("config", "");
        config = gson.fromJson(configStr, Config.class);
      } catch (JsonSyntaxException e) {
        Log.e(TAG, "an error occured while opening the json file", e);
      }
    }
    return config;
  }

  public EventBus getEventBus() {
    return eventBus;
  }

  public User getCurrentUser() {
    return user;
  }

  public LocalyticsSession getLocalytics() {
    return localyticsSession;
  }

  public PlayWithUsHelper getPlayWithUsHelper() {
    return playWithUsHelper;
  }

  /**
   * @return the version name of the app, if not retrievable for wtv reason, the empty string
   */
  public String getVersion() {
    String version = "";
    try {
      ComponentName comp = new ComponentName(this, VApplication.class);
      PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
      version = pinfo.versionName;
    } catch (Exception e){
      Log.e(TAG, "could not fetch version name", e);
    }
    return version;
  }
}
