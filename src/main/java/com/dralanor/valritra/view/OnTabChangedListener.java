package com.dralanor.valritra.view;

/**
 * Callback for the selection of a tab.
 */
public interface OnTabChangedListener {
	/**
	 * Fires when a tab is selected
	 * @param index Tab Index
	 */
	public void onTabChanged(int index);
}
