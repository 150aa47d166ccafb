/*
 * Gson model of one page of comments: the list under "comments" plus an int read from the "last"
 * key of the same object.
 */
package com.dralanor.valritra.model;

import com.google.common.collect.Lists;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CommentData
{
    @SerializedName("last")
    int last;

    /**
     * When the JSON has no "comments" key, the list stays the empty one created here rather than
     * null.
     */
    @SerializedName("comments")
    public final List<Comment> comments = Lists.newArrayList();

	public List<Comment> getComments() {
		return comments;
	}
    
    
}
