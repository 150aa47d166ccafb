/*
 * Wraps NetworkCallback so results reach a subclass only while the Activity or Fragment it was
 * built with is still usable. The final one-argument methods, called by API implementations, ask
 * shouldReceiveCallback and, on true, forward to the abstract two-argument versions that
 * subclasses implement; on false they log and drop the result. Each constructor sets exactly one
 * of the two owner fields.
 */
package com.dralanor.valritra.technical.network;

import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.dralanor.valritra.controller.activity.BaseActivity;

/**
 * A callback that cares about the provided Activity/Fragment lifecycle.
 * If the Activity/Fragment is not attached anymore, no callback will be fired.
 */
public abstract class SafeNetworkCallback<T> implements NetworkCallback<T> {
    private static String TAG = SafeNetworkCallback.class.getSimpleName();

    private BaseActivity activity;
    private Fragment fragment;

    public SafeNetworkCallback(BaseActivity activity) {
        // checkNotNull throws NullPointerException with this message, so every instance has a
        // non-null owner.
        Preconditions.checkNotNull(activity, "The provided Activity can not be null");

        this.activity = activity;
    }

    public SafeNetworkCallback(Fragment fragment) {
        Preconditions.checkNotNull(fragment, "The provided Fragment can not be null");

        this.fragment = fragment;
    }

    public abstract void onSuccess(T result, Object owner);

    public abstract void onException(Exception e, Object owner);

    @Override
    public final void onSuccess(T result) {
        if (shouldReceiveCallback()) {
            onSuccess(result, fragment);
        } else {
            Log.i(TAG, "Ignored success callback since fragment is not attached anymore");
        }
    }

    @Override
    public final void onException(Exception e) {
        if (shouldReceiveCallback()) {
            onException(e, fragment);
        } else {
            Log.i(TAG, "Ignored success callback since fragment is not attached anymore");
        }
    }

    /**
     * The fragment takes precedence and is checked with isAdded(); otherwise the activity's
     * isActive() decides. The final false is reached only if neither field is set, which the
     * null-checking constructors prevent.
     */
    private boolean shouldReceiveCallback() {
        if (fragment != null) {
            Log.i(TAG, "shouldReceiveCallback fragment.isAdded()=" + fragment.isAdded());
            return fragment.isAdded();
        } else if (activity != null) {
            Log.i(TAG, "shouldReceiveCallback activity.isActive()=" + activity.isActive());
            return activity.isActive();
        }

        return false;
    }

    private Object getOwner() {
        return Objects.firstNonNull(fragment, activity);
    }
}
