/*
 * Keeps the user's on/off choice for three push categories, stored under the PREF keys in the
 * "push_type" preferences. load fills the map, defaulting each category to enabled, and save
 * writes it back. The getters, setters, updateWith and toJoinedString all use the map, so load
 * must have run before any of them. toJoinedString and updateWith convert between the map and a
 * list of the enabled keys.
 */
package com.dralanor.valritra.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dralanor.valritra.technical.helper.SharedPrefModelObject;

import java.util.List;
import java.util.Map;

public class PushTypes extends SharedPrefModelObject
{
	private static final String PREF_AVAILABLE_OFFLINE = "differe";
	private static final String PREF_LIVE = "direct";
	private static final String PREF_OTHERS = "suppl";

	/**
	 * Null until load runs; afterwards it holds the three PREF keys, and updateWith changes only
	 * their values.
	 */
	Map<String, Boolean> pushTypes ;

	public PushTypes(Context context) 
	{
		super(context, "push_type");
	}

	@Override
	protected void save(SharedPreferences preferences) 
	{
		// Each value is unboxed, so save needs all three keys in the map, which load provides.
		preferences.edit()
			.putBoolean(PREF_AVAILABLE_OFFLINE, pushTypes.get(PREF_AVAILABLE_OFFLINE))
			.putBoolean(PREF_LIVE, pushTypes.get(PREF_LIVE))
			.putBoolean(PREF_OTHERS, pushTypes.get(PREF_OTHERS))
		.commit();
	}

	@Override
	protected void load(SharedPreferences preferences) 
	{
		this.pushTypes = Maps.newHashMap();
		this.pushTypes.put(PREF_AVAILABLE_OFFLINE, preferences.getBoolean(PREF_AVAILABLE_OFFLINE, true));
		this.pushTypes.put(PREF_LIVE, preferences.getBoolean(PREF_LIVE, true));
		this.pushTypes.put(PREF_OTHERS, preferences.getBoolean(PREF_OTHERS, true));
	}
	
	public String toJoinedString()
	{
		List<String> activated = Lists.newArrayList();
		
		// HashMap iteration order is unspecified, so the enabled keys may come out as
		// "direct,suppl" or "suppl,direct".
		for(Map.Entry<String, Boolean> entry : pushTypes.entrySet())
		{
			if(entry.getValue())
			{
				activated.add(entry.getKey());
			}
		}
		// The keys are constants, so skipNulls has nothing to drop; when every category is off the
		// result is the empty string.
		return Joiner.on(",").skipNulls().join(activated);
	}

	public void updateWith(List<String> types) 
	{
		// Keys missing from the list are switched off, and unknown strings in it are ignored; for
		// example ["direct"] leaves only the live category on.
		for(Map.Entry<String, Boolean> entry : pushTypes.entrySet())
		{
			entry.setValue(types.contains(entry.getKey()));
		}
	}
	
	public boolean isOffline()
	{
		return this.getPref(PREF_AVAILABLE_OFFLINE);
	}
	public void setOffline(boolean activated)
	{
		this.pushTypes.put(PREF_AVAILABLE_OFFLINE, activated);
	}
	
	public boolean isLive()
	{
		return this.getPref(PREF_LIVE);
	}
	public void setLive(boolean activated)
	{
		this.pushTypes.put(PREF_LIVE, activated);
	}
	
	public boolean isOthers()
	{
		return this.getPref(PREF_OTHERS);
	}
	public void setOthers(boolean activated)
	{
		this.pushTypes.put(PREF_OTHERS, activated);
	}
	
	/**
	 * Reads the in-memory map, not the preferences, so it reflects setter calls not yet saved; an
	 * absent key reads as false.
	 */
	private boolean getPref(String pref)
	{
		return nullToBoolean(this.pushTypes.get(pref));
	}
	
	private boolean nullToBoolean(Boolean bool)
	{
		return bool == null ? false : bool;
	}

}
