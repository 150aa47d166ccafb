// Stand-in for Splunk Mint crash reporting (com.splunk.mint): no report server here, so starting a session does nothing.
package com.splunk.mint;

import android.app.Application;

public class Mint {

    /**
     * Does nothing: crashes go to the platform's own handling and log, as without Mint.
     */
    public static void initAndStartSession(Application application, String apiKey) {
    }
}
