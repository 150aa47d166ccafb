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
        URL appGuava = new File(System.getProperty("app.guava.jar")).toURI().toURL();
        Thread.currentThread().setContextClassLoader(new AppGuavaClassLoader(appGuava, getClass().getClassLoader()));
    }

    static class AppGuavaClassLoader extends URLClassLoader {

        AppGuavaClassLoader(URL appGuava, ClassLoader host) {
            super(new URL[] { appGuava }, host);
        }

        private static boolean fromAppGuava(String name) {
            return name.startsWith("com.google.common.base.Objects") || name.startsWith("com.google.common.io.Closeables");
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!fromAppGuava(name)) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : findClass(name);
            }
        }

        @Override
        public URL getResource(String name) {
            return fromAppGuava(name.replace('/', '.')) ? findResource(name) : super.getResource(name);
        }
    }
}
