/*
 * Wraps the single Video read from a response's "data" field.
 */
package com.dralanor.valritra.model;

public class VideoDetail {
    private Video data;

    public Video getVideo() {
        return data;
    }
}
