/*
 * Keeps the user's favorite show ids as a JSON list in private SharedPreferences and mirrors
 * changes to the server. The constructor loads the list once. performSwitch toggles one id, saves
 * it locally, sends an ADD or DELETE, and repaints the like button. replaceFavoritesFromServer and
 * pushFavoritesToServer move the whole list in either direction. Server failures are only logged,
 * so local and server lists can differ until a whole-list transfer succeeds.
 */
package com.dralanor.valritra.technical.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.ImageButton;

import ca.valritra.vmobile.R;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.VTheme;
import com.dralanor.valritra.model.FavoriteList;
import com.dralanor.valritra.technical.network.FavoriteAction;
import com.dralanor.valritra.technical.network.NetworkCallback;
import com.dralanor.valritra.technical.network.VApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FavoriteHelper
{
	private static String TAG = FavoriteHelper.class.getSimpleName();

	private Context context;
	private Gson gson;
	private List<String> favorites;
	private SharedPreferences prefs;

	public FavoriteHelper(Context c)
	{
		context = c;
		prefs = context.getSharedPreferences("FAVORITE", Context.MODE_PRIVATE);
		// A missing entry gives the empty string, which Gson turns into null; the null case is
		// handled below.
		String preferencesString = prefs.getString("shows", "");
		gson = new Gson();

		// The list is parsed as a raw ArrayList, so JSON strings come back as String elements
		// without a type token.
		favorites = gson.fromJson(preferencesString, ArrayList.class);

		if (favorites == null)
		{
			favorites = new ArrayList<String>();
		}
	}

	public boolean isFavorite(String uid)
	{
		return favorites.contains(uid);
	}

	public void setBackground(ImageButton ib, String uid)
	{
		setBackground(ib, uid, false);
	}

	public void setBackground(ImageButton ib, String uid, boolean isWhite)
	{
		// A null button is skipped, so performSwitch still toggles and saves without one.
		if (ib != null)
		{
			if (isFavorite(uid))
			{
				// The on state ignores isWhite. Only the off state has a white variant, and it
				// uses a fixed resource instead of a themed one.
				ib.setBackgroundDrawable(context.getResources().getDrawable(VTheme.getThemedDrawableIdFromRootName("btn_like_on", context)));
			}
			else
			{
				if (isWhite)
				{
					ib.setBackgroundResource(R.drawable.white_btn_like);
				}
				else
				{
					ib.setBackgroundDrawable(context.getResources().getDrawable(VTheme.getThemedDrawableIdFromRootName("btn_like_off", context)));
				}
			}
		}
	}

	public void performSwitch(ImageButton ib, String uid)
	{
		performSwitch(ib, uid, false);
	}

	public void performSwitch(ImageButton ib, String uid, boolean isWhite)
	{
		if (isFavorite(uid))
		{
			// List.remove(Object) drops the first match. Since ids are added only when absent,
			// this path holds at most one copy of each id.
			favorites.remove(uid);
			// The list is saved before the server request, so the local change stands even if the
			// request fails.
			save();
			updateOnServer(uid, FavoriteAction.DELETE);
		}
		else
		{
			favorites.add(uid);
			save();
			updateOnServer(uid, FavoriteAction.ADD);
		}

		setBackground(ib, uid, isWhite);
		Log.i("Fragment", gson.toJson(favorites));
	}

	private void save()
	{
		// commit writes synchronously, and its result is ignored.
		prefs.edit().putString("shows", gson.toJson(favorites)).commit();
	}

	private void updateOnServer(final String uid, final FavoriteAction action)
	{
		Log.i(TAG, String.format("updating show %s on server with action '%s'", uid, action.getActionString()));
		// The request is asynchronous. A failure is only logged, and the local list is not rolled
		// back.
		getApi().postFavorite(uid, action, new NetworkCallback<Object>()
		{
			@Override
			public void onSuccess(Object result)
			{
				Log.i(TAG, String.format("Successfully updated favorite %s with action '%s'", uid, action.getActionString()));
			}

			@Override
			public void onException(Exception e)
			{
				Log.e(TAG, String.format("Could not update favorite %s with action '%s'", uid, action.getActionString()), e);
			}
		});
	}

	public void replaceFavoritesFromServer()
	{
		Log.i(TAG, "replacing favorites from server");
		getApi().getFavorites(new NetworkCallback<FavoriteList>()
		{
			@Override
			public void onSuccess(FavoriteList result)
			{
				// Replaces the field with a fresh copy and saves it. Buttons already drawn keep
				// their old state until setBackground runs again.
				favorites = Lists.newArrayList(result.getFavorites());
				save();
				Log.i(TAG, "successfullly replaced favorites from the server");
			}

			@Override
			public void onException(Exception e)
			{
				Log.e(TAG, "an error occured while fetching favorites from the server", e);
			}
		});
	}

	private VApi getApi()
	{
		return VApplication.getApplication().getApi();
	}

	public void pushFavoritesToServer()
	{
		// Sends the whole list with REPLACE, so the server's set becomes the local one.
		getApi().postFavorites(this.favorites, FavoriteAction.REPLACE, new NetworkCallback<Object>()
		{
			@Override
			public void onSuccess(Object result)
			{
				Log.i(TAG, "Succssfully replaced the favorites on the server");
			}

			@Override
			public void onException(Exception e)
			{
				Log.e(TAG, "Failed to replace the favorites on the server", e);
			}
		});
	}

	public void clearFavorites()
	{
		// The list is cleared and saved locally before the empty list is pushed to the server.
		favorites.clear();
		save();
		pushFavoritesToServer();
	}
	
	private void tagEvent(boolean add)
	{
		Map<String, String> attributes = ImmutableMap.of("Action", add ? "Add" : "Remove");
		VApplication.getApplication().getLocalytics().tagEvent("FavoriteShow", attributes);
	}

}
