package com.dralanor.valritra.technical.helper.debug;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Keeps the debug windows that BaseActivity registers when its debug flag is on, for the
 * hierarchy viewer.
 */
public class ViewServer {

	private static ViewServer INSTANCE;

	private final Map<View, String> windows = Maps.newHashMap();
	private View focusedWindow;

	public static synchronized ViewServer get(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new ViewServer();
		}
		return INSTANCE;
	}

	public void addWindow(Activity activity) {
		windows.put(activity.getWindow().getDecorView(), activity.getTitle().toString());
	}

	public void removeWindow(Activity activity) {
		View decorView = activity.getWindow().getDecorView();
		windows.remove(decorView);
		if (focusedWindow == decorView) {
			focusedWindow = null;
		}
	}

	public void setFocusedWindow(Activity activity) {
		focusedWindow = activity.getWindow().getDecorView();
	}
}
