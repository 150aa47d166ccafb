/*
 * Keeps the set of liked comment ids in memory and stores it as JSON under the key "ids" in the
 * "user_likes" preferences file. updateLike and isLiked work only on the in-memory set, so a
 * change is persisted only when save is called.
 */
package com.dralanor.valritra.technical.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Set;

public class UserCommentLikes extends SharedPrefModelObject  {

	public static final String KEY = "ids";

	/**
	 * Keeps the generic element type, so Gson reads the stored array back as a Set of Long values.
	 */
	public static Type TYPE = new TypeToken<Set<Long>>() {
	}.getType();

	/**
	 * Assigned by load, which the superclass constructor calls. It therefore has no initializer
	 * that could overwrite the loaded value.
	 */
	private Set<Long> likes;
	
	public UserCommentLikes(Context context) {
		super(context, "user_likes");
	}

	@Override
	protected void save(SharedPreferences sharedPreferences) {
		sharedPreferences.edit().putString(KEY, new Gson().toJson(likes, TYPE)).commit();
	}

	@Override
	protected void load(SharedPreferences sharedPreferences) {
		String idsString = sharedPreferences.getString(KEY, null);
		// A missing key, which happens on first run or after clear, gives an empty set.
		if (idsString == null) {
			this.likes = Sets.newHashSet();
		} else {
			this.likes = new Gson().fromJson(idsString, TYPE);
		}
	}

	/**
	 * Adding an id that is already present, or removing one that is absent, leaves the set
	 * unchanged.
	 */
	public void updateLike(long commentId, boolean isLiked) {
		if (isLiked) {
			this.likes.add(commentId);
		} else {
			this.likes.remove(commentId);
		}
	}
	
	public boolean isLiked(long commentId) {
		return this.likes.contains(commentId);
	}

}
