/*
 * Signs the current user in to Facebook through the SDK's authorize dialog, links that account
 * with the app's server, and reports the outcome on the application EventBus. loginFacebook builds
 * a client seeded with the token stored in the user's FacebookRegistration. If that session is not
 * valid, it runs the dialog, stores the new token, reads the Graph "me" object for id and name,
 * saves them, and asks the server whether that id is known. An unknown id has the token posted
 * first. Each success then replaces local favorites from the server, and each failure posts
 * FacebookRegistrationFailedEvent.
 */
package com.dralanor.valritra.technical.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.common.eventbus.EventBus;
import com.google.gson.Gson;
import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.controller.event.FacebookRegistrationFailedEvent;
import com.dralanor.valritra.controller.event.FacebookRegistrationSuccessEvent;
import com.dralanor.valritra.model.FacebookRegistration;
import com.dralanor.valritra.model.SocialNetworkUserRegistration;
import com.dralanor.valritra.model.User;
import com.dralanor.valritra.technical.network.NetworkCallback;
import com.dralanor.valritra.technical.network.VApi;

import java.io.IOException;

public class FacebookHelper
{

	private static String TAG = FacebookHelper.class.getSimpleName();

	public static Facebook newFacebook(Context context, String appId)
	{
		Facebook facebook = new Facebook(appId);

		String access_token = getFacebookRegistration().getAccessToken();
		long expires = getFacebookRegistration().getAccessExpires();

		// A null token and an expiry of 0 are both treated as nothing stored, and the client's own
		// defaults are left in place.
		if (access_token != null)
		{
			facebook.setAccessToken(access_token);
		}
		if (expires != 0)
		{
			facebook.setAccessExpires(expires);
		}

		return facebook;
	}

	public static void logout(Context context) throws IOException
	{
		// Clearing comes first, so the client built on the next line reads the registration as it
		// is after the clear.
		getFacebookRegistration().clear();

		// this will clear access token in facebook
		newFacebook(context, getAppId()).logout(context);
	}

	private static FacebookRegistration getFacebookRegistration()
	{
		return VApplication.getApplication().getCurrentUser().getFacebookRegistration();
	}

	public static void loginFacebook(final Activity context)
	{
		VApplication application = VApplication.getApplication();
		handleFacebookRegistration(context, newFacebook(context, getAppId()), application.getCurrentUser(), application.getApi(), application.getEventBus());
	}

	private static String getAppId()
	{
		return VApplication.getApplication().getConfig().getFacebookAppId();
	}

	private static void handleFacebookRegistration(final Activity context, final Facebook facebook, final User user, final VApi api, final EventBus eventBus)
	{
		// publish_stream is requested on every authorization, with FORCE_DIALOG_AUTH passed as the
		// auth mode.
		final String[] FACEBOOK_PERMISSIONS = new String[] { "publish_stream" };

		final FacebookRegistration facebookRegistration = user.getFacebookRegistration();

		// When the stored session is still valid, nothing happens and no event is posted, so a
		// caller waiting for a success or failure event gets neither.
		if (!facebook.isSessionValid())
		{
			facebook.authorize(context, FACEBOOK_PERMISSIONS, Facebook.FORCE_DIALOG_AUTH, new Facebook.DialogListener()
			{

				@Override
				public void onFacebookError(FacebookError e)
				{
					eventBus.post(new FacebookRegistrationFailedEvent(facebookRegistration));
				}

				@Override
				public void onError(DialogError e)
				{
					eventBus.post(new FacebookRegistrationFailedEvent(facebookRegistration));
				}

				@Override
				public void onComplete(Bundle values)
				{
					// Token and expiry are copied into the registration before the Graph call, so
					// they stay set in memory even if that call fails. save() is reached only
					// after the Graph call succeeds.
					facebookRegistration.setAccessToken(facebook.getAccessToken());
					facebookRegistration.setAccessExpires(facebook.getAccessExpires());

					Log.i(TAG, "successfully loggind in to facebook with token");
					Log.d(TAG, "access_expires=" + facebook.getAccessExpires());

					// getting id from graph
					try
					{
						// A synchronous Graph request whose JSON Gson maps onto Me's id and name
						// fields.
						final String result = facebook.request("me");
						Me me = new Gson().fromJson(result, Me.class);

						facebookRegistration.setFacebookId(me.id);
						facebookRegistration.setFacebookId(me.id);
						facebookRegistration.setFacebookName(me.name);
						// The picture URL is built from the id, not fetched.
						facebookRegistration.setFacebookProfilePictureUrl(String.format("https://graph.facebook.com/%s/picture", me.id));

						facebookRegistration.save();

						// The server reports whether this Facebook id is already registered, and
						// only an unregistered id needs the token posted.
						api.getFacebookUserExists(me.id, new NetworkCallback<SocialNetworkUserRegistration>()
						{

							@Override
							public void onSuccess(SocialNetworkUserRegistration result)
							{
								if (!result.isFacebookRegistered())
								{
									FacebookHelper.registerFacebookOnServer(context, api, user, facebook, eventBus);
								}
								else
								{
									// Success is posted before the favorites are replaced from the
									// server.
									eventBus.post(new FacebookRegistrationSuccessEvent(facebookRegistration));
									replaceLocalFavorites(user);
								}
							}

							@Override
							public void onException(Exception e)
							{
								Log.e(TAG, "network error");
								eventBus.post(new FacebookRegistrationFailedEvent(facebookRegistration));
							}
						});

					}
					catch (IOException e)
					{
						e.printStackTrace();
						// The token goes too, so that a later sign-in asks again instead of finding the
						// session valid.
						facebookRegistration.setAccessToken(null);
						eventBus.post(new FacebookRegistrationFailedEvent(facebookRegistration));
					}
				}

				@Override
				public void onCancel()
				{
					eventBus.post(new FacebookRegistrationFailedEvent(facebookRegistration));
				}
			});
		}
	}

	private static void registerFacebookOnServer(final Context context, VApi api, final User user, final Facebook facebook, final EventBus eventBus)
	{
		// Sends the Graph id saved earlier together with the client's current access token.
		api.postFacebookToken(user.getFacebookRegistration().getFacebookId(), facebook.getAccessToken(), new NetworkCallback<Object>()
		{
			@Override
			public void onSuccess(Object result)
			{
				Toast.makeText(context, "Connection a facebook effectuée avec succès", Toast.LENGTH_SHORT).show();
				eventBus.post(new FacebookRegistrationSuccessEvent(user.getFacebookRegistration()));
				replaceLocalFavorites(user);
			}

			@Override
			public void onException(Exception e)
			{
				Log.e(TAG, "network error");
				eventBus.post(new FacebookRegistrationFailedEvent(user.getFacebookRegistration()));
			}
		});
	}

	private static void replaceLocalFavorites(User user)
	{
		// Overwrites the local favorite list with the server's once the account is linked.
		user.getFavoriteHelper().replaceFavoritesFromServer();
	}

	private static class Me
	{
		/**
		 * Field names match the Graph JSON keys id and name, which Gson maps by name.
		 */
		String id;
		String name;
	}
}
