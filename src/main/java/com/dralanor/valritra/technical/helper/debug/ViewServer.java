package com.dralanor.valritra.technical.helper.debug;

import android.app.Activity;
import android.content.Context;

/**
 * The hierarchy viewer's window server, which BaseActivity calls only when its debug flag is on.
 * The flag stays off, so no window is ever served: these calls do nothing.
 */
public class ViewServer {

	private static ViewServer INSTANCE;

	/**
	 * One shared instance is created on the first call; synchronized so that two threads cannot
	 * create two.
	 */
	public static synchronized ViewServer get(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new ViewServer();
		}
		return INSTANCE;
	}

	public void addWindow(Activity activity) {
	}

	public void removeWindow(Activity activity) {
	}

	public void setFocusedWindow(Activity activity) {
	}
}
