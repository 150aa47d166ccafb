// Stand-in for Facebook's old Android SDK (com.facebook.android): the error a sign-in dialog reports.
package com.facebook.android;

public class DialogError extends Exception {

    public DialogError(String message) {
        super(message);
    }
}
