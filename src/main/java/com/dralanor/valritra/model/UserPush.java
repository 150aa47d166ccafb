/*
 * Server reply about push registration, holding a push token and the list of push types.
 */
package com.dralanor.valritra.model;

import com.google.common.base.Optional;

import java.util.List;

public class UserPush {
    private Data data;

    public boolean isRegistered() {
        // Registered only when both the data object and its token are present.
        return data != null && data.pushToken != null;
    }

    public Optional<List<String>> getPushTypes() {
        return Optional.fromNullable(data.pushTypes);
    }

    private class Data {
        private String pushToken;
        private List<String> pushTypes;
    }
}
