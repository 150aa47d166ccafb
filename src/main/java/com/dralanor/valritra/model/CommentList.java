/*
 * Gson wrapper for a comment response whose payload sits under "data"; getData returns null when
 * that key is absent.
 */
package com.dralanor.valritra.model;

import com.google.gson.annotations.SerializedName;

public class CommentList 
{
    @SerializedName("data")
    CommentData data;

    public CommentData getData()
    {
        return data;
    }

}
