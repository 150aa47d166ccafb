package com.dralanor.valritra.technical.network;

import com.dralanor.valritra.controller.activity.BaseActivity;

import java.util.HashMap;

/**
 * The answer, or the exception, that each API call gives, under a name of the test's choosing.
 */
class ApiAnswers extends HashMap<String, Object> {
    private final BaseActivity activity;

    ApiAnswers(BaseActivity activity) {
        this.activity = activity;
    }

    <T> SafeNetworkCallback<T> keep(final String name) {
        // An answer and a failure go under the same name, so readers tell them apart by type. A
        // name used twice keeps only the last answer.
        return new SafeNetworkCallback<T>(activity) {
            public void onSuccess(T result, Object owner) {
                put(name, result);
            }

            public void onException(Exception e, Object owner) {
                put(name, e);
            }
        };
    }
}
