/*
 * Gson model of four strings under "data": low quality, high quality, an impression callback and a
 * click destination. isPresent reports whether that block arrived, and the other getters read it
 * without a check, so they should only be called after isPresent returns true.
 */
package com.dralanor.valritra.model;

import com.google.gson.annotations.SerializedName;

public class Preroll 
{

	@SerializedName("data")
	private PrerollData prerollData;
	
	private class PrerollData 
	{ 
		private String lowQuality; 
		private String highQuality; 
		private String callbackImpression; 
		private String clickDestination;
	}

	public boolean isPresent() 
	{
		return prerollData != null;
	}

	public String getLowQuality() 
	{
		return prerollData.lowQuality;
	}

	public String getHighQuality() 
	{
		return prerollData.highQuality;
	}

	public String getCallbackImpression() 
	{
		return prerollData.callbackImpression;
	}

	public String getClickDestination() 
	{
		return prerollData.clickDestination;
	}

	
}
