package com.dralanor.valritra.technical.network;

import java.util.Map;

/**
 * A POST to a path of the API, relative to the client's base url, with its form parameters.
 */
public class Request {
    private final String path;
    private final Map<String, String> params;

    public Request(String path, Map<String, String> params) {
        this.path = path;
        // The map is kept as given, not copied, so later changes to it show in the request.
        this.params = params;
    }

    public String getPath() {
        return path;
    }

    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "POST " + path + " " + params;
    }
}
