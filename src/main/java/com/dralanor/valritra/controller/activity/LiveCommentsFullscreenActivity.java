package com.dralanor.valritra.controller.activity;

import android.os.Bundle;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.controller.fragment.LiveCommentsFullscreenFragment;

/**
 * Tablet's full-screen live comments; the fragment starts from the comments in this activity's
 * intent.
 */
public class LiveCommentsFullscreenActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the view with id fragment_container that the fragment is added
        // to.
        setContentView(R.layout.fragment_container);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // No arguments are set, so all starting data comes from the intent.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new LiveCommentsFullscreenFragment())
                    .commit();
        }
    }
}
