/*
 * Lets a pane fragment report its tab and whether it is that tab's root screen.
 */
package com.dralanor.valritra.controller.activity.internal;

public interface VTabHolder {
    public VTab getVTab();
    public boolean isRootTab();
}
