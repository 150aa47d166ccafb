/*
 * Base class for objects persisted in a named private SharedPreferences file. The constructor
 * calls load before any subclass constructor body or field initializer runs. A subclass field with
 * an initializer would therefore overwrite what load set.
 */
package com.dralanor.valritra.technical.helper;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class SharedPrefModelObject {

	private final SharedPreferences preferences;

	public SharedPrefModelObject(Context context, String configFileName) {
		super();
		this.preferences = context.getSharedPreferences(configFileName, Context.MODE_PRIVATE);
		load(preferences);
	}

	public final void save() {
		save(preferences);
	}

	/**
	 * Commits the empty file synchronously, then reloads so the in-memory state matches it.
	 */
	public void clear() {
		this.preferences.edit().clear().commit();
		load(this.preferences);
	}
	
	protected abstract void save(SharedPreferences sharedPreferences);
	protected abstract void load(SharedPreferences sharedPreferences);
}
