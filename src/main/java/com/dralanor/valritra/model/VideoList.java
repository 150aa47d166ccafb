/*
 * Gson-mapped list of videos read from "data".
 */
package com.dralanor.valritra.model;

import com.google.common.collect.Lists;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VideoList {
    @SerializedName("data")
    private final List<Video> videos = Lists.newArrayList();

    public List<Video> getVideos() {
        // When the field ends up null, returns a fresh empty list each time instead of null.
        return videos == null ? Lists.<Video>newArrayList() : videos;
    }
}
