/*
 * Holds one static method that takes a schedule and a favorite helper and returns null whatever it
 * is given.
 */
package com.dralanor.valritra.technical.helper;

import com.dralanor.valritra.model.Schedule;

import java.util.List;

public class ScheduleHelper {
	
	public static List<Object> parseScheduleFavoriteList(Schedule schedule, FavoriteHelper favoriteHelper) {
		return null;
	}
	
}
