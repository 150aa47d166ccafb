/*
 * Maps each favorite action to the lowercase string sent as the action parameter.
 */
package com.dralanor.valritra.technical.network;

public enum FavoriteAction {
  ADD("add"), DELETE("delete"), REPLACE("replace");

  private final String action;

  private FavoriteAction(String actionString) {
    this.action = actionString;
  }

  public String getActionString() {
    return action;
  }

}
