package com.dralanor.valritra;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.runner.notification.RunListener;

/**
 * Robolectric needs a newer Guava than the app's 15.0, whose Objects.firstNonNull and
 * Closeables.closeQuietly(Closeable) the app calls and later versions dropped. Robolectric's
 * sandbox, which runs the app, takes the thread's context class loader as its parent when it is
 * made: this listener sets one that serves those two classes from the app's Guava and leaves every
 * other class to the host.
 */
public class SandboxClassPath extends RunListener {

    public SandboxClassPath() throws MalformedURLException {
        // The app.guava.jar property must be set. Without it, new File(null) throws.
        URL appGuava = new File(System.getProperty("app.guava.jar")).toURI().toURL();
        Thread.currentThread().setContextClassLoader(new AppJarsClassLoader(new URL[] { appGuava,
                jarOf("org/apache/http/impl/client/DefaultHttpClient.class"), jarOf("org/apache/http/HttpEntity.class") },
                getClass().getClassLoader()));
    }

    private URL jarOf(String classFile) throws MalformedURLException {
        // A class inside a jar resolves to "jar:file:/x/httpclient.jar!/org/...". Cutting "jar:"
        // and everything from "!/" gives "file:/x/httpclient.jar". A class outside any jar, or
        // missing, throws here.
        String url = getClass().getClassLoader().getResource(classFile).toString();
        return new URL(url.substring("jar:".length(), url.indexOf("!/")));
    }

    /**
     * Also serves org.apache.http from httpclient and httpcore, for sandboxes that leave that
     * package to it (HttpsRunner): android-all keeps a few old classes of that package
     * (conn.ssl.SSLSocketFactory among them), which don't fit httpclient 4.5's HTTPS.
     */
    static class AppJarsClassLoader extends URLClassLoader {

        AppJarsClassLoader(URL[] jars, ClassLoader host) {
            super(jars, host);
        }

        private static boolean fromAppJars(String name) {
            // startsWith also takes nested classes, such as Objects$ToStringHelper.
            return name.startsWith("com.google.common.base.Objects") || name.startsWith("com.google.common.io.Closeables")
                    || name.startsWith("org.apache.http.");
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Other names keep parent-first delegation to the host.
            if (!fromAppJars(name)) {
                return super.loadClass(name, resolve);
            }
            // These names skip the parent and load only from the listed jars. One that is not
            // there throws ClassNotFoundException with no fallback. The lock per name follows
            // ClassLoader's own locking.
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : findClass(name);
            }
        }

        @Override
        public URL getResource(String name) {
            // Slashes become dots so that resource paths like org/apache/http/... pass the same
            // test. Those resources come only from the listed jars, otherwise null.
            return fromAppJars(name.replace('/', '.')) ? findResource(name) : super.getResource(name);
        }
    }
}
