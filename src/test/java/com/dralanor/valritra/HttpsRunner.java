package com.dralanor.valritra;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs the app with org.apache.http taken whole from httpclient 4.5 (SandboxClassPath) instead
 * of partly from android-all, whose old conn.ssl.SSLSocketFactory breaks every HTTPS request of a
 * DefaultHttpClient (the ad SDK's, see AGHttpClient).
 */
public class HttpsRunner extends RobolectricTestRunner {

    public HttpsRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Classes the sandbox leaves unacquired come from its parent. SandboxClassPath makes that
        // parent serve org.apache.http from the httpclient and httpcore jars.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                // Robolectric reuses a sandbox whose configuration is equal, and that equality
                // leaves the packages out: this class set makes the sandbox its own.
                .doNotAcquireClass(HttpsRunner.class.getName()).build();
    }
}
