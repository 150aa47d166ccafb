package com.dralanor.valritra.controller.activity;

import android.os.Bundle;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.controller.fragment.SettingsFragment;

/**
 * Settings on their own screen, opened by the host's settings button.
 */
public class SettingsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // On a first create the container is empty, so add is enough and nothing needs
            // replacing.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new SettingsFragment())
                    .commit();
        }
    }
}
