// Stand-in for Facebook's old Android SDK (com.facebook.android): the error Facebook's server reports on sign-in.
package com.facebook.android;

public class FacebookError extends Exception {
}
