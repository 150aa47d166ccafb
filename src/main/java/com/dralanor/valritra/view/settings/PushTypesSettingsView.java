/*
 * Shows three toggles bound to the current user's push settings and sends each change to the
 * server. onFinishInflate loads the settings and the API from the application and wires up the
 * toggles. Each toggle writes its flag into the shared PushTypes object and then calls
 * pushToServer. pushToServer allows one post in flight at a time, and changes made meanwhile are
 * folded into one follow-up post once the current post ends.
 */
package com.dralanor.valritra.view.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.model.PushTypes;
import com.dralanor.valritra.technical.network.NetworkCallback;
import com.dralanor.valritra.technical.network.VApi;

public class PushTypesSettingsView extends LinearLayout {
    private static String TAG = PushTypesSettingsView.class.getSimpleName();

    private PushTypes pushTypes;
    private VApi api;
    private ToggleButton availableOffline;
    private ToggleButton live;
    private ToggleButton others;

    /**
     * Set from the start of a post until its callback runs. While it is true, new changes only
     * raise requestPending.
     */
    private boolean requestInProgress;
    private boolean requestPending;

    public PushTypesSettingsView(Context context) {
        super(context);
    }

    public PushTypesSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PushTypesSettingsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (getChildCount() <= 0) {
            inflate(getContext(), R.layout.settings_pushtypes, this);
            setOrientation(VERTICAL);

            // In edit mode the application, user and API are not touched, so the toggles keep
            // their layout defaults and get no listeners.
            if (!isInEditMode()) {
                VApplication app = VApplication.getApplication();

                pushTypes = app.getCurrentUser().getPushTypes();
                api = app.getApi();

                availableOffline = (ToggleButton) findViewById(R.id.settings_available_offline_toggle_button);
                // The saved value is applied before the listener is attached, so this first
                // setChecked sends nothing. The other two toggles follow the same order.
                availableOffline.setChecked(pushTypes.isOffline());
                availableOffline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        pushTypes.setOffline(isChecked);
                        pushToServer();
                    }
                });

                live = (ToggleButton) findViewById(R.id.settings_live_show_toggle_button);
                live.setChecked(pushTypes.isLive());
                live.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        pushTypes.setLive(isChecked);
                        pushToServer();
                    }
                });

                others = (ToggleButton) findViewById(R.id.settings_other_toggle_button);
                others.setChecked(pushTypes.isOthers());
                others.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        pushTypes.setOthers(isChecked);
                        pushToServer();
                    }
                });
            }
        }
    }

    /**
     * Example: toggling live starts post A. Toggling others and offline while A is in flight only
     * sets requestPending. When A ends, onFinally calls this method once, which saves and posts
     * both changes together as post B.
     */
    private void pushToServer() {
        if (requestInProgress) {
            Log.i(TAG, "request already in progress, marking this one as pending");
            requestPending = true;
        } else {
            pushTypes.save();
            requestPending = false;
            requestInProgress = true;
            api.postPushTypes(new NetworkCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    // onFinally runs on both success and failure. A failed post is sent again only
                    // if a later change is pending.
                    onFinally();
                    Log.i(TAG, "pushtypes posted successfully");
                }

                @Override
                public void onException(Exception e) {
                    onFinally();
                    Log.e(TAG, "an error occured while posting the pushTypes to the server", e);
                }

                private void onFinally() {
                    requestInProgress = false;
                    if (requestPending) {
                        Log.i(TAG, "Retrying pending request");
                        pushToServer();
                    }
                }
            });
        }
    }
}
