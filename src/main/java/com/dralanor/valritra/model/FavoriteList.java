/*
 * Gson model of the favourites response; getFavorites returns a new empty list when the "data"
 * object is absent.
 */
package com.dralanor.valritra.model;

import com.google.common.collect.Lists;

import java.util.List;

public class FavoriteList
{
    private Data data;

    public List<String> getFavorites()
    {
        return data == null ? Lists.<String>newArrayList() : this.data.favoriteShows;
    }

    private class Data
    {
        /**
         * Stays null when "data" exists without a "favoriteShows" key, and getFavorites then
         * returns that null.
         */
        List<String> favoriteShows;
    }
}
