/*
 * Links a Twitter account to the current user through OAuth in a WebView, then registers it with
 * the app's server. loginNewUser fetches a request token off the main thread and loads the
 * authentication page. The WebView client catches the redirect to the configured callback URL.
 * authorizeNewUser then swaps the request token and verifier for an access token, fetches the
 * profile and saves it in the user's TwitterRegistration, and createTwitterUserIfNeeded syncs with
 * the server and closes the screen.
 */
package com.dralanor.valritra.controller.activity;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import ca.valritra.vmobile.R;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.model.SocialNetworkUserRegistration;
import com.dralanor.valritra.model.TwitterRegistration;
import com.dralanor.valritra.technical.helper.FavoriteHelper;
import com.dralanor.valritra.technical.network.NetworkCallback;
import com.dralanor.valritra.technical.network.VApi;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterLoginActivity extends BaseActivity {

	private static final String TAG = TwitterLoginActivity.class.getSimpleName();

    /**
     * Required extras: onCreate throws if either is missing, and authorizeNewUser reads both again
     * to build the user-authenticated client.
     */
    public static final String EXTRA_TWITTER_CONSUMER_KEY = "twitterConsumerKey";
    public static final String EXTRA_TWITTER_CONSUMER_SECRET = "twitterConsumerSecret";

	private WebView webView;
	
	private Twitter twitter;
	
	private TwitterRegistration twitterRegistration;
	private FavoriteHelper favoriteHelper;
	
	private VApi api;
	
	/**
	 * Request token from the first OAuth step. It is set before the authentication page loads, so
	 * a callback from that page finds it ready for the access-token exchange.
	 */
	private RequestToken mReqToken;

	/**
	 * Sent to Twitter with the token request; any page whose URL starts with it is treated as the
	 * end of the flow.
	 */
	private String callbackUrl;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twitter);

        VApplication application = VApplication.getApplication();

        this.twitterRegistration = application.getCurrentUser().getTwitterRegistration();
        this.api = application.getApi();
        this.favoriteHelper = application.getCurrentUser().getFavoriteHelper();
        
        callbackUrl = getString(R.string.twitter_callback_url);

        String twitterConsumerKey = getIntent().getStringExtra(EXTRA_TWITTER_CONSUMER_KEY);
        // Preconditions.checkNotNull throws a NullPointerException carrying this message, so a
        // launch without the extra fails before the WebView is set up.
        Preconditions.checkNotNull(twitterConsumerKey, "MUST SET \"EXTRA_TWITTER_CONSUMER_KEY\" IN THE INTENT");

        String twitterConsumerSecret = getIntent().getStringExtra(EXTRA_TWITTER_CONSUMER_SECRET);
        Preconditions.checkNotNull(twitterConsumerSecret, "MUST SET \"EXTRA_TWITTER_CONSUMER_SECRET\" IN THE INTENT");

		webView = (WebView) findViewById(R.id.twitter_webview);
		
		webView.setWebViewClient(new WebViewClient(){
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true for every URL stops the WebView from navigating on its own.
                // Ordinary pages are loaded explicitly, while the callback redirect is only
                // parsed, never loaded.
                if (TwitterCallbackUrl.isTwitterCallbackUrl(callbackUrl, url)) {
                    processTwitterCallback(new TwitterCallbackUrl(url));
                }
                else {
                    view.loadUrl(url);
                    super.shouldOverrideUrlLoading(view, url);
                }

                return true;
			}

        });

		ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(twitterConsumerKey);
        builder.setOAuthConsumerSecret(twitterConsumerSecret);
		Configuration configuration = builder.build();
		// Client with only the consumer credentials, used for both OAuth token steps.
		twitter = (new TwitterFactory(configuration)).getInstance();
        
		tryLogin();
    }
	
	public void tryLogin()
	{
		// Already registered accounts skip the flow and close the screen; the others start the
		// token request.
		if (!twitterRegistration.isRegistered()) 
		{
			loginNewUser();
		}
		else {
            finish();
        }
	}
	
	private void loginNewUser()
	{
		Log.i(TAG, "Requesting Twitter App Authentication");

		new AsyncTask<Void, Void, RequestToken>() {

            @Override
            protected RequestToken doInBackground(Void... voids) {
                RequestToken reqToken = null;
                try {
                    // A failure here shows a toast through runOnUiThread, because doInBackground
                    // cannot touch views, and returns null.
                    reqToken = twitter.getOAuthRequestToken(callbackUrl);
                } catch (TwitterException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String errorMsg = "Twitter Login error, try again later";
                            Toast.makeText(TwitterLoginActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    });

                    Log.e(TAG, "Twitter Login error", e);
                }

                return reqToken;
            }

            @Override
            protected void onPostExecute(RequestToken requestToken) {
                super.onPostExecute(requestToken);
                mReqToken = requestToken;

                // the request token is null when the request failed
                if (mReqToken != null) {
                    Log.i(TAG, "Starting Webview to login to twitter");
                    webView.loadUrl(mReqToken.getAuthenticationURL());
                }
            }
        }.execute();
	}

    private void processTwitterCallback(TwitterCallbackUrl url) {
        // A denied query parameter marks a refusal; the screen then closes without saving
        // anything.
        if (url.isCancellation()) {
            finish();
        }
        else {
            authorizeNewUser(url.getOAuthVerifier());
        }
    }
	
	private void authorizeNewUser(final String oauthVerifier)
	{
		new AsyncTask<Void, Void, AccessToken>() {

            @Override
            protected AccessToken doInBackground(Void... voids) {
                AccessToken accessToken = null;
                try {
                    // Exchanges the stored request token and the verifier from the callback for an
                    // access token. On failure it shows a toast and returns null, and
                    // onPostExecute then does nothing.
                    accessToken = twitter.getOAuthAccessToken(mReqToken, oauthVerifier);
                } catch (TwitterException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String errorMsg = "Twitter auth error x01, try again later";
                            Toast.makeText(TwitterLoginActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    });

                    Log.e(TAG, "Twitter auth error x01", e);
                }

                return accessToken;
            }

            @Override
            protected void onPostExecute(AccessToken accessToken) {
                super.onPostExecute(accessToken);

                if(accessToken != null)
                {
                    try {
                        String twitterConsumerKey = getIntent().getStringExtra(EXTRA_TWITTER_CONSUMER_KEY);
                        String twitterConsumerSecret = getIntent().getStringExtra(EXTRA_TWITTER_CONSUMER_SECRET);

                        ConfigurationBuilder builder = new ConfigurationBuilder();
                        builder.setOAuthConsumerKey(twitterConsumerKey);
                        builder.setOAuthConsumerSecret(twitterConsumerSecret);

                        builder.setOAuthAccessToken(accessToken.getToken());
                        builder.setOAuthAccessTokenSecret(accessToken.getTokenSecret());
                        Configuration configuration = builder.build();
                        // Second client, authenticated as the user, used only to fetch the screen
                        // name and profile picture.
                        Twitter twitterUser = (new TwitterFactory(configuration)).getInstance();

                        User twitterUserData = twitterUser.showUser(accessToken.getScreenName());

                        twitterRegistration.setId(accessToken.getUserId());
                        twitterRegistration.setAccessToken(accessToken.getToken());
                        twitterRegistration.setAccessTokenSecret(accessToken.getTokenSecret());
                        twitterRegistration.setName(twitterUserData.getScreenName());
                        twitterRegistration.setProfilePictureUrl(twitterUserData.getProfileImageURLHttps());

                        // save() runs before the server is contacted, whatever the server calls
                        // below return.
                        twitterRegistration.save();
                    } catch (TwitterException e) {
                        // If fetching the profile fails, nothing is saved and the server check
                        // below is skipped.
                        Log.e(TAG, "Twitter show user error", e);
                        return;
                    }

                    // Reached only when both the access token and the profile were obtained.
                    createTwitterUserIfNeeded();
                }
            }
        }.execute();
	}
	
	private void createTwitterUserIfNeeded() {
		// Every branch calls finish. In the not-registered case it runs right after
		// postTwitterToken is sent, so that request's callback can arrive after the screen has
		// closed.
		api.getTwitterUserExists(twitterRegistration.getId(), new NetworkCallback<SocialNetworkUserRegistration>() {

					@Override
					public void onSuccess(SocialNetworkUserRegistration registration) {
						// A user not yet known on the server gets the token posted; otherwise
						// favorites are taken from the server directly.
						if (!registration.isTwitterRegistered()) {
							// the twitter user is not on the server yet, register the token
							registerTwitterOnServer();
						} else {
                            favoriteHelper.replaceFavoritesFromServer();
						}

                        finish();
					}

					@Override
					public void onException(Exception e) {
						Log.e(TAG, "an error occured while looking if the twitter user exists on the server", e);
                        finish();
					}
				});
	}

	private void registerTwitterOnServer() {
		api.postTwitterToken(twitterRegistration.getId(), twitterRegistration.getAccessToken(), new NetworkCallback<Object>() {

					@Override
					public void onSuccess(Object result) {
						Log.i(TAG, "successfully registered twitter");
						// Favorites are refreshed only once the server accepts the token; a
						// failure is only logged.
						favoriteHelper.replaceFavoritesFromServer();
					}

					@Override
					public void onException(Exception e) {
						Log.e(TAG, "an error occured while registering twitter on the server", e);
					}
				});
	}

    private static class TwitterCallbackUrl {
        private Uri uri;

        public TwitterCallbackUrl(String url) {
            uri = Uri.parse(url);
        }

        public static boolean isTwitterCallbackUrl(String callbackUrl, String url) {
            callbackUrl = Strings.nullToEmpty(callbackUrl).toLowerCase();
            url = Strings.nullToEmpty(url).toLowerCase();

            return url.startsWith(callbackUrl);
        }

        public boolean isCancellation() {
            return uri.getQueryParameter("denied") != null;
        }

        public String getOAuthVerifier() {
            // Null when the redirect has no verifier; it is passed as is to the access-token
            // exchange.
            return uri.getQueryParameter("oauth_verifier");
        }
    }
}
